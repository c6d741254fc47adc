package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

/**
 * The text table, settings and images load the way App.init loads them: ResourceLoader.init with
 * the shipped /lang.xx, ScreenConfig.values and SettingsTable.settingValues. The project classes
 * run in MicroEmulator's MIDlet class loader (headless device, memory RMS), as in the emulator,
 * because the loader reads its files through Object.class.getResourceAsStream, which only the
 * emulator's rewriting of MIDlet classes points at the jar.
 */
public class ResourceLoaderTest {

    private static Object loader;

    @BeforeClass
    public static void loadAsAppInitDoes() throws Exception {
        File classes = ImSession.classes(); // target/classes: the project classes and the shipped resources

        // The test's own loader is the parent, so the emulator and JUnit classes resolve from it.
        final MIDletClassLoader cl = new MIDletClassLoader(ResourceLoaderTest.class.getClassLoader());
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        cl.configure(config, true);
        // These classes are left without the rewriting applied to project classes, so the
        // emulator's thread, timer and Injected types stay the ones the emulator itself uses.
        cl.disableClassPreporcessing(java.io.Serializable.class);
        cl.disableClassPreporcessing(Injected.class);
        cl.disableClassPreporcessing(MIDletThread.class);
        cl.disableClassPreporcessing(MIDletTimer.class);
        cl.disableClassPreporcessing(MIDletTimerTask.class);
        // MIDletResourceLoader resolves the rewritten classes' resource reads through this loader.
        MIDletResourceLoader.classLoader = cl;
        // target/classes is added after configuration, so the project classes and shipped
        // resources load here.
        cl.addURL(classes.toURI().toURL());

        // The emulator's device has to exist before App's code touches lcdui.
        ImSession.emulator();

        // App.init: midlet first, then resources.init(prefix, settings, text table)
        Class<?> app = cl.loadClass("unnamed.App");
        app.getMethod("getInstance").invoke(null);
        // The MIDlet is set before resources.init, the order App.init keeps; its lifecycle methods
        // do nothing here.
        app.getField("midlet").set(null, new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        });
        loader = app.getField("resources").get(null);
        Object settings = cl.loadClass("unnamed.SettingsTable").getField("settingValues").get(null);
        Object texts = cl.loadClass("unnamed.ScreenConfig").getField("values").get(null);
        // Parameter types are given exactly because getMethod matches them; "IM" is the prefix
        // App.init passes.
        call("init", new Class<?>[] {String.class, String[].class, String[].class}, "IM", settings, texts);
    }

    /**
     * The loader's class lives in the MIDlet class loader, so it is called by reflection rather
     * than by type.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.getClass().getMethod(name, types);
        return m.invoke(loader, args);
    }

    private static String text(int id) throws Exception {
        return (String) call("getValue", new Class<?>[] {int.class}, id);
    }

    @Test
    public void labelsComeFromTheTextFileByLineNumber() throws Exception {
        assertEquals("Loading...", text(653));   // App.start's splash text
        assertEquals("Exit", text(610));         // Messenger's Exit command
        // each service's texts start at the base held in lines 1..4 (gta first)
        int gtaBase = Integer.parseInt(text(1));
        assertEquals("Google Talk", text(gtaBase + 86));
        assertEquals("hotmail.com", text(Integer.parseInt(text(4)) + 87));
        // key list of slot 0: a text slot can be looked up by name
        assertEquals("Loading...", call("getLocalized", new Class<?>[] {String.class}, "T653"));
    }

    @Test
    public void settingsAreReadByKey() throws Exception {
        Class<?>[] keyRadix = {String.class, int.class};
        // Radix 10 parses the setting's text as a decimal number.
        assertEquals(4, call("getIntByKey", keyRadix, "MCS", 10));
        assertEquals("msn", call("getLocalizedFromKeys", new Class<?>[] {String.class}, "COMM_NAME3"));
        assertEquals(1, call("getIntByKey", keyRadix, "APP_SETUP_DONE", 10));
    }

    @Test
    public void imagesLoadByNameFromTheJar() throws Exception {
        Image icon = (Image) call("getImageOrLoad", new Class<?>[] {String.class, boolean.class},
                "/gta/menuicon", false);
        assertNotNull(icon);
        assertEquals(48, icon.getWidth());
        // a name that is not shipped gives null when no placeholder is asked for
        assertNull(call("getImageOrLoad", new Class<?>[] {String.class, boolean.class}, "/no/such", false));
    }
}
