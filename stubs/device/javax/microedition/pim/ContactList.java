/*
 * Stand-in for the JSR-75 contact list (javax.microedition.pim.ContactList), which MicroEmulator's
 * jars don't have: the entries of the stand-in phone book, in memory.
 */
package javax.microedition.pim;

import java.util.Enumeration;
import java.util.Vector;

public class ContactList {
    private final String name;
    private final Vector items = new Vector();

    ContactList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Enumeration items() {
        return ((Vector) items.clone()).elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.TEL || field == Contact.NAME || field == Contact.NICKNAME
                || field == Contact.FORMATTED_NAME || field == Contact.UID;
    }

    /** Adds an entry to the phone book, as the phone's own contacts application would. */
    public void addContact(Contact contact) {
        items.addElement(contact);
    }

    /**
     * A contact not in the list is ignored; JSR-75 throws PIMException.
     */
    public void removeContact(Contact contact) {
        items.removeElement(contact);
    }

    /** Ends this use of the list; the phone book itself stays, as on a phone. */
    public void close() throws PIMException {
    }
}
