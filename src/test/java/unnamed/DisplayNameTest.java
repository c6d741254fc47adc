package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Alice (gta) changes the name others see on form 1031 (Options > Account); bob's list
 * shows it after her name, and a blank name falls back to her login name.
 */
public class DisplayNameTest {

    @After
    public void stop() {
        // Server stays null if aliceAndBob failed before creating it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theNewNameReachesTheOtherUserAndABlankOneFallsBackToTheLoginName() throws Exception {
        // Alice is on gta and bob on yah, as aliceAndBob signs them in.
        Object bob = aliceAndBob("gta")[1];
        command(staticField("Resources", "menuCommand"), get(controller(), "chatList"));
        // The Options submenu holding the Account entry is keyed by replyCommand.
        Vector account = (Vector) ((Hashtable) staticField("CommandMenu", "subMenus")).get(staticField("CommandSet", "replyCommand"));
        assertTrue("Options > Account has no display-name entry", account.contains(staticField("CommandSet", "accountFormCommand")));

        setName("Alice W.");
        awaitName(bob, "Alice W.");
        // A blank name, as spaces, must show bob alice's login name instead.
        setName("  ");
        awaitName(bob, "alice");
    }

    /** The account's name form (1031) from the contact list, the name typed, OK. */
    private static void setName(String name) throws Exception {
        command(staticField("CommandSet", "accountFormCommand"), get(controller(), "chatList"));
        Object form = get(controller(), "loginForm");
        // The name form reuses loginForm, so the title tells it apart.
        assertEquals("the form's title", "Display name", get(form, "headerText"));
        call(get(controller(), "aliasInput"), "setText", name);
        command(staticField("Resources", "okCommand"), form);
    }

    /** Bob's list shows alice's alias after her name (ContactListScreen: "name-alias"). */
    private static void awaitName(final Object bob, final String name) throws Exception {
        waitFor("alice shown as " + name + " on bob's list", () -> {
            Object entry = entry(bob, "alice");
            // Bob's entry keeps alice's shown alias in href.
            return entry != null && name.equals(get(entry, "href"));
        });
    }
}
