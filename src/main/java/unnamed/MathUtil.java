package unnamed;

/**
 * Index wrapping under the names GridPickerCanvas uses; the work is done by Utils.
 */
public final class MathUtil {

    /** = Utils.modByte. */
    public static byte wrapByte(byte n, byte size) {
        return Utils.modByte(n, size);
    }

    /** = Utils.modInt. */
    public static int wrapInt(int n, byte size) {
        return Utils.modInt(n, size);
    }
}
