package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One request to the IM server, or one transaction the server sent on its own (a task of
 * MessengerService). The subclass MsnPayloadWriter holds the WBXML writers and readers; this base
 * holds the request's state, its TransactionID and the choice of writer and reader for its type.
 */
public abstract class Message2 {
    /** The task waits in MessengerService.tasks to be sent (the state the constructor gets). */
    public static final int STATE_QUEUED = 2;
    /** The request went out; the task waits for the transaction with its TransactionID. */
    public static final int STATE_SENT = 3;
    /** Held back until MessengerService.setPaused(false) resumes it. */
    public static final int STATE_HELD = 1;
    /** Nothing more to send or read. */
    public static final int STATE_DONE = 4;

    /** A reply that matched no transaction is given up this long after the HTTP response. */
    private static final long REPLY_TIMEOUT = 30000L;

    /** The stream the static writers of MsnPayloadWriter write the request body to. */
    public static OutputStream output;
    /** Every TransactionID the client makes has this many characters. */
    public static int sessionIdLength = 8;
    /**
     * Advanced only inside the synchronized newTransactionId, so two tasks never get the same id
     * from one counter value.
     */
    private static int nextTransaction;

    // --- queue state (MessengerService, WbxmlParser, MessageDispatcher) ---
    public int type;
    public int messageType;
    public int state;
    public int status;
    public int attempts;
    public boolean requeue = true;
    public Contact contact;
    public String target;
    public String displayName;
    /** The user or chat a request waiting for the user's answer is filed under (see buildKey). */
    public String messageKey;
    /** The length-prefixed InviteID a CancelInvite refers to. */
    public byte payload[];
    /** What the controller asked the request for; the reply is routed by these. */
    public boolean waitForReply;
    public boolean expectsReply;
    public boolean infoRequest;
    public boolean temporary;
    public boolean profileUpdate;
    /** What the reader made of the reply: false also for results that need a further step. */
    public boolean succeeded;
    private boolean requestSent;
    private boolean ackPending;
    private long respondedAt;

    // --- transaction ids ---
    /** This task's own TransactionID (sessionIdLength bytes). */
    public byte sessionId[];
    /** The TransactionID of a server transaction, echoed back in the acknowledgement. */
    public byte transactionId[] = new byte[64];
    public int transactionIdLength;
    public Vector sentSessionIds;

    // --- reply ---
    public int statusCode;
    public int errorCode;
    public String resultDescription;
    public int stage = 1;
    public int pingInterval;
    public byte ackType;

    // --- login ---
    public int authScheme;
    public String clientId;
    public char password[];
    public int keepAliveTime = 600;
    public String clientInfo;
    public boolean skipLoginPresence;
    public String presenceLabel;
    public String presenceStatus;
    public byte digest[];

    // --- presence ---
    public boolean acceptFlag;
    public byte presenceState;
    public boolean sendNickname;
    public String nickname;
    public boolean sendContent;
    public byte contentData[];
    public String statusMessage;
    public boolean sendPersonalStatus;
    public String personalStatus;
    public boolean personalStatusFlag;
    public boolean invisibleStatus;
    public boolean onlineStatus;
    public boolean availabilityPresent;
    public int availabilityValue;
    public boolean statusPresent;
    public int statusValue;
    public String otherContact;

    // --- messages and invitations ---
    public String contentType = "text/plain";
    public int contentLength;
    public byte contentEncoding = 22;
    public String charset = "";
    public String fileName;
    public String recipient;
    public Vector recipients;
    public String sender;
    public byte messageBytes[];
    public String messageId;
    public String messageText;
    public String inviteId;
    public byte inviteIdBytes[];
    public byte inviteType;
    public boolean acceptInvite;
    public String joinKey;
    public byte joinKeyBytes[];
    public byte remoteId[];
    public String sessionInfo;
    public ImageAttachment attachment;
    public byte attachmentData[];
    public int contentKind;
    public boolean deliverable = true;

    // --- lists and groups ---
    public String targetAddress;
    public Vector targetAddresses;
    public String contactAddress;
    public Vector extraAddresses;
    public String groupName;
    public byte groupId[];
    public byte groupIdBytes[];
    public String groupIdText;
    public String groupAddress;
    public Vector groupMembers;
    public byte listId[];
    public String listIdText;
    public String subjectAddress;
    public boolean blocked;
    public boolean subscribe;
    public Vector contactEntries = new Vector();
    public Vector contactIds = new Vector();
    public Vector contactNames = new Vector();
    public Vector aliases = new Vector();

    /**
     * mode is the state the task starts in; STATE_QUEUED (2) makes MessengerService send it.
     */
    public Message2(int type, int mode, Contact account) {
        this.type = type;
        this.messageType = type;
        this.state = mode;
        this.contact = account;
        // Every task gets a fresh TransactionID when it is built, before anything is sent.
        this.sessionId = newTransactionId();
    }

    public static final void init() {
        // Ids start from the clock so a restarted client does not reuse the last run's ids at once.
        nextTransaction = (int) (System.currentTimeMillis() % 1000000L);
    }

    public static final void prepareStream(OutputStream stream) {
        output = stream;
    }

    private static synchronized byte[] newTransactionId() {
        nextTransaction++;
        byte id[] = new byte[sessionIdLength];
        int value = nextTransaction;
        // Decimal digits, last digit at the end, padded with '0': value 456790 gives "00456790".
        // Only the low sessionIdLength digits are kept.
        for (int i = sessionIdLength - 1; i >= 0; i--) {
            id[i] = (byte) ('0' + value % 10);
            value /= 10;
        }
        return id;
    }

    /**
     * Starts the next transaction of the same request (one per list in writeGroups).
     */
    protected final void nextPacket() {
        // The previous id then matches replies only if it is listed in sentSessionIds.
        sessionId = newTransactionId();
    }

    /**
     * True when the TransactionID of a transaction in the reply is one of this request's.
     */
    public final boolean matches(byte tid[], int length) {
        // Before the request goes out nothing can be a reply to it, so server-initiated
        // transactions never match. Ids of another length never match.
        if (tid == null || length != sessionIdLength || !requestSent) {
            return false;
        }
        String id = new String(tid, 0, length);
        if (id.equals(new String(sessionId, 0, sessionIdLength))) {
            return true;
        }
        // Earlier ids of this request kept in sentSessionIds also count as a match.
        return sentSessionIds != null && sentSessionIds.contains(id);
    }

    /**
     * The length-prefixed SessionID of the account, written into the session descriptor.
     */
    public final byte[] buildPayload() {
        // The account's own array, not a copy; changing it changes the account.
        return contact.packetBuffer;
    }

    public final boolean canSend() {
        if (state != STATE_QUEUED) {
            return false;
        }
        // Only a login may go out before the account has a session.
        return type == 285 || type == 2565 || contact.hasBadHeader();
    }

    /**
     * Writes this task's transaction(s) after the envelope MessengerService has written.
     */
    public final void complete() throws IOException {
        // Every task must be a MsnPayloadWriter; any other subclass fails here with
        // ClassCastException.
        MsnPayloadWriter writer = (MsnPayloadWriter) this;
        // Checked before the type, so a pending acknowledgement replaces the type's own request.
        if (ackPending) {
            // A server transaction is answered with a Status in Response mode.
            writer.writeHeaderBytes();
            requestSent = true;
            state = STATE_SENT;
            return;
        }
        switch (type) {
        case 285:
            // authScheme 0 sends a status report; otherwise stage 2 selects the MD5 login and any
            // other stage the digest login.
            if (authScheme == 0) {
                writer.writeStatusReport();
            } else if (stage == 2) {
                writer.writeMd5Login();
            } else {
                writer.writeDigestLogin();
            }
            break;
        case 287:
            writer.writeDisconnect();
            break;
        case 33:
            writer.writeStatus();
            break;
        case 268:
            writer.writeClientCapabilities();
            break;
        case 302:
            writer.writeFlagPresence();
            break;
        case 1040:
            writer.writeKeepAlive();
            break;
        case 1046:
            // Order matters: a list of targets wins, then a missing contact means a profile
            // update, then a name without a group id means an authorisation request.
            if (targetAddresses != null) {
                writer.writeGroups();
            } else if (contactAddress == null) {
                writer.writeProfile();
            } else if (groupId == null && groupName != null) {
                writer.writeAuthRequest();
            } else {
                writer.writeGroupSetup();
            }
            break;
        case 1032:
            writer.writeAddContact();
            break;
        case 1037:
            writer.writeRemove();
            break;
        case 1042:
            writer.writePing();
            break;
        case 1052:
            writer.writeBody();
            break;
        case 1048:
        case 1053:
            writer.writeWrapper();
            break;
        case 1050:
            writer.writeDeleteRequest();
            break;
        case 1031:
            writer.writeAimSetup();
            break;
        case 1547:
            writer.writeSyncRequest();
            break;
        case 1542:
            writer.writeAimPresence();
            break;
        case 1559:
            writer.writeMessage();
            break;
        case 278:
            writer.writeLogin();
            break;
        case 282:
            writer.writeRequestList();
            break;
        case 263:
            writer.writeFolderList();
            break;
        case 2568:
            writer.writeCapabilities();
            break;
        case 1554:
            writer.writePendingEntries();
            break;
        // An unknown type writes nothing, yet is still marked sent below.
        default:
            break;
        }
        // Reached only when the writer did not throw; after an IOException the task keeps its
        // state and is not marked sent.
        requestSent = true;
        state = STATE_SENT;
    }

    /**
     * Hands the records of one transaction to the reader for this task's type.
     */
    public final void readRecords(RecordCursor records) {
        MsnPayloadWriter reader = (MsnPayloadWriter) this;
        // Taken before any reader runs, so that the choice between concluding a reply and
        // acknowledging below follows what this task was when the records arrived.
        boolean reply = requestSent;
        if (!reply) {
            // A server transaction is acknowledged with its own TransactionID, whichever reader runs.
            keepTransactionId(records);
        }
        switch (type) {
        case 285:
            reader.readNotify(records);
            break;
        case 268:
            reader.readServerConfig(records);
            break;
        case 1040:
            reader.readAddressBook(records);
            break;
        case 1046:
            reader.readContactList(records);
            reader.readStatusResponse(records);
            break;
        case 1042:
            reader.readFileTransferReply(records);
            break;
        case 1547:
            reader.readGroupList(records);
            break;
        case 1559:
            reader.readResponse(records);
            reader.readSendAck(records);
            break;
        case 1551:
        case 1552:
        case 1556:
        case 1557:
            reader.readMessage(records);
            break;
        case 1051:
            reader.readSubscriptionReply(records);
            break;
        case 279:
        case 281:
            reader.readPresence(records);
            break;
        case 272:
            reader.reportOwnEvent(records);
            break;
        case 1049:
            // PresenceAuth-Request: the user asking for authorisation is its UserID.
            contactAddress = firstValue(records, 58);
            sender = contactAddress;
            reader.reportSenderEvent(records);
            break;
        case 2570:
            reader.readAckEvent(records);
            break;
        default:
            reader.readStatusResponse(records);
            break;
        }
        if (reply) {
            // The reply to a request always concludes it.
            if (state != STATE_DONE) {
                finish(true);
            }
        } else if (type != 1552 && type != 1556 && type != 1557) {
            // Other server transactions are acknowledged with a Status of their own; new messages
            // are acknowledged by the MessageDelivered task the parser builds for them.
            ackPending = true;
            // Queued again, so that complete() sends the acknowledgement through its ackPending
            // branch.
            state = STATE_QUEUED;
        }
    }

    /** The first value of an element with the given key anywhere in the transaction content. */
    private static String firstValue(RecordCursor records, int key) {
        records.rewind();
        while (records.moveNext()) {
            int path[] = records.currentInts();
            // Only elements at least three deep under 51 count, and the key must be the innermost
            // one.
            if (path.length > 2 && path[0] == 51 && path[path.length - 1] == key) {
                return new String(records.getData(), 0, records.getDataLength());
            }
        }
        return null;
    }

    /** Copies the value at TransactionDescriptor/TransactionID. */
    private void keepTransactionId(RecordCursor records) {
        records.rewind();
        while (records.moveNext()) {
            int path[] = records.currentInts();
            if (path.length == 2 && path[0] == 52 && path[1] == 53) {
                // A TransactionID longer than the 64-byte buffer is cut to 64 bytes.
                int length = Math.min(records.getDataLength(), transactionId.length);
                System.arraycopy(records.getData(), 0, transactionId, 0, length);
                transactionIdLength = length;
                return;
            }
        }
    }

    /**
     * Called with the HTTP status and length before the body is parsed.
     */
    public final void setResponse(int httpStatus, int length) {
        // Any other HTTP status changes nothing here and starts no timeout.
        if (httpStatus != 200) {
            return;
        }
        // Starts the REPLY_TIMEOUT clock used by isExpired.
        respondedAt = System.currentTimeMillis();
        // Polls, acknowledgements and delivery reports expect no transaction back.
        if (type == 33 || type == 1554) {
            requeue = false;
            state = STATE_DONE;
        } else if (ackPending) {
            ackPending = false;
            state = STATE_DONE;
        }
    }

    public final boolean isFinished() {
        return state == STATE_DONE;
    }

    /**
     * A sent request whose reply did not come with the HTTP response is given up after a while.
     */
    public final boolean isExpired() {
        // respondedAt 0 means no HTTP response yet, so a request never expires before one arrived;
        // after one, 30000 ms must pass.
        if (state == STATE_SENT && respondedAt != 0L && System.currentTimeMillis() - respondedAt > REPLY_TIMEOUT) {
            if (status == 0) {
                // A status set earlier is kept; otherwise -1 records the expiry.
                status = -1;
            }
            state = STATE_DONE;
            return true;
        }
        return false;
    }

    public final void cancel() {
        state = STATE_DONE;
        requeue = false;
    }

    /**
     * Makes a request whose HTTP exchange failed go out again.
     */
    public final void retry() {
        state = STATE_QUEUED;
        // Cleared so the timeout counts from the next response, not the failed one.
        respondedAt = 0L;
    }

    /**
     * A poll that is still waiting is asked for again.
     */
    public final void refresh() {
        if (state != STATE_SENT) {
            state = STATE_QUEUED;
            // Type 33 tasks go out again but are not requeued after finishing.
            requeue = type != 33;
        }
    }

    public final void resume() {
        if (state == STATE_HELD) {
            state = STATE_QUEUED;
        }
    }

    /**
     * Ends the task; finished tasks with requeue set go back to the dispatcher.
     */
    protected final void finish(boolean success) {
        succeeded = success;
        // A code outside 200..299 becomes the status unless a status is already set.
        if (status == 0 && statusCode != 0 && (statusCode < 200 || statusCode > 299)) {
            status = statusCode;
        }
        state = STATE_DONE;
    }

    protected final void markFailed() {
        // A missing or 2xx code becomes -1, so a failed task never reports a success status:
        // statusCode 204 ends as status -1.
        if (statusCode == 0 || (statusCode >= 200 && statusCode <= 299)) {
            statusCode = -1;
        }
        status = statusCode;
        finish(false);
    }

    /**
     * 2xx is success; any other code fails the task with that status.
     */
    protected final boolean handleStatusCode(int code) {
        statusCode = code;
        if (code >= 200 && code <= 299) {
            return true;
        }
        status = code;
        markFailed();
        return false;
    }

    // --- set by the controller ---

    /** The status text (or, with personal true, the personal status line) of an UpdatePresence. */
    public final void setText(String text, boolean personal) {
        if (personal) {
            sendPersonalStatus = true;
            personalStatus = text;
        } else {
            statusMessage = text;
        }
    }

    /** CancelInvite of the invitation with the InviteID invite (length-prefixed) to the user key. */
    public final void setPayload(String key, byte invite[]) {
        contactAddress = key;
        // payload and inviteIdBytes hold the same array.
        payload = invite;
        inviteIdBytes = invite;
    }

    /** GetPresence of one user (address) or of several (members). */
    public final void setRecipients(Vector members, String address) {
        recipients = members;
        contactAddress = address;
    }

    /** ListManage removing members from each of the lists. */
    public final void setRecipients(Vector members, Vector lists) {
        // Members are stored with the "wv:" prefix; a null list gives an empty one.
        extraAddresses = new Vector();
        for (int i = 0; members != null && i < members.size(); i++) {
            extraAddresses.addElement(qualifyAddress((String) members.elementAt(i)));
        }
        targetAddresses = lists;
    }

    /** DeleteList of the list (group) id address; writeRemove names it as the ContactList. */
    public final void setRecipient(String address) {
        recipient = address;
        targetAddress = address;
    }

    /** BlockEntity: block (true) or unblock the user. */
    public final void addRecipient(String address, boolean block) {
        contactEntries.addElement(address);
        subscribe = block;
    }

    /** CreateList of the list id with its display name. */
    public final void setGroup(String id, String name) {
        targetAddress = id;
        // listId holds the name length-prefixed (encodeText), not the plain text.
        listId = encodeText(name);
    }

    /**
     * ListManage adding the user id to the list group under the nickname alias. A group the
     * account's list knows is named by its list id (the user may have typed its shown name).
     */
    public final void setContact(String group, String alias, String id, byte mode) {
        EntryTable list = group == null || contact == null ? null : contact.getMessageList(false).getGroup(group);
        // A known group is named by its list entry's name; anything else is kept as typed. Without
        // an account no lookup is made.
        targetAddress = list != null ? list.name : group;
        groupName = alias;
        contactAddress = id;
    }

    /**
     * The profile's message (AppContext2.handleProfileCommand, screen 1056 field svc 10): the status
     * text of the UpdatePresence, or with personal true the personal status line (= setText). The
     * Alias is set by setName/setDisplayName.
     */
    public final void setNickname(String name, boolean personal) {
        setText(name, personal);
    }

    /** The picture published as StatusContent, sent as Base64. */
    public final void setAvatar(byte image[], String type) {
        contentData = Base64.encode(image);
        // The length of the Base64 text, not of the image bytes.
        contentLength = contentData.length;
        contentType = type;
        sendContent = true;
    }

    /** The key a waiting request is shown and filed under: its user id without "wv:". */
    public static final String buildKey(String key) {
        return stripAddress(key);
    }

    // --- addresses ---

    /** "bob@msn" -> "wv:bob@msn"; an address that already has the prefix is kept. */
    public static final String qualifyAddress(String address) {
        if (address == null) {
            return "";
        }
        // The prefix is matched without regard to case, so "WV:bob@msn" is kept unchanged. null
        // gives "".
        if (address.length() >= 3 && address.substring(0, 3).toLowerCase().equals("wv:")) {
            return address;
        }
        return "wv:" + address;
    }

    /** "wv:bob@msn" -> "bob@msn". */
    public static final String stripAddress(String address) {
        // null passes through, unlike qualifyAddress, which turns it into "".
        if (address == null) {
            return null;
        }
        if (address.length() >= 3 && address.substring(0, 3).toLowerCase().equals("wv:")) {
            return address.substring(3);
        }
        return address;
    }

    /** Ids are compared without regard to case; list ids are kept trimmed and in lower case. */
    public static final String normalizeAddress(String address) {
        // A null address throws NullPointerException.
        return address.trim().toLowerCase();
    }

    protected final String formatAddress(String address, boolean qualify) {
        return qualify ? qualifyAddress(address) : stripAddress(address);
    }

    /** "wv:bob@msn" -> "bob". */
    public static final String extractName(String address) {
        String name = stripAddress(address);
        if (name == null) {
            return null;
        }
        int at = name.indexOf('@');
        // An '@' in the first position keeps the whole id: "@msn" stays "@msn".
        return at > 0 ? name.substring(0, at) : name;
    }

    // --- text ---

    public static final String bytesToString(byte data[]) {
        return data == null ? null : decodeText(data, data.length);
    }

    public static final String decodeText(byte data[], int length) {
        try {
            return new String(data, 0, length, "UTF-8");
        } catch (Exception e) {
            // Falls back to the platform's default encoding when UTF-8 is not available.
            return new String(data, 0, length);
        }
    }

    /**
     * UTF-8 with a two-byte big-endian length in front, as writeLengthPrefixed sends it.
     */
    public static final byte[] encodeText(String text) {
        byte utf[];
        try {
            utf = text.getBytes("UTF-8");
        } catch (Exception e) {
            utf = text.getBytes();
        }
        byte result[] = new byte[utf.length + 2];
        // Big-endian length: 300 bytes give 1 and 44. Only lengths up to 65535 fit the two bytes.
        result[0] = (byte) (utf.length / 256);
        result[1] = (byte) (utf.length % 256);
        System.arraycopy(utf, 0, result, 2, utf.length);
        return result;
    }

    // --- digest login (DigestSchema "MD5") ---

    /** MD5 over the server's nonce followed by the password. */
    protected final byte[] digestPassword(byte nonce[], int length) {
        return md5(nonce, length, passwordBytes());
    }

    /** The same digest as Base64 text, for servers that take the digest as a string. */
    protected final byte[] digestPasswordAlt(byte nonce[], int length) {
        return Base64.encode(md5(nonce, length, passwordBytes()));
    }

    private byte[] passwordBytes() {
        // A null password is digested as an empty one.
        String text = password == null ? "" : new String(password);
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }

    private static final int MD5_SHIFT[] = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static int md5Table[];

    /** RFC 1321 MD5 of first[0..firstLength) followed by second. */
    private static byte[] md5(byte first[], int firstLength, byte second[]) {
        if (md5Table == null) {
            int table[] = new int[64];
            for (int i = 0; i < 64; i++) {
                // Through long first: values reach 2^32, and a direct int cast would clamp them to
                // Integer.MAX_VALUE instead of keeping the low 32 bits.
                table[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
            }
            md5Table = table;
        }
        int length = firstLength + second.length;
        // Leaves room for the 0x80 byte and the 8-byte length: 55 bytes pad to 64, 56 bytes to
        // 128.
        int padded = ((length + 8) / 64 + 1) * 64;
        byte message[] = new byte[padded];
        System.arraycopy(first, 0, message, 0, firstLength);
        System.arraycopy(second, 0, message, firstLength, second.length);
        message[length] = (byte) 0x80;
        long bits = (long) length * 8;
        for (int i = 0; i < 8; i++) {
            // The bit count is stored little-endian in the last 8 bytes.
            message[padded - 8 + i] = (byte) (bits >>> (8 * i));
        }
        int a0 = 0x67452301;
        int b0 = 0xefcdab89;
        int c0 = 0x98badcfe;
        int d0 = 0x10325476;
        int words[] = new int[16];
        for (int block = 0; block < padded; block += 64) {
            for (int i = 0; i < 16; i++) {
                int p = block + i * 4;
                // Words are read little-endian, as MD5 requires.
                words[i] = (message[p] & 0xff) | (message[p + 1] & 0xff) << 8 | (message[p + 2] & 0xff) << 16 | (message[p + 3] & 0xff) << 24;
            }
            int a = a0;
            int b = b0;
            int c = c0;
            int d = d0;
            for (int i = 0; i < 64; i++) {
                int f;
                int g;
                if (i < 16) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (i < 32) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                int rotated = a + f + md5Table[i] + words[g];
                // Each round of 16 steps uses its own four shifts in turn.
                int shift = MD5_SHIFT[(i / 16) * 4 + i % 4];
                a = d;
                d = c;
                c = b;
                // Rotates left by shift before adding b.
                b = b + (rotated << shift | rotated >>> (32 - shift));
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        byte digest[] = new byte[16];
        int parts[] = {a0, b0, c0, d0};
        for (int i = 0; i < 16; i++) {
            // The digest is a0 to d0, each written low byte first.
            digest[i] = (byte) (parts[i / 4] >>> (8 * (i % 4)));
        }
        return digest;
    }

    // Other names the controller (AppContext2) uses for the setters above.

    /** The Alias published with an UpdatePresence. */
    public final void setName(String name) {
        nickname = name;
        sendNickname = true;
    }

    /** The Alias published with an UpdatePresence (setName). */
    public final void setDisplayName(String name) {
        setName(name);
    }

    /** Same as setContact(group, alias, id, mode). */
    public final void configure(String group, String alias, String id, byte mode) {
        setContact(group, alias, id, mode);
    }

    /** Same as setContact(group, alias, id, mode). */
    public final void setPayload(String group, String alias, String id, byte mode) {
        setContact(group, alias, id, mode);
    }

    /** The controller's new-group form (request 1032, CreateList): same as setGroup(id, name). */
    public final void addContact(String id, String name) {
        setGroup(id, name);
    }
}
