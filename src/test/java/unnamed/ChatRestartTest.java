package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static unnamed.ImSession.account;
import static unnamed.ImSession.app;
import static unnamed.ImSession.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * An open chat survives a restart: the MIDlet's shutdown (AppContext2.release) stores the
 * conversations in RMS and the next login's conversation store (loadAll) has them again.
 */
public class ChatRestartTest {

    @Test
    public void theOpenChatIsBackAfterARestart() throws Exception {
        ImSession.start();
        new ImSession.OtherUser().login("bob", "bob123");
        waitFor("bob online", () -> ImSession.list().findContact("bob").online);
        ImSession.select("bob");
        ImSession.pressGameKey(Canvas.FIRE); // select on a contact: Chat
        waitFor("the chat form", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        app.inputField.setString("keep me");
        Dispatcher.getInstance().commandAction(CommandSet.inputCommand, Display.getDisplay(App.getMidlet()).getCurrent());

        // release stores the open conversations in RMS.
        app.release(); // what leaving the MIDlet runs
        // A fresh store over the same account's message list stands for the next login, with no
        // new JVM needed.
        ConversationStore afterRestart = new ConversationStore(account.getMessageList(false), account);
        afterRestart.loadAll(account.userId); // what the next login runs
        ChatTranscript chat = afterRestart.getConversation("bob");
        assertNotNull(chat);
        // The last entry is the line sent before release. Text holds it without the direction tag.
        assertEquals("keep me", ((ChatLine) chat.entries.lastElement()).text);
    }
}
