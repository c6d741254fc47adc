package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.app;
import static unnamed.ImSession.press;
import static unnamed.ImSession.select;
import static unnamed.ImSession.waitFor;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chatting between alice (the MIDlet, logged in against the stand-in server) and bob (a second
 * client of the server): the chat form 1021 opened from the contact list, Send, and a message
 * arriving by the MIDlet's own polling.
 */
public class ChatServerTest {
    private static ImSession.OtherUser bob;
    private static Form chat;

    @BeforeClass
    public static void chatWithBobOpen() throws Exception {
        ImSession.start();
        bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
        waitFor("bob online", () -> ImSession.list().findContact("bob").online);
        select("bob");
        press(-6); // left soft key: Chat
        waitFor("the chat form", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        chat = (Form) Display.getDisplay(App.getMidlet()).getCurrent();
        assertEquals(1021, app.screenId(chat));
        assertEquals("bob", app.activeSession.current.title);
        bob.poll(); // alice's presence
    }

    private static String lastLine() {
        ChatTranscript transcript = app.activeSession.current;
        if (transcript.entries.isEmpty()) {
            return "";
        }
        ChatLine line = (ChatLine) transcript.entries.lastElement();
        return line.tag + line.text;
    }

    @Test
    public void sendGoesToBob() throws Exception {
        app.inputField.setString("hello bob");
        Dispatcher.getInstance().commandAction(CommandSet.inputCommand, chat); // the form's Send
        assertEquals("", app.inputField.getString());
        assertEquals("<hello bob", lastLine());
        String[] got = new String[1];
        waitFor("bob gets it", () -> (got[0] = bob.poll()).contains("hello bob"));
        assertTrue(got[0], got[0].contains("wv:alice")); // the sender
    }

    @Test
    public void anEmptySendShowsTheNoticeAndSendsNothing() throws Exception {
        int lines = app.activeSession.current.entries.size();
        app.inputField.setString("");
        Dispatcher.getInstance().commandAction(CommandSet.inputCommand, chat);
        assertTrue(Splash.isActive());
        Thread.sleep(500);
        assertEquals(lines, app.activeSession.current.entries.size());
        assertFalse(bob.poll().contains("text/plain"));
        waitFor("the notice gone", () -> !Splash.isActive());
    }

    @Test
    public void bobsMessageArrivesInTheChat() throws Exception {
        bob.send("bob", "alice", "hi alice");
        waitFor("the message in bob's chat", () -> ">hi alice".equals(lastLine()));
        assertEquals("bob", app.activeSession.current.title);
    }
}
