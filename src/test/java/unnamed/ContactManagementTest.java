package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Managing contacts from the contact list of a signed-in msn account, against the
 * stand-in IM server: the MIDlet runs in a headless MicroEmulator with the JAD pointing msn at the
 * server, alice signs in, and the controller's handlers get the commands the screens send (add
 * form 1004, remove alerts 1005/1022, block alert 1008). Project classes live in the emulator's
 * MIDlet class loader, so they are reached by reflection (private methods through method handles).
 */
public class ContactManagementTest {

    /**
     * Set once in signInAlice and shared by every test.
     */
    private static StandInServer server;
    /**
     * The AppContext2 instance, found once its contacts vector is filled.
     */
    private static Object controller;
    /**
     * Alice's msn account, used for the login, the contact list and text lookups.
     */
    private static Object account;

    @BeforeClass
    public static void signInAlice() throws Throwable {
        // user=password lines come first, then user.list.Group=ids, where ":Bob" gives a nickname.
        // Alice's Friends list holds bob and dave, and bob lists alice back.
        server = new StandInServer("alice=pa\nbob=pb\ncarol=pc\ndave=pd\nerin=pe\n"
                + "alice.list.Friends=bob@msn:Bob,dave@msn\nbob.list.Friends=alice@msn\n", false);
        launch(server.httpPort());
        final Class<?> type = type("AppContext2");
        // The Check returns null until AppContext2.instance exists and holds at least one contact,
        // so waitFor keeps polling.
        controller = waitFor("no controller", new Check() {
            public Object value() throws Throwable {
                Object c = get(type, "instance");
                return c != null && get(c, "contacts") != null && ((Vector) get(c, "contacts")).size() > 0 ? c : null;
            }
        });
        account = waitFor("no msn account (MSN_PROV_URL)", new Check() {
            public Object value() throws Throwable { return call(controller, "findAccount", "msn"); }
        });
        Object sender = waitFor("no request dispatcher", new Check() {
            public Object value() throws Throwable { return get(controller, "messageSender"); }
        });
        // Logs alice in through the request dispatcher, with the password passed as UTF-8 bytes.
        call(sender, "beginLogin", "alice", "pa".getBytes("UTF-8"), account);
        waitFor("alice's lists did not arrive", new Check() {
            public Object value() throws Throwable {
                // A statusCode of at least 9 together with dave on the list is taken to mean that
                // the login replies, the lists included, have arrived.
                return ((Number) get(account, "statusCode")).intValue() >= 9 && contact("dave@msn") != null ? "" : null;
            }
        });
        // the msn domain picker the login form builds (appendDomainIfMissing reads it)
        call(controller, "addMsnDomainField", new Object[] {null, null});
        // Tests select rows through chatList (the screen) and contactStore (the model), so the
        // wait below needs both of them.
        call(controller, "openContact", account);
        waitFor("the contact list did not open", new Check() {
            public Object value() throws Throwable {
                return get(controller, "chatList") != null && get(controller, "contactStore") != null ? "" : null;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        // Null when the server constructor failed, so the class teardown has nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addingIntoANewGroupCreatesTheGroupAndTheContactOnBothSides() throws Throwable {
        // Leaves the add form in backScreen, with its group field in pendingInput and its id field
        // in customInput.
        openAddForm();
        // msn: the group is a text field; a name no list has makes the form ask for the group first (1032)
        Object groupField = get(controller, "pendingInput");
        // "Pals" is a group name no list has yet.
        call(groupField, "setText", "Pals");
        call(get(controller, "customInput"), "setText", "carol@msn");
        submitAddForm();

        // members returns the server list's member ids joined by commas, or null when no such list
        // exists.
        waitFor("carol is not in the new server list Pals", new Check() {
            public Object value() { return "carol@msn".equals(server.members("msn", "alice", "Pals")) ? "" : null; }
        });
        Object entry = contact("carol@msn");
        assertNotNull("carol is not on the contact list", entry);
        Object group = get(entry, "parent");
        assertEquals("Pals", call(group, "getName"));
        // The new group must also be a row, so that the screen shows it.
        assertTrue("the group Pals is not a row of the list", rows().contains(group));
    }

    @Test
    public void addingAListedIdOrNoIdShowsTheCodesMessages() throws Throwable {
        openAddForm();
        // msn: the group field shows the default list's name
        assertEquals("Friends", call(get(controller, "pendingInput"), "getText"));
        call(get(controller, "customInput"), "setText", "bob@msn");
        submitAddForm();
        // The expected alert is string 88 for this account, with %U replaced by the duplicate id
        // bob@msn.
        String duplicate = (String) call(controller, "getLocalizedString", 88, account);
        duplicate = (String) call(type("unnamed.ResourceLoader"), "replaceAll", duplicate, "%U", "bob@msn");
        assertEquals(duplicate, alertText());
        closeAlert();

        call(get(controller, "customInput"), "setText", "");
        submitAddForm();
        // An empty id brings up string 346 from the string table.
        assertEquals(call(get(controller, "stringTable"), "getValue", 346), alertText());
        closeAlert();
        // Back closes the add form, so later tests start from the list.
        command(resources("backCommand"), get(controller, "backScreen"));
    }

    @Test
    public void blockingMakesAliceOfflineToBobAndUnblockingRestoresIt() throws Throwable {
        // Before the block, the server records that bob sees alice online.
        assertTrue(server.seenOnline("msn", "bob", "alice"));
        select(contact("bob@msn"));
        // addNicknameCommand opens the block alert 1008, and Yes on the left soft key confirms it.
        command(commandSet("addNicknameCommand"), get(controller, "chatList"));
        assertEquals(1008, get(splash(), "state"));
        answer(true, resources("yesCommand"));
        waitFor("the server did not block bob", new Check() {
            public Object value() { return server.seenOnline("msn", "bob", "alice") ? null : ""; }
        });
        // selected is the flag the block sets: TRUE after a block and FALSE after an unblock.
        assertEquals(Boolean.TRUE, get(contact("bob@msn"), "selected"));

        select(contact("bob@msn"));
        // clearNicknameCommand opens the unblock alert 1009.
        command(commandSet("clearNicknameCommand"), get(controller, "chatList"));
        assertEquals(1009, get(splash(), "state"));
        answer(true, resources("yesCommand"));
        waitFor("the server did not unblock bob", new Check() {
            public Object value() { return server.seenOnline("msn", "bob", "alice") ? "" : null; }
        });
        assertEquals(Boolean.FALSE, get(contact("bob@msn"), "selected"));
    }

    @Test
    public void removingTakesTheContactOffTheServerList() throws Throwable {
        // Commas around the member string let contains match whole ids only, so "dave@msn" cannot
        // match inside a longer id.
        assertTrue(("," + server.members("msn", "alice", "Friends") + ",").contains(",dave@msn,"));
        // the contact's Options menu offers Remove (ContactListScreen.openItem)
        assertTrue("no Remove in the contact's menu", contactMenu(contact("dave@msn")).contains(commandSet("removeContactCommand")));
        select(contact("dave@msn"));
        command(commandSet("removeContactCommand"), get(controller, "chatList"));
        assertEquals(1005, get(splash(), "state"));
        // the popup's own command (Remove), then No to "also block?" (msn asks, alert 1022)
        answer(true, commandSet("removeContactCommand"));
        assertEquals(1022, get(splash(), "state"));
        // No to "also block?", so dave must still see alice online afterwards.
        answer(false, resources("noCommand"));
        waitFor("dave is still on alice's server list", new Check() {
            public Object value() { return ("," + server.members("msn", "alice", "Friends") + ",").contains(",dave@msn,") ? null : ""; }
        });
        assertNull("dave is still on the contact list", contact("dave@msn"));
        assertTrue("removing must not block", server.seenOnline("msn", "dave", "alice"));
    }

    @Test
    public void renamingAContactShowsTheNewNameAndStoresItOnTheServer() throws Throwable {
        select(contact("bob@msn"));
        command(commandSet("renameCommand"), get(controller, "chatList"));
        // The rename field is statusField, prefilled with the current nickname Bob; OK on
        // aboutForm submits it.
        Object field = get(controller, "statusField");
        assertEquals("Bob", call(field, "getText"));
        call(field, "setText", "Bobby");
        command(resources("okCommand"), get(controller, "aboutForm"));
        waitFor("the server still has the old nickname", new Check() {
            public Object value() { return "Bobby".equals(server.nickname("msn", "alice", "bob@msn")) ? "" : null; }
        });
        assertEquals("Bobby", call(contact("bob@msn"), "getDisplayName"));
    }

    @Test
    public void aNewGroupCanBeCreatedAndTheEmptyGroupDeleted() throws Throwable {
        // Builds the new-group form in menuMore, whose item 0 is the name field.
        call(controller, "buildMoreMenu");
        call(call(get(controller, "menuMore"), "getItem", 0), "setText", "Empty");
        command(resources("okCommand"), get(controller, "menuMore"));
        waitFor("the server has no list Empty", new Check() {
            // members returns non-null once the list Empty exists on the server.
            public Object value() { return server.members("msn", "alice", "Empty"); }
        });
        Object group = call(get(controller, "contactStore"), "getGroup", "Empty");
        assertNotNull("the group Empty is not on the contact list", group);

        select(group);
        // removeGroupCommand on the empty group opens alert 1006, and its own command on the left
        // soft key confirms the deletion.
        command(commandSet("removeGroupCommand"), get(controller, "chatList"));
        assertEquals(1006, get(splash(), "state"));
        answer(true, commandSet("removeGroupCommand"));
        waitFor("the server still has the list Empty", new Check() {
            public Object value() { return server.members("msn", "alice", "Empty") == null ? "" : null; }
        });
        // The server check comes first, then the client's model, which must drop the group as
        // well.
        waitFor("the group Empty is still on the contact list", new Check() {
            public Object value() throws Throwable { return call(get(controller, "contactStore"), "getGroup", "Empty") == null ? "" : null; }
        });
    }

    @Test
    public void allowingSomeoneWhoAddedYouAddsThemBackIntoTheDefaultList() throws Throwable {
        // an authorisation request (PresenceAuth-Request) from erin, as MessageDispatcher hands it over
        Object task = call(type("unnamed.MessengerService"), "createTaskOfType", 1049, get(account, "maxEntries"), account);
        set(task, "target", "erin@msn");
        set(task, "contactAddress", "wv:erin@msn");
        call(controller, "showMessageMenu", "erin@msn", task);
        Object form = get(controller, "cacheForm");
        assertNotNull("the someone-added-you form (1003) was not built", form);
        assertEquals(1003, get(form, "code"));
        // By default "add back" is checked and "block" is not, so OK both allows erin and adds her
        // to the default Friends list.
        assertEquals(Boolean.TRUE, get(get(controller, "friendToggleC"), "checked"));   // add back
        assertEquals(Boolean.FALSE, get(get(controller, "closeButton"), "checked"));    // block
        assertEquals("Allow", get(get(controller, "appIcon"), "content"));   // the texts read as what OK does with them
        assertEquals("Block", get(get(controller, "closeButton"), "content"));
        command(resources("okCommand"), form);
        waitFor("erin is not on alice's default server list", new Check() {
            public Object value() { return ("," + server.members("msn", "alice", "Friends") + ",").contains(",erin@msn,") ? "" : null; }
        });
        assertNotNull("erin is not on the contact list", contact("erin@msn"));
        // cacheForm is cleared once the form has been answered.
        assertNull("the form stays open", get(controller, "cacheForm"));
    }

    @Test
    public void theContactMenuOffersBlockOrUnblockByTheBlockedFlag() throws Throwable {
        Object bob = contact("bob@msn");
        // Bob is offline here, so the menu is checked without any presence change.
        assertEquals(Boolean.FALSE, get(bob, "online"));   // bob is not signed in
        Vector menu = contactMenu(bob);
        assertTrue(menu.contains(commandSet("muteCommand")));
        assertFalse(menu.contains(commandSet("unmuteCommand")));
        set(bob, "selected", Boolean.TRUE);   // as a block (alert 1008) leaves him
        try {
            menu = contactMenu(bob);
            assertTrue("a blocked contact is not offered Unblock", menu.contains(commandSet("unmuteCommand")));
            assertFalse(menu.contains(commandSet("muteCommand")));
        } finally {
            set(bob, "selected", Boolean.FALSE);
        }
    }

    // --- the add form, alerts and list rows

    /** The entries of the contact submenu the contact list's Options menu builds for the entry. */
    private static Vector contactMenu(Object entry) throws Throwable {
        // openItem builds the Options menu for the entry; the contact's own entries are the
        // submenu under contactCommand, or an empty Vector when there is none.
        select(entry);
        call(get(controller, "chatList"), "openItem", entry);
        Object menu = get(type("unnamed.BaseCanvas"), "commandMenu");
        Vector sub = (Vector) ((java.util.Hashtable) get(menu, "subMenus")).get(commandSet("contactCommand"));
        return sub == null ? new Vector() : sub;
    }

    private static void openAddForm() throws Throwable {
        select(contact("bob@msn"));
        // saveSetting(String, String) called with two nulls builds the add form, as the assertions
        // check; callTyped gives the parameter types, which null arguments cannot supply.
        callTyped(controller, "saveSetting", new Class<?>[] {String.class, String.class}, null, null);
        assertNotNull("the add form was not built", get(controller, "backScreen"));
        assertEquals(commandSet("addCommand"), get(get(controller, "backScreen"), "leftCommand"));
    }

    private static Object splash() throws Throwable {
        return call(type("unnamed.Splash"), "getInstance");
    }

    private static String alertText() throws Throwable {
        return (String) get(splash(), "text");
    }

    private static void closeAlert() throws Throwable {
        answer(true, resources("okCommand"));
    }

    /** Presses the popup's left (or right) soft key after checking it carries the expected command. */
    private static void answer(boolean left, Object expected) throws Throwable {
        // Checking the soft key's command first makes an unexpected popup fail here instead of
        // firing some other action.
        assertEquals(expected, get(splash(), left ? "softKeyLeft" : "softKeyRight"));
        call(splash(), left ? "fireLeftCommand" : "fireRightCommand");
    }

    /** The add form's left soft key (Add), as the form sends it. */
    private static void submitAddForm() throws Throwable {
        // The form's leftCommand is sent with the form itself as the source, as a key press would
        // send it.
        Object form = get(controller, "backScreen");
        command(get(form, "leftCommand"), form);
    }

    private static Vector rows() throws Throwable {
        return (Vector) get(get(controller, "contactStore"), "items");
    }

    /**
     * getMessageList(false) gives the account's contact list; findContact returns null for an id
     * that is not on it, which the removal test relies on.
     */
    private static Object contact(String id) throws Throwable {
        Object list = call(account, "getMessageList", Boolean.FALSE);
        return call(list, "findContact", id);
    }

    /** Puts the contact list's cursor on the row of the entry (rows are built again first). */
    private static void select(Object entry) throws Throwable {
        Object list = get(controller, "contactStore");
        // Rebuilds first, so that items reflect changes made since the list was last built.
        call(list, "rebuild");
        int row = ((Vector) get(list, "items")).indexOf(entry);
        assertTrue("the entry is not a row of the contact list", row >= 0);
        set(get(controller, "chatList"), "selectedIndex", row);
    }

    private static Object commandSet(String name) throws Throwable {
        return get(type("unnamed.CommandSet"), name);
    }

    private static Object resources(String name) throws Throwable {
        return get(type("unnamed.Resources"), name);
    }

    // --- reflection across the MIDlet class loader

    /** A condition polled by waitFor: null until it holds. */
    private interface Check {
        Object value() throws Throwable;
    }

    /**
     * Polls until the check returns non-null or WAIT_MS has passed, then asserts non-null, so a
     * timeout fails with the given message; the value is returned so setup can keep what it found.
     */
    private static Object waitFor(String failure, Check condition) throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        Object value = null;
        // The condition is evaluated before the deadline is tested, so it runs at least once even
        // when time is already up.
        while ((value = condition.value()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNotNull(failure, value);
        return value;
    }
}
