/*
 * Keeps one named group of contact entries in a Hashtable keyed by path, together with a running
 * count of entries whose state counts as active. add, addEntryWithSize, updateEntry,
 * setEntryLocked, removeEntry and clearEntries each adjust count as entries come, go, lock or
 * change state. registerName stores plain String values in the same table, so getEntries and size
 * can include those as well as ContactEntry objects. getName prefers a non-empty alias, and
 * describe reports count against table size.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class EntryTable {
    public String name;
    private Hashtable entries;
    public int mode;
    public int count;
    /**
     * Reused by describe, which empties it before each call.
     */
    private StringBuffer buffer = new StringBuffer(8);
    private String alias;
    public boolean locked = false;
    /** The contact list model this group belongs to (set by ContactGroups.addGroup). */
    public ContactGroups owner;

    public EntryTable(String tableName, int tableMode) {
        this.name = tableName;
        this.entries = new Hashtable(10);
        this.mode = tableMode;
        this.count = 0;
    }

    /**
     * A non-empty alias hides the original name but does not replace it.
     */
    public final String getName() {
        if (!Utils.isEmpty(this.alias)) {
            return this.alias;
        } else {
            return this.name;
        }
    }

    public final void setAlias(String newAlias) {
        // Values that Utils.isEmpty rejects are ignored, so a set alias cannot be cleared through
        // this method.
        if (!Utils.isEmpty(newAlias)) {
            this.alias = newAlias;
        }
    }

    public final void add(ContactEntry entry) {
        // A path that is already present is ignored, so a duplicate neither replaces the entry nor
        // changes count.
        if (((ContactEntry) this.entries.get(entry.path)) == null) {
            this.entries.put(entry.path, entry);
            if (ContactEntry.isActive(entry.state)) {
                this.count++;
            }
        }
    }

    public final ContactEntry addEntry(String key, String label, int state) {
        // Creates the entry with size 0.
        return addEntryWithSize(key, label, state, 0);
    }

    public final ContactEntry addEntryWithSize(String key, String label, int state, long size) {
        ContactEntry entry;
        // An existing entry is returned untouched; the label, state and size arguments apply only
        // to a new entry.
        if ((entry = (ContactEntry) this.entries.get(key)) == null) {
            if (state == -1) {
                // A state of -1 is stored as 0 for new entries.
                state = 0;
            }
            entry = new ContactEntry(this, key, label, state, size, null);
            this.entries.put(key, entry);
            if (ContactEntry.isActive(state)) {
                this.count++;
            }
        }
        return entry;
    }

    public final void setEntryLabel(String key, String label) {
        ContactEntry entry;
        // A null label leaves the existing label in place.
        if ((entry = (ContactEntry) this.entries.get(key)) != null && label != null) {
            entry.label = label;
        }
    }

    public final void setEntryLocked(String key, boolean locked, boolean override) {
        ContactEntry entry;
        if ((entry = (ContactEntry) this.entries.get(key)) != null) {
            // keep the count in step with the lock state
            if(entry.state != 0 && !override) {
                if(entry.locked) {
                    if(!locked) count++;
                } else {
                    if(locked) count--;
                }
            }

            entry.locked = locked;

            // A lock without override also forces the entry to state 0 and offline.
            if (entry.locked && !override) {
                entry.state = 0;
                entry.online = false;
            }
        }
    }

    public final void renameEntry(String oldName, String newName) {
        ContactEntry entry;
        // A missing old name does nothing. An entry already stored under newName is replaced.
        if ((entry = (ContactEntry) this.entries.get(oldName)) != null) {
            this.entries.remove(oldName);
            entry.setPath(newName);
            this.entries.put(newName, entry);
        }
    }

    public final void updateEntry(String key, int newState, int rank, boolean override, String label, String statusText, String[] groupNames, String serverId) {
        ContactEntry entry;
        if ((entry = (ContactEntry) this.entries.get(key)) != null) {
            int oldState = entry.state;
            if (!Utils.isEmpty(label)) {
                entry.label = label;
            }
            if (groupNames != null) {
                entry.setGroups(groupNames);
                // Any non-null group list notifies owner, so owner must be set through
                // ContactGroups.addGroup before groups are updated.
                this.owner.notifyChanged(entry);
            }
            if (statusText != null) {
                entry.nickname = statusText;
            }
            if (serverId != null) {
                entry.status = serverId;
            }

            entry.rank = rank;

            if (oldState != newState) {
                if (newState == -1) {
                    // A new state of -1 keeps the current state.
                    return;
                }

                // A locked entry keeps its state unless override is set. count changes only when
                // the activity of the old and new states differs; for example, inactive to active
                // adds 1.
                if (override || !entry.locked) {
                    if (!ContactEntry.isActive(oldState) && ContactEntry.isActive(newState)) {
                        ++this.count;
                    } else if (ContactEntry.isActive(oldState) && !ContactEntry.isActive(newState)) {
                        --this.count;
                    }

                    entry.state = newState;
                    entry.online = ContactEntry.isActive(newState);
                }
            }
        }
    }

    public final void removeEntry(String key) {
        ContactEntry entry = null;
        // remove runs inside the condition, so any present key is removed. count drops only if the
        // removed entry was active.
        if (this.entries.containsKey(key)
                && ContactEntry.isActive((entry = (ContactEntry) this.entries
                .remove(key)).state)) {
            // The contact found by path through owner, which may be a different object, is also
            // set to state 0.
            if ((entry = this.owner
                    .findContact(entry.path)) != null) {
                entry.state = 0;
            }

            --this.count;
        }
    }

    public final void toggleMode() {
        // Switches between modes 1 and 0. Leaving mode 1 also clears owner.needsReload.
        if (this.mode == 1) {
            this.owner.needsReload = false;
            this.mode = 0;
        } else {
            this.mode = 1;
        }
    }

    public final int size() {
        return this.entries.size();
    }

    public final String describe() {
        this.buffer.delete(0, this.buffer.length());
        // Produces "(active/total)". For example, 3 active out of 10 stored gives "(3/10)", and
        // the total includes registered names.
        this.buffer.append('(').append(this.count).append('/');
        return this.buffer.append(this.entries.size()).append(')').toString();
    }

    public final void clearEntries() {
        this.entries.clear();
        // count resets along with the table.
        this.count = 0;
    }

    public final ContactEntry getEntry(String key) {
        return (ContactEntry) this.entries.get(key);
    }

    public final Enumeration getEntries() {
        return this.entries.elements();
    }

    public final void registerName(String key) {
        if(!Utils.isEmpty(key) && !this.entries.containsKey(key)) {
            // The key is stored as its own value, so getEntries yields a String here rather than a
            // ContactEntry.
            this.entries.put(key, key);
        }
    }

    public final void unregisterName(String key) {
        if(!Utils.isEmpty(key) && this.entries.containsKey(key)) {
            this.entries.remove(key);
        }
    }

    /** = describe(), the "(online/all)" count text. */
    public final String getCountText() {
        return describe();
    }
}
