/*
 * A popup grid for picking one character to type: its first row holds recently used characters and
 * the rest comes from the localized SYMBOL_ARRAY string. Both arrays are static, so the recent row
 * carries over from one instance to the next. Cursor moves skip blank cells. Choosing a cell moves
 * the character to the front of the recent row, inserts it into the owning ItemMenuScreen's
 * selected InputField and pops the screen, while Back only pops. setSize regrids and raises the
 * static dirty flag so the next paint redraws textArea once.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class TextInputScreen extends GridPickerCanvas implements ItemListener {

    public TextInputScreen(ItemMenuScreen flags) {
        super(101);
        this.owner = flags;
        BaseCanvas.active = true;
        this.needsRedraw = true;
        this.initPalette();
        this.clearImages();
        // The 5 and 7 fallbacks apply after clearImages has already built the grid from columns2
        // and rows2, so they only take effect in later setSize calls.
        if (columns2 < 1) {
            columns2 = 5;
        }

        if (rows2 < 1) {
            rows2 = 7;
        }

    }

    private void initPalette() {
        // Resource integers 235 and 256 (default 10) give the popup's size as percentages of the
        // screen: on a 240-pixel width, 10 gives 24 pixels and originX 108. The popup is centered,
        // with its bottom 8 pixels above the bottom bar.
        int wPercent = App.resources.getInt(235, 10);
        int hPercent = App.resources.getInt(256, 10);
        this.width = Resources.getScreenState() * wPercent / 100;
        this.height = Resources.getPreviousState() * hPercent / 100;
        this.preferredWidth = this.width;
        this.preferredHeight = this.height;
        this.originX = (Resources.getScreenState() - this.width) / 2;
        this.originY = Resources.getPreviousState() - BaseCanvas.bottomBarHeight - this.height - 8;
        this.labelFont = Resources.plainFont;
    }

    public final void refresh() {
        // Resources.counter is restored from this screen's sessionCounter before the screen is
        // resized to full size.
        Resources.counter = this.sessionCounter;
        this.setSize(Resources.getScreenState(), Resources.getPreviousState());
    }

    public final void setSize(int w, int h) {
        super.setSize(w, h);
        this.setGrid(columns2, rows2);
        // The flag is static, so any instance's resize makes the next paint redraw textArea.
        dirty = true;
        if (this.textArea != null) {
            this.textArea.setSize(w, h);
        }

    }

    public final void onHide() {
        BaseCanvas.active = false;
    }

    // Blank cells are skipped when moving the cursor.
    public final void pageUp() {
        super.pageUp();
        // Each call recurses until the cursor lands on a non-blank cell.
        if (this.isCurrentBlank()) {
            this.pageUp();
        }

    }

    public final void pageDown() {
        super.pageDown();
        if (this.isCurrentBlank()) {
            this.pageDown();
        }

    }

    public final void moveForward() {
        super.moveForward();
        if (this.isCurrentBlank()) {
            this.moveForward();
        }

    }

    public final void moveBackward() {
        super.moveBackward();
        if (this.isCurrentBlank()) {
            this.moveBackward();
        }

    }

    private boolean isCurrentBlank() {
        String text;
        // A cell index past the labels counts as filled; trimming makes the spaces of an unused
        // recent slot count as blank.
        return this.visibleIndices[this.selectedIndex] < this.cellLabels.size()
                && Utils.isEmpty(
                        (text = (String) this.cellLabels
                                .elementAt(this.visibleIndices[this.selectedIndex]))
                                .trim());
    }

    private void clearImages() {
        this.appManager = App.getInstance();
        this.menuHandler = this.appManager.navigator;
        int columns = columns2;
        int rows = rows2;
        this.setGrid(columns, rows);
        // Symbols are read once and shared by later instances.
        if (symbols == null) {
            symbols = toCharArray(App.resources.getLocalizedFromKeys("SYMBOL_ARRAY"));
        }

        // The first row holds recently used characters, initially blank.
        boolean allSpace = true;
        int i;
        if (letters != null) {
            for (i = 0; i < letters.length; ++i) {
                if (letters[i] != ' ') {
                    allSpace = false;
                    break;
                }
            }

            // When the recent row is all blank the cursor starts on the first symbol, index
            // letters.length; otherwise it keeps its position.
            if (allSpace) {
                this.selectedIndex = letters.length;
            }
        } else {
            letters = new char[columns2];

            for (i = 0; i < letters.length; ++i) {
                letters[i] = ' ';
            }

            this.selectedIndex = letters.length;
        }

        letterCount = letters.length;
        // Recent cells come first, then symbols: 5 columns and 30 symbols make 35 cells, with
        // symbol k at cell 5 + k.
        int total = letterCount + symbols.length;

        for (int cell = 0; cell < total; ++cell) {
            char[] source;
            int position;
            if (cell < letterCount) {
                source = letters;
                position = cell;
            } else {
                source = symbols;
                position = cell - letterCount;
            }

            char c = source[position];
            String label = String.valueOf(c);
            this.addCell(label, null);
        }

        if (!this.scrollable) {
            BaseCanvas.scrollStep = 0;
        }

        this.reset(columns, rows);
        this.addCommand(Resources.backCommand, 1);
        this.setCommandListener(this, Resources.selectCommand);
        this.setBackgroundImage(App.resources.loadImage("/im_header"));
        BaseCanvas.setScrollArrows(App.resources.loadImage("/downarrow"),
                App.resources.loadImage("/uparrow"));
        this.itemListener = this;
        this.showScrollBar = true;
        this.barSegments = letterCount;
    }

    private static char[] toCharArray(String string) {
        char[] result = new char[string.length()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = string.charAt(i);
        }

        return result;
    }

    public final void paint(Graphics g) {
        if (this.textArea != null && dirty) {
            this.textArea.paint(g);
            this.textArea.paintOverlay(g);
            dirty = false;
        }

        super.paintContent(g);
    }

    public final void onCommand(Command cmd, Object target) {
        if (cmd == Resources.selectCommand) {
            // Cells below letterCount are recent-row characters; the rest map to symbols at the
            // index minus letterCount.
            char[] letterArray = getSelectedIndex() < letterCount ? letters
                    : symbols;
            int position = getSelectedIndex() < letterCount ? getSelectedIndex()
                    : getSelectedIndex() - letterCount;
            char selectedChar = letterArray[position];
            int found;
            // Move the chosen character to the front of the recently used row.
            if (letters[0] != selectedChar) {
                found = 0;

                // Scans from the end, so the last occurrence is found. A miss leaves found at 0
                // and the whole row shifts, dropping its last character: "abcde" with 'x' becomes
                // "xabcd", while 'c' shifts only up to its old cell, giving "cabde".
                for (int i = letterCount - 1; i >= 0; --i) {
                    if (letters[i] == selectedChar) {
                        found = i;
                        break;
                    }
                }

                int end = letterCount;
                if (found > 0) {
                    end = found + 1;
                }

                for (int i = end; i > 0; --i) {
                    char[] row;
                    int index;
                    char value;
                    if (i > 1) {
                        row = letters;
                        index = i - 1;
                        value = letters[i - 2];
                    } else {
                        row = letters;
                        index = 0;
                        value = selectedChar;
                    }

                    row[index] = value;
                }
            }

            // The owner must be an ItemMenuScreen whose selected item is an InputField.
            InputField input;
            (input = (InputField) ((ItemMenuScreen) this.owner).selectedItem)
                    .insertText(String.valueOf(selectedChar));
            this.menuHandler.popScreen();
            BaseCanvas.active = false;
        } else {
            BaseCanvas.active = false;
            this.menuHandler.popScreen();
        }

    }

    BaseCanvas owner;
    private App appManager;
    private AppContext menuHandler;
    /**
     * Static recent-characters row, one cell per column, shared across instances.
     */
    private static char[] letters;
    private static char[] symbols;
    public static int letterCount;
    /**
     * Read once at class load from resource 335 (default 10); the constructor replaces values
     * below 1.
     */
    public static int columns2 = App.resources.getInt(335, 10);
    public static int rows2 = App.resources.getInt(334, 10);
    public static boolean dirty = false;
    public BaseCanvas textArea;
}
