package unnamed;

/**
 * Application-wide flags the protocol code consults.
 */
public final class AppState {
    private static AppState instance;

    /**
     * Set when the user has taken the version the server last offered; the next login then reports
     * the running version as the last notified one.
     */
    public boolean versionAccepted;

    private AppState() {
    }

    /**
     * The one instance is created on first use; synchronized so two threads asking first still
     * share it.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }
}
