package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * The server names a TCP CIR port that refuses connections: the client goes on by timed polls,
 * so a message still arrives.
 */
public class CirRefusedTest {
    private static ImSession.OtherUser bob;

    @BeforeClass
    public static void aliceOnlineWithTheCirPortClosed() throws Exception {
        StandInServer server = new StandInServer(ImSession.USERS, true);
        // Set before ImSession.start, so the port already refuses when alice's client first tries
        // it.
        server.refuseCir();
        ImSession.start(server);
        bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
    }

    @Test
    public void aRefusedCirConnectionFallsBackToPolling() throws Exception {
        MessengerService service = MessengerService.getInstance();
        ImSession.waitFor("the CIR session", () -> service.chatSessions.size() == 1);
        Object session = service.chatSessions.elementAt(0);
        // A nextAttempt more than 30 s ahead shows the refused attempt has pushed the retry back;
        // the field is read by reflection.
        ImSession.waitFor("the refused attempt", () -> ((Number) ImSession.get(session, "nextAttempt")).longValue()
                > System.currentTimeMillis() + 30000);
        assertNull(ImSession.get(session, "connection"));
        bob.send("bob", "alice", "polled");
        // The 45 s deadline leaves 15 s over the 30 s poll interval. lastFrom is CirWakeUpTest's
        // helper that reads the last line of alice's chat with bob.
        long end = System.currentTimeMillis() + 45000; // the timed poll comes within 30 s
        while (!"polled".equals(CirWakeUpTest.lastFrom("bob"))) {
            assertTrue("no poll brought the message", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
