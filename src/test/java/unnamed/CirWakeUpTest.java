package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ImSession.waitFor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server wakes the MIDlet up over TCP (STCP CIR): after login the client connects to the
 * address the ClientCapability-Response named, and a WVCI line makes it poll at once.
 */
public class CirWakeUpTest {
    private static ImSession.OtherUser bob;

    @BeforeClass
    public static void aliceOnline() throws Exception {
        ImSession.start();
        bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
    }

    /** The text of the last line of alice's chat with the user, "" when there is none. */
    static String lastFrom(String user) {
        ChatTranscript chat = ImSession.account.getConnection().getConversation(user);
        // An empty or missing chat yields "", so callers can compare with equals without a null
        // check.
        return chat == null || chat.entries.isEmpty() ? "" : ((ChatLine) chat.entries.lastElement()).text;
    }

    @Test
    public void theWakeUpLineLeadsToAPollThatDeliversTheMessage() throws Exception {
        assertEquals("socket://127.0.0.1:" + ImSession.server.cirPort(), ImSession.account.host);
        waitFor("alice's CIR channel (HELO)", () -> ImSession.server.cirBound("msn", "alice"));
        ImSession.set(MessengerService.class, "retryDelay", -1L); // no timed polls: only the wake-up can bring the message
        bob.send("bob", "alice", "woken up");
        long sent = System.currentTimeMillis();
        waitFor("the message", () -> "woken up".equals(lastFrom("bob")));
        long took = System.currentTimeMillis() - sent;
        // The 5 s bound separates a wake-up-driven poll from a late poll, which the disabled retry
        // delay rules out anyway.
        org.junit.Assert.assertTrue("took " + took + " ms", took < 5000);
    }

    @Test
    public void aWakeUpStillWorksAfterALineOfMoreThanAHundredCharacters() throws Exception {
        // JUnit does not fix the order of test methods, so this test sets up its own precondition
        // and retry delay again.
        waitFor("alice's CIR channel (HELO)", () -> ImSession.server.cirBound("msn", "alice"));
        ImSession.set(MessengerService.class, "retryDelay", -1L);
        Object imps = ImSession.get(ImSession.server, "server");
        Object alice = ((java.util.Map) ImSession.get(ImSession.call(imps, "service", "/imps/msn"), "users")).get("alice");
        Object session = ((java.util.List) ImSession.get(alice, "sessions")).get(0);
        // 120 'x' characters, so the line with its prefix is longer than 100 characters.
        ImSession.call(imps, "signal", session, new String(new char[120]).replace('\0', 'x')); // "WVCI 1.2 xxx…"
        Thread.sleep(4000); // the client reads a CIR line a second: the lines before it and this one
        bob.send("bob", "alice", "still awake");
        waitFor("the message", () -> "still awake".equals(lastFrom("bob")));
    }
}
