package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.call;
import static unnamed.ImSession.controller;
import static unnamed.ImSession.entry;
import static unnamed.ImSession.get;
import static unnamed.ImSession.launch;
import static unnamed.ImSession.ready;
import static unnamed.ImSession.restart;
import static unnamed.ImSession.type;
import static unnamed.ImSession.waitFor;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * Bob signs in on msn, Exit, a new start (same record stores), alice signs in on msn
 * over bob's saved ID: her contact list is her own, without bob's list stored at his Exit. (A class
 * of its own: the emulator keeps its record stores for the whole JVM.)
 */
public class SecondSavedIdTest {
    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    /** The msn login form filled in and sent (Sign in); waits until the account is online. */
    private static Object signIn(Object controller, String user, String password) throws Throwable {
        final Object msn = call(controller, "findAccountByName", "msn");
        call(controller, "openContact", msn);
        call(get(controller, "bannerPanel"), "setText", user);
        call(get(controller, "inputField2"), "setText", password);
        call(controller, "onCommand", get(type("CommandSet"), "loginCommand"), get(controller, "mainMenu"));
        assertTrue(user + " not online", waitFor(() -> ((Number) get(msn, "statusCode")).intValue() >= 9));
        return msn;
    }

    @Test
    public void aliceAfterBobOnTheSameServiceGetsOnlyHerOwnList() throws Throwable {
        server = new StandInServer("alice=alice123\nbob=bob123\ncarol=carol123\nalice.list.Work=carol\nbob.list.Friends=alice\n", false);
        launch(server.httpPort());
        final Object controller = ready();
        final Object bobs = signIn(controller, "bob@msn", "bob123");
        assertTrue("alice is not on bob's list", waitFor(() -> entry(bobs, "alice") != null));
        // Exit: signs out, stores bob's list and ends the MIDlet
        call(controller, "onCommand", get(type("CommandSet"), "quitCommand"), call(type("Dispatcher"), "getScreen"));
        // A null accounts2 is taken as the MIDlet having ended.
        assertTrue("the MIDlet did not end", waitFor(() -> get(controller, "accounts2") == null));

        restart();
        // The new start is ready only when a controller other than the old one is current.
        waitFor(() -> controller() != controller);
        // the login form holds bob's saved ID; alice types hers over it
        final Object alices = signIn(ready(), "alice@msn", "alice123");
        assertTrue("carol is not on alice's list", waitFor(() -> entry(alices, "carol") != null));
        // alice is only on bob's list, so finding her here means bob's stored list was loaded for
        // alice.
        assertNull("bob's list is on alice's", entry(alices, "alice"));
    }
}
