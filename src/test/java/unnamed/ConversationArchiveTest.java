package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.oz.mobile.libraries.application.Messenger;

/**
 * The conversation archive (store TS_IM_ARCHIVE) on the running MIDlet (headless MicroEmulator,
 * memory RMS, MIDlet classes in the system class loader): a chat of the msn account filled the
 * way the receive and send paths fill it, saved under the prefilled name from form 1034, listed
 * in 1036 and shown in 1035; the replace, rename and delete paths with their popups.
 */
public class ConversationArchiveTest {

    private static AppContext2 app;
    private Contact account;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Port 0 leaves the JAD's server address as it is. The archive is local and needs no
        // server.
        ImSession.open(0);
        app = AppContext2.getInstance();
        assertNotNull("the controller did not start", app);
    }

    /** The msn account with bob on its roster and a chat of three lines with him, as after login. */
    @Before
    public void chatWithBob() throws Exception {
        // Every test starts from an empty archive, so counts such as 0 and "only one" hold
        // whatever ran before.
        clearArchive();
        account = app.findAccount("msn");
        // Own lines are labelled with this id, as the viewer text checked in the first test shows.
        account.userId = "alice@msn";
        ContactGroups roster = account.getMessageList(true);
        // The app is static for the class, so the roster keeps bob between tests. Adding him only
        // when absent keeps one entry.
        if (roster.findEntry("bob@msn") == null) {
            roster.addGroup("wv:friends/alice@msn").addEntry("bob@msn", "Bob", 0);
        }
        ConversationStore chats = account.getConnection();
        set("currentAccount", account);
        set("contactStore", roster);
        set("activeSession", chats);
        // Clearing makes the chat exactly these three lines, in this order.
        chats.clear();
        ChatTranscript chat = chats.selectConversation("bob@msn");
        chats.addMessage("bob@msn", "hello alice", true);       // the receive path
        chats.sendMarker("hi bob", false);                      // an own line
        chats.addMessage("bob@msn", "bye", true);
        assertTrue(chat.entries.size() > 0);
    }

    @Test
    public void saveWithThePrefilledNameThenViewItBack() throws Exception {
        // an empty name is refused with the code's notice and nothing is stored
        call("showChatForm", new Class[] { String.class, boolean.class }, new Object[] { "bob@msn", Boolean.TRUE });
        ((InputField) get("dialog")).setText("  ");
        ((ItemMenuScreen) get("alertForm")).select();
        // A blank name shows text 398 as a notice and stores nothing.
        assertEquals(app.stringTable.getString(398), get(Splash.getInstance(), "text"));
        assertEquals(0, archiveList().length);

        String name = saveChat();
        // The prefilled name is bob_, then a three-letter month, two-digit day, four-digit year,
        // and the time with seconds.
        assertTrue(name, name.matches("bob_[A-Z][a-z][a-z]-\\d\\d-\\d{4}_\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(name, only(archiveList()));   // read back from the store
        viewSelected();
        MessagePanel viewer = (MessagePanel) get("messagePanel");
        assertEquals(1035, viewer.code);
        assertEquals("[bob@msn: hello alice, alice@msn: hi bob, bob@msn: bye]", viewer.lines.toString());
        // its right soft key goes back to the list
        viewer.softRight();
        assertSame(get("archiveList"), app.navigator.currentTarget);
    }

    @Test
    public void savingUnderAnExistingNameAsksAndReplaces() throws Exception {
        String name = saveChat();
        // A fourth line, so the replaced record can be told from the first one.
        account.getConnection().addMessage("bob@msn", "one more", true);
        // The "saved" notice from the first save is still up and must be closed before the form
        // opens.
        dismissNotice();
        call("showChatForm", new Class[] { String.class, boolean.class }, new Object[] { "bob@msn", Boolean.TRUE });
        ((InputField) get("dialog")).setText(name);   // the same name again, a second later or not
        ((ItemMenuScreen) get("alertForm")).select();
        // State 1057 is the replace question. The save waits on it instead of storing a second
        // record.
        assertEquals(1057, Splash.getInstance().state);
        assertEquals("the replace question's left key", app.stringTable.getString(592),
                ((MenuCommand) get(Splash.getInstance(), "softKeyLeft")).getLabel());
        answerPopup();
        // Replacing keeps a single entry under the same name.
        assertEquals(name, only(archiveList()));
        viewSelected();
        Vector lines = ((MessagePanel) get("messagePanel")).lines;
        assertTrue(lines.toString(), ((String) lines.lastElement()).endsWith("one more"));
    }

    @Test
    public void theEmptyArchivesTextStartsBelowItsTitle() throws Exception {
        // Zero because chatWithBob cleared the store.
        assertEquals(0, archiveList().length);
        ImageListMenu list = (ImageListMenu) get("archiveList");
        assertEquals(app.stringTable.getString(438), list.emptyText);
        // the text is drawn at the list's top offset, the title bar over the first headerHeight pixels
        assertTrue("the text is drawn over the title", list.topOffset > 0 && list.topOffset >= BaseCanvas.headerHeight);
    }

    @Test
    public void renameChangesTheNameInTheList() throws Exception {
        saveChat();
        // Opening the list creates the archiveList object that the rename command is given.
        archiveList();
        app.onCommand(CommandSet.renameCommand, get("archiveList"));
        ItemMenuScreen form = (ItemMenuScreen) get("alertForm");
        ((InputField) get("dialog")).setText("talk with bob");
        form.select();
        assertEquals("talk with bob", only(archiveList()));
    }

    @Test
    public void deleteAsksThenRemovesTheConversation() throws Exception {
        saveChat();
        archiveList();
        app.onCommand(Resources.menuCommand, get("archiveList"));   // Options: view, delete, rename
        Vector menu = (Vector) get(CommandMenu.getInstance(), "commands");
        assertTrue(menu.contains(CommandSet.archiveCommand) && menu.contains(CommandSet.renameCommand));
        assertTrue(menu.contains(CommandSet.deleteCommand));
        app.onCommand(CommandSet.deleteCommand, get("archiveList"));
        // Delete asks first with popup 1030. Nothing is removed until the answer.
        assertEquals(1030, Splash.getInstance().state);
        answerPopup();
        assertEquals(0, archiveList().length);
        // Opening with create true cannot fail on a missing store, so this checks the record count
        // rather than whether the store exists.
        RecordStore rs = RecordStore.openRecordStore("TS_IM_ARCHIVE", true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        assertEquals(0, n);
    }

    /** Options → Save on the chat: form 1034 with the prefilled name, then its Save command. */
    private String saveChat() throws Exception {
        dismissNotice();
        call("showChatForm", new Class[] { String.class, boolean.class }, new Object[] { "bob@msn", Boolean.TRUE });
        String name = ((InputField) get("dialog")).getText();
        ((ItemMenuScreen) get("alertForm")).select();
        return name;
    }

    /** A notice (state 200, e.g. "saved") is closed with its OK key before the next step. */
    private void dismissNotice() throws Exception {
        // Only notice state 200 is closed. Any other popup stays up so the caller's assertions can
        // see it.
        if (Splash.isActive() && Splash.getInstance().state == 200) {
            answerPopup();
        }
    }

    /** The archive list (as opened from the account's Options), read back from the store. */
    private String[] archiveList() throws Exception {
        // Nulling both fields makes openContactList rebuild the list from the store instead of
        // reusing the last one. Column 0 of each entry is the name.
        dismissNotice();
        set("archiveEntries", null);
        set("archiveList", null);
        call("openContactList", new Class[0], new Object[0]);
        String[][] entries = (String[][]) get("archiveEntries");
        String[] names = new String[entries.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries[i][0];
        }
        return names;
    }

    private void viewSelected() throws Exception {
        ((ImageListMenu) get("archiveList")).select();
    }

    /** The popup's left soft key, as Splash sends it to its listener. */
    private void answerPopup() throws Exception {
        // The left key is the answer that goes ahead: replace, delete, or OK on a notice.
        Messenger.getInstance().onCommand((MenuCommand) get(Splash.getInstance(), "softKeyLeft"), Splash.getInstance());
    }

    private static String only(String[] names) {
        // On failure, the message lists every name found.
        assertEquals(java.util.Arrays.asList(names).toString(), 1, names.length);
        return names[0];
    }

    private static void clearArchive() throws Exception {
        try {
            // No store exists when nothing has been saved yet, so the exception is ignored.
            RecordStore.deleteRecordStore("TS_IM_ARCHIVE");
        } catch (Exception e) {
        }
    }

    private static Object get(Object o, String name) throws Exception {
        return ImSession.get(o, name);
    }

    private static Object get(String name) throws Exception {
        return ImSession.get(app, name);
    }

    private static void set(String name, Object value) throws Exception {
        ImSession.set(app, name, value);
    }

    private static Object call(String name, Class[] types, Object[] args) throws Exception {
        return ImSession.callTyped(app, name, types, args);
    }
}
