package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Settings (screen 1006) from the service grid's Options menu: unticking Sounds and saving is kept
 * across a restart of the MIDlet (the switch the receive path reads, AppContext2.soundEnabled, and
 * the tick on the form); leaving the form with an unsaved change asks first (alert 1023).
 */
public class SettingsFormTest {

    @Test
    public void untickedSoundIsSavedAndLoadedBackAfterARestart() throws Throwable {
        MidletRun run = MidletRun.start();
        assertTrue("the service grid was not shown", run.waitForScreen(1009));
        Class<?> controller = run.type("AppContext2");
        assertTrue("sound starts on", ((Boolean) run.get(controller, "soundEnabled")).booleanValue());

        run.command(run.get(run.type("Resources"), "optionsCommand"));
        assertEquals("Options > Settings did not open the settings form", 1006, run.screenCode());
        Object sound = run.get(run.controller(), "signatureItem");
        assertTrue(((Boolean) run.get(sound, "checked")).booleanValue());
        run.call(sound, "select", new Class<?>[0]);             // the select key on the Sounds tick
        assertFalse(((Boolean) run.get(sound, "checked")).booleanValue());

        // Back with the change unsaved asks first; No returns to the form
        run.command(run.get(run.type("Resources"), "nextCommand"));
        assertEquals(1023, run.splashState());
        run.alertCommand(run.get(run.type("Resources"), "noCommand"));
        assertEquals(-1, run.splashState());
        assertEquals(1006, run.screenCode());

        run.command(run.get(run.type("CommandSet"), "saveCommand"));
        assertFalse(((Boolean) run.get(controller, "soundEnabled")).booleanValue());
        assertEquals("saving did not return to the grid", 1009, run.screenCode());

        MidletRun again = MidletRun.start();
        assertTrue("the service grid was not shown after the restart", again.waitForScreen(1009));
        Class<?> controller2 = again.type("AppContext2");
        assertTrue(controller2 != controller);
        assertFalse("sound is on again after the restart",
                ((Boolean) again.get(controller2, "soundEnabled")).booleanValue());
        again.command(again.get(again.type("Resources"), "optionsCommand"));
        assertEquals(1006, again.screenCode());
        assertFalse(((Boolean) again.get(again.get(again.controller(), "signatureItem"), "checked")).booleanValue());
    }
}
