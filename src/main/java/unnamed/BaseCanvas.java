package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen view painted on the one shared Dispatcher canvas. Dispatcher hands it paint,
 * keys, show/hide and size changes; the shared screen metrics below are static and are set by
 * Dispatcher (screenWidth, width, height, landscape) before updateLayout derives the rest.
 *
 * A frame is paintBackground, paintContent, paintOverlay (soft keys, scroll arrows); while the
 * command menu is open the menu paints itself over the screen instead. Keys go to
 * onKeyPressed, whose default dispatchKey maps them to the hooks moveUp, moveDown, handleLeft,
 * handleRight, selectCurrent, softLeft, softRight, onShowSelected ('*'), onPound ('#') and
 * handleKey (any other key).
 */
public abstract class BaseCanvas {

    // ---- shared screen metrics -------------------------------------------------------------

    public static int screenWidth;
    public static int screenHeight;
    public static int width;
    public static int height;
    public static boolean landscape;

    public static Font defaultFont = Resources.plainFont;

    /** Height of the soft key bar at the bottom of the screen. */
    public static int bottomBarHeight;
    /** Height of a screen's title bar. */
    public static int headerHeight;
    /** Height of one line of text in defaultFont. */
    public static int itemHeight;
    public static int margin = 3;
    public static int indentWidth = 10;
    public static int iconOffset = 0;
    public static int extraBottom = 0;
    public static int scrollBarWidth = 6;
    public static int scrollTrackInset = 1;
    public static int scrollThumbInset = 2;
    public static int scrollStep = 1;
    /** Narrowest button a ListItem draws. */
    public static int minImageWidth;

    public static int leftSoftX;
    public static int leftSoftY;
    public static int leftSoftWidth;
    public static int leftSoftHeight;
    public static int rightSoftX;
    public static int rightSoftY;
    public static int rightSoftWidth;
    public static int rightSoftHeight;
    /** In landscape the left soft key sits in the top right corner. */
    public static int landscapeLeftX;
    public static int landscapeLeftY;
    public static int landscapeLeftWidth;
    public static int landscapeLeftHeight;
    public static int landscapeWidth;

    // Second names of the metrics above, set with them in layoutScreen.
    public static int softKeyHeight;
    public static int bottomMargin;
    public static int topMargin;
    public static int textHeight;
    public static int canvasWidth;
    public static int fullWidth;
    public static int scrollbarWidth = 6;
    public static int trackInset = 1;
    public static int thumbInset = 2;
    public static boolean alternateLayout;
    public static int leftKeyX;
    public static int leftKeyY;
    public static int leftKeyWidth;
    public static int leftKeyHeight;
    public static int softLeftX;
    public static int softLeftY;
    public static int softLeftWidth;
    public static int softLeftHeight;
    public static int altLeftKeyX;
    public static int altLeftKeyY;
    public static int altLeftKeyWidth;
    public static int altLeftKeyHeight;
    public static int rightKeyX;
    public static int rightKeyY;
    public static int rightKeyWidth;
    public static int rightKeyHeight;
    public static int softRightX;
    public static int softRightY;
    public static int softRightWidth;
    public static int softRightHeight;
    public static int defaultPending = 0;

    // ---- shared state ----------------------------------------------------------------------

    public static final CommandMenu commandMenu = CommandMenu.getInstance();
    /**
     * These four flags are set and cleared together by setMenuFlags; isCommandMenuOpen treats any
     * one of them cleared as closed.
     */
    public static boolean commandMenuOpen = false;
    /** Second names of commandMenuOpen: CommandMenu.clear clears menuVisible, ContactListScreen
     * clears menuOpen; a cleared one closes the menu (isCommandMenuOpen). */
    public static boolean menuVisible = false;
    public static boolean menuOpen = false;
    public static boolean menuShown = false;

    /** The popup shown over screens. */
    public static Splash background;
    public static Splash splash;
    private static Image backgroundImage;
    public static boolean hasBackground = false;
    private static Image scrollDownImage;
    private static Image scrollUpImage;
    public static Image screenImage;

    /**
     * While set, handleKeyPressed, handleKeyRepeat and handleKeyReleased drop every key.
     */
    private static boolean inputLocked = false;
    public static int lastKeyCode = 0;
    public static int platform = 0;
    public static int currentState = 0;
    public static boolean repaintPending = false;
    /** The canvas width once more (= width), under the controller's name. */
    public static int canvasSize;
    public static ItemMenuScreen inputDispatcher;
    /** True while the character picker is open. */
    public static boolean active = false;
    public static boolean notifyFocus = false;
    public static Object lastItem;

    /** QWERTY letter codes that stand for the digits 0 to 9 in numeric input. */
    public static int[] keyChars = new int[0];
    public static char[] keyMapping = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
    public static boolean showPassword = false;
    public static boolean alphaToggle = false;

    /** Message, lines, colour and top of the text shown by an empty grid. */
    public static String emptyMessage;
    public static Vector emptyLines;
    public static int emptyColor = 0;
    public static int emptyTextY = 0;

    /** The grid's "selection moved" event; the service grid's handler knows it as Resources.runTestCommand. */
    public static final MenuCommand ACTION_MOVE = Resources.runTestCommand;
    /** The grid's "tile ticked or unticked" event; the service grid's handler knows it as Resources.testCommand. */
    public static final MenuCommand ACTION_TOGGLE = Resources.testCommand;
    public static final int STYLE_ROUND = 1;

    private static final int BAR_COLOR = Resources.paletteColors[0];
    private static final int TEXT_COLOR = Resources.paletteColors[4];

    // ---- per screen ------------------------------------------------------------------------

    public int code;
    public Command leftCommand;
    public Command rightCommand;
    /** The command the select key sends to listener. */
    public Command activeCommand;
    /** While it is the select command, the select key acts as the left soft key. */
    public Command specialCommand;
    /** Receives the soft key commands. */
    public ItemListener itemListener;
    /** Receives the select and item commands. */
    public ItemListener listener;
    public ArrowBar arrowBar;
    public Messenger resources;

    public boolean needsShow = false;
    public boolean needsRedraw = false;
    public boolean needsRepaint = true;
    public int refreshInterval = 100;

    public int[] colors;
    public int[] palette;
    public int[] borderColors;
    public Font font = Resources.plainFont;
    public int fontHeight = Resources.plainFont.getHeight();
    public int lineHeight = Resources.plainFont.getHeight();
    public Image headerImage;
    public String headerText;
    public Image titleImage;
    public Image fallbackImage;

    public int selectedIndex = 0;
    public int scrollOffset = 0;
    public int totalHeight = 0;
    public int maxVisibleHeight = 0;
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int contentOffset = 0;
    public int topOffset = 0;
    public int topY = 0;
    public int viewTop = 0;
    public int originX = 0;
    public int originY = 0;
    public int preferredWidth = 0;
    public int preferredHeight = 0;
    public int rightInset = 0;
    public int rightMargin = 0;
    public int scrollLength = 0;
    public int scrollPosition = 0;
    public int scrollRange = 0;
    public int scrollSpeed = 0;
    public int pendingScroll = 0;
    public int idleTimeout = 0;
    public int minLabelWidth = 0;
    public int sessionCounter = 0;
    public int cursorIndex = 0;
    public int mode = 0;

    public boolean mirrored = false;
    public boolean focusable = false;
    public boolean inputActive = false;
    public boolean dispatching = false;
    public boolean pendingRelease = false;
    public boolean fullScreen = false;
    /** The screen draws its own background and redraws its rows only when they change
     * (ContactListScreen): paint leaves the previous frame under it. */
    public boolean repaintOnInput = false;
    /** The command menu was drawn over the screen since its last frame, or the screen (re)appeared. */
    public static boolean overdrawn = false;
    public boolean rightAligned = false;
    public boolean resized = false;
    public boolean fullScreenMode = true;
    public boolean visible = true;
    public boolean scrollText = false;
    public boolean loadRequested = false;
    public int scrollPixels = 0;
    public int repaintDelay = 100;
    public HeaderView header;
    /** The screen's number as ConversationStore reads it (= code). */
    public int viewIndex;

    /**
     * maxVisibleHeight uses the shared metrics as they are now; setSize computes it again, this
     * time less the arrow bar.
     */
    public BaseCanvas(int code) {
        this.code = code;
        this.viewIndex = code;
        this.maxVisibleHeight = screenHeight - headerHeight - bottomBarHeight;
        // The screen's width until setSize says otherwise (MessagePanel lays its text and picture
        // out to it when built).
        this.contentWidth = screenWidth;
    }

    protected BaseCanvas() {
        this(0);
    }

    // ---- metrics ---------------------------------------------------------------------------

    /**
     * Derives every shared metric from screenWidth, width, height and landscape, which
     * Dispatcher sets first.
     */
    public static void layoutScreen() {
        // Must run first: every metric below derives from screenHeight and the font heights.
        screenHeight = height;
        itemHeight = defaultFont.getHeight();
        headerHeight = Resources.boldFont.getHeight() + 6;
        bottomBarHeight = defaultFont.getHeight() + 6;

        // The right key gets the odd pixel. For example, a width of 175 gives 87 to the left key
        // and 88 to the right.
        int half = screenWidth / 2;
        leftSoftX = 0;
        leftSoftY = screenHeight - bottomBarHeight;
        leftSoftWidth = half;
        leftSoftHeight = bottomBarHeight;
        rightSoftX = half;
        rightSoftY = screenHeight - bottomBarHeight;
        rightSoftWidth = screenWidth - half;
        rightSoftHeight = bottomBarHeight;
        // The landscape left key covers the right half of the top edge, the same width as the
        // right soft key.
        landscapeLeftX = half;
        landscapeLeftY = 0;
        landscapeLeftWidth = screenWidth - half;
        landscapeLeftHeight = bottomBarHeight;
        landscapeWidth = screenWidth;
        minImageWidth = screenWidth / 3;

        softKeyHeight = bottomBarHeight;
        bottomMargin = bottomBarHeight;
        topMargin = headerHeight;
        textHeight = itemHeight;
        canvasWidth = width;
        // The second names copy the values above, so they are only correct after this method has
        // run.
        canvasSize = width;
        fullWidth = screenWidth;
        scrollbarWidth = scrollBarWidth;
        trackInset = scrollTrackInset;
        thumbInset = scrollThumbInset;
        alternateLayout = landscape;
        leftKeyX = softLeftX = leftSoftX;
        leftKeyY = softLeftY = leftSoftY;
        leftKeyWidth = softLeftWidth = leftSoftWidth;
        leftKeyHeight = softLeftHeight = leftSoftHeight;
        altLeftKeyX = landscapeLeftX;
        altLeftKeyY = landscapeLeftY;
        altLeftKeyWidth = landscapeLeftWidth;
        altLeftKeyHeight = landscapeLeftHeight;
        rightKeyX = softRightX = rightSoftX;
        rightKeyY = softRightY = rightSoftY;
        rightKeyWidth = softRightWidth = rightSoftWidth;
        rightKeyHeight = softRightHeight = rightSoftHeight;
        // The command menu was built when this class loaded, before the screen had a size; its
        // width is a share of the screen width (MENU_WIDTH), so it is measured again here.
        if (commandMenu != null && App.resources != null) {
            commandMenu.initLayout();
        }
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }


    /**
     * Platform code from the settings; also loads the QWERTY digit map
     * (QWERTY_NUMERIC_MAP_TO_NUM_0 ... 9, decimal key codes).
     */
    public static void setPlatform(int p) {
        platform = p;
        int[] map = new int[10];
        for (int i = 0; i < 10; i++) {
            map[i] = App.resources.getIntByKey("QWERTY_NUMERIC_MAP_TO_NUM_" + i, 10);
        }
        // The map is filled completely and then swapped in whole, so readers never see half of it.
        keyChars = map;
    }

    public static void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    /** Keys reach the screens once the application is ready. */
    public static void setReady(boolean ready) {
        setInputLocked(!ready);
    }

    public static void setBackground(Image image) {
        backgroundImage = image;
        hasBackground = image != null;
    }

    public static void setScrollArrows(Image down, Image up) {
        scrollDownImage = down;
        scrollUpImage = up;
    }

    /** Closes the command menu and has the next frame drawn in full. */
    public static void clearScreen() {
        setMenuFlags(false);
        CommandMenu.fullRedraw = true;
        repaintPending = true;
    }

    private static void setMenuFlags(boolean open) {
        commandMenuOpen = open;
        menuVisible = open;
        menuOpen = open;
        menuShown = open;
    }

    /** The command menu is open unless one of its flags was cleared since it opened. */
    public static boolean isCommandMenuOpen() {
        // Clearing any one alias flag closes the menu here for all of them. Calling this has that
        // side effect, not just a read.
        if (commandMenuOpen && !(menuVisible && menuOpen && menuShown)) {
            setMenuFlags(false);
        }
        return commandMenuOpen;
    }

    // ---- key classes -----------------------------------------------------------------------

    public static int getGameAction(int key) {
        return Dispatcher.getInstance().getGameAction(key);
    }

    public static boolean isLeftSoft(int key) {
        return key == -6 || key == -21;
    }

    public static boolean isRightSoft(int key) {
        return key == -7 || key == -22;
    }

    public static boolean isSoftKey(int key) {
        return isLeftSoft(key) || isRightSoft(key);
    }

    public static boolean isMenuKey(int key) {
        return key == Resources.menuKeyCode;
    }

    /** Up and down. */
    public static boolean isDirectionalKey(int key) {
        return key == -1 || key == -2;
    }

    /** Left and right. */
    public static boolean isScrollKey(int key) {
        return key == -3 || key == -4;
    }

    public static boolean isSelectKey(int key) {
        return key == -5 || key == 10;
    }

    public static boolean isNavigationKey(int key) {
        return isDirectionalKey(key) || isScrollKey(key) || isSelectKey(key);
    }

    public static boolean isClearKey(int key) {
        return key == -8 || key == 8;
    }

    public static boolean isDigitKey(int key) {
        return key >= '0' && key <= '9';
    }

    /** A key that types a character. */
    public static boolean isActionKey(int key) {
        return key >= 32 && key != 127;
    }

    public static boolean isControlKey(int key) {
        return key < 32 || key == 127;
    }

    /** A key an item may take: the keypad's (digits, '*', '#'), or any character key on a keyboard
     * with modifiers (Dispatcher.hasModifiers), which InputField takes as typed. */
    public static boolean isValidKey(int key) {
        // && binds tighter than ||, so "key > 0 and modifiers present" is one alternative: with
        // modifiers, any positive key is valid.
        return isDigitKey(key) || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND || key > 0 && Dispatcher.hasModifiers();
    }

    // ---- static painting -------------------------------------------------------------------

    public static void drawSoftKeyBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hasBackground) {
            drawOverlayBackground(g);
        } else {
            g.setColor(BAR_COLOR);
            g.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        }
    }

    /** The bottom strip of the background image, under the soft keys. */
    public static void drawOverlayBackground(Graphics g) {
        int top = screenHeight - bottomBarHeight;
        // The image is anchored at the screen's bottom edge; the clip keeps only the strip behind
        // the soft keys.
        g.setClip(0, top, screenWidth, bottomBarHeight);
        g.drawImage(backgroundImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void paintStatus(Graphics g) {
        drawSoftKeyBar(g);
    }

    /**
     * Draws a soft key label in its rectangle; anchor is Graphics.HCENTER, LEFT or RIGHT.
     */
    public static void drawSoftKey(Graphics g, int x, int y, int w, int h, String label, int anchor) {
        if (label == null) {
            return;
        }
        g.setClip(x, y, w, h);
        g.setFont(defaultFont);
        g.setColor(TEXT_COLOR);
        // Centres the text vertically. For example, h 20 and font height 14 give an offset of 3.
        int textY = y + ((h - defaultFont.getHeight()) >> 1);
        int textX = x + 3;
        if (anchor == Graphics.HCENTER) {
            textX = x + (w >> 1);
        } else if (anchor == Graphics.RIGHT) {
            textX = x + w - 3;
        }
        g.drawString(label, textX, textY, anchor | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A button with its label centred: filled with color and framed when selected, framed in
     * color otherwise.
     */
    public static void drawSelection(Graphics g, int x, int y, int w, int h, String label, boolean selected, int color) {
        // When selected, the button is filled with color and the label drawn in TEXT_COLOR;
        // otherwise the two swap.
        g.setColor(selected ? color : TEXT_COLOR);
        g.fillRoundRect(x, y, w, h, 6, 6);
        g.setColor(color);
        // The w - 1 and h - 1 keep the outline inside the w × h box.
        g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
        if (label != null) {
            g.setFont(defaultFont);
            g.setColor(selected ? TEXT_COLOR : color);
            g.drawString(label, x + (w >> 1), y + ((h - defaultFont.getHeight()) >> 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    // ---- frame -----------------------------------------------------------------------------

    private boolean painting = false;

    /**
     * The screen's picture: background, then content. Dispatcher paints the overlay (soft keys,
     * scroll arrows, the command menu) after it with paintOverlay.
     */
    public void paint(Graphics g) {
        if (resized) {
            onLayoutChanged();
        }
        // While painting is set, paintContent draws only the header. Without it, paintContent
        // would call paint again and recurse. finally clears the flag even if painting throws, so
        // a later outside call still gets the full picture.
        painting = true;
        try {
            // Self-drawing screens get a background only after the command menu drew over them and
            // has closed. Otherwise their last frame stays underneath.
            if (!repaintOnInput) {
                paintBackground(g);
            } else if (overdrawn && !isCommandMenuOpen()) {
                // overdrawn is static, so the first such screen to paint consumes it.
                overdrawn = false;
                paintBackground(g);
            }
            paintContent(g);
        } finally {
            painting = false;
        }
    }

    public void paintBackground(Graphics g) {
        // Every background fill tells the screen its rows were wiped, so a self-drawing screen
        // draws them again.
        onResume();
        // The first colour of colors, else of palette, else white.
        fillBackground(g, colors != null ? colors[0] : palette != null ? palette[0] : 0xFFFFFF);
    }

    /**
     * The screen's content. By default the title bar; asked from outside a frame (the popup and
     * the command menu redraw the screen below them this way) it is the whole of paint, so screens
     * that draw everything in paint show up there too.
     */
    public void paintContent(Graphics g) {
        if (painting) {
            paintHeader(g);
        } else {
            paint(g);
        }
    }

    /**
     * Over the screen: the command menu while it is open, otherwise the soft key bar, the two soft
     * key labels and the scroll arrows.
     */
    public void paintOverlay(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (isCommandMenuOpen()) {
            // Marks the screen as drawn over, so a self-drawing screen fills its background again
            // once the menu closes.
            overdrawn = true;
            commandMenu.paint(g, this);
            return;
        }
        drawSoftKeyBar(g);
        // In landscape the left key label sits at the top right and is right-aligned; the right
        // key always stays at the bottom right.
        drawSoftKey(g, landscape ? landscapeLeftX : leftSoftX, landscape ? landscapeLeftY : leftSoftY,
                landscape ? landscapeLeftWidth : leftSoftWidth, landscape ? landscapeLeftHeight : leftSoftHeight,
                labelOf(leftCommand), landscape ? Graphics.RIGHT : Graphics.LEFT);
        drawSoftKey(g, rightSoftX, rightSoftY, rightSoftWidth, rightSoftHeight, labelOf(rightCommand), Graphics.RIGHT);
        paintScrollbar(g);
    }

    private static String labelOf(Command c) {
        return c == null ? null : c.getLabel();
    }

    public void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public void paintHeader(Graphics g) {
        drawTitle(g, 0);
    }

    /** Title bar at y: a plain bar, the header image on it, and headerText centred on it. */
    public void drawTitle(Graphics g, int y) {
        if (headerImage == null && headerText == null) {
            return;
        }
        g.setClip(0, y, screenWidth, headerHeight);
        g.setColor(BAR_COLOR);
        g.fillRect(0, y, screenWidth, headerHeight);
        if (headerImage != null) {
            g.drawImage(headerImage, 0, y, Graphics.LEFT | Graphics.TOP);
        }
        if (headerText != null) {
            g.setFont(Resources.boldFont);
            g.setColor(TEXT_COLOR);
            g.drawString(headerText, screenWidth >> 1, y + ((headerHeight - Resources.boldFont.getHeight()) >> 1),
                    Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Scroll arrows in the middle of the soft key bar: up while scrolled down, down while more
     * content lies below the view.
     */
    public void paintScrollbar(Graphics g) {
        int cx = screenWidth >> 1;
        int barY = screenHeight - bottomBarHeight;
        if (scrollOffset > 0 && scrollUpImage != null) {
            g.drawImage(scrollUpImage, cx, barY + 1, Graphics.HCENTER | Graphics.TOP);
        }
        // The down arrow shows while content remains below the view. For example, a total of 300,
        // an offset of 100 and a view of 150 give 200 > 150.
        if (totalHeight - scrollOffset > maxVisibleHeight && scrollDownImage != null) {
            g.drawImage(scrollDownImage, cx, screenHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public void setBackgroundImage(Image image) {
        this.headerImage = image;
    }

    public void setBackgroundTitled(Image image, String title) {
        this.headerImage = image;
        this.headerText = title;
    }

    /** Recomputes what depends on the scroll position; the arrows read it on the next frame. */
    public void updateScroll() {
        // Keeps the offset within the content; a negative offset is left as it is.
        if (scrollOffset > totalHeight) {
            scrollOffset = totalHeight;
        }
        needsRepaint = true;
    }

    // ---- size, show, update ----------------------------------------------------------------

    public void setSize(int w, int h) {
        contentWidth = w;
        contentHeight = h;
        // The arrow bar, when present, takes its height from the view as well.
        maxVisibleHeight = h - headerHeight - bottomBarHeight - (arrowBar != null ? arrowBar.height : 0);
        resized = true;
        needsRepaint = true;
    }

    /** The screen size changed (ContactListScreen lays itself out here). */
    public void onSizeChanged(int w, int h) {
    }

    /** From Dispatcher.sizeChanged: setSize, then onSizeChanged. */
    public void resize(int w, int h) {
        setSize(w, h);
        onSizeChanged(w, h);
    }

    /** Layout after a size change, before the next frame. */
    public void onLayoutChanged() {
        resized = false;
    }

    /** Lays the screen out again for the current screen size. */
    public void refresh() {
        onRefresh();
    }

    public void onRefresh() {
        setSize(screenWidth, screenHeight);
    }

    /** The screen became the current one (or the canvas came back); update runs onShown next. */
    public void onShow() {
        // update sees needsShow on its next run and calls onShown once.
        needsShow = true;
        refresh();
        needsRepaint = true;
    }

    public void onHide() {
    }

    /** Something was drawn over the screen or its background filled again: a screen that draws its
     * rows only when they change (ContactListScreen) draws them again. */
    public void onResume() {
    }

    /** Another screen or popup took over for a while; onShown runs again when it returns. */
    public void onPause() {
        // Setting needsShow makes onShown run again on the first update after the screen returns.
        needsShow = true;
        pause();
    }

    public void pause() {
    }

    /** Runs on the first update after onShow. */
    public void onShown() {
        needsRepaint = true;
    }

    /** Called by the Dispatcher loop while needsShow or needsRedraw; the loop then waits
     * refreshInterval ms. */
    public void update() {
        if (needsShow) {
            needsShow = false;
            onShown();
        }
        tick();
    }

    /** Periodic work: animations and timers. */
    public void tick() {
        animate();
    }

    public void animate() {
    }

    // ---- keys ------------------------------------------------------------------------------

    /** Whether navigation and soft key repeats reach this screen. */
    public boolean acceptsRepeat() {
        return true;
    }

    public void handleKeyPressed(int key) {
        if (inputLocked) {
            return;
        }
        if (isCommandMenuOpen()) {
            handleMenuKey(key);
        } else {
            onKeyPressed(key);
        }
        lastKeyCode = key;
        needsRepaint = true;
    }

    public void handleKeyRepeat(int key) {
        if (inputLocked) {
            return;
        }
        if (isCommandMenuOpen()) {
            handleMenuKey(key);
        } else {
            onKeyRepeat(key);
        }
        needsRepaint = true;
    }

    public void handleKeyReleased(int key) {
        // Releases are dropped while the menu is open, so release() only follows keys the screen
        // itself handled.
        if (inputLocked || isCommandMenuOpen()) {
            return;
        }
        release();
        needsRepaint = true;
    }

    public void onKeyPressed(int key) {
        dispatchKey(key);
    }

    /** Held navigation keys repeat the move; others are not repeated. */
    public void onKeyRepeat(int key) {
        if (isNavigationKey(key)) {
            dispatchKey(key);
        }
    }

    public void dispatchKey(int key) {
        if (isLeftSoft(key)) {
            softLeft();
            return;
        }
        if (isRightSoft(key)) {
            softRight();
            return;
        }
        int action = 0;
        // Only negative codes are mapped to game actions, so character keys such as '2' reach
        // handleKey and do not move. A code the canvas rejects leaves action 0 and also goes to
        // handleKey.
        if (key < 0) {
            try {
                action = getGameAction(key);
            } catch (Exception e) {
            }
        }
        switch (action) {
        case Canvas.UP:
            moveUp();
            return;
        case Canvas.DOWN:
            moveDown();
            return;
        case Canvas.LEFT:
            handleLeft();
            return;
        case Canvas.RIGHT:
            handleRight();
            return;
        case Canvas.FIRE:
            selectCurrent();
            return;
        default:
            break;
        }
        if (key == Canvas.KEY_STAR) {
            onShowSelected();
        } else if (key == Canvas.KEY_POUND) {
            onPound();
        } else {
            handleKey(key);
        }
    }

    /** Keys while the command menu is open: move, open, back, choose, close. */
    private void handleMenuKey(int key) {
        // The right soft key first leaves a submenu, and only closes the menu at the top level.
        if (isRightSoft(key)) {
            if (commandMenu.inSubMenu) {
                commandMenu.goBack();
            } else {
                closeCommandMenu();
            }
            return;
        }
        int action = 0;
        if (key < 0) {
            try {
                action = getGameAction(key);
            } catch (Exception e) {
            }
        }
        if (isLeftSoft(key) || action == Canvas.FIRE) {
            // The menu stays open when selectCurrent returns false.
            if (commandMenu.selectCurrent()) {
                closeCommandMenu();
            }
        } else if (action == Canvas.UP) {
            commandMenu.moveUp();
        } else if (action == Canvas.DOWN) {
            commandMenu.moveDown();
        } else if (action == Canvas.LEFT) {
            commandMenu.goBack();
        } else if (action == Canvas.RIGHT) {
            commandMenu.openSelected();
        } else if (commandMenu.handleKey(key)) {
            closeCommandMenu();
        }
    }

    public void openCommandMenu() {
        // Menu choices go to the same listener fire uses: itemListener, else listener.
        commandMenu.listener = itemListener != null ? itemListener : listener;
        commandMenu.reset();
        commandMenu.updateGeometry();
        // The flags are raised only after the menu is reset and measured, so the first overlay
        // paints it ready.
        setMenuFlags(true);
        needsRepaint = true;
    }

    public void closeCommandMenu() {
        setMenuFlags(false);
        commandMenu.reset();
        needsRepaint = true;
    }

    /** Up: the screens name it previousItem, pageUp, scrollUp or selectPrevious. */
    public void moveUp() {
        // All four hooks run in turn and all are empty here. A screen overrides the one it uses;
        // overriding two would move twice per key.
        previousItem();
        pageUp();
        scrollUp();
        selectPrevious();
    }

    /** Down: nextItem, pageDown or scrollDown. */
    public void moveDown() {
        nextItem();
        pageDown();
        scrollDown();
    }

    public void previousItem() {
    }

    public void pageUp() {
    }

    public void scrollUp() {
    }

    public void selectPrevious() {
    }

    public void nextItem() {
    }

    public void pageDown() {
    }

    public void scrollDown() {
    }

    /** Left inside the screen (grids step back a cell). */
    public void moveBackward() {
    }

    /** Right inside the screen. */
    public void moveForward() {
    }

    /** Left switches the arrow bar to the previous service tab. */
    public void handleLeft() {
        // The bar switches tabs before the owner reads the key, so Messenger.handleKey sees the
        // new selection. moveBackward still runs afterwards.
        if (arrowBar != null) {
            arrowBar.selectPrevious();
            if (resources != null) {
                resources.handleKey(lastKeyCode);
            }
        }
        moveBackward();
    }

    /** Right switches the arrow bar to the next service tab. */
    public void handleRight() {
        if (arrowBar != null) {
            arrowBar.selectNext();
            if (resources != null) {
                resources.handleKey(lastKeyCode);
            }
        }
        moveForward();
    }

    /** The select key. */
    public void selectCurrent() {
        select();
    }

    /** Sends the select command to listener. */
    public void select() {
        if (activeCommand != null && listener != null) {
            listener.onCommand(activeCommand, this);
        }
    }

    public void onShowSelected() {
    }

    public void onPound() {
    }

    public boolean handleKey(int key) {
        return false;
    }

    /** Any key was released. */
    public void release() {
    }

    public void softLeft() {
        confirm();
    }

    public void softRight() {
        cancel();
    }

    /** The left soft key command. */
    public void confirm() {
        fire(leftCommand);
    }

    /** The right soft key command. */
    public void cancel() {
        fire(rightCommand);
    }

    /** The menu command opens the command menu; other commands go to itemListener. */
    private void fire(Command c) {
        if (c == null) {
            return;
        }
        ItemListener l = itemListener != null ? itemListener : listener;
        // The menu command is recognised by identity, not by label. The listener runs first so the
        // controller can fill the menu before it opens.
        if (c == Resources.menuCommand) {
            // The controller first fills the menu for this screen (AppContext2.handleAction).
            if (l != null) {
                l.onCommand(c, this);
            }
            openCommandMenu();
            return;
        }
        if (l != null) {
            l.onCommand(c, this);
        }
    }

    // ---- commands --------------------------------------------------------------------------

    /** Left soft key command and the listener for both soft keys. */
    public void addItem(ItemListener l, Command c) {
        itemListener = l;
        leftCommand = c;
    }

    /** Right soft key command and the listener for both soft keys. */
    public void setItem(ItemListener l, Command c) {
        itemListener = l;
        rightCommand = c;
    }

    /** The select key command and its listener; null leaves the select key without one. */
    public void setCommand(ItemListener l, Command c) {
        listener = l;
        activeCommand = c;
    }

    public void setListenerCommand(ItemListener l, Command c) {
        setCommand(l, c);
    }

    public void setCommandListener(ItemListener l, Command c) {
        setCommand(l, c);
    }

    public void applyCommands(ItemListener l, Command c) {
        setCommand(l, c);
    }

    public void setDefaultCommand(Command c) {
        specialCommand = c;
    }

    /** Puts the command on the left soft key. */
    public void addCommand(Command c) {
        addCommandAt(c, 0);
    }

    /** Position 0 is the left soft key, 1 the right one. */
    public void addCommandAt(Command c, int position) {
        // Any position other than 0 goes to the right soft key.
        if (position == 0) {
            leftCommand = c;
        } else {
            rightCommand = c;
        }
        needsRepaint = true;
    }

    public void addCommand(Command c, int position) {
        addCommandAt(c, position);
    }

    /** Labels the commands and puts them on the soft keys, left first. */
    public void setCommands(MenuCommand[] commands, String[] labels) {
        // At most two commands are used. Missing labels leave a command's own label in place.
        for (int i = 0; commands != null && i < commands.length && i < 2; i++) {
            if (labels != null && i < labels.length) {
                commands[i].setLabel(labels[i]);
            }
            addCommandAt(commands[i], i);
        }
    }

    public void removeCommand(Command c) {
        // A command placed on both keys is removed from both.
        if (leftCommand == c) {
            leftCommand = null;
        }
        if (rightCommand == c) {
            rightCommand = null;
        }
        needsRepaint = true;
    }

    /** The icon shown in the title bar. */
    public void addImage(Image image) {
        headerImage = image;
    }

    public void setOwner(ArrowBar bar, Messenger owner) {
        arrowBar = bar;
        resources = owner;
    }

    public void setArrowBar(ArrowBar bar, Messenger owner) {
        setOwner(bar, owner);
    }

    /** Moves the screen's content to start at y. */
    public void setTop(int y) {
        topOffset = y;
        needsRepaint = true;
    }

    public void setTitleAndIcons(Image image, String title, Image icon) {
        headerImage = image;
        headerText = title;
        titleImage = icon;
    }

    /** The content is taller than the view, so it scrolls. */
    public boolean hasScrollbar() {
        return totalHeight > maxVisibleHeight;
    }

    public void drawBackground(Graphics g, int color) {
        fillBackground(g, color);
    }

    public boolean getMirrorFlag() {
        return mirrored;
    }

    public int getSelectedIndexValue() {
        return selectedIndex;
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** The select key command and its listener (setCommand). */
    public void setListener(ItemListener l, Command c) {
        setCommand(l, c);
    }

    /** Same as setCommand. */
    public void setCommandHandler(ItemListener l, Command c) {
        setCommand(l, c);
    }

    /** Same as setCommand. */
    public void complete(ItemListener l, Command c) {
        setCommand(l, c);
    }

    /** Same as addCommandAt. */
    public void setCommand(Command c, int position) {
        addCommandAt(c, position);
    }

    /** The select key command with a new label (a MenuCommand keeps the label). */
    public void setCommand(Command c, String label) {
        // Only a MenuCommand takes the new label; any other command keeps its own.
        if (c instanceof MenuCommand) {
            ((MenuCommand) c).setLabel(label);
        }
        activeCommand = c;
    }

    /** Both soft keys at once: left, then right. */
    public void addCommands(Command left, Command right) {
        addCommandAt(left, 0);
        addCommandAt(right, 1);
    }

    public void setLeftCommand(Command c) {
        addCommandAt(c, 0);
    }

    public void setRightCommand(Command c) {
        addCommandAt(c, 1);
    }

    /** The left soft key command (the menu key side). */
    public void setMenuCommand(Command c) {
        addCommandAt(c, 0);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** The title bar image (setBackgroundImage). */
    public void setHeader(Image image) {
        setBackgroundImage(image);
    }

    /** The title bar image and text (setImageAndText). */
    public void setHeader(Image image, String title) {
        setImageAndText(image, title);
    }

    /** Title bar image, text and second icon (setTitleAndIcons). */
    public void setHeader(Image image, String title, Image icon) {
        setTitleAndIcons(image, title, icon);
    }

    public void setImageAndText(Image image, String title) {
        setBackgroundTitled(image, title);
    }

    /** Same as setImageAndText. */
    public void setTitle(Image image, String title) {
        setImageAndText(image, title);
    }

    /** Same as setHeader(Image). */
    public void setTitle(Image image) {
        setHeader(image);
    }

    /** Same as setHeader(Image). */
    public void setIcon(Image image) {
        setHeader(image);
    }

    public void setColors(int[] colors) {
        // colors and palette refer to the same array.
        this.colors = colors;
        this.palette = colors;
    }

    /** Same as setColors(int[]). */
    public void setPalette(int[] colors) {
        setColors(colors);
    }

    // ---- second names the UI screens use (added by UI-screens) ---------------------------------

    /** The canvas width under the name Resources uses for it (getScreenWidth). */
    public static int getScreenState() {
        return getScreenWidth();
    }

    /** The canvas height under the name Resources uses for it (getScreenHeight). */
    public static int getPreviousState() {
        return getScreenHeight();
    }

    /** Lays the screen out again (refresh); the flag is not needed here. */
    public void refresh(boolean full) {
        refresh();
    }


    /** Highest first visible row the controller lets the list scroll to. */
    public int scrollLimit;
}
