/*
 * Turns instant-messaging events into one platform soft notification with an optional sound and
 * vibration, and opens the related contact when the user selects it. show posts the notification
 * for a first id, refreshes it for the same id, or, for a different id, switches it to a combined
 * mode (showingNotification) and remembers that id in pendingId. The flag methods set static
 * pending flags that the next buildText call turns into special text and then clears. Selecting or
 * dismissing the notification calls reset, so the next show builds a fresh notification.
 */
package unnamed;

import com.nokia.mid.ui.SoftNotification;
import com.nokia.mid.ui.SoftNotificationListener;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

public final class ImClient implements SoftNotificationListener {

    public ImClient() {
    }

    /**
     * Clears the current screen, restarts the messenger manager and requests garbage collection;
     * it returns false only when the restart throws.
     */
    public final boolean closeSession() {
        boolean success = false;
        int i = 0;
        displayRef.setCurrent(null);
        try {
            MessengerManager.getInstance().restart();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        System.gc();
        return success;
    }

    /**
     * Maps a server code to its account's contact index; only an index below -1 is replaced by the
     * code itself, so -1 is returned unchanged.
     */
    private int resolveIndex(int code) {
        String prefix = getPrefix(code);
        Contact account = AppContext2.getInstance().findAccount(prefix);
        int idx = AppContext2.getInstance().findContactIndex(account);
        if (idx < -1) {
            idx = code;
        }
        return idx;
    }

    private Display displayRef;

    public final void setDisplay(Display display) {
        displayRef = display;
    }

    public final boolean isEnabled() {
        return true;
    }

    /**
     * Codes 21 to 24, 26 and 27 each map to a fixed three-letter prefix; 25 and every other code,
     * including the -10 sentinel, give an empty prefix.
     */
    private static String getPrefix(int code) {
        String prefix = "";
        switch (code) {
            case 24:
                prefix = "yah";
                break;
            case 23:
                prefix = "msn";
                break;
            case 21:
                prefix = "aim";
                break;
            case 22:
                prefix = "icq";
                break;
            case 26:
                prefix = "gta";
                break;
            case 27:
                prefix = "ovi";
                break;
        }
        return prefix;
    }

    /**
     * Set by the flag methods and read by buildText, which clears each flag once it has used it;
     * reset clears all three.
     */
    private static boolean connectionLostPending = false;
    private static boolean alertPending = false;
    private static boolean newMessagePending = false;

    /**
     * Returns early for codes without a prefix. Event 1049 picks the /contactAlert suffix instead
     * of /imrcv; vibration lasts 1500 ms, and each effect runs only if its setting is on.
     */
    private static void alert(int serverCode, int eventCode) {
        String prefix = getPrefix(serverCode);
        if (prefix.length() == 0) {
            return;
        }
        String suffix = "/imrcv";
        switch (eventCode) {
            case 1049:
                suffix = "/contactAlert";
                break;
            default:
                break;
        }
        if (AppContext2.vibrateEnabled) {
            AppContext2.getInstance().navigator.display.vibrate(1500);
        }

        if (AppContext2.soundEnabled) {
            Settings.playAudio(prefix, suffix);
        }
    }

    public SoftNotification notification;
    public static boolean showingNotification = false;
    /**
     * -10 means no id. shownId is the id the notification was first posted for, and pendingId is
     * the id that later took it over in combined mode.
     */
    public static int pendingId = -10;
    public static int shownId = -10;

    public final void show(int id, String msg, int eventCode) {
        String[] msgFixed = {msg, msg};

        if (notification == null) {
            notification = SoftNotification.newInstance();
            notification.setListener(this);


            try {
                String[] txt = buildText(id, msgFixed);
                notification.setText(txt[0], txt[1]);
                // Ids 21 and 22 are posted without an image; every other id gets its icon bytes,
                // or null if loading fails.
                if (id == 21 || id == 22) {
                    notification.setImage(null);
                } else {
                    notification.setImage(loadIcon(id));
                }
                notification.post();
                shownId = id;
            } catch (Exception npe) {
            } catch (Throwable t) {
            }
        } else if (shownId == id) {
            try {
                String[] txt = buildText(id, msgFixed);
                notification.setText(txt[0], txt[1]);
                if (id == 21 || id == 22) {
                    notification.setImage(null);
                } else {
                    notification.setImage(loadIcon(id));
                }
                notification.post();
            } catch (Exception npe) {
            } catch (Throwable t) {
            }
        } else {
            // A different id while one is shown: buildText then uses labels 431 and 430, the icon
            // comes from the prefix-less path, and the id is kept so that selection opens it.
            try {
                showingNotification = true;
                String[] txt = buildText(id, msgFixed);
                notification.setText(txt[0], txt[1]);
                notification.setImage(loadIcon(-10));
                notification.post();
                pendingId = id;
            } catch (Exception npe) {
            } catch (Throwable t) {
            }
        }
        // Runs after every branch, even when posting threw, because all exceptions above are
        // swallowed.
        alert(id, eventCode);
    }

    /**
     * Copies the resource at iconPath(code) into an array one byte at a time. Every branch opens
     * the same path, so the result depends only on the code's prefix; any exception, including one
     * from a missing resource, makes it return null.
     */
    private byte[] loadIcon(int code) {
        try {
            String path = iconPath(code);
            InputStream stream = null;
            if (!showingNotification) {
                switch (code) {
                    case 24:
                        stream = getClass().getResourceAsStream(path);
                        break;
                    case 23:
                        stream = getClass().getResourceAsStream(path);
                        break;
                    case 21:
                    case 22:
                    case 26:
                    case 27:
                    default:
                        stream = getClass().getResourceAsStream(path);
                        break;
                }
            } else {
                stream = getClass().getResourceAsStream(path);
            }
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            int in;
            while ((in = stream.read()) != -1) {
                bo.write(in);
            }
            byte[] img = bo.toByteArray();
            if (stream != null) {
                stream.close();
            }
            return img;
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Opens the contact for pendingId in combined mode, otherwise for shownId. Only outside
     * combined mode, and only when the last messenger event was 1557, the contact's status code is
     * at least 9 and a last user is known, does it also open a chat with that user and deactivate
     * the chat list.
     */
    public final void notificationSelected(SoftNotification n) {
        AppContext2 app = AppContext2.getInstance();
        Contact account = null;
        if (showingNotification) {
            account = app.contactAt(resolveIndex(pendingId));
            pendingId = -10;
        } else {
            account = app.contactAt(resolveIndex(shownId));
        }
        app.openContact(account);

        if (!showingNotification) {
            switch (MessengerManager.getInstance().lastEvent) {
                case 1557:
                    if (account.statusCode >= 9 && MessengerManager.getInstance().lastUser != null) {
                        app.onCommand(CommandSet.chatCommand, MessengerManager.getInstance().lastUser);
                        app.chatList.setActive(false);
                    }
                    break;
                default:

            }
        }

        reset();
    }

    public final void notificationDismissed(SoftNotification n) {
        reset();
    }

    /**
     * Without an account for the id's prefix, or with any pending flag set, both lines stay empty
     * unless a new message is pending; that case fills them from label 423, with %U replaced by
     * the server name. Otherwise the first line is string 80 for the already shown id, or string
     * 81 with %U set to the last user, and the second line is string 82 with the server name.
     */
    private String[] buildText(int id, String[] msgs) {
        String[] result = {"", ""};
        AppContext2 app = AppContext2.getInstance();
        Contact account = app.findAccount(getPrefix(id));
        if (account == null || connectionLostPending || alertPending || newMessagePending) {
            if (newMessagePending) {
                result[0] = app.stringTable.getLabel(423);
                result[0] = ResourceLoader.replaceAll(result[0], "%U", account.serverName);
                result[1] = app.stringTable.getLabel(423);
                newMessagePending = false;
            }
        } else {
            String msgs0 = "";
            for (int i = 0; i < msgs.length; i++) {
                msgs0 += msgs[i] + ":";
            }
            if (!showingNotification) {
                result[0] = shownId == id
                        ? app.getLocalizedString(80, account)
                        : ResourceLoader.replaceAll(app.getLocalizedString(81, account), "%U", MessengerManager.getInstance().lastUser);
                result[1] = ResourceLoader.replaceAll(app.getLocalizedString(82, account), "%U", account.serverName);
            } else {
                result[0] = app.stringTable.getLabel(431);
                result[1] = app.stringTable.getLabel(430);
            }
        }
        // A pending alert and then a pending connection loss overwrite both lines, so when both
        // are set the connection-loss text wins because it is written last.
        if (alertPending) {
            result[0] = ResourceLoader.replaceAll(app.stringTable.getLabel(432), "%U", MessengerManager.getInstance().lastUser);
            result[1] = app.getLocalizedString(79, account);
            alertPending = false;
        }
        if (connectionLostPending) {
            result[0] = ResourceLoader.replaceAll(app.stringTable.getLabel(434), "%U", MessengerManager.getInstance().lastUser);
            result[1] = app.getLocalizedString(82, account);
            connectionLostPending = false;
        }
        return result;
    }

    /**
     * Builds "/" + prefix + "/icons.png"; an unmapped code such as -10 gives "//icons.png".
     */
    private String iconPath(int code) {
        StringBuffer path = new StringBuffer();
        path.append("/");
        path.append(getPrefix(code)).append("/icons.png");
        return path.toString();
    }

    public final void flagConnectionLost() {
        connectionLostPending = true;
    }

    public final void flagNewMessage() {
        newMessagePending = true;
    }

    public final void flagAlert() {
        alertPending = true;
    }

    // Names Messenger and MessengerManager use for the members above.
    public final void connect(Display display) {
        setDisplay(display);
    }

    public final void sendEvent(int id, String msg, int eventCode) {
        show(id, msg, eventCode);
    }

    /** Event 272: the connection was lost (flagConnectionLost). */
    public final void prepareSession() {
        flagConnectionLost();
    }

    /** Event 281: a new message (flagNewMessage). */
    public final void close() {
        flagNewMessage();
    }

    /** Event 1049: a contact alert (flagAlert). */
    public final void resetSession() {
        flagAlert();
    }

    public final boolean isConnected() {
        return isEnabled();
    }

    public final boolean disconnect() {
        return closeSession();
    }

    /**
     * Clears the notification, shownId, combined mode and all pending flags; pendingId is reset to
     * -10 only when a selection uses it.
     */
    private void reset() {
        showingNotification = false;
        notification = null;
        shownId = -10;
        connectionLostPending = false;
        alertPending = false;
        newMessagePending = false;
    }
}
