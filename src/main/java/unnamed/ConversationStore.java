/*
 * Keeps one account's chat transcripts in two tables keyed by the lower-cased contact name. Active
 * conversations also have an entry in the contact storage; inactive ones are held back once the
 * active table fills. Incoming text and images reach a transcript through addMessage or addImage,
 * which reuse an active transcript, promote an inactive one or create a new one, then set the
 * unread flags, play a sound or vibrate, and repaint the open chat. registerConversation limits
 * the tables to 10 active and 20 transcripts in all by moving the least recently selected ones
 * down. needsSave marks work for save, which writes both tables to record stores that loadAll
 * reads back.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ConversationStore {
    /**
     * Keys are lower-cased, while the storage entries use the key as it was given.
     */
    private Hashtable conversations;
    /**
     * Transcripts in this table have no storage entry; moveOldestToInactive removes it when a
     * transcript moves here.
     */
    private Hashtable inactiveConversations;
    /**
     * The selected transcript; sendMarker writes into it, and removeConversation moves it to a
     * neighbour.
     */
    public ChatTranscript current;
    private ContactGroups storage;
    private AvatarLoader packetBuilder;
    private SoundPlayer soundPlayer;
    /**
     * Set by every change and cleared after a load or a full save; save writes nothing while it is
     * false.
     */
    public boolean needsSave = false;
    /**
     * Set when the set of conversations changes; only clearChangedFlag resets it.
     */
    public boolean listChanged = false;
    public Contact session;
    public boolean hasPending = false;
    private AppContext2 app;

    public ConversationStore(ContactGroups storage, Contact session) {
        this.conversations = new Hashtable(5);
        this.inactiveConversations = new Hashtable(5);
        this.storage = storage;
        this.packetBuilder = AvatarLoader.getInstance();
        this.soundPlayer = SoundPlayer.getInstance();
        this.session = session;
        this.localUser = session;
        this.app = AppContext2.getInstance();
    }

    /**
     * Looks only in the active table, so an inactive transcript gives null here; "Bob" and "bob"
     * find the same transcript.
     */
    public final ChatTranscript getConversation(String key) {
        return (ChatTranscript)this.conversations.get(key.toLowerCase());
    }

    /**
     * Returns true when current moved to a neighbour. Neighbours follow the Hashtable's
     * enumeration order: with keys a, b, c, removing b selects c and removing c selects b.
     * Removing the only conversation, or an unknown key, leaves current unchanged. The storage
     * entry is removed as well, and then the most recently selected inactive transcript is
     * promoted to fill the freed slot.
     */
    public final boolean removeConversation(String key) {
        boolean switched = false;
        String previous = null;
        String next = null;

        // the conversation after the removed one, or else the one before it, becomes current
        Enumeration keys = this.getConversationKeys();
        while (keys.hasMoreElements()) {
            String candidate = (String)keys.nextElement();
            if (Utils.equalsIgnoreCase(candidate, key)) {
                // Taking the next key here also skips it in the loop; once the match is found,
                // only next matters.
                if (keys.hasMoreElements()) {
                    next = (String)keys.nextElement();
                } else {
                    next = previous;
                }
            }
            previous = candidate;
        }

        if (next != null) {
            this.current = (ChatTranscript)this.conversations.get(next.toLowerCase());
            switched = true;
        }

        this.conversations.remove(key.toLowerCase());
        // On ovi accounts the entry's picture is dropped before the entry itself is removed.
        if (this.app.currentAccount.isProtocol("ovi")) {
            ContactEntry entry = this.storage.getEntry(key);
            if (entry != null && entry.imageData != null) {
                entry.setImageData((byte[])null);
            }
        }

        this.storage.removeEntry(key);
        this.session.getMessageList(true);
        this.needsSave = true;
        this.listChanged = true;
        this.evictOldestInactive();
        return switched;
    }

    public final void clear() {
        this.current = null;
        this.conversations.clear();
        this.inactiveConversations.clear();
        this.storage.clear();
        this.listChanged = true;
        this.needsSave = true;
        this.hasPending = false;
    }

    public final void sendLeave(String text) {
        this.sendMarker(text, false);
    }

    /**
     * Both kinds are written into current with the session as sender: false marks the line with
     * "<", true with "/". Such a line clears the highlight, because it is not an unread incoming
     * message. needsSave is set even when no conversation is selected.
     */
    public final void sendMarker(String text, boolean outgoing) {
        if (this.current != null) {
            ChatTranscript transcript;
            String marker;
            if (!outgoing) {
                transcript = this.current;
                marker = "<";
            } else {
                transcript = this.current;
                marker = "/";
            }

            transcript.appendMessage(text, marker, this.session);
            this.current.highlightEnabled = false;
        }

        this.needsSave = true;
    }

    public final void leave(String text) {
        this.sendLeave(text);
    }

    /**
     * Marks every chat entry whose accountId equals the session's level and repaints after each
     * one. Entries that are already marked are not cleared here.
     */
    private void refreshUnread() {
        int level = this.session.level;

        for(int index = 0; index < AppContext2.chatEntries.size; ++index) {
            ChatEntry entry;
            if ((entry = AppContext2.chatEntries.getEntry(index)).accountId == level) {
                entry.highlighted = true;
                Dispatcher.repaintInstance();
            }
        }

    }

    /**
     * The picture is decoded, scaled to a square of avatar size and stored again as BMP bytes. If
     * decoding or scaling fails, the attachment is dropped silently and nothing else happens. The
     * transcript is then found the same way as in addMessage.
     */
    public final void addImage(String key, ImageAttachment attachment, Contact sender) {
        try {
            int size = this.app.getAvatarSize();
            Image image;
            try {
                image = Image.createImage(attachment.imageData, 0, attachment.imageData.length);
            } catch (Throwable e) {
                return;
            }

            attachment.imageData = Utils.encodeBmp(Utils.scaleImage(image, size, size));
        } catch (Exception e) {
            return;
        }

        ChatTranscript transcript;
        if ((transcript = (ChatTranscript)this.conversations.get(key.toLowerCase())) == null) {
            ChatTranscript inactive;
            if ((inactive = (ChatTranscript)this.inactiveConversations.get(key.toLowerCase())) != null) {
                transcript = this.registerConversation(key, (String)null, inactive);
                this.inactiveConversations.remove(key.toLowerCase());
            } else {
                transcript = this.ensureConversation(key);
            }
        }

        // ">" marks the item as incoming; the conversation then counts as unread.
        transcript.showItem(">", attachment, sender);
        transcript.highlightEnabled = true;
        this.hasPending = true;
        this.refreshUnread();
        // The sound plays whenever sound is on, without the visibility checks of
        // playSoundIfVisible.
        if (AppContext2.soundEnabled) {
            this.soundPlayer.play(this.packetBuilder.getReceiveIcon(sender), sender);
        }

        this.updateChat();
        this.app.updateScreen();
    }

    /**
     * Lookup order: an active transcript first, then an inactive one promoted with its old
     * selection time, otherwise a new one.
     */
    public final void addMessage(String key, String text, boolean highlight) {
        ChatTranscript transcript;
        if ((transcript = (ChatTranscript)this.conversations.get(key.toLowerCase())) == null) {
            ChatTranscript inactive;
            if ((inactive = (ChatTranscript)this.inactiveConversations.get(key.toLowerCase())) != null) {
                transcript = this.registerConversation(key, (String)null, inactive);
                this.inactiveConversations.remove(key.toLowerCase());
            } else {
                transcript = this.ensureConversation(key);
            }
        }

        if (this.app.currentAccount == this.session) {
            this.app.switchToConversation(key);
        }

        ContactEntry entry;
        (entry = this.storage.findEntry(key)).timestamp = System.currentTimeMillis();
        this.setActive(transcript, highlight);
        transcript.appendMessage(text, ">", this.session);
        this.playSoundIfVisible(transcript);
        this.vibrateIfNeeded(transcript);
        this.updateChat();
        this.needsSave = true;
    }

    /**
     * The open chat takes the new line: its commands and a repaint. Not under the contact list: its
     * entries share chatCommand and historyCommand, which the chat labels as its own (the chat is
     * attached again when it is opened from the list).
     */
    private void updateChat() {
        if (this.app.chatView != null && this.app.navigator.display.getCurrent().isShown() && this.app.navigator.currentTarget != this.app.chatList) {
            this.app.chatView.updateCommands();
            this.app.chatView.requestRepaint();
        }
    }

    /**
     * hasPending follows the highlight of this call alone, not of all conversations.
     */
    public final void setActive(ChatTranscript transcript, boolean highlight) {
        transcript.highlightEnabled = highlight;
        this.hasPending = highlight;
        this.refreshUnread();
        transcript.startTime = System.currentTimeMillis();
        ConversationItem item;
        if ((item = this.app.chatView) != null) {
            item.onContactUpdated(transcript);
        }

        this.app.updateScreen();
    }

    /**
     * Plays only when sound is enabled, the player's playing flag is set and the display is shown,
     * and then only if the message is not for the conversation open on mainCanvas. For example, a
     * line for the selected transcript while mainCanvas is the current target stays silent, and
     * the same line on any other view plays.
     */
    public final void playSoundIfVisible(ChatTranscript transcript) {
        ChatTranscript selected = this.current;
        if (AppContext2.soundEnabled) {
            if (this.soundPlayer.playing) {
                if (this.app.navigator.display.getCurrent().isShown()) {
                    if (selected == null || !selected.equals(transcript) || selected.equals(transcript) && this.app.navigator.currentTarget != this.app.mainCanvas) {
                        this.soundPlayer.play(this.packetBuilder.getReceiveIcon(this.session), this.session);
                    }
                }
            }
        }
    }

    /**
     * Vibrates for 1500 ms unless the message belongs to the selected transcript while the current
     * view's index is 1021. The index comes from viewIndex for canvases and from screenId for
     * other screens.
     */
    public final void vibrateIfNeeded(ChatTranscript transcript) {
        ChatTranscript selected = this.current;
        if (AppContext2.vibrateEnabled && this.app.navigator.display.getCurrent().isShown()) {
            int canvasIndex = 0;
            if (this.app.navigator.currentTarget instanceof BaseCanvas) {
                canvasIndex = ((BaseCanvas)this.app.navigator.currentTarget).viewIndex;
            } else {
                canvasIndex = this.app.screenId(this.app.navigator.currentTarget);
            }

            if (selected == null || !selected.equals(transcript) || canvasIndex != 1021) {
                this.app.navigator.display.vibrate(1500);
            }
        }
    }

    /**
     * Only active transcripts are checked; an unread inactive one does not count.
     */
    public final boolean hasActiveConversation() {
        if (this.conversations != null && this.conversations.size() > 0) {
            for(Enumeration elements = this.conversations.elements(); elements.hasMoreElements(); ) {
                if (((ChatTranscript)elements.nextElement()).highlightEnabled) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean hasConversations() {
        if (this.conversations != null && this.conversations.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Never returns null for a non-null key, because a missing conversation is created. The result
     * also becomes current.
     */
    public final ChatTranscript selectConversation(String key) {
        ChatTranscript transcript;
        if ((transcript = (ChatTranscript)this.conversations.get(key.toLowerCase())) == null) {
            ChatTranscript inactive;
            if ((inactive = (ChatTranscript)this.inactiveConversations.get(key.toLowerCase())) != null) {
                transcript = this.registerConversation(key, (String)null, inactive);
                this.inactiveConversations.remove(key.toLowerCase());
            } else {
                transcript = this.ensureConversation(key);
            }
        }

        this.current = transcript;
        return transcript;
    }

    // returns the conversation with the smallest (oldest == true) or largest selection time
    private static ChatTranscript findByTimestamp(Hashtable table, boolean oldest) {
        ChatTranscript result = null;
        Enumeration elements = table.elements();

        while(elements.hasMoreElements()) {
            ChatTranscript candidate = (ChatTranscript)elements.nextElement();
            long candidateTime = candidate.lastSelectionTime;
            if (result != null) {
                long resultTime = result.lastSelectionTime;
                if (!oldest && candidateTime > resultTime) {
                    result = candidate;
                    continue;
                }

                if (oldest && candidateTime < resultTime) {
                    result = candidate;
                }
                continue;
            }

            result = candidate;
        }

        return result;
    }

    /**
     * Promotes the inactive transcript with the largest lastSelectionTime, keeping that time, into
     * the active table. It is called after a removal, so the freed slot is filled.
     */
    private void evictOldestInactive() {
        ChatTranscript transcript;
        if ((transcript = findByTimestamp(this.inactiveConversations, false)) != null) {
            this.registerConversation(transcript.title, (String)null, transcript);
            this.inactiveConversations.remove(transcript.title.toLowerCase());
        }

    }

    /**
     * Drops the inactive transcript with the smallest lastSelectionTime for good.
     */
    private void removeNewestInactive() {
        ChatTranscript transcript;
        if ((transcript = findByTimestamp(this.inactiveConversations, true)) != null) {
            this.inactiveConversations.remove(transcript.title.toLowerCase());
            this.needsSave = true;
        }

    }

    /**
     * The active transcript selected longest ago becomes inactive and loses its storage entry, but
     * keeps its text.
     */
    private void moveOldestToInactive() {
        ChatTranscript transcript;
        if ((transcript = findByTimestamp(this.conversations, true)) != null) {
            this.inactiveConversations.put(transcript.title.toLowerCase(), transcript);
            this.conversations.remove(transcript.title.toLowerCase());
            this.storage.removeEntry(transcript.title);
            this.needsSave = true;
        }

    }

    /**
     * Acts only on a highlighted transcript. hasPending is cleared even if another conversation is
     * still unread, and updateContactState runs only once none is.
     */
    public final void deactivate(ChatTranscript transcript) {
        if (transcript.highlightEnabled) {
            transcript.highlightEnabled = false;
            this.hasPending = false;
            if (!this.hasActiveConversation()) {
                this.app.updateContactState(this.session);
            }

            this.needsSave = true;
        }
    }

    /**
     * oldKey is used as given, without lower-casing, so it must already be in the table's
     * lower-case form. The storage entry is recreated under the new key with the old entry's
     * timestamp, or 0 when there was none.
     */
    public final void renameConversation(String oldKey, String newKey, String displayName) {
        ChatTranscript transcript;
        if ((transcript = (ChatTranscript)this.conversations.get(oldKey)) != null) {
            long timestamp = 0L;
            ContactEntry entry;
            if ((entry = this.storage.findEntry(oldKey)) != null) {
                timestamp = entry.timestamp;
            }

            this.conversations.remove(oldKey);
            transcript.setText(newKey);
            this.conversations.put(newKey.toLowerCase(), transcript);
            this.storage.removeEntry(oldKey);
            this.storage.addEntry(newKey, displayName, timestamp);
        }
    }

    private ChatTranscript ensureConversation(String key) {
        return this.createConversation(key, (String)null);
    }

    /**
     * A given transcript keeps its lastSelectionTime, while a new one gets the current time. For
     * example, with 10 active and 5 inactive transcripts, the oldest active one moves down and the
     * result is 10 and 6; with 10 and 10, the oldest inactive one is dropped and the oldest active
     * one moves down, so the result is 10 and 10 again. The display text is the storage entry's
     * name, or the key itself.
     */
    private ChatTranscript registerConversation(String key, String displayName, ChatTranscript transcript) {
        long timestamp;
        if (transcript != null) {
            timestamp = transcript.lastSelectionTime;
        } else {
            transcript = new ChatTranscript(key);
            timestamp = System.currentTimeMillis();
        }

        // at most 10 active and 20 conversations in total are kept
        if (this.conversations.size() + this.inactiveConversations.size() >= 20) {
            this.removeNewestInactive();
            this.moveOldestToInactive();
        } else if (this.conversations.size() >= 10) {
            this.moveOldestToInactive();
        }

        this.conversations.put(key.toLowerCase(), transcript);
        this.storage.addEntry(key, displayName, timestamp);
        transcript.lastSelectionTime = timestamp;
        ContactEntry entry;
        ChatTranscript target;
        String text;
        if ((entry = this.storage.getEntry(key)) != null) {
            target = transcript;
            text = entry.getDisplayName();
        } else {
            target = transcript;
            text = key;
        }

        target.currentText = text;
        this.needsSave = true;
        this.listChanged = true;
        return transcript;
    }

    private ChatTranscript createConversation(String key, String displayName) {
        return this.registerConversation(key, displayName, (ChatTranscript)null);
    }

    public final Enumeration getConversationKeys() {
        return this.conversations.keys();
    }

    public final void clearChangedFlag() {
        this.listChanged = false;
    }

    /**
     * One record per transcript: owner, the domain for msn, title, display name, two times, a
     * highlight byte, a skipped byte, then lines until a null string. Reading stops at the first
     * record of another owner. Active records go through createConversation, so the limits apply.
     * Errors are ignored, and the method always returns true with needsSave cleared.
     */
    private boolean loadConversations(String userId, String suffix, boolean active) {
        RecordStore store = null;

        try {
            String storeName = new StringBuffer().append(this.session.protocol).append(suffix).toString();
            String protocol = this.session.protocol;
            if ((store = RecordStore.openRecordStore(storeName, false)).getNumRecords() > 0) {
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                RecordDataStream stream = new RecordDataStream();

                while(records.hasNextElement()) {
                    stream.setData(records.nextRecord());
                    String owner = stream.readString();
                    String expected = userId;
                    String actual = owner;
                    // For msn, both addresses are normalized before they are compared, and the
                    // stored domain must equal the session's domain.
                    if (this.session.isProtocol("msn")) {
                        expected = Message2.normalizeAddress(userId);
                        actual = Message2.normalizeAddress(owner);
                    }

                    if (!expected.equals(actual) || this.session.isProtocol("msn") && !stream.readString().equals(this.session.domain)) {
                        break;
                    }

                    String title = stream.readString();
                    String displayName = stream.readString();
                    long lastUpdate = stream.readLong();
                    // This holds the saved lastSelectionTime; it goes to the storage entry, while
                    // the transcript's own selection time is the load time set by
                    // createConversation.
                    long entryTime = stream.readLong();
                    boolean highlighted = stream.readByte() == 1;
                    stream.readByte();
                    String line;
                    if ((line = stream.readString()) != null) {
                        ChatTranscript transcript;
                        if (active) {
                            transcript = this.createConversation(title, displayName);
                        } else {
                            transcript = new ChatTranscript(title);
                            if (displayName == null) {
                                displayName = title;
                            }

                            transcript.currentText = displayName;
                            this.inactiveConversations.put(title.toLowerCase(), transcript);
                        }

                        transcript.highlightEnabled = highlighted;
                        transcript.lastUpdateTime = lastUpdate;

                        for(; line != null; line = stream.readString()) {
                            // this marker introduces an image attachment entry
                            if (line.equals("#!?|#!?|")) {
                                String id = stream.readString();
                                String name = stream.readString();
                                String fileName = stream.readString();
                                String caption = stream.readString();
                                int kind = stream.readInt();
                                byte[] data;
                                RecordDataStream.stripLengthPrefix(data = stream.readLengthPrefixed());
                                ImageAttachment attachment;
                                (attachment = new ImageAttachment(id, kind, data, name)).description = caption;
                                attachment.fileName = fileName;
                                transcript.addItem(attachment, (String)null, protocol);
                            } else {
                                // the last character of a stored line is its direction marker
                                transcript.appendMessageByKey(line.substring(0, line.length() - 1), line.substring(line.length() - 1), protocol);
                            }
                        }

                        if (active) {
                            ContactEntry entry;
                            (entry = this.storage.findEntry(transcript.title)).timestamp = entryTime;
                        }
                    }
                }

                // Nulling the store skips the second close; after an exception the block below
                // closes the store instead.
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        this.needsSave = false;
        return true;
    }

    /**
     * Writes one record in the same field order that loadConversations reads. History lines that
     * name an attachment become the marker followed by its fields and bytes; other lines are
     * written as stored, with their trailing direction character. Errors are ignored, and the
     * store is closed afterwards.
     */
    private void saveConversation(ChatTranscript transcript, String storeName) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);
            RecordDataStream stream;
            (stream = new RecordDataStream()).reset();
            String userId = this.session.userId;
            stream.writeString(userId);
            if (this.session.protocol.equals("msn")) {
                stream.writeString(this.session.domain);
            }

            stream.writeString(transcript.title);
            stream.writeString(transcript.currentText);
            stream.writeLong(transcript.lastUpdateTime);
            stream.writeLong(transcript.lastSelectionTime);
            stream.writeByte(transcript.highlightEnabled ? (byte)1 : (byte)0);
            stream.writeByte(transcript.isFrozen ? (byte)1 : (byte)0);
            Vector history = transcript.history;

            for(int index = 0; index < history.size(); ++index) {
                ImageAttachment attachment;
                if ((attachment = transcript.findItem((String)history.elementAt(index))) == null) {
                    stream.writeString((String)history.elementAt(index));
                } else {
                    stream.writeString("#!?|#!?|");
                    stream.writeString(attachment.name);
                    stream.writeString(attachment.label);
                    stream.writeString(attachment.fileName);
                    stream.writeString(attachment.description);
                    stream.writeInt(attachment.type);
                    byte[] data = attachment.imageData;
                    stream.writeBytes(data, 0, data.length);
                }
            }

            store.addRecord(stream.toByteArray(), 0, stream.size());
        } catch (Exception e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Deleting the store first means the records afterwards hold only the current transcripts;
     * deleting a missing store throws, and that is ignored.
     */
    private void saveAll(Hashtable table, String suffix) {
        String storeName = new StringBuffer().append(this.session.protocol).append(suffix).toString();

        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }

        for(Enumeration elements = table.elements(); elements.hasMoreElements(); this.saveConversation((ChatTranscript)elements.nextElement(), storeName)) {
            ;
        }

        this.needsSave = false;
    }

    public final boolean loadAll(String userId) {
        boolean loaded = this.loadConversations(userId, "conversations", true);
        // The non-short-circuit & makes the inactive store load even if the first call returns
        // false.
        return loaded & this.loadConversations(userId, "inactconv", false);
    }

    /**
     * Writes only for contacts that are editable or have statusCode 9 or more; for other contacts
     * needsSave stays set. It always returns true.
     */
    public final boolean save(Contact contact) {
        if (!this.needsSave) {
            return true;
        } else {
            if (contact.editable || contact.statusCode >= 9) {
                if (this.session.isProtocol("ovi")) {
                    AppContext2.saveOviContact(contact, this);
                }

                this.saveAll(this.conversations, "conversations");
                this.saveAll(this.inactiveConversations, "inactconv");
            }

            return true;
        }
    }

    /**
     * Counts only active conversations.
     */
    public final boolean hasMultiple() {
        if (this.conversations.size() > 1) {
            return true;
        } else {
            return false;
        }
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Same as the hasPending flag. */
    public final boolean hasNewMessages() {
        return this.hasPending;
    }

    /** Same as the hasPending flag. */
    public final boolean hasPending() {
        return this.hasPending;
    }

    /** On logout: saves the conversations of the account (save). */
    public final boolean disconnect(Contact contact) {
        return this.save(contact);
    }

    /** Same as getConversation. */
    public final ChatTranscript find(String key) {
        return this.getConversation(key);
    }

    /** Same as removeConversation. */
    public final boolean remove(String key) {
        return this.removeConversation(key);
    }



    /** Same as hasActiveConversation. */
    public final boolean isActive() {
        return this.hasActiveConversation();
    }


    /** On logout: the conversations are dropped (clear). */
    public final void disconnect() {
        this.clear();
    }

    /** A conversation being closed stops counting as unread first (deactivate). */
    public final void close(ChatTranscript transcript) {
        this.deactivate(transcript);
    }

    /** The account the conversations belong to (= session; set with it in the constructor). */
    public Contact localUser;

    /** On logout (AppContext2.closeChat): the account's conversations are written (save). */
    public final boolean removeAccount(Contact contact) {
        return this.save(contact);
    }

    /** The account's tab is marked while one of its conversations has unread messages (hasActiveConversation). */
    public final boolean isConnected() {
        return this.hasActiveConversation();
    }

    /** Shows the text as a notice line ("/") in the current conversation (sendMarker). */
    public final void setText(String text) {
        this.sendMarker(text, true);
    }

    /** The open conversations (ChatTranscript), as the avatar store is read back per conversation. */
    public final Enumeration elements() {
        return this.conversations.elements();
    }
}
