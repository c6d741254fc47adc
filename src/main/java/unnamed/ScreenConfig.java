package unnamed;

/**
 * The text table App.init hands to ResourceLoader. ResourceLoader.loadLanguage fills slot n with
 * line n of /lang.xx; slot 0 is the ':'-separated key list, where key k names slot k ("T1", "T2",
 * ...), so getLocalized and setValueAt can reach every slot by name.
 */
public final class ScreenConfig
{
    /**
     * One slot more than the lines of /lang.xx: the fixed texts go up to 653 and the four
     * per-service blocks start at the bases held in lines 1 to 4 (700, 850, 1000, 1150) and
     * reach base + 105.
     */
    public static final int SIZE = 1256;

    public static final String[] values = new String[SIZE];

    static
    {
        StringBuffer keys = new StringBuffer();
        // The loop starts at 1: slot 0 holds the key list itself and has no key. The list runs
        // from "T1:T2:" to "T1255:".
        for (int n = 1; n < SIZE; n++)
        {
            // Every key ends with ':', so the last slot has a closing separator too.
            keys.append('T').append(n).append(':');
        }
        values[0] = keys.toString();
    }

    private ScreenConfig()
    {
    }
}
