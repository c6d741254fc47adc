package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.AfterClass;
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

import standin.StandInServer;

/**
 * Managing contacts (issue 14) from the contact list of a signed-in msn account, against the
 * stand-in IM server: the MIDlet runs in a headless MicroEmulator with the JAD pointing msn at the
 * server, alice signs in, and the controller's handlers get the commands the screens send (add
 * form 1004, remove alerts 1005/1022, block alert 1008). Project classes live in the emulator's
 * MIDlet class loader, so they are reached by reflection (private methods through method handles).
 */
public class ContactManagementTest {

    private static final long WAIT_MS = 20000;
    private static StandInServer server;
    private static ClassLoader cl;
    private static Object controller;
    private static Object account;

    @BeforeClass
    public static void signInAlice() throws Throwable {
        server = new StandInServer("alice=pa\nbob=pb\ncarol=pc\ndave=pd\nerin=pe\n"
                + "alice.list.Friends=bob@msn:Bob,dave@msn\nbob.list.Friends=alice@msn\n", false);
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        File classes = new File(ContactManagementTest.class.getClassLoader().getResource("lang.xx").toURI()).getParentFile();
        File jad = new File(classes.getParentFile().getParentFile(), "src/main/jad/messenger.jad");
        File testJad = File.createTempFile("messenger", ".jad");
        testJad.deleteOnExit();
        String text = new String(Files.readAllBytes(jad.toPath()), "UTF-8").replace("127.0.0.1:8080", "127.0.0.1:" + server.httpPort());
        FileOutputStream out = new FileOutputStream(testJad);
        out.write(text.getBytes("UTF-8"));
        out.close();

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
        args.add("--appclasspath");
        args.add(classes.getAbsolutePath());
        args.add("com.oz.mobile.libraries.application.Messenger");
        args.add("--propertiesjad");
        args.add(testJad.getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);

        waitFor("the MIDlet did not start", new Check() {
            public Object value() { return MIDletBridge.getCurrentMIDlet(); }
        });
        cl = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        final Class<?> type = cl.loadClass("unnamed.AppContext2");
        controller = waitFor("no controller", new Check() {
            public Object value() throws Throwable {
                Object c = staticField(type, "instance");
                return c != null && get(c, "contacts") != null && ((Vector) get(c, "contacts")).size() > 0 ? c : null;
            }
        });
        account = waitFor("no msn account (MSN_PROV_URL)", new Check() {
            public Object value() throws Throwable { return call(controller, "findAccount", "msn"); }
        });
        Object sender = waitFor("no request dispatcher", new Check() {
            public Object value() throws Throwable { return get(controller, "messageSender"); }
        });
        call(sender, "beginLogin", "alice", "pa".getBytes("UTF-8"), account);
        waitFor("alice's lists did not arrive", new Check() {
            public Object value() throws Throwable {
                return ((Number) get(account, "statusCode")).intValue() >= 9 && contact("dave@msn") != null ? "" : null;
            }
        });
        // the msn domain picker the login form builds (appendDomainIfMissing reads it)
        call(controller, "addMsnDomainField", new Object[] {null, null});
        call(controller, "openContact", account);
        waitFor("the contact list did not open", new Check() {
            public Object value() throws Throwable {
                return get(controller, "chatList") != null && get(controller, "contactStore") != null ? "" : null;
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void addingIntoANewGroupCreatesTheGroupAndTheContactOnBothSides() throws Throwable {
        openAddForm();
        // msn: the group is a text field; a name no list has makes the form ask for the group first (1032)
        Object groupField = get(controller, "pendingInput");
        call(groupField, "setText", "Pals");
        call(get(controller, "customInput"), "setText", "carol@msn");
        submitAddForm();

        waitFor("carol is not in the new server list Pals", new Check() {
            public Object value() { return "carol@msn".equals(server.members("msn", "alice", "Pals")) ? "" : null; }
        });
        Object entry = contact("carol@msn");
        assertNotNull("carol is not on the contact list", entry);
        Object group = get(entry, "parent");
        assertEquals("Pals", call(group, "getName"));
        assertTrue("the group Pals is not a row of the list", rows().contains(group));
    }

    @Test
    public void addingAListedIdOrNoIdShowsTheCodesMessages() throws Throwable {
        openAddForm();
        // msn: the group field shows the default list's name
        assertEquals("Friends", call(get(controller, "pendingInput"), "getText"));
        call(get(controller, "customInput"), "setText", "bob@msn");
        submitAddForm();
        String duplicate = (String) call(controller, "getLocalizedString", 88, account);
        duplicate = (String) staticCall("unnamed.ResourceLoader", "replaceAll", duplicate, "%U", "bob@msn");
        assertEquals(duplicate, alertText());
        closeAlert();

        call(get(controller, "customInput"), "setText", "");
        submitAddForm();
        assertEquals(call(get(controller, "stringTable"), "getValue", 346), alertText());
        closeAlert();
        send(resources("backCommand"), get(controller, "backScreen"));
    }

    @Test
    public void blockingMakesAliceOfflineToBobAndUnblockingRestoresIt() throws Throwable {
        assertTrue(server.seenOnline("msn", "bob", "alice"));
        select(contact("bob@msn"));
        send(commandSet("addNicknameCommand"), get(controller, "chatList"));
        assertEquals(1008, get(splash(), "state"));
        answer(true, resources("yesCommand"));
        waitFor("the server did not block bob", new Check() {
            public Object value() { return server.seenOnline("msn", "bob", "alice") ? null : ""; }
        });
        assertEquals(Boolean.TRUE, get(contact("bob@msn"), "selected"));

        select(contact("bob@msn"));
        send(commandSet("clearNicknameCommand"), get(controller, "chatList"));
        assertEquals(1009, get(splash(), "state"));
        answer(true, resources("yesCommand"));
        waitFor("the server did not unblock bob", new Check() {
            public Object value() { return server.seenOnline("msn", "bob", "alice") ? "" : null; }
        });
        assertEquals(Boolean.FALSE, get(contact("bob@msn"), "selected"));
    }

    @Test
    public void removingTakesTheContactOffTheServerList() throws Throwable {
        assertTrue(("," + server.members("msn", "alice", "Friends") + ",").contains(",dave@msn,"));
        // the contact's Options menu offers Remove (ContactListScreen.openItem)
        assertTrue("no Remove in the contact's menu", contactMenu(contact("dave@msn")).contains(commandSet("removeContactCommand")));
        select(contact("dave@msn"));
        send(commandSet("removeContactCommand"), get(controller, "chatList"));
        assertEquals(1005, get(splash(), "state"));
        // the popup's own command (Remove), then No to "also block?" (msn asks, alert 1022)
        answer(true, commandSet("removeContactCommand"));
        assertEquals(1022, get(splash(), "state"));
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
        send(commandSet("renameCommand"), get(controller, "chatList"));
        Object field = get(controller, "statusField");
        assertEquals("Bob", call(field, "getText"));
        call(field, "setText", "Bobby");
        send(resources("okCommand"), get(controller, "aboutForm"));
        waitFor("the server still has the old nickname", new Check() {
            public Object value() { return "Bobby".equals(server.nickname("msn", "alice", "bob@msn")) ? "" : null; }
        });
        assertEquals("Bobby", call(contact("bob@msn"), "getDisplayName"));
    }

    @Test
    public void aNewGroupCanBeCreatedAndTheEmptyGroupDeleted() throws Throwable {
        call(controller, "buildMoreMenu");
        call(call(get(controller, "menuMore"), "getItem", 0), "setText", "Empty");
        send(resources("okCommand"), get(controller, "menuMore"));
        waitFor("the server has no list Empty", new Check() {
            public Object value() { return server.members("msn", "alice", "Empty"); }
        });
        Object group = call(get(controller, "contactStore"), "getGroup", "Empty");
        assertNotNull("the group Empty is not on the contact list", group);

        select(group);
        send(commandSet("removeGroupCommand"), get(controller, "chatList"));
        assertEquals(1006, get(splash(), "state"));
        answer(true, commandSet("removeGroupCommand"));
        waitFor("the server still has the list Empty", new Check() {
            public Object value() { return server.members("msn", "alice", "Empty") == null ? "" : null; }
        });
        waitFor("the group Empty is still on the contact list", new Check() {
            public Object value() throws Throwable { return call(get(controller, "contactStore"), "getGroup", "Empty") == null ? "" : null; }
        });
    }

    @Test
    public void allowingSomeoneWhoAddedYouAddsThemBackIntoTheDefaultList() throws Throwable {
        // an authorisation request (PresenceAuth-Request) from erin, as MessageDispatcher hands it over
        Object task = staticCall("unnamed.MessengerService", "createTaskOfType", 1049, get(account, "maxEntries"), account);
        set(task, "target", "erin@msn");
        set(task, "contactAddress", "wv:erin@msn");
        call(controller, "showMessageMenu", "erin@msn", task);
        Object form = get(controller, "cacheForm");
        assertNotNull("the someone-added-you form (1003) was not built", form);
        assertEquals(1003, get(form, "code"));
        assertEquals(Boolean.TRUE, get(get(controller, "friendToggleC"), "checked"));   // add back
        assertEquals(Boolean.FALSE, get(get(controller, "closeButton"), "checked"));    // block
        send(resources("okCommand"), form);
        waitFor("erin is not on alice's default server list", new Check() {
            public Object value() { return ("," + server.members("msn", "alice", "Friends") + ",").contains(",erin@msn,") ? "" : null; }
        });
        assertNotNull("erin is not on the contact list", contact("erin@msn"));
        assertNull("the form stays open", get(controller, "cacheForm"));
    }

    @Test
    public void theContactMenuOffersBlockOrUnblockByTheBlockedFlag() throws Throwable {
        Object bob = contact("bob@msn");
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
        select(entry);
        call(get(controller, "chatList"), "openItem", entry);
        Object menu = staticField(cl.loadClass("unnamed.BaseCanvas"), "commandMenu");
        Vector sub = (Vector) ((java.util.Hashtable) get(menu, "subMenus")).get(commandSet("contactCommand"));
        return sub == null ? new Vector() : sub;
    }

    private static void openAddForm() throws Throwable {
        select(contact("bob@msn"));
        callTyped(controller, "saveSetting", new Object[] {null, null}, String.class, String.class);
        assertNotNull("the add form was not built", get(controller, "backScreen"));
        assertEquals(commandSet("addCommand"), get(get(controller, "backScreen"), "leftCommand"));
    }

    private static Object splash() throws Throwable {
        return staticCall("unnamed.Splash", "getInstance");
    }

    private static String alertText() throws Throwable {
        return (String) get(splash(), "text");
    }

    private static void closeAlert() throws Throwable {
        answer(true, resources("okCommand"));
    }

    /** Presses the popup's left (or right) soft key after checking it carries the expected command. */
    private static void answer(boolean left, Object expected) throws Throwable {
        assertEquals(expected, get(splash(), left ? "softKeyLeft" : "softKeyRight"));
        call(splash(), left ? "fireLeftCommand" : "fireRightCommand");
    }

    /** A command as a screen sends it: AppContext2.onCommand picks the handler by the screen's id. */
    private static void send(Object command, Object screen) throws Throwable {
        callTyped(controller, "onCommand", new Object[] {command, screen},
                cl.loadClass("javax.microedition.lcdui.Command"), Object.class);
    }

    /** The add form's left soft key (Add), as the form sends it. */
    private static void submitAddForm() throws Throwable {
        Object form = get(controller, "backScreen");
        send(get(form, "leftCommand"), form);
    }

    private static Vector rows() throws Throwable {
        return (Vector) get(get(controller, "contactStore"), "items");
    }

    private static Object contact(String id) throws Throwable {
        Object list = call(account, "getMessageList", Boolean.FALSE);
        return call(list, "findContact", id);
    }

    /** Puts the contact list's cursor on the row of the entry (rows are built again first). */
    private static void select(Object entry) throws Throwable {
        Object list = get(controller, "contactStore");
        call(list, "rebuild");
        int row = ((Vector) get(list, "items")).indexOf(entry);
        assertTrue("the entry is not a row of the contact list", row >= 0);
        set(get(controller, "chatList"), "selectedIndex", row);
    }

    private static Object commandSet(String name) throws Throwable {
        return staticField(cl.loadClass("unnamed.CommandSet"), name);
    }

    private static Object resources(String name) throws Throwable {
        return staticField(cl.loadClass("unnamed.Resources"), name);
    }

    // --- reflection across the MIDlet class loader

    /** A condition polled by waitFor: null until it holds. */
    private interface Check {
        Object value() throws Throwable;
    }

    private static Object waitFor(String failure, Check condition) throws Throwable {
        long end = System.currentTimeMillis() + WAIT_MS;
        Object value = null;
        while ((value = condition.value()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNotNull(failure, value);
        return value;
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    private static Object get(Object target, String name) throws Throwable {
        return field(target.getClass(), name).get(target);
    }

    private static void set(Object target, String name, Object value) throws Throwable {
        field(target.getClass(), name).set(target, value);
    }

    private static Object staticField(Class<?> type, String name) throws Throwable {
        return field(type, name).get(null);
    }

    private static Object staticCall(String type, String name, Object... args) throws Throwable {
        return invoke(null, cl.loadClass(type), name, args, null);
    }

    private static Object call(Object target, String name, Object... args) throws Throwable {
        return invoke(target, target.getClass(), name, args, null);
    }

    private static Object callTyped(Object target, String name, Object[] args, Class<?>... types) throws Throwable {
        return invoke(target, target.getClass(), name, args, types);
    }

    /** Finds the method by name and argument count (and types, when given) in the class or its superclasses. */
    private static Object invoke(Object target, Class<?> type, String name, Object[] args, Class<?>[] types) throws Throwable {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
                    continue;
                }
                Class<?>[] p = m.getParameterTypes();
                boolean fits = true;
                for (int i = 0; i < p.length && fits; i++) {
                    if (types != null) {
                        fits = p[i] == types[i];
                    } else if (args[i] != null) {
                        fits = p[i].isPrimitive() ? boxOf(p[i]).isInstance(args[i]) : p[i].isInstance(args[i]);
                    }
                }
                if (!fits) {
                    continue;
                }
                m.setAccessible(true);
                List<Object> all = new ArrayList<Object>();
                if (target != null) {
                    all.add(target);
                }
                for (Object a : args) {
                    all.add(a);
                }
                return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Class<?> boxOf(Class<?> primitive) {
        if (primitive == int.class) {
            return Integer.class;
        }
        if (primitive == boolean.class) {
            return Boolean.class;
        }
        if (primitive == long.class) {
            return Long.class;
        }
        if (primitive == byte.class) {
            return Byte.class;
        }
        return Object.class;
    }
}
