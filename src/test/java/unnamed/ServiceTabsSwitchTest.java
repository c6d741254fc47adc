package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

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
        launch(0);
        assertTrue("the service grid (screen 1009) was not shown", waitForScreen(1009));
        Object ac = ready();
        waitForNoPopup();
        Object grid = screen();

        // first launch: choose gta and yah
        pressGameKey(Canvas.FIRE);
        pressGameKey(Canvas.RIGHT);
        pressGameKey(Canvas.RIGHT);
        pressGameKey(Canvas.FIRE);
        press(RIGHT_SOFT_KEY);
        assertTrue("the login form (screen 1002) was not opened", waitForScreen(1002));
        assertEquals("gta", protocol(ac));
        Object tabs = get(ac, "appLabels");
        // One tab for each chosen service.
        assertEquals(2, ((Integer) get(tabs, "count")).intValue());

        // the next tab opens yah
        pressGameKey(Canvas.RIGHT);
        assertEquals("yah", protocol(ac));
        // Tab positions count from 0, so yah's tab is 1.
        assertEquals(1, ((Integer) get(tabs, "selected")).intValue());
        assertEquals(1002, screenCode());

        // Home (the Options menu's entry) goes back to the grid of the two services
        Object home = staticField("CommandSet", "homeCommand");
        Object messenger = staticField("com.oz.mobile.libraries.application.Messenger", "instance");
        // Parameter types are given explicitly so the (Command, Object) method is the one called.
        callTyped(messenger, "onCommand", new Class<?>[] {Command.class, Object.class}, home, screen());
        assertTrue("Home did not show the grid", waitForScreen(1009));
        // The navigator goes back to the same grid object, not a new one.
        assertSame(grid, get(get(ac, "navigator"), "currentTarget"));
        assertEquals(2, ((Integer) get(grid, "totalCells")).intValue());
    }

    private static Object protocol(Object ac) throws Exception {
        return get(get(ac, "currentAccount"), "protocol");
    }
}
