package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.oz.mobile.libraries.application.Messenger;

import standin.StandInServer;

/**
 * The MIDlet (headless MicroEmulator, system class loader) logged in as alice against the
 * stand-in server, for the contact-list and chat tests; plus a second user speaking the
 * server's protocol by itself. One MIDlet per JVM (surefire forks one per test class).
 */
final class ImSession {
    static final String USERS = "alice=alice123\nbob=bob123\ncarol=carol123\n"
            + "alice.list.Friends=bob:Bob\nalice.list.Work=carol\nbob.list.Friends=alice\ncarol.list.Friends=alice\n";

    static StandInServer server;
    static AppContext2 app;
    static Contact account;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // up to the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Starts the server and the MIDlet and logs alice in through the login form (as LoginFlowTest). */
    static void start() throws Exception {
        start(new StandInServer(USERS, true));
    }

    /** As start(), against a server the caller made (e.g. one whose CIR port refuses connections). */
    static void start(StandInServer standIn) throws Exception {
        server = standIn;
        String jad = new String(Files.readAllBytes(new File("src/main/jad/messenger.jad").toPath()), "UTF-8")
                .replace("127.0.0.1:8080/", "127.0.0.1:" + server.httpPort() + "/");
        File file = File.createTempFile("messenger", ".jad");
        file.deleteOnExit();
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        // --impl: MicroEmulator's JSR-75 FileConnection (file:///<root>/... is
        // ${user.home}/.microemulator/filesystem/<root>/...), for the pictures in fileconn.dir.photos.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "--propertiesjad", file.getPath(),
            "com.oz.mobile.libraries.application.Messenger"});
        waitFor("the service grid", () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1009);
        app = Messenger.mainScreen;
        Vector accounts = (Vector) get(app, "accounts2");
        for (int i = 0; i < accounts.size(); i++) {
            if (((Contact) accounts.elementAt(i)).isProtocol("msn")) {
                account = (Contact) accounts.elementAt(i);
            }
        }
        set(app, "currentAccount", account);
        app.openContact(account);
        waitFor("the login form", () -> get(app, "mainMenu") != null && get(app, "bannerPanel") != null
                && Dispatcher.getScreen() == get(app, "mainMenu"));
        ((InputField) get(app, "bannerPanel")).setText("alice@msn");
        ((InputField) get(app, "inputField2")).setText("alice123");
        app.onCommand(CommandSet.loginCommand, get(app, "mainMenu"));
        waitFor("alice online", () -> account.statusCode >= 9);
        waitFor("the contact list with both lists", () -> Dispatcher.getScreen() instanceof ContactListScreen
                && account.getMessageList(false).getNames().size() == 2 && list().items.size() == 4);
    }

    /** The contact list model as the screen shows it. */
    static ContactGroups list() throws Exception {
        return (ContactGroups) get(Dispatcher.getScreen(), "contactList");
    }

    /** The rows of the list: "[group]" for a group, the id for a contact. */
    static String rows() throws Exception {
        StringBuffer b = new StringBuffer();
        Vector items = list().items;
        for (int i = 0; i < items.size(); i++) {
            Object o = items.elementAt(i);
            b.append(b.length() > 0 ? " " : "").append(o instanceof EntryTable
                    ? "[" + ((EntryTable) o).getName() + "]" : ((ContactEntry) o).path);
        }
        return b.toString();
    }

    static void press(int keyCode) throws Exception {
        Dispatcher.getInstance().keyPressed(keyCode);
        Dispatcher.getInstance().keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void pressGameKey(int gameAction) throws Exception {
        press(Dispatcher.getInstance().getKeyCode(gameAction));
    }

    /** Moves the contact list's selection to the row of the contact (or group) shown as name. */
    static void select(String name) throws Exception {
        for (int i = 0; i < 10 && rows().indexOf(name) >= 0; i++) {
            Object row = list().getItem(((ContactListScreen) Dispatcher.getScreen()).getSelectedIndex());
            String shown = row instanceof EntryTable ? "[" + ((EntryTable) row).getName() + "]" : ((ContactEntry) row).path;
            if (shown.equals(name)) {
                return;
            }
            pressGameKey(Canvas.UP);
        }
        throw new AssertionError(name + " not selectable in " + rows());
    }

    /** Another user of the stand-in server: a small client writing the requests by hand. */
    static final class OtherUser {
        private final String url;
        private String session;

        OtherUser() {
            url = server.url("msn");
        }

        private static void str(ByteArrayOutputStream b, String v) throws IOException {
            b.write(3);
            b.write(v.getBytes("UTF-8"));
            b.write(0);
        }

        private static void bytes(ByteArrayOutputStream b, int... values) {
            for (int v : values) {
                b.write(v);
            }
        }

        /** WV-CSP-Message{Session{SessionDescriptor, Transaction{descriptor, content}}}, CSP 1.2. */
        private byte[] envelope(String tid, byte[] primitive) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            bytes(b, 0x03, 0x10, 0x6A, 0x00, 0xC9, 0x08);
            str(b, "1.2");
            bytes(b, 0x01, 0x6D, 0x6E);
            if (session == null) {
                bytes(b, 0x70, 0x80, 0x19, 0x01, 0x01);
            } else {
                bytes(b, 0x70, 0x80, 0x11, 0x01, 0x6F);
                str(b, session);
                bytes(b, 0x01, 0x01);
            }
            bytes(b, 0x00, 0x00, 0x72, 0x74, 0x76, 0x80, 0x20, 0x01);
            if (tid == null) {
                bytes(b, 0x35, 0x01);
            } else {
                bytes(b, 0x75);
                str(b, tid);
                bytes(b, 0x01, 0x01);
            }
            bytes(b, 0xF3, 0x0A);
            str(b, "1.2");
            bytes(b, 0x01);
            b.write(primitive);
            bytes(b, 0x01, 0x01, 0x01, 0x01);
            return b.toByteArray();
        }

        private byte[] post(byte[] body) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
            c.getOutputStream().write(body);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        void login(String user, String password) throws IOException {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            bytes(p, 0x00, 0x01, 0x5D, 0x00, 0x00, 0x7A);
            str(p, "wv:" + user);
            bytes(p, 0x01, 0x4A, 0x77);
            str(p, "StandInClient");
            bytes(p, 0x01, 0x01, 0x00, 0x01, 0x61);
            str(p, password);
            bytes(p, 0x01, 0x72, 0xC3, 0x02, 0x02, 0x58, 0x01, 0x01);
            String reply = new String(post(envelope("T1", p.toByteArray())), "ISO-8859-1");
            int start = reply.indexOf("\u006F\u0003") + 2; // SessionID STR_I
            session = reply.substring(start, reply.indexOf('\0', start));
        }

        /** What a Polling-Request brings, as text (WBXML tokens shown as '.'). */
        String poll() throws IOException {
            byte[] reply = post(envelope(null, new byte[] {0x00, 0x01, 0x22}));
            return new String(reply, "UTF-8").replaceAll("[\\x00-\\x1f]", ".");
        }

        /** SendMessage-Request with a UTF-8 text from user to "to". */
        void send(String user, String to, String text) throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            byte[] data = text.getBytes("UTF-8");
            bytes(m, 0x00, 0x06, 0x57, 0x48, 0x80, 0x0B, 0x01, 0x53, 0x00, 0x00, 0x50, 0x80, 0x28);
            str(m, "; charset=utf-8");
            bytes(m, 0x01, 0x4E, 0x80, 0x16, 0x01, 0x4F, 0xC3, 0x01, data.length, 0x01, 0x67, 0x79, 0x7A);
            str(m, "wv:" + to);
            bytes(m, 0x01, 0x01, 0x01, 0x6C, 0x79, 0x7A);
            str(m, "wv:" + user);
            bytes(m, 0x01, 0x01, 0x01, 0x7C);
            str(m, "600");
            bytes(m, 0x01, 0x01, 0x4D);
            str(m, text);
            bytes(m, 0x01, 0x01);
            post(envelope("T2", m.toByteArray()));
        }

        /** SendMessage-Request with a picture of the given type (Base64) from user to "to". */
        void sendPicture(String user, String to, String type, byte[] picture) throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            bytes(m, 0x00, 0x06, 0x57, 0x48, 0x80, 0x0B, 0x01, 0x53, 0x00, 0x00, 0x50);
            str(m, type);
            bytes(m, 0x01, 0x4E, 0x80, 0x07, 0x01, 0x67, 0x79, 0x7A); // ContentEncoding BASE64
            str(m, "wv:" + to);
            bytes(m, 0x01, 0x01, 0x01, 0x6C, 0x79, 0x7A);
            str(m, "wv:" + user);
            bytes(m, 0x01, 0x01, 0x01, 0x01, 0x4D);
            str(m, java.util.Base64.getEncoder().encodeToString(picture));
            bytes(m, 0x01, 0x01);
            post(envelope("T3", m.toByteArray()));
        }
    }
}
