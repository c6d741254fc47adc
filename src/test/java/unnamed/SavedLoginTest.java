package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.call;
import static unnamed.ImSession.get;
import static unnamed.ImSession.launch;
import static unnamed.ImSession.set;
import static unnamed.ImSession.type;
import static unnamed.ImSession.waitFor;

import org.junit.AfterClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * "Save password" and "sign in automatically" on the msn login form: after a login the controller
 * is restarted (shut down as on exit, then built again by the MIDlet), reads the user ID and the
 * password back from its settings store (settingsmsn, the password encrypted) and signs in by
 * itself.
 */
public class SavedLoginTest {
    private static StandInServer server;

    @AfterClass
    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Waits for a mainScreen that is set, initialized and not `old`: null accepts the first
     * controller, the previous one waits for its rebuilt successor.
     */
    private static Object controller(final Class messenger, final Object old) throws Throwable {
        assertTrue("the controller did not start", waitFor(() -> get(messenger, "mainScreen") != null
                && get(messenger, "mainScreen") != old
                && ((Boolean) get(get(messenger, "mainScreen"), "initialized")).booleanValue()));
        return get(messenger, "mainScreen");
    }

    /** Ticks a check box of the login form as the select key does. */
    private static void tick(Object controller, String box) throws Throwable {
        Object item = get(controller, box);
        set(item, "checked", Boolean.TRUE);
        call(controller, "onItemAction", item, 5);
        // msn explains the box in a popup first; the user closes it
        call(call(get(controller, "alertManager").getClass(), "getInstance"), "dismiss");
    }

    @Test
    public void savedPasswordIsReadBackAndSignsInAfterARestart() throws Throwable {
        server = new StandInServer("alice=alice123\nbob=bob123\nalice.list.Friends=bob:Bob\nbob.list.Friends=alice\n", false);
        Object midlet = launch(server.httpPort());
        final Class messenger = type("com.oz.mobile.libraries.application.Messenger");
        Object controller = controller(messenger, null);
        final Object msn = call(controller, "findAccountByName", "msn");
        call(controller, "openContact", msn);
        call(get(controller, "bannerPanel"), "setText", "alice@msn");
        call(get(controller, "inputField2"), "setText", "alice123");
        tick(controller, "autoLogin");   // save password
        tick(controller, "cancelIcon");  // sign in automatically
        call(controller, "onCommand", get(type("unnamed.CommandSet"), "loginCommand"), get(controller, "mainMenu"));
        // A statusCode of 9 or more counts as online here and in the other tests.
        assertTrue("not online", waitFor(() -> ((Number) get(msn, "statusCode")).intValue() >= 9));

        // Restart the controller: shut down as on exit, then the MIDlet builds and starts a new one.
        call(controller, "release");
        // After release the MIDlet builds a new controller, which must read everything back from
        // settingsmsn.
        call(midlet, "showMainScreen");
        Object restarted = controller(messenger, controller);
        // Taken only after the restart, so a later lastSync proves a request made by the new
        // controller.
        final long started = System.currentTimeMillis();
        final Object account = call(restarted, "findAccountByName", "msn");
        // A different account object, so the ID and password below can only come from the settings
        // store.
        assertNotSame(msn, account);
        assertEquals("alice@msn", get(account, "userId"));
        assertEquals("alice123", get(account, "password"));
        // it goes on with its saved session: the lists are fetched again and the contact list shown
        assertTrue("no request since the restart", waitFor(() -> ((Number) get(account, "lastSync")).longValue() > started));
        assertTrue(((Number) get(account, "statusCode")).intValue() >= 9);
        assertEquals(Boolean.TRUE, get(account, "loggedIn"));
        assertEquals("unnamed.ContactListScreen", call(type("unnamed.Dispatcher"), "getScreen").getClass().getName());
    }
}
