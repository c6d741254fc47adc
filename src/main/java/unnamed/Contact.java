/*
 * Holds one account's settings, saved logins and session state for a messaging service. The
 * constructor seeds defaults, then initProtocol picks the service's emoticon name table and smiley
 * sheet images. The per-slot login arrays stay null until initArrays runs, so it must come before
 * addEntry, loadEntry, fillEntry and hasNameUnread. addEntry and addEntryWithLabel fill a slot and
 * make it active, loadEntry copies the active slot into userId, password and presence, and
 * storeEntry and fillEntry move slots to and from the entries table through Utils' password
 * helpers. The contact list and the conversation store are built on first request, and the store
 * is kept until disconnect drops it, while packetBuffer holds a length-prefixed byte packet that
 * setPacket writes and matchesPacket compares.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Contact {
    /**
     * Field order matters here: packetBuffer is allocated before setPacket writes into it, and
     * protocol and knownNames are set before initProtocol reads them; minLength is stored twice,
     * also as protocolVersion.
     */
    public Contact(String protocol, String account, String display,
            int maxLength, int minLength, int maxEntries,
            String serverName) {
        this.protocolNames = null;
        this.loggedIn = false;
        this.lastActivity = 0L;
        this.lastUpdate = 0L;
        this.idleCount = 0;
        this.hasRemote = false;
        this.nickname = "";
        this.packetBuffer = new byte[128];
        this.autoScroll = true;
        this.scrollOffset = 0;
        this.loaded = true;
        this.supportsMessages = true;
        this.showTime = true;
        this.editable = true;
        this.selection = 0;
        this.authorized = false;
        this.ready = false;
        this.currentIndex = -1;
        this.activeIndex = 0;
        this.domain = "";
        this.displayHandle = "";
        this.dirty = false;
        this.busy = false;
        this.retryCount = 0;
        this.deleted = false;
        this.keyMap = null;
        this.ignored = false;
        this.iconImage = null;
        this.onlineOnly = false;
        this.hasAvatar = false;
        this.fixedSize = false;
        this.bold = false;
        this.selectable = true;
        this.readOnly = false;
        this.messages = new Vector<>();
        this.attributes = null;
        this.statusLine = "";
        this.muted = false;
        this.saved = false;
        this.partial = false;
        this.lastStatus = null;
        this.typing = false;
        this.visible = false;
        this.lastMessage = "";
        this.pendingText = "";
        this.presence = "Online";
        this.online = false;
        this.selectedIndex = -1;
        this.changed = false;
        // One row of four strings per slot, AppContext2.activeSlot rows at construction: column 0
        // login name (for msn without its domain), 1 password, 2 label, 3 status text, as
        // storeEntry and fillEntry use them.
        this.entries = new String[AppContext2.activeSlot][4];
        this.serverName = serverName;
        this.protocol = protocol;
        this.account = account;
        this.displayName = display;
        // The ClientID of the logins; displayName is also the name a new login clears.
        this.clientId = display;
        // The folder of the service's pictures ("/msn/title0.png") is named after its protocol.
        this.protocolDir = protocol;
        this.maxLength = maxLength;
        this.minLength = minLength;
        // The CSP version (11, 12 or 13) the request writer checks under this name.
        this.protocolVersion = minLength;
        this.maxEntries = maxEntries;
        this.connection = null;
        this.statusCode = (byte) 1;
        this.subState = (byte) 1;
        this.type = (byte) 0;
        this.hidden = false;
        this.showHeader = true;
        this.notify = true;
        this.blocked = false;
        this.sound = true;
        this.locked = false;
        this.note = "";
        this.unreadCount = -1;
        this.isCurrent = false;
        this.secure = true;
        this.remember = false;
        this.password = "";
        this.userId = "";
        // Writes header length 2 followed by the two bytes of CommandSet.zeroPair, so hasBadHeader
        // reports false until a different packet is set.
        this.setPacket(CommandSet.zeroPair, 2);
        this.knownNames = new Vector<>(20);
        this.initProtocol();
        // Compared with String.equals, so only the exact codes "msn" and "icq" turn
        // supportsMessages off.
        if (protocol.equals("msn") || protocol.equals("icq")) {
            this.supportsMessages = false;
        }
        this.smileyCodes = new String[CommandSet.padding][2];
    }

    public final boolean isProtocol(String protocol) {
        return Utils.equalsIgnoreCase(protocol, this.protocol);
    }

    /** The request writer's name for isProtocol. */
    public final boolean isService(String protocol) {
        return this.isProtocol(protocol);
    }

    /** Signed in: status codes 9 (online) to 13. */
    public final boolean isConnected() {
        // statusCode starts at 1 and resetState sets 0, so a new or reset account counts as not
        // connected.
        return this.statusCode >= 9;
    }

    /** The user's login name, taken from the default contact list id (GetList-Response). */
    public final void setLoginName(String name) {
        this.loginName = name;
    }

    /**
     * Whether the login asks the server (mys) for a single contact list; it does so when the
     * contact list size is limited.
     */
    public final boolean usesSingleList() {
        return this.limitContactList;
    }

    /** ContactListMaxSize sent at login: the account's maxContacts setting. */
    public final String getContactListMaxSize() {
        return String.valueOf(this.maxContacts);
    }

    /**
     * The note is stored first, so it stays on the account even when AppContext2 does not list the
     * account (index -1) and nothing is written to the table. Otherwise the resource string under
     * key index + 1 is parsed as a decimal int and 87 is added to get the stringTable row: for
     * index 0 whose resource reads "5", the note goes to row 92.
     */
    public final void updateNote(String note) {
        this.note = note;
        AppContext2 app;
        int index = (app = AppContext2.getInstance()).contactIndex(this);
        int key = 1 + index;
        if (index == -1) {
            return;
        }
        int number = Integer.parseInt(App.resources.getString(key), 10);
        app.stringTable.setValueAt(number + 87, this.note);
    }

    public final boolean hasUnread() {
        boolean has = false;
        // unreadCount starts at -1, so both that and 0 read as nothing unread.
        if (this.unreadCount > 0) {
            has = true;
        }
        return has;
    }

    public final ConversationStore getConnection() {
        if (this.userId != null
                && this.userId.length() != 0
                && (this.isProtocol("msn") || this.isProtocol("gta") || this
                        .isProtocol("ovi"))) {
            this.domain = this.userId.substring(this.userId.indexOf('@'));
        }
        // Built once: the store gets the contact list (created if needed, with no reload check)
        // and loads everything under the current userId; later calls return it as is until
        // disconnect sets it to null.
        if (this.connection == null) {
            this.connection = new ConversationStore(this.getMessageList(false),
                    this);
            this.connection.loadAll(this.userId);
        }

        return this.connection;
    }

    /**
     * The first call builds the list, binds it to this account and reloads it; later calls reload
     * only when check is true and the list has set needsReload.
     */
    public final ContactGroups getMessageList(boolean check) {
        if (this.messageList == null) {
            this.messageList = new ContactGroups();
            this.messageList.setContact(this);
            this.messageList.reload();
        } else if (this.messageList.needsReload && check) {
            this.messageList.reload();
        }

        return this.messageList;
    }

    public final void setCredentials(String userId, String password,
            boolean flag1, boolean flag2, boolean flag3) {
        // flag1, flag2 and flag3 become isCurrent, secure and remember; displayHandle then follows
        // the new userId.
        this.isCurrent = flag1;
        this.secure = flag2;
        this.remember = flag3;
        this.password = password;
        this.userId = userId;
        if (this.userId != null || this.userId.trim().length() > 1) {
            this.displayHandle = this.userId;
        }

        Utils.isEmpty(this.password);
    }

    // The first two bytes of a packet hold its length.
    public final boolean matchesPacket(byte[] p1) {
        // Differing length headers return false at once; otherwise the loop checks length + 2
        // bytes, header included, so a stored length of 2 compares 4 bytes, and p1 must hold at
        // least that many.
        short length = (short) RecordDataStream.readUnsignedShort(p1, 0);
        short current = (short) RecordDataStream.readUnsignedShort(
                this.packetBuffer, 0);
        if (length != current) {
            return false;
        }
        boolean result = true;
        for (short i = 0; i < current + 2; ++i) {
            if (p1[i] != this.packetBuffer[i]) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * True when the first two payload bytes (2 and 3) differ from CommandSet.zeroPair, the pair
     * the constructor writes.
     */
    public final boolean hasBadHeader() {
        boolean has = false;
        if (this.packetBuffer != null && this.packetBuffer.length >= 4
                && (this.packetBuffer[2] != CommandSet.zeroPair[0]
                || this.packetBuffer[3] != CommandSet.zeroPair[1])) {
            has = true;
        }

        return has;
    }

    /**
     * Returns the count after decrementing; pendingCount starts at 0 because the constructor does
     * not set it.
     */
    public final int decrementPending() {
        --this.pendingCount;
        return this.pendingCount;
    }

    public final void setStatusCode(byte code) {
        this.statusCode = code;
        // Codes from 9 up, the range isConnected treats as signed in, refresh the chat list, but
        // only while it is the navigator's current target. An open command menu is cleared before
        // the list is rebuilt, repainted and marked dirty; lower codes are only stored.
        if (this.statusCode >= (byte) 9) {
            ContactListScreen chatList = AppContext2.getInstance().chatList;
            if (chatList != null
                    && AppContext2.getInstance().navigator.currentTarget == chatList) {
                if (BaseCanvas.commandMenuOpen) {
                    CommandMenu.getInstance().clear();
                }

                chatList.refreshList();
                Dispatcher.repaintInstance();
                chatList.markDirty();
            }
        }

    }

    public final void setPacket(byte[] link, int len) {
        // Big-endian length in bytes 0 and 1, payload from byte 2: len 300 gives 1 and 44. With a
        // 128-byte buffer len can be at most 126; a null link writes only the header.
        this.packetBuffer[0] = (byte) (len / 256);
        this.packetBuffer[1] = (byte) (len % 256);
        if (link != null) {
            System.arraycopy(link, 0, this.packetBuffer, 2, len);
        }

    }

    public final void replacePacket(byte[] buffer) {
        // Copies a complete packet, header included, over the start of the buffer; it must be at
        // most 128 bytes, and bytes past its end keep their old values.
        System.arraycopy(buffer, 0, this.packetBuffer, 0, buffer.length);
    }

    public final void addEntry(String name, String value, String type, boolean flag, int index,
                               boolean flag2) {
        // Empty names or values leave the slot untouched; msn names must contain '@' after at
        // least one character, so "bob" and "@x" are rejected.
        if (Utils.isEmpty(name) || Utils.isEmpty(value)) {
            return;
        }
        if (isProtocol("msn") && name.indexOf('@') < 1) {
            return;
        }

        // Flag 0 marks the slot as read; hasNameUnread reports only slots still at -1. initArrays
        // must have run, and index must be below the slot count.
        this.readFlags[index] = 0;
        // storeEntry runs before extras is filled below, so column 2 is never null when it is
        // copied.
        this.storeEntry(name, value, index);
        this.names[index] = name;
        // The first saved name becomes the account's userId when it has none.
        if (Utils.isEmpty(this.userId)) {
            this.userId = name;
        }

        this.values[index] = value;
        this.extras[index] = this.entries[index][2];
        this.secureFlags[index] = flag;
        this.statusTexts[index] = type;
        this.rememberFlags[index] = flag2;
        // The written slot becomes the one loadEntry reads.
        this.activeIndex = index;
    }

    /**
     * Works like addEntry but takes the label directly, skips the msn '@' check and leaves the
     * entries table untouched.
     */
    public final void addEntryWithLabel(String name, String value, String type, String label,
                                        boolean flag, int index, boolean flag2) {
        if (Utils.isEmpty(name) || Utils.isEmpty(value)) {
            return;
        }

        this.readFlags[index] = 0;
        this.names[index] = name;
        if (Utils.isEmpty(this.userId)) {
            this.userId = name;
        }

        this.values[index] = value;
        this.extras[index] = label;
        this.secureFlags[index] = flag;
        this.statusTexts[index] = type;
        this.rememberFlags[index] = flag2;
        this.activeIndex = index;
    }

    public final void clearReadFlag(int index) {
        this.readFlags[index] = -1;
    }

    public final boolean hasNameUnread(String name) {
        boolean has = false;

        // Names match ignoring case; the flag tested is the one of the matching slot.
        for(int i = 0; i < this.names.length; ++i) {
            boolean match = Utils.equalsIgnoreCase(this.names[i], name);
            if(match) {
                if(this.readFlags[i] == -1) {
                    has = true;
                    break;
                }
            }
        }

        return has;
    }

    public final void updateDisplay() {
        // displayHandle takes the userId held before loadEntry replaces it with the active slot's
        // name; an msn userId without '@' after its first character returns before anything is
        // loaded.
        if (this.userId != null || this.userId.trim().length() > 1) {
            if (this.isProtocol("msn") && this.userId.trim().indexOf('@') < 1) {
                return;
            }
            this.displayHandle = this.userId;
        }
        this.loadEntry();
    }

    public final void loadEntry() {
        // Copies the active slot into the session fields; isCurrent is true only when activeIndex
        // equals currentIndex, which starts at -1, so no slot is current until currentIndex is
        // set.
        this.userId = this.names[this.activeIndex];
        this.password = this.values[this.activeIndex];
        this.presence = this.statusTexts[this.activeIndex];
        this.secure = this.secureFlags[this.activeIndex];
        this.remember = this.rememberFlags[this.activeIndex];
        this.isCurrent = this.activeIndex == this.currentIndex;
    }

    /**
     * Arrays are sized from AppContext2.activeSlot at call time. Each slot starts unread (-1),
     * with empty strings, remember off and secure copied from the account's current flag, so
     * calling it again wipes every saved slot.
     */
    public final void initArrays() {
        this.readFlags = new int[AppContext2.activeSlot];
        this.names = new String[AppContext2.activeSlot];
        this.values = new String[AppContext2.activeSlot];
        this.statusTexts = new String[AppContext2.activeSlot];
        this.extras = new String[AppContext2.activeSlot];
        this.secureFlags = new boolean[AppContext2.activeSlot];
        this.rememberFlags = new boolean[AppContext2.activeSlot];

        for(int i = 0; i < AppContext2.activeSlot; ++i) {
            this.readFlags[i] = -1;
            this.names[i] = "";
            this.values[i] = "";
            this.statusTexts[i] = "";
            this.extras[i] = "";
            this.secureFlags[i] = this.secure;
            this.rememberFlags[i] = false;
        }

    }

    public final int indexOfName(String name) {
        int index = -1;

        // The protocol tested is the one of AppContext2's current account, not this account's.
        if (AppContext2.getInstance().currentAccount.isProtocol("msn")
                || AppContext2.getInstance().currentAccount.isProtocol("yah")
                || AppContext2.getInstance().currentAccount.isProtocol("ovi")) {
            // Matches the uppercased name, then folds an index from the second half of the table
            // onto the first: with 40 names a match at 25 gives 5. A miss stays -1, because Java's
            // % keeps the dividend's sign.
            index = this.knownNames.indexOf(name.toUpperCase())
                    % (this.knownNames.size() / 2);
        } else if (!AppContext2.getInstance().currentAccount.isProtocol("mys")
                && !AppContext2.getInstance().currentAccount
                .isProtocol("icq")
                && !AppContext2.getInstance().currentAccount
                .isProtocol("gta")) {
            // All other services except mys, icq and gta also match uppercased; those three match
            // the name as given.
            index = this.knownNames.indexOf(name.toUpperCase());
        } else {
            index = this.knownNames.indexOf(name);
        }

        return index;
    }

    private void initProtocol() {
        // The protocol is matched exactly, and any code not listed falls back to the msn table.
        this.knownNames.removeAllElements();
        String[] working;
        if (this.protocol.equals("aim")) {
            working = CommandSet.shortAsciiEmoticons;
            this.protocolNames = working;
        } else if (this.protocol.equals("icq")) {
            working = CommandSet.asciiEmoticons;
            this.protocolNames = working;
        } else if (this.protocol.equals("msn")) {
            working = CommandSet.msnEmoticons;
            this.protocolNames = working;
        } else if (this.protocol.equals("yah")) {
            working = CommandSet.extendedAsciiEmoticons;
            this.protocolNames = working;
        } else if (this.protocol.equals("mys")) {
            working = CommandSet.textSmileys;
            this.protocolNames = working;
        } else if (this.protocol.equals("ovi")) {
            working = CommandSet.yahooEmoticons;
            this.protocolNames = working;
        } else if (this.protocol.equals("gta")) {
            working = CommandSet.aimEmoticons;
            this.protocolNames = working;
        } else {
            working = CommandSet.msnEmoticons;
            this.protocolNames = working;
        }

        for(int i = 0; i < this.protocolNames.length; ++i) {
            this.knownNames.addElement(this.protocolNames[i]);
        }

        // Smiley sheets load from the folder named after the protocol, such as
        // "/aim/smilies_screen" for aim.
        this.smileyScreenImage = AppContext2.getResources().loadImage(
                "/" + this.protocol + "/smilies_screen");
        this.smileyDialogImage = AppContext2.getResources().loadImage(
                "/" + this.protocol + "/smilies_dlg");
    }

    /**
     * smileyWidth and smileyHeight must be set to nonzero cell sizes first: a 160-pixel-wide sheet
     * with 16-pixel cells gives 10 columns.
     */
    public final int getColumns() {
        return this.smileyScreenImage.getWidth() / this.smileyWidth;
    }

    public final int getRows() {
        return this.smileyScreenImage.getHeight() / this.smileyHeight;
    }

    public final String getNickname() {
        // A null or blank nickname falls back to userId; otherwise the nickname is returned
        // trimmed.
        if (this.nickname == null || this.nickname.trim().length() <= 0) {
            return this.userId;
        }

        return this.nickname.trim();
    }

    private void storeEntry(String address, String password, int index) {
        // For msn only the part before '@' is kept, which addEntry has checked is present:
        // "bob@host" stores "bob".
        if (this.protocol.equals("msn")) {
            this.entries[index][0] = address.substring(0, address.indexOf('@'));
        } else {
            this.entries[index][0] = address;
        }

        this.entries[index][1] = password;
        // An existing label in column 2 is kept; only a missing or empty one is replaced.
        if (Utils.isEmpty(this.entries[index][2])) {
            this.entries[index][2] = "";
        }

        // The password is then passed with the whole table to Utils.setAccountPassword for this
        // row.
        Utils.setAccountPassword(this.entries, password, index);
    }

    public final void fillEntry(int index) {
        // Rebuilds the row from the slot arrays, then replaces values[index] with what
        // Utils.getAccountPassword derives from that row.
        this.entries[index][0] = this.names[index];
        this.entries[index][1] = this.values[index];
        this.entries[index][3] = this.statusTexts[index];
        this.entries[index][2] = this.extras[index];
        // The password was encrypted under the msn ID without its domain (storeEntry).
        if (this.protocol.equals("msn") && this.names[index] != null && this.names[index].indexOf('@') > 0) {
            this.entries[index][0] = this.names[index].substring(0, this.names[index].indexOf('@'));
        }
        this.values[index] = Utils.getAccountPassword(this.entries, index);
    }

    public final String getEntryValue(int index) {
        // Returns column 1 as last written by storeEntry or fillEntry.
        return this.entries[index][1];
    }

    public final void incrementIdle() {
        ++this.idleCount;
    }

    public final void resetIdle() {
        this.idleCount = 0;
    }

    public final String getLabel() {
        return AppContext2.getInstance().getAccountString(1, this);
    }

    public final void disconnect() {
        // The store is cleared and dropped, so the next getConnection builds and reloads a new
        // one; the contact list is kept.
        if (this.connection != null) {
            this.connection.clear();
            this.connection = null;
        }

    }

    public boolean loggedIn;
    public boolean hasRemote;
    public int smileyHeight;
    public int smileyWidth;
    public int scrollPos;
    public int scrollMax;
    public Image smileyScreenImage;
    public Image smileyDialogImage;
    public String[] protocolNames;
    /**
     * Emoticon names of this protocol in table order, searched by indexOfName.
     */
    private Vector knownNames;
    public String[][] smileyCodes;
    public long lastActivity;
    public long lastUpdate;
    public int idleCount;
    public String lastStatus;
    public byte type;
    public boolean typing;
    public boolean visible;
    public String lastMessage;
    public String pendingText;
    public boolean isCurrent;
    public boolean secure;
    public boolean remember;
    public String password;
    public String userId;
    public String nickname;
    public String presence;
    public String[] statusTexts;
    public long lastSync;
    /**
     * 128 bytes: a two-byte big-endian length, then the payload.
     */
    public byte[] packetBuffer;
    public int pendingCount;
    private ConversationStore connection;
    private ContactGroups messageList;
    public int unreadCount;
    public byte statusCode;
    public byte subState;
    public boolean ready;
    public int maxLength;
    public int minLength;
    public int maxEntries;
    public boolean hidden;
    public boolean showHeader;
    public boolean notify;
    public boolean blocked;
    public boolean sound;
    public boolean locked;
    public boolean autoScroll;
    public int scrollOffset;
    public String note;
    public String title;
    public boolean loaded;
    public boolean requested;
    public String mainText;
    public boolean selectable;
    public boolean online;
    public int selectedIndex;
    /**
     * -1 means no slot is current; loadEntry compares it with activeIndex.
     */
    public int currentIndex;
    public String domain;
    public String displayHandle;
    public boolean dirty;
    public String proxy;
    public String serverName;
    public String host;
    public String account;
    public String displayName;
    /** The <P>_CLIENT_ID the account was made with, sent as ClientID in every Login-Request. */
    public String clientId;
    public String protocol;
    public boolean deleted;
    public byte[] keyMap;
    public boolean ignored;
    public Image iconImage;
    public boolean onlineOnly;
    public boolean hasAvatar;
    public boolean fixedSize;
    public boolean bold;
    public boolean readOnly;
    public Vector messages;
    public Hashtable attributes;
    public String statusLine;
    public boolean muted;
    public boolean saved;
    public boolean partial;
    public String greeting;
    public String awayMessage;
    public String realName;
    public String groupName;
    public String email;
    public String phone;
    public String birthday;
    public String location;
    public String website;
    public String bio;
    public String timezone;
    public String language;
    public int count;
    public boolean expanded;
    public int level;
    public boolean supportsMessages;
    public boolean showTime;
    public boolean editable;
    public String[] names;
    public String[] values;
    public String[] extras;
    public boolean[] secureFlags;
    public boolean[] rememberFlags;
    public int selection;
    /**
     * The slot last written by addEntry and read by loadEntry.
     */
    public int activeIndex;
    /**
     * Per slot: -1 unread (set by initArrays and clearReadFlag), 0 read (set by addEntry).
     */
    public int[] readFlags;
    public boolean authorized;
    public String[][] entries;
    public boolean changed;
    public boolean busy;
    public int retryCount;
    public int protocolVersion;
    public String loginName;
    public boolean invisible;
    /** Presence status that logs in as "Offline" (msn). */
    public String offlineStatus = "";
    public boolean presenceVersioning;
    public String presenceVersion;
    public boolean statusContentReferred;
    public boolean publishVCard;
    public boolean sendFlag;
    public boolean limitContactList;
    public String personalStatus;
    public String firstName;
    public String lastName;
    public String city;
    public String region;
    public String profileFirstName;
    public String profileLastName;
    public String profilePhone;
    public String profileEmail;
    public String profileCity;
    public String profileRegion;
    /** The Options menu off the grid offers Home (back to the service grid) for this account. */
    public boolean canGoHome = true;
    public boolean needsRefresh;
    public boolean fileTransfer;
    public boolean offlineMessaging;
    public boolean profileEnabled;
    public boolean smileyOn;
    /** Largest contact list the account handles (account setting, see loadAccounts). */
    public int maxContacts;

    // Account settings and session state the controller (AppContext2) keeps on the account.
    /** Own status message (presence text) sent with status updates; null until set. */
    public String statusMessage;
    /** Index of the first custom status row among the status commands. */
    public int customStatusOffset;
    public int requestCount;
    public String requestText;
    public boolean resendRequested;
    /** Login name typed on the login form (before it is stored in a slot). */
    public String login;
    public String info;
    public String savedLogin;
    public String savedLoginName;
    public String savedPassword;
    public boolean passwordChanged;
    public boolean autoLogin;
    public boolean showBanner;
    public boolean isDefault;
    public boolean modified;
    /** Messages waiting for the conversation named by the key (Message2 values). */
    public java.util.Hashtable pendingMessages;
    public boolean enabled;
    public int retryDelay;
    public int keepAlive;
    public int timeoutMillis;
    public int loginMode;
    public int loginStatus;
    public int maxMessageLength;
    public int protocolCode;
    public int status;
    public int initialStatus;
    public int savedStatus;
    public String protocolDir;
    public String extraConfig;
    public String serverInfo;
    public String secondaryServer;
    public String defaultGroup;
    public String address;
    public String filterText;
    public Object profileInfo;
    public byte[] avatarData;
    public Image cachedImage;
    public Vector openList;
    public boolean groupChat;
    public boolean statusMessages;
    public boolean customStatus;
    public boolean showOffline;
    public boolean allowAdd;
    public boolean allowRemove;
    public boolean emailNotify;
    public boolean autoReconnect;
    public boolean history;
    public boolean supportsInvisible;
    public boolean directChat;

    /** Same as getMessageList: the account's contact list. */
    public final ContactGroups getGroups(boolean check) {
        return getMessageList(check);
    }

    /** Same as setPacket. */
    public final void setEntry(byte[] link, int len) {
        setPacket(link, len);
    }

    /** Same as matchesPacket. */
    public final boolean matches(byte[] packet) {
        return matchesPacket(packet);
    }

    /** Same as initArrays. */
    public final void init() {
        initArrays();
    }

    /** The account's login name (userId). */
    public final String getAccountName() {
        return userId;
    }

    /** The account's login name (userId). */
    public final String getName() {
        return userId;
    }

    /** Same as usesSingleList: the account keeps one contact list. */
    public final boolean hasSingleGroup() {
        return usesSingleList();
    }

    /** True when another account of the same service is logged in with this login name. */
    public final boolean isDuplicateLogin(String name) {
        if (name == null) {
            return false;
        }
        AppContext2 app = AppContext2.getInstance();
        // Matching is exact on both protocol and userId, unlike isProtocol, and this account and
        // logged-out accounts are skipped.
        int count = app.getAccountCount();
        for (int i = 0; i < count; i++) {
            Contact other = app.getAccount(i);
            if (other != null && other != this && other.loggedIn && protocol != null
                    && protocol.equals(other.protocol) && name.equals(other.userId)) {
                return true;
            }
        }
        return false;
    }

    /** Back to the logged-out state after a disconnect. */
    public final void resetState() {
        // statusCode 0 makes isConnected false; the conversation store stays until disconnect.
        loggedIn = false;
        ready = false;
        statusCode = 0;
        subState = 0;
        lastStatus = null;
    }

    /** Rebuilds the rows of the account's contact list (reloading it first when check is set). */
    public final void refresh(boolean check) {
        getMessageList(check).refresh();
    }

    /** The readOnly flag as ContactListScreen asks for it. */
    public final boolean isReadOnly() {
        return this.readOnly;
    }


    /** The login domain appended to bare user ids. */
    public final void setDomain(String domain) {
        this.domain = domain;
    }

    /** The conversation store the contacts' pictures are kept and restored with (= getConnection()). */
    public final ConversationStore getAvatarCache() {
        return this.getConnection();
    }

    /** The account carries its own presence (presence, statusCode, statusMessage, changed). */
    public final Contact getPresence() {
        return this;
    }
}
