package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.app;
import static unnamed.ImSession.press;
import static unnamed.ImSession.select;
import static unnamed.ImSession.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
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

    @BeforeClass
    public static void chatWithBobOpen() throws Exception {
        ImSession.start();
        bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
        // Waits for bob's presence to reach the list before selecting him.
        waitFor("bob online", () -> ImSession.list().findContact("bob").online);
        select("bob");
        ImSession.pressGameKey(Canvas.FIRE); // select on a contact: Chat
        waitFor("the chat form", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        // 1021 is the id app.screenId gives the chat form; the title shows the conversation is
        // bob's.
        assertEquals(1021, app.screenId(chat()));
        assertEquals("bob", app.activeSession.current.title);
        bob.poll(); // alice's presence
    }

    /** The chat form 1021 on the display. */
    private static Form chat() throws Exception {
        return (Form) ImSession.get(app, "mainForm");
    }

    /**
     * Puts text in the chat's input field and fires inputCommand on the form.
     */
    private static void send(String text) throws Exception {
        app.inputField.setString(text);
        Dispatcher.getInstance().commandAction(CommandSet.inputCommand, chat()); // the form's Send
    }

    /**
     * Counts the conversation keys one by one, as the Enumeration offers no size.
     */
    private static int conversations() {
        int n = 0;
        for (java.util.Enumeration e = app.activeSession.getConversationKeys(); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    /**
     * The current chat's last line as tag followed by text, "" for an empty chat; the tests expect
     * "<" on a line alice sent and ">" on one received, e.g. "<hello bob".
     */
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
        send("hello bob");
        // Send empties the input field.
        assertEquals("", app.inputField.getString());
        assertEquals("<hello bob", lastLine());
        String[] got = new String[1];
        // got keeps the last poll result for the assertion message below.
        waitFor("bob gets it", () -> (got[0] = bob.poll()).contains("hello bob"));
        // "wv:alice" must appear in what bob got, naming alice as the sender.
        assertTrue(got[0], got[0].contains("wv:alice")); // the sender
    }

    @Test
    public void anEmptySendShowsTheNoticeAndSendsNothing() throws Exception {
        bob.poll(); // what other tests sent
        int lines = app.activeSession.current.entries.size();
        send("");
        // An empty Send shows a notice at once.
        assertTrue(Splash.isActive());
        // Allows time for any send to happen before checking that no line was added and bob got no
        // text/plain message.
        Thread.sleep(500);
        assertEquals(lines, app.activeSession.current.entries.size());
        assertFalse(bob.poll().contains("text/plain"));
        waitFor("the notice gone", () -> !Splash.isActive());
    }

    @Test
    public void bobsMessageArrivesInTheChat() throws Exception {
        bob.send("bob", "alice", "hi alice");
        // No command is issued: the line arrives only by the MIDlet polling the server.
        waitFor("the message in bob's chat", () -> ">hi alice".equals(lastLine()));
        assertEquals("bob", app.activeSession.current.title);
    }

    @Test
    public void aSecondChatIsATabTheArrowsSwitchAndCloseClosesIt() throws Exception {
        send("for the tab");
        // The send shows a notice; the test waits until it is gone before leaving the chat.
        waitFor("the notice gone", () -> !Splash.isActive());
        Dispatcher.getInstance().commandAction(Resources.nextCommand, chat()); // back to the list
        waitFor("the contact list", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Dispatcher);
        select("carol");
        ImSession.pressGameKey(Canvas.FIRE); // select opens carol's chat
        waitFor("carol's chat", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form
                && app.activeSession.current != null && "carol".equals(app.activeSession.current.title));
        // bob's and carol's chats are now both open.
        assertEquals(2, conversations());
        int[] area = new int[4];
        app.inputField.setString("draft for carol");
        // The first UP takes the cursor off the last line; only then do LEFT and RIGHT switch
        // tabs, so each switch is preceded by UP.
        app.chatView.traverse(Canvas.UP, 240, 300, area); // off the last line: the arrows switch tabs
        app.chatView.traverse(Canvas.LEFT, 240, 300, area);
        assertEquals("bob", app.activeSession.current.title);
        // bob's chat shows its own empty field, while carol's draft stays with her chat and is
        // back when her tab returns.
        assertEquals("", app.inputField.getString());
        app.chatView.traverse(Canvas.UP, 240, 300, area);
        app.chatView.traverse(Canvas.RIGHT, 240, 300, area);
        assertEquals("carol", app.activeSession.current.title);
        assertEquals("draft for carol", app.inputField.getString()); // the draft is kept
        // historyCommand closes the current chat, carol's, leaving bob's as the only conversation
        // and the current one.
        Dispatcher.getInstance().commandAction(CommandSet.historyCommand, chat()); // Close
        assertEquals(1, conversations());
        assertEquals("bob", app.activeSession.current.title);
    }

    @Test
    public void aPickedEmoticonIsInsertedAsItsCodeAndSentAsAnImage() throws Exception {
        waitFor("no notice", () -> !Splash.isActive());
        app.inputField.setString("see ");
        Dispatcher.getInstance().commandAction(CommandSet.emoticonCommand, chat());
        waitFor("the emoticon grid", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Dispatcher
                && Dispatcher.getScreen().code == 1014);
        // Two RIGHT presses move from the first emoticon to the third, index 2.
        ImSession.pressGameKey(Canvas.RIGHT);
        ImSession.pressGameKey(Canvas.RIGHT);
        press(-6); // Select: the third emoticon
        waitFor("back in the chat", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        // The pick is inserted as its code, the text at account.protocolNames[2], after the
        // existing "see ".
        assertEquals("see " + ImSession.account.protocolNames[2], app.inputField.getString());
        // Sending that text makes the last line an emoticon line with emoticonIndex 2.
        Dispatcher.getInstance().commandAction(CommandSet.inputCommand, chat());
        ChatLine line = (ChatLine) app.activeSession.current.entries.lastElement();
        assertEquals(ChatLine.TYPE_EMOTICON, line.type);
        assertEquals(2, line.emoticonIndex);
    }

    /** The commands the chat form offers in its Options. */
    private static java.util.Vector offered() throws Exception {
        // getCommands is not public, so it is looked up on Displayable and made accessible.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) m.invoke(chat());
        java.util.Vector result = new java.util.Vector();
        for (Object c : commands) {
            // Entries that are not Commands are unwrapped through their getCommand method, so the
            // result can be compared with CommandSet's commands.
            result.addElement(c instanceof Command ? c : c.getClass().getMethod("getCommand").invoke(c));
        }
        return result;
    }

    private static boolean onChat() {
        return Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form;
    }

    @Test
    public void theChatsQuickTextEntryPutsTheChosenTextInTheField() throws Exception {
        waitFor("no notice", () -> !Splash.isActive());
        // hideCommand is the chat's quick-text entry and must be in the Options.
        assertTrue(offered().contains(CommandSet.hideCommand));
        app.inputField.setString("");
        Dispatcher.getInstance().commandAction(CommandSet.hideCommand, chat()); // Options > quick text
        waitFor("the quick texts 1042", () -> !onChat() && Dispatcher.getScreen().code == 1042);
        // DOWN then FIRE picks the second quick text, so the field must then hold
        // AppContext2.accountNames[1].
        ImSession.pressGameKey(Canvas.DOWN);
        ImSession.pressGameKey(Canvas.FIRE); // the second one
        waitFor("back in the chat", ChatServerTest::onChat);
        assertEquals(AppContext2.accountNames[1], app.inputField.getString());
        // Empties the field again so later tests start with no text.
        app.inputField.setString("");
    }

    @Test
    public void theChatsSaveOpensTheArchiveNameForm() throws Exception {
        waitFor("no notice", () -> !Splash.isActive());
        // Makes bob's chat current, whichever chat earlier tests left shown.
        app.onCommand(CommandSet.chatCommand, "bob");
        waitFor("bob's chat", () -> onChat() && "bob".equals(app.activeSession.current.title));
        bob.send("bob", "alice", "worth keeping");
        waitFor("the line in bob's chat", () -> ">worth keeping".equals(lastLine()));
        // Save is offered only once a line has come in, so the test waits for it to appear.
        waitFor("Save offered once a line came in", () -> offered().contains(CommandSet.saveCommand));
        Dispatcher.getInstance().commandAction(CommandSet.saveCommand, chat());
        waitFor("the name form 1034", () -> !onChat() && Dispatcher.getScreen().code == 1034);
        // The proposed name, read from app's dialog field, must begin with "Bob_", the nickname
        // before the date.
        String name = ((InputField) ImSession.get(app, "dialog")).getText();
        assertTrue(name, name.startsWith("Bob_")); // the nickname and the date
        // goBack leaves the name form without saving and returns to the chat.
        app.navigator.goBack();
        waitFor("back in the chat", () -> onChat() && !Splash.isActive());
    }
}
