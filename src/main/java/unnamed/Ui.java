package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Resources under the name Splash uses: its commands, its font and the screen size.
 */
public final class Ui extends Resources {
    public static final Font font = plainFont;

    private Ui() {
    }
}
