package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing and wrapping helpers under the names MessagePanel uses; the work is done by Utils.
 */
public final class DrawUtils {

    public static Image scaleImage(Image image, int width, int height) {
        return Utils.scaleImage(image, width, height);
    }

    public static void drawImageFrame(Graphics g, Image image, int x, int y, int frame, int frameCount) {
        Utils.drawImageFrame(g, image, x, y, frame, frameCount);
    }

    public static Vector wrapLines(Vector lines, Font font, int width) {
        return Utils.wrapLines(lines, font, width);
    }

    public static Vector wrapItems(Vector items, Font font, int width, int maxLines, int maxWidth) {
        return Utils.wrapItems(items, font, width, maxLines, maxWidth);
    }
}
