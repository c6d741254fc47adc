package unnamed;

/**
 * Array helpers for the readers in MsnPayloadWriter.
 */
public final class ByteArrays {
    private ByteArrays() {
    }

    /**
     * The first length bytes of data in a new array; the readers keep such copies because the
     * parser's record arrays are reused.
     */
    public static byte[] copyOf(byte data[], int length) {
        // length must lie between 0 and data.length, or arraycopy throws.
        byte copy[] = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        return copy;
    }
}
