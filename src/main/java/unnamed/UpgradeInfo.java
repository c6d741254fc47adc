package unnamed;

/**
 * Client-upgrade information: the version sent at login as LastNotifiedVersion, and what the
 * server said about a newer version (Login-Response code 490 with an ExtBlock).
 */
public final class UpgradeInfo {
    private static UpgradeInfo instance;

    /** The version of this MIDlet. */
    public static String currentVersion = "";
    /** The version the server last told the user about; sent at every login. */
    public static String lastNotifiedVersion = "";
    /** The server's text about the new version. */
    public static String message;
    /** Where the new version is downloaded from. */
    public static String detail;
    /** The kind of upgrade the server asks for. */
    public static String upgradeType;

    static {
        // With no MIDlet, or no MIDlet-Version property, currentVersion stays empty.
        String version = App.getMidlet() == null ? null : App.getMidlet().getAppProperty("MIDlet-Version");
        if (version != null) {
            currentVersion = version;
        }
    }

    private UpgradeInfo() {
    }

    /**
     * Synchronized, so threads asking at the same time share one instance.
     */
    public static synchronized UpgradeInfo getInstance() {
        if (instance == null) {
            instance = new UpgradeInfo();
        }
        return instance;
    }

    /**
     * Hands the server's upgrade offer to the new-version notice: its text and the download
     * address the Download command opens.
     */
    public void handleUpgrade() {
        // A value the server did not send leaves the stored setting as it was.
        if (message != null) {
            Settings.lastError = message;
        }
        if (detail != null) {
            Settings.userAgent = detail;
        }
    }
}
