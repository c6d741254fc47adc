/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim.PIM), which MicroEmulator's jars don't
 * have. It holds one phone book, "Contacts", in memory, filled with a few entries of its own (as
 * a phone's contacts application would have them): one with two numbers, one with one, one with
 * none. More can be added with ContactList.addContact. Only the members the project calls.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;
    private final ContactList contacts = new ContactList("Contacts");

    private PIM() {
        contacts.addContact(entry("pb-1", Contact.NAME, null, new String[] {"Berg", "Anna", null, null, null},
                new String[] {"+49 170 123-4567", "030 555 01 01"}));
        contacts.addContact(entry("pb-2", Contact.NICKNAME, "Carlos", null, new String[] {"0171-222 333"}));
        contacts.addContact(entry("pb-3", Contact.FORMATTED_NAME, "Dora Lind", null, new String[0]));
    }

    /** A phone-book entry with a UID, a name (structured, nickname or formatted) and numbers. */
    private static Contact entry(String uid, int nameField, String name, String[] structuredName, String[] numbers) {
        Contact c = new Contact();
        c.addString(Contact.UID, Contact.ATTR_NONE, uid);
        if (structuredName != null) {
            c.addStringArray(nameField, Contact.ATTR_NONE, structuredName);
        } else {
            c.addString(nameField, Contact.ATTR_NONE, name);
        }
        for (int i = 0; i < numbers.length; i++) {
            c.addString(Contact.TEL, Contact.ATTR_NONE, numbers[i]);
        }
        return c;
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {contacts.getName()} : new String[0];
    }

    public Object openPIMList(int pimListType, int mode, String name) throws PIMException {
        // Mode is ignored, and a wrong list type gives PIMException where JSR-75 throws
        // IllegalArgumentException.
        if (pimListType != CONTACT_LIST || !contacts.getName().equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        return contacts;
    }
}
