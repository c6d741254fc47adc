/*
 * Drives the msn login form of one running MIDlet against a local server, through the controller's
 * command and item handlers and, for one test, key events. The fields are static and the tests run
 * in name order, because each test starts from the state the previous one left: the session c
 * opens is closed by d, and the saved-logins list d shows is used by e to g. Popups are read
 * through Splash's static active flag and instance. Server sessions are counted with
 * server.sessions, and waitFor is used wherever the result arrives after the command returns.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.call;
import static unnamed.ImSession.get;
import static unnamed.ImSession.launch;
import static unnamed.ImSession.platformRequests;
import static unnamed.ImSession.ready;
import static unnamed.ImSession.screen;
import static unnamed.ImSession.type;
import static unnamed.ImSession.waitFor;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.StandInServer;

/**
 * The msn login form (screen 1002) driven through its Sign-in command against the stand-in server,
 * in one running MIDlet: a malformed ID or an empty password is refused by the form itself, a
 * wrong password by the server, the right one brings the contact list, and Back on the contact
 * list logs out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginFlowTest {
    private static StandInServer server;
    private static Object midlet;
    private static Object controller;
    private static Object msn;

    @BeforeClass
    public static void start() throws Throwable {
        // Two users, alice with alice123 and bob with bob123, each in the other's Friends list.
        server = new StandInServer("alice=alice123\nbob=bob123\nalice.list.Friends=bob:Bob\nbob.list.Friends=alice\n", false);
        midlet = launch(server.httpPort());
        controller = ready();
        // The msn login form is opened here so that the first test finds it on screen.
        msn = call(controller, "findAccountByName", "msn");
        call(controller, "openContact", msn);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Types into the login form and presses Sign in. */
    private static void signIn(String id, String password) throws Throwable {
        // bannerPanel takes the ID and inputField2 the password. The command is sent with
        // mainMenu, the form, as its screen.
        call(get(controller, "bannerPanel"), "setText", id);
        call(get(controller, "inputField2"), "setText", password);
        call(controller, "onCommand", get(type("unnamed.CommandSet"), "loginCommand"), get(controller, "mainMenu"));
    }

    /**
     * The tests read 1 as the state before sign-in or after logout, and 9 or more as online.
     */
    private static int status() throws Exception {
        return ((Number) get(msn, "statusCode")).intValue();
    }

    /**
     * Returns null when no popup is active. active is read as a static field of Splash's class.
     */
    private static String popupText() throws Throwable {
        Object splash = call(type("unnamed.Splash"), "getInstance");
        return ((Boolean) get(splash.getClass(), "active")).booleanValue() ? (String) get(splash, "text") : null;
    }

    @Test
    public void a_malformedIdOrEmptyPasswordIsRefusedWithoutSending() throws Throwable {
        Object form = get(controller, "mainMenu");
        // The refusal text is taken from the string table, so the check holds whatever that
        // entry's wording is. Each popup is dismissed before the next sign-in so that popupText
        // sees the new one.
        String refusal = (String) call(get(controller, "stringTable"), "getValue", 347);
        Vector tasks = (Vector) get(get(controller, "messageService"), "tasks");

        signIn("alice", "alice123");
        String shown = popupText();
        assertTrue("shown: " + shown, shown != null && shown.startsWith(refusal));
        call(call(type("unnamed.Splash"), "getInstance"), "dismiss");

        signIn("alice@msn", "");
        shown = popupText();
        assertTrue("shown: " + shown, shown != null && shown.startsWith(refusal));
        call(call(type("unnamed.Splash"), "getInstance"), "dismiss");

        // Both refusals happen in the form itself: no task is queued, the status and the screen
        // are unchanged, and the server has no session.
        assertEquals(0, tasks.size());
        assertEquals(1, status());
        assertEquals(form, screen());
        assertEquals(0, server.sessions("msn", "alice"));
    }

    @Test
    public void b_wrongPasswordComesBackToTheFormWithTheFailureText() throws Throwable {
        call(controller, "openContact", msn);
        signIn("alice@msn", "alice124");
        // The expected text is string 347 and the account's string 85 joined by one space. The
        // wait covers the server's round trip and the return to the form.
        final String failure = call(get(controller, "stringTable"), "getValue", 347) + " "
                + call(controller, "getLocalizedString", 85, msn);
        assertTrue(waitFor(() -> failure.equals(popupText()) && screen() == get(controller, "mainMenu")));
        call(call(type("unnamed.Splash"), "getInstance"), "dismiss");
        assertEquals(1, status());
        assertEquals(Boolean.FALSE, get(msn, "loggedIn"));
        assertEquals(0, server.sessions("msn", "alice"));
    }

    @Test
    public void c_rightPasswordShowsTheContactList() throws Throwable {
        call(controller, "openContact", msn);
        assertEquals("the picker of the status to sign in with", "Status", get(get(controller, "defaultStore"), "label"));
        call(get(controller, "bannerPanel"), "setText", "alice@msn");
        call(get(controller, "inputField2"), "setText", "alice123");
        // this time through the form's Sign-in row (select on it)
        call(controller, "onItemAction", get(controller, "closeCommand"), 5);
        // Sign-in is asynchronous, so the test waits for the status before it checks the session
        // count and the screen.
        assertTrue("not online", waitFor(() -> status() >= 9));
        assertEquals(1, server.sessions("msn", "alice"));
        assertEquals("unnamed.ContactListScreen", screen().getClass().getName());
        final Object groups = call(msn, "getMessageList", false);
        // The entries arrive after the login, so the test waits for bob to appear in the list that
        // getMessageList(false) returns.
        assertTrue("bob is not in the list", waitFor(() -> call(groups, "getEntry", "bob") != null));
    }

    @Test
    public void d_backOnTheContactListLogsOut() throws Throwable {
        logOut();
        assertTrue("the server still has the session", waitFor(() -> server.sessions("msn", "alice") == 0));
        // offline (closeChat ends with the account's state reset)
        assertTrue("status " + status(), waitFor(() -> status() <= 1));
        assertEquals(Boolean.FALSE, get(msn, "loggedIn"));
        // closeChat shows the service's saved logins (list 1038; Next goes on to the grid)
        assertTrue("still on the contact list", waitFor(() -> ((Number) get(screen(), "code")).intValue() == 1038));
    }

    /** Back on the contact list once the login's requests are through (while one runs, Back only stops it). */
    private static void logOut() throws Throwable {
        final Object service = get(controller, "messageService");
        // waitFor's result is asserted, so Back is sent only once no task is active for msn.
        assertTrue(waitFor(() -> !((Boolean) call(service, "hasActiveTask", msn)).booleanValue()));
        call(controller, "onCommand", get(type("unnamed.Resources"), "backCommand"), screen());
    }

    /** The rows of the saved-logins list (screen 1038). */
    private static Vector savedLogins() throws Throwable {
        Object list = get(controller, "backActionList");
        Vector rows = new Vector();
        // itemCount is read as a Number, and each row's text is collected in list order, so an
        // index in the returned Vector is the same as the list's selection index.
        for (int i = 0; i < ((Number) get(list, "itemCount")).intValue(); i++) {
            rows.addElement(call(list, "getItemText", i));
        }
        return rows;
    }

    /** Selects the row with that text on the saved-logins list and sends the command for it. */
    private static void onSavedLogin(String row, String commandName) throws Throwable {
        Object list = get(controller, "backActionList");
        call(list, "setSelection", savedLogins().indexOf(row));
        call(controller, "onCommand", get(type("unnamed.CommandSet"), commandName), list);
    }

    @Test
    public void e_aSecondLoginIsSavedInTheList() throws Throwable {
        assertTrue(savedLogins().contains("alice@msn"));
        String newAccount = (String) call(get(controller, "stringTable"), "getValue", 469);
        // The row whose text is string 469 opens an empty login form for a further account. After
        // bob's logout, both IDs must be on the list.
        onSavedLogin(newAccount, "accountCommand");
        assertEquals(get(controller, "mainMenu"), screen());
        signIn("bob@msn", "bob123");
        assertTrue("bob not online", waitFor(() -> status() >= 9 && server.sessions("msn", "bob") == 1));
        logOut();
        assertTrue(waitFor(() -> server.sessions("msn", "bob") == 0 && ((Number) get(screen(), "code")).intValue() == 1038));
        assertTrue(savedLogins().contains("alice@msn"));
        assertTrue(savedLogins().contains("bob@msn"));
    }

    @Test
    public void f_deletingASavedLoginRemovesIt() throws Throwable {
        // Needs bob@msn, which e saved. The delete is sent to the MIDlet with the popup as its
        // screen, as the popup's listener would send it.
        onSavedLogin("bob@msn", "moveDownCommand");
        // the popup asks first (alert 1031); its first command (to the MIDlet, the popup's listener) deletes
        Object splash = call(type("unnamed.Splash"), "getInstance");
        assertEquals(1031, ((Number) get(splash, "state")).intValue());
        call(midlet, "handleCommand", get(type("unnamed.CommandSet"), "linkCommand"), splash);
        assertTrue(savedLogins().contains("alice@msn"));
        assertTrue(!savedLogins().contains("bob@msn"));
    }

    @Test
    public void f2_editingASavedLoginStoresItWithoutSigningIn() throws Throwable {
        // This test runs before f_ because '2' sorts before '_' in name order. It starts on the
        // list that e left.
        assertEquals(1038, ((Number) get(screen(), "code")).intValue());
        onSavedLogin("alice@msn", "moveUpCommand");
        assertEquals(get(controller, "mainMenu"), screen());
        call(get(controller, "inputField2"), "setText", "changed1");
        // the edit form's left soft key (CommandSet.signIn) stores the slot; Back returns to the list
        call(controller, "onCommand", get(type("unnamed.CommandSet"), "signIn"), get(controller, "mainMenu"));
        String[] names = (String[]) get(msn, "names");
        // names and values are parallel arrays, so the slot of alice@msn in names indexes her
        // stored password in values.
        int slot = java.util.Arrays.asList(names).indexOf("alice@msn");
        assertEquals("changed1", ((String[]) get(msn, "values"))[slot]);
        call(controller, "onCommand", get(type("unnamed.Resources"), "backCommand"), get(controller, "mainMenu"));
        assertEquals(1038, ((Number) get(screen(), "code")).intValue());
        assertEquals(0, server.sessions("msn", "alice"));
    }

    /** The screen's left soft key is Options, and the menu it opens holds the entry. */
    private static void assertInOptions(Object screen, Object entry) throws Throwable {
        // Checks that Options is the left soft key, sends it, and looks for the entry among the
        // commands of the CommandMenu that opens.
        Object options = get(type("unnamed.Resources"), "menuCommand");
        assertEquals(options, get(screen, "leftCommand"));
        call(controller, "onCommand", options, screen);
        assertTrue(((Vector) get(call(type("unnamed.CommandMenu"), "getInstance"), "commands")).contains(entry));
    }

    @Test
    public void g_theFormsSignUpOpensTheServicesPage() throws Throwable {
        Class commands = type("unnamed.CommandSet");
        assertInOptions(get(controller, "backActionList"), get(commands, "moveDownCommand")); // Delete of a saved ID
        onSavedLogin((String) call(get(controller, "stringTable"), "getValue", 469), "accountCommand");
        assertInOptions(get(controller, "mainMenu"), get(commands, "serviceCommand"));
        call(controller, "onCommand", get(commands, "serviceCommand"), get(controller, "mainMenu"));
        Object splash = call(type("unnamed.Splash"), "getInstance");
        assertEquals(1049, ((Number) get(splash, "state")).intValue());
        call(midlet, "handleCommand", get(commands, "confirmCommand"), splash);
        // platformRequests keeps every request in order, so the last one is the address the
        // confirmation opened.
        assertEquals(call(controller, "getLocalizedString", 90, msn), platformRequests.get(platformRequests.size() - 1));
    }

    @Test
    public void h_signInInvisibleIsOfferedAndKeptAsTicked() throws Throwable {
        Object yah = call(controller, "findAccountByName", "yah");
        call(controller, "openContact", yah);
        Object form = get(controller, "mainMenu");
        Object tick = get(controller, "bannerItem");
        assertTrue("no invisible tick on the yah form", ((Vector) get(form, "items")).contains(tick));
        assertEquals(Boolean.FALSE, get(tick, "checked"));
        call(form, "selectItem", tick);
        Object keys = call(type("unnamed.Dispatcher"), "getInstance");
        // FIRE is sent as a key press and a release through the dispatcher, as a handset would
        // send it. The tick is then awaited because the change is not seen at once.
        int fire = ((Number) call(keys, "getKeyCode", 8)).intValue(); // Canvas.FIRE
        call(keys, "keyPressed", fire);
        call(keys, "keyReleased", fire);
        assertTrue("not ticked", waitFor(() -> Boolean.TRUE.equals(get(tick, "checked"))));
        assertEquals(Boolean.TRUE, get(yah, "remember")); // what the login sends (Invisible-Login) and saves
        // The tick's field is cleared by hand before the form is opened again. The form then shows
        // TRUE only if it reads the stored value from the account.
        ImSession.set(tick, "checked", Boolean.FALSE);
        call(controller, "openContact", yah); // the form again shows the tick as stored
        assertEquals(Boolean.TRUE, get(get(controller, "bannerItem"), "checked"));
    }

    @Test
    public void i_theGtaDomainPickerRelabelsTheIdFieldAndKeepsItsText() throws Throwable {
        Object gta = call(controller, "findAccountByName", "gta");
        call(controller, "openContact", gta);
        Object id = get(controller, "bannerPanel");
        Object picker = get(controller, "bigFont");
        call(id, "setText", "alice");
        // The last group name is the "Other domain" choice. Selecting it relabels the ID field
        // with string 649, and index 0 restores the account's string 4, while the typed text is
        // kept.
        ImSession.set(picker, "selectedIndex", ((String[]) get(controller, "groupNames")).length - 1); // Other domain
        call(controller, "onItemAction", picker, 5);
        assertEquals(call(get(controller, "stringTable"), "getValue", 649), get(id, "label"));
        ImSession.set(picker, "selectedIndex", 0);
        call(controller, "onItemAction", picker, 5);
        String label = (String) call(controller, "getLocalizedString", 4, gta);
        assertEquals(label, get(id, "label"));
        assertTrue(((String) call(id, "getText")).startsWith("alice"));
    }
}
