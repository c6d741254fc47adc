/*
 * Drives the running MIDlet through its command dispatcher and checks which screens, popups,
 * labels and server requests each contact-list or chat menu entry leads to. A class-wide setup
 * copies everything written to System.out into a shared buffer, so tests can look for the requests
 * the server prints. Helpers read the Options submenus and form commands by reflection, answer
 * popups, and open chats. Every test first calls backToTheList, because the tests share one app
 * and JUnit does not fix their order, so any test may start on a screen an earlier one left open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.app;
import static unnamed.ImSession.select;
import static unnamed.ImSession.server;
import static unnamed.ImSession.waitFor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Menu entries of the contact list and the chat that reach the controller code doing their work,
 * in the running MIDlet against the stand-in server: the contact list's History
 * (details 1058), Call (text 491, the phone link), Ping (lists and presence asked for again) and
 * Switch account (the service grid);
 * the chat's Block / Unblock entries (alerts 1008 / 1009, then the block list on the server).
 */
public class MenuEntriesTest {
    /** What the stand-in server logs (it prints every request it gets with standin.verbose). */
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /**
     * System.out is replaced before the property is set and the session starts, so every line
     * printed after start is captured in log as well as shown on the console.
     */
    @BeforeClass
    public static void aliceLoggedIn() throws Exception {
        // The previous stream is kept so that output still reaches the console while it is copied.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                // The buffer is written by whichever thread prints and read by the test thread;
                // this lock is the one log() also takes.
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        // The property is set before start, so the server the session starts sees it.
        System.setProperty("standin.verbose", "true");
        ImSession.start();
    }

    /**
     * Returns all output captured so far; later prints are not in the returned string.
     */
    private static String log() {
        synchronized (log) {
            return log.toString();
        }
    }

    /**
     * Counts matches that may overlap, because the search resumes one past each hit: "x1040 y1040"
     * with "1040" finds indexes 1 and 7, giving 2.
     */
    private static int count(String text, String what) {
        int n = 0;
        for (int i = text.indexOf(what); i >= 0; i = text.indexOf(what, i + 1)) {
            n++;
        }
        return n;
    }

    /** The contact list's Options menu as the screen builds it for the selected row. */
    private static Vector entries(Command parent) throws Exception {
        // Opening the menu makes the screen fill CommandMenu's static subMenus table, keyed by
        // parent command. The table is read through reflection, then the menu is cleared and
        // marked closed so it does not stay open for the next step. A parent with no submenu
        // yields an empty Vector, so contains() is false instead of throwing.
        app.onCommand(Resources.menuCommand, Dispatcher.getScreen());
        Field f = CommandMenu.class.getDeclaredField("subMenus");
        f.setAccessible(true);
        Vector v = (Vector) ((Hashtable) f.get(null)).get(parent);
        CommandMenu.getInstance().clear();
        BaseCanvas.commandMenuOpen = false;
        return v == null ? new Vector() : v;
    }

    /**
     * getCommands is not public on Displayable, so it is called through reflection. Elements that
     * are not Command are unwrapped through their public getCommand method, which each such
     * element must have, or invoke throws.
     */
    private static Vector formCommands(Form form) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(form);
        Vector result = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            Object c = commands.elementAt(i);
            result.addElement(c instanceof Command ? c : c.getClass().getMethod("getCommand").invoke(c));
        }
        return result;
    }

    /**
     * Waits until a popup is showing with the given state, then fires its left command through
     * reflection; the tests use this to accept the Block and Unblock questions.
     */
    private static void answerYes(int alert) throws Exception {
        waitFor("alert " + alert, () -> Splash.isActive() && Splash.getInstance().state == alert);
        Method m = Splash.class.getDeclaredMethod("fireLeftCommand");
        m.setAccessible(true);
        m.invoke(Splash.getInstance());
    }

    /**
     * Opening a chat is asynchronous, so this waits until the display shows a Form whose active
     * session title is the id, then returns the private mainForm field.
     */
    private static Form chatWith(String id) throws Exception {
        app.onCommand(CommandSet.chatCommand, id);
        waitFor("the chat form", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form
                && id.equals(app.activeSession.current.title));
        return (Form) ImSession.get(app, "mainForm");
    }

    /**
     * An open popup is dismissed first, since goBack alone would not remove it. goBack then
     * repeats until the dispatcher holds the contact list and is also what the display shows. The
     * loop has no limit and runs on if that state is never reached.
     */
    private static void backToTheList() throws Exception {
        if (Splash.isActive()) {
            Splash.getInstance().dismiss();
            waitFor("the popup closed", () -> !Splash.isActive());
            Thread.sleep(500); // the popup's thread puts the screen under it back
        }
        while (!(Dispatcher.getScreen() instanceof ContactListScreen)
                || Display.getDisplay(App.getMidlet()).getCurrent() != Dispatcher.getInstance()) {
            app.navigator.goBack();
            Thread.sleep(100);
        }
    }

    @Test
    public void historyOnAContactOpensItsDetails() throws Exception {
        backToTheList();
        select("carol");
        // The History entry is looked up under the contact row's submenu, so the row must be
        // selected first.
        assertTrue("no History entry", entries(CommandSet.contactCommand).contains(CommandSet.historyCommand));
        app.onCommand(CommandSet.historyCommand, Dispatcher.getScreen());
        waitFor("the contact details", () -> Dispatcher.getScreen().code == 1058);
        // The request must reach the server as well as the screen changing; the log is checked
        // because only the server's printout shows it.
        waitFor("the details request", () -> log().contains("alice <- 1042"));
        app.onCommand(Resources.nextCommand, Dispatcher.getScreen()); // the details' Back
        waitFor("the list again", () -> Dispatcher.getScreen() instanceof ContactListScreen);
        // These labels are checked against the app's own texts, so a renumbered text fails here.
        assertEquals("the list's Help entry", ImSession.text(626), Resources.helpCommand.getLabel());
        assertEquals("the status form's Save", ImSession.text(609), Resources.saveCommand.getLabel());
        backToTheList();
    }

    @Test
    public void theCameraScreenIsStillPaintedOnceCaptureHasStarted() throws Exception {
        backToTheList();
        CameraView camera = new CameraView(CameraView.MODE_VIDEO, 1057); // no camera here: a failed start still counts as playing
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        camera.paint(frame.getGraphics()); // the first paint starts capture
        javax.microedition.lcdui.Graphics g = frame.getGraphics();
        // The frame is filled black and painted again, so a white centre pixel proves that the
        // second paint, made after capture started, still draws the background.
        g.setColor(0);
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        camera.paint(g);
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight / 2, 1, 1);
        // The mask drops the alpha byte, which getRGB includes.
        assertEquals("the screen's white background", 0xFFFFFF, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void groupIdDetailsAndCameraEntriesReadAsWhatTheyDo() throws Exception {
        backToTheList();
        Form chat = chatWith("dave@msn"); // an ID not on the list: its chat relabels the shared entry Add to contacts
        Dispatcher.getInstance().commandAction(CommandSet.cameraCommand, chat); // no camera in this host
        waitFor("the notice", () -> Splash.isActive());
        // The notice text is read from the popup's private field.
        assertEquals("Camera not available.", ImSession.get(Splash.getInstance(), "text"));
        backToTheList();
        select("[Friends]");
        assertTrue(entries(CommandSet.headerCmd).contains(CommandSet.addContactCommand));
        assertEquals("the group row's entry", ImSession.text(644), CommandSet.headerCmd.getLabel());
        // The entry named addContactCommand is expected to carry this label on a group row.
        assertEquals("Chat with ID...", CommandSet.addContactCommand.getLabel());
        app.onCommand(CommandSet.addContactCommand, Dispatcher.getScreen());
        waitFor("the Enter ID form 1007", () -> Dispatcher.getScreen().code == 1007);
        assertEquals("Chat with ID", Dispatcher.getScreen().headerText);
        backToTheList();
        select("carol");
        app.onCommand(CommandSet.historyCommand, Dispatcher.getScreen());
        waitFor("the contact details", () -> Dispatcher.getScreen().code == 1058);
        assertEquals("the details' link entry", ImSession.text(656), CommandSet.detailCommand.getLabel());
        backToTheList();
    }

    @Test
    public void theChatsSaveAndCloseEntriesReadAsWhatTheyDo() throws Exception {
        backToTheList();
        Form chat = chatWith("bob");
        app.inputField.setString("hi bob");
        Dispatcher.getInstance().commandAction(CommandSet.sendCommand, chat);
        // The entry is expected on the chat form only once a line has been sent.
        assertTrue("no entry after the send", formCommands(chat).contains(CommandSet.chatCommand));
        String entry = CommandSet.chatCommand.getLabel();
        Dispatcher.getInstance().commandAction(CommandSet.chatCommand, chat);   // the archive's name form
        waitFor("the name form", () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1034);
        // The label of the entry must equal the header of the form it opens.
        assertEquals("the entry reads as the form it opens", ImSession.get(Dispatcher.getScreen(), "headerText"), entry);
        assertEquals(ImSession.text(670), entry);
        backToTheList();
        // The reopened chat now has lines, so a different entry is expected.
        chat = chatWith("bob");   // with lines now: the entry that closes the chat
        assertTrue(formCommands(chat).contains(CommandSet.historyCommand));
        assertEquals(ImSession.text(507), CommandSet.historyCommand.getLabel());
        backToTheList();
        select("carol");   // the contact's Details keeps its text
        assertTrue(entries(CommandSet.contactCommand).contains(CommandSet.historyCommand));
        // On the contact list the same command carries the account's label 60 rather than the
        // chat's text.
        assertEquals(app.getLabel(60, ImSession.account), CommandSet.historyCommand.getLabel());
    }

    @Test
    public void callOnAContactWithoutPhoneLinkOffersToLinkOne() throws Exception {
        backToTheList();
        select("carol");
        // The Call entry is the command named copyCommand; the message names its text.
        assertTrue("no Call entry (text 491)", entries(CommandSet.contactCommand).contains(CommandSet.copyCommand));
        app.onCommand(CommandSet.copyCommand, Dispatcher.getScreen());
        // Without a phone link, Call is expected to show popup state 1035 rather than dial.
        waitFor("the link offer 1035", () -> Splash.isActive() && Splash.getInstance().state == 1035);
        backToTheList();
    }

    @Test
    public void pingAsksForTheListsAgain() throws Exception {
        backToTheList();
        select("carol");
        assertTrue("no Ping entry", entries(CommandSet.replyCommand).contains(CommandSet.pingCommand));
        // The log keeps every earlier request, so the count is taken first and only a new request
        // after Ping satisfies the wait.
        int before = count(log(), "alice <- 1040");
        app.onCommand(CommandSet.pingCommand, Dispatcher.getScreen());
        waitFor("GetList again", () -> count(log(), "alice <- 1040") > before);
    }

    @Test
    public void switchAccountShowsTheServiceGridAndKeepsTheLogin() throws Exception {
        backToTheList();
        // Switch account is the command named imageCommand, found in the Tools submenu.
        assertTrue("no Switch account under More", entries(Resources.cmdTools).contains(CommandSet.imageCommand));
        app.onCommand(CommandSet.imageCommand, Dispatcher.getScreen());
        waitFor("the service grid", () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1009);
        assertTrue("still signed in", ImSession.account.statusCode >= 9);
        // Reopens the account's list so later tests start there.
        app.openContact(ImSession.account);
        waitFor("the contact list again", () -> Dispatcher.getScreen() instanceof ContactListScreen);
    }

    @Test
    public void blockAndUnblockInAChat() throws Exception {
        backToTheList();
        // A second user logs in so that alice has an online contact whose presence the server can
        // withhold.
        ImSession.OtherUser bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
        waitFor("bob online", () -> ImSession.list().findContact("bob").online);
        // The server must report bob online to alice before blocking, or the later check would
        // pass trivially.
        assertTrue(server.seenOnline("msn", "bob", "alice"));
        Form chat = chatWith("bob");
        assertTrue("the chat offers no Block", formCommands(chat).contains(CommandSet.directReplyCommand));
        Dispatcher.getInstance().commandAction(CommandSet.directReplyCommand, chat);
        answerYes(1008);
        // The block counts as done when the server stops reporting bob online to alice.
        waitFor("the server did not block bob", () -> !server.seenOnline("msn", "bob", "alice"));

        // blocked now: bob's chat offers Unblock instead
        backToTheList();
        // The chat is reopened because its commands are built when it opens, and only then does
        // Unblock replace Block.
        chat = chatWith("bob");
        assertTrue("the chat offers no Unblock", formCommands(chat).contains(CommandSet.replyCommand));
        Dispatcher.getInstance().commandAction(CommandSet.replyCommand, chat);
        answerYes(1009);
        waitFor("the server did not unblock bob", () -> server.seenOnline("msn", "bob", "alice"));
        backToTheList();
        // After unblocking, a fresh chat offers Block again.
        assertTrue("Block again", formCommands(chatWith("bob")).contains(CommandSet.directReplyCommand));
        backToTheList();
    }
}
