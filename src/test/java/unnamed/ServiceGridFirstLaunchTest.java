package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * First launch (IS_CLIENT_LAUNCHED_FIRST_TIME=1), through the grid's own keys: the select key
 * ticks tiles, OK with none ticked shows the "keep at least one" warning, OK with two ticked
 * saves <P>_COMM_ENABLED and the first-launch flag, opens the first chosen service's login form,
 * and the grid then holds only the two chosen services; Select on a tile opens its login form.
 */
public class ServiceGridFirstLaunchTest {

    private static final int RIGHT_SOFT_KEY = -7;

    @Test
    public void okSavesTheTickedServicesAndTheGridKeepsThem() throws Throwable {
        launch(0);
        assertTrue("the service grid (screen 1009) was not shown", waitForScreen(1009));
        Object ac = ready();
        waitForNoPopup();
        Object grid = screen();
        // Four tiles before any choice; the ticked states below follow the tile order.
        assertEquals(4, ((Integer) get(grid, "totalCells")).intValue());
        assertEquals(1, setting("IS_CLIENT_LAUNCHED_FIRST_TIME"));
        assertTrue("first launch: the tiles tick", ((Boolean) get(grid, "checkable")).booleanValue());

        // OK with nothing ticked: the warning, nothing saved
        press(RIGHT_SOFT_KEY);
        assertTrue(splashActive());
        // The warning text is compared with resource text 340.
        assertEquals(text(340), get(get(type("Splash"), "instance"), "text"));
        assertEquals(1, setting("IS_CLIENT_LAUNCHED_FIRST_TIME"));
        // The popup must be gone first, or the next keys go to it instead of the grid.
        waitForNoPopup();

        // tick gta (first tile) and yah (third tile), then OK
        pressGameKey(Canvas.FIRE);
        pressGameKey(Canvas.RIGHT);
        pressGameKey(Canvas.RIGHT);
        pressGameKey(Canvas.FIRE);
        assertArrayEquals(new boolean[] {true, false, true, false}, (boolean[]) get(grid, "checkStates"));
        press(-6); // Options on the ticked tile: its entry unticks it
        Object untick = staticField("Resources", "checkedOpenCommand");
        assertTrue(((Vector) get(call(type("CommandMenu"), "getInstance"), "commands")).contains(untick));
        assertEquals("Untick", call(untick, "getLabel"));
        // Two presses: the first closes the Options menu, only the second is the grid's OK.
        press(RIGHT_SOFT_KEY); // the menu's Back
        assertFalse((Boolean) staticField("BaseCanvas", "commandMenuOpen"));
        press(RIGHT_SOFT_KEY);

        assertEquals(0, setting("IS_CLIENT_LAUNCHED_FIRST_TIME"));
        assertEquals(1, setting("GTA_COMM_ENABLED"));
        assertEquals(0, setting("OVI_COMM_ENABLED"));
        assertEquals(1, setting("YAH_COMM_ENABLED"));
        assertEquals(0, setting("MSN_COMM_ENABLED"));
        // written to the record store the settings are read back from at the next start
        RecordStore saved = RecordStore.openRecordStore("updatedSettings", false);
        // At least five, since other settings may share the store.
        assertTrue(saved.getNumRecords() >= 5); // the four <P>_COMM_ENABLED and the first-launch flag
        saved.closeRecordStore();
        Vector inUse = (Vector) get(ac, "accounts2");
        // Only the two ticked services are kept in use.
        assertEquals(2, inUse.size());
        // the first chosen service's login form
        assertTrue("the login form (screen 1002) was not opened", waitForScreen(1002));
        assertEquals("gta", get(get(ac, "currentAccount"), "protocol"));

        // back on the grid: only the two chosen services, no ticking any more
        press(RIGHT_SOFT_KEY);
        assertTrue(waitForScreen(1009));
        assertEquals(2, ((Integer) get(grid, "totalCells")).intValue());
        assertFalse(((Boolean) get(grid, "checkable")).booleanValue());
        assertSame("the right soft key is not Exit", staticField("Resources", "continueCommand"), get(grid, "rightCommand"));
        // Options > Select opens the highlighted service (gta) instead of ticking it
        command(staticField("Resources", "selectCommand"), grid);
        assertTrue("Options > Select did not open the login form", waitForScreen(1002));
        press(RIGHT_SOFT_KEY);
        assertTrue(waitForScreen(1009));

        // Select on the second tile opens yah's login form
        pressGameKey(Canvas.RIGHT);
        pressGameKey(Canvas.FIRE);
        assertTrue("Select did not open the login form", waitForScreen(1002));
        assertEquals("yah", get(get(ac, "currentAccount"), "protocol"));
    }
}
