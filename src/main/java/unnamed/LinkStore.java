/*
 * Links user-chosen labels to phone-book contacts, with a separate store for each account type
 * index. A static array holds one LinkStore per type index, created lazily by getInstance. Each
 * store keeps records, which are strings persisted in the record store named LinkToPhone plus the
 * index, and entries, which are TitledText contacts read from the PIM contact list. Record 0 holds
 * the current account's user id and each later record reads label SEP uid SEP display name, so
 * lookups start at index 1. Changes stay in memory until saveRecords rewrites the whole store,
 * which addEntry does itself.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordStore;

public final class LinkStore {

    private String storeName = "LinkToPhone";
    private AppContext2 app = AppContext2.getInstance();
    /**
     * Length of linkStores and of each instance's records and entries arrays; it is set before any
     * instance is built, and the type index must stay below it.
     */
    private static int size;
    private static LinkStore[] linkStores = null;
    // Separates the label, uid and display name of a stored link
    private static final String separator = "~#!^$";
    public static final int separatorLength = separator.length();
    /**
     * Indexed by type index; an instance fills only the slot for the index that was current when
     * it was built, and every method reads the slot for the current index.
     */
    private Vector[] entries;
    private Vector[] records;
    /**
     * Set by getEntryAttributes for the label it matched; true means the linked contact is missing
     * or now shows another name. It keeps its old value when no label matches.
     */
    public static boolean isUnique = false;

    /**
     * Drops only the current type index's store, so the next getInstance rebuilds it from the
     * record store and the contacts.
     */
    public static void reset() {
        if (linkStores == null) {
            return;
        }
        int ind = AppContext2.getInstance().getTypeIndex();
        if (linkStores[ind] != null) {
            linkStores[ind] = null;
        }
    }

    public static LinkStore getInstance() {
        int ind = AppContext2.getInstance().getTypeIndex();
        if (linkStores == null) {
            size = AppContext2.getInstance().getAccountTotal();
            linkStores = new LinkStore[size];
        }
        if (linkStores[ind] == null) {
            linkStores[ind] = new LinkStore();
        }
        return linkStores[ind];
    }

    /**
     * Discards every cached store, reallocates the array with a length read from the string table
     * (key 5, radix 10) rather than the account total, then builds the store for the current
     * index.
     */
    public static LinkStore reinit() {
        int ind = AppContext2.getInstance().getTypeIndex();
        linkStores = null;
        size = AppContext2.getInstance().stringTable.getIntWithRadix(5, 10);
        linkStores = new LinkStore[size];
        if (linkStores[ind] == null) {
            linkStores[ind] = new LinkStore();
        }
        return linkStores[ind];
    }

    /**
     * True when some link's uid, the field between the two separators, equals text; for label SEP
     * u1 SEP name it compares u1.
     */
    private boolean containsLinkName(String text) {
        for (int i = 1; i < records[app.getTypeIndex()].size(); ++i) {
            String rec = (String) records[app.getTypeIndex()].elementAt(i);
            int ind = rec.indexOf("~#!^$") + LinkStore.separatorLength;
            rec = rec.substring(ind);
            ind = rec.indexOf("~#!^$");
            rec = rec.substring(0, ind);
            if (!text.equals(rec))
                continue;
            return true;
        }
        return false;
    }

    /**
     * Reads the device's first contact list read-only. A contact's title and subtitle come from
     * its given and family name, else its nickname, else its formatted name, and contacts with
     * none of these are skipped. footer holds the UID when the list supports it, otherwise the
     * display text, and is the value link records store as uid. With linkWasCalled, only already
     * linked contacts are kept. Any exception ends the scan and returns what was gathered so far,
     * and the list is closed in every case.
     */
    public final Vector loadContacts(boolean linkWasCalled) {
        Vector contacts = new Vector();
        ContactList contactList = null;
        try {
            PIM pim = PIM.getInstance();
            String[] lists = pim.listPIMLists(PIM.CONTACT_LIST);
            contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, lists[0]);
            Enumeration contactItemEnum = contactList.items();
            boolean telSupported = contactList.isSupportedField(Contact.TEL);

            while (contactItemEnum.hasMoreElements()) {
                TitledText entry = null;
                Contact contactItem = (Contact) contactItemEnum.nextElement();

                int telCount = 0;
                if (telSupported) {
                    telCount = contactItem.countValues(Contact.TEL);
                }

                if (contactList.isSupportedField(Contact.NAME) && contactItem.countValues(Contact.NAME) > 0) {
                    String[] name = contactItem.getStringArray(Contact.NAME, 0);
                    entry = new TitledText();
                    entry.title = (name[Contact.NAME_GIVEN] != null) ? name[Contact.NAME_GIVEN].trim() : null;
                    entry.subtitle = (name[Contact.NAME_FAMILY] != null) ? name[Contact.NAME_FAMILY].trim() : null;
                } else if (contactList.isSupportedField(Contact.NICKNAME) && contactItem.countValues(Contact.NICKNAME) > 0) {
                    String nick = contactItem.getString(Contact.NICKNAME, 0);
                    entry = new TitledText();
                    entry.title = (nick != null) ? nick.trim() : null;
                } else if (contactList.isSupportedField(Contact.FORMATTED_NAME) && contactItem.countValues(Contact.FORMATTED_NAME) > 0) {
                    String formatted = contactItem.getString(Contact.FORMATTED_NAME, 0);
                    entry = new TitledText();
                    entry.title = (formatted != null) ? formatted.trim() : null;
                }

                if (entry == null) {
                    continue;
                }

                entry.footer = contactList.isSupportedField(Contact.UID) ? contactItem.getString(Contact.UID, 0) : entry.getDisplayText();
                String dispName = entry.footer;
                if (linkWasCalled && !containsLinkName(dispName)) {
                    continue;
                }
                for (int ind = 0; ind < telCount; ++ind) {
                    contactItem.getAttributes(Contact.TEL, ind);
                    String value = contactItem.getString(Contact.TEL, ind);
                    entry.addEntry(value);
                }
                contacts.addElement(entry);
            }
        } catch (Exception e) {
        } finally {
            if (contactList != null) {
                try {
                    contactList.close();
                } catch (Exception e) {
                }
            }
        }
        return contacts;
    }

    /**
     * Reads record ids 1 to getNumRecords in order, so it relies on ids running from 1 without
     * gaps.
     */
    private Vector loadRecords() {
        Vector res = new Vector();
        RecordStore rs = null;
        RecordDataStream ds = new RecordDataStream();
        try {
            rs = RecordStore.openRecordStore(storeName + "" + app.getTypeIndex(), true);
            int numRecords = rs.getNumRecords();
            if (numRecords <= 0) {
                return res;
            } else {
                for (int i = 1; i <= numRecords; ++i) {
                    ds.setData(rs.getRecord(i));
                    String value = ds.readString();
                    res.addElement(value);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Must run after getInstance or reinit has set size, and it also replaces
     * CommandSet.linkCommand. An empty store is seeded with the current user id and saved. A store
     * whose first record holds a different user id has all its links dropped and is reseeded, so
     * another user's links are not kept. Otherwise it loads every record and only the contacts
     * those records link. Exceptions are printed and leave whatever was already built.
     */
    private LinkStore() {
        if (entries == null) {
            entries = new Vector[size];
        }

        if (records == null) {
            records = new Vector[size];
        }

        CommandSet.linkCommand = new MenuCommand(app.stringTable.getValue(536), 1, 7);
        records[app.getTypeIndex()] = new Vector();
        entries[app.getTypeIndex()] = new Vector();
        int numRecords = 0;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName + "" + app.getTypeIndex(), true);
            numRecords = rs.getNumRecords();
            if (numRecords <= 0) {
                String text = app.currentAccount.userId;
                records[app.getTypeIndex()].addElement(text);
                saveRecords();
            } else {
                String text = app.currentAccount.userId;
                RecordDataStream ds = new RecordDataStream();
                ds.setData(rs.getRecord(1));
                String uid = ds.readString();
                if (!text.equals(uid)) {
                    rs.closeRecordStore();
                    records[app.getTypeIndex()].removeAllElements();
                    records[app.getTypeIndex()].addElement(text);
                    saveRecords();
                    return;
                }
            }
            rs.closeRecordStore();
            // Zero records here means the store was just seeded, and records already holds only
            // the user id.
            if (numRecords < 1) {
                return;
            }
            records[app.getTypeIndex()] = loadRecords();
            entries[app.getTypeIndex()] = loadContacts(true);
            return;
        } catch (Exception e) {
            System.out.println("err in constructor");
            return;
        }
    }

    /**
     * Appends label SEP footer SEP display text, for example home SEP u1 SEP name, adds the
     * contact to entries and persists the whole store at once.
     */
    public final void addEntry(String label, TitledText data) {
        String uid = data.footer;
        String dispName = data.getDisplayText();
        String line = label + separator + uid + separator + dispName;
        records[app.getTypeIndex()].addElement(line);
        entries[app.getTypeIndex()].addElement(data);
        saveRecords();
    }

    /**
     * Deletes the store and writes every record in list order, so the user id stays first.
     * Exceptions are swallowed, so callers cannot tell whether saving succeeded.
     */
    public final void saveRecords() {
        try {
            RecordDataStream ds = new RecordDataStream();
            RecordDataStream.deleteStore(storeName + "" + app.getTypeIndex());
            String currStoreName = storeName + "" + app.getTypeIndex();
            int recCount = records[app.getTypeIndex()].size();
            for (int i = 0; i < recCount; ++i) {
                ds.reset();
                String line = (String) records[app.getTypeIndex()].elementAt(i);
                ds.writeString(line);
                int size = ds.size();
                byte[] data = ds.toByteArray();
                RecordDataStream.saveRecord(currStoreName, -1, data, size);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Compares uid with the middle field of each link, skipping the user id at index 0 and any
     * line without a separator.
     */
    public final boolean containsKey(String uid) {
        int size = records[app.getTypeIndex()].size();
        for (int i = 1; i < size; ++i) {
            String label;
            String line = (String) records[app.getTypeIndex()].elementAt(i);
            int index = line.indexOf(separator);
            if (index == -1) continue;
            label = line.substring(index + separatorLength);
            index = label.indexOf(separator);
            label = label.substring(0, index);
            if (!label.equals(uid)) continue;
            return true;
        }
        return false;
    }

    /**
     * Returns the label of the first link whose middle field equals uid, or a single space when
     * none does.
     */
    public final String getLabelFor(String uid) {
        int size = records[app.getTypeIndex()].size();
        for (int i = 1; i < size; ++i) {
            String label;
            String line = (String) records[app.getTypeIndex()].elementAt(i);
            int index = line.indexOf(separator);
            if (index == -1) continue;
            label = line.substring(0, index);
            line = line.substring(index + separatorLength);
            index = line.indexOf(separator);
            line = line.substring(0, index);
            if (!line.equals(uid)) continue;
            return label;
        }
        return " ";
    }

    /**
     * Returns false only when an entry with footer uid exists and its display text equals name; an
     * unknown uid or a changed name gives true.
     */
    private boolean isAllowed(String name, String uid) {
        int size = entries[app.getTypeIndex()].size();
        for (int i = 0; i < size; ++i) {
            TitledText entry = (TitledText) entries[app.getTypeIndex()].elementAt(i);
            String id = entry.footer;
            if (!id.equals(uid)) continue;
            if (name.equals(entry.getDisplayText())) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Removes the first link whose middle field equals uid from memory only; entries and the
     * record store stay unchanged until saveRecords runs.
     */
    public final void removeLink(String uid) {
        int size = records[app.getTypeIndex()].size();
        for (int i = 1; i < size; ++i) {
            String label;
            String line = (String) records[app.getTypeIndex()].elementAt(i);
            int index = line.indexOf(separator);
            if (index == -1) continue;
            label = line.substring(index + separatorLength);
            index = label.indexOf(separator);
            if (!(label = label.substring(0, index)).equals(uid)) continue;
            records[app.getTypeIndex()].removeElementAt(i);
            return;
        }
    }

    /**
     * Works like removeLink, but matches the label before the first separator.
     */
    public final void removeByLabel(String uid) {
        int size = records[app.getTypeIndex()].size();
        for (int i = 1; i < size; ++i) {
            String line = (String) records[app.getTypeIndex()].elementAt(i);
            int index = line.indexOf(separator);
            if (index == -1) continue;
            String label = line.substring(0, index);
            if (!label.equals(uid)) continue;
            records[app.getTypeIndex()].removeElementAt(i);
            return;
        }
    }

    /**
     * For home SEP u1 SEP name, label is home, uid2 is u1 and uid is the stored display name.
     * isAllowed(uid, uid2) is false only if contact u1 still shows that name, and then u1's
     * entries vector is returned. A missing or renamed contact gives null with isUnique true, and
     * a line without a separator met before a match ends the search with null.
     */
    public final Vector getEntryAttributes(String targetLabel) {
        String label;
        String str;
        int sepIndex;
        String uid;
        Vector result = null;
        int size = records[app.getTypeIndex()].size();
        for (int i = 1; i < size; ++i) {
            String line = records[app.getTypeIndex()].elementAt(i).toString();
            int index = line.indexOf(separator);
            if (index == -1) {
                return null;
            }
            label = line.substring(0, index);
            str = line.substring(index + separatorLength);
            if (!targetLabel.equals(label)) continue;
            index = str.indexOf(separator);
            sepIndex = index + separatorLength;
            uid = str.substring(sepIndex);
            String uid2 = str.substring(0, sepIndex - separatorLength);
            isUnique = isAllowed(uid, uid2);
            if (isUnique) {
                return null;
            }
            for (int j = 0; j < entries[app.getTypeIndex()].size(); ++j) {
                TitledText entry = (TitledText) entries[app.getTypeIndex()].elementAt(j);
                String id = entry.footer;
                if (!id.equals(uid2)) continue;
                result = entry.entries;
                return result;
            }
        }
        return result;
    }

    /**
     * Returns the display name stored after the second separator for the first link labelled
     * targetLabel, or an empty string. The scan starts at index 0, but lines without a separator
     * are skipped.
     */
    public final String getValueFor(String targetLabel) {
        String label;
        String line;
        int size = records[app.getTypeIndex()].size();
        for (int i = 0; i < size; ++i) {
            line = records[app.getTypeIndex()].elementAt(i).toString();
            int index = line.indexOf(separator);
            if (index == -1) continue;
            label = line.substring(0, index);
            if (!label.equals(targetLabel)) continue;
            line = line.substring(index + separatorLength);
            index = line.indexOf(separator);
            line = line.substring(index + separatorLength);
            return line;
        }
        return "";
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Same as addEntry. */
    public final void put(String label, TitledText data) {
        addEntry(label, data);
    }

    /** Same as getInstance. */
    public static LinkStore current() {
        return getInstance();
    }

    /** Same as getInstance. */
    public static LinkStore open() {
        return getInstance();
    }

    /**
     * Looks up the phone contact linked under the label (getEntryAttributes), which leaves in
     * isUnique whether that contact is gone or renamed; returns its numbers (null when none).
     */
    public final Vector setPath(String label) {
        return this.getEntryAttributes(label);
    }
}
