package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
        EmulatedMidlet midlet = EmulatedMidlet.start();
        assertTrue("the service grid (screen 1009) was not shown", midlet.waitForScreen(1009));
        Object ac = midlet.controller();
        long end = System.currentTimeMillis() + EmulatedMidlet.WAIT_MS;
        while (!((Boolean) EmulatedMidlet.field(ac, "initialized")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet.waitForNoPopup();
        Object grid = midlet.screen();
        assertEquals(4, ((Integer) EmulatedMidlet.field(grid, "totalCells")).intValue());
        assertEquals(1, midlet.setting("IS_CLIENT_LAUNCHED_FIRST_TIME"));
        assertTrue("first launch: the tiles tick", ((Boolean) EmulatedMidlet.field(grid, "checkable")).booleanValue());

        // OK with nothing ticked: the warning, nothing saved
        midlet.key(RIGHT_SOFT_KEY);
        assertTrue(midlet.popupShown());
        assertEquals(midlet.text(340), EmulatedMidlet.field(EmulatedMidlet.field(midlet.type("Splash"), "instance"), "text"));
        assertEquals(1, midlet.setting("IS_CLIENT_LAUNCHED_FIRST_TIME"));
        midlet.waitForNoPopup();

        // tick gta (first tile) and yah (third tile), then OK
        midlet.gameKey(Canvas.FIRE);
        midlet.gameKey(Canvas.RIGHT);
        midlet.gameKey(Canvas.RIGHT);
        midlet.gameKey(Canvas.FIRE);
        assertArrayEquals(new boolean[] {true, false, true, false}, (boolean[]) EmulatedMidlet.field(grid, "checkStates"));
        midlet.key(RIGHT_SOFT_KEY);

        assertEquals(0, midlet.setting("IS_CLIENT_LAUNCHED_FIRST_TIME"));
        assertEquals(1, midlet.setting("GTA_COMM_ENABLED"));
        assertEquals(0, midlet.setting("OVI_COMM_ENABLED"));
        assertEquals(1, midlet.setting("YAH_COMM_ENABLED"));
        assertEquals(0, midlet.setting("MSN_COMM_ENABLED"));
        // written to the record store the settings are read back from at the next start
        RecordStore saved = RecordStore.openRecordStore("updatedSettings", false);
        assertTrue(saved.getNumRecords() >= 5); // the four <P>_COMM_ENABLED and the first-launch flag
        saved.closeRecordStore();
        Vector inUse = (Vector) EmulatedMidlet.field(ac, "accounts2");
        assertEquals(2, inUse.size());
        // the first chosen service's login form
        assertTrue("the login form (screen 1002) was not opened", midlet.waitForScreen(1002));
        assertEquals("gta", EmulatedMidlet.field(EmulatedMidlet.field(ac, "currentAccount"), "protocol"));

        // back on the grid: only the two chosen services, no ticking any more
        midlet.key(RIGHT_SOFT_KEY);
        assertTrue(midlet.waitForScreen(1009));
        assertEquals(2, ((Integer) EmulatedMidlet.field(grid, "totalCells")).intValue());
        assertFalse(((Boolean) EmulatedMidlet.field(grid, "checkable")).booleanValue());

        // Select on the second tile opens yah's login form
        midlet.gameKey(Canvas.RIGHT);
        midlet.gameKey(Canvas.FIRE);
        assertTrue("Select did not open the login form", midlet.waitForScreen(1002));
        assertEquals("yah", EmulatedMidlet.field(EmulatedMidlet.field(ac, "currentAccount"), "protocol"));
    }
}
