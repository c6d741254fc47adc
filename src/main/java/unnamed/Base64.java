/*
 * Encodes bytes to standard Base64 text and decodes it back, both through in-memory streams.
 * encode feeds the input through encodeStream, which turns each 3-byte group into 4 symbols from
 * encodeTable and pads a short last group with '='. decode feeds the first length bytes through
 * decodeStream, which gathers 4 symbols at a time via readDecodeChar and rebuilds up to 3 bytes
 * from them. decodeTable, filled once in the static block, is the reverse lookup that decoding
 * relies on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Base64 {
    private static final byte SPACE = 32;
    private static final byte CR = 13;
    private static final byte LF = 10;
    private static final byte HT = 9;
    private static final byte FF = 12;
    private static final byte EQUALS_SIGN = 61;

    /**
     * Negative codes in decodeTable mark non-symbols, so any value below zero tells the decoder to
     * skip the character: -1 for a byte outside the alphabet, -2 for whitespace, -3 for the
     * padding sign.
     */
    private static final byte EQUALS_SIGN_ENC = -1;
    private static final byte WHITE_SPACE_ENC = -2;
    private static final byte EQUALS_SIGN_TOKEN = -3;

    public static final byte[] encodeTable = {
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
            (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
            (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
            (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
            (byte) 'Z', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd',
            (byte) 'e', (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i',
            (byte) 'j', (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
            (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's',
            (byte) 't', (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x',
            (byte) 'y', (byte) 'z', (byte) '0', (byte) '1', (byte) '2',
            (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) '+', (byte) '/'
    };

    public static final byte[] decodeTable = new byte[256];

    static {
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = EQUALS_SIGN_ENC;
        }

        // A byte counter is enough because the alphabet has 64 entries; each symbol's slot gets
        // its 6-bit value, so 'T' gets 19.
        for (byte i = 0; i < encodeTable.length; i++) {
            decodeTable[encodeTable[i]] = i;
        }
        decodeTable[SPACE] = WHITE_SPACE_ENC;
        decodeTable[LF] = WHITE_SPACE_ENC;
        decodeTable[CR] = WHITE_SPACE_ENC;
        decodeTable[HT] = WHITE_SPACE_ENC;
        decodeTable[FF] = WHITE_SPACE_ENC;

        decodeTable[EQUALS_SIGN] = EQUALS_SIGN_TOKEN;
    }

    public static final byte[] encode(byte[] dataToEncode) {
        ByteArrayInputStream in = new ByteArrayInputStream(dataToEncode);
        ByteArrayOutputStream out = new ByteArrayOutputStream(encodedLength(dataToEncode.length));

        try {
            encodeStream(in, out, false);
        } catch (IOException ignore) {
        }

        return out.toByteArray();
    }

    /**
     * Rounds the byte count up to whole 3-byte groups and gives 4 characters per group: 5 bytes
     * become 6, then 8 characters.
     */
    public static final int encodedLength(int i) {
        int mod;
        if ((mod = i % 3) != 0) {
            i += 3 - mod;
        }

        return (i * 4) / 3;
    }

    private static void encodeStream(InputStream in, OutputStream out, boolean lineSeparate) throws IOException {
        int[] inBuff = new int[3];
        int nCol = 0;
        boolean done = false;

        while (!done && -1 != (inBuff[0] = in.read())) {
            inBuff[1] = in.read();
            inBuff[2] = in.read();

            // For a single byte 77 the output is 77>>2 = 19 ('T'), then (77<<4)&060 = 16 ('Q'),
            // then two '=' signs, giving "TQ==".
            out.write(encodeTable[(inBuff[0]) >> 2]);

            if (-1 != inBuff[1]) {
                out.write(encodeTable[((inBuff[0] << 4) & 060) | ((inBuff[1]) >> 4)]);

                if (-1 != inBuff[2]) {
                    out.write(encodeTable[((inBuff[1] << 2) & 074) | ((inBuff[2]) >> 6)]);
                    out.write(encodeTable[(inBuff[2]) & 077]);
                } else {
                    out.write(encodeTable[(inBuff[1] << 2) & 074]);
                    out.write(EQUALS_SIGN);
                    done = true;
                }
            } else {
                out.write(encodeTable[(inBuff[0] << 4) & 060]);
                out.write(EQUALS_SIGN);
                out.write(EQUALS_SIGN);
                done = true;
            }
            nCol += 4;

            // Line breaks after every 76 characters are written only when lineSeparate is set, and
            // encode always passes false.
            if (lineSeparate && nCol >= 76) {
                out.write(LF);
                nCol = 0;
            }
        }

        if (lineSeparate && nCol >= 1) {
            out.write(LF);
        }
    }

    public static final byte[] decode(byte[] originalData, int length) {
        ByteArrayInputStream in = new ByteArrayInputStream(originalData, 0, length);
        // Only the first length bytes are read; the full array length only sizes the output
        // buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream(decodedLength(originalData.length));

        try {
            decodeStream(in, out, false);
        } catch (IOException ignore) {
        }

        return out.toByteArray();
    }

    /**
     * Rounds up to whole 4-character groups of 3 bytes each: 10 characters become 12, then 9
     * bytes.
     */
    public static int decodedLength(int i) {
        int mod;
        if ((mod = i % 4) != 0) {
            i += 4 - mod;
        }

        return (i * 3) / 4;
    }

    private static final int readDecodeChar(InputStream in, boolean strict, boolean base64withoutpadding) throws IOException {
        byte read = 0;
        int nPadding = 0;

        // Loops past whitespace, '=' and characters outside the alphabet, so only a 6-bit symbol
        // value, or -1 at the end of input, leaves the loop.
        do {
            int c = in.read();

            if (c == -1) {
                return -1;
            }

            // With base64withoutpadding set, a zero byte ends the input just like the end of the
            // stream.
            if (c == 0 && base64withoutpadding) {
                return -1;
            }

            read = decodeTable[c];

            // In strict mode a character outside the alphabet, or any symbol after padding has
            // been seen, raises an IOException instead of being skipped.
            if (strict && (read == EQUALS_SIGN_ENC || (nPadding > 0 && read > EQUALS_SIGN_ENC))) {
                throw new IOException("unexpectedchar ");
            }

            if (read == EQUALS_SIGN_TOKEN) {
                nPadding++;
            }

        } while (read <= EQUALS_SIGN_ENC);

        return read;
    }

    private static void decodeStream(InputStream in, OutputStream out, boolean anyCharTab) throws IOException {
        int[] inBuff = new int[4];
        boolean done = false;

        // At least two symbols are needed for one output byte; the loop stops when fewer are left.
        while (!done && ((inBuff[0] = readDecodeChar(in, anyCharTab, false)) != -1)
                && ((inBuff[1] = readDecodeChar(in, anyCharTab, false)) != -1)) {
            inBuff[2] = readDecodeChar(in, anyCharTab, false);
            inBuff[3] = readDecodeChar(in, anyCharTab, false);

            // Reversing the encode example: 'T' (19) and 'Q' (16) give 19<<2 | 16>>4 = 77; the
            // padding is skipped and the next read hits the end, so done is set after this one
            // byte.
            out.write((inBuff[0] << 2 | inBuff[1] >> 4));

            if (inBuff[2] != -1) {
                // OutputStream.write keeps only the low 8 bits, which drops the bits of inBuff[1]
                // already written in the previous byte.
                out.write((inBuff[1] << 4 | inBuff[2] >> 2));

                if (inBuff[3] != -1) {
                    out.write(inBuff[2] << 6 | inBuff[3]);
                } else {
                    done = true;
                }
            } else {
                done = true;
            }
        }
    }
}
