/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim.PIM), which MicroEmulator's jars don't
 * have. It holds one phone book, "Contacts", in memory; it starts empty and entries are added
 * with ContactList.addContact. Only the members the project calls.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static PIM instance;
    private final ContactList contacts = new ContactList("Contacts");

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
        if (pimListType != CONTACT_LIST || !contacts.getName().equals(name)) {
            throw new PIMException("no such list: " + name);
        }
        return contacts;
    }
}
