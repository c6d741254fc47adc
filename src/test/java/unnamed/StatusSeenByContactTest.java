package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * Issue 13: alice changes her status from the contact list's status submenu; bob, who has her on
 * his list, sees the change through the stand-in server (alice on the gta account, bob on the yah
 * account of the same MIDlet, both pointed at the server's yah service, whose CIR wake-ups name
 * bob's account).
 */
public class StatusSeenByContactTest {

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void awayBusyAndInvisibleReachTheOtherUsersList() throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        final PresenceSupport app = PresenceSupport.start(null);
        Object alice = app.account("gta");
        final Object bob = app.account("yah");
        PresenceSupport.set(app.controller, "currentAccount", alice);
        PresenceSupport.call(app.controller, "openChat", alice, Boolean.TRUE);
        app.signIn(alice, "alice", "pa", server.url("yah"));
        app.signIn(bob, "bob", "pb", server.url("yah"));
        awaitPresence(app, bob, 1);

        Object list = PresenceSupport.get(app.controller, "chatList");
        app.give(app.command("CommandSet", "awayCommand"), list);
        awaitPresence(app, bob, 6);
        assertEquals((byte) 10, ((Byte) PresenceSupport.get(alice, "statusCode")).byteValue());
        app.give(app.command("CommandSet", "busyCommand"), list);
        awaitPresence(app, bob, 9);
        app.give(app.command("CommandSet", "invisibleCommand"), list);
        awaitPresence(app, bob, 0);
        app.give(app.command("CommandSet", "onlineCommand"), list);
        awaitPresence(app, bob, 1);
    }

    /** Waits until bob's list shows alice with the presence type (1 online, 6 away, 9 busy, 0 offline). */
    private static void awaitPresence(final PresenceSupport app, final Object bob, final int type) throws Exception {
        PresenceSupport.waitFor("alice shown with presence " + type + " on bob's list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object entry = app.entry(bob, "alice");
                return entry != null && ((Integer) PresenceSupport.get(entry, "type")).intValue() == type;
            }
        });
    }
}
