package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Resources under the name CommandMenu uses, with the menu font and the labels of the command
 * menu's own soft keys (choose, back).
 */
public final class UiConstants extends Resources {
    public static final Font menuFont = plainFont;
    public static final MenuCommand leftSoftKeyLabel = selectCommand;
    public static final MenuCommand rightSoftKeyLabel = backCommand;

    private UiConstants() {
    }
}
