/*
 * Runs one scenario in the running MIDlet. It opens the contact list's Options menu with the left
 * soft key (-6) and checks that every menu and submenu row has a non-blank label. It then moves
 * down to More, opens it with RIGHT, moves to Settings and fires it, expecting screen 1006. Next,
 * bob logs in and sends a line containing a phone number, and the chat cursor is moved up until
 * the mail command appears. The chat's own Settings command must also reach 1006, with the
 * Dispatcher canvas shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.press;
import static unnamed.ImSession.waitFor;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The contact list's Options key and the chat's commands in the running MIDlet (alice logged in
 * against the stand-in server): the soft key and the commands show labels from the text table,
 * and their Settings entries are recognised by the controller (the settings form 1006 opens).
 */
public class ContactListAndChatOptionsTest {

    /**
     * Fails with an assertion on a null command instead of a NullPointerException, then reads the
     * label.
     */
    private static String label(Object c) {
        assertNotNull("no command", c);
        return ((Command) c).getLabel();
    }

    @Test
    public void optionsAndChatCommandsAreLabelledAndSettingsOpens() throws Exception {
        ImSession.start();
        BaseCanvas list = Dispatcher.getScreen();
        assertSame("the contact list's left soft key is Options", Resources.menuCommand, list.leftCommand);
        assertTrue("blank Options key", label(list.leftCommand).length() > 0);

        press(-6); // Options
        assertTrue("Options did not open the menu", BaseCanvas.commandMenuOpen);
        Vector entries = (Vector) ImSession.get(CommandMenu.getInstance(), "commands");
        // subMenus is a static table keyed by the parent command, and More's entries sit under
        // cmdTools.
        Vector tools = (Vector) ((Hashtable) ImSession.get(CommandMenu.class, "subMenus")).get(Resources.cmdTools);
        int more = entries.indexOf(Resources.cmdTools);
        assertTrue("no More entry", more >= 0);
        assertNotNull("More has no entries", tools);
        for (int i = 0; i < entries.size(); i++) { // no row of the menu or its submenus shows a bare digit
            Vector sub = (Vector) ((Hashtable) ImSession.get(CommandMenu.class, "subMenus")).get(entries.elementAt(i));
            assertTrue("blank entry " + i, label(entries.elementAt(i)).trim().length() > 0);
            for (int j = 0; sub != null && j < sub.size(); j++) {
                assertTrue("blank entry under " + label(entries.elementAt(i)), label(sub.elementAt(j)).trim().length() > 0);
            }
        }
        // Capped at 30 DOWN presses, so a cursor that never reaches More fails at the assertion
        // below instead of looping.
        for (int i = 0; i < 30 && CommandMenu.selectedIndex != more; i++) {
            press(Dispatcher.getInstance().getKeyCode(Canvas.DOWN));
        }
        assertEquals(more, CommandMenu.selectedIndex);
        press(Dispatcher.getInstance().getKeyCode(Canvas.RIGHT)); // open More
        // subSelectedIndex indexes the tools vector; at most 10 DOWN presses are made to bring it
        // onto optionsCommand, the Settings entry.
        for (int i = 0; i < 10 && tools.elementAt(CommandMenu.getInstance().subSelectedIndex) != Resources.optionsCommand; i++) {
            press(Dispatcher.getInstance().getKeyCode(Canvas.DOWN));
        }
        press(Dispatcher.getInstance().getKeyCode(Canvas.FIRE)); // Settings
        waitFor("More > Settings did not open the settings form",
                () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1006);
        // Returns to the contact list so bob can be selected next.
        ImSession.app.navigator.goBack();

        ImSession.OtherUser bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
        waitFor("bob online", () -> ImSession.list().findContact("bob").online);
        ImSession.select("bob");
        ImSession.pressGameKey(Canvas.FIRE); // select on a contact: Chat
        waitFor("the chat form", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        Form chat = (Form) Display.getDisplay(App.getMidlet()).getCurrent();
        bob.send("bob", "alice", "call 555 1234");
        // Waits until the chat holds more than one entry, with bob's line among them.
        waitFor("the line", () -> ImSession.app.activeSession.current.entries.size() > 1);
        boolean number = false;
        // Makes up to six UP traversals over the chat lines and stops as soon as mailCommand is
        // among the form's commands, which the test expects once the cursor is on "555 1234".
        for (int i = 0; i < 6 && !number; i++) {
            ImSession.app.chatView.traverse(Canvas.UP, 240, 300, new int[4]); // the cursor onto the number
            for (Object c : (Vector) ImSession.call(chat, "getCommands")) {
                // Some form commands come wrapped; anything that is not a Command is unwrapped
                // through its getCommand method by reflection.
                number |= (c instanceof Command ? c : c.getClass().getMethod("getCommand").invoke(c)) == CommandSet.mailCommand;
            }
        }
        assertTrue("no entry on the number", number);
        // Reads the command list again after the cursor moves, since the traversal above changes
        // which commands the form holds.
        Vector commands = (Vector) ImSession.call(chat, "getCommands");
        boolean settings = false;
        for (int i = 0; i < commands.size(); i++) {
            Object c = commands.elementAt(i);
            if (!(c instanceof Command)) {
                c = c.getClass().getMethod("getCommand").invoke(c);
            }
            assertTrue("a chat command has a blank label", label(c).trim().length() > 0);
            settings |= c == Resources.optionsCommand;
        }
        assertTrue("the chat offers no Settings", settings);
        // Calls the dispatcher directly, as pressing the command would, with the chat form as the
        // displayable.
        Dispatcher.getInstance().commandAction(Resources.optionsCommand, chat);
        waitFor("the chat's Settings did not open the settings form",
                () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1006
                        && Display.getDisplay(App.getMidlet()).getCurrent() == Dispatcher.getInstance());
    }
}
