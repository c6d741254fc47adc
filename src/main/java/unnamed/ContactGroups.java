package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Contact list model of one account (Contact.getMessageList). Groups are EntryTables keyed by
 * name, contacts are ContactEntries keyed by their id (ContactEntry.path). Two system groups always
 * exist: REQUEST_GROUP holds one entry per open conversation (added by ConversationStore) and the
 * pending requests registered by name (Strings); OFFLINE_GROUP is shown for blocked contacts. The
 * other groups are the contact lists the server reports.
 *
 * The rows ContactListScreen draws are in items: a group header (EntryTable), then, while the group
 * is expanded (mode 1), its contacts (online first, then by name) or the emptyLabel placeholder.
 * With a search filter only the groups holding a contact whose name or id starts with the filter
 * are listed, each with its matching contacts only.
 *
 * Changes set needsReload and loaded: the screen sees loaded on its next paint, calls
 * Contact.getMessageList(true), which reloads (rebuilds items), and then resetLoaded().
 */
public final class ContactGroups {
    public static String REQUEST_GROUP = "Conversations";
    public static String OFFLINE_GROUP = "Offline";

    /** Visible rows: EntryTable group headers, ContactEntry contacts and String rows. */
    public Vector items = new Vector();
    public int selected = 0;
    public int firstRow = 0;
    /** Set when items changed; cleared by resetLoaded once the screen has taken them. */
    public boolean loaded = false;
    /** Set when the groups changed and items must be built again (reload). */
    public boolean needsReload = false;
    /** True until the user expands or collapses a group himself; resetGroups sets it again. */
    public boolean autoCollapse = true;
    /** Search text typed on the contact list; empty when not searching. */
    public String filter = "";
    /** Text of the placeholder row under an expanded group that shows no contact. */
    public String emptyLabel = "(empty)";

    private Hashtable groups = new Hashtable(8);
    /** Group names in display order: REQUEST_GROUP, the server's groups, OFFLINE_GROUP. */
    private Vector order = new Vector();
    private Contact contact;
    private boolean stored = false;

    public ContactGroups() {
        // The order of these two calls matters. addGroup puts each later group before the last
        // name in order, which is OFFLINE_GROUP only because it is added second.
        this.addGroup(REQUEST_GROUP);
        this.addGroup(OFFLINE_GROUP);
    }

    public static boolean isSystemGroup(String name) {
        return REQUEST_GROUP.equals(name) || OFFLINE_GROUP.equals(name);
    }

    public static boolean isEntry(Object item) {
        return item instanceof ContactEntry;
    }

    public final void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Returns the group of that name, creating an expanded one when there is none; new server
     * groups go before OFFLINE_GROUP. The caller fills it with EntryTable.addEntry and calls
     * refresh.
     */
    public final EntryTable addGroup(String name) {
        EntryTable group = this.getGroup(name);
        if (group == null) {
            group = new EntryTable(name, 1);
            group.owner = this;
            this.groups.put(name, group);
            // The first two names are appended and any later one goes before the last, so
            // REQUEST_GROUP stays first and OFFLINE_GROUP last.
            if (OFFLINE_GROUP.equals(name) || this.order.size() < 2) {
                this.order.addElement(name);
            } else {
                this.order.insertElementAt(name, this.order.size() - 1);
            }
            this.changed();
        }
        return group;
    }

    /**
     * The group with that key (its list id), or else the server group shown under that name (the
     * msn add form's group field holds the shown name); null when there is none.
     */
    public final EntryTable getGroup(String name) {
        // name must not be null, because Hashtable.get throws on a null key.
        EntryTable group = (EntryTable) this.groups.get(name);
        for (int i = 0; group == null && i < this.order.size(); i++) {
            EntryTable candidate = (EntryTable) this.groups.get(this.order.elementAt(i));
            // System groups are matched by key only, never by shown name.
            if (!isSystemGroup(candidate.name) && name.equals(candidate.getName())) {
                group = candidate;
            }
        }
        return group;
    }

    /** Names of the server's groups, in display order (system groups left out). */
    public final Vector getNames() {
        Vector names = new Vector();
        for (int i = 0; i < this.order.size(); i++) {
            String name = (String) this.order.elementAt(i);
            if (!isSystemGroup(name)) {
                names.addElement(name);
            }
        }
        return names;
    }

    private static ContactEntry entryIn(EntryTable group, String id) {
        if (group == null || id == null) {
            return null;
        }
        Object item = null;
        for (Enumeration e = group.getEntries(); e.hasMoreElements();) {
            Object candidate = e.nextElement();
            if (candidate instanceof ContactEntry) {
                String path = ((ContactEntry) candidate).path;
                // An exact id wins at once. A case-insensitive match is kept only as a fallback,
                // and only the first one found.
                if (id.equals(path)) {
                    return (ContactEntry) candidate;
                }
                if (item == null && Utils.equalsIgnoreCase(id, path)) {
                    item = candidate;
                }
            }
        }
        return (ContactEntry) item;
    }

    /** Name of the first server group (or OFFLINE_GROUP) holding that id; null when none does. */
    public final String getGroupName(String id) {
        for (int i = 0; i < this.order.size(); i++) {
            String name = (String) this.order.elementAt(i);
            // REQUEST_GROUP is skipped, so a conversation entry alone does not put an id on the
            // list.
            if (!REQUEST_GROUP.equals(name) && entryIn(this.getGroup(name), id) != null) {
                return name;
            }
        }
        return null;
    }

    /** Group name of the row at index: its own for a header, its group's for a contact. */
    public final String getGroupNameAt(int index) {
        Object item = this.getItem(index);
        if (item instanceof EntryTable) {
            return ((EntryTable) item).name;
        }
        if (item instanceof ContactEntry && ((ContactEntry) item).parent != null) {
            return ((ContactEntry) item).parent.name;
        }
        return null;
    }

    /** The contact with that id on the list (not a conversation entry); null when none. */
    public final ContactEntry findContact(String id) {
        String name = this.getGroupName(id);
        return name == null ? null : entryIn(this.getGroup(name), id);
    }

    /** The conversation entry of that key (added by addEntry); null when none. */
    public final ContactEntry findEntry(String key) {
        return entryIn(this.getGroup(REQUEST_GROUP), key);
    }

    public final ContactEntry findEntry(String groupName, String id) {
        if (groupName == null) {
            return null;
        }
        return entryIn(this.getGroup(groupName), id);
    }

    /** The conversation entry of that key, as findEntry. */
    public final ContactEntry getContact(String key) {
        return this.findEntry(key);
    }

    /** The contact on the list with that id, or else its conversation entry. */
    public final ContactEntry getEntry(String key) {
        ContactEntry entry = this.findContact(key);
        if (entry == null) {
            entry = this.findEntry(key);
        }
        return entry;
    }

    /**
     * Adds the conversation entry of key to REQUEST_GROUP with time as its timestamp. Without a
     * display name it takes the name the contact has on the list.
     */
    public final void addEntry(String key, String displayName, long time) {
        // An empty key adds nothing and flags no change.
        if (Utils.isEmpty(key)) {
            return;
        }
        if (displayName == null) {
            ContactEntry known = this.findContact(key);
            if (known != null) {
                displayName = known.getDisplayName();
            }
        }
        ContactEntry entry = this.getGroup(REQUEST_GROUP).addEntryWithSize(key, displayName, 0, time);
        entry.timestamp = time;
        this.changed();
    }

    /** Puts the contact id with that name into the group (created when missing). */
    public final ContactEntry addEntry(String groupName, String id, String name, int state) {
        ContactEntry entry = this.addGroup(groupName).addEntry(id, name, state);
        this.changed();
        return entry;
    }

    /** Ids of the contacts in that group (empty when there is no such group). */
    public final Vector getMembers(String groupName) {
        Vector ids = new Vector();
        EntryTable group = this.getGroup(groupName);
        if (group != null) {
            for (Enumeration e = group.getEntries(); e.hasMoreElements();) {
                Object item = e.nextElement();
                // String rows (pending requests) are returned as they are, mixed in with the
                // contacts' ids.
                ids.addElement(item instanceof ContactEntry ? ((ContactEntry) item).path : item);
            }
        }
        return ids;
    }

    /** Drops the conversation entry of key. */
    public final void removeEntry(String key) {
        EntryTable requests = this.getGroup(REQUEST_GROUP);
        ContactEntry entry = entryIn(requests, key);
        if (entry != null) {
            // Removes by the path the group holds, which may differ in case from key.
            requests.removeEntry(entry.path);
            this.changed();
        }
    }

    /** Applies one presence card (ContactEntry read from a presence reply) to the contact. */
    public final void updatePresence(ContactEntry card) {
        // Presence 1/2/6/9 is online; 4 (mobile device) counts as online too and gives the mobile
        // icon; -1 (no availability given) leaves the state as it is.
        int state = card.type;
        // Only a positive presence becomes 4 on a mobile device; -1 and 0 are passed on as they
        // are.
        if (state > 0 && card.deviceType == 4) {
            state = 4;
        }
        // The same id may be in several groups, and each copy is updated. The change flags are set
        // even when no group holds the id.
        for (int i = 0; i < this.order.size(); i++) {
            EntryTable group = this.getGroup((String) this.order.elementAt(i));
            ContactEntry entry = entryIn(group, card.path);
            if (entry == null) {
                continue;
            }
            if (card.type != -1) {
                entry.type = card.type;
            }
            group.updateEntry(entry.path, state, entry.rank, false, null, card.displayName, null, null);
            if (!Utils.isEmpty(card.href)) {
                entry.href = card.href;
            }
            if (card.statusMessage != null) {
                entry.statusMessage = card.statusMessage;
            }
            // The picture the contact publishes (StatusContent) is what the list shows for it.
            if (card.imageData != null) {
                try {
                    entry.setImageData(card.imageData);
                } catch (Exception e) {
                    // not a picture this device can decode: the bytes are kept, no image
                }
            }
        }
        this.changed();
    }

    /** Files an entry whose group names changed (EntryTable.updateEntry) into those groups. */
    public final void notifyChanged(ContactEntry entry) {
        if (entry.groups != null) {
            for (int i = 0; i < entry.groups.length; i++) {
                if (!Utils.isEmpty(entry.groups[i])) {
                    EntryTable group = this.addGroup(entry.groups[i]);
                    // Skips the entry's own group and any group already holding the id, so the
                    // entry is never filed twice. The copy takes the entry's state.
                    if (group != entry.parent && entryIn(group, entry.path) == null) {
                        group.addEntry(entry.path, entry.title, entry.type).state = entry.state;
                    }
                }
            }
        }
        this.changed();
    }

    /** Empties the list: the server's groups go, the system groups are emptied. */
    public final void clear() {
        // Walks backwards because removeElementAt shifts the later names down.
        for (int i = this.order.size() - 1; i >= 0; i--) {
            String name = (String) this.order.elementAt(i);
            if (isSystemGroup(name)) {
                this.getGroup(name).clearEntries();
            } else {
                this.groups.remove(name);
                this.order.removeElementAt(i);
            }
        }
        this.selected = 0;
        this.firstRow = 0;
        this.changed();
    }

    private void changed() {
        // Every change clears saved. needsReload and loaded are set together so the screen picks
        // the change up on its next paint.
        this.saved = false;
        this.needsReload = true;
        this.loaded = true;
    }

    /** Loads the saved list the first time, then builds the rows again. */
    public final void reload() {
        // The stored list is read once per object, and only while the server has reported no
        // group. Saved records are never merged into a list the server has already filled.
        if (!this.stored) {
            this.stored = true;
            if (this.getNames().size() == 0) {
                this.load();
            }
        }
        this.refresh();
    }

    /** Builds the rows again and flags them for the screen. */
    public final void refresh() {
        this.rebuild();
        this.loaded = true;
    }

    public final void resetLoaded() {
        this.loaded = false;
    }

    private boolean matches(ContactEntry entry) {
        if (Utils.isEmpty(this.filter)) {
            return true;
        }
        // Case-insensitive prefix match on the shown name or the id. An empty filter matches every
        // contact.
        String text = this.filter.toLowerCase();
        String name = entry.getDisplayName();
        return (name != null && name.toLowerCase().startsWith(text))
                || (entry.path != null && entry.path.toLowerCase().startsWith(text));
    }

    /** Online before offline, then by shown name ignoring case. */
    private static boolean before(ContactEntry a, ContactEntry b) {
        if (a.online != b.online) {
            return a.online;
        }
        String na = a.getDisplayName();
        String nb = b.getDisplayName();
        // A missing name sorts as the empty string, ahead of any other name.
        na = na == null ? "" : na.toLowerCase();
        nb = nb == null ? "" : nb.toLowerCase();
        return na.compareTo(nb) < 0;
    }

    /** Builds items from the groups, their modes and the filter. */
    public final void rebuild() {
        boolean searching = !Utils.isEmpty(this.filter);
        Vector rows = new Vector();
        for (int i = 0; i < this.order.size(); i++) {
            EntryTable group = this.getGroup((String) this.order.elementAt(i));
            Vector members = new Vector();
            Vector names = new Vector();
            for (Enumeration e = group.getEntries(); e.hasMoreElements();) {
                Object item = e.nextElement();
                if (item instanceof ContactEntry) {
                    ContactEntry entry = (ContactEntry) item;
                    if (!entry.hidden && this.matches(entry)) {
                        int at = 0;
                        // Stops at the first member this entry goes before, so entries that tie
                        // keep their enumeration order.
                        while (at < members.size() && !before(entry, (ContactEntry) members.elementAt(at))) {
                            at++;
                        }
                        members.insertElementAt(entry, at);
                    }
                } else if (item instanceof String && !searching) {
                    names.addElement(item);
                }
            }
            // While searching, the group's mode is ignored, groups without a match are left out,
            // and there is no placeholder row.
            if (searching) {
                if (members.size() > 0) {
                    rows.addElement(group);
                    for (int j = 0; j < members.size(); j++) {
                        rows.addElement(members.elementAt(j));
                    }
                }
                continue;
            }
            // The system groups are listed only while they hold something.
            if (isSystemGroup(group.name) && group.size() == 0) {
                continue;
            }
            rows.addElement(group);
            if (group.mode == 1) {
                // The placeholder appears only under an expanded group that shows nothing,
                // including one whose contacts are all hidden.
                if (members.size() == 0 && names.size() == 0) {
                    rows.addElement(this.emptyLabel);
                }
                for (int j = 0; j < names.size(); j++) {
                    rows.addElement(names.elementAt(j));
                }
                for (int j = 0; j < members.size(); j++) {
                    rows.addElement(members.elementAt(j));
                }
            }
        }
        // Rows are built in a local vector and copied in under the lock, so getItem never sees a
        // half-built list.
        synchronized (this.items) {
            this.items.removeAllElements();
            for (int i = 0; i < rows.size(); i++) {
                this.items.addElement(rows.elementAt(i));
            }
        }
        // rebuild leaves loaded as it is; refresh and changed set it.
        this.needsReload = false;
    }

    public final Object getItem(int index) {
        synchronized (this.items) {
            // Out-of-range indexes, negative ones included, give null instead of throwing.
            if (index < 0 || index >= this.items.size()) {
                return null;
            }
            return this.items.elementAt(index);
        }
    }

    public final int indexOf(EntryTable group) {
        return this.items.indexOf(group);
    }

    /** Expands or collapses the group of the row (a header, or a contact's group). */
    public final void toggleItem(Object item) {
        EntryTable group = null;
        if (item instanceof EntryTable) {
            group = (EntryTable) item;
        } else if (item instanceof ContactEntry) {
            // A contact row toggles the group it sits in. A contact without a parent changes
            // nothing.
            group = ((ContactEntry) item).parent;
        }
        if (group != null) {
            group.toggleMode();
            this.rebuild();
        }
    }

    /** Expands every group again. */
    public final void resetGroups() {
        for (int i = 0; i < this.order.size(); i++) {
            this.getGroup((String) this.order.elementAt(i)).mode = 1;
        }
        this.autoCollapse = true;
        this.rebuild();
    }

    /** Index of the first contact row (the first match while searching); 0 when there is none. */
    public final int firstMatchIndex() {
        synchronized (this.items) {
            for (int i = 0; i < this.items.size(); i++) {
                if (this.items.elementAt(i) instanceof ContactEntry) {
                    return i;
                }
            }
        }
        return 0;
    }

    /** The groups' modes in display order, for restoreState. */
    public final int[] saveState() {
        // Modes are stored by position in order. restoreState puts them back correctly only while
        // the groups and their order are the same.
        int[] modes = new int[this.order.size()];
        for (int i = 0; i < modes.length; i++) {
            modes[i] = this.getGroup((String) this.order.elementAt(i)).mode;
        }
        return modes;
    }

    public final void restoreState(int[] modes) {
        if (modes != null) {
            // Stops at the shorter of the saved array and the current groups. Any extra groups
            // keep their mode.
            for (int i = 0; i < modes.length && i < this.order.size(); i++) {
                this.getGroup((String) this.order.elementAt(i)).mode = modes[i];
            }
        }
        this.rebuild();
    }

    private String storeName() {
        // There is one store per protocol. Records carry the user id so that load can pick the
        // account's own.
        return "roster" + (this.contact == null ? "" : this.contact.protocol);
    }

    /**
     * Saves the server's groups (name, alias, mode, then id and name of each contact) for the
     * account's user id, one record per group.
     */
    public final void save(Contact account) {
        this.saved = true;
        String name = this.storeName();
        try {
            // The whole store is dropped first so the records written next replace the old ones
            // instead of adding to them. The exception when no store exists yet is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        Vector names = this.getNames();
        // With no server group or no account, the store stays deleted.
        if (names.size() == 0 || account == null) {
            return;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            RecordDataStream stream = new RecordDataStream();
            for (int i = 0; i < names.size(); i++) {
                EntryTable group = this.getGroup((String) names.elementAt(i));
                stream.reset();
                // The field order must match load: user id, key, shown name, mode, row count, then
                // id and name per row. String rows are written with a null name.
                stream.writeString(account.userId);
                stream.writeString(group.name);
                stream.writeString(group.getName());
                stream.writeInt(group.mode);
                stream.writeInt(group.size());
                for (Enumeration e = group.getEntries(); e.hasMoreElements();) {
                    Object item = e.nextElement();
                    ContactEntry entry = item instanceof ContactEntry ? (ContactEntry) item : null;
                    stream.writeString(entry == null ? (String) item : entry.path);
                    stream.writeString(entry == null ? null : entry.title);
                }
                // stream is reset for each group, so each record holds exactly one group.
                store.addRecord(stream.toByteArray(), 0, stream.size());
            }
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Reads what save wrote when it belongs to the account's user id; contacts start offline. */
    private void load() {
        if (this.contact == null) {
            return;
        }
        RecordStore store = null;
        try {
            // With false, a missing store throws and is caught below, leaving the list as it is.
            store = RecordStore.openRecordStore(this.storeName(), false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            RecordDataStream stream = new RecordDataStream();
            while (records.hasNextElement()) {
                stream.setData(records.nextRecord());
                // Records of another user id are skipped; the comparison ignores case.
                if (!Utils.equalsIgnoreCase(stream.readString(), this.contact.userId)) {
                    continue;
                }
                EntryTable group = this.addGroup(stream.readString());
                group.setAlias(stream.readString());
                group.mode = stream.readInt();
                int count = stream.readInt();
                for (int i = 0; i < count; i++) {
                    String id = stream.readString();
                    String title = stream.readString();
                    // Every row is added with state 0, and an empty saved name becomes null.
                    group.addEntry(id, Utils.isEmpty(title) ? null : title, 0);
                }
            }
        } catch (Exception e) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** The account the row at index belongs to: every row of this list is the list's account's (AppContext2.refreshContactList). */
    public final Contact getByIndex(int index) {
        // index is not used.
        return this.contact;
    }

    /** Same as getGroupNameAt. */
    public final String getName(int index) {
        return this.getGroupNameAt(index);
    }

    /** Id (path) of the contact row at index; null for other rows. */
    public final String getKeyAt(int index) {
        Object item = this.getItem(index);
        return item instanceof ContactEntry ? ((ContactEntry) item).path : null;
    }

    /** Same as Utils.isEmpty. */
    public static boolean isBlank(String s) {
        return Utils.isEmpty(s);
    }

    /**
     * The controller's chat and history commands pass a contact id here: the contact's entry, and
     * for an id on no list a conversation entry made for it now.
     */
    public final ContactEntry createGroup(String id) {
        ContactEntry entry = this.getEntry(id);
        // A blank id gets no entry, and null comes back.
        if (entry == null && !Utils.isEmpty(id)) {
            this.addEntry(id, null, System.currentTimeMillis());
            entry = this.findEntry(id);
        }
        return entry;
    }

    /** The first server group's name; null when there is none. */
    public final String getHeader() {
        Vector names = this.getNames();
        return names.size() > 0 ? (String) names.elementAt(0) : null;
    }

    /** Same as getHeader. */
    public final String defaultGroup() {
        return this.getHeader();
    }

    /** Same as addEntry(group, id, name, state). */
    public final ContactEntry addMessage(String groupName, String id, String name, int state) {
        return this.addEntry(groupName, id, name, state);
    }

    /** Same as refresh. */
    public final void flush() {
        this.refresh();
    }

    /** Alias (href) of the contact with that id; null when it is not on the list. */
    public final String getAlias(String id) {
        ContactEntry entry = this.findContact(id);
        return entry == null ? null : entry.href;
    }

    /** Shown name of the contact with that id, or the id itself when it is not on the list. */
    public final String resolveName(String id) {
        ContactEntry entry = this.findContact(id);
        return entry == null ? id : entry.getDisplayName();
    }

    /** The new-group form asks whether the name is taken (= getGroup). */
    public final EntryTable find(String name) {
        return this.getGroup(name);
    }

    /** The group just asked for with CreateList (request 1032), made here when the list has none yet (= addGroup). */
    public final EntryTable getRecord(String name) {
        return this.addGroup(name);
    }

    /** Saves the groups of the account the list belongs to (save(Contact)). */
    public final void save() {
        if (this.contact != null) {
            this.save(this.contact);
        }
    }


    /** Same as findEntry(group, id). */
    public final ContactEntry getEntry(String groupName, String id) {
        return this.findEntry(groupName, id);
    }

    /** Same as findEntry(group, id). */
    public final ContactEntry findContact(String groupName, String id) {
        return this.findEntry(groupName, id);
    }


    /** The controller asks with a contact id whether it is in a group of the list: = findContact(id). */
    public final ContactEntry findGroup(String id) {
        return this.findContact(id);
    }

    /**
     * The group pending requests are listed in ("Title - id" rows, see AppContext2.postStatus):
     * REQUEST_GROUP under the names the controller uses.
     */
    public static String statusKey = REQUEST_GROUP;
    public static String pendingGroup = REQUEST_GROUP;

    /** Lists the text as a row of that group (a pending request). */
    public final void put(String groupName, String text) {
        // A missing group is created first.
        this.addGroup(groupName).registerName(text);
        this.changed();
    }

    /** Takes a row put there by put(group, text) out again. */
    public final void removeFromGroup(String groupName, String text) {
        EntryTable group = this.getGroup(groupName);
        if (group != null) {
            group.unregisterName(text);
            this.changed();
        }
    }

    /** True from a save until the list changes again (save(Contact) sets it, every change clears it). */
    public boolean saved = false;

    /** The contact with that id as it stands in the group named first; else its entry (getEntry). */
    public final ContactEntry findEntryByNameAndKey(String groupName, String id) {
        ContactEntry entry = this.findEntry(groupName, id);
        return entry != null ? entry : this.getEntry(id);
    }

    /** The mode groups are made with (1: expanded). */
    public static int defaultMode = 1;

    /** Puts every group in that mode (1 expanded, 0 collapsed) and builds the rows again. */
    public final void setMode(int mode) {
        for (int i = 0; i < this.order.size(); i++) {
            this.getGroup((String) this.order.elementAt(i)).mode = mode;
        }
        this.rebuild();
    }

    /**
     * After the server has been asked to take the contact off the group (request 1046 with a
     * RemoveNickList, AppContext2.storeValue), the list follows: the contact leaves groupName.
     */
    public final void setGroup(String id, String groupName) {
        ContactEntry entry = this.findEntry(groupName, id);
        if (entry != null) {
            // Removes by the path the group holds, which may differ in case from id.
            this.getGroup(groupName).removeEntry(entry.path);
            this.changed();
        }
    }

    /** The server deleted the list (DeleteList, request 1037): its group leaves the list. */
    public final void removeGroup(String name) {
        // System groups are never removed. A null name is turned away before Hashtable.remove,
        // which throws on null.
        if (name != null && !isSystemGroup(name) && this.groups.remove(name) != null) {
            this.order.removeElement(name);
            this.changed();
        }
    }
}
