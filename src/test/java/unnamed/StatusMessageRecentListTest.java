package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ImSession.*;

import org.junit.After;
import org.junit.Test;

/**
 * Alice (gta) types status messages on form 1005, opened from the contact list's status
 * submenu (Status message), the first with Busy ticked, and picks an earlier one from that submenu; bob sees
 * each beside her name (and her Busy), and after a restart the last one chosen heads her recent list.
 */
public class StatusMessageRecentListTest {

    @After
    public void stop() {
        // server is null when setup failed before one was started, and the tear-down must not fail
        // on that too.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void statusMessageIsSeenAndHeadsTheRecentListAfterARestart() throws Exception {
        Object[] users = aliceAndBob("gta");
        Object alice = users[0];
        final Object bob = users[1];

        typeStatusMessage("At lunch", true);
        awaitStatusText(bob, "At lunch");
        // Type 9 is busy, as in StatusSeenByContactTest.awaitPresence.
        waitFor("alice busy on bob's list", () -> ((Integer) get(entry(bob, "alice"), "type")).intValue() == 9);
        typeStatusMessage("In a meeting", false);
        awaitStatusText(bob, "In a meeting");

        // The contact list's status submenu lists the recent messages: "At lunch" (row 1) again.
        Object list = get(controller(), "chatList");
        Object menu = call(type("CommandMenu"), "getInstance");
        // Cleared first so the submenu holds only what updateMenuItems adds for this list.
        call(menu, "clear");
        call(list, "updateMenuItems", (Object) null);
        // Recent rows follow customStatusOffset newest first, so +1 is "At lunch", behind "In a
        // meeting".
        int offset = ((Integer) get(alice, "customStatusOffset")).intValue();
        set(menu, "subSelectedIndex", Integer.valueOf(offset + 1));
        command(((Object[]) staticField("CommandSet", "colorCommands"))[1], list);
        // Bob sees "At lunch" again only if the pick from the submenu was published.
        awaitStatusText(bob, "At lunch");

        // Exit (the MIDlet's destroyApp), then a new start on the same record stores.
        call(get(controller(), "messenger"), "destroyApp", Boolean.TRUE);
        restart();
        ready();
        String[][] recent = (String[][]) get(accountOf("gta"), "smileyCodes");
        // The pick from the submenu heads the list even though "In a meeting" was typed after "At
        // lunch".
        assertEquals("At lunch", recent[0][0]);
        assertEquals("11", recent[0][1]);
        assertEquals("In a meeting", recent[1][0]);
    }

    /** Bob's list draws alice's status text after her name ("name-text"; ContactListScreen). */
    private static void awaitStatusText(final Object bob, final String text) throws Exception {
        waitFor("alice's status message " + text + " on bob's list", () -> {
            Object entry = entry(bob, "alice");
            return entry != null && text.equals(get(entry, "nickname"));
        });
    }

    /** The status submenu's Status message entry, then the text (and the Busy tick) on form 1005 and its Save soft key. */
    private static void typeStatusMessage(String text, boolean busy) throws Exception {
        command(staticField("CommandSet", "nicknameFormCommand"), get(controller(), "chatList"));
        assertEquals(1005, screenCode());
        call(get(controller(), "statusField"), "setText", text);
        if (busy) {
            call(get(controller(), "busyItem"), "select");
        }
        press(-6);
    }
}
