package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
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
 * Starts the MIDlet from its class in a headless MicroEmulator (the JAD's attributes, memory RMS)
 * and waits for the service grid: the shared canvas shows screen 1009, and a right key moves its
 * selection. The project classes run in the emulator's MIDlet class loader, so they are reached
 * through method handles and fields (Method.invoke, once inflated, defines its accessor classes in
 * that loader, which Java 9+ refuses).
 */
public class MessengerStartTest {

    private static final long WAIT_MS = 20000;

    @Test
    public void startShowsTheServiceGridAndTheSelectionMoves() throws Throwable {
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        URL lang = MessengerStartTest.class.getClassLoader().getResource("lang.xx");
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

        ClassLoader cl = waitForMidlet().getClass().getClassLoader();
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        Class<?> dispatcher = cl.loadClass("unnamed.Dispatcher");
        Class<?> baseCanvas = cl.loadClass("unnamed.BaseCanvas");
        MethodHandle getScreen = lookup.findStatic(dispatcher, "getScreen", MethodType.methodType(baseCanvas));
        Field code = baseCanvas.getField("code");

        Object grid = null;
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            Object screen = getScreen.invokeWithArguments();
            if (screen != null && code.getInt(screen) == 1009) {
                grid = screen;
                break;
            }
            Thread.sleep(100);
        }
        assertNotNull("the service grid (screen 1009) was not shown", grid);
        assertEquals("unnamed.GridPickerCanvas", grid.getClass().getName());
        // one tile per service of the JAD (gta, ovi, yah, msn)
        Field cells = grid.getClass().getDeclaredField("totalCells");
        cells.setAccessible(true);
        end = System.currentTimeMillis() + WAIT_MS;
        while (cells.getInt(grid) < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(4, cells.getInt(grid));

        MethodHandle selected = lookup.findVirtual(grid.getClass(), "getSelectedIndex", MethodType.methodType(int.class));
        int before = ((Integer) selected.invokeWithArguments(grid)).intValue();
        Object canvas = lookup.findStatic(dispatcher, "getInstance", MethodType.methodType(dispatcher)).invokeWithArguments();
        int right = ((Integer) lookup.findVirtual(dispatcher, "getKeyCode", MethodType.methodType(int.class, int.class))
                .invokeWithArguments(canvas, 5 /* Canvas.RIGHT */)).intValue();
        lookup.findVirtual(dispatcher, "keyPressed", MethodType.methodType(void.class, int.class)).invokeWithArguments(canvas, right);
        lookup.findVirtual(dispatcher, "keyReleased", MethodType.methodType(void.class, int.class)).invokeWithArguments(canvas, right);
        int after = before;
        end = System.currentTimeMillis() + 3000;
        while (after == before && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            after = ((Integer) selected.invokeWithArguments(grid)).intValue();
        }
        assertNotEquals("the right key did not move the grid selection", before, after);
    }

    private static Object waitForMidlet() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("the MIDlet did not start", MIDletBridge.getCurrentMIDlet());
        return MIDletBridge.getCurrentMIDlet();
    }
}
