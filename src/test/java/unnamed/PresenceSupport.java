package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The MIDlet in a headless MicroEmulator (as MessengerStartTest starts it), for the presence tests:
 * reaching the controller's members in the MIDlet's class loader, signing an account in on the
 * stand-in server, and starting the MIDlet again on the same record stores.
 */
final class PresenceSupport {

    static final long WAIT_MS = 30000;

    final Common emulator;
    final ClassLoader loader;
    /** The controller (AppContext2) of this start. */
    final Object controller;

    private PresenceSupport(Common emulator, ClassLoader loader, Object controller) {
        this.emulator = emulator;
        this.loader = loader;
        this.controller = controller;
    }

    /** Starts the MIDlet (memory record stores; records: those of an earlier start, or null). */
    static PresenceSupport start(RecordStoreManager records) throws Exception {
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        URL lang = PresenceSupport.class.getClassLoader().getResource("lang.xx");
        assertNotNull("/lang.xx is not on the class path", lang);
        File classes = new File(lang.toURI()).getParentFile();
        File jad = new File(classes.getParentFile().getParentFile(), "src/main/jad/messenger.jad");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Object previous = MIDletBridge.getCurrentMIDlet();
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclasspath");
        args.add(classes.getAbsolutePath());
        args.add("com.oz.mobile.libraries.application.Messenger");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + WAIT_MS;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertTrue("the MIDlet did not start", midlet != null && midlet != previous);
        final ClassLoader cl = midlet.getClass().getClassLoader();
        final Class<?> type = cl.loadClass("unnamed.AppContext2");
        // The controller is initialized once the accounts are read (then the grid, or a resumed
        // session, shows).
        waitFor("the controller", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object controller = PresenceSupport.call(type, "getInstance");
                return controller != null && ((Boolean) PresenceSupport.get(controller, "initialized")).booleanValue();
            }
        });
        return new PresenceSupport(emulator, cl, call(type, "getInstance"));
    }

    RecordStoreManager records() {
        return emulator.getRecordStoreManager();
    }

    /** The account of a service (gta, ovi, yah, msn). */
    Object account(String protocol) throws Exception {
        Vector accounts = (Vector) get(controller, "contacts");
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
    void signIn(final Object account, String user, String password, String url) throws Exception {
        set(account, "account", url);
        set(account, "type", Byte.valueOf((byte) 1));
        call(get(controller, "messageSender"), "beginLogin", user, password.getBytes("UTF-8"), account);
        waitFor(user + " online", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Byte) PresenceSupport.get(account, "statusCode")).byteValue() >= 9;
            }
        });
    }

    /** The command (a static field of CommandSet or Resources). */
    Object command(String holder, String name) throws Exception {
        return get(loader.loadClass("unnamed." + holder), name);
    }

    /** A command given on a screen, as the screen's menu gives it. */
    void give(Object command, Object screen) throws Exception {
        Method m = controller.getClass().getDeclaredMethod("onCommand",
                loader.loadClass("javax.microedition.lcdui.Command"), Object.class);
        m.setAccessible(true);
        try {
            MethodHandles.lookup().unreflect(m).invokeWithArguments(controller, command, screen);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** The entry of id in the account's contact list, or null. */
    Object entry(Object account, String id) throws Exception {
        return call(call(account, "getMessageList", Boolean.FALSE), "getEntry", id);
    }

    // --- reflection (method handles: the classes live in the emulator's MIDlet class loader) ---

    static Object get(Object target, String name) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        return f.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls the method of that name and argument count (static when target is a Class). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Method m = find(type, name, args.length, null);
        List<Object> all = new ArrayList<Object>();
        if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
            all.add(target);
        }
        for (Object a : args) {
            all.add(a);
        }
        try {
            m.setAccessible(true);
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
        } catch (Exception e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private static Method find(Class<?> type, String name, int count, Class<?> first) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == count
                        && (first == null || m.getParameterTypes()[0] == first)) {
                    return m;
                }
            }
        }
        throw new AssertionError("no method " + name + "/" + count + " in " + type.getName());
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (condition.call().booleanValue()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
