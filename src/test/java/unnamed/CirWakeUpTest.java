package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ImSession.waitFor;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedList;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server wakes the MIDlet up over TCP (STCP CIR): after login the client connects to the
 * address the ClientCapability-Response named, and a WVCI line makes it poll at once. Wake-up text
 * messages (SMS) are read by MessageListener.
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
        org.junit.Assert.assertTrue("took " + took + " ms", took < 5000);
    }

    @Test
    public void aWakeUpStillWorksAfterALineOfMoreThanAHundredCharacters() throws Exception {
        waitFor("alice's CIR channel (HELO)", () -> ImSession.server.cirBound("msn", "alice"));
        ImSession.set(MessengerService.class, "retryDelay", -1L);
        Object imps = ImSession.get(ImSession.server, "server");
        Object alice = ((java.util.Map) ImSession.get(ImSession.call(imps, "service", "/imps/msn"), "users")).get("alice");
        Object session = ((java.util.List) ImSession.get(alice, "sessions")).get(0);
        ImSession.call(imps, "signal", session, new String(new char[120]).replace('\0', 'x')); // "WVCI 1.2 xxx…"
        Thread.sleep(4000); // the client reads a CIR line a second: the lines before it and this one
        bob.send("bob", "alice", "still awake");
        waitFor("the message", () -> "still awake".equals(lastFrom("bob")));
    }

    /** A wake-up text message (SMS) is acted on, the first one the listener reads too: a login reply binds its user id. */
    @Test
    public void theFirstWakeUpSmsIsActedOn() throws Exception {
        Contact gta = ImSession.app.findAccount("gta");
        Object login = Proxy.newProxyInstance(CirWakeUpTest.class.getClassLoader(), new Class[] {TextMessage.class},
                (proxy, method, args) -> "getPayloadText".equals(method.getName()) ? "WVLR UI=alice7 CO=gta" : null);
        LinkedList<Object> inbox = new LinkedList<>(Collections.singletonList(login));
        MessageConnection sms = (MessageConnection) Proxy.newProxyInstance(CirWakeUpTest.class.getClassLoader(),
                new Class[] {MessageConnection.class}, (proxy, method, args) -> {
                    Thread.sleep(100);
                    return "receive".equals(method.getName()) ? inbox.poll() : null;
                });
        MessageListener listener = new MessageListener(MessengerService.getInstance(), sms);
        try {
            waitFor("the user id of the message", () -> "alice7".equals(gta.userId));
        } finally {
            listener.stopped = true;
        }
    }
}
