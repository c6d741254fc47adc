/*
 * Tests the ContactGroups roster model without a server. Each test gets a fresh list of two
 * groups, Friends with Bob and Dave and Work with Carol, filled as the login replies fill it. Each
 * test then calls the model's methods directly and compares the flattened rows string, where a
 * group shows as [alias] and a contact by its display name. After each change the tests call
 * refresh, reload or rebuild before reading the rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The contact list model: a roster filled as the login replies fill it, presence, search. */
public class ContactGroupsTest {

    /**
     * Built again before every test, so tests that collapse, filter or remove entries do not
     * affect one another.
     */
    private ContactGroups list;
    private EntryTable friends;
    private EntryTable work;

    /**
     * ContactEntry escapes its id with AppContext2.escapeText, whose class builds commands on
     * load: MicroEmulator's default device without a window, as org.microemu.app.Headless sets it up.
     */
    @BeforeClass
    public static void startDevice() throws Exception {
        // The property is set before ImSession.device(), so it is already in place when the device
        // starts.
        System.setProperty("fileconn.dir.photos", "file:///root/photos/");
        ImSession.device();
    }

    /** Two contact lists (GetList ids) with their ListManage members, everyone offline. */
    @Before
    public void fillRosterLikeTheLoginReplies() {
        list = new ContactGroups();
        // The arguments are GetList-style ids; setAlias gives the name that rows() prints, so the
        // ids never appear in the rows.
        friends = list.addGroup("wv:friends/alice@msn");
        friends.setAlias("Friends");
        friends.addEntry("bob@msn", "Bob", 0);
        friends.addEntry("dave@msn", "Dave", 0);
        work = list.addGroup("wv:work/alice@msn");
        work.setAlias("Work");
        work.addEntry("carol@msn", "Carol", 0);
        // Called before any test reads the rows, so the first rows() call sees both groups and
        // their contacts.
        list.refresh();
    }

    /**
     * Joins the items into one space-separated line: an EntryTable as [name], a ContactEntry as
     * its display name, and anything else cast to String, such as the pending request row.
     * Example: "[Friends] Bob Dave [Work] Carol".
     */
    private String rows() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.items.size(); i++) {
            Object o = list.items.elementAt(i);
            b.append(o instanceof EntryTable ? "[" + ((EntryTable) o).getName() + "]"
                    : o instanceof ContactEntry ? ((ContactEntry) o).getDisplayName() : (String) o);
            b.append(' ');
        }
        return b.toString().trim();
    }

    /**
     * A presence update carrying only an id and a type, with the other fields null; as the
     * presence test checks, type 1 turns the contact online and 0 turns it offline.
     */
    private static ContactEntry card(String id, int type) {
        return new ContactEntry(null, id, null, type, null);
    }

    @Test
    public void bothGroupsAndTheirContactsAreListed() {
        assertEquals(2, list.getNames().size());
        assertEquals("[Friends] Bob Dave [Work] Carol", rows());
        assertEquals("wv:work/alice@msn", list.getGroupName("carol@msn"));
        assertSame(work, list.findContact("carol@msn").parent);
        assertFalse(list.findContact("carol@msn").online);
        // describe() gives (online/total): Work has one contact and none online, so the result is
        // (0/1).
        assertEquals("(0/1)", work.describe());
    }

    @Test
    public void presenceChangeTurnsTheContactOnlineAndMovesItUp() {
        // Clears the flag first, so the assertion below proves that updatePresence set it.
        list.resetLoaded();
        list.updatePresence(card("dave@msn", 1));
        // the screen picks the change up on its next paint
        assertTrue(list.loaded);
        list.reload();
        ContactEntry dave = list.findContact("dave@msn");
        assertTrue(dave.online);
        assertEquals(1, dave.type);
        assertEquals("(1/2)", friends.describe());
        // Dave is now online and is listed ahead of Bob within Friends, and Friends counts (1/2).
        assertEquals("[Friends] Dave Bob [Work] Carol", rows());

        list.updatePresence(card("dave@msn", 0));
        list.reload();
        assertFalse(list.findContact("dave@msn").online);
        assertEquals("(0/2)", friends.describe());
    }

    @Test
    public void collapsingAGroupHidesItsContacts() {
        // Item 0 is the Friends group row; toggling it once collapses the group and toggling it
        // again expands it.
        list.toggleItem(list.getItem(0));
        assertEquals("[Friends] [Work] Carol", rows());
        list.toggleItem(list.getItem(0));
        assertEquals("[Friends] Bob Dave [Work] Carol", rows());
    }

    @Test
    public void typingNarrowsTheListAndClearRestoresIt() {
        // The state is saved before filtering, so restoreState can bring the earlier view back
        // once the filter is cleared.
        int[] state = list.saveState();
        list.filter = "ca";
        list.rebuild();
        assertEquals("[Work] Carol", rows());
        // Index 1 is Carol, just after the Work header at index 0.
        assertEquals(1, list.firstMatchIndex());

        list.filter = "zz";
        list.rebuild();
        // A filter with no matching contact leaves no rows at all, not even the group headers.
        assertEquals(0, list.items.size());

        list.filter = "";
        list.restoreState(state);
        list.refresh();
        assertEquals("[Friends] Bob Dave [Work] Carol", rows());
    }

    @Test
    public void aConversationGoesIntoTheConversationsGroup() {
        // With a null name and timestamp 42, this entry goes into a Conversations group listed
        // first. It is separate from the contact carol in Work, as the getGroupName check below
        // shows.
        list.addEntry("carol@msn", null, 42L);
        list.refresh();
        assertEquals("[Conversations] Carol [Friends] Bob Dave [Work] Carol", rows());
        assertEquals(42L, list.findEntry("carol@msn").timestamp);
        // the conversation entry is not the contact on the list
        assertEquals("wv:work/alice@msn", list.getGroupName("carol@msn"));
        list.removeEntry("carol@msn");
        list.refresh();
        assertEquals("[Friends] Bob Dave [Work] Carol", rows());
    }

    /** The controller takes a contact off a group after the server remove request (AppContext2.storeValue). */
    @Test
    public void removedContactLeavesItsGroup() {
        // Passing dave's own group id takes him off that group. Carol stays in Work, and the list
        // is marked unsaved.
        list.setGroup("dave@msn", "wv:friends/alice@msn");
        list.refresh();
        assertEquals("[Friends] Bob [Work] Carol", rows());
        assertNull(list.findContact("dave@msn"));
        assertSame(work, list.findContact("carol@msn").parent);
        assertFalse(list.saved);
    }

    /** A pending request row (AppContext2.postStatus) is listed until it is answered. */
    @Test
    public void pendingRequestRowComesAndGoes() {
        // The text becomes a row under the pending group, which rows() prints as [Conversations];
        // removeFromGroup with pendingGroup takes it away again.
        list.put(ContactGroups.statusKey, "Request - eve@msn");
        list.refresh();
        assertEquals("[Conversations] Request - eve@msn [Friends] Bob Dave [Work] Carol", rows());
        list.removeFromGroup(ContactGroups.pendingGroup, "Request - eve@msn");
        list.refresh();
        assertEquals("[Friends] Bob Dave [Work] Carol", rows());
    }
}
