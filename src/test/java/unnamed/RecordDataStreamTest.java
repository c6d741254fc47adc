/*
 * Tests two utilities. RecordDataStream must read values back in the order they were written, with
 * fixed results past the end. Base64 must round-trip data of each remainder length and skip bytes
 * outside its alphabet.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The record format that settings and saved logins are stored in, and the Base64 that pictures travel in. */
public class RecordDataStreamTest {

    @Test
    public void valuesWrittenToARecordReadBackInOrder() {
        RecordDataStream out = new RecordDataStream();
        out.reset();
        out.writeString("alice@msn");
        out.writeInt(-5);
        out.writeLong(1L << 40);
        out.writeByte((byte) 7);
        // Writes 3 bytes starting at offset 1, that is {1, 2, 3}; readLengthPrefixed returns them
        // after their two-byte length {0, 3}.
        out.writeBytes(new byte[] {9, 1, 2, 3}, 1, 3);

        RecordDataStream in = new RecordDataStream();
        in.setData(out.toByteArray());
        assertEquals("alice@msn", in.readString());
        assertEquals(-5, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals(7, in.readByte());
        assertArrayEquals(new byte[] {0, 3, 1, 2, 3}, in.readLengthPrefixed());
        // past the end: a string is null, an int reads as -1
        assertNull(in.readString());
        assertEquals(-1, in.readInt());
    }

    @Test
    public void base64RoundTripKeepsEveryByte() {
        byte[] data = new byte[256];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Lengths 253 to 256 leave remainders 1, 2, 0 and 1 after division by 3, so each padding
        // case of the encoding is covered.
        for (int len = 0; len < 4; len++) {
            byte[] part = new byte[253 + len];
            System.arraycopy(data, 0, part, 0, part.length);
            byte[] encoded = Base64.encode(part);
            assertEquals(Base64.encodedLength(part.length), encoded.length);
            assertArrayEquals(part, Base64.decode(encoded, encoded.length));
        }
    }

    @Test
    public void base64SkipsANonAsciiByteAmongItsCharacters() {
        // The two bytes 0xC3 and 0xA9 are not Base64 characters and are skipped, leaving QUJD,
        // which decodes to ABC.
        assertEquals("ABC", new String(Base64.decode(new byte[] {'Q', 'U', (byte) 0xC3, (byte) 0xA9, 'J', 'D'}, 6)));
    }
}
