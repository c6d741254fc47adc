/*
 * Encrypts or decrypts single 8-byte blocks with DES, in big-endian bit order. setKey must run
 * before encryptBlock or decryptBlock, because both read the subKeys array it fills, and a later
 * setKey changes every following call. crypt runs sixteen rounds through feistel with those keys,
 * ahead for encryption and in reverse for decryption. Every bit shuffle goes through permute,
 * which reads its tables as 1-based bit positions, and toLong reads the key and the data as
 * big-endian longs.
 */
package unnamed;

/**
 * DES (FIPS 46) on single 8-byte blocks. Utils.cryptBlocks chains three of these with the three
 * 8-byte parts of a 24-byte key (encrypt-decrypt-encrypt) to protect saved passwords. Written out
 * here because CLDC has no cipher API.
 */
public final class BlockCipher {
    /**
     * 56 entries over a 64-bit input, so permute turns the key into a 56-bit value that setKey
     * splits into two 28-bit halves.
     */
    private static final byte PC1[] = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
    };
    /**
     * 48 entries over the 56-bit joined halves, so each round key holds 48 bits.
     */
    private static final byte PC2[] = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10,
        23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
    };
    /**
     * Number of one-bit left rotations applied to both halves before the key of each round is
     * taken.
     */
    private static final byte SHIFTS[] = {1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1};
    private static final byte IP[] = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
    };
    private static final byte FP[] = {
        40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
        38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29,
        36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25
    };
    /**
     * 48 entries over a 32-bit half, so 16 input bits appear twice and the result matches the
     * 48-bit round key it is XORed with.
     */
    private static final byte E[] = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9,
        8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
        16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1
    };
    private static final byte P[] = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
    };
    /**
     * Each of the eight boxes is a flat 64-entry array read as four rows of 16, and every value
     * fits in 4 bits.
     */
    private static final byte S[][] = {
        {14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
         0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
         4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
         15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13},
        {15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
         3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
         0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
         13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9},
        {10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
         13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
         13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
         1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12},
        {7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
         13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
         10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
         3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14},
        {2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
         14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
         4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
         11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3},
        {12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
         10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
         9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
         4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13},
        {4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
         13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
         1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
         6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12},
        {13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
         1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
         7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
         2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11}
    };

    /** The 16 round keys, 48 bits each in the low bits of a long. */
    private final long subKeys[] = new long[16];

    public BlockCipher() {
    }

    /**
     * Takes the 8 key bytes at offset (the parity bits are ignored).
     */
    public void setKey(byte key[], int offset) {
        // k holds 56 bits; the top 28 go to c and the low 28 to d.
        long k = permute(toLong(key, offset), PC1, 64);
        int c = (int) (k >>> 28) & 0x0fffffff;
        int d = (int) k & 0x0fffffff;
        for (int round = 0; round < 16; round++) {
            for (int s = 0; s < SHIFTS[round]; s++) {
                // Rotates within 28 bits: bit 27 wraps to bit 0 and the mask drops the bit pushed
                // to position 28; for example c = 0x8000000 becomes 1.
                c = ((c << 1) | (c >>> 27)) & 0x0fffffff;
                d = ((d << 1) | (d >>> 27)) & 0x0fffffff;
            }
            // The cast to long comes before the shift, because an int shifted left by 28 would
            // lose c's upper bits.
            subKeys[round] = permute(((long) c << 28) | d, PC2, 56);
        }
    }

    public void encryptBlock(byte in[], int inOff, byte out[], int outOff) {
        crypt(in, inOff, out, outOff, false);
    }

    public void decryptBlock(byte in[], int inOff, byte out[], int outOff) {
        crypt(in, inOff, out, outOff, true);
    }

    private void crypt(byte in[], int inOff, byte out[], int outOff, boolean decrypt) {
        long block = permute(toLong(in, inOff), IP, 64);
        int left = (int) (block >>> 32);
        int right = (int) block;
        for (int round = 0; round < 16; round++) {
            // Decryption runs the same rounds with the round keys taken from 15 down to 0.
            int next = left ^ feistel(right, subKeys[decrypt ? 15 - round : round]);
            left = right;
            right = next;
        }
        // The halves are swapped before the final permutation.
        long result = permute(((long) right << 32) | (left & 0xffffffffL), FP, 64);
        // Writes the last byte first and shifts right each step, so the output is big-endian, in
        // the same order toLong reads.
        for (int i = 7; i >= 0; i--) {
            out[outOff + i] = (byte) result;
            result >>>= 8;
        }
    }

    private static int feistel(int half, long subKey) {
        // The half is masked to an unsigned 32-bit value so that permute's shifts see only those
        // bits.
        long expanded = permute(half & 0xffffffffL, E, 32) ^ subKey;
        int output = 0;
        for (int box = 0; box < 8; box++) {
            // Box 0 takes bits 47..42 of the 48-bit value and box 7 takes bits 5..0.
            int six = (int) (expanded >>> (42 - 6 * box)) & 0x3f;
            // The two outer bits pick the row and the middle four pick the column; for six = 35
            // (100011), row = 2|1 = 3 and column = 17 & 15 = 1.
            int row = ((six & 0x20) >>> 4) | (six & 1);
            int column = (six >>> 1) & 0x0f;
            output = (output << 4) | S[box][row * 16 + column];
        }
        return (int) permute(output & 0xffffffffL, P, 32);
    }

    /**
     * Bit i of the result (counted from 1 at the most significant end) is bit table[i-1] of value,
     * whose width is inputBits.
     */
    private static long permute(long value, byte table[], int inputBits) {
        long result = 0;
        for (int i = 0; i < table.length; i++) {
            // Entry t reads bit inputBits - t, so t = 1 is the most significant input bit; with
            // inputBits 64, t = 58 reads bit 6.
            result = (result << 1) | ((value >>> (inputBits - table[i])) & 1L);
        }
        return result;
    }

    private static long toLong(byte data[], int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // The & 0xffL stops a negative byte from filling the upper bits with ones.
            value = (value << 8) | (data[offset + i] & 0xffL);
        }
        return value;
    }
}
