package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * The new-version notice: the stand-in server answers alice's msn login with a newer version
 * (code 490 and the offer), the notice (screen 1046) shows the server's text, the next login gets
 * in (the client was told), and Update (its left soft key) opens the offered address with
 * MIDlet.platformRequest.
 */
public class NewVersionNoticeTest {

    private static final String URL = "http://127.0.0.1/im/2.0.0/messenger.jad";
    /**
     * A new server for each test, made in notice(); stopServer stops it after every test.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        // Null when a test failed before notice() made the server.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aNewerVersionFromTheServerShowsTheNoticeAndUpdateOpensItsAddress() throws Throwable {
        Object sender = notice();
        Object account = call(controller(), "findAccount", "msn");
        long end;
        // notice() has already waited for screen 1046; the server's offer text is the one kept in
        // Settings.lastError.
        assertEquals("Version 2.0.0 of the IM client is available.", get(type("Settings"), "lastError"));

        // told once: the next login carries LastNotifiedVersion 2.0.0 and gets in
        call(sender, "beginLogin", "alice", "pa".getBytes("UTF-8"), account);
        // The second login is answered without the offer, so alice's session appears on the
        // server; this polls for up to WAIT_MS.
        end = System.currentTimeMillis() + WAIT_MS;
        while (server.sessions("msn", "alice") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Exactly one session: the login answered with the offer opened none.
        assertEquals(1, server.sessions("msn", "alice"));

        // Update, the notice's left soft key
        assertEquals(1046, screenCode());
        // -6 is the left soft key code.
        press(-6);
        // The list is read under its own lock so the check cannot overlap a request being added to
        // it.
        synchronized (platformRequests) {
            assertTrue("Update did not open " + URL + ": " + platformRequests,
                    platformRequests.contains(URL));
        }
    }

    @Test
    public void laterGoesBackToTheLoginForm() throws Throwable {
        notice();
        // -7 is the right soft key, Later.
        press(-7);
        assertTrue("Later did not go back to the login form",
                waitFor(() -> screen() != null && screen() == get(controller(), "mainMenu")));
    }

    /** alice's msn login answered with the offer: the notice (1046) is shown; returns the sender. */
    private Object notice() throws Throwable {
        // The server accepts alice with the password pa.
        server = new StandInServer("alice=pa\n", false);
        // The offer carries URL, the address Update must open.
        server.offerNewVersion("2.0.0", URL);
        // The msn provider address of the JAD is pointed at this server.
        launch(0, "MSN_PROV_URL", server.url("msn"));
        assertTrue("the service grid was not shown", waitForScreen(1009));
        Object controller = controller();
        Object account = call(controller, "findAccount", "msn");
        assertNotNull("no msn account", account);
        Object sender = null;
        // messageSender can still be null when the grid first shows, so it is polled; if it stays
        // null, beginLogin below fails on it.
        long end = System.currentTimeMillis() + WAIT_MS;
        while ((sender = get(controller, "messageSender")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // The password goes in as its UTF-8 bytes.
        call(sender, "beginLogin", "alice", "pa".getBytes("UTF-8"), account);
        assertTrue("the new-version notice was not shown", waitForScreen(1046));
        return sender;
    }
}
