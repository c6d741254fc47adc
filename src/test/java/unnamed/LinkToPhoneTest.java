package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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

/**
 * Linking a contact to an entry of the phone book and calling it (issue 15), with the MIDlet
 * running in a headless MicroEmulator as in MessengerStartTest: the stand-in phone book
 * (stubs/device PIM) has Anna Berg (two numbers), Carlos (one) and Dora Lind (none); the
 * emulator's platformRequest records what the MIDlet dials. The contact list is the gta
 * account's, opened for a signed-in user with the contacts put on it as the roster reply would.
 * The MIDlet's classes live in the emulator's class loader, so they are reached by reflection
 * (fields) and method handles (methods; see MessengerStartTest).
 */
public class LinkToPhoneTest {

    private static final List<String> dialled = new ArrayList<String>();
    private static Common emulator;
    private static ClassLoader cl;
    private Object ctl;

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (System.getProperty("fileconn.dir.photos") == null) {
            System.setProperty("fileconn.dir.photos", System.getProperty("java.io.tmpdir"));
        }
        System.setProperty("java.awt.headless", "true");
        File classes = new File(LinkToPhoneTest.class.getClassLoader().getResource("lang.xx").toURI()).getParentFile();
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
            public boolean platformRequest(String url) {
                synchronized (dialled) {
                    dialled.add(url);
                }
                return false;
            }
        };
        emulator = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--appclasspath");
        args.add(classes.getAbsolutePath());
        args.add("com.oz.mobile.libraries.application.Messenger");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start(null);
    }

    /** Starts the MIDlet (again) and waits for its service grid. */
    private static void start(Object previous) throws Exception {
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 20000;
        while ((MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == previous)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        cl = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field code = type("BaseCanvas").getField("code");
        Object screen = null;
        while (System.currentTimeMillis() < end) {
            screen = call(type("Dispatcher"), "getScreen");
            if (screen != null && code.getInt(screen) == 1009) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the service grid was not shown");
    }

    @Before
    public void controller() throws Exception {
        ctl = call(type("AppContext2"), "getInstance");
        synchronized (dialled) {
            dialled.clear();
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
        command("CommandSet", "linkCommand", phoneBook);
        assertEquals("1034 Anna Berg is linked to a phone book contact.", popup());

        answer("Left");
        assertTwoNumbersOfferedAndTheSecondDialled();

        // the link is kept: Call goes straight to the numbers, also after the MIDlet is started again
        list = contactList("bob@gta", "Bob");
        command("CommandSet", "callCommand", list);
        assertTwoNumbersOfferedAndTheSecondDialled();

        start(MIDletBridge.getCurrentMIDlet());
        controller();
        assertNotSame(list, contactList("bob@gta", "Bob"));
        command("CommandSet", "callCommand", get(ctl, "chatList"));
        assertTwoNumbersOfferedAndTheSecondDialled();
    }

    private void assertTwoNumbersOfferedAndTheSecondDialled() throws Exception {
        assertEquals("none", popup());
        Object numbers = get(ctl, "choiceList");
        assertSame(numbers, current());
        assertEquals("[+49 170 123-4567, 030 555 01 01]", items(numbers));
        set(numbers, "selectedIndex", Integer.valueOf(1));
        command("CommandSet", "actionCommand", numbers);
        assertEquals("[tel:0305550101]", dialled.toString());
        dialled.clear();
    }

    @Test
    public void aLinkMadeInTheStoreIsDialledAndUnlinkRemovesIt() throws Exception {
        Object list = contactList("carol@gta", "Carol");
        Object store = call(type("LinkStore"), "getInstance");
        Vector phoneBook = (Vector) call(store, "loadContacts", Boolean.FALSE);
        Object carlos = phoneBook.elementAt(1);
        assertEquals("Carlos", call(carlos, "getDisplayText"));
        call(store, "put", "carol@gta", carlos);

        command("CommandSet", "callCommand", list);
        assertEquals("[tel:0171222333]", dialled.toString());

        // Unlink from the contact's details (the details screen as the contact-info reply shows it)
        Object entry = get(ctl, "statusView");
        call(ctl, "showContactDetails", entry, call(ctl, "buildContactRow", entry), null);
        Object details = get(ctl, "backTarget");
        command("CommandSet", "historyClearCommand", details);
        assertTrue(popup().startsWith("1037 "));
        answer("Left");
        assertNull(call(call(type("LinkStore"), "reinit"), "getEntryAttributes", "carol@gta"));

        command("CommandSet", "callCommand", contactList("carol@gta", "Carol"));
        assertEquals("1035 Link Carol to a phone book contact?", popup());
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
        assertEquals("[]", dialled.toString());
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
        call(call(type("Splash"), "getInstance"), "fire" + key + "Command");
    }

    /** The popup that is up: its state and text, or "none". */
    private static String popup() throws Exception {
        Class<?> splash = type("Splash");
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
            b.append(i == 0 ? "" : ", ").append(call(list, "getItemText", Integer.valueOf(i)));
        }
        return b.append("]").toString();
    }

    // ---- reflection into the MIDlet's class loader ----

    private static Class<?> type(String name) throws Exception {
        return cl.loadClass(name.indexOf('.') < 0 ? "unnamed." + name : name);
    }

    private static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o instanceof Class ? null : o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o instanceof Class ? null : o, value);
    }

    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args)
                                : h.bindTo(o).invokeWithArguments(args);
                    } catch (Exception e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new Error(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
