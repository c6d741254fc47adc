package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.oz.mobile.libraries.application.Messenger;

/**
 * The conversation archive (store TS_IM_ARCHIVE) on the running MIDlet (headless MicroEmulator,
 * memory RMS, MIDlet classes in the system class loader): a chat of the msn account filled the
 * way the receive and send paths fill it, saved under the prefilled name from form 1034, listed
 * in 1036 and shown in 1035; the replace, rename and delete paths with their popups.
 */
public class ConversationArchiveTest {

    private static final long WAIT_MS = 20000;
    private static AppContext2 app;
    private Contact account;

    @BeforeClass
    public static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        URL lang = ConversationArchiveTest.class.getClassLoader().getResource("lang.xx");
        File classes = new File(lang.toURI()).getParentFile();
        File jad = new File(classes.getParentFile().getParentFile(), "src/main/jad/messenger.jad");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--usesystemclassloader");
        args.add("com.oz.mobile.libraries.application.Messenger");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            BaseCanvas screen = Dispatcher.getScreen();
            if (screen != null && screen.code == 1009) {
                break;
            }
            Thread.sleep(100);
        }
        app = AppContext2.getInstance();
        assertNotNull("the controller did not start", app);
    }

    /** The msn account with bob on its roster and a chat of three lines with him, as after login. */
    @Before
    public void chatWithBob() throws Exception {
        clearArchive();
        account = app.findAccount("msn");
        account.userId = "alice@msn";
        ContactGroups roster = account.getMessageList(true);
        if (roster.findEntry("bob@msn") == null) {
            roster.addGroup("wv:friends/alice@msn").addEntry("bob@msn", "Bob", 0);
        }
        ConversationStore chats = account.getConnection();
        set("currentAccount", account);
        set("contactStore", roster);
        set("activeSession", chats);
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
        assertEquals(app.stringTable.getString(398), get(Splash.getInstance(), "text"));
        assertEquals(0, archiveList().length);

        String name = saveChat();
        assertTrue(name, name.matches("bob_[A-Z][a-z][a-z]-\\d\\d-\\d{4}_\\d\\d:\\d\\d:\\d\\d"));
        assertEquals(name, only(archiveList()));   // read back from the store
        viewSelected();
        MessagePanel viewer = (MessagePanel) get("connection");
        assertEquals(1035, viewer.code);
        assertEquals("[bob@msn: hello alice, alice@msn: hi bob, bob@msn: bye]", viewer.lines.toString());
        // its right soft key goes back to the list
        viewer.softRight();
        assertSame(get("groupList"), app.navigator.currentTarget);
    }

    @Test
    public void savingUnderAnExistingNameAsksAndReplaces() throws Exception {
        String name = saveChat();
        account.getConnection().addMessage("bob@msn", "one more", true);
        dismissNotice();
        call("showChatForm", new Class[] { String.class, boolean.class }, new Object[] { "bob@msn", Boolean.TRUE });
        ((InputField) get("dialog")).setText(name);   // the same name again, a second later or not
        ((ItemMenuScreen) get("alertForm")).select();
        assertEquals(1057, Splash.getInstance().state);
        answerPopup();
        assertEquals(name, only(archiveList()));
        viewSelected();
        Vector lines = ((MessagePanel) get("connection")).lines;
        assertTrue(lines.toString(), ((String) lines.lastElement()).endsWith("one more"));
    }

    @Test
    public void renameChangesTheNameInTheList() throws Exception {
        saveChat();
        archiveList();
        app.onCommand(CommandSet.renameCommand, get("groupList"));
        ItemMenuScreen form = (ItemMenuScreen) get("alertForm");
        ((InputField) get("dialog")).setText("talk with bob");
        form.select();
        assertEquals("talk with bob", only(archiveList()));
    }

    @Test
    public void deleteAsksThenRemovesTheConversation() throws Exception {
        saveChat();
        archiveList();
        app.onCommand(Resources.menuCommand, get("groupList"));   // Options: view, delete, rename
        Vector menu = (Vector) get(CommandMenu.getInstance(), "commands");
        assertTrue(menu.contains(CommandSet.archiveCommand) && menu.contains(CommandSet.renameCommand));
        assertTrue(menu.contains(CommandSet.deleteCommand));
        app.onCommand(CommandSet.deleteCommand, get("groupList"));
        assertEquals(1030, Splash.getInstance().state);
        answerPopup();
        assertEquals(0, archiveList().length);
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
        if (Splash.isActive() && Splash.getInstance().state == 200) {
            answerPopup();
        }
    }

    /** The archive list (as opened from the account's Options), read back from the store. */
    private String[] archiveList() throws Exception {
        dismissNotice();
        set("archiveEntries", null);
        set("groupList", null);
        call("openContactList", new Class[0], new Object[0]);
        String[][] entries = (String[][]) get("archiveEntries");
        String[] names = new String[entries.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = entries[i][0];
        }
        return names;
    }

    private void viewSelected() throws Exception {
        ((ImageListMenu) get("groupList")).select();
    }

    /** The popup's left soft key, as Splash sends it to its listener. */
    private void answerPopup() throws Exception {
        Field left = Splash.class.getDeclaredField("softKeyLeft");
        left.setAccessible(true);
        Messenger.getInstance().onCommand((MenuCommand) left.get(Splash.getInstance()), Splash.getInstance());
    }

    private static String only(String[] names) {
        assertEquals(java.util.Arrays.asList(names).toString(), 1, names.length);
        return names[0];
    }

    private static void clearArchive() throws Exception {
        try {
            RecordStore.deleteRecordStore("TS_IM_ARCHIVE");
        } catch (Exception e) {
        }
    }

    private static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object get(String name) throws Exception {
        Field f = AppContext2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(app);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = AppContext2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(app, value);
    }

    private static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = AppContext2.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(app, args);
    }
}
