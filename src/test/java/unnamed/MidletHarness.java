package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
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
 * Runs the MIDlet in a headless MicroEmulator in the test's JVM (memory RMS, the JAD's attributes
 * with the services pointed at a given server URL) and reaches into it. The project classes live
 * in the emulator's MIDlet class loader (the program reads its resources through
 * Object.class.getResourceAsStream, which only that loader's rewriting serves), so everything is
 * reached by name: fields by reflection, methods through method handles (Method.invoke, once
 * inflated, would define accessor classes in that loader).
 */
final class MidletHarness {
    static final long WAIT_MS = 20000;
    /** The last URL the MIDlet asked the platform to open (MIDlet.platformRequest). */
    static volatile String platformRequest;

    private MidletHarness() {
    }

    /**
     * Starts the MIDlet with src/main/jad/messenger.jad, every "127.0.0.1:8080" in it replaced by
     * host:port of serverPort; returns the MIDlet (in its own class loader).
     */
    static Object start(int serverPort) throws Exception {
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        File classes = new File(MidletHarness.class.getClassLoader().getResource("lang.xx").toURI()).getParentFile();
        File jad = File.createTempFile("messenger", ".jad");
        jad.deleteOnExit();
        BufferedReader in = new BufferedReader(new FileReader(new File(classes.getParentFile().getParentFile(), "src/main/jad/messenger.jad")));
        PrintWriter out = new PrintWriter(jad, "UTF-8");
        for (String line; (line = in.readLine()) != null;) {
            out.println(line.replace("127.0.0.1:8080", "127.0.0.1:" + serverPort));
        }
        out.close();
        in.close();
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
                platformRequest = url;
                return false;
            }
        };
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
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The class of that name in the MIDlet's class loader. */
    static Class type(Object midlet, String name) throws ClassNotFoundException {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Field of an object, or static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof Class) {
            return field((Class) target, name).get(null);
        }
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof Class) {
            field((Class) target, name).set(null, value);
        } else {
            field(target.getClass(), name).set(target, value);
        }
    }

    /** Calls the method of that name and argument count (static when target is a Class). */
    static Object call(Object target, String name, Object... args) throws Throwable {
        boolean isStatic = target instanceof Class;
        for (Class k = isStatic ? (Class) target : target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && Modifier.isStatic(m.getModifiers()) == isStatic && fits(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    List<Object> all = new ArrayList<Object>();
                    if (!isStatic) {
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

    private static boolean fits(Class[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    /** Waits until the condition holds or WAIT_MS pass; returns whether it held. */
    static boolean waitFor(Condition condition) throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds() throws Throwable;
    }
}
