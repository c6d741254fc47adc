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
 * Test helper: the MIDlet started from its class in a headless MicroEmulator (the JAD's
 * attributes, memory RMS, as MessengerStartTest does), and the few ways the tests look at it and
 * press its keys. The project classes live in the emulator's MIDlet class loader, so they are
 * reached by name: fields by reflection, methods through method handles.
 */
final class EmulatedMidlet {

    static final long WAIT_MS = 20000;

    final ClassLoader loader;

    private EmulatedMidlet(ClassLoader loader) {
        this.loader = loader;
    }

    static EmulatedMidlet start() throws Exception {
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        URL lang = EmulatedMidlet.class.getClassLoader().getResource("lang.xx");
        assertNotNull("/lang.xx is not on the class path", lang);
        File classes = new File(lang.toURI()).getParentFile();       // target/classes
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
        assertNotNull("the MIDlet did not start", MIDletBridge.getCurrentMIDlet());
        return new EmulatedMidlet(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return loader.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // the superclass may have it
            }
        }
        throw new NoSuchFieldException(name);
    }

    Object staticField(String className, String name) throws Exception {
        return field(type(className), name);
    }

    /** The controller (Messenger.mainScreen). */
    Object controller() throws Exception {
        return staticField("com.oz.mobile.libraries.application.Messenger", "mainScreen");
    }

    /** The screen the shared canvas shows (Dispatcher.getScreen()). */
    Object screen() throws Throwable {
        Class<?> dispatcher = type("Dispatcher");
        return MethodHandles.publicLookup().findStatic(dispatcher, "getScreen",
                MethodType.methodType(type("BaseCanvas"))).invokeWithArguments();
    }

    int screenCode() throws Throwable {
        Object screen = screen();
        return screen == null ? 0 : ((Integer) field(screen, "code")).intValue();
    }

    boolean popupShown() throws Throwable {
        return ((Boolean) MethodHandles.publicLookup().findStatic(type("Splash"), "isActive",
                MethodType.methodType(boolean.class)).invokeWithArguments()).booleanValue();
    }

    /** A text of the text table (App.resources.getValue(n)). */
    String text(int n) throws Throwable {
        Object resources = staticField("App", "resources");
        return (String) MethodHandles.publicLookup().findVirtual(resources.getClass(), "getValue",
                MethodType.methodType(String.class, int.class)).invokeWithArguments(resources, n);
    }

    /** A setting by name as the program reads it (App.resources.getIntByKey(key, 10)). */
    int setting(String key) throws Throwable {
        Object resources = staticField("App", "resources");
        return ((Integer) MethodHandles.publicLookup().findVirtual(resources.getClass(), "getIntByKey",
                MethodType.methodType(int.class, String.class, int.class)).invokeWithArguments(resources, key, 10)).intValue();
    }

    /** Presses and releases a key on the shared canvas; game actions (Canvas.FIRE, ...) are mapped to the device's key code. */
    void gameKey(int action) throws Throwable {
        Object canvas = dispatcher();
        int code = ((Integer) MethodHandles.publicLookup().findVirtual(canvas.getClass(), "getKeyCode",
                MethodType.methodType(int.class, int.class)).invokeWithArguments(canvas, action)).intValue();
        key(code);
    }

    /** Presses and releases a raw key code (-6 left soft key, -7 right soft key). */
    void key(int code) throws Throwable {
        Object canvas = dispatcher();
        MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyPressed",
                MethodType.methodType(void.class, int.class)).invokeWithArguments(canvas, code);
        MethodHandles.publicLookup().findVirtual(canvas.getClass(), "keyReleased",
                MethodType.methodType(void.class, int.class)).invokeWithArguments(canvas, code);
    }

    private Object dispatcher() throws Throwable {
        Class<?> dispatcher = type("Dispatcher");
        return MethodHandles.publicLookup().findStatic(dispatcher, "getInstance",
                MethodType.methodType(dispatcher)).invokeWithArguments();
    }

    /** Waits until the shared canvas shows the screen with that code. */
    boolean waitForScreen(int code) throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            if (screenCode() == code) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Waits until no popup (Splash) is up. */
    void waitForNoPopup() throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (popupShown() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
