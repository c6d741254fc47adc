package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The Utils helpers CommandMenu uses under this name.
 */
public final class IndexClamp {
    private IndexClamp() {
    }

    public static String truncateWithEllipsis(String s, Font font, int width) {
        return Utils.truncateWithEllipsis(s, font, width);
    }

    public static byte modByte(byte value, byte count) {
        return Utils.modByte(value, count);
    }

    public static int modInt(int value, int count) {
        return Utils.modInt(value, count);
    }
}
