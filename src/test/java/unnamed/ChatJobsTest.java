package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.app;
import static unnamed.ImSession.platformRequests;
import static unnamed.ImSession.waitFor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chat jobs as the window offers them (alice logged in against the stand-in server, bob a
 * second client): a Conversations row, the chat's Close, a chat with an ID not on the list, editing
 * a quick text, a link and a number in a message, an invitation, the archive name form's keys, and
 * the entries the list and the chat share (each keeps its own text).
 */
public class ChatJobsTest {
    private static ImSession.OtherUser bob;

    /**
     * Runs once for the class: alice's session and bob's login are shared by all tests, in
     * whatever order JUnit runs them.
     */
    @BeforeClass
    public static void aliceAndBob() throws Exception {
        ImSession.start();
        bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
    }

    @Before
    public void onTheList() throws Exception {
        // Waits out any Splash popup a previous test left before changing screens.
        waitFor("no popup", () -> !Splash.isActive());
        // Leaves a shown chat for the list with the chat form's nextCommand, the same step
        // theListAndTheChatKeepTheirOwnEntryTexts uses to get back to the list.
        if (onChat()) {
            Dispatcher.getInstance().commandAction(Resources.nextCommand, chat());
        }
        // Collections.list copies all keys into a list before the loop starts, so removing
        // conversations does not disturb the enumeration being walked.
        for (Object key : java.util.Collections.list(app.activeSession.getConversationKeys())) {
            app.activeSession.removeConversation((String) key); // (clear() would drop the groups too)
        }
        // onChat checks the navigator's target and getScreen the Dispatcher's screen; the reset
        // waits until both show the list.
        waitFor("the contact list", () -> Dispatcher.getScreen() instanceof ContactListScreen && !onChat());
    }

    /**
     * Fetches app's mainForm through ImSession.get; it is the Displayable every command() call is
     * sent for.
     */
    private static Form chat() throws Exception {
        return (Form) ImSession.get(app, "mainForm");
    }

    /**
     * The chat is shown when the navigator's target is a Form; the contact list is not one.
     */
    private static boolean onChat() {
        return app.navigator.currentTarget instanceof Form;
    }

    /**
     * Waits until a chat is shown and the current conversation's title equals id, so callers can
     * follow an action that opens a chat later.
     */
    private static void inChat(String id) throws Exception {
        waitFor(id + "'s chat", () -> onChat() && app.activeSession.current != null && id.equals(app.activeSession.current.title));
    }

    private static void command(MenuCommand c) throws Exception {
        Dispatcher.getInstance().commandAction(c, chat());
    }

    @Test
    public void aConversationsRowOpensItsChat() throws Exception {
        bob.send("bob", "alice", "hello");
        waitFor("bob's row under Conversations", () -> ImSession.list().findEntry("bob") != null);
        ContactListScreen screen = (ContactListScreen) Dispatcher.getScreen();
        // Selects bob's row by its index in the list's items; activateItem then acts on that
        // selectedIndex.
        screen.selectedIndex = ImSession.list().items.indexOf(ImSession.list().findEntry("bob"));
        screen.activateItem();
        inChat("bob");
    }

    @Test
    public void closeLandsOnTheOtherChatThenOnTheList() throws Exception {
        // Opens bob's chat, then carol's, so carol is current and bob is the other open chat Close
        // should fall back to.
        app.onCommand(CommandSet.chatCommand, "bob");
        app.onCommand(CommandSet.chatCommand, "carol");
        inChat("carol");
        command(CommandSet.backCommand); // Close, always offered for a contact on the list
        inChat("bob");
        // Closing bob's chat, the last one open, lands on the list and leaves
        // activeSession.current null.
        command(CommandSet.backCommand);
        waitFor("back on the list", () -> !onChat() && Dispatcher.getScreen() instanceof ContactListScreen);
        assertTrue(app.activeSession.current == null);
    }

    @Test
    public void theEnterIdFormsSendOpensAChatWithThatId() throws Exception {
        ImSession.select("[Friends]");
        ImSession.press(-6); // Options: the group's submenu holds the Enter ID entry after login
        // subMenus maps a command to the Vector of its submenu's commands; the Friends header
        // command's submenu must hold addContactCommand.
        java.util.Hashtable subMenus = (java.util.Hashtable) ImSession.get(CommandMenu.class, "subMenus");
        assertTrue(((java.util.Vector) subMenus.get(CommandSet.headerCmd)).contains(CommandSet.addContactCommand));
        ImSession.press(-7);
        // Opens the Enter ID form by issuing addContactCommand directly through app.onCommand.
        app.onCommand(CommandSet.addContactCommand, Dispatcher.getScreen());
        waitFor("the Enter ID form 1007", () -> Dispatcher.getScreen().code == 1007);
        ((InputField) ImSession.get(app, "customInput")).setText("dave@msn");
        Dispatcher.getScreen().confirm(); // its left soft key, Send
        inChat("dave@msn");
        // With a chat for an ID not on the list open, addContactCommand, the same object as the
        // list's Enter ID entry, is labelled "Add to contacts".
        assertEquals("the chat's entry for an ID not on the list", "Add to contacts", CommandSet.addContactCommand.getLabel());
    }

    @Test
    public void anEditedQuickTextIsStored() throws Exception {
        app.onCommand(CommandSet.chatCommand, "bob");
        inChat("bob");
        // showCommand leaves the chat for the quick-text screen 1042.
        command(CommandSet.showCommand); // Edit quick texts
        waitFor("the quick texts 1042", () -> !onChat() && Dispatcher.getScreen().code == 1042);
        // FIRE opens the selected quick text in a TextBox, which app.screenId reports as 1026; the
        // check below expects the first one.
        ImSession.pressGameKey(Canvas.FIRE);
        waitFor("the editor 1026", () -> app.screenId(Display.getDisplay(App.getMidlet()).getCurrent()) == 1026);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Display.getDisplay(App.getMidlet()).getCurrent();
        box.setString("see you at eight");
        // Save is sent to the TextBox itself; the new text must land in
        // AppContext2.accountNames[0].
        Dispatcher.getInstance().commandAction(CommandSet.saveCommand, box);
        assertEquals("see you at eight", AppContext2.accountNames[0]);
        ImSession.alertCommand(Resources.okCommand); // the "saved" notice
        assertTrue(onChat()); // back in the chat
    }

    @Test
    public void aLinkAndANumberGoToThePlatform() throws Exception {
        app.onCommand(CommandSet.chatCommand, "bob");
        bob.send("bob", "alice", "see http://example.com/x or call 555 1234");
        waitFor("the line", () -> app.activeSession.current.entries.size() > 2);
        // Cleared so only requests made by the link commands below are counted.
        platformRequests.clear();
        int[] area = new int[4];
        for (int i = 0; i < 6 && !(platformRequests.contains("tel:5551234") && platformRequests.contains("http://www.example.com/x")); i++) {
            app.chatView.traverse(Canvas.UP, 240, 300, area); // the cursor to the previous link
            java.util.Vector offered = (java.util.Vector) ImSession.call(chat(), "getCommands");
            for (Object c : offered) {
                // getCommands may hold wrappers rather than MenuCommands; the wrapper's getCommand
                // method is called by reflection to reach the command.
                c = c instanceof MenuCommand ? c : c.getClass().getMethod("getCommand").invoke(c);
                // Both openLinkCommand and mailCommand are fired, since which one is offered
                // depends on the link under the cursor.
                if (c == CommandSet.openLinkCommand || c == CommandSet.mailCommand) {
                    command((MenuCommand) c);
                }
            }
        }
        assertTrue(platformRequests.toString(), platformRequests.contains("tel:5551234") && platformRequests.contains("http://www.example.com/x"));
        assertEquals("Open", CommandSet.openLinkCommand.getLabel());
    }

    @Test
    public void aShortNumberInAMessageIsNotOfferedForACall() throws Exception {
        app.onCommand(CommandSet.chatCommand, "bob");
        // "204" must not be offered as a number: at none of the 6 cursor moves may the chat offer
        // mailCommand.
        bob.send("bob", "alice", "meet in room 204");
        waitFor("the line", () -> app.activeSession.current.entries.size() > 0);
        int[] area = new int[4];
        for (int i = 0; i < 6; i++) {
            app.chatView.traverse(Canvas.UP, 240, 300, area);
            for (Object c : (java.util.Vector) ImSession.call(chat(), "getCommands")) {
                c = c instanceof MenuCommand ? c : c.getClass().getMethod("getCommand").invoke(c);
                // The failure message names the link under the cursor through linkCommand.text.
                assertNotSame("Call offered on " + CommandSet.linkCommand.text, CommandSet.mailCommand, c);
            }
        }
    }

    @Test
    public void anInvitationIsShownAndTheAnswerGoesBack() throws Exception {
        bob.invite("alice", "inv7");
        // bob's invitation with id inv7 shows as the Splash in state 1002.
        waitFor("the invitation 1002", () -> ImSession.splashState() == 1002);
        ImSession.alertCommand(CommandSet.acceptCommand);
        String[] got = new String[1];
        // got lets the lambda store each poll result; waitFor repeats until a poll carries "inv7",
        // showing the answer reached bob through the server.
        waitFor("bob gets the answer", () -> (got[0] = bob.poll()).contains("inv7"));
    }

    @Test
    public void aLineWithNoSenderIsDrawnWithoutAColon() throws Exception {
        app.onCommand(CommandSet.chatCommand, "bob");
        inChat("bob");
        bob.invite("alice", "inv8");
        waitFor("the invitation 1002", () -> ImSession.splashState() == 1002);
        ImSession.alertCommand(CommandSet.acceptCommand); // its answer goes in as a line of its own
        waitFor("the line", () -> app.activeSession.current.entries.size() > 0);
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 300);
        // Paints the chat view off screen at 240 by 300 and reads its pixels to find where the
        // line's text starts.
        app.chatView.paint(shot.getGraphics(), 240, 300);
        int[] px = new int[240 * 300];
        shot.getRGB(px, 0, 240, 0, 0, 240, 300);
        // left starts at the image width so any ink found lowers it; right is an x 10 pixels
        // inside the item's right edge, and a white pixel there marks a row the title bar does not
        // cross.
        int left = 240, right = app.chatView.itemWidth - 10; // the leftmost ink of the rows the title bar doesn't cross
        for (int i = 0; i < px.length; i++) {
            // For pixel i, i - i % 240 is the start of its row; it counts as ink only if not white
            // while its row is white at x right, e.g. i = 2410 is x 10 of row 10, checked against
            // pixel 2400 + right.
            if ((px[i - i % 240 + right] & 0xFFFFFF) == 0xFFFFFF && (px[i] & 0xFFFFFF) != 0xFFFFFF) {
                left = Math.min(left, i % 240);
            }
        }
        // The width of ": " in the chat view's font; a line with a sender would start at least
        // that far in.
        int colon = ((javax.microedition.lcdui.Font) ImSession.get(app.chatView, "font")).stringWidth(": ");
        // The text must start left of 2 + colon, so no sender and ": " precede it.
        assertTrue("the line starts after a sender's \": \" at x " + left, left < 2 + colon);
    }

    @Test
    public void theArchiveNameFormsSelectKeySaves() throws Exception {
        app.onCommand(CommandSet.chatCommand, "bob");
        bob.send("bob", "alice", "keep this");
        waitFor("the line", () -> app.activeSession.current.entries.size() > 0);
        // saveCommand opens the archive name form, screen 1034.
        command(CommandSet.saveCommand);
        waitFor("the name form 1034", () -> !onChat() && Dispatcher.getScreen().code == 1034);
        // FIRE on the name form saves: Splash then shows state 200 with string 395 of the string
        // table, while screen 1034 stays current.
        ImSession.pressGameKey(Canvas.FIRE);
        waitFor("saved", () -> ImSession.splashState() == 200);
        assertEquals(1034, Dispatcher.getScreen().code);
        assertEquals(app.stringTable.getString(395), ImSession.get(Splash.getInstance(), "text"));
        waitFor("the notice gone", () -> !Splash.isActive());
        // softRight is the form's Back, returning to the chat.
        Dispatcher.getScreen().softRight(); // Back
        waitFor("back in the chat", ChatJobsTest::onChat);
    }

    @Test
    public void theListAndTheChatKeepTheirOwnEntryTexts() throws Exception {
        app.onCommand(CommandSet.chatCommand, "bob");
        inChat("bob");
        command(Resources.nextCommand); // back to the list, the chat view kept
        waitFor("the contact list", () -> !onChat() && Dispatcher.getScreen() instanceof ContactListScreen);
        ImSession.select("bob");
        // The list's label for chatCommand with bob selected, kept to compare once a message has
        // come in.
        String listEntry = CommandSet.chatCommand.getLabel();
        // Cleared here so its being set again marks the moment bob's message has been handled.
        app.activeSession.needsSave = false; // set last when a message has come in
        bob.send("bob", "alice", "still there?");
        waitFor("bob's line", () -> app.activeSession.needsSave);
        // An incoming message must not change the list's chatCommand label.
        assertEquals("the list's Chat after a message", listEntry, CommandSet.chatCommand.getLabel());
        app.onCommand(CommandSet.chatCommand, "bob");
        inChat("bob");
        // carol's login changes her presence, which refreshes alice's list while the chat is on
        // screen.
        new ImSession.OtherUser().login("carol", "carol123"); // a list refresh while the chat is shown
        waitFor("carol online", () -> ImSession.list().findContact("carol").online);
        // After the refresh historyCommand and chatCommand must still carry the chat's labels,
        // texts 507 and 670, not the list's.
        assertEquals("the chat's Close after a list refresh", ImSession.text(507), CommandSet.historyCommand.getLabel());
        assertEquals(ImSession.text(670), CommandSet.chatCommand.getLabel());
    }
}
