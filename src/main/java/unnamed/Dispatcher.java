/*
 * Manages the one full-screen canvas the app draws on: it holds a static current BaseCanvas and
 * forwards paint, key and command events to it, while an active Splash takes painting and key
 * presses first. A background thread started in the constructor repaints at a pace chosen from the
 * state, 100 ms while something animates or the user is active and 2500 ms when hidden or idle,
 * and calls update on screens that need showing or redrawing. sizeChanged stores the new size in
 * shared statics, lays the screen out again and marks the splash and command menu for relayout.
 * App.stopped ends painting, key handling and the thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class Dispatcher extends Canvas implements CommandListener, Runnable, ItemStateListener {
    private static BaseCanvas currentScreen;
    public ItemObserver listener;
    public static boolean showLoading = false;
    /** Set while the startup splash image is shown (App.start). */
    public static boolean splashShown = false;
    public MenuCommand leftCommand;
    public MenuCommand rightCommand;
    private Image loadingImage;
    private int loadingFrame = 0;

    private static Dispatcher instance;
     public ItemHandler itemHandler;
    public ItemListener commandHandler;
    private static boolean hidden;

    static {
        Runtime.getRuntime();
        hidden = false;
    }

    public static boolean isIdle() {
        // Idle means no key for 90 seconds (1000 * 90 ms) since Utils last marked a key time; keys
        // and commands mark it.
        return System.currentTimeMillis() - Utils.getLastKeyTime() > 1000 * 90;
    }

    /**
     * Screen size is stored before any layout reads it; the thread started here runs until
     * App.stopped is set.
     */
    private Dispatcher() {
        // Full-screen mode is set first because it can change what getWidth and getHeight return.
        setFullScreenMode(true);

        BaseCanvas.screenWidth = getWidth();
        BaseCanvas.width = getWidth();
        BaseCanvas.height = getHeight();

        Resources.setScreenState(BaseCanvas.width);
        Resources.setPreviousState(BaseCanvas.height);
        // Everything else on screen is measured from the size above.
        BaseCanvas.layoutScreen();

        setCommandListener(this);
        // Marking a key time here makes the app start out active rather than idle.
        Utils.markKeyTime();

        Thread t = new Thread(this);
        t.start();
    }

    public static Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public final void paint(Graphics g) {
        // Once App.stopped is true, painting, keys and the run loop all stop.
        if (App.stopped) {
            return;
        }

        if (Splash.isActive()) {
            // While Splash is active it does the painting and the method returns before the
            // current screen is painted here.
            Splash.getInstance().paint(g, currentScreen);

            if (BaseCanvas.commandMenuOpen) {
                CommandMenu.getInstance().requestRedraw();
            }

            if (showLoading) {
                drawLoading(g, BaseCanvas.height);
            }
            return;
        }

        // A frame without a popup is drawn at the new size: the pause sizeChanged began is over.
        Splash.getInstance().setPaused(false);

        if (currentScreen != null) {
            currentScreen.paint(g);
            // Soft keys, scroll arrows or the open command menu go over the screen.
            currentScreen.paintOverlay(g);
        }

        if (showLoading) {
            drawLoading(g, BaseCanvas.height);
        }
    }

    private void drawLoading(Graphics g, int height) {
        // The loading image is a strip of square frames side by side, each as wide as the image is
        // high; the clip shows one frame, centred and 5 pixels above the bottom.
        loadingImage = App.resources.loadImage("/banim", false);

        int x = (Resources.getScreenState() - loadingImage.getHeight()) >> 1;
        int y = height - 5 - loadingImage.getHeight();

        g.setClip(x, y, loadingImage.getHeight(), loadingImage.getHeight());
        g.drawImage(loadingImage, x - loadingFrame * loadingImage.getHeight(), y, Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, Resources.getScreenState(), Resources.getPreviousState());
        // Moves to the next frame and wraps to 0: a 96x16 strip has 6 frames, so frame 5 is
        // followed by 0.
        loadingFrame = ++loadingFrame > (loadingImage.getWidth() / loadingImage.getHeight() - 1) ? 0 : loadingFrame;
    }

    public static void setScreen(BaseCanvas screen) {
        // Setting the same screen again does nothing; otherwise the old screen gets onHide before
        // the new one gets onShow, and null is allowed on either side.
        if (screen != currentScreen) {
            if (currentScreen != null) {
                currentScreen.onHide();
            }

            currentScreen = screen;

            if (screen != null) {
                screen.onShow();
            }
        }
    }

    public final void keyRepeated(int key) {
        // Keys -10, -11 and -12 are dropped here, as they are in keyPressed.
        if (key == -12 || key == -11 || key == -10) {
            return;
        }

        if (currentScreen != null) {
            // Other keys always repeat; navigation and soft keys repeat only on screens whose
            // acceptsRepeat returns true.
            boolean shouldHandle = !BaseCanvas.isNavigationKey(key) && !BaseCanvas.isSoftKey(key);
            if (!shouldHandle) {
                shouldHandle = currentScreen.acceptsRepeat();
            }

            if (shouldHandle) {
                currentScreen.handleKeyRepeat(key);
                repaint();
            }
        }
    }

    public static BaseCanvas getScreen() {
        return currentScreen;
    }

    /** The current screen's content is taller than the view, so a scrollbar takes a margin. */
    public static boolean screenHasScrollbar() {
        return currentScreen != null && currentScreen.hasScrollbar();
    }

    public static boolean isLimitedKeyboard() {
        // Only the exact value LimitedKeyboard4x10 counts; a missing property gives false.
        String sprop = System.getProperty("com.nokia.keyboard.type");

        return sprop != null && sprop.equals("LimitedKeyboard4x10");
    }

    public static String getKeyModifier() {
        String keymodifier = System.getProperty("com.nokia.key.modifier");
        return keymodifier;
    }

    public final void keyPressed(int key) {
        if (key == -10) { return; }
        if (key == -10) { return; }
        if (key == -11) { return; }
        if (key == -12) { return; }

        if (App.getInstance().stopped) {
            return;
        }

        // Splash takes the key instead of the screen, and Utils' key state is reset after it.
        if (Splash.isActive()) {
            Splash.getInstance().handleKey(key);
            Utils.resetKeyStateAndSource();
        } else if (currentScreen != null) {
            currentScreen.handleKeyPressed(key);
        }

        // Every handled key restarts the idle timer that isIdle and run use, and asks for a
        // repaint.
        Utils.markKeyTime();
        repaint();
    }

    public final void keyReleased(int key) {
        if (App.getInstance().stopped) {
            return;
        }

        // Releases while the splash is up are not passed on, but they still count as activity.
        if (!Splash.isActive() && currentScreen != null) {
            currentScreen.handleKeyReleased(key);
        }

        Utils.markKeyTime();
        repaint();
    }

    public final void showNotify() {
        if (currentScreen != null) {
            // hidden is cleared only when a screen is set; needsShow makes the run loop call
            // update on the screen during its next active pass.
            hidden = false;
            currentScreen.needsShow = true;
            currentScreen.onShow();
        }
    }

    public final void hideNotify() {
        // Not while still shown: set current twice before the display took the first (a chat's
        // Back shows the list twice), the canvas is told of a hide after its second show.
        if (currentScreen != null && !isShown()) {
            hidden = true;
            currentScreen.onHide();
        }
    }

    public final void itemStateChanged(Item item) {
       itemHandler.onItem(item);
    }

    public final void commandAction(Command cmd, Displayable scr) {
        // Soft-key commands on this canvas are mapped to the current screen's own leftCommand or
        // rightCommand and passed to its itemListener; commands from any other displayable go to
        // commandHandler.
        if (scr instanceof Dispatcher) {
            if (currentScreen != null) {
                if (cmd == leftCommand) {
                    currentScreen.itemListener.onCommand(currentScreen.leftCommand, currentScreen);
                } else if (cmd == rightCommand) {
                    currentScreen.itemListener.onCommand(currentScreen.rightCommand, currentScreen);
                }
            }
        } else if (commandHandler != null) {
              commandHandler.onCommand(cmd, scr);
        }

        Utils.markKeyTime();
        repaint();
    }

    public final void run() {
        // Sleep lengths in milliseconds: 100 while something moves, 2500 when hidden or idle.
        int busyDelay = 100;
        int idleDelay = 2500;
        int delay = idleDelay;

        while (!App.stopped) {
            // Any exception in a pass is caught below so that the loop keeps running; the sleep
            // after it still happens.
            try {
                // Checked first, so the loop never repaints a hidden canvas.
                if (hidden) {
                    delay = idleDelay;
                } else {
                    if (App.hasSplash) {
                        repaint();
                        delay = busyDelay;
                    } else if (showLoading) {
                        repaint();
                        delay = busyDelay;
                    } else if (isIdle()) {
                        delay = idleDelay;
                        // Idle, a change (presence, a message) still reaches the screen, at the idle pace.
                        if (currentScreen != null && currentScreen.needsRepaint && isShown()) {
                            repaint();
                        }
                    } else {
                        // When the canvas is not shown, delay keeps the value from the previous
                        // pass.
                        if (isShown()) {
                            int nextDelay;
                            // An open command menu gets its pending sound played and a 200 ms
                            // pace; otherwise a screen that needs showing or redrawing is updated
                            // and sets the next pace through refreshInterval.
                            if (BaseCanvas.commandMenuOpen) {
                                CommandMenu.getInstance().playPendingSound();
                                nextDelay = 200;
                            } else if (currentScreen != null && (currentScreen.needsShow || currentScreen.needsRedraw)) {
                                currentScreen.update();
                                nextDelay = currentScreen.refreshInterval;
                            } else {
                                nextDelay = busyDelay;
                            }
                            delay = nextDelay;
                        }

                        // Without a repaint request from the screen, only splash mode 4 keeps the
                        // 100 ms repaints going.
                        if (currentScreen == null || !currentScreen.needsRepaint || !isShown()) {
                            int splashMode = Splash.getInstance().mode;
                            Splash.getInstance();
                            if (splashMode == 4) {
                                repaint();
                                delay = busyDelay;
                            }
                        } else {
                            repaint();
                            delay = busyDelay;
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            try {
                Thread.sleep(delay);
            } catch (Exception ignore) {
            }
        }
    }

    public final void sizeChanged(int w, int h) {
        // Both width fields and Resources get the new size before layoutScreen, which measures
        // from them; landscape is true when the screen is wider than it is high.
        BaseCanvas.screenWidth = w;
        BaseCanvas.width = w;
        Resources.setScreenState(w);
        BaseCanvas.height = h;
        Resources.setPreviousState(h);
        BaseCanvas.landscape = w > h;

        BaseCanvas.layoutScreen();

        if (currentScreen != null) {
            currentScreen.resize(w, h);
        }

        Splash.getInstance().needsLayout = true;
        Splash.getInstance().redraw = true;
        // The pause set here is lifted by the next paint that finds no active Splash.
        Splash.getInstance().setPaused(true);
        CommandMenu.getInstance().layoutDirty = true;
        CommandMenu.getInstance().needsRescroll = true;

        // An open sub-menu is brought back into view, and an open menu is measured again and
        // redrawn at once.
        if (CommandMenu.getInstance().inSubMenu) {
            CommandMenu.getInstance().ensureSubVisible();
        }

        if (BaseCanvas.commandMenuOpen) {
            CommandMenu.getInstance().updateGeometry();
            CommandMenu.getInstance().requestRedraw();
        }

        // The listener gets commitChanges after every size change.
        if (listener != null) {
            listener.commitChanges();
        }

        repaint();
    }

    public static final void repaintInstance() {
        // instance is set only by getInstance, so calling this before getInstance throws a
        // NullPointerException.
        instance.repaint();
    }

    // Second names used by callers.

    public static boolean hasModifiers() {
        return getKeyModifier() != null;
    }

    /** The device has the 4x10 QWERTY keyboard, whose Fn key (-50) InputField handles. */
    public static boolean isActive() {
        return isLimitedKeyboard();
    }

    public static void refresh() {
        repaintInstance();
    }

    public static void flush() {
        repaintInstance();
    }

    public static void requestRedraw() {
        repaintInstance();
    }

    public static Dispatcher init() {
        return getInstance();
    }
}
