/*
 * Drives alice's contact list screen 1022 in the running MIDlet through key presses. The screen is
 * checked for the server's two lists shown as groups and for bob turning online when he logs in.
 * Multi-tap search must narrow the rows, and Back and the clear key must leave the search. Help
 * must return with working soft keys, and groups must collapse. All tests share the one session
 * that @BeforeClass starts, so what one test leaves on screen is where the next one begins.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.list;
import static unnamed.ImSession.press;
import static unnamed.ImSession.pressGameKey;
import static unnamed.ImSession.rows;
import static unnamed.ImSession.select;
import static unnamed.ImSession.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The contact list 1022 of alice, logged in through the MIDlet against the stand-in server, whose
 * list holds bob (Friends, nickname Bob) and carol (Work).
 */
public class ContactListServerTest {

    @BeforeClass
    public static void loggedIn() throws Exception {
        ImSession.start();
    }

    @Test
    public void theServersTwoListsAreShownAsGroups() throws Exception {
        // The rows show the id "bob", while getDisplayName on row 1 gives the server nickname
        // "Bob".
        assertEquals(1022, Dispatcher.getScreen().code);
        assertEquals("[Friends] bob [Work] carol", rows());
        assertEquals("Bob", ((ContactEntry) list().getItem(1)).getDisplayName());
    }

    @Test
    public void bobLoggingInTurnsOnlineWithoutAKey() throws Exception {
        final ContactEntry bob = list().findContact("bob");
        assertFalse(bob.online);
        // The icon from before the login is kept to prove that the online icon is a different
        // image.
        Image offline = ImSession.app.getStatusIcon(bob, ImSession.account);
        new ImSession.OtherUser().login("bob", "bob123");
        waitFor("bob online on alice's list", () -> bob.online && bob.type == 1);
        Image online = ImSession.app.getStatusIcon(bob, ImSession.account); // the icon the list draws
        // assertSame requires the very image object that the resources cache holds for
        // /msn/status_online.
        assertSame(App.resources.getImageOrLoad("/msn/status_online", false), online);
        assertNotSame(offline, online);
        assertFalse(list().findContact("carol").online);
    }

    @Test
    public void typingNarrowsTheListAndBackRestoresIt() throws Exception {
        press('2');
        press('2');
        // In multi-tap, three presses of key 2 give "c", which only carol matches.
        press('2'); // multi-tap: "c"
        waitFor("only carol", () -> "[Work] carol".equals(rows()));
        press('9');
        // Two presses of 9 give "x"; "cx" matches nobody, so no rows remain.
        press('9'); // "cx": nobody
        waitFor("an empty list", () -> list().items.size() == 0);
        ContactListScreen screen = (ContactListScreen) Dispatcher.getScreen();
        // During a search the right soft key becomes Back; -7 is the right soft key's code here.
        waitFor("Back on the right soft key", () -> screen.rightCommand == CommandSet.backCommand);
        press(-7);
        waitFor("the whole list again", () -> "[Friends] bob [Work] carol".equals(rows()));
        assertFalse(AppContext2.searchMode);
    }

    @Test
    public void theClearKeyDeletesALetterThenLeavesTheSearch() throws Exception {
        press('2');
        press('2'); // "b"
        press('6');
        press('6');
        // Successive presses of 6 give "bm", "bn" and then "bo", which only bob matches.
        press('6'); // "bm", "bn" (nobody), "bo"
        waitFor("only bob", () -> "[Friends] bob".equals(rows()));
        // -8 is the clear key: the first press cuts "bo" to "b", still matching only bob, and the
        // second press on the single letter leaves search mode.
        press(-8); // the clear key
        assertEquals("b", ((InputField) ImSession.get(Dispatcher.getScreen(), "inputField")).getText());
        assertEquals("[Friends] bob", rows());
        press(-8);
        assertFalse(AppContext2.searchMode);
    }

    @Test
    public void aSearchWithNoMatchIsLeftByBack() throws Exception {
        // Bob's chat is opened and closed first because the chat relabels backCommand as Close;
        // the list must still show "Back" on it afterwards.
        backToTheListFrom(openBobsChat()); // the chat has rebuilt backCommand as its Close
        pressGameKey(Canvas.DOWN); // the list's own soft keys again
        press('9'); // "w": nobody
        ContactListScreen screen = (ContactListScreen) Dispatcher.getScreen();
        // Checks both that the list's right soft key is Back and that it is labelled "Back" again,
        // not Close.
        waitFor("Back on the right soft key", () -> screen.rightCommand == CommandSet.backCommand
                && "Back".equals(CommandSet.backCommand.getLabel()));
        press(-7);
        waitFor("the whole list again", () -> "[Friends] bob [Work] carol".equals(rows()));
        Form chat = openBobsChat();
        assertEquals("the chat's own entry", "Close", CommandSet.backCommand.getLabel());
        backToTheListFrom(chat);
    }

    /**
     * Selects bob, fires to open his chat, and returns the chat form read from the controller's
     * mainForm field.
     */
    private static Form openBobsChat() throws Exception {
        select("bob");
        pressGameKey(Canvas.FIRE);
        waitFor("bob's chat", () -> ImSession.app.navigator.currentTarget instanceof Form);
        return (Form) ImSession.get(ImSession.app, "mainForm");
    }

    /** The chat menu's Back, run on the display's event thread as the form's menu runs it. */
    private static void backToTheListFrom(Form chat) throws Exception {
        // callSerially runs the command on the display's event thread; nextCommand on the chat
        // form serves as the menu's Back.
        Display.getDisplay(App.getMidlet()).callSerially(
                () -> Dispatcher.getInstance().commandAction(Resources.nextCommand, chat));
        waitFor("the list again", () -> ImSession.app.navigator.currentTarget instanceof ContactListScreen);
    }

    @Test
    public void helpThenOkAfterASearchLeavesWorkingKeys() throws Exception {
        press('2');
        press('2');
        press('6'); // "bm" on the way to "bo": nobody for a moment
        press('6');
        press('6');
        waitFor("only bob", () -> "[Friends] bob".equals(rows()));
        press(-7); // Back
        waitFor("the whole list again", () -> !AppContext2.searchMode);
        press(-6); // Options
        java.lang.reflect.Field f = CommandMenu.class.getDeclaredField("commands");
        f.setAccessible(true);
        // Options rows answer to digit keys, so '0' plus Help's index in the commands vector
        // presses Help's digit; this works while the index is below 10.
        press('0' + ((java.util.Vector) f.get(CommandMenu.getInstance())).indexOf(Resources.helpCommand));
        waitFor("the help list 1017", () -> Dispatcher.getScreen().code == 1017);
        press(-7); // OK
        waitFor("the contact list again", () -> Dispatcher.getScreen() instanceof ContactListScreen);
        ContactListScreen screen = (ContactListScreen) Dispatcher.getScreen();
        // needsShow turns false once the list has been shown, so its soft keys are set before they
        // are checked.
        waitFor("the list shown", () -> !screen.needsShow);
        assertSame(Resources.menuCommand, screen.leftCommand);
        // After the search is left, the right soft key is no longer Back.
        assertNotSame(CommandSet.backCommand, screen.rightCommand);
    }

    @Test
    public void selectOnAGroupCollapsesAndExpandsIt() throws Exception {
        select("[Work]");
        pressGameKey(Canvas.FIRE);
        waitFor("Work collapsed", () -> "[Friends] bob [Work]".equals(rows()));
        pressGameKey(Canvas.FIRE);
        waitFor("Work expanded", () -> "[Friends] bob [Work] carol".equals(rows()));
        assertTrue(rows().endsWith("carol"));
    }

    @Test
    public void viewInTheOptionsOpensTheSavedConversations() throws Exception {
        select("[Friends]");
        press(-6); // Options
        assertTrue("Options did not open", BaseCanvas.commandMenuOpen);
        java.lang.reflect.Field f = CommandMenu.class.getDeclaredField("commands");
        f.setAccessible(true);
        int view = ((java.util.Vector) f.get(CommandMenu.getInstance())).indexOf(CommandSet.viewCommand);
        assertTrue("no View entry", view >= 0);
        // At most 20 DOWN presses are made to bring the cursor onto View; 1036 is the archive list
        // it opens.
        for (int i = 0; i < 20 && CommandMenu.selectedIndex != view; i++) {
            pressGameKey(Canvas.DOWN);
        }
        pressGameKey(Canvas.FIRE);
        waitFor("the archive list 1036", () -> Dispatcher.getScreen().code == 1036);
        ImSession.app.navigator.goBack();
        waitFor("the contact list again", () -> Dispatcher.getScreen() instanceof ContactListScreen);
    }
}
