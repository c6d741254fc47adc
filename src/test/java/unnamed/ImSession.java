package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.oz.mobile.libraries.application.Messenger;

import standin.StandInServer;

/**
 * The test harness: the MIDlet in a headless MicroEmulator (memory RMS, the JAD's attributes;
 * surefire forks a JVM per test class). open() runs it in the system class loader, so
 * tests use the project classes directly (start() also logs alice in on the stand-in server, and
 * OtherUser is a second user speaking the server's protocol by itself). launch() runs it in the
 * emulator's MIDlet class loader, where a restart() brings fresh classes over the same record
 * stores; its classes are reached by name: fields by reflection, methods through method handles
 * (Method.invoke, once inflated, would define accessor classes in that loader). The reflection
 * helpers serve both ways. device() is the default device alone, without a MIDlet.
 */
final class ImSession {
    static final long WAIT_MS = 30000;
    static final String USERS = "alice=alice123\nbob=bob123\ncarol=carol123\n"
            + "alice.list.Friends=bob:Bob\nalice.list.Work=carol\nbob.list.Friends=alice\ncarol.list.Friends=alice\n";
    private static final DeviceEntry DEVICE = new DeviceEntry("Default device", null,
            "org/microemu/device/default/device.xml", true, false);

    /** URLs the MIDlet asked the platform to open (MIDlet.platformRequest), in order. */
    static final List<String> platformRequests = new ArrayList<String>();

    static StandInServer server;
    static AppContext2 app;
    static Contact account;
    private static Common emulator;

    interface Condition {
        boolean holds() throws Throwable;
    }

    /** Waits until the condition holds; fails with what on timeout. */
    static void waitFor(String what, Condition condition) throws Exception {
        assertTrue(what, waitFor(condition));
    }

    /** Waits until the condition holds or WAIT_MS pass; returns whether it held. */
    static boolean waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(100);
            }
            return true;
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    // --- starting ---

    /** The emulator's context: no window; resources from the MIDlet (or the MIDlet class loader alone). */
    private static EmulatorContext context() {
        return new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null ? midlet.getClass().getResourceAsStream(name)
                        : MIDletResourceLoader.classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
            }
            public boolean platformRequest(String url) {
                synchronized (platformRequests) {
                    platformRequests.add(url);
                }
                return false;
            }
        };
    }

    /** An emulator with the default device (memory RMS, the given arguments). */
    static Common emulator(String... args) {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        Common emulator = new Common(context());
        List<String> all = new ArrayList<String>(Arrays.asList("--rms", "memory"));
        all.addAll(Arrays.asList(args));
        emulator.initParams(all, DEVICE, J2SEDevice.class);
        return emulator;
    }

    /** MicroEmulator's default device without a window and without a MIDlet, and App. */
    static void device() throws Exception {
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        ((Common) f.get(headless)).initParams(new ArrayList(), DEVICE, J2SEDevice.class);
        App.getInstance();
    }

    /**
     * A copy of src/main/jad/messenger.jad: "127.0.0.1:8080" pointed at serverPort (unless 0), and
     * the attributes given as name, value pairs replaced or added.
     */
    private static String jad(int serverPort, String... attributes) throws Exception {
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(
                new File(classes().getParentFile().getParentFile(), "src/main/jad/messenger.jad").toPath()), "UTF-8"));
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n');
        }
        for (int i = 0; i + 1 < attributes.length; i += 2) {
            String name = attributes[i] + ":";
            int at = text.indexOf("\n" + name);
            if (at >= 0) {
                int end = text.indexOf("\n", at + 1);
                text.replace(at + 1, end < 0 ? text.length() : end, name + " " + attributes[i + 1]);
            } else {
                text.append(name).append(' ').append(attributes[i + 1]).append('\n');
            }
        }
        File file = File.createTempFile("messenger", ".jad");
        file.deleteOnExit();
        String jad = serverPort == 0 ? text.toString() : text.toString().replace("127.0.0.1:8080", "127.0.0.1:" + serverPort);
        Files.write(file.toPath(), jad.getBytes("UTF-8"));
        return file.getPath();
    }

    /** target/classes: the project classes and the shipped resources. */
    static File classes() throws Exception {
        URL lang = ImSession.class.getClassLoader().getResource("lang.xx");
        assertNotNull("/lang.xx is not on the class path", lang);
        return new File(lang.toURI()).getParentFile();
    }

    /** Starts the MIDlet in the system class loader (the JAD pointed at serverPort unless 0) and waits for the service grid. */
    static void open(int serverPort) throws Exception {
        // --impl: MicroEmulator's JSR-75 FileConnection (file:///<root>/... is
        // ${user.home}/.microemulator/filesystem/<root>/...), for the pictures in fileconn.dir.photos.
        emulator = emulator("--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad(serverPort), "com.oz.mobile.libraries.application.Messenger");
        emulator.initMIDlet(true);
        waitFor("the service grid", () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1009);
    }

    /** Starts the server and the MIDlet and logs alice in through the login form (as LoginFlowTest). */
    static void start() throws Exception {
        start(new StandInServer(USERS, true));
    }

    /** As start(), against a server the caller made (e.g. one whose CIR port refuses connections). */
    static void start(StandInServer standIn) throws Exception {
        server = standIn;
        open(server.httpPort());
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

    /**
     * Starts the MIDlet in the emulator's MIDlet class loader, with new record stores and the JAD
     * as jad(serverPort, attributes) makes it; returns the MIDlet.
     */
    static Object launch(int serverPort, String... attributes) throws Exception {
        emulator = emulator("--appclasspath", classes().getAbsolutePath(), "com.oz.mobile.libraries.application.Messenger",
                "--propertiesjad", jad(serverPort, attributes));
        return restart();
    }

    /** Starts the MIDlet (again): fresh classes over the same record stores; returns the new MIDlet. */
    static Object restart() throws Exception {
        final Object before = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        waitFor("the MIDlet did not start", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before);
        return MIDletBridge.getCurrentMIDlet();
    }

    // --- reaching into the MIDlet (either class loader) ---

    /** The class of that name ("unnamed." when none is given) in the MIDlet's class loader. */
    static Class<?> type(String name) throws ClassNotFoundException {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field's value (a static field when target is a Class). */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    /** A static field of the class of that name (as type(className) finds it). */
    static Object staticField(String className, String name) throws Exception {
        return get(type(className), name);
    }

    /**
     * Calls the method of that name and argument count (static when target is a Class) whose
     * parameters fit the arguments, else the first of that name and count.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        return callTyped(target, name, null, args);
    }

    /** As call, with the method's parameter types given (null: as the arguments fit). */
    static Object callTyped(Object target, String name, Class<?>[] types, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        Method found = null;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && (!isStatic || Modifier.isStatic(m.getModifiers()))) {
                    if (types == null ? fits(m.getParameterTypes(), args) : Arrays.equals(types, m.getParameterTypes())) {
                        return invoke(m, target, args);
                    }
                    found = found == null && types == null ? m : found;
                }
            }
        }
        if (found == null) {
            throw new NoSuchMethodException(name);
        }
        return invoke(found, target, args);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class
                    : types[i] == long.class ? Long.class : types[i] == byte.class ? Byte.class : types[i];
            if (args[i] != null && !t.isPrimitive() && !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object invoke(Method m, Object target, Object[] args) throws Exception {
        m.setAccessible(true);
        List<Object> all = new ArrayList<Object>();
        if (!Modifier.isStatic(m.getModifiers())) {
            all.add(target);
        }
        all.addAll(Arrays.asList(args));
        try {
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The controller (Messenger.mainScreen). */
    static Object controller() throws Exception {
        return staticField("com.oz.mobile.libraries.application.Messenger", "mainScreen");
    }

    /** Waits until the controller has read its accounts (then the grid, or a resumed session, shows); returns it. */
    static Object ready() throws Exception {
        waitFor("the controller did not start", () -> controller() != null && ((Boolean) get(controller(), "initialized")).booleanValue());
        return controller();
    }

    /** The account of a service (gta, ovi, yah, msn). */
    static Object accountOf(String protocol) throws Exception {
        Vector accounts = (Vector) get(controller(), "contacts");
        for (int i = 0; i < accounts.size(); i++) {
            if (protocol.equals(get(accounts.elementAt(i), "protocol"))) {
                return accounts.elementAt(i);
            }
        }
        throw new AssertionError("no " + protocol + " account");
    }

    /**
     * Signs the account in as user on the server's service (as the login form does: the URL, then
     * the dispatcher's login), and waits until it is online.
     */
    static void signIn(final Object account, String user, String password, String url) throws Exception {
        set(account, "account", url);
        set(account, "type", Byte.valueOf((byte) 1));
        call(get(controller(), "messageSender"), "beginLogin", user, password.getBytes("UTF-8"), account);
        waitFor(user + " online", () -> ((Byte) get(account, "statusCode")).byteValue() >= 9);
    }

    /**
     * The presence tests' start: a new stand-in server (server) and the MIDlet (launch), alice
     * signed in on the account of protocol and bob on yah; returns alice's and bob's accounts.
     */
    static Object[] aliceAndBob(String protocol) throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        launch(0);
        Object controller = ready();
        Object alice = accountOf(protocol);
        Object bob = accountOf("yah");
        set(controller, "currentAccount", alice);
        call(controller, "openChat", alice, Boolean.TRUE);
        signIn(alice, "alice", "pa", server.url("yah"));
        signIn(bob, "bob", "pb", server.url("yah"));
        return new Object[] {alice, bob};
    }

    /** The entry of id in the account's contact list, or null. */
    static Object entry(Object account, String id) throws Exception {
        return call(call(account, "getMessageList", Boolean.FALSE), "getEntry", id);
    }

    /** A command given on a screen (null: none), as a soft key or the screen's menu gives it: AppContext2.onCommand. */
    static void command(Object command, Object screen) throws Exception {
        callTyped(controller(), "onCommand", new Class<?>[] {type("javax.microedition.lcdui.Command"), Object.class}, command, screen);
    }

    /** A soft key of the popup: the popup hands it to its listener (the MIDlet). */
    static void alertCommand(Object command) throws Exception {
        Object splash = call(type("Splash"), "getInstance");
        call(get(splash, "listener"), "onCommand", command, splash);
    }

    /** The screen shown on the shared canvas, or null. */
    static Object screen() throws Exception {
        return call(type("Dispatcher"), "getScreen");
    }

    static int screenCode() throws Exception {
        Object s = screen();
        return s == null ? -1 : ((Integer) get(s, "code")).intValue();
    }

    /** Waits until the shared canvas shows the screen with this code and no popup; false on timeout. */
    static boolean waitForScreen(final int code) throws Exception {
        return waitFor(() -> screenCode() == code && !splashActive());
    }

    /** A popup (Splash) is showing. */
    static boolean splashActive() throws Exception {
        return ((Boolean) call(type("Splash"), "isActive")).booleanValue();
    }

    /** The popup's state (alert id), or -1 when none is showing. */
    static int splashState() throws Exception {
        return splashActive() ? ((Integer) get(call(type("Splash"), "getInstance"), "state")).intValue() : -1;
    }

    /** Waits until no popup is up. */
    static void waitForNoPopup() throws Exception {
        waitFor(() -> !splashActive());
    }

    /** A text of the text table (App.resources.getValue(n)). */
    static String text(int n) throws Exception {
        return (String) call(staticField("App", "resources"), "getValue", n);
    }

    /** A setting by name as the program reads it (App.resources.getIntByKey(key, 10)). */
    static int setting(String key) throws Exception {
        return ((Integer) call(staticField("App", "resources"), "getIntByKey", key, 10)).intValue();
    }

    /** Presses and releases a key on the shared canvas (-6 left soft key, -7 right soft key). */
    static void press(int keyCode) throws Exception {
        Object canvas = call(type("Dispatcher"), "getInstance");
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(100);
    }

    /** Presses the device's key of a game action (Canvas.FIRE, ...). */
    static void pressGameKey(int gameAction) throws Exception {
        press(((Integer) call(call(type("Dispatcher"), "getInstance"), "getKeyCode", gameAction)).intValue());
    }

    // --- alice's session (system class loader) ---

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

        /** ListManage-Request adding the contact to the user's default list (writeAuthRequest's layout). */
        void add(String contact) throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            bytes(m, 0x00, 0x04, 0x56, 0x00, 0x00, 0x47, 0x7A);
            str(m, "wv:" + contact);
            bytes(m, 0x01, 0x01, 0x00, 0x01, 0x76, 0x80, 0x0B, 0x01, 0x01);
            post(envelope("T4", m.toByteArray()));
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

        /** Invite-Request{InviteID id, Recipient{User{UserID wv:to}}}. */
        void invite(String to, String id) throws IOException {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            bytes(m, 0x00, 0x01, 0x56, 0x54);
            str(m, id);
            bytes(m, 0x01, 0x00, 0x00, 0x67, 0x79, 0x7A);
            str(m, "wv:" + to);
            bytes(m, 0x01, 0x01, 0x01, 0x01);
            post(envelope("T4", m.toByteArray()));
        }
    }
}
