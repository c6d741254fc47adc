package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import standin.StandInServer;

/**
 * Two services at once and a restart, through the login form's commands: closing (a
 * session is held) and forceReconnect (signing out everything on Exit) are two flags, so a second
 * service still logs in, Log out of one leaves the other, Exit signs both out and ends the MIDlet;
 * a filled form left and reopened does not sign in; a session left open is resumed at the next
 * start, and automatic sign-in happens at start.
 */
public class SessionFlagsTest {
    private StandInServer server;

    @After
    public void stop() {
        server.stop();
    }

    private static void fill(Object c, String id, String password) throws Exception {
        call(get(c, "bannerPanel"), "setText", id);
        call(get(c, "inputField2"), "setText", password);
    }

    private static void logIn(Object c, Object account, String id, String password, boolean auto) throws Exception {
        call(c, "openContact", account);
        fill(c, id, password);
        set(get(c, "cancelIcon"), "checked", Boolean.valueOf(auto)); // Log in automatically
        command(staticField("CommandSet", "loginCommand"), get(c, "mainMenu"));
        waitFor(id + " online", () -> ((Byte) get(account, "statusCode")).byteValue() >= 9);
    }

    @Test
    public void secondServiceLogOutOfOneAndExit() throws Exception {
        server = new StandInServer("alice=alice123\nbob=bob123\n", false);
        Object midlet = launch(server.httpPort());
        Object c = ready();
        Object yah = accountOf("yah"), msn = accountOf("msn");
        logIn(c, yah, "alice", "alice123", false);

        // a filled form left for another service and opened again does not sign in
        call(c, "openContact", msn);
        fill(c, "bob@msn", "bob123");
        call(c, "openContact", yah);
        call(c, "openContact", msn);
        // A sign-in that should not happen cannot be waited for, so the test sleeps before
        // checking there is none.
        Thread.sleep(1500);
        assertEquals(0, server.sessions("msn", "bob"));

        logIn(c, msn, "bob@msn", "bob123", false);
        assertEquals(1, server.sessions("yah", "alice"));
        // msn's requests must be finished before Log out.
        waitFor("msn's requests", () -> !((Boolean) call(get(c, "messageService"), "hasActiveTask", msn)).booleanValue());
        command(staticField("Resources", "backCommand"), screen()); // Log out of msn
        // Log out is done once the server holds no session for bob and screen 1038 is shown.
        waitFor("msn's saved IDs", () -> server.sessions("msn", "bob") == 0 && screenCode() == 1038);
        assertEquals(1, server.sessions("yah", "alice"));
        // Logging out of one service leaves the MIDlet running.
        assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);

        command(staticField("CommandSet", "quitCommand"), screen()); // Exit while alice is signed in
        waitFor("Exit did not sign out", () -> server.sessions("yah", "alice") == 0);
        waitFor("Exit did not end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void openSessionResumedAndAutoSignInAtStart() throws Exception {
        server = new StandInServer("alice=alice123\nbob=bob123\n", false);
        launch(server.httpPort());
        Object c = ready();
        logIn(c, accountOf("msn"), "bob@msn", "bob123", true);

        // The returned MIDlet is the new one, which Exit below must end.
        Object midlet = restart(); // closed while signed in (no shutdown)
        c = ready();
        Object msn = accountOf("msn");
        waitFor("the session was not resumed", () -> ((Byte) get(msn, "statusCode")).byteValue() >= 9);
        assertEquals(1, server.sessions("msn", "bob"));
        assertEquals("bob@msn", call(c, "appendDomainIfMissing", "bob@msn")); // chat entry after a resume

        call(c, "openContact", msn);
        command(staticField("Resources", "backCommand"), screen()); // Log out
        waitFor("logged out", () -> server.sessions("msn", "bob") == 0 && screenCode() == 1038);
        command(staticField("CommandSet", "quitCommand"), screen());
        waitFor("Exit did not end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        restart();
        // Log out ended bob's session before Exit, so a session at this start comes from automatic
        // sign-in.
        waitFor("no automatic sign-in at start", () -> server.sessions("msn", "bob") == 1);
    }
}
