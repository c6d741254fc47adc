package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * Issue 13: alice (gta) types status messages on form 1005, opened from the status picker 1059,
 * and picks an earlier one from the contact list's status submenu; bob sees each beside her name,
 * and after a restart the last one chosen heads her recent list.
 */
public class StatusMessageRecentListTest {

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void statusMessageIsSeenAndHeadsTheRecentListAfterARestart() throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        final PresenceSupport app = PresenceSupport.start(null);
        Object alice = app.account("gta");
        final Object bob = app.account("yah");
        PresenceSupport.set(app.controller, "currentAccount", alice);
        PresenceSupport.call(app.controller, "openChat", alice, Boolean.TRUE);
        app.signIn(alice, "alice", "pa", server.url("yah"));
        app.signIn(bob, "bob", "pb", server.url("yah"));

        typeStatusMessage(app, "At lunch");
        awaitStatusText(app, bob, "At lunch");
        typeStatusMessage(app, "In a meeting");
        awaitStatusText(app, bob, "In a meeting");

        // The contact list's status submenu lists the recent messages: "At lunch" (row 1) again.
        Object list = PresenceSupport.get(app.controller, "chatList");
        Object menu = PresenceSupport.call(app.loader.loadClass("unnamed.CommandMenu"), "getInstance");
        PresenceSupport.call(menu, "clear");
        PresenceSupport.call(list, "updateMenuItems", (Object) null);
        int offset = ((Integer) PresenceSupport.get(alice, "customStatusOffset")).intValue();
        PresenceSupport.set(menu, "subSelectedIndex", Integer.valueOf(offset + 1));
        app.give(((Object[]) app.command("CommandSet", "colorCommands"))[1], list);
        awaitStatusText(app, bob, "At lunch");

        // Exit (the MIDlet's destroyApp), then a new start on the same record stores.
        PresenceSupport.call(PresenceSupport.get(app.controller, "messenger"), "destroyApp", Boolean.TRUE);
        PresenceSupport again = PresenceSupport.start(app.records());
        String[][] recent = (String[][]) PresenceSupport.get(again.account("gta"), "smileyCodes");
        assertEquals("At lunch", recent[0][0]);
        assertEquals("9", recent[0][1]);
        assertEquals("In a meeting", recent[1][0]);
    }

    /** Bob's list draws alice's status text after her name ("name-text"; ContactListScreen). */
    private static void awaitStatusText(final PresenceSupport app, final Object bob, final String text) throws Exception {
        PresenceSupport.waitFor("alice's status message " + text + " on bob's list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object entry = app.entry(bob, "alice");
                return entry != null && text.equals(PresenceSupport.get(entry, "nickname"));
            }
        });
    }

    /** Status picker 1059, its custom-status entry ("8"), then the text on form 1005 and Save. */
    private static void typeStatusMessage(PresenceSupport app, String text) throws Exception {
        PresenceSupport.call(app.controller, "refreshList");
        Object picker = PresenceSupport.get(app.controller, "resultList");
        PresenceSupport.set(picker, "selectedIndex", Integer.valueOf(((Vector) PresenceSupport.get(picker, "keys")).indexOf("8")));
        app.give(app.command("Resources", "selectCommand"), picker);
        Object form = PresenceSupport.get(app.controller, "statusForm");
        PresenceSupport.call(PresenceSupport.get(app.controller, "statusField"), "setText", text);
        app.give(app.command("Resources", "saveCommand"), form);
    }
}
