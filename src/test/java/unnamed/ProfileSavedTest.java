package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * Issue 13: alice (gta) saves her profile (screen 1056: display name and message); bob sees the new
 * name, and after a restart her profile screen is filled with what she saved.
 */
public class ProfileSavedTest {

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void displayNameAndMessageAreShownToBobAndReadBackAfterARestart() throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        final PresenceSupport app = PresenceSupport.start(null);
        final Object alice = app.account("gta");
        final Object bob = app.account("yah");
        PresenceSupport.set(app.controller, "currentAccount", alice);
        PresenceSupport.call(app.controller, "openChat", alice, Boolean.TRUE);
        app.signIn(alice, "alice", "pa", server.url("yah"));
        app.signIn(bob, "bob", "pb", server.url("yah"));

        // Contact list: the profile entry opens screen 1056; the fields are typed, then Save.
        app.give(app.command("CommandSet", "avatarCommand"), PresenceSupport.get(app.controller, "chatList"));
        Object screen = PresenceSupport.get(app.controller, "backForm");
        PresenceSupport.call(PresenceSupport.get(app.controller, "avatarField"), "setText", "Alice Wonder");
        PresenceSupport.call(PresenceSupport.get(app.controller, "addressItem"), "setText", "Hi there");
        app.give(app.command("CommandSet", "saveCommand"), screen);
        PresenceSupport.waitFor("alice shown as Alice Wonder on bob's list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object entry = app.entry(bob, "alice");
                return entry != null && "Alice Wonder".equals(PresenceSupport.get(entry, "href"));
            }
        });
        PresenceSupport.waitFor("the saved name kept on alice's account", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Alice Wonder".equals(PresenceSupport.call(alice, "getNickname"));
            }
        });

        PresenceSupport.call(PresenceSupport.get(app.controller, "messenger"), "destroyApp", Boolean.TRUE);
        PresenceSupport again = PresenceSupport.start(app.records());
        Object account = again.account("gta");
        PresenceSupport.set(again.controller, "currentAccount", account);
        PresenceSupport.call(again.controller, "buildAvatarScreen");
        assertEquals("Alice Wonder", PresenceSupport.call(PresenceSupport.get(again.controller, "avatarField"), "getText"));
        assertEquals("Hi there", PresenceSupport.call(PresenceSupport.get(again.controller, "addressItem"), "getText"));
    }
}
