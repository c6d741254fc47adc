package unnamed;

import com.oz.mobile.libraries.application.Messenger;

/**
 * Singleton application part that manages an instance of the Messenger class.
 */
public final class MessengerManager {
    private static MessengerManager instance;

    /** Reference to the Messenger class. */
    public ImClient messenger = null;

    /** Application status. */
    public boolean online = true;

    /** Last user. */
    public String lastUser = null;

    /** Last event. */
    public int lastEvent = -1;

    /** Supported locales. */
    private static String[] locales = null;

    static {
        // The index returned is ignored, and the locales array it fills is replaced right after.
        loadLocale();
        locales = new String[] { "en_US" };
    }

    private MessengerManager() {
        messenger = Messenger.getStorage();
    }

    /**
     * Gets the only instance (singleton) of the class.
     *
     * @return Class instance.
     */
    public static MessengerManager getInstance() {
        if (instance == null) {
            instance = new MessengerManager();
        }

        return instance;
    }

    /**
     * Sets a new event.
     *
     * @param protocolKey Service abbreviation.
     * @param event       Event code.
     */
    public final void notifyEvent(String protocolKey, int event) {
        // The translated status is discarded; serviceCode is called here only for its result and
        // has no effect.
        getInstance().translateCode(protocolKey, event);
        serviceCode(protocolKey);
    }

    /**
     * Updates a contact status.
     *
     * @param protocolKey Service abbreviation.
     * @param status      New status.
     */
    public final void updateStatus(String protocolKey, boolean status) {
        serviceCode(protocolKey);
    }

    /**
     * Sends an event to another module of the application. The intent of this call
     * is to pass an event to the screen to notify about a particular state.
     *
     * @param service Service the event belongs to.
     * @param text    Description of the event.
     * @param event   Event code.
     */
    private void dispatch(String service, String text, int event) {
        ImClient messenger = null;

        int srvCode = serviceCode(service);
        messenger = this.messenger;

        Dispatcher.flush();
        messenger.sendEvent(srvCode, text, event);
    }

    /**
     * Notifies the UI about a specific event.
     *
     * @param strService Service abbreviation.
     * @param strUserID  User the event refers to.
     * @param event      Event code.
     */
    public final void handleEvent(String strService, String strUserID, int event) {
        AppContext2 context = AppContext2.getInstance();
        online = context.isOnline();

        // Events are remembered and processed only when the context reports offline; when online
        // the method returns without dispatching.
        if (!online) {
            rememberEvent(strService, strUserID, event);
        } else {
            return;
        }

        Contact contact = context.getContact(strService);
        String dsc = "";
        String ms = null;

        switch (event) {
        case 272:
            messenger.prepareSession();
            dsc = context.getText(96, contact);
            updateStatus(strService, false);
            break;

        case 281:
            messenger.close();
            break;

        case 1049:
            messenger.resetSession();
            break;

        case 1557:
            dsc = ResourceLoader.replaceAll(context.getText(83, contact), "%U",
                    strUserID);
            updateStatus(strService, true);
            break;
        }

        // Nothing is dispatched while the phone reports an active call
        ms = System.getProperty("com.nokia.mid.impl.isa.network_state");
        if (ms != null && ms.equals("incall")) {
            return;
        }

        dispatch(strService, dsc, event);
    }

    /**
     * Translates a client event code of a service to a status code.
     *
     * @param service Service abbreviation.
     * @param nEvent  Client event code.
     * @return Status code, or -1 if there is none.
     */
    public final int translateCode(String service, int nEvent) {
        int status = -1;
        // An unknown service maps to -1 and falls through to no status; codes 22 and 27 also have
        // no mapping here.
        switch (serviceCode(service)) {
        case 21:
            switch (nEvent) {
            case 3:
            case 12:
                status = 3;
                break;
            case 9:
                status = 0;
                break;
            case 10:
                status = 4;
                break;
            }
            break;
        case 23:
            switch (nEvent) {
            case 3:
            case 12:
                status = 3;
                break;
            case 9:
                status = 0;
                break;
            case 10:
                status = 4;
                break;
            case 11:
                status = 1;
                break;
            }
            break;
        case 24:
            switch (nEvent) {
            case 3:
            case 12:
                status = 3;
                break;
            case 9:
                status = 0;
                break;
            case 11:
                status = 1;
                break;
            }
            break;
        case 25:
            switch (nEvent) {
            case 3:
            case 12:
                status = 3;
                break;
            case 9:
                status = 0;
                break;
            case 10:
                status = 4;
                break;
            }
            break;
        case 26:
            switch (nEvent) {
            case 3:
            case 12:
                status = 3;
                break;
            case 9:
                status = 0;
                break;
            case 11:
                status = 1;
                break;
            }
            break;
        }

        return status;
    }

    /**
     * Gets the service key (code used to identify a service) of the specified
     * service.
     *
     * @param strService Service abbreviation.
     * @return Key of the service.
     */
    private static int serviceCode(String strService) {
        // Returns -1 for an unknown abbreviation; a null argument throws NullPointerException.
        int code = -1;
        int service = -1;

        if (strService.equals("aim")) {
            service = 21;
        } else if (strService.equals("icq")) {
            service = 22;
        } else if (strService.equals("msn")) {
            service = 23;
        } else if (strService.equals("yah")) {
            service = 24;
        } else if (strService.equals("mys")) {
            service = 25;
        } else if (strService.equals("gta")) {
            service = 26;
        } else if (strService.equals("ovi")) {
            service = 27;
        } else {
            return code;
        }

        code = service;
        return code;
    }

    /**
     * Gets the language code set in the phone.
     *
     * @return Index of the matching locale (0 = en).
     */
    private static int loadLocale() {
        String test = System.getProperty("microedition.locale");

        // A locale shorter than two characters, or none at all, selects index 0.
        if (test != null && test.length() >= 2) {
            // Normalize the locale
            test = test.replace('-', '_').toLowerCase();
            if (test.equals("ae")) {
                test = "en";
            } else if (test.equals("cf")) {
                test = "fr";
            } else if (test.equals("xl")) {
                test = "es";
            }

            // Set locales
            int nLocale = 0;

            locales = new String[] { "en", "es", "fr", "de" };
            // Find requested locale
            for (int i = 0; i < locales.length; i++) {
                String locale = locales[i].toLowerCase();
                if (locale.equals(test)) {
                    nLocale = i;
                    break;
                } else if (locale.startsWith(test.substring(0, 2))) {
                    nLocale = i;
                }
            }

            return nLocale;
        }

        return 0;
    }

    /**
     * Restarts the client.
     */
    public final void restart() {
        AppContext2 context = AppContext2.getInstance();
        boolean restore = Splash.isActive();

        // The timer and navigator are stopped only while the splash screen is active.
        if (restore) {
            context.timer.stop();
            if (context.navigator.dispatcher instanceof Dispatcher) {
                context.navigator.close();
            }
        }

        online = false;
        lastUser = null;
        System.gc();

        try {
            // Blocks the calling thread for one second after the state is cleared.
            Thread.sleep(1000);
        } catch (Exception ex) {/* Ignore */}
    }

    /**
     * Remembers the last event to be dispatched.
     *
     * @param service Service abbreviation.
     * @param user    Last user.
     * @param event   Last event.
     */
    private void rememberEvent(String service, String user, int event) {
        lastUser = user;
        lastEvent = event;
    }

    /**
     * Disconnects the messenger if it is connected.
     */
    public final void persist() {
        if (messenger.isConnected()) {
            messenger.disconnect();
        }
    }
}
