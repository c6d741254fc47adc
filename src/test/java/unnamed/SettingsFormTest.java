package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import org.junit.Test;

/**
 * Settings (screen 1006) from the service grid's Options menu: leaving the form with an unsaved
 * change asks first (alert 1023), and Yes saves; unticked Sounds is kept across a restart of the
 * MIDlet (the switch the receive path reads, AppContext2.soundEnabled, and the tick on the form);
 * the Save soft key saves Vibrate.
 */
public class SettingsFormTest {

    @Test
    public void untickedSoundIsSavedAndLoadedBackAfterARestart() throws Throwable {
        launch(0);
        assertTrue("the service grid was not shown", waitForScreen(1009));
        Class<?> controller = type("AppContext2");
        // Checked before anything changes, so the later false can only come from the save and not
        // from a default of off.
        assertTrue("sound starts on", ((Boolean) get(controller, "soundEnabled")).booleanValue());

        command(get(type("Resources"), "optionsCommand"), null);
        assertEquals("Options > Settings did not open the settings form", 1006, screenCode());
        Object sound = get(controller(), "signatureItem");
        assertTrue(((Boolean) get(sound, "checked")).booleanValue());
        call(sound, "select");             // the select key on the Sounds tick
        assertFalse(((Boolean) get(sound, "checked")).booleanValue());

        // Back (right soft key) with the change unsaved asks first; No returns to the form
        press(-7);
        // 1023 is the unsaved-change alert; answering it returns splashState to -1.
        assertEquals(1023, splashState());
        alertCommand(get(type("Resources"), "noCommand"));
        assertEquals(-1, splashState());
        assertEquals(1006, screenCode());

        // asked again, Yes saves
        press(-7);
        assertEquals(1023, splashState());
        alertCommand(get(type("Resources"), "yesCommand"));
        // Checked before the restart, so a failure here points at saving rather than at loading.
        assertFalse(((Boolean) get(controller, "soundEnabled")).booleanValue());
        assertEquals("saving did not return to the grid", 1009, screenCode());

        restart();
        assertTrue("the service grid was not shown after the restart", waitForScreen(1009));
        Class<?> controller2 = type("AppContext2");
        // A new Class object has fresh statics, so soundEnabled below cannot be left over from the
        // first run.
        assertTrue(controller2 != controller);
        assertFalse("sound is on again after the restart",
                ((Boolean) get(controller2, "soundEnabled")).booleanValue());
        command(get(type("Resources"), "optionsCommand"), null);
        assertEquals(1006, screenCode());
        assertFalse(((Boolean) get(get(controller(), "signatureItem"), "checked")).booleanValue());

        // Vibrate ticked off and saved with the left soft key (Save)
        call(get(controller(), "rosterItem"), "select");
        // Unlike Back above, Save leaves the form without asking.
        press(-6);
        assertEquals(1009, screenCode());
        assertEquals(0, setting("vibrationenable"));
    }
}
