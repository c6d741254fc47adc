package unnamed;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * Issue 13: alice (gta) changes the name others see on form 1031; bob's list shows it after her
 * name, and a blank name falls back to her login name.
 */
public class DisplayNameTest {

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theNewNameReachesTheOtherUserAndABlankOneFallsBackToTheLoginName() throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        PresenceSupport app = PresenceSupport.start(null);
        Object alice = app.account("gta");
        Object bob = app.account("yah");
        PresenceSupport.set(app.controller, "currentAccount", alice);
        PresenceSupport.call(app.controller, "openChat", alice, Boolean.TRUE);
        app.signIn(alice, "alice", "pa", server.url("yah"));
        app.signIn(bob, "bob", "pb", server.url("yah"));

        setName(app, "Alice W.");
        awaitName(app, bob, "Alice W.");
        setName(app, "  ");
        awaitName(app, bob, "alice");
    }

    /** The account's name form (1031) from the contact list, the name typed, OK. */
    private static void setName(PresenceSupport app, String name) throws Exception {
        app.give(app.command("CommandSet", "accountFormCommand"), PresenceSupport.get(app.controller, "chatList"));
        Object form = PresenceSupport.get(app.controller, "loginForm");
        PresenceSupport.call(PresenceSupport.get(app.controller, "aliasInput"), "setText", name);
        app.give(app.command("Resources", "okCommand"), form);
    }

    /** Bob's list shows alice's alias after her name (ContactListScreen: "name-alias"). */
    private static void awaitName(final PresenceSupport app, final Object bob, final String name) throws Exception {
        PresenceSupport.waitFor("alice shown as " + name + " on bob's list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object entry = app.entry(bob, "alice");
                return entry != null && name.equals(PresenceSupport.get(entry, "href"));
            }
        });
    }
}
