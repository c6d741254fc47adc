package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Linking a contact to an entry of the phone book and calling it, with the MIDlet
 * running in a headless MicroEmulator as in MessengerStartTest: the stand-in phone book
 * (stubs/device PIM) has Anna Berg (two numbers), Carlos (one) and Dora Lind (none); the
 * emulator's platformRequest records what the MIDlet dials. The contact list is the gta
 * account's, opened for a signed-in user with the contacts put on it as the roster reply would.
 * The MIDlet's classes live in the emulator's class loader, so they are reached by reflection
 * (fields) and method handles (methods; see MessengerStartTest).
 */
public class LinkToPhoneTest {

    /**
     * Fetched again before each test and after a restart, since a restart replaces the instance.
     */
    private Object ctl;

    @BeforeClass
    public static void startMidlet() throws Exception {
        launch(0);
        assertTrue("the service grid was not shown", waitForScreen(1009));
    }

    @Before
    public void controller() throws Exception {
        ctl = call(type("AppContext2"), "getInstance");
        // Cleared under its own lock, so each test sees only what it dials.
        synchronized (platformRequests) {
            platformRequests.clear();
        }
    }

    @Test
    public void callLinksAPhoneBookEntryAndDialsTheChosenOfItsTwoNumbers() throws Exception {
        Object list = contactList("bob@gta", "Bob");
        command("CommandSet", "callCommand", list);
        assertEquals("1035 Link Bob to a phone book contact?", popup());

        answer("Left");
        Object phoneBook = get(ctl, "contactsList");
        assertSame(phoneBook, current());
        assertEquals("[Anna Berg, Carlos, Dora Lind]", items(phoneBook));
        // With the default selection the first entry, Anna Berg, gets linked.
        command("CommandSet", "linkCommand", phoneBook);
        assertEquals("1034 Anna Berg is linked to a phone book contact.", popup());

        answer("Left");
        assertTwoNumbersOfferedAndTheSecondDialled();

        // the link is kept: Call goes straight to the numbers, also after the MIDlet is started again
        list = contactList("bob@gta", "Bob");
        command("CommandSet", "callCommand", list);
        assertTwoNumbersOfferedAndTheSecondDialled();

        restart();
        assertTrue("the service grid was not shown", waitForScreen(1009));
        controller();
        // A new list object shows the link outlived the restart rather than living in the old
        // list.
        assertNotSame(list, contactList("bob@gta", "Bob"));
        command("CommandSet", "callCommand", get(ctl, "chatList"));
        assertTwoNumbersOfferedAndTheSecondDialled();
    }

    private void assertTwoNumbersOfferedAndTheSecondDialled() throws Exception {
        // No popup is left up, and the numbers are offered in the choice list.
        assertEquals("none", popup());
        Object numbers = get(ctl, "choiceList");
        assertSame(numbers, current());
        assertEquals("[+49 170 123-4567, 030 555 01 01]", items(numbers));
        set(numbers, "selectedIndex", Integer.valueOf(1));
        command("CommandSet", "actionCommand", numbers);
        // Spaces are stripped from the dialled number: "030 555 01 01" becomes "tel:0305550101".
        assertEquals("[tel:0305550101]", platformRequests.toString());
        platformRequests.clear();
    }

    @Test
    public void aLinkMadeInTheStoreIsDialledAndUnlinkRemovesIt() throws Exception {
        Object list = contactList("carol@gta", "Carol");
        Object store = call(type("LinkStore"), "getInstance");
        Vector phoneBook = (Vector) call(store, "loadContacts", Boolean.FALSE);
        // Index 1 is Carlos in the phone book order.
        Object carlos = phoneBook.elementAt(1);
        assertEquals("Carlos", call(carlos, "getDisplayText"));
        // Put straight into the store, skipping the link dialog.
        call(store, "put", "carol@gta", carlos);

        command("CommandSet", "callCommand", list);
        // Carlos has one number, so it is dialled without a choice list.
        assertEquals("[tel:0171222333]", platformRequests.toString());

        // Unlink from the contact's details (the details screen as the contact-info reply shows it)
        Object entry = get(ctl, "statusView");
        call(ctl, "showContactDetails", entry, call(ctl, "buildContactRow", entry), null);
        Object details = get(ctl, "backTarget");
        command("CommandSet", "historyClearCommand", details);
        // Only the popup's state is checked, not its text.
        assertTrue(popup().startsWith("1037 "));
        answer("Left");
        assertNull(call(call(type("LinkStore"), "reinit"), "getEntryAttributes", "carol@gta"));

        command("CommandSet", "callCommand", contactList("carol@gta", "Carol"));
        assertEquals("1035 Link Carol to a phone book contact?", popup());
        // Right declines, so no popup is left up for the next test.
        answer("Right");
    }

    @Test
    public void anEntryWithoutANumberGivesTheNoNumberMessage() throws Exception {
        Object list = contactList("dave@gta", "Dave");
        command("CommandSet", "callCommand", list);
        answer("Left");
        Object phoneBook = get(ctl, "contactsList");
        set(phoneBook, "selectedIndex", Integer.valueOf(2));
        command("CommandSet", "linkCommand", phoneBook);
        assertEquals("1034 Dora Lind is linked to a phone book contact.", popup());
        answer("Left");

        command("CommandSet", "callCommand", contactList("dave@gta", "Dave"));
        assertEquals("1038 No phone number for this contact.", popup());
        // Nothing is dialled when the entry has no number.
        assertEquals("[]", platformRequests.toString());
        answer("Left");
    }

    // ---- the running MIDlet ----

    /** The gta account's contact list, signed in as alice, with the contact selected. */
    private Object contactList(String id, String nick) throws Exception {
        Object account = get(ctl, "currentAccount");
        set(account, "userId", "alice@gta");
        call(ctl, "openChat", account, Boolean.FALSE);
        Object contacts = get(ctl, "contactStore");
        Object entry = call(call(contacts, "addGroup", "wv:friends/alice@gta"), "addEntry", id, nick, Integer.valueOf(0));
        call(contacts, "refresh");
        // The row is looked up after refresh, and the same row is set on the store and on chatList
        // so both point at the contact.
        Integer row = Integer.valueOf(((Vector) get(contacts, "items")).indexOf(entry));
        set(contacts, "selected", row);
        Object list = get(ctl, "chatList");
        set(list, "selectedIndex", row);
        return list;
    }

    /** A command as the screen (or, while a popup is up, the popup) sends it. */
    private void command(String holder, String name, Object screen) throws Exception {
        call(get(type("com.oz.mobile.libraries.application.Messenger"), "instance"), "handleCommand",
                get(type(holder), name), screen);
    }

    /** The popup's soft key ("Left": Yes or OK, "Right": No) as the key press sends it. */
    private static void answer(String key) throws Exception {
        // The method name is built from the key: fireLeftCommand or fireRightCommand.
        call(call(type("Splash"), "getInstance"), "fire" + key + "Command");
    }

    /** The popup that is up: its state and text, or "none". */
    private static String popup() throws Exception {
        Class<?> splash = type("Splash");
        // active is read from the class, not from an instance.
        if (!((Boolean) get(splash, "active")).booleanValue()) {
            return "none";
        }
        Object s = call(splash, "getInstance");
        return get(s, "state") + " " + get(s, "text");
    }

    private Object current() throws Exception {
        return get(get(ctl, "navigator"), "currentTarget");
    }

    private static String items(Object list) throws Exception {
        Vector labels = (Vector) get(list, "labels");
        StringBuffer b = new StringBuffer("[");
        for (int i = 0; i < labels.size(); i++) {
            // Labels give only the count; the text shown comes from getItemText, joined as "[a,
            // b]".
            b.append(i == 0 ? "" : ", ").append(call(list, "getItemText", Integer.valueOf(i)));
        }
        return b.append("]").toString();
    }
}
