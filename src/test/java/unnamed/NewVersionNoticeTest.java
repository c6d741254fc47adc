package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * The new-version notice: the stand-in server answers alice's msn login with a newer version
 * (code 490 and the offer), the notice (screen 1046) shows the server's text, the next login gets
 * in (the client was told), and Download opens the offered address with MIDlet.platformRequest.
 */
public class NewVersionNoticeTest {

    private static final String URL = "http://127.0.0.1/im/2.0.0/messenger.jad";
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void aNewerVersionFromTheServerShowsTheNoticeAndDownloadOpensItsAddress() throws Throwable {
        server = new StandInServer("alice=pa\n", false);
        server.offerNewVersion("2.0.0", URL);
        MidletRun run = MidletRun.start("MSN_PROV_URL", server.url("msn"));
        assertTrue("the service grid was not shown", run.waitForScreen(1009));
        Object controller = run.controller();
        Object account = run.invoke(controller, "findAccount", "msn");
        assertNotNull("no msn account", account);
        Object sender = null;
        long end = System.currentTimeMillis() + MidletRun.WAIT_MS;
        while ((sender = run.get(controller, "messageSender")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        run.invoke(sender, "beginLogin", "alice", "pa".getBytes("UTF-8"), account);

        end = System.currentTimeMillis() + MidletRun.WAIT_MS;
        while (run.screenCode() != 1046 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the new-version notice was not shown", 1046, run.screenCode());
        assertEquals("Version 2.0.0 of the IM client is available.", run.get(run.type("Settings"), "lastError"));

        // told once: the next login carries LastNotifiedVersion 2.0.0 and gets in
        run.invoke(sender, "beginLogin", "alice", "pa".getBytes("UTF-8"), account);
        end = System.currentTimeMillis() + MidletRun.WAIT_MS;
        while (server.sessions("msn", "alice") == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(1, server.sessions("msn", "alice"));

        run.command(run.get(run.type("CommandSet"), "platformLinkCommand"));
        synchronized (MidletRun.platformRequests) {
            assertTrue("Download did not open " + URL + ": " + MidletRun.platformRequests,
                    MidletRun.platformRequests.contains(URL));
        }
    }
}
