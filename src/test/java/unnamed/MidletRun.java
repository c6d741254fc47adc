package unnamed;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * Test helper: the MIDlet started from its class in a headless MicroEmulator (as in
 * MessengerStartTest: the JAD's attributes, memory RMS), and its controller reached through fields
 * and method handles in the MIDlet's class loader. start() again on the same emulator starts a
 * fresh copy of the MIDlet classes (a restart) over the same record stores.
 */
final class MidletRun {

    static final long WAIT_MS = 20000;

    /** URLs the MIDlet asked the platform to open (MIDlet.platformRequest). */
    static final List<String> platformRequests = new ArrayList<String>();

    private static Common emulator;

    final Object midlet;
    final ClassLoader cl;

    private MidletRun(Object midlet) {
        this.midlet = midlet;
        this.cl = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet with the JAD's attributes, plus extra ones given as name, value pairs. */
    static MidletRun start(String... extraJadLines) throws Exception {
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        URL lang = MidletRun.class.getClassLoader().getResource("lang.xx");
        assertNotNull("/lang.xx is not on the class path", lang);
        File classes = new File(lang.toURI()).getParentFile();
        File jad = new File(classes.getParentFile().getParentFile(), "src/main/jad/messenger.jad");
        if (extraJadLines.length > 0) {
            File copy = File.createTempFile("messenger", ".jad");
            copy.deleteOnExit();
            StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(jad.toPath()), "UTF-8"));
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append('\n');
            }
            for (int i = 0; i + 1 < extraJadLines.length; i += 2) {
                String name = extraJadLines[i] + ":";
                int at = text.indexOf("\n" + name);
                if (at >= 0) {
                    int end = text.indexOf("\n", at + 1);
                    text.replace(at + 1, end < 0 ? text.length() : end, name + " " + extraJadLines[i + 1]);
                } else {
                    text.append(name).append(' ').append(extraJadLines[i + 1]).append('\n');
                }
            }
            java.nio.file.Files.write(copy.toPath(), text.toString().getBytes("UTF-8"));
            jad = copy;
        }
        Object before = MIDletBridge.getCurrentMIDlet();
        if (emulator == null) {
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
                public boolean platformRequest(String url) {
                    synchronized (platformRequests) {
                        platformRequests.add(url);
                    }
                    return false;
                }
            };
            emulator = new Common(context);
        }
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclasspath");
        args.add(classes.getAbsolutePath());
        args.add("com.oz.mobile.libraries.application.Messenger");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        Object stores = before == null ? null : emulator.getRecordStoreManager();
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (stores != null) {
            emulator.setRecordStoreManager((org.microemu.RecordStoreManager) stores);
        }
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + WAIT_MS;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Object midlet = MIDletBridge.getCurrentMIDlet();
        assertNotNull("the MIDlet did not start", midlet);
        if (midlet == before) {
            throw new AssertionError("the MIDlet did not start again");
        }
        return new MidletRun(midlet);
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return cl.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** A field's value (static when target is a Class). */
    Object get(Object target, String name) throws Exception {
        Field f = field(target, name);
        return f.get(target instanceof Class ? null : target);
    }

    void set(Object target, String name, Object value) throws Exception {
        Field f = field(target, name);
        f.set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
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

    /** Calls a public method (no arguments or the given ones, matched by declared types). */
    Object call(Object target, String name, Class<?>[] types, Object... args) throws Throwable {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        java.lang.reflect.Method m = c.getMethod(name, types);
        MethodType mt = MethodType.methodType(m.getReturnType(), types);
        if (target instanceof Class) {
            return MethodHandles.publicLookup().findStatic(c, name, mt).invokeWithArguments(args);
        }
        Object[] all = new Object[args.length + 1];
        all[0] = target;
        System.arraycopy(args, 0, all, 1, args.length);
        return MethodHandles.publicLookup().findVirtual(m.getDeclaringClass(), name, mt).invokeWithArguments(all);
    }

    /** Calls a method of any access, found by name and argument count. */
    Object invoke(Object target, String name, Object... args) throws Throwable {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    List<Object> all = new ArrayList<Object>();
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        all.add(target);
                    }
                    for (Object a : args) {
                        all.add(a);
                    }
                    return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The controller (Messenger.mainScreen). */
    Object controller() throws Exception {
        return get(type("com.oz.mobile.libraries.application.Messenger"), "mainScreen");
    }

    /** A command as a soft key or menu entry sends it: AppContext2.onCommand(cmd, current screen). */
    void command(Object cmd) throws Throwable {
        Class<?> command = type("javax.microedition.lcdui.Command");
        call(controller(), "onCommand", new Class<?>[] { command, Object.class }, cmd, null);
    }

    /** A soft key of the popup: the popup hands it to its listener (the MIDlet). */
    void alertCommand(Object cmd) throws Throwable {
        Class<?> command = type("javax.microedition.lcdui.Command");
        Object splash = call(type("Splash"), "getInstance", new Class<?>[0]);
        Object listener = get(splash, "listener");
        call(listener, "onCommand", new Class<?>[] { command, Object.class }, cmd, splash);
    }

    /** The screen shown on the shared canvas, or null. */
    Object screen() throws Throwable {
        return call(type("Dispatcher"), "getScreen", new Class<?>[0]);
    }

    int screenCode() throws Throwable {
        Object s = screen();
        return s == null ? -1 : ((Integer) get(s, "code")).intValue();
    }

    /** Waits until the shared canvas shows the screen with this code; false on timeout. */
    boolean waitForScreen(int code) throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (screenCode() == code && !splashActive()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** A popup (Splash) is showing. */
    boolean splashActive() throws Throwable {
        return ((Boolean) call(type("Splash"), "isActive", new Class<?>[0])).booleanValue();
    }

    /** The popup's state (alert id), or -1 when none is showing. */
    int splashState() throws Throwable {
        if (!splashActive()) {
            return -1;
        }
        return ((Integer) get(call(type("Splash"), "getInstance", new Class<?>[0]), "state")).intValue();
    }
}
