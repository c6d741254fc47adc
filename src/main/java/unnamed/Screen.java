package unnamed;

/**
 * Second name of BaseCanvas used by GridPickerCanvas for its statics (defaultFont, ACTION_MOVE,
 * ACTION_TOGGLE, STYLE_ROUND) and the screen size.
 */
public abstract class Screen extends BaseCanvas {

    public Screen(int code) {
        super(code);
    }

    /** Screen width (= BaseCanvas.getScreenWidth()). */
    public static int width() {
        return BaseCanvas.getScreenWidth();
    }

    /** Screen height (= BaseCanvas.getScreenHeight()). */
    public static int height() {
        return BaseCanvas.getScreenHeight();
    }
}
