package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

/**
 * Managing contacts from alice's msn contact list as the window's keys reach it: the
 * details' soft key, the add form after a domain change, a blocked contact's soft keys, a group
 * row's entries, and a request from someone who added alice.
 */
public class ContactRequestTest {

    @BeforeClass
    public static void signIn() throws Exception {
        // USERS ends with a newline, so dave's and erin's lines append as separate entries.
        start(new StandInServer(USERS + "dave=dave123\nerin=erin123\n", true));
    }

    @AfterClass
    public static void stop() {
        // server is ImSession's static field, which start() set.
        server.stop();
    }

    private static ContactListScreen contacts() throws Exception {
        // Read from the controller's chatList field on each call rather than kept.
        return (ContactListScreen) get(app, "chatList");
    }

    @Test
    public void someoneWhoAddedAliceIsAcceptedAndAddedFromTheRequestForm() throws Exception {
        OtherUser dave = new OtherUser();
        dave.login("dave", "dave123");
        dave.add("alice");
        // Both sides are null before the form exists, so the != null check keeps the wait from
        // passing too early.
        waitFor("no request form", () -> Dispatcher.getScreen() == get(app, "cacheForm") && get(app, "cacheForm") != null);
        ItemMenuScreen form = (ItemMenuScreen) Dispatcher.getScreen();
        // The form's first target carries the id of whoever sent the request.
        assertEquals("dave", ((Message2) form.getTarget(0)).target);
        assertSame(Resources.backCommand, form.rightCommand);
        press(-6); // OK with the form's defaults: accept, add to contacts
        // Accepting is checked on the server in both directions: dave sees alice online, and
        // alice's list gains dave with a nickname.
        waitFor("dave does not see alice", () -> server.seenOnline("msn", "dave", "alice"));
        waitFor("alice did not add dave", () -> server.nickname("msn", "alice", "dave") != null);
    }

    @Test
    public void theAddFormKeepsItsAddAfterADomainChangeAndItsButtonAdds() throws Exception {
        // select() presses UP until the "[Friends]" group row is selected.
        select("[Friends]");
        callTyped(app, "saveSetting", new Class<?>[] {String.class, String.class}, null, null);
        // The add form and its items are read from the controller's fields backScreen, fontCache
        // and customInput.
        ItemMenuScreen form = (ItemMenuScreen) get(app, "backScreen");
        ListItem2 domains = (ListItem2) get(app, "fontCache");
        InputField id = (InputField) get(app, "customInput");
        domains.selectedIndex = 1;
        form.selectedItem = domains;
        app.onItemAction(domains, 5);
        form.selectedItem = id; // back up on the ID field
        app.onItemAction(id, 3);
        // After changing the domain, the left soft key must still be the add command.
        assertSame(CommandSet.addCommand, form.leftCommand);
        // The typed id ends with the domain list's current text, e.g. "erin" followed by the
        // second domain.
        id.setText("erin" + domains.getText());
        app.onItemAction((BaseItem) get(app, "chatSession"), 5);
        waitFor("erin is not on alice's server list", () -> server.nickname("msn", "alice", "erin") != null);
    }

    @Test
    public void aBlockedContactKeepsOptionsAndUnblocksOnSelect() throws Exception {
        ContactEntry bob = (ContactEntry) entry(account, "bob");
        bob.selected = true;
        try {
            call(contacts(), "onItem", bob);
            assertSame(Resources.menuCommand, contacts().leftCommand);
            assertSame(CommandSet.unmuteCommand, contacts().activeCommand);
        } finally {
            // Put back so other tests see bob unselected.
            bob.selected = false;
        }
    }

    @Test
    public void aGroupRowOffersToDeleteTheGroup() throws Exception {
        contacts().openItem(list().getGroup("Work"));
        // CommandMenu's static subMenus maps headerCmd to the group row's submenu.
        Vector header = (Vector) ((Hashtable) get(CommandMenu.class, "subMenus")).get(CommandSet.headerCmd);
        assertTrue(header.contains(CommandSet.removeGroupCommand));
    }

    @Test
    public void theDetailsSelectAsksForALinkAndAPictureGetsView() throws Exception {
        ContactEntry bob = (ContactEntry) entry(account, "bob");
        select("bob");
        command(CommandSet.historyCommand, contacts());
        waitFor("no details", () -> screenCode() == 1058);
        press(-6); // Select
        assertEquals(1035, splashState()); // Link Bob to a phone book contact?
        // Answering no closes the popup, and -7 then leaves the details screen.
        alertCommand(Resources.noCommand);
        press(-7);
        // With a picture, the same left soft key on the details screen opens the viewer (1061)
        // instead of the link question.
        bob.image = Image.createImage(4, 4);
        try {
            command(CommandSet.historyCommand, contacts());
            waitFor("no details", () -> screenCode() == 1058);
            press(-6); // View
            waitFor("the picture is not shown", () -> screenCode() == 1061);
            assertNotNull("the picture is dropped when the viewer is shown", get(screen(), "image"));
            // Two right-key presses leave the viewer and then the details screen.
            press(-7);
            press(-7);
        } finally {
            bob.image = null;
        }
    }
}
