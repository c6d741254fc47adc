package unnamed;

/**
 * The name HeaderView reaches the application controller and its resources by: the controller
 * is AppContext2, the resource store the shared ResourceLoader (App.resources).
 */
public final class AppController {

    private AppController() {
    }

    /** = AppContext2.getInstance(). */
    public static AppContext2 getInstance() {
        return AppContext2.getInstance();
    }

    /** The shared resources (= App.resources). */
    public static ResourceLoader resourceStore() {
        return App.resources;
    }
}
