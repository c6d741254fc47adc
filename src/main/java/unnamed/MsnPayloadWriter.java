/*
 * Builds outgoing protocol requests as compact tagged byte records and parses the tagged records
 * of replies into the fields inherited from Message2. Each writer appends to the shared
 * Message2.output stream through the private static helpers at the end of the class. These write
 * fixed byte templates picked by contact.protocolVersion (11, 12 or 13), marker-3 strings and
 * blocks ended by a 0 byte, length-tagged numbers, and runs of 1 bytes. Each reader stores its
 * RecordCursor in reader and finds values by scanning records for a tag number at a given token
 * position with the seek helpers, then usually calls finish or markFailed. Names given to
 * addKeyword form a string table that writeFileTransferHeader and writeFinish emit.
 * stringTableOffset indexes into that table, so its offsets depend on the names added so far.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * One instance carries one request or reply; writers and readers share the inherited Message2
 * fields, so a reader can fill in values, such as transactionId or inviteIdBytes, that a later
 * writer on the same object sends.
 */
public final class MsnPayloadWriter extends Message2 {
    /**
     * Cursor over the reply currently being parsed; every read method overwrites it, and the seek
     * helpers move it, so a later search starts wherever the earlier one stopped unless it asks
     * for a rewind.
     */
    public RecordCursor reader = null;
    /**
     * Scratch space that writeNumber fills with the big-endian bytes of a value; it is static, so
     * each new instance replaces the array that all instances share.
     */
    private static byte buffer[];
    /**
     * Flat list of triples appended by mergeFrom: transactionId bytes, an Integer holding their
     * length, and the messageId string; writePendingEntries reads it in steps of three, so the
     * order inside each triple matters.
     */
    public Vector pendingEntries = null;
    /**
     * String table built by addKeyword with no duplicates; it stays null until the first keyword
     * is added, and stringTableOffset treats null as no table.
     */
    private Vector namespaceNames = null;
    /**
     * Byte sequences for writeBody: index 3, 0 and 7 open the body for protocol versions 11, 12
     * and 13, index 4 follows each time, index 5 or 6 is picked by acceptFlag, and indexes 1 and 2
     * frame the presence and personal-status values.
     */
    private static final byte headerTemplates[][] = {
        {0, 4, 92, 0, 0, -29, 9, 3, 49, 46, 50, 
        0, 1}, {0, 0, 102, -128}, {1, 100}, { 
            0, 4, 92, 0, 0, -29, 6, 3, 49, 46, 
            49, 0, 1
        }, { 
            0, 5, 97, 0, 0, 102, -128, 44, 1, 100, 
            -128
        }, { 
            44, 1, 1
        }, { 
            11, 1, 1
        }, { 
            0, 4, 92, 0, 0, -29, 12, 3, 49, 46, 
            51, 0, 1
        }
    };
    /**
     * Written by writeVCard just ahead of the vCard text, which follows as one marker-3 block.
     */
    private static final byte vcardBeginTemplate[][] = {
        { 
            0, 5, 83, 0, 0, 102, -128, 44, 1, 0, 
            5, 84
        }
    };
    /**
     * Opens the extension section in writeBody's personal-status branch; the byte written right
     * after it is the string-table offset of "xmlns".
     */
    private static final byte xmlnsHeaderTemplate[][] = {
        {1, 0, 0, -29, 4}
    };
    /**
     * Precedes statusMessage in writeBody.
     */
    private static final byte contactHeaderTemplate[][] = {
        {0, 5, 107, 0, 0, 102, -128, 44, 1, 100}
    };
    /**
     * Single bytes placed before a string-table offset: index 1 comes before a named attribute
     * that carries a value, index 0 before one written with no value (as in writePing), and index
     * 2 before the namespace value that follows "xmlns".
     */
    private static final byte attributeTemplates[][] = {
        {4}, {68}, {-125}
    };
    /**
     * Precedes the nickname string in writeBody when sendNickname is set.
     */
    private static final byte nicknameTemplate[][] = {
        {0, 5, 72, 0, 0, 102, -128, 44, 1, 100}
    };
    /**
     * Index 0 precedes the contentType string and index 1 sits between that string and the
     * contentData block in writeBody.
     */
    private static final byte statusHeaderTemplates[][] = {
        { 
            0, 5, 105, 0, 0, 102, -128, 44, 1, 0, 
            0, 80
        }, { 
            1, 0, 5, 89
        }
    };
    /**
     * Pieces of the message record built by writeMessage; indexes 0, 9, 1, 2, 8, 6 and 7 are used
     * there, each followed by the value it introduces.
     */
    private static final byte searchHeaderTemplates[][] = {
        {0, 6, 87, 72}, {1, 78, -128}, {1, 79}, {85, 86}, { 
            85, 107, 72
        }, {1, 86}, {1, 108}, {1, 1, 77}, {1, 0, 9, 84}, { 
            1, 83, 0, 0, 80
        }
    };
    /**
     * Two-byte pairs whose second byte runs from 0 to 11, so indexTemplates[n] is {0, n}; writers
     * pick one and usually follow it with one tag byte, as writeKeepAlive writes {0, 4} and then
     * 16.
     */
    private static final byte indexTemplates[][] = {
        {0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}, {0, 5}, {0, 6}, {0, 7}, {0, 8}, {0, 9}, {0, 10}, 
        {0, 11}
    };
    /**
     * Written just ahead of an address string in the message, login and wrapper writers.
     */
    private static final byte lengthPrefixTemplates[][] = {
        {121, 122}
    };
    /**
     * Opens each entry that writePendingEntries writes, ahead of its messageId string.
     */
    private static final byte removeTemplate[][] = {
        {0, 6, 82, 0, 0, 91}
    };
    private static final byte groupTemplate[][] = {
        {71, 96, 94}
    };
    /**
     * Index 0 opens writeAddContact's record and index 1 precedes listId when one was read
     * earlier.
     */
    private static final byte addContactTemplates[][] = {
        { 
            0, 4, 72, 0, 0, 76
        }, { 
            0, 4, 70, 0, 0, 101, 94, -128, 10, 1, 
            125
        }
    };
    /**
     * Opens writeRemove's record ahead of the formatted target address.
     */
    private static final byte pingTemplate[][] = {
        {0, 4, 77, 0, 0, 76}
    };
    /**
     * Index 0 opens the address-targeted requests (profile, authorisation, group setup, groups);
     * indexes 1, 2 and 3 are the trailers each writer picks by protocol version.
     */
    private static final byte contactTemplates[][] = {
        {0, 4, 86, 0, 0, 76}, {0, 1, 118, -128, 11, 1}, {0, 1, 
        118, -128, 44, 1}, {0, 1}
    };
    /**
     * Used by writeGroupSetup: index 0 always, then 1 and 2 around the group id when groupName is
     * set.
     */
    private static final byte cardTemplates[][] = {
        { 
            0, 0, 71
        }, { 
            96, 94
        }, { 
            1, 122
        }
    };
    private static final byte tagListTemplate[][] = {
        { 
            0, 0, 105
        }
    };
    /**
     * Used by writeLogin: index 0 before inviteIdBytes, 1 before the inviteType byte, 2 after it,
     * and 3 before joinKeyBytes.
     */
    private static final byte statusTemplates[][] = {
        {0, 1, 86, 84}, {1, 88, -128}, {1, 0, 0}, { 
            0, 0, 107, 72
        }
    };
    /**
     * Used by writeRequestList: index 0 before inviteIdBytes, 1 before the accept flag, and 2, 3
     * and 4 for the version-13 address, recipient and join-key blocks.
     */
    private static final byte fileTransferTemplates[][] = {
        {0, 1, 90, 84}, {1, 0, 0, 69}, { 
            108, 121, 122
        }, { 
            103, 121, 122
        }, { 
            107, 72
        }
    };
    private static final byte transferTemplates[][] = {
        {0, 1, 71, 84}, { 
            1, 0, 0, 103, 121, 122
        }
    };
    /**
     * Used by writePing: index 3 opens both group forms, index 0 opens the recipient form, index 1
     * or 7 precedes each recipient, and indexes 2, 5 and 6 are the trailers for versions 11, 12
     * and 13.
     */
    private static final byte inviteTemplates[][] = {
        {0, 4, 82}, { 
            0, 0, 121, 122
        }, { 
            -29, 6, 3, 49, 46, 49, 0, 1, 0, 5, 
            33, 13, 46, 43, 1, 1
        }, { 
            0, 4, 82
        }, { 
            0, 0, 76
        }, { 
            -29, 9, 3, 49, 46, 50, 0, 1, 0, 5, 
            33, 13, 46, 8, 43
        }, { 
            -29, 12, 3, 49, 46, 51, 0, 1, 0, 5, 
            33, 13, 46, 8, 43
        }, { 
            0, 9, 127, 0, 0, 122
        }
    };
    private static final byte emptyTagTemplate[][] = {
        {19}
    };
    private static final byte xmlnsTemplates[][] = {
        {0, 0, -29, 4}
    };
    /**
     * Written by writeServiceHeader ahead of each feature name.
     */
    private static final byte bulkTemplates[][] = {
        {0, 9, -57, 4, 0}
    };
    /**
     * Used by the three login writers: index 0 precedes the qualified account address, 1 precedes
     * the client id, 2 and 3 precede the password, 7 stands in the MD5 login, 8 precedes the
     * digest, and 4 and 5 frame the keep-alive time and client info.
     */
    private static final byte loginPresenceTemplates[][] = {
        { 
            0, 1, 93, 0, 0, 122
        }, { 
            1, 74
        }, { 
            1, 0
        }, { 
            1, 97
        }, { 
            1, 114
        }, { 
            1, 112
        }, { 
            1, 1
        }, { 
            1, 0, 1, 79, 3, 77, 68, 53, 0
        }, { 
            1, 0, 1, 78
        }, { 
            1, 74, 93
        }
    };
    /**
     * Used by writeDeleteRequest: index 0 before the subject address and index 1 before the
     * blocked flag.
     */
    private static final byte presenceTemplates[][] = {
        { 
            0, 4, 90, 0, 0, 122
        }, { 
            1, 69
        }
    };
    /**
     * Used by writeAimSetup: index 0 opens the record, index 1 goes in only when blocked is set,
     * and indexes 2 and 3 surround the subject address.
     */
    private static final byte keepAliveTemplate[][] = {
        { 
            0, 4, 71, 0, 0, -29, 12, 3, 49, 46, 
            51, 0, 1
        }, { 
            0, 5, 46, 42
        }, { 
            1, 0, 9, 127, 0, 0, 122
        }, { 
            1, 1, 0, 4, 75
        }
    };
    private static final byte stubTemplate[][] = {
        {0, 1, 34}
    };
    /**
     * Used by writeCapabilityList and writeClientCapabilities; each index is written before the
     * value it introduces, and indexes 14 and 15 separate the version-13 number list.
     */
    private static final byte capabilityTemplates[][] = {
        {0, 1, 76}, { 
            0, 1, 74, 0, 5, 79, -128, 111, 1, 0, 
            3, 75, -128, 31, 1
        }, { 
            71
        }, { 
            72, -128, 7, 1
        }, { 
            79, -128, 66, 1, 79, -128, 79, 1, 76
        }, { 
            77
        }, { 
            80, -128, 77, 1, 80, -128, 78, 1, 80, -128, 
            68, 1, 80, 3, 83, 83, 77, 83, 0, 1, 
            1
        }, { 
            0, 0, 74, 119
        }, { 
            1, 1, 0, 1
        }, { 
            0, 3, 70
        }, { 
            0, 3, 71, 0, 0, 80
        }, { 
            1, 0, 3, 88
        }, { 
            1, 99
        }, { 
            1, 100
        }, { 
            1, 97
        }, { 
            1, 91
        }, { 
            1, 87
        }, { 
            1, 89
        }
    };
    private static final byte folderTemplate[][] = {
        { 
            0, 10, 72, 0, 9, 87
        }
    };
    /**
     * Used by writeWrapper: index 0 opens records of message type 1053, index 5 precedes the
     * contact address on version 13, and 3, 4, 1 and 2 form the 1053 trailers.
     */
    private static final byte wrapperTemplates[][] = {
        { 
            0, 4, 93, 0, 0
        }, { 
            -29, 9, 3, 49, 46, 50, 0, 1, 0, 5, 
            33, 13, 8, 46, 43
        }, { 
            0, 4, 94, -128, 11, 1
        }, { 
            -29, 6, 3, 49, 46, 49, 0, 1, 0, 5, 
            33, 13, 8, 46, 43, 1, 0, 4
        }, { 
            -29, 12, 3, 49, 46, 51, 0, 1, 0, 5, 
            33, 13, 46, 43, 8
        }, { 
            0, 9, 127, 122
        }
    };
    private static final byte emptyWrapperTemplate[][] = {
        { 
            0, 4, 88, 0, 0
        }
    };
    /**
     * Used by writeAimPresence on version 13: index 0 opens the record and index 1 closes it.
     */
    private static final byte presenceEndTemplates[][] = {
        { 
            0, 6, 70, 69, 0, 0
        }, { 
            0, 11, 70, -128, 44, 1, 69, -128, 11, 1
        }
    };
    private static final byte presenceAltTemplates[][] = {
        { 
            0, 6, 70, 69, 0, 0, 88, -128, 44, 1
        }
    };
    /**
     * Index 0 opens writeFlagPresence, indexes 1 and 3 wrap the client id on version 11, 4 and 8
     * close it; index 5 goes into writeStatusReport on version 13.
     */
    private static final byte profileTemplates[][] = {
        {0, 1, 110}, { 
            0, 0, 74, 119
        }, { 
            0, 0, 74, 93
        }, { 
            1, 1, 0, 1
        }, { 
            81, 0, 2, 124, 81, 103, 9, 38, 1
        }, { 
            0, 1, 81, 0, 2, 124, 81, 103, 38, 9, 
            1, 1, 47, 35
        }, { 
            95, 97, 29, 0, 8, 12, 1, 1
        }, { 
            116, 56, 1
        }, { 
            1, 47, 35, 1, 1, 0, 1, 70, -128, 11, 
            1, 1
        }
    };
    /**
     * Index 0 starts writeFileTransferHeader and writeFinish; indexes 1, 2 and 3 are then written
     * for service type 11, 12 or 13.
     */
    private static final byte notifyTemplates[][] = {
        { 
            3, 16, 106
        }, { 
            -55, 5, 3, 49, 46, 49, 0, 1
        }, { 
            -55, 8, 3, 49, 46, 50, 0, 1
        }, { 
            -55, 11, 3, 49, 46, 51, 0, 1
        }
    };
    private static final byte dataTemplates[][] = {
        { 
            109, 110, 112, -128, 17, 1, 111
        }, { 
            1, 1
        }
    };
    private static final byte finishTemplate[][] = {
        { 
            109, 110, 112, -128, 25, 1, 1
        }
    };
    private static final byte frameTemplate[][] = {
        { 
            0, 0, 113, 106, 75
        }
    };
    /**
     * Indexes 0 and 1 surround the byte 32 or 33 that tells writeHeader from writeFrameHeader;
     * indexes 2, 3 and 4 close the header for versions 11, 12 and 13.
     */
    private static final byte frameHeaders[][] = {
        { 
            0, 0, 114, 116, 118, -128
        }, { 
            1, 117
        }, { 
            1, 1, -13, 7, 3, 49, 46, 49, 0, 1
        }, { 
            1, 1, -13, 10, 3, 49, 46, 50, 0, 1
        }, { 
            1, 1, -13, 13, 3, 49, 46, 51, 0, 1
        }
    };
    /**
     * Complete preambles written by writeStatus, one for each of versions 11, 12 and 13.
     */
    private static final byte versionTemplates[][] = {
        { 
            0, 0, 114, 116, 118, -128, 32, 1, 53, 1, 
            -13, 7, 3, 49, 46, 49, 0, 1
        }, { 
            0, 0, 114, 116, 118, -128, 32, 1, 53, 1, 
            -13, 10, 3, 49, 46, 50, 0, 1
        }, { 
            0, 0, 114, 116, 118, -128, 32, 1, 53, 1, 
            -13, 13, 3, 49, 46, 51, 0, 1
        }
    };

    /**
     * Passes the type, the fixed value 2 and the account to Message2, then reallocates the shared
     * 16-byte number buffer.
     */
    private MsnPayloadWriter(int type, Contact contact) {
        super(type, 2, contact);
        buffer = new byte[16];
    }

    /**
     * Instances are made only through this factory, since the constructor is private.
     */
    public static final MsnPayloadWriter create(int type, Contact contact) {
        MsnPayloadWriter result = new MsnPayloadWriter(type, contact);
        return result;
    }

    /**
     * The offset is incremented first, so offset 0 tests tokens[1] and offset -1 tests tokens[0].
     * Scanning starts at the current record, or at the first one when reset is true. Records with
     * too few ints are skipped, and the cursor stops on the first match. After a false result the
     * cursor has passed every remaining record. For example, seekTag(r, 53, 0, true) finds the
     * first record whose tokens[1] equals 53.
     */
    private static boolean seekTag(RecordCursor reader, int tagValue, int offset, boolean reset) {
        offset++;
        if (reset) {
            reader.rewind();
        }
        while (reader.moveNext()) {
            int tokens[] = reader.currentInts();
            if (offset >= reader.currentIntCount()) {
                continue;
            }
            if (tokens[offset] == tagValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike seekTag, this looks at the next record only; the tag number comes from the cursor's
     * string table, and a name missing from it returns false without moving the cursor.
     */
    private static boolean seekNamedTag(RecordCursor reader, String name, int offset) {
        offset++;
        int tagValue = reader.indexOfString(name);
        if (tagValue == -1) {
            return false;
        }
        int tokens[];
        if (reader.moveNext() && offset < (tokens = reader.currentInts()).length && tokens[offset] == tagValue) {
            return true;
        }
        // Steps back after a miss so that the next probe sees the same record again.
        reader.moveBack();
        return false;
    }

    /**
     * Both positions are shifted by one like seekTag, and a record matches only when it is long
     * enough for both and holds both values; callers use it to tell apart records that share a tag
     * at one position.
     */
    private static boolean seekTagPair(RecordCursor reader, int tagValue1, int offset1, int tagValue2, int offset2, boolean reset) {
        offset1++;
        offset2++;
        if (reset) {
            reader.rewind();
        }
        while (reader.moveNext()) {
            int tokens[] = reader.currentInts();
            int depth = reader.currentIntCount();
            if (offset1 < depth && offset2 < depth) {
                if (tokens[offset1] == tagValue1 && tokens[offset2] == tagValue2) {
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Tests only the next record, and steps back on a miss. This lets parseContactCards probe the
     * records after a card in a fixed order without skipping any.
     */
    private static boolean seekTagOnce(RecordCursor reader, int tagValue1, int offset1) {
        offset1++;
        if (reader.moveNext()) {
            int tokens[] = reader.currentInts();
            if (offset1 < reader.currentIntCount()) {
                if (tokens[offset1] == tagValue1) {
                    return true;
                }
            }
        }
        reader.moveBack();
        return false;
    }

    /**
     * Copies the current record's data into transactionId, cut to that array's capacity. For
     * example, 20 bytes of data and a 16-byte array copy 16 bytes and set transactionIdLength to
     * 16.
     */
    private void readTransactionId() {
        int length = reader.getDataLength();
        if (length > transactionId.length) {
            length = transactionId.length;
        }
        System.arraycopy(reader.getData(), 0, transactionId, 0, length);
        super.transactionIdLength = length;
    }

    /**
     * Each search rewinds, so records are found anywhere in the reply. A status record (42 at
     * position 1, 11 at 2) has its code passed to handleStatusCode, which decides the result. With
     * no status record the result stays true. A description record (42, 18) is decoded as UTF-8
     * into resultDescription even when the status failed.
     */
    public final boolean readPayload(Object data) {
        reader = (RecordCursor) data;
        boolean success = true;
        if (seekTagPair(reader, 42, 1, 11, 2, true)) {
            int errorCode = reader.getInt();
            success = handleStatusCode(errorCode);
        }
        if (seekTagPair(reader, 42, 1, 18, 2, true)) {
            resultDescription = decodeUtf8(reader.getData(), 0, reader.getDataLength());
        }
        return success;
    }

    /**
     * Compares without regard to case against the first column of rows 0 to 9 of
     * CommandSet.contentTypes and returns the first matching row, so "IMAGE/PNG" matches a row
     * holding "image/png"; null or no match gives -1.
     */
    private static int indexOfContentType(String contentType) {
        if (contentType == null) {
            return -1;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[0][0])) {
            return 0;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[1][0])) {
            return 1;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[2][0])) {
            return 2;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[3][0])) {
            return 3;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[4][0])) {
            return 4;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[5][0])) {
            return 5;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[6][0])) {
            return 6;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[7][0])) {
            return 7;
        }
        if (Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[8][0])) {
            return 8;
        }
        return !Utils.equalsIgnoreCase(contentType, CommandSet.contentTypes[9][0]) ? -1 : 9;
    }

    /**
     * Writes the transaction frame: the frame header with transactionId, then frame type 200, for
     * the account's protocol version.
     */
    public final void writeHeaderBytes() throws IOException {
        writeTaggedData(transactionId, super.transactionIdLength, 200, contact.protocolVersion);
    }

    /**
     * The optional sections follow in a fixed order: presence, nickname, content, status message,
     * personal status and vCard. Each section is written only when its flag or value is set, and
     * each ends with two 1 bytes.
     */
    public final void writeBody() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        // A version other than 11, 12 or 13 matches no case and writes no opening template.
        switch (contact.protocolVersion) {
        case 11: 
            writeRaw(headerTemplates[3]);
            break;
        case 12: 
            writeRaw(headerTemplates[0]);
            break;
        case 13: 
            writeRaw(headerTemplates[7]);
            break;
        }
        writeRaw(headerTemplates[4]);
        if (!super.acceptFlag) {
            writeRaw(headerTemplates[5]);
        } else {
            writeRaw(headerTemplates[6]);
        }
        // A nonzero presenceState is written as a single byte after -128; zero leaves the whole
        // presence section out.
        if (presenceState != 0) {
            writeRaw(indexTemplates[5]);
            writeByte((byte) 110);
            writeRaw(headerTemplates[1]);
            writeByte((byte) 44);
            writeRaw(headerTemplates[2]);
            writeByte((byte) -128);
            writeByte(presenceState);
            writeRepeated(2);
        }
        // The nickname goes in only when sendNickname is set and a nickname exists.
        if (sendNickname && nickname != null) {
            writeRaw(nicknameTemplate[0]);
            writeString(nickname);
            writeRepeated(2);
        }
        // contentLength limits how many bytes of contentData are written inside the marker-3
        // block.
        if (super.sendContent && contentData != null) {
            writeRaw(statusHeaderTemplates[0]);
            writeString(contentType);
            writeRaw(statusHeaderTemplates[1]);
            writeBinary(contentData, contentLength);
            writeRepeated(2);
        }
        // Skipped when statusMessage is null or Utils.isEmpty reports it empty.
        if (statusMessage != null && !Utils.isEmpty(statusMessage)) {
            writeRaw(contactHeaderTemplate[0]);
            writeString(statusMessage);
            writeRepeated(2);
        }
        if (sendPersonalStatus && personalStatus != null) {
            // One service gets the extension form that names the attribute through the string
            // table; the other services use the fixed {0, 5} form with tag 107.
            if (contact.isService("msn")) {
                writeRaw(xmlnsHeaderTemplate[0]);
                writeByte(stringTableOffset("xmlns"));
                writeRaw(attributeTemplates[2]);
                writeByte(stringTableOffset("http://www.acme.example/PAExt1.0"));
                writeSeparator();
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("PersonalStatus"));
                writeRaw(headerTemplates[1]);
                // personalStatusFlag picks byte 11 or 44 after the same -128 marker that writeFlag
                // uses.
                writeByte(personalStatusFlag ? (byte) 11 : (byte) 44);
                // An empty personal status writes a 36 byte between two 1 bytes in place of the
                // string.
                if (personalStatus.length() <= 0) {
                    writeSeparator();
                    writeByte((byte) 36);
                    writeSeparator();
                } else {
                    writeRaw(headerTemplates[2]);
                    writeString(personalStatus);
                    writeRepeated(2);
                }
            } else {
                writeRaw(indexTemplates[5]);
                writeByte((byte) 107);
                writeRaw(headerTemplates[1]);
                writeByte(personalStatusFlag ? (byte) 11 : (byte) 44);
                writeRaw(headerTemplates[2]);
                writeString(personalStatus);
                writeRepeated(2);
            }
        }
        // The vCard goes out only for one service and only when publishVCard is set on the
        // account.
        if (contact.isService("ovi") && contact.publishVCard) {
            writeVCard();
        }
        // Together with writeEndOfRecord this ends the body with four 1 bytes.
        writeRepeated(2);
        writeEndOfRecord();
    }

    /**
     * Builds vCard 2.1 text from the account fields; string concatenation turns null fields into
     * the text "null". The bytes come from getBytes in the platform default charset.
     */
    private void writeVCard() throws IOException {
        // For lastName "L", firstName "F", city "C" and region "R" the name line reads "N:L;F;"
        // and the address line "ADR;HOME:;;;C;R;".
        String vcard = "BEGIN:VCARD\n" + "VERSION:2.1\n" + "N:" + contact.lastName + ";" + contact.firstName + ";" + "\n" + "TEL;PREF:" + contact.phone + "\n" + "EMAIL;INTERNET:" + contact.email + "\n" + "ADR;HOME:;;;" + contact.city + ";" + contact.region + ";" + "\n" + "END:VCARD";
        writeRaw(vcardBeginTemplate[0]);
        writeBinary(vcard.getBytes(), vcard.getBytes().length);
        writeRepeated(2);
    }

    /**
     * A null reply is ignored; messageId is taken from the first record with tag 27 at position 2,
     * and only when readPayload reports success.
     */
    public final void readResponse(Object data) {
        if (data == null) {
            return;
        }
        if (readPayload(data)) {
            reader = (RecordCursor) data;
            if (seekTag(reader, 27, 1, true)) {
                messageId = new String(reader.getData(), 0, reader.getDataLength());
            }
        }
    }

    /**
     * The transaction id, any status code other than 200, the description and the message id (tag
     * pair 1555, 27) are each taken if present, and the request finishes successfully whatever was
     * found.
     */
    public final void readStatusResponse(Object data) {
        if (data == null) {
            return;
        }
        reader = (RecordCursor) data;
        int count = 0;
        if (seekTag(reader, 53, 0, true)) {
            readTransactionId();
            String session = new String(transactionId);
        }
        if (seekTag(reader, 11, 2, true)) {
            int code = reader.getInt();
            if (code != 200) {
                super.statusCode = code;
            }
        }
        if (seekTagPair(reader, 42, 1, 18, 2, true)) {
            resultDescription = decodeUtf8(reader.getData(), 0, reader.getDataLength());
        }
        if (seekTagPair(reader, 1555, 1, 27, 2, true)) {
            messageId = new String(reader.getData(), 0, reader.getDataLength());
        }
        finish(true);
    }

    /**
     * Writes a message record: send flag, content type, encoding byte and length, optional file
     * name, recipient, sender, the string "600", the message bytes, and then the extension
     * sections of one service.
     */
    public final void writeMessage() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(searchHeaderTemplates[0]);
        writeFlag(contact.sendFlag);
        writeRaw(searchHeaderTemplates[9]);
        String formattedContentType = contentType;
        // For text/plain the bytes -128 and 40 go first and only the charset parameter is written
        // as the string, so the receiver gets "; charset=utf-8" after them.
        if (Utils.equalsIgnoreCase(contentType, "text/plain")) {
            writeByte((byte) -128);
            writeByte((byte) 40);
            formattedContentType = "; charset=utf-8";
        }
        writeString(formattedContentType);
        writeRaw(searchHeaderTemplates[1]);
        writeByte(contentEncoding);
        writeRaw(searchHeaderTemplates[2]);
        writeNumber(contentLength);
        // Version 13 carries the file name inside the record itself; version 12 sends it in the
        // FileTransfer extension further down.
        if (contact.protocolVersion == 13 && !Utils.isEmpty(super.fileName)) {
            writeRaw(searchHeaderTemplates[8]);
            writeString(super.fileName);
            writeSeparator();
            writeRaw(indexTemplates[0]);
        } else {
            writeSeparator();
        }
        writeByte((byte) 103);
        if (recipient != null && recipient.length() > 0) {
            writeRaw(lengthPrefixTemplates[0]);
            writeString(Message2.qualifyAddress(recipient));
            writeSeparator();
            writeSeparator();
        }
        writeRaw(searchHeaderTemplates[6]);
        if (sender != null && sender.length() > 0) {
            writeRaw(lengthPrefixTemplates[0]);
            writeString(Message2.qualifyAddress(sender));
            writeRepeated(2);
        }
        writeSeparator();
        writeByte((byte) 124);
        writeString("600");
        writeRaw(searchHeaderTemplates[7]);
        // With encoding 22, messageBytes must begin with its own two-byte length, which
        // writeLengthPrefixed reads; other encodings write the whole array.
        if (contentEncoding == 22) {
            writeLengthPrefixed(messageBytes);
        } else {
            writeBinary(messageBytes, messageBytes.length);
        }
        writeRepeated(3);
        // Extensions are added for one service only: a file name on version 12, and the invite id
        // when one was read earlier.
        if (contact.isService("msn")) {
            if (contact.protocolVersion == 12 && !Utils.isEmpty(super.fileName)) {
                writeServiceHeader("acme/FileTransfer/V1.0");
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("File-Attributes"));
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("FileName"));
                writeString(super.fileName);
                writeRepeated(3);
            }
            if (super.inviteId != null) {
                writeServiceHeader("acme/InviteId/V1.0");
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("InviteId"));
                writeString(super.inviteId);
                writeRepeated(2);
            }
        }
        writeSeparator();
    }

    /**
     * Parses an incoming message. Text content is gathered from every tag-13 record into
     * messageText and messageBytes. Binary content becomes an ImageAttachment after checks on type
     * and size. Message type 1551 finishes with true and every other type with false.
     */
    public final void readMessage(Object data) {
        reader = (RecordCursor) data;
        // Cleared first so that a name from an earlier message does not carry over to this one.
        super.fileName = null;
        if (reader == null) {
            finish(false);
            return;
        }
        reader.getInt();
        // Types 1556 and 1551 skip the status check; any other type stops here when readPayload
        // fails, without calling finish.
        if ((messageType != 1556 && messageType != 1551 && !readPayload(data))) {
            return;
        }
        // A 1551 reply at stage 1 needs nothing else parsed.
        if ((messageType == 1551) && (stage == 1)) {
            finish(true);
            return;
        }
        reader.rewind();
        // The loop overwrites messageId at each match, so the last tag-27 record at position 2
        // wins.
        while (seekTag(reader, 27, 2, false)) {
            messageId = new String(reader.getData(), 0, reader.getDataLength());
        }
        if (seekTagPair(reader, 44, 2, 58, 4, true)) {
            sender = new String(reader.getData(), 0, reader.getDataLength());
        }
        // The transaction id may sit at position 0 or 2; the first search that matches is the one
        // read.
        if (seekTag(reader, 53, 0, true) || seekTag(reader, 53, 2, true)) {
            readTransactionId();
        }
        if (seekTag(reader, 14, 2, true)) {
            contentEncoding = reader.getData()[0];
        }
        if (seekTag(reader, 15, 2, true)) {
            contentLength = reader.getInt();
        }
        // Data longer than one byte is the content type as text, lowercased. A single byte is a
        // code mapped by WbxmlParser.mimeFromCode. In that case a tag-16 record right after it is
        // appended as the parameter text.
        if (seekTag(reader, 16, 2, true)) {
            if (reader.getDataLength() > 1) {
                contentType = new String(reader.getData(), 0, reader.getDataLength()).toLowerCase();
            } else if (reader.getDataLength() == 1) {
                contentType = WbxmlParser.mimeFromCode(reader.getData()[0]);
                if (seekTagOnce(reader, 16, 2)) {
                    contentType = contentType.concat(new String(reader.getData(), 0, reader.getDataLength()).toLowerCase());
                }
            }
        }
        // Split parameters such as "; charset=..." off the content type
        int cenc = contentType.indexOf(';');
        // For "text/plain; charset=utf-8" charset becomes "utf-8" and contentType "text/plain"; a
        // content type with no semicolon is left as it is.
        if (cenc >= 0) {
            int pc = contentType.indexOf("charset", cenc);
            if (pc >= 0) {
                pc = contentType.indexOf('=', pc);
                if (pc >= 0) {
                    if (contentType.length() > pc + 1) {
                        charset = contentType.substring(pc + 1);
                        int charsetEnd = charset.indexOf(';');
                        if (charsetEnd >= 0) {
                            charset = charset.substring(0, charsetEnd);
                        }
                        charset = charset.trim();
                    }
                }
            }
            contentType = contentType.substring(0, cenc);
        }
        // Binary handling is chosen either by the content type or by a record with tag 65533 at
        // position 1.
        boolean dataMessage = false;
        dataMessage = Utils.isBinaryContentType(contentType);
        if (seekTag(reader, 65533, 1, true) || dataMessage) {
            // A type missing from CommandSet.contentTypes is refused with 415 and no attachment is
            // built.
            if (indexOfContentType(contentType) < 0) {
                errorCode = 415;
                super.statusCode = errorCode;
            } else {
                int maxSize = CommandSet.maxContentSize;
                // Encoding 7 is decoded with Base64 below, so the limit becomes the decoded length
                // of CommandSet.maxContentSize.
                if (contentEncoding == 7) {
                    maxSize = Base64.decodedLength(CommandSet.maxContentSize);
                }
                // Too large content gets 410 and deliverable set to false, and the bytes are not
                // read.
                if (contentLength > maxSize) {
                    errorCode = 410;
                    super.statusCode = errorCode;
                    deliverable = false;
                } else {
                    byte msgBytes[] = null;
                    // With a tag-13 record its data is used and contentLength is reset to that
                    // array's length; otherwise the current record's data is used with the
                    // contentLength read earlier.
                    if (seekTag(reader, 13, 1, true)) {
                        msgBytes = reader.getData();
                        contentLength = msgBytes.length;
                    } else {
                        msgBytes = reader.getData();
                    }
                    byte attachmentContent[] = contentEncoding == 7 ? Base64.decode(msgBytes, contentLength) : ByteArrays.copyOf(msgBytes, contentLength);
                    attachmentData = attachmentContent;
                    contentKind = 1;
                    String attachmentName = messageId;
                    int attachmentType = 0;
                    // Image types set fileName from messageId: "image/jpg" gives .jpg,
                    // "image/jpeg" gives .jpeg and any other image gives .png. attachmentType is 1
                    // for images, 2 for audio, 3 for video and 0 for anything else.
                    if (contentType.startsWith("image")) {
                        attachmentType = 1;
                        if (Utils.equalsIgnoreCase(contentType, "image/jpg")) {
                            super.fileName = attachmentName + ".jpg";
                        } else if (Utils.equalsIgnoreCase(contentType, "image/jpeg")) {
                            super.fileName = attachmentName + ".jpeg";
                        } else {
                            super.fileName = attachmentName + ".png";
                        }
                    } else if (contentType.startsWith("audio")) {
                        attachmentType = 2;
                    } else if (contentType.startsWith("video")) {
                        attachmentType = 3;
                    }
                    attachment = new ImageAttachment(attachmentName, attachmentType, attachmentContent, contentType);
                }
            }
        } else {
            // The text path rewinds on its first search only, then keeps collecting each tag-13
            // record after the last one into messageText.
            messageText = "";
            boolean first = true;
            while (seekTag(reader, 13, 1, first)) {
                first = false;
                // Any charset other than empty, utf-8 or us-ascii sets 415 and skips that record,
                // while the rest are still read.
                if (charset.length() > 0 && !Utils.equalsIgnoreCase(charset, "utf-8") && !Utils.equalsIgnoreCase(charset, "us-ascii")) {
                    errorCode = 415;
                    super.statusCode = errorCode;
                    continue;
                }
                byte attachmentContent[];
                int textLength;
                // Encoding 7 is Base64-decoded first; any other encoding takes the record data as
                // it is.
                if (contentEncoding == 7) {
                    attachmentContent = Base64.decode(reader.getData(), reader.getDataLength());
                    textLength = attachmentContent.length;
                } else {
                    attachmentContent = reader.getData();
                    textLength = reader.getDataLength();
                }
                // A single byte on these services is an emoticon code
                if (attachmentContent.length == 1 && contact != null && (contact.isService("icq") || contact.isService("mys"))) {
                    // The emoticon text is copied character by character into this 10-byte buffer
                    // and decoded with the copied length.
                    byte smiley[] = new byte[10];
                    for (int code = 0; code < CommandSet.emoticonCodes.length; code++) {
                        if (CommandSet.emoticonCodes[code] == attachmentContent[0]) {
                            int length;
                            for (length = 0; length < CommandSet.emoticonTexts[code].length(); length++) {
                                smiley[length] = (byte) CommandSet.emoticonTexts[code].charAt(length);
                            }
                            messageText = messageText + Message2.decodeText(smiley, length);
                            break;
                        }
                    }
                    // When no emoticon code matched and messageText is still empty, the single raw
                    // byte is decoded as text.
                    if (Utils.isEmpty(messageText)) {
                        messageText = messageText + Message2.decodeText(attachmentContent, 1);
                    }
                } else {
                    messageText = messageText + Message2.decodeText(attachmentContent, textLength);
                }
                // messageBytes is rebuilt from all the text gathered so far after each record.
                messageBytes = Message2.encodeText(messageText);
                contentKind = 0;
                // A text message with no sender read from the reply is marked 410.
                if (sender == null) {
                    errorCode = 410;
                    super.statusCode = errorCode;
                }
            }
        }
        if (messageType == 1551) {
            finish(true);
        } else {
            // Only type 1557 raises a notification, shown under the sender's address with
            // stripAddress applied.
            if (messageType == 1557) {
                MessengerService.getInstance().showNotification(contact.protocol, Message2.stripAddress(sender), messageType);
            }
            finish(false);
        }
    }

    /**
     * Appends the other request's transactionId, its length and its messageId as one triple; its
     * contact, statusCode and errorCode replace this object's, so the last one merged wins.
     */
    public final void mergeFrom(MsnPayloadWriter other) {
        if (pendingEntries == null) {
            pendingEntries = new Vector();
        }
        pendingEntries.addElement(other.transactionId);
        pendingEntries.addElement(new Integer(((Message2) other).transactionIdLength));
        pendingEntries.addElement(other.messageId);
        contact = other.contact;
        super.statusCode = ((Message2) other).statusCode;
        errorCode = other.errorCode;
    }

    /**
     * Writes one framed remove entry for each triple in pendingEntries. Any exception ends the
     * loop silently, so a null pendingEntries writes nothing.
     */
    public final void writePendingEntries() throws IOException {
        try {
            for (int i = 0; i < pendingEntries.size(); i += 3) {
                byte sessionHash[] = (byte[]) pendingEntries.elementAt(i);
                int hashLength = ((Integer) pendingEntries.elementAt(i + 1)).intValue();
                String displayName = (String) pendingEntries.elementAt(i + 2);
                writeFrameHeader(sessionHash, hashLength, contact.protocolVersion);
                writeRaw(removeTemplate[0]);
                writeString(displayName);
                writeRepeated(2);
                writeEndOfRecord();
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Makes four passes over the reply, each starting from a rewind. The first gathers ids from
     * records with 32 at position 2 and 30 at 3. The second gathers names from records with 32 and
     * 58. The third adds a name with an empty id for every record with 58 at position 2. The
     * fourth finds the list id.
     */
    public final void readContactList(Object data) {
        reader = (RecordCursor) data;
        reader.rewind();
        while (seekTagPair(reader, 32, 2, 30, 3, false)) {
            if (reader.getDataLength() > 0) {
                byte guidBytes[] = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                contactIds.addElement(Message2.bytesToString(guidBytes));
            }
        }
        reader.rewind();
        while (seekTagPair(reader, 32, 2, 58, 3, false)) {
            if (reader.getDataLength() > 0) {
                String s = new String(reader.getData(), 0, reader.getDataLength());
                contactNames.addElement(s);
            }
        }
        reader.rewind();
        while (seekTag(reader, 58, 2, false)) {
            if (reader.getDataLength() > 0) {
                String s = new String(reader.getData(), 0, reader.getDataLength());
                contactNames.addElement(s);
                contactIds.addElement("");
            }
        }
        reader.rewind();
        while (seekTagPair(reader, 1030, 1, 30, 3, false)) {
            if (reader.getDataLength() > 0) {
                // The list id is taken only when a type record's data begins with byte 10 and the
                // very next record has tag 61 at position 3.
                if (reader.getData()[0] == 10 && seekTagOnce(reader, 61, 3)) {
                    listId = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                    super.listIdText = Message2.bytesToString(listId);
                }
            }
        }
    }

    /**
     * Version 11 ends the address section with one more 1 byte, while later versions write
     * contactTemplates[2].
     */
    public final void writeProfile() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(contactTemplates[0]);
        writeString(formatAddress(super.targetAddress, true));
        writeSeparator();
        if (contact.protocolVersion == 11) {
            writeSeparator();
        } else {
            writeRaw(contactTemplates[2]);
        }
        writeSeparator();
        writeEndOfRecord();
    }

    /**
     * Sends the target address, groupName and contactAddress; version 11 closes with a 1 byte
     * where later versions write contactTemplates[1].
     */
    public final void writeAuthRequest() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(contactTemplates[0]);
        writeString(formatAddress(super.targetAddress, true));
        writeSeparator();
        writeRaw(groupTemplate[0]);
        writeString(super.groupName);
        writeSeparator();
        writeByte((byte) 122);
        writeString(contactAddress);
        writeRepeated(3);
        if (contact.protocolVersion == 11) {
            writeSeparator();
        } else {
            writeRaw(contactTemplates[1]);
        }
        writeSeparator();
        writeEndOfRecord();
    }

    /**
     * With groupName set, the contact is placed under groupId, which must carry its two-byte
     * length prefix. Without it only the qualified contact address is written.
     */
    public final void writeGroupSetup() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(contactTemplates[0]);
        writeString(formatAddress(super.targetAddress, true));
        writeSeparator();
        writeRaw(cardTemplates[0]);
        if (super.groupName != null) {
            writeRaw(cardTemplates[1]);
            writeLengthPrefixed(groupId);
            writeRaw(cardTemplates[2]);
            writeString(Message2.qualifyAddress(contactAddress));
            writeRepeated(2);
        } else {
            writeByte((byte) 122);
            writeString(Message2.qualifyAddress(contactAddress));
            writeSeparator();
        }
        writeSeparator();
        if (contact.protocolVersion == 11) {
            writeRaw(contactTemplates[3]);
        } else {
            writeRaw(contactTemplates[1]);
        }
        writeSeparator();
        writeEndOfRecord();
    }

    /**
     * Writes one record per address in targetAddresses and starts a new packet before every record
     * after the first. sentSessionIds is cleared first, so it ends up listing this call's session
     * ids in target order.
     */
    public final void writeGroups() throws IOException {
        if (sentSessionIds == null) {
            sentSessionIds = new Vector();
        }
        sentSessionIds.removeAllElements();
        for (int i = 0; i < targetAddresses.size(); i++) {
            if (i != 0) {
                nextPacket();
            }
            sentSessionIds.addElement(new String(sessionId, 0, Message2.sessionIdLength));
            writeHeader(sessionId, Message2.sessionIdLength);
            writeRaw(contactTemplates[0]);
            writeString(formatAddress((String) targetAddresses.elementAt(i), true));
            writeSeparator();
            writeRaw(tagListTemplate[0]);
            // The contact address is listed first when present, and every entry of extraAddresses
            // follows exactly as stored.
            if (contactAddress != null && contactAddress.length() > 0) {
                writeByte((byte) 122);
                writeString(Message2.qualifyAddress(contactAddress));
                writeSeparator();
            }
            if (extraAddresses != null) {
                for (int j = 0; j < extraAddresses.size(); j++) {
                    writeByte((byte) 122);
                    writeString((String) extraAddresses.elementAt(j));
                    writeSeparator();
                }
            }
            writeSeparator();
            if (contact.protocolVersion == 11) {
                writeRaw(contactTemplates[3]);
            } else {
                writeRaw(contactTemplates[1]);
            }
            writeSeparator();
            writeEndOfRecord();
        }
    }

    /**
     * Sends only the formatted target address inside pingTemplate, then the record ends.
     */
    public final void writeRemove() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(pingTemplate[0]);
        writeString(formatAddress(super.targetAddress, true));
        writeRepeated(2);
        writeEndOfRecord();
    }

    /**
     * The listId section is included only when readContactList found a list id.
     */
    public final void writeAddContact() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(addContactTemplates[0]);
        writeString(formatAddress(super.targetAddress, true));
        writeSeparator();
        if (listId != null) {
            writeRaw(addContactTemplates[1]);
            writeLengthPrefixed(listId);
            writeRepeated(3);
        }
        writeSeparator();
        writeEndOfRecord();
    }

    /**
     * Runs only when some record has 2311 as its first token; each upgrade field is stored only
     * when its record holds data, and handleUpgrade is called even when none of them were found.
     */
    private void parseVersionInfo(RecordCursor reader) {
        if (seekTag(reader, 2311, -1, true)) {
            if (seekTag(reader, reader.indexOfString("Version"), 0, true) && this.reader.getDataLength() > 0) {
                UpgradeInfo.lastNotifiedVersion = new String(this.reader.getData(), 0, this.reader.getDataLength());
            }
            if (seekTag(reader, 18, 0, true) && this.reader.getDataLength() > 0) {
                UpgradeInfo.message = decodeUtf8(this.reader.getData(), 0, this.reader.getDataLength());
            }
            if (seekTag(reader, 55, 0, true) && this.reader.getDataLength() > 0) {
                UpgradeInfo.detail = new String(this.reader.getData(), 0, this.reader.getDataLength());
            }
            if (seekTag(reader, reader.indexOfString("UpgradeType"), 0, true) && this.reader.getDataLength() > 0) {
                UpgradeInfo.upgradeType = new String(this.reader.getData(), 0, this.reader.getDataLength());
            }
            UpgradeInfo.getInstance().handleUpgrade();
        }
    }

    /**
     * A transaction id is needed for success; with it, the invite id, the contact address (if
     * non-empty) and sessionInfo are read when present, and a missing transaction id marks the
     * request failed.
     */
    public final void readLoginReply(Object data) {
        reader = (RecordCursor) data;
        if (reader == null) {
            finish(false);
            return;
        }
        if (seekTag(reader, 53, 0, true)) {
            readTransactionId();
            if (seekTag(reader, 276, 1, true)) {
                inviteIdBytes = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                super.inviteId = Message2.bytesToString(inviteIdBytes);
            }
            if (seekTag(reader, 58, 3, true) && reader.getDataLength() > 0) {
                contactAddress = new String(reader.getData(), 0, reader.getDataLength());
            }
            if (seekTag(reader, 277, 1, true)) {
                sessionInfo = new String(reader.getData(), 0, reader.getDataLength());
            }
            finish(true);
        } else {
            markFailed();
        }
    }

    /**
     * Types 279 and 281 need a transaction id instead of a status check. Type 279 reads the accept
     * flag, the remote id, the group id and addresses, and the invite type. Type 281 reads the
     * invite type byte, the remote id, the group and contact addresses and the recipient.
     */
    public final void readPresence(Object data) {
        reader = (RecordCursor) data;
        if (reader == null) {
            finish(false);
            return;
        }
        if ((messageType == 279 || messageType == 281)) {
            if (seekTag(reader, 53, 0, true)) {
                readTransactionId();

                if (seekTag(reader, 276, 1, true)) {
                    inviteIdBytes = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                    super.inviteId = Message2.bytesToString(inviteIdBytes);
                }
                if (seekTag(reader, 58, 3, true) && reader.getDataLength() > 0) {
                    new String(reader.getData(), 0, reader.getDataLength());
                }
            } else {
                markFailed();
                return;
            }
        } else if (!readPayload(data)) {
            return;
        }
        if (messageType == 279) {
            if (seekTag(reader, 5, 1, true)) {
                acceptInvite = reader.getBoolean();
            }
            if (seekTag(reader, 291, 1, true)) {
                remoteId = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                Message2.bytesToString(remoteId);
            }
            if (seekTagPair(reader, 44, 1, 8, 4, true)) {
                groupIdBytes = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                super.groupIdText = Message2.bytesToString(groupIdBytes);
            }
            if (seekTagPair(reader, 44, 1, 22, 4, true)) {
                groupAddress = new String(reader.getData(), 0, reader.getDataLength());
            }
            if (seekTagPair(reader, 44, 1, 58, 3, true)) {
                contactAddress = new String(reader.getData(), 0, reader.getDataLength());
            }
            // inviteType becomes 50 when a group address sits at position 3 and -1 otherwise; this
            // later search also replaces any groupAddress found at position 4.
            if (seekTagPair(reader, 44, 1, 22, 3, true)) {
                groupAddress = new String(reader.getData(), 0, reader.getDataLength());
                inviteType = 50;
            } else {
                inviteType = -1;
            }
        }
        if (messageType == 281) {
            if (seekTag(reader, 280, 1, true)) {
                inviteType = reader.getData()[0];
            }
            if (seekTag(reader, 277, 1, true)) {
                remoteId = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                Message2.bytesToString(remoteId);
            }
            if (seekTagPair(reader, 44, 1, 8, 4, true)) {
                groupIdBytes = ByteArrays.copyOf(reader.getData(), reader.getDataLength());
                super.groupIdText = Message2.bytesToString(groupIdBytes);
            }
            if (seekTagPair(reader, 44, 1, 58, 3, true)) {
                contactAddress = new String(reader.getData(), 0, reader.getDataLength());
            }
            if (seekTag(reader, 22, 1, true)) {
                groupAddress = new String(reader.getData(), 0, reader.getDataLength());
            }
            if (seekTagPair(reader, 39, 1, 58, 3, true)) {
                recipient = new String(reader.getData(), 0, reader.getDataLength());
            }
        }
        finish(true);
    }

    /**
     * Replies to an invite: inviteIdBytes and inviteType come from an earlier readPresence on this
     * object, and version 13 also names the sender.
     */
    public final void writeLogin() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(statusTemplates[0]);
        writeLengthPrefixed(inviteIdBytes);
        writeRaw(statusTemplates[1]);
        writeByte(inviteType);
        writeRaw(statusTemplates[2]);
        if (contact.protocolVersion == 13) {
            writeByte((byte) 108);
            writeRaw(lengthPrefixTemplates[0]);
            writeString(Message2.qualifyAddress(sender));
            writeRepeated(3);
        }
        writeByte((byte) 103);
        if (contactAddress != null && contactAddress.length() > 0) {
            writeRaw(lengthPrefixTemplates[0]);
            writeString(Message2.qualifyAddress(contactAddress));
            writeRepeated(2);
        }
        // Each extra recipient gets its own length-prefixed entry after the contact address.
        if (recipients != null && recipients.size() > 0) {
            for (int i = 0; i < recipients.size(); i++) {
                writeRaw(lengthPrefixTemplates[0]);
                writeString(Message2.qualifyAddress((String) recipients.elementAt(i)));
                writeRepeated(2);
            }
        }
        writeSeparator();
        if (groupAddress != null) {
            writeByte((byte) 86);
            writeString(formatAddress(groupAddress, true));
            writeSeparator();
        }
        // The join-key section writes groupAddress again, so groupAddress should be set whenever
        // joinKey is non-empty.
        if (joinKey != null && joinKey.length() > 0) {
            writeRaw(statusTemplates[3]);
            writeLengthPrefixed(joinKeyBytes);
            writeSeparator();
            writeByte((byte) 86);
            writeString(formatAddress(groupAddress, true));
            writeRepeated(2);
        }
        writeByte((byte) 124);
        writeString("600");
        writeSeparator();
        writeRepeated(2);
        // For one service with a file name, the file name and contentLength (as decimal text) go
        // out in the FileTransfer extension.
        if (contact.isService("msn") && !Utils.isEmpty(super.fileName)) {
            writeServiceHeader("acme/FileTransfer/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("File-Attributes"));
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("FileName"));
            writeString(super.fileName);
            writeSeparator();
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("FileSize"));
            writeString("" + contentLength);
            writeRepeated(3);
        }
        writeSeparator();
    }

    /**
     * Sends the accept flag for inviteIdBytes; the address, recipient and join-key sections are
     * written on version 13 only.
     */
    public final void writeRequestList() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(fileTransferTemplates[0]);
        writeLengthPrefixed(inviteIdBytes);
        writeRaw(fileTransferTemplates[1]);
        writeFlag(acceptInvite);
        writeSeparator();
        if (contact.protocolVersion == 13) {
            if (!Utils.isEmpty(contactAddress)) {
                writeRaw(fileTransferTemplates[2]);
                writeString(contactAddress);
                writeRepeated(3);
            }
            if (!Utils.isEmpty(recipient)) {
                writeRaw(fileTransferTemplates[3]);
                writeString(recipient);
                writeRepeated(3);
            }
            // The join key needs both joinKey and groupAddress; either one missing leaves out the
            // section.
            if (groupAddress != null && joinKey != null) {
                writeRaw(fileTransferTemplates[4]);
                writeString(joinKey);
                writeSeparator();
                writeByte((byte) 86);
                writeString(groupAddress);
                writeRepeated(2);
            }
        }
        writeRepeated(3);
    }

    /**
     * Sends inviteIdBytes and contactAddress; contactAddress must be non-null because writeString
     * encodes it directly.
     */
    public final void writeFolderList() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(transferTemplates[0]);
        writeLengthPrefixed(inviteIdBytes);
        writeRaw(transferTemplates[1]);
        writeString(contactAddress);
        writeRepeated(4);
        writeEndOfRecord();
    }

    /**
     * A null reply skips parsing, but the request still finishes with false.
     */
    public final void readSubscriptionReply(Object data) {
        reader = (RecordCursor) data;
        if (reader != null) {
            if (seekTag(reader, 53, 0, true) || seekTag(reader, 53, 2, true)) {
                readTransactionId();
            }
            parseContactCards(reader);
        }
        finish(false);
    }

    /**
     * Contact cards are parsed only when readPayload succeeds; a null reply or a failed status
     * returns without finishing.
     */
    public final void readFileTransferReply(Object data) {
        if (data == null) {
            return;
        }
        if (!readPayload(data)) {
            return;
        }
        parseContactCards(data);
        finish(true);
    }

    /**
     * Each record with tag 58 at position 2 starts a contact card. The records after it are probed
     * with seekTagOnce in a fixed order, so a tag out of place is not read for that card. The
     * order is availability, up to three of status, network or alias, display name, alias,
     * picture, vCard, StatusContentReferred and PersonalStatus. Each card becomes a ContactEntry
     * added to contactEntries.
     */
    private void parseContactCards(Object data) {
        reader = (RecordCursor) data;
        reader.rewind();
        while (seekTag(reader, 58, 2, false)) {
            char type = 'c';
            String contactId = new String(reader.getData(), 0, reader.getDataLength());
            contactId = Message2.stripAddress(contactId);
            availabilityValue = -1;
            // A card whose id differs, ignoring case, from contactAddress is remembered as
            // otherContact.
            if (contactAddress != null && contactAddress.length() > 0) {
                if (!Utils.equalsIgnoreCase(contactId, contactAddress)) {
                    super.otherContact = contactId;
                }
            }
            // The availability value is read only when the availability record's flag is true and
            // a value record (36 at position 4) follows.
            if (seekTagOnce(reader, 1313, 3)) {
                availabilityPresent = reader.getBoolean();
                if (availabilityPresent && seekTagPair(reader, 1313, 3, 36, 4, false)) {
                    availabilityValue = reader.getData()[0];
                }
            }
            statusValue = -1;
            // Status, network and alias may come in any order, so the probe runs three times and
            // each round takes whichever of them comes next.
            for (int i2 = 0; i2 < 3; i2++) {
                if (seekTagOnce(reader, 1326, 3)) {
                    statusPresent = reader.getBoolean();
                    if (statusPresent && seekTagPair(reader, 1326, 3, 36, 4, false)) {
                        statusValue = reader.getData()[0];
                    }
                } else if (seekTagOnce(reader, 1293, 3)) {
                    boolean isNetwork = reader.getBoolean();
                    if (isNetwork && seekTagOnce(reader, 1295, 4)) {
                        // The first data byte of the network record becomes the device type
                        // letter; 'c' stays when there is none.
                        type = (char) reader.getData()[0];
                    }
                } else if (seekTagOnce(reader, 1298, 3)) {
                    boolean isAlias = reader.getBoolean();
                    seekTagOnce(reader, 1297, 4);
                    seekTagOnce(reader, 49, 5);
                }
            }
            int iProtocol = -1;
            // Availability 44 with status 95 gives 1. Status 100 gives 9, or 2 on the three
            // services named below. Status 112 gives 6. A missing status gives -1, and any other
            // combination gives 0. For example, availability 44 and status 100 on a fourth service
            // give 9.
            if (availabilityValue == 44 && statusValue == 95) {
                iProtocol = 1;
            } else if (availabilityValue == 44 && statusValue == 100) {
                if (!contact.isService("aim") && !contact.isService("icq") && !contact.isService("mys")) {
                    iProtocol = 9;
                } else {
                    iProtocol = 2;
                }
            } else if (availabilityValue == 44 && statusValue == 112) {
                iProtocol = 6;
            } else if (statusValue == -1) {
                iProtocol = -1;
            } else {
                iProtocol = 0;
            }
            String displayName = null;
            String alias = null;
            String personalText = null;
            // The display name is a UTF-8 value record that must come right after the display-name
            // record.
            if (seekTagOnce(reader, 1323, 3)) {
                if (seekTagOnce(reader, 36, 4)) {
                    displayName = decodeUtf8(reader.getData(), 0, reader.getDataLength());
                }
            }
            if (seekTagOnce(reader, 1288, 3)) {
                boolean isOnline = reader.getBoolean();
                if (seekTagOnce(reader, 36, 4)) {
                    alias = decodeUtf8(reader.getData(), 0, reader.getDataLength());
                }
            }
            // A picture value (1305 at position 4) is Base64-decoded into attachmentData; the
            // tag-16 record after it is only stepped over.
            if (seekTagOnce(reader, 1321, 3)) {
                if (seekTagOnce(reader, 1305, 4)) {
                    byte avatarData[] = reader.getData();
                    attachmentData = Base64.decode(avatarData, avatarData.length);
                }
                seekTagOnce(reader, 16, 4);
            }
            String fullName[] = null;
            // On one service, the account's own card fills the profile fields. A parse exception
            // is swallowed, and fields set before it keep their values.
            if (contact.isService("ovi") && contact.userId.equals(contactId)) {
                // The user's own card fills in the profile fields
                try {
                    if (seekTagOnce(reader, 1299, 3)) {
                        if (seekTagOnce(reader, 1300, 4)) {
                            byte bytes[] = reader.getData();
                            String vCard = new String(bytes);
                            vCard = vCard.trim();
                            int startIndex = vCard.indexOf("BEGIN:VCARD");
                            int endIndex = vCard.indexOf("END:VCARD");
                            if (startIndex != -1) {
                                int versionIndex = vCard.indexOf("VERSION:", startIndex);
                                int fnIndex = vCard.indexOf("FN:", versionIndex + "VERSION:".length());
                                int nameIndex;
                                if (fnIndex > 0) {
                                    nameIndex = vCard.indexOf("\n", fnIndex);
                                } else {
                                    nameIndex = versionIndex + "VERSION:".length();
                                }
                                // "N:Last;First;" gives profileLastName "Last" and
                                // profileFirstName "First"; when no semicolon comes before the
                                // line end, the whole rest of the line is the last name.
                                int nIndex = vCard.indexOf("N:", nameIndex);
                                if (nIndex > startIndex && nIndex < endIndex) {
                                    int lastNameEnd = vCard.indexOf(';', nIndex + 1);
                                    int lineEnd = vCard.indexOf("\n", nIndex + 1);
                                    int fieldEnd;
                                    if (lastNameEnd < lineEnd) {
                                        contact.profileLastName = vCard.substring(nIndex + "N:".length(), lastNameEnd).trim();
                                        fieldEnd = lastNameEnd;
                                    } else {
                                        contact.profileLastName = vCard.substring(nIndex + "N:".length(), lineEnd).trim();
                                        fieldEnd = lineEnd;
                                    }
                                    int firstNameEnd = vCard.indexOf(';', fieldEnd + 1);
                                    lineEnd = vCard.indexOf("\n", fieldEnd + 1);
                                    if (firstNameEnd < lineEnd) {
                                        contact.profileFirstName = vCard.substring(fieldEnd + 1, firstNameEnd).trim();
                                    } else {
                                        contact.profileFirstName = vCard.substring(fieldEnd + 1, lineEnd).trim();
                                    }
                                }
                                int telIndex = vCard.indexOf("TEL");
                                if (telIndex > startIndex && telIndex < endIndex) {
                                    telIndex = vCard.indexOf(':', telIndex);
                                    contact.profilePhone = vCard.substring(telIndex + 1, vCard.indexOf("\n", telIndex + 1)).trim();
                                }
                                int emailIndex = vCard.indexOf("EMAIL");
                                if (emailIndex > startIndex && emailIndex < endIndex) {
                                    emailIndex = vCard.indexOf(':', emailIndex);
                                    contact.profileEmail = vCard.substring(emailIndex + 1, vCard.indexOf("\n", emailIndex + 1)).trim();
                                }
                                // After ":" the address is ";;;City;Region;". Two leading fields
                                // are dropped, leaving ";City;Region;", so the city is the text
                                // between the first and second semicolons, "City". The region is
                                // then looked for in what follows the city.
                                int adrIndex = vCard.indexOf("ADR;HOME:");
                                if (adrIndex > startIndex && adrIndex < endIndex) {
                                    adrIndex = vCard.indexOf(':', adrIndex);
                                    String adr = vCard.substring(adrIndex + 1, vCard.indexOf("\n", adrIndex + 1)).trim();
                                    if (adr.length() > 0) {
                                        int adrIndex2 = 0;
                                        adrIndex2 = adr.trim().indexOf(';');
                                        if (adrIndex2 >= 0) {
                                            adr = adr.substring(adrIndex2 + 1, adr.length()).trim();
                                        }
                                        adrIndex2 = adr.trim().indexOf(';');
                                        if (adrIndex2 >= 0) {
                                            adr = adr.substring(adrIndex2 + 1, adr.length()).trim();
                                        }
                                        adrIndex2 = adr.indexOf(';');
                                        if (adrIndex2 >= 0) {
                                            if (adr.indexOf(';', 1) > 0) {
                                                contact.profileCity = adr.substring(adrIndex2 + 1, adr.indexOf(';', 1)).trim();
                                            } else {
                                                contact.profileCity = adr.substring(adrIndex2 + 1).trim();
                                            }
                                            adrIndex2 = adr.indexOf(';', contact.profileCity.length());
                                            if (adrIndex2 >= 0) {
                                                adr = adr.substring(adrIndex2 + 1, adr.length()).trim();
                                            } else {
                                                adr = "";
                                            }
                                        } else {
                                            contact.profileCity = adr.substring(0).trim();
                                        }
                                        adrIndex2 = adr.indexOf(';');
                                        if (adrIndex2 >= 0) {
                                            if (adr.indexOf(';', 1) > 0) {
                                                contact.profileRegion = adr.substring(adrIndex2 + 1, adr.indexOf(';', 1)).trim();
                                            } else {
                                                contact.profileRegion = adr.substring(adrIndex2 + 1).trim();
                                            }
                                        } else {
                                            contact.profileRegion = adr.substring(0).trim();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            } else if (seekTagOnce(reader, 1299, 3) && seekTagOnce(reader, 1300, 4)) {
                byte bytes[] = reader.getData();
                String vCard = new String(bytes);
                vCard = vCard.trim();
                // Other cards take the full name from the lowercase or uppercase FN and N lines.
                // With an END marker, "FN:First Last\nN:Last;First\nEND:VCARD" gives fullName
                // {"First", "Last"}. With no END marker, the FN text is split at its first space.
                int fnIndex = vCard.indexOf("fn:");
                if (fnIndex == -1) {
                    fnIndex = vCard.indexOf("FN:");
                }
                if (fnIndex != -1) {
                    String rest = vCard.substring(fnIndex + 3);
                    fullName = new String[2];
                    int nIndex = rest.indexOf("n:");
                    if (nIndex == -1) {
                        nIndex = rest.indexOf("N:");
                    }
                    if (nIndex != -1) {
                        String firstNameTemp = rest.substring(0, nIndex);
                        String endMarker;
                        if (rest.indexOf("END:") == -1) {
                            endMarker = "end:";
                        } else {
                            endMarker = "END:";
                        }
                        int endIndex = rest.indexOf(endMarker);
                        if (endIndex == -1) {
                            fullName[0] = firstNameTemp.substring(0, rest.indexOf(' ')).trim();
                            fullName[1] = firstNameTemp.substring(rest.indexOf(' ') + 1).trim();
                        } else {
                            String lastNameTemp = rest.substring(nIndex + 2, endIndex);
                            fullName[1] = lastNameTemp.substring(0, lastNameTemp.indexOf(';')).trim();
                            fullName[0] = lastNameTemp.substring(lastNameTemp.indexOf(';') + 1).trim();
                        }
                    }
                }
            }
            // A StatusContentReferred record followed by a value hands the value text to
            // MessengerService as this contact's status content.
            if (seekNamedTag(reader, "StatusContentReferred", 3) && seekTagOnce(reader, 36, 4)) {
                byte statusUrl[] = reader.getData();
                String statusUrlStr = new String(statusUrl);
                MessengerService.getInstance().setStatusContent(contactId, statusUrlStr);
            }
            // On one service, a true PersonalStatus flag gives personalText, which is empty when
            // no value record follows; for the account's own id it also updates
            // contact.personalStatus.
            if (contact.isService("msn") && seekNamedTag(reader, "PersonalStatus", 3) && reader.getBoolean()) {
                personalText = seekTagOnce(reader, 36, 4) ? decodeUtf8(reader.getData(), 0, reader.getDataLength()) : "";
                if (contact.userId.equals(contactId)) {
                    contact.personalStatus = personalText;
                }
            }
            ContactEntry entry = new ContactEntry(null, contactId, null, iProtocol, alias);
            // The card's picture (StatusContent, read above) goes with this card only.
            entry.imageData = attachmentData;
            attachmentData = null;
            if (fullName != null) {
                entry.setFullName(fullName);
            }
            // A card with no display name gets an empty string rather than null.
            entry.displayName = (displayName != null ? displayName : "");
            if (personalText != null) {
                entry.statusMessage = personalText;
            }
            // Device type 4 is used for 'o' and 7 for any other letter except the default 'c',
            // which leaves deviceType unset.
            if (type != 'c') {
                entry.deviceType = (type == 'o' ? 4 : 7);
            }
            contactEntries.addElement(entry);
        }
        // The presence version is read after all cards, only when the account uses presence
        // versioning and the reply has a 2311 header record.
        if (contact.presenceVersioning && seekTag(reader, 2311, -1, true) && seekTag(reader, reader.indexOfString("PresenceVersion"), 0, true) && reader.getDataLength() > 0) {
            contact.presenceVersion = new String(reader.getData(), 0, reader.getDataLength());
        }
    }

    /**
     * Addresses one of three target forms, checked in order: groupMembers, then groupAddress, then
     * contactAddress or recipients. Only the two group forms set hasPresenceState, which decides
     * whether the PresenceVersion extension is added.
     */
    public final void writePing() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        boolean hasPresenceState = false;
        // Every member is written as its own formatted address entry; version 13 wraps the list in
        // an extra {0, 11} 71 section.
        if (groupMembers != null && groupMembers.size() > 0) {
            hasPresenceState = true;
            writeRaw(inviteTemplates[3]);
            if (contact.protocolVersion == 13) {
                writeRaw(indexTemplates[11]);
                writeByte((byte) 71);
            }
            for (Enumeration e = groupMembers.elements(); e.hasMoreElements(); ) {
                String s = (String) e.nextElement();
                writeRaw(inviteTemplates[4]);
                writeString(formatAddress(s, true));
                writeSeparator();
            }
            if (contact.protocolVersion == 13) {
                writeSeparator();
            }
            if (contact.protocolVersion == 11) {
                writeRaw(inviteTemplates[2]);
            } else {
                if (contact.protocolVersion == 12) {
                    writeRaw(inviteTemplates[5]);
                } else if (contact.protocolVersion == 13) {
                    writeRaw(inviteTemplates[6]);
                }
                writeSeparator();
            }
        } else if (groupAddress != null && groupAddress.length() > 0) {
            hasPresenceState = true;
            writeRaw(inviteTemplates[3]);
            if (contact.protocolVersion == 13) {
                writeRaw(indexTemplates[11]);
                writeByte((byte) 71);
            }
            writeRaw(inviteTemplates[4]);
            writeString(formatAddress(groupAddress, true));
            if (contact.protocolVersion == 13) {
                writeSeparator();
            }
            writeRepeated(2);
        } else if ((contactAddress != null && contactAddress.length() > 0) || (recipients != null && recipients.size() > 0)) {
            // With no recipients list, one is created holding contactAddress and kept in the field
            // after this call.
            if (recipients == null) {
                recipients = new Vector(1);
                recipients.addElement(contactAddress);
            }
            writeRaw(inviteTemplates[0]);
            for (int i = 0; i < recipients.size(); i++) {
                if (contact.protocolVersion == 13) {
                    writeRaw(inviteTemplates[7]);
                } else {
                    writeRaw(inviteTemplates[1]);
                }
                writeString(Message2.qualifyAddress((String) recipients.elementAt(i)));
                writeRepeated(2);
            }
            if (contact.protocolVersion == 11) {
                writeRaw(inviteTemplates[2]);
            } else {
                if (contact.protocolVersion == 12) {
                    writeRaw(inviteTemplates[5]);
                } else if (contact.protocolVersion == 13) {
                    writeRaw(inviteTemplates[6]);
                }
                // Byte 19 goes in when, on one service, the target is the account's own id.
                if ((contact.isService("ovi")) && ((contact.userId).equals(contactAddress))) {
                    writeRaw(emptyTagTemplate[0]);
                }
                // Invisible status writes 19 then 41. Online status writes only 41, which on one
                // service also requires statusContentReferred.
                if (invisibleStatus) {
                    writeByte((byte) 19);
                    writeByte((byte) 41);
                } else if ((super.onlineStatus) && ((!(contact.isService("ovi"))) || (contact.statusContentReferred))) {
                    writeByte((byte) 41);
                }
                writeSeparator();
            }
        }
        // The StatusContentReferred attribute is asked for by name on one service when
        // statusContentReferred is set.
        if (contact.isService("ovi") && contact.statusContentReferred) {
            writeRaw(xmlnsTemplates[0]);
            writeByte(stringTableOffset("xmlns"));
            writeRaw(attributeTemplates[2]);
            writeByte(stringTableOffset("http://www.acme.example/PAExt1.0"));
            writeSeparator();
            writeRaw(attributeTemplates[0]);
            writeByte(stringTableOffset("StatusContentReferred"));
            writeSeparator();
        }
        if (contact.isService("msn")) {
            writeRaw(xmlnsTemplates[0]);
            writeByte(stringTableOffset("xmlns"));
            writeRaw(attributeTemplates[2]);
            writeByte(stringTableOffset("http://www.acme.example/PAExt1.0"));
            writeSeparator();
            writeRaw(attributeTemplates[0]);
            writeByte(stringTableOffset("PersonalStatus"));
            writeSeparator();
        }
        writeRepeated(2);
        // With an empty presenceVersion the attribute is written without a value, through
        // attributeTemplates[0].
        if ((hasPresenceState == true) && (contact.presenceVersioning)) {
            writeServiceHeader((contact.isService("mys")) ? "myspace/V1.0" : "acme/PresenceVersion/V1.0");
            if (contact.presenceVersion.length() > 0) {
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("PresenceVersion"));
                writeString(contact.presenceVersion);
                writeSeparator();
            } else {
                writeRaw(attributeTemplates[0]);
                writeByte(stringTableOffset("PresenceVersion"));
            }
            writeSeparator();
        }
        writeSeparator();
    }

    /**
     * Status 401 is checked by auth scheme. Schemes 1 and 2 pass it to readPayload only at stage
     * 1, so a later stage goes on to the digest step. Scheme 0 always passes it, and other schemes
     * ignore it. Any other status that readPayload rejects stops here, and code 490 first reads
     * the upgrade offer.
     */
    public final void readNotify(Object data) {
        reader = (RecordCursor) data;
        if (seekTagPair(reader, 42, 1, 11, 2, true)) {
            int errorCode = reader.getInt();
            if (errorCode == 401) {
                switch (super.authScheme) {
                case 2: 
                case 1: 
                    if (stage == 1) {
                        if (!readPayload(data)) {
                            return;
                        }
                    }
                    break;

                case 0: 
                    if (!readPayload(data)) {
                        return;
                    }
                    break;
                }
            } else if (!readPayload(data)) {
                if (errorCode == 490) {
                    parseVersionInfo(reader);
                }
                return;
            }
        }
        // Once the user has accepted a version, the current version is recorded as the last one
        // notified.
        if ((AppState.getInstance().versionAccepted)) {
            UpgradeInfo.lastNotifiedVersion = UpgradeInfo.currentVersion;
        }
        // Stage 1 takes the plain login reply and stage 2 the digest challenge; any other stage
        // does nothing more.
        switch (stage) {
        case 1:
            readNotifyStatus(data);
            return;

        case 2:
            readNotifyData(data);
            return;
        }
    }

    /**
     * Decodes as UTF-8; if that throws, the same bytes are decoded with the platform default
     * charset.
     */
    private static String decodeUtf8(byte data[], int offset, int size) {
        try {
            return new String(data, offset, size, "UTF-8");
        } catch (Exception e) {
            return new String(data, offset, size);
        }
    }

    /**
     * Tag 47 carries the data handed to contact.setPacket, and without it the login fails with
     * statusCode -4. On version 13 the server settings in the same reply are also read, and
     * readServerConfig leaves finishing to this method.
     */
    private void readNotifyStatus(Object data) {
        reader = (RecordCursor) data;
        if (seekTag(reader, 47, 1, true)) {
            contact.setPacket(reader.getData(), reader.getDataLength());
            if (seekTag(reader, 284, 1, true)) {
                int contactVersion = reader.getInt();
            }
            if (seekTag(reader, 267, 1, true)) {
                boolean isValidVersion = reader.getBoolean();
            }
            if (contact.protocolVersion == 13) {
                readServerConfig(reader);
            }
            finish(true);
        } else {
            super.statusCode = -4;
            markFailed();
        }
    }

    /**
     * Tag 288 carries the challenge, and its length is held in transferType; an absent or empty
     * challenge fails with -4. The challenge is hashed with the password routine for authScheme 1
     * or 2 into digest, which writeDigestLogin sends.
     */
    private void readNotifyData(Object data) {
        reader = (RecordCursor) data;
        byte fileContent[] = null;
        int transferType = 0;
        if (seekTag(reader, 288, 1, true)) {
            fileContent = reader.getData();
            transferType = reader.getDataLength();
        }
        if (transferType <= 0) {
            super.statusCode = -4;
            markFailed();
            return;
        }
        boolean validTag = true;
        if (seekTag(reader, 271, 1, true)) {
            byte tag[] = reader.getData();
            int tagLen = reader.getDataLength();
            // Digest scheme "MD5"
            if (tagLen == 3 && tag[0] == 77 && tag[1] == 68 && tag[2] == 53) {
                if (super.authScheme == 1) {
                    digest = digestPassword(fileContent, transferType);
                } else if (super.authScheme == 2) {
                    digest = digestPasswordAlt(fileContent, transferType);
                }
                validTag = false;
            }
        }
        // validTag stays true, and the request fails with -4, unless tag 271 names the expected
        // three-byte scheme.
        if (validTag) {
            super.statusCode = -4;
            markFailed();
            return;
        }
        if (seekTag(reader, 284, 1, true)) {
            int contactVersion = reader.getInt();
        }
        if (seekTag(reader, 267, 1, true)) {
            boolean isValidVersion = reader.getBoolean();
        }
        finish(false);
    }

    /**
     * Starts an extension section; a null or empty feature name leaves only the template.
     */
    private static void writeServiceHeader(String feature) throws IOException {
        writeRaw(bulkTemplates[0]);
        if (!Utils.isEmpty(feature)) {
            writeString(feature);
            writeSeparator();
        }
    }

    /**
     * Password login: account address, client id, password, keep-alive time and client info.
     * Version 13 adds the capability list. The extension sections for login presence, invisible
     * login, the AIM-style options and the upgrade version follow.
     */
    public final void writeStatusReport() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(loginPresenceTemplates[0]);
        writeString(Message2.qualifyAddress(contactAddress));
        writeRaw(loginPresenceTemplates[1]);
        // Version 13 writes clientId straight after the template; older versions wrap it in a 119
        // byte and a closing 1 byte.
        if (contact.protocolVersion == 13) {
            writeString(clientId);
        } else {
            writeByte((byte) 119);
            writeString(clientId);
            writeSeparator();
        }
        writeRaw(loginPresenceTemplates[2]);
        writeRaw(loginPresenceTemplates[3]);
        writeString(new String(password));
        writeRaw(loginPresenceTemplates[4]);
        writeNumber(super.keepAliveTime);
        writeRaw(loginPresenceTemplates[5]);
        writeString(clientInfo);
        writeSeparator();
        if (contact.protocolVersion == 13) {
            writeRaw(profileTemplates[5]);
            writeRepeated(2);
            writeCapabilityList();
        }
        writeRepeated(2);
        if (contact.isService("msn") && !skipLoginPresence) {
            writeServiceHeader("acme/LoginPresence/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("Login-Presence"));
            // Login presence is "Offline" when presenceStatus equals the account's offline status,
            // and presenceLabel otherwise.
            writeString(contact.offlineStatus.equals(super.presenceStatus) ? "Offline" : super.presenceLabel);
            writeRepeated(2);
        }
        // With remember set, one service asks for invisible login and another for an "Offline"
        // login presence.
        if (contact.isService("yah") && contact.remember) {
            writeServiceHeader("yahoo/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("Invisible-Login"));
            writeFlag(true);
            writeSeparator();
            writeSeparator();
        }
        if (contact.isService("ovi") && contact.remember) {
            writeServiceHeader("acme/LoginPresence/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("Login-Presence"));
            writeString("Offline");
            writeRepeated(2);
        }
        writeAimExtensions(contact);
        writeUpgradeVersion();
        writeSeparator();
        writeSeparator();
    }

    /**
     * On the matching service, remember adds the Invisible flag in its own extension section and
     * one more 1 byte; limitContactList adds a second section with ContactListMaxSize.
     */
    private void writeAimExtensions(Contact account) throws IOException {
        if (account.isService("aim")) {
            if (account.remember) {
                writeServiceHeader("aol.com/V1.2");
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("Invisible"));
                writeFlag(true);
                writeSeparator();
            }
            if (account.remember) {
                writeSeparator();
            }
            if (account.limitContactList) {
                writeServiceHeader("aol.com/V1.2");
                writeContactListMaxSize();
                writeSeparator();
            }
        }
    }

    /**
     * Reports UpgradeInfo.lastNotifiedVersion so that the server can tell which upgrade offer was
     * last shown.
     */
    private void writeUpgradeVersion() throws IOException {
        writeServiceHeader("acme/Upgrade/V1.0");
        writeRaw(attributeTemplates[1]);
        writeByte(stringTableOffset("LastNotifiedVersion"));
        writeString(UpgradeInfo.lastNotifiedVersion);
        writeSeparator();
    }

    /**
     * Same layout as writeStatusReport, but loginPresenceTemplates[7] stands where the password
     * would be, and there is no capability list or login-presence extension.
     */
    public final void writeMd5Login() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(loginPresenceTemplates[0]);
        writeString(Message2.qualifyAddress(contactAddress));
        writeRaw(loginPresenceTemplates[1]);
        if (contact.protocolVersion == 13) {
            writeString(clientId);
        } else {
            writeByte((byte) 119);
            writeString(clientId);
            writeSeparator();
        }
        writeRaw(loginPresenceTemplates[7]);
        writeRaw(loginPresenceTemplates[4]);
        writeNumber(super.keepAliveTime);
        writeRaw(loginPresenceTemplates[5]);
        writeString(clientInfo);
        writeRepeated(3);
        if (contact.remember && contact.isService("yah")) {
            writeServiceHeader("yahoo/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("Invisible-Login"));
            writeFlag(true);
            writeRepeated(2);
        }
        writeAimExtensions(contact);
        writeUpgradeVersion();
        writeSeparator();
        writeSeparator();
    }

    /**
     * Second step of digest login: digest must already be set by readNotifyData, since its length
     * is read directly.
     */
    public final void writeDigestLogin() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(loginPresenceTemplates[0]);
        writeString(Message2.qualifyAddress(contactAddress));
        writeRaw(loginPresenceTemplates[1]);
        if (contact.protocolVersion == 13) {
            writeString(clientId);
        } else {
            writeByte((byte) 119);
            writeString(clientId);
            writeSeparator();
        }
        writeRaw(loginPresenceTemplates[8]);
        writeBinary(digest, digest.length);
        writeRaw(loginPresenceTemplates[4]);
        writeNumber(super.keepAliveTime);
        writeRaw(loginPresenceTemplates[5]);
        writeString(clientInfo);
        writeRepeated(3);
        if (contact.isService("msn") && !skipLoginPresence) {
            writeServiceHeader("acme/LoginPresence/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("Login-Presence"));
            writeString(contact.offlineStatus.equals(super.presenceStatus) ? "Offline" : super.presenceLabel);
            writeRepeated(2);
        }
        if (contact.remember && contact.isService("yah")) {
            writeServiceHeader("yahoo/V1.0");
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("Invisible-Login"));
            writeFlag(true);
            writeRepeated(2);
        }
        // This service always gets its extension section, with AuthFlags "3" last; Hidden,
        // ContactListMaxSize and SingleList are added when their account settings are set.
        if (contact.isService("mys")) {
            writeServiceHeader("myspace/V1.0");
            if (contact.remember) {
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("Hidden"));
                writeFlag(true);
                writeSeparator();
            }
            if (contact.limitContactList) {
                writeContactListMaxSize();
            }
            if (contact.usesSingleList()) {
                writeRaw(attributeTemplates[1]);
                writeByte(stringTableOffset("SingleList"));
                writeFlag(true);
                writeSeparator();
            }
            writeRaw(attributeTemplates[1]);
            writeByte(stringTableOffset("AuthFlags"));
            writeString("3");
            writeRepeated(2);
        }
        writeAimExtensions(contact);
        writeSeparator();
    }

    // Offset of a name in the string table sent by writeUpgradeInfo; 1 when no table exists
    private byte stringTableOffset(String name) {
        // The offset is the sum of (length + 1) of the names ahead of the one asked for. For the
        // table ["xmlns", "PersonalStatus"], "xmlns" gives 0 and "PersonalStatus" gives 6. A name
        // not in the table gives the total length of the table.
        if (namespaceNames == null) {
            return 1;
        }
        int offset = 0;
        String entry;
        for (int i = 0; i < namespaceNames.size() && !(entry = (String) namespaceNames.elementAt(i)).equals(name); i++) {
            offset = offset + entry.length() + 1;
        }
        if (offset > 127) {
            return (byte) (offset ^ 0xffffff80);
        }
        return (byte) offset;
    }

    /**
     * Shows a notification under the account's own id for this message type; a null reply shows
     * nothing.
     */
    public final void reportOwnEvent(Object data) {
        reader = (RecordCursor) data;
        if (reader == null) {
            return;
        }
        MessengerService.getInstance().showNotification(contact.protocol, contact.userId, messageType);
    }

    /**
     * Shows a notification under the sender's address with stripAddress applied; a null reply
     * shows nothing.
     */
    public final void reportSenderEvent(Object data) {
        reader = (RecordCursor) data;
        if (reader == null) {
            return;
        }
        MessengerService.getInstance().showNotification(contact.protocol, Message2.stripAddress(sender), messageType);
    }

    /**
     * Collects the account's addresses into aliases. Every tag-12 record is read at position 2 on
     * version 13 and position 1 otherwise. The default-list record (tag 1034) is then added unless
     * a case-insensitive match is already there. Addresses excluded by AddressFilter are skipped.
     */
    public final void readAddressBook(Object data) {
        reader = (RecordCursor) data;
        if (!readPayload(data)) {
            return;
        }
        String s = "";
        reader.rewind();
        int offset = contact.protocolVersion == 13 ? 2 : 1;
        while (seekTag(reader, 12, offset, false)) {
            if (reader.getDataLength() > 0) {
                s = Message2.normalizeAddress(new String(reader.getData(), 0, reader.getDataLength()));
                try {
                    // Re-reads the platform-charset bytes of the string as UTF-8; if that throws,
                    // s keeps its value.
                    byte sBytes[] = s.getBytes();
                    s = new String(sBytes, 0, sBytes.length, "UTF-8");
                } catch (Exception ex) {
                }
                if (!AddressFilter.isExcluded(s)) {
                    aliases.addElement(s);
                }
            }
        }
        if (seekTag(reader, 1034, 1, true)) {
            s = Message2.normalizeAddress(new String(reader.getData(), 0, reader.getDataLength()));
            try {
                byte sBytes[] = s.getBytes();
                s = new String(sBytes, 0, sBytes.length, "UTF-8");
            } catch (Exception ex) {
            }
            int i = 0;
            for (i = 0; i < aliases.size(); i++) {
                String rosterStr = (String) aliases.elementAt(i);
                if (Utils.equalsIgnoreCase(s, rosterStr)) {
                    break;
                }
            }
            if (i == aliases.size() && !AddressFilter.isExcluded(Message2.normalizeAddress(s))) {
                aliases.addElement(s);
            }
            // The login name is cut after the first '/' and before the first '@' when these are
            // not at the start; "x/user@host" gives "user".
            if (!Utils.isEmpty(s)) {
                String loginName = Message2.stripAddress(s);
                int ibn = loginName.indexOf('/');
                if (ibn > 0) {
                    loginName = loginName.substring(ibn + 1);
                }
                ibn = loginName.indexOf('@');
                if (ibn > 0) {
                    loginName = loginName.substring(0, ibn);
                }
                contact.setLoginName(loginName);
                // The default list takes new contacts (add form on gta, someone-added-you form).
                contact.defaultGroup = s;
            }
        }
        finish(false);
    }

    /**
     * Adds each non-empty group address (1541 at position 1, 58 at 3) to aliases, and finishes
     * with false whether or not the status check passed.
     */
    public final void readGroupList(Object data) {
        reader = (RecordCursor) data;
        if (readPayload(data)) {
            reader.rewind();
            while (seekTagPair(reader, 1541, 1, 58, 3, false)) {
                if (reader.getDataLength() > 0) {
                    String s = new String(reader.getData(), 0, reader.getDataLength());
                    aliases.addElement(s);
                }
            }
        }
        finish(false);
    }

    /**
     * Fixed record: {0, 4} and tag 16 after the session header.
     */
    public final void writeKeepAlive() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(indexTemplates[4]);
        writeByte((byte) 16);
        writeEndOfRecord();
    }

    /**
     * Fixed record: {0, 6} and tag 11 after the session header.
     */
    public final void writeSyncRequest() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(indexTemplates[6]);
        writeByte((byte) 11);
        writeEndOfRecord();
    }

    /**
     * Fixed record: {0, 1} and tag 31 after the session header.
     */
    public final void writeDisconnect() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(indexTemplates[1]);
        writeByte((byte) 31);
        writeEndOfRecord();
    }

    /**
     * Takes the transaction id and, on version 13 from position 2 and otherwise from position 1,
     * the sender. The finish flag depends only on transactionIdLength being positive, so it also
     * counts a length kept from an earlier read.
     */
    public final void readSendAck(Object data) {
        reader = (RecordCursor) data;
        boolean invalidFrame = false;
        if (reader != null) {
            if (readPayload(data)) {
                if (!seekTag(reader, 53, 0, true) && !seekTag(reader, 53, 2, true)) {
                    invalidFrame = true;
                } else {
                    readTransactionId();
                }
                if (!invalidFrame) {
                    int index = contact.protocolVersion == 13 ? 2 : 1;
                    if (seekTag(reader, 58, index, true)) {
                        sender = new String(reader.getData(), 0, reader.getDataLength());
                    }
                }
            }
        }
        finish(super.transactionIdLength > 0);
    }

    /**
     * Only acknowledgements of type 90 go on to readSendAck, which runs readPayload again; other
     * types are recorded in ackType without finishing.
     */
    public final void readAckEvent(Object data) {
        reader = (RecordCursor) data;
        if (reader != null && readPayload(data) && seekTag(reader, 2326, 1, true)) {
            ackType = reader.getData()[0];
            if (ackType == 90) {
                readSendAck(reader);
            }
        }
    }

    /**
     * Sends the qualified subject address and the blocked flag.
     */
    public final void writeDeleteRequest() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(presenceTemplates[0]);
        writeString(Message2.qualifyAddress(super.subjectAddress));
        writeRaw(presenceTemplates[1]);
        writeFlag(blocked);
        writeRepeated(2);
        writeEndOfRecord();
    }

    /**
     * The extra keepAliveTemplate[1] section goes in only when blocked is set, and the blocked
     * flag itself is written either way.
     */
    public final void writeAimSetup() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(keepAliveTemplate[0]);
        if (blocked) {
            writeRaw(keepAliveTemplate[1]);
        }
        writeRaw(keepAliveTemplate[2]);
        writeString(Message2.qualifyAddress(super.subjectAddress));
        writeRaw(keepAliveTemplate[3]);
        writeFlag(blocked);
        writeRepeated(2);
        writeEndOfRecord();
    }

    /**
     * Writes the full version preamble in place of a session header, then the stub tag.
     */
    public final void writeStatus() throws IOException {
        writeVersionTag(contact.protocolVersion);
        writeRaw(stubTemplate[0]);
        writeEndOfRecord();
    }

    /**
     * The value comes from contact.getContactListMaxSize as a string attribute.
     */
    private void writeContactListMaxSize() throws IOException {
        writeRaw(attributeTemplates[1]);
        writeByte(stringTableOffset("ContactListMaxSize"));
        writeString(contact.getContactListMaxSize());
        writeSeparator();
    }

    /**
     * Reads the server settings. Transport records whose first byte is 77 or 68 choose the
     * transport string. Host records are added as socket addresses. Port records are joined to
     * contact.host, and 782 sets the ping interval.
     */
    public final void readServerConfig(Object data) {
        reader = (RecordCursor) data;
        if (!readPayload(reader)) {
            return;
        }
        int wapSms = 0;
        int direct = 0;
        reader.rewind();
        while (seekTag(reader, 784, 2, false)) {
            byte transport[] = reader.getData();
            if (transport[0] == 77) {
                wapSms = 1;
                continue;
            }
            if (transport[0] == 68) {
                direct = 1;
            }
        }
        // Both markers give "STCPWAPSMS" and 77 alone gives "WAPSMS"; 68 alone or neither leaves
        // "STCP".
        String transports = "STCP";
        if (direct == 1 && wapSms == 1) {
            transports = "STCPWAPSMS";
        } else if (wapSms == 1) {
            transports = "WAPSMS";
        }
        MessengerService.getInstance().setTransports(transports);
        reader.rewind();
        while (seekTag(reader, 785, 2, false)) {
            String host = new String(reader.getData(), 0, reader.getDataLength());
            MessengerService.getInstance().addServerAddress("socket://" + host, contact);
        }
        reader.rewind();
        while (seekTag(reader, 786, 2, false)) {
            int port = reader.getInt();
            // Ports are used only when the account already has a host, giving addresses such as
            // host plus ":5000".
            if (contact.host != null) {
                StringBuffer address = new StringBuffer(contact.host);
                address.append(":").append(port);
                MessengerService.getInstance().addServerAddress(address.toString(), contact);
            }
        }
        if (seekTag(reader, 782, 2, true)) {
            super.pingInterval = reader.getInt();
            MessengerService.setRetryDelay(super.pingInterval);
        }
        // On version 13 readNotifyStatus calls this and finishes itself, so finishing here is left
        // to the other versions.
        if (contact.protocolVersion != 13) {
            finish(false);
        }
    }

    /**
     * Sends the capability list inside capabilityTemplates[0].
     */
    public final void writeClientCapabilities() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(capabilityTemplates[0]);
        writeCapabilityList();
        writeRepeated(2);
        contact.isService("aim");
        writeSeparator();
    }

    /**
     * Version 11 opens with the client id, and version 13 adds the numbers 10, 5, 4, 62 and 106.
     * Each supported content type follows, and then the size limits.
     */
    private void writeCapabilityList() throws IOException {
        if (contact.protocolVersion == 11) {
            writeRaw(capabilityTemplates[7]);
            writeString(clientId);
            writeRaw(capabilityTemplates[8]);
        }
        writeRaw(capabilityTemplates[1]);
        if (contact.protocolVersion == 13) {
            writeByte((byte) 76);
            writeNumber(10);
            writeRaw(capabilityTemplates[14]);
            writeNumber(5);
            writeRaw(capabilityTemplates[15]);
            writeNumber(4);
            writeRaw(capabilityTemplates[15]);
            writeNumber(62);
            writeRaw(capabilityTemplates[15]);
            writeNumber(106);
            writeSeparator();
        }
        // Version 13 leaves out text/plain and gives each other type its size, "R", and the size
        // plus one.
        for (int i = 0; i < CommandSet.contentTypes.length; i++) {
            if (indexOfContentType(CommandSet.contentTypes[i][0]) >= 0) {
                byte template[];
                if (contact.protocolVersion == 13) {
                    if (CommandSet.contentTypes[i][0].equals("text/plain")) {
                        continue;
                    }
                    template = capabilityTemplates[10];
                } else {
                    template = capabilityTemplates[2];
                }
                writeRaw(template);
                writeString(CommandSet.contentTypes[i][0]);
                if (contact.protocolVersion == 13) {
                    writeRaw(capabilityTemplates[11]);
                    writeNumber(CommandSet.contentTypeSizes[i]);
                    writeRaw(capabilityTemplates[12]);
                    writeString("R");
                    writeRaw(capabilityTemplates[13]);
                    writeNumber(CommandSet.contentTypeSizes[i] + 1);
                    writeSeparator();
                }
                writeSeparator();
            }
        }
        // The limit of 102400 is sent as it is and again as 102900 after capabilityTemplates[5].
        int maxSize = 102400;
        // On version 13 the size of content type row 4 is written three times.
        if (contact.protocolVersion == 13) {
            writeByte((byte) 86);
            writeNumber(CommandSet.contentTypeSizes[4]);
            writeRaw(capabilityTemplates[16]);
            writeNumber(CommandSet.contentTypeSizes[4]);
            writeRaw(capabilityTemplates[17]);
            writeNumber(CommandSet.contentTypeSizes[4]);
            writeSeparator();
        }
        writeRaw(capabilityTemplates[9]);
        writeNumber(maxSize);
        writeSeparator();
        writeRaw(capabilityTemplates[3]);
        writeRaw(capabilityTemplates[4]);
        writeNumber(10);
        writeSeparator();
        writeRaw(capabilityTemplates[5]);
        writeNumber(maxSize + 500);
        writeSeparator();
        writeRaw(capabilityTemplates[6]);
    }

    /**
     * Each entry of CommandSet.capabilityCodes is written as 86, -128, the code and 1.
     */
    public final void writeCapabilities() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(folderTemplate[0]);
        for (int i = 0, length = CommandSet.capabilityCodes.length; i < length; i++) {
            writeByte((byte) 86);
            writeByte((byte) -128);
            writeByte(CommandSet.capabilityCodes[i]);
            writeSeparator();
        }
        writeRepeated(2);
        writeEndOfRecord();
    }

    /**
     * Message type 1053 opens with wrapperTemplates[0] and later adds a version trailer; any other
     * type opens with the shorter empty template and no trailer.
     */
    public final void writeWrapper() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(messageType == 1053 ? wrapperTemplates[0] : emptyWrapperTemplate[0]);
        if (groupAddress != null && groupAddress.length() > 0) {
            if (contact.protocolVersion == 13) {
                writeRaw(indexTemplates[11]);
                writeByte((byte) 71);
                writeRaw(indexTemplates[0]);
            }
            writeByte((byte) 76);
            writeString(groupAddress);
            if (contact.protocolVersion == 13) {
                writeSeparator();
            }
            writeSeparator();
        }
        if (contactAddress != null && contactAddress.length() > 0) {
            if (contact.protocolVersion == 13) {
                writeRaw(wrapperTemplates[5]);
            } else {
                writeRaw(lengthPrefixTemplates[0]);
            }
            writeString(Message2.qualifyAddress(contactAddress));
            writeRepeated(2);
        }
        // On version 13 the member list is wrapped in an extra {0, 11} 71 section that is closed
        // after the last member.
        if (groupMembers != null) {
            if (contact.protocolVersion == 13) {
                writeRaw(indexTemplates[11]);
                writeByte((byte) 71);
                writeRaw(indexTemplates[0]);
            }
            for (int i = 0; i < groupMembers.size(); i++) {
                writeByte((byte) 76);
                writeString(formatAddress((String) groupMembers.elementAt(i), true));
                writeSeparator();
            }
            if (contact.protocolVersion == 13) {
                writeSeparator();
            }
        }
        if (messageType == 1053) {
            if (contact.protocolVersion == 11) {
                writeRaw(wrapperTemplates[3]);
            } else {
                if (contact.protocolVersion == 13) {
                    writeRaw(wrapperTemplates[4]);
                } else {
                    writeRaw(wrapperTemplates[1]);
                }
                writeSeparator();
                // On versions 12 and 13 one service also asks for the PersonalStatus attribute by
                // name.
                if (contact.isService("msn")) {
                    writeRaw(xmlnsTemplates[0]);
                    writeByte(stringTableOffset("xmlns"));
                    writeRaw(attributeTemplates[2]);
                    writeByte(stringTableOffset("http://www.acme.example/PAExt1.0"));
                    writeRepeated(1);
                    writeRaw(attributeTemplates[0]);
                    writeByte(stringTableOffset("PersonalStatus"));
                    writeRepeated(1);
                }
                if (contact.protocolVersion != 13) {
                    writeRaw(wrapperTemplates[2]);
                }
            }
        }
        writeSeparator();
        writeEndOfRecord();
    }

    /**
     * subscribe picks byte 70 and otherwise 104 for the action; every element of contactEntries is
     * cast to String here, so it must hold address strings when this is called.
     */
    public final void writeAimPresence() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(contact.protocolVersion == 13 ? presenceEndTemplates[0] : presenceAltTemplates[0]);
        writeByte(subscribe ? (byte) 70 : (byte) 104);
        if (contactAddress != null && contactAddress.length() > 0) {
            writeByte((byte) 122);
            writeString(Message2.qualifyAddress(contactAddress));
            writeSeparator();
        }
        if (contactEntries != null) {
            for (int i = 0; i < contactEntries.size(); i++) {
                writeByte((byte) 122);
                writeString(Message2.qualifyAddress((String) contactEntries.elementAt(i)));
                writeSeparator();
            }
        }
        // Version 13 closes with presenceEndTemplates[1] between 1 bytes; older versions write
        // three 1 bytes.
        if (contact.protocolVersion == 13) {
            writeRepeated(2);
            writeRaw(presenceEndTemplates[1]);
            writeSeparator();
        } else {
            writeRepeated(3);
        }
        writeEndOfRecord();
    }

    /**
     * Version 11 also sends the client id; then the fixed profile tail is written.
     */
    public final void writeFlagPresence() throws IOException {
        writeHeader(sessionId, Message2.sessionIdLength);
        writeRaw(profileTemplates[0]);
        if (contact.protocolVersion == 11) {
            writeRaw(profileTemplates[1]);
            writeString(clientId);
            writeRaw(profileTemplates[3]);
        }
        writeRaw(profileTemplates[4]);
        writeRaw(profileTemplates[8]);
        writeEndOfRecord();
    }

    /**
     * Starts a packet: notify template, the string table, the version template for serviceType,
     * then fileName, which must carry its two-byte length prefix.
     */
    public final void writeFileTransferHeader(byte fileName[], int serviceType) throws IOException {
        writeRaw(notifyTemplates[0]);
        writeUpgradeInfo();
        switch (serviceType) {
        case 11: 
            writeRaw(notifyTemplates[1]);
            break;
        case 12: 
            writeRaw(notifyTemplates[2]);
            break;
        case 13: 
            writeRaw(notifyTemplates[3]);
            break;
        }
        writeRaw(dataTemplates[0]);
        writeLengthPrefixed(fileName);
        writeRaw(dataTemplates[1]);
    }

    // Writes the string table: its total length, then each name null-terminated
    private void writeUpgradeInfo() throws IOException {
        // No table, or an empty one, is sent as one 0 byte. Otherwise the first byte is the total
        // size, so ["xmlns"] gives size 6 followed by the five letters and a 0.
        if (namespaceNames == null || namespaceNames.size() <= 0) {
            writeByte((byte) 0);
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int size = 0;
            for (int i = 0; i < namespaceNames.size(); i++) {
                String s = (String) namespaceNames.elementAt(i);
                size = size + s.length() + 1;
                stream.write(s.getBytes());
                stream.write(0);
            }

            byte b[] = null;
            b = stream.toByteArray();
            writeByte((byte) size);
            writeRaw(b);
        }
    }

    /**
     * Names are compared with equals, so adding the same keyword twice keeps one entry and its
     * offset does not change.
     */
    public final void addKeyword(String keyword) {
        if (namespaceNames == null) {
            namespaceNames = new Vector();
        }
        if (!namespaceNames.contains(keyword)) {
            namespaceNames.addElement(keyword);
        }
    }

    /**
     * Same opening as writeFileTransferHeader, but it ends with finishTemplate instead of a file
     * name.
     */
    public final void writeFinish(int serviceType) throws IOException {
        writeRaw(notifyTemplates[0]);
        writeUpgradeInfo();
        switch (serviceType) {
        case 11: 
            writeRaw(notifyTemplates[1]);
            break;
        case 12: 
            writeRaw(notifyTemplates[2]);
            break;
        case 13: 
            writeRaw(notifyTemplates[3]);
            break;
        }
        writeRaw(finishTemplate[0]);
    }

    /**
     * Writes two 1 bytes to close the packet opened by writeFileTransferHeader or writeFinish.
     */
    public static final void flushPacket() throws IOException {
        writeRepeated(2);
    }

    /**
     * Frame header with profile bytes, then frameTemplate, the frame type number and five 1 bytes.
     */
    private static void writeTaggedData(byte profile[], int profileLength, int frameType, int serviceType) throws IOException {
        writeFrameHeader(profile, profileLength, serviceType);
        writeRaw(frameTemplate[0]);
        writeNumber(frameType);
        writeRepeated(5);
    }

    /**
     * Session header: byte 32 marks it and sessionHash follows as a marker-3 block; a version
     * outside 11 to 13 gets no closing template.
     */
    private void writeHeader(byte sessionHash[], int hashLength) throws IOException {
        writeRaw(frameHeaders[0]);
        writeByte((byte) 32);
        writeRaw(frameHeaders[1]);
        writeBinary(sessionHash, hashLength);
        switch (contact.protocolVersion) {
        case 11: 
            writeRaw(frameHeaders[2]);
            return;

        case 12: 
            writeRaw(frameHeaders[3]);
            return;

        case 13: 
            writeRaw(frameHeaders[4]);
            return;

        default: 
            return;
        }
    }

    /**
     * Same layout as writeHeader but marked with byte 33, with the profile bytes and the version
     * passed in.
     */
    private static void writeFrameHeader(byte profile[], int profileLength, int serviceType) throws IOException {
        writeRaw(frameHeaders[0]);
        writeByte((byte) 33);
        writeRaw(frameHeaders[1]);
        writeBinary(profile, profileLength);
        switch (serviceType) {
        case 11: 
            writeRaw(frameHeaders[2]);
            return;

        case 12: 
            writeRaw(frameHeaders[3]);
            return;

        case 13: 
            writeRaw(frameHeaders[4]);
            return;

        default: 
            return;
        }
    }

    /**
     * A service type outside 11 to 13 writes nothing.
     */
    private static void writeVersionTag(int serviceType) throws IOException {
        switch (serviceType) {
        case 11: 
            writeRaw(versionTemplates[0]);
            return;

        case 12: 
            writeRaw(versionTemplates[1]);
            return;

        case 13: 
            writeRaw(versionTemplates[2]);
            return;

        default: 
            return;
        }
    }

    /**
     * Ends a record with two 1 bytes.
     */
    private static void writeEndOfRecord() throws IOException {
        writeRepeated(2);
    }

    private static void writeRaw(byte content[]) throws IOException {
        writeBytes(content, content.length);
    }

    /**
     * All output goes to the shared Message2.output stream, so writes from different requests must
     * not overlap.
     */
    private static void writeBytes(byte content[], int length) throws IOException {
        Message2.output.write(content, 0, length);
    }

    // The first two bytes hold the big-endian length of the payload that follows them
    private static void writeLengthPrefixed(byte content[]) throws IOException {
        // For content {0, 5, a, b, c, d, e} the length is 5, and the output is 3, a to e, then 0;
        // content must hold at least length + 2 bytes.
        int len = 0;
        int high = content[0];
        high &= 255;
        high *= 256;
        int low = content[1];
        low &= 255;
        len = high + low;
        Message2.output.write(3);
        Message2.output.write(content, 2, len);
        Message2.output.write(0);
    }

    /**
     * Writes count bytes of value 1; zero writes nothing.
     */
    private static void writeRepeated(int count) throws IOException {
        for (int i = 0; i < count; i++) {
            Message2.output.write(1);
        }
    }

    private static void writeSeparator() throws IOException {
        Message2.output.write(1);
    }

    /**
     * Encodes as UTF-8 and writes marker 3, the bytes and a closing 0.
     */
    private static void writeString(String value) throws IOException {
        Message2.output.write(3);
        byte content[] = value.getBytes("UTF-8");
        for (int i = 0; i < content.length; i++) {
            Message2.output.write(content[i]);
        }
        Message2.output.write(0);
    }

    /**
     * Writes the first length bytes between marker 3 and a closing 0.
     */
    private static void writeBinary(byte content[], int length) throws IOException {
        Message2.output.write(3);
        Message2.output.write(content, 0, length);
        Message2.output.write(0);
    }

    // Writes an integer as 1, 2 or 4 big-endian bytes after its byte count
    private static void writeNumber(int value) throws IOException {
        // Fills the static buffer from its end, so 300 becomes 1 and 44, and the output is 195, 2,
        // 1, 44.
        int length = value < 256 ? 1 : value < 65536 ? 2 : 4;
        Message2.output.write(195);
        Message2.output.write(length);
        for (int i = length - 1; i >= 0; i--) {
            buffer[i] = (byte) (value % 256);
            value /= 256;
        }
        Message2.output.write(buffer, 0, length);
    }

    /**
     * A true flag writes -128 then 44, and a false one writes -128 then 11.
     */
    private static void writeFlag(boolean value) throws IOException {
        writeByte((byte) -128);
        if (value) {
            Message2.output.write(44);
        } else {
            Message2.output.write(11);
        }
    }

    /**
     * Only the low eight bits of the value are written.
     */
    private static void writeByte(byte value) throws IOException {
        Message2.output.write(value);
    }

}
