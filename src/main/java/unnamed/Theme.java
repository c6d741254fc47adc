package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The colours and settings of the current theme under the names CommandMenu and ListItem use:
 * Theme.current reads App.resources (colour slots, settings, keyed colours); palette is the
 * 22-colour list of the ItemMenuScreen last set up.
 */
public final class Theme {
    public static final Theme current = new Theme();
    public static int[] palette;
    /** Narrowest button a ListItem draws (BaseCanvas.minImageWidth). */
    public static int minImageWidth = BaseCanvas.minImageWidth;

    private Theme() {
    }

    /** Colour slot n of the text table (hex). */
    public final int colorAt(int n) {
        return App.resources.getHexAt(n);
    }

    /** Setting n as a number in the given radix. */
    public final int intSetting(int n, int radix) {
        return App.resources.getIntWithRadix(n, radix);
    }

    /** The colour stored under key (hex). */
    public final int colorFor(String key) {
        return App.resources.getHexByKey(key);
    }

    public static int[] getColors() {
        return palette;
    }

    /** The current screen's list is taller than the view, so a scrollbar takes a margin. */
    public static boolean isDark() {
        BaseCanvas screen = Dispatcher.getScreen();
        return screen != null && screen.hasScrollbar();
    }

    public static void drawButton(Graphics g, int x, int y, int w, int h, String label, boolean selected, int color) {
        BaseCanvas.drawSelection(g, x, y, w, h, label, selected, color);
    }
}
