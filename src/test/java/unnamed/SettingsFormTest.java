package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import org.junit.Test;

/**
 * Settings (screen 1006) from the service grid's Options menu: unticking Sounds and saving is kept
 * across a restart of the MIDlet (the switch the receive path reads, AppContext2.soundEnabled, and
 * the tick on the form); leaving the form with an unsaved change asks first (alert 1023).
 */
public class SettingsFormTest {

    @Test
    public void untickedSoundIsSavedAndLoadedBackAfterARestart() throws Throwable {
        launch(0);
        assertTrue("the service grid was not shown", waitForScreen(1009));
        Class<?> controller = type("AppContext2");
        assertTrue("sound starts on", ((Boolean) get(controller, "soundEnabled")).booleanValue());

        command(get(type("Resources"), "optionsCommand"), null);
        assertEquals("Options > Settings did not open the settings form", 1006, screenCode());
        Object sound = get(controller(), "signatureItem");
        assertTrue(((Boolean) get(sound, "checked")).booleanValue());
        call(sound, "select");             // the select key on the Sounds tick
        assertFalse(((Boolean) get(sound, "checked")).booleanValue());

        // Back with the change unsaved asks first; No returns to the form
        command(get(type("Resources"), "nextCommand"), null);
        assertEquals(1023, splashState());
        alertCommand(get(type("Resources"), "noCommand"));
        assertEquals(-1, splashState());
        assertEquals(1006, screenCode());

        command(get(type("CommandSet"), "saveCommand"), null);
        assertFalse(((Boolean) get(controller, "soundEnabled")).booleanValue());
        assertEquals("saving did not return to the grid", 1009, screenCode());

        restart();
        assertTrue("the service grid was not shown after the restart", waitForScreen(1009));
        Class<?> controller2 = type("AppContext2");
        assertTrue(controller2 != controller);
        assertFalse("sound is on again after the restart",
                ((Boolean) get(controller2, "soundEnabled")).booleanValue());
        command(get(type("Resources"), "optionsCommand"), null);
        assertEquals(1006, screenCode());
        assertFalse(((Boolean) get(get(controller(), "signatureItem"), "checked")).booleanValue());
    }
}
