package unnamed;

/**
 * Resources under the name ItemMenuScreen uses for its soft keys: the select, back, check and
 * uncheck commands and the screen size.
 */
public final class SoftKeys extends Resources {
    public static final MenuCommand SELECT = selectCommand;
    public static final MenuCommand BACK = backCommand;
    public static final MenuCommand CHECK = checkCommand;
    public static final MenuCommand UNCHECK = uncheckCommand;

    private SoftKeys() {
    }
}
