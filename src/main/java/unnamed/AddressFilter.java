package unnamed;

/**
 * Decides which contact-list ids from a GetList-Response are not shown as groups.
 */
public final class AddressFilter {
    /**
     * Lists whose name starts with this prefix are the server's reserved presence lists (block,
     * grant and subscription lists), not groups of the user.
     */
    private static final String RESERVED_PREFIX = "~pep1.0_";

    private AddressFilter() {
    }

    /**
     * A null id counts as excluded, so it never becomes a group.
     */
    public static boolean isExcluded(String address) {
        if (address == null) {
            return true;
        }
        // Case is ignored and only the part after the last '/' is tested, so "x/~PEP1.0_a" is
        // excluded as well.
        String name = address.toLowerCase();
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name.startsWith(RESERVED_PREFIX);
    }
}
