package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * Several services at once: with gta and yah chosen on the first launch, the service tabs of the
 * arrow bar (left/right, the tab's event 101-108 through Messenger.handleKey) switch the open
 * service, and Home brings the grid back.
 */
public class ServiceTabsSwitchTest {

    private static final int RIGHT_SOFT_KEY = -7;

    @Test
    public void tabsSwitchBetweenServicesAndHomeReturnsToTheGrid() throws Throwable {
        EmulatedMidlet midlet = EmulatedMidlet.start();
        assertTrue("the service grid (screen 1009) was not shown", midlet.waitForScreen(1009));
        Object ac = midlet.controller();
        long end = System.currentTimeMillis() + EmulatedMidlet.WAIT_MS;
        while (!((Boolean) EmulatedMidlet.field(ac, "initialized")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        midlet.waitForNoPopup();
        Object grid = midlet.screen();

        // first launch: choose gta and yah
        midlet.gameKey(Canvas.FIRE);
        midlet.gameKey(Canvas.RIGHT);
        midlet.gameKey(Canvas.RIGHT);
        midlet.gameKey(Canvas.FIRE);
        midlet.key(RIGHT_SOFT_KEY);
        assertTrue("the login form (screen 1002) was not opened", midlet.waitForScreen(1002));
        assertEquals("gta", protocol(ac));
        Object tabs = EmulatedMidlet.field(ac, "appLabels");
        assertEquals(2, ((Integer) EmulatedMidlet.field(tabs, "count")).intValue());

        // the next tab opens yah
        midlet.gameKey(Canvas.RIGHT);
        assertEquals("yah", protocol(ac));
        assertEquals(1, ((Integer) EmulatedMidlet.field(tabs, "selected")).intValue());
        assertEquals(1002, midlet.screenCode());

        // Home (the Options menu's entry) goes back to the grid of the two services
        Object home = midlet.staticField("CommandSet", "homeCommand");
        Object messenger = midlet.staticField("com.oz.mobile.libraries.application.Messenger", "instance");
        MethodHandles.publicLookup().findVirtual(messenger.getClass(), "onCommand",
                MethodType.methodType(void.class, Command.class, Object.class)).invokeWithArguments(messenger, home, midlet.screen());
        assertTrue("Home did not show the grid", midlet.waitForScreen(1009));
        assertSame(grid, EmulatedMidlet.field(EmulatedMidlet.field(ac, "navigator"), "currentTarget"));
        assertEquals(2, ((Integer) EmulatedMidlet.field(grid, "totalCells")).intValue());
    }

    private static Object protocol(Object ac) throws Exception {
        return EmulatedMidlet.field(EmulatedMidlet.field(ac, "currentAccount"), "protocol");
    }
}
