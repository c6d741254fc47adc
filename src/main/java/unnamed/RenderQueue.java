package unnamed;

/**
 * The repaint and key-modifier services of the shared Dispatcher canvas under the name Splash,
 * CommandMenu and App use.
 */
public final class RenderQueue {
    /** Set while the startup splash image is shown. */
    public static boolean splashShown = false;

    private RenderQueue() {
    }

    public static void requestFrame() {
        Dispatcher.repaintInstance();
    }

    public static void requestRender() {
        Dispatcher.repaintInstance();
    }

    public static void flush() {
        Dispatcher.repaintInstance();
    }

    /** A modifier key (Shift, Fn) is held on a QWERTY device. */
    public static boolean isKeyHeld() {
        return Dispatcher.getKeyModifier() != null;
    }

    /** The held modifier as the device reports it (a number with bits 0x2800 / 0x3000). */
    public static String getHeldKey() {
        return Dispatcher.getKeyModifier();
    }
}
