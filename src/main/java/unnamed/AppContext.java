package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Back stack of earlier targets, each a BaseCanvas or a Displayable; currentTarget itself is not
 * on the stack.
 */
public final class AppContext extends Stack {
    public Display display;
    public Object currentTarget;
    private static AppContext instance;
    public BaseCanvas rootScreen;
    public Dispatcher gameCanvas;

    private AppContext(Display display) {
        this.display = display;
        instance = this;
        gameCanvas = Dispatcher.getInstance();
        canvas = gameCanvas;
        dispatcher = gameCanvas;
        value = display;
        stringTable = App.resources;
        // BaseCanvas targets are all shown through this one shared canvas.
        display.setCurrent(gameCanvas);
    }

    public final void showCanvas() {
        display.setCurrent(gameCanvas);
    }

    /** Puts the shared canvas back on the display (= showCanvas; CameraView, ConversationStore). */
    public final void refresh() {
        showCanvas();
    }
    
    public static AppContext getInstance(Display d) {
        if (instance == null) {
            instance = new AppContext(d);
        }
        return instance;
    }

    // Second names used by Splash, CommandMenu, InputField and CameraView.
    public Dispatcher canvas;

    public static AppContext getInstance() {
        return instance;
    }

    /** Stops the sound that is playing, if any. */
    public final void stopSound() {
        SoundPlayer.getInstance().stop();
    }

    // Names Messenger, App, ResourceHolder, Settings and MessengerManager use.
    /** = display. */
    public Display value;
    /** = gameCanvas. */
    public Dispatcher dispatcher;
    /** The shared resources (App.resources). */
    public ResourceLoader stringTable;

    public static AppContext create(Display d) {
        return getInstance(d);
    }

    public static ResourceLoader getResources() {
        return App.resources;
    }

    /** Puts the shared canvas on the display at start-up (showCanvas). */
    public final void load() {
        showCanvas();
    }

    /** The account of a service (AppContext2.findAccount). */
    public final Contact findAccountByName(String protocol) {
        return AppContext2.getInstance().findAccount(protocol);
    }

    public static AppContext currentInstance() {
        return instance;
    }

    private synchronized void applyCurrent() {
        if (currentTarget == null) return;

        if (currentTarget instanceof BaseCanvas) {
            BaseCanvas checking = (BaseCanvas) currentTarget;
            Displayable Current = display.getCurrent();

            if (Current != gameCanvas) {
                display.setCurrent(gameCanvas);
            }

            Dispatcher.setScreen(checking);
            gameCanvas.repaint();
        } else {
            display.setCurrent((Displayable) currentTarget);
        }
    }

    public final synchronized void show(Object screen) {
        if (screen == null) return;

        if (screen instanceof BaseCanvas) {
            BaseCanvas canvas = (BaseCanvas) screen;
            Dispatcher.setScreen(canvas);
            // Setting the canvas current brings its own repaint; otherwise repaint explicitly.
            if (display.getCurrent() == gameCanvas) {
                gameCanvas.repaint();
            } else {
                display.setCurrent(gameCanvas);
            }
        } else {
            Displayable disp = (Displayable) screen;
            display.setCurrent(disp);
        }
    }

    public final synchronized void pushTarget(Object target) {
        // A target already current or stacked is unwound to rather than pushed twice.
        if (!contains(target) && currentTarget != target) {
            push(currentTarget);
            showTarget(target);
        } else {
            navigateTo(target);
        }
    }

    /**
     * Pushes without changing what is shown.
     */
    public final synchronized void pushScreen(BaseCanvas screen) {
        push(screen);
    }

    public final synchronized void clearToRoot() {
        while (size() > 0) {
            pop();
        }
        showTarget(rootScreen);
    }
    
    public final synchronized void popScreen() {
        Object target;
        if (!empty()) {
            target = pop();
            // null stands for the root shown with show(), which was no target when the next was pushed.
            if (target == null) {
                target = rootScreen;
            }
        } else {
            // An empty stack falls back to rootScreen.
            target = rootScreen;
        }
        showTarget(target);
    }

    public final synchronized Object topScreen() {
        if (!empty()) {
            return peek();
        }
        return null;
    }

    public final synchronized void backTo(Object target) {
        if (target == currentTarget) {
            applyCurrent();
        } else {
            // Pops down to the target, then pops and shows it; a target not on the stack empties
            // it and shows rootScreen.
            while (!empty() && target != topScreen()) {
                pop();
            }
            popScreen();
        }
    }

    /**
     * A null target clears currentTarget without changing the display.
     */
    public final void showTarget(Object target) {
        currentTarget = target;
        if (currentTarget == null) return;

        if (target instanceof BaseCanvas) {
            BaseCanvas checking = (BaseCanvas) target;
            Dispatcher.setScreen(checking);
            if (display.getCurrent() == gameCanvas) {
                gameCanvas.repaint();
            } else {
                display.setCurrent(gameCanvas);
            }
        } else {
            display.setCurrent((Displayable) target);
        }
    }

    /**
     * Forgets every target: the back stack is emptied and nothing is current; the display is left
     * as it is.
     */
    public final synchronized void close() {
        removeAllElements();
        currentTarget = null;
    }

    public final synchronized void navigateTo(Object target) {
        if (target == currentTarget) {
            applyCurrent();
        } else {
            // A target not on the stack empties it and is shown directly.
            while (!empty()) {
                if (target == topScreen()) {
                    popScreen();
                    return;
                }
                pop();
            }
            showTarget(target);
        }
    }

    // Other names the controller (AppContext2) uses for the moves above.

    /** Back to the previous target (popScreen). */
    public final void goBack() {
        popScreen();
    }

    /** Shows target as the current one without touching the back stack (showTarget). */
    public final void setCurrent(Object target) {
        showTarget(target);
    }
}
