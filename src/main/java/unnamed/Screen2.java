package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Second name of BaseCanvas used by ImageListMenu, TextInputScreen, ConversationItem and others:
 * the statics they read through this name (width, landscape, active, background, scrollStep, ...)
 * are BaseCanvas's own.
 */
public abstract class Screen2 extends BaseCanvas {

    /** Width of the scroll bar column; BaseCanvas.scrollBarWidth, which no code changes. */
    public static final int scrollbarWidth = BaseCanvas.scrollBarWidth;

    public Screen2(int code) {
        super(code);
    }

    /** The scroll arrow images, down first (= BaseCanvas.setScrollArrows). */
    public static void setArrowIcons(Image down, Image up) {
        BaseCanvas.setScrollArrows(down, up);
    }

    /** Switches the shared canvas's loading animation on or off (Dispatcher.showLoading). */
    public static void setAnimating(boolean on) {
        Dispatcher.showLoading = on;
    }

    /** The soft key bar and scroll arrows drawn over the content (= paintOverlay). */
    public void paintFooter(Graphics g) {
        paintOverlay(g);
    }
}
