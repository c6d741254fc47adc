/*
 * Starts the MIDlet with open(0), which leaves the JAD unchanged, and waits until the controller
 * is initialized and the grid has both soft keys. It opens Options with the left soft key and
 * checks that every entry and every entry's submenu item has a non-blank label. It then finds the
 * entry labelled "Exit", reaches it with DOWN presses, fires it, and waits for MIDletBridge to
 * report a different current MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.open;
import static unnamed.ImSession.press;
import static unnamed.ImSession.waitFor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The service grid's soft keys and its Options menu, as the user reaches them with keys in the
 * running MIDlet (headless MicroEmulator): every soft key and menu entry shows a label from the text
 * table, and the menu's Exit is recognised by the controller and ends the MIDlet.
 */
public class GridOptionsMenuTest {

    /**
     * Fails on a null command or a null or whitespace-only label; c must be a Command, or the cast
     * throws.
     */
    private static void assertLabelled(String where, Object c) {
        assertNotNull(where + ": no command", c);
        String label = ((Command) c).getLabel();
        assertTrue(where + ": blank label (" + c + ")", label != null && label.trim().length() > 0);
    }

    @Test
    public void optionsMenuIsLabelledAndExitEndsTheMidlet() throws Exception {
        open(0);
        // Captured before Exit so the last wait can tell that this MIDlet has gone.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        BaseCanvas grid = Dispatcher.getScreen();
        waitFor("the start to finish", () -> com.oz.mobile.libraries.application.Messenger.mainScreen != null
                && com.oz.mobile.libraries.application.Messenger.mainScreen.initialized);
        waitFor("the grid's soft keys", () -> grid.leftCommand != null && grid.rightCommand != null);
        Thread.sleep(500);
        assertSame("the left soft key is Options", Resources.menuCommand, grid.leftCommand);
        assertLabelled("left soft key", grid.leftCommand);
        assertLabelled("right soft key", grid.rightCommand);

        press(-6); // left soft key: Options
        assertTrue("Options did not open the menu", BaseCanvas.commandMenuOpen);
        Vector entries = (Vector) ImSession.get(CommandMenu.getInstance(), "commands");
        // subMenus may be null; the lookup below then gives no submenu.
        Hashtable subMenus = (Hashtable) ImSession.get(CommandMenu.class, "subMenus");
        assertTrue("the menu is empty", entries.size() > 0);
        int exit = -1;
        for (int i = 0; i < entries.size(); i++) {
            assertLabelled("menu entry " + i, entries.elementAt(i));
            Vector sub = subMenus == null ? null : (Vector) subMenus.get(entries.elementAt(i));
            // Entries without a submenu give null, so the inner loop ends at once.
            for (int j = 0; sub != null && j < sub.size(); j++) {
                assertLabelled("entry " + i + " sub " + j, sub.elementAt(j));
            }
            // Compared exactly with "Exit"; if several entries match, the last one wins.
            if (((Command) entries.elementAt(i)).getLabel().equals("Exit")) {
                exit = i;
            }
        }
        assertTrue("no Exit in the Options menu", exit >= 0);

        // Assumes the menu opens on entry 0; for example, exit = 3 gives three DOWN presses, and
        // the next line checks that index 3 is selected.
        for (int i = 0; i < exit; i++) {
            press(Dispatcher.getInstance().getKeyCode(Canvas.DOWN));
        }
        assertEquals(exit, CommandMenu.selectedIndex);
        press(Dispatcher.getInstance().getKeyCode(Canvas.FIRE));
        // Passes once the current MIDlet differs from the one captured above; otherwise it fails
        // after WAIT_MS (30 s).
        waitFor("Exit did not end the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
