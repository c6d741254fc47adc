/*
 * Lays out appended entries (a label, an optional image decoded from bytes, an optional payload
 * object and an optional resource key) as a page of columns × rows cells. It draws that page
 * starting at scrollOffset and moves a selection through it on key presses. Entries go into
 * parallel Vectors in insertion order, and setCellMask or initCells then builds visibleIndices,
 * which maps each visible position to an entry. selectedIndex, scrollOffset and the drawing loop
 * count visible positions, and getSelectedIndex maps back to entry order. setGrid derives the cell
 * sizes from the screen, the bars, the header, the padding and the title row, so it is re-run
 * after anything that changes them. setPhoto switches to a mode where one picture is cut into the
 * grid with a cursor frame over it, and with a subMenu set, moving down from the bottom row moves
 * focus to a title button under the grid.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives fields inherited from BaseCanvas (selectedIndex, palette, topOffset, originX/originY,
 * contentWidth, scrollLength, scrollPosition, needsRedraw) from its own layout and navigation.
 */
public class GridPickerCanvas extends BaseCanvas
{
    /**
     * The four pads are pixel values that setPadding computes as percentages of the inner area;
     * setGrid subtracts them when it sizes the cells.
     */
    private int topPad;
    private int bottomPad;
    private int leftPad;
    private int rightPad;
    private int innerWidth;
    private int innerHeight;
    /**
     * Gap between neighbouring cells and around the outer cells. setPhoto overwrites it, and
     * setMenu adds it to the title height.
     */
    private int cellSpacing;
    /**
     * Indexed by entry order, not by visible position, so drawCells looks cells up through
     * visibleIndices. A null element marks an entry added without image bytes.
     */
    private Vector cellImages;
    private Vector cellObjects;
    /**
     * Resource keys that loadImages uses, in order, to rebuild cellImages after onHide has emptied
     * it.
     */
    private Vector cellKeys;
    public Vector cellLabels;
    /**
     * When non-null the canvas is in photo mode: drawCells paints this picture and a cursor
     * instead of the cells.
     */
    private Image bgImage;
    private int bgOffsetX;
    private int bgOffsetY;
    private int labelColorSelected;
    private int labelColorNormal;
    /**
     * focusRenderer frames each cell (or its image box in checkbox mode); cellRenderer frames the
     * whole grid in paintFrame.
     */
    private BorderPanel focusRenderer;
    private BorderPanel cellRenderer;
    public boolean showFrame;
    public Image overlayImage;
    public boolean showScrollBar;
    /**
     * drawScrollBar draws a wide outline at the first barSegments visible positions, spanning that
     * many cells.
     */
    public int barSegments;
    private Image checkedImage;
    private Image uncheckedImage;
    private int checkboxMargin;
    /**
     * Taken from the most recently added image plus 2 × cellSpacing. drawCells uses them to size
     * and centre the frame, and drawTitle uses them to place the title button.
     */
    private int checkboxHeight;
    private int checkboxWidth;
    /**
     * setPhoto resets this to 0, and the photo drawing subtracts it from the width.
     */
    private int sideGap;
    public int style;
    /**
     * When true, moving past the first or last cell leaves the selection in place instead of
     * passing the index to the modulo helpers.
     */
    private boolean clampAtEnds;
    private int lastLoaded;
    /**
     * columns × rows, the number of cells drawn at most per page.
     */
    private int pageSize;
    /**
     * Number of visible positions before the first drawn cell. updateScroll only ever assigns 0 or
     * a multiple of columns, so a page always starts at a row boundary.
     */
    private int scrollOffset;
    /**
     * Count of entries added. In photo mode setPhoto sets it to columns × rows instead.
     */
    private int totalCells;
    /**
     * Set by addCell once there are more entries than pageSize. It takes effect on the layout only
     * at the next setGrid, which then subtracts the scroll bar width.
     */
    public boolean scrollable;
    /**
     * Sized by setCheckedCount. It must cover every index the checkbox code passes: the visible
     * position in drawCells, selectedIndex in selectCurrent, and the entry index in toggleCurrent.
     */
    public boolean[] checkStates;
    public boolean checkable;
    public boolean showCheckAlt;
    /**
     * True while focus sits on the subMenu title button rather than on a cell. While it is set,
     * moveBackward and moveForward do nothing and drawFocus highlights no cell.
     */
    public boolean expanded;
    private MenuCommand subMenu;
    private int columns;
    private int rows;
    public Image headerImage;
    public int headerHeight;
    private int cellWidth;
    private int cellHeight;
    /**
     * The selection before the last move. pageUp restores it when focus leaves the title button.
     */
    private int previousIndex;
    /**
     * Number of zero entries in cellMask; totalCells - skippedCount is the visible cell count that
     * navigation wraps and clamps against.
     */
    private int skippedCount;
    public Font labelFont;
    public byte[] cellMask;
    /**
     * Visible position → entry index. Without a mask, drawCells fills it with the identity
     * mapping.
     */
    public byte[] visibleIndices;
    public int width;
    public int height;
    /**
     * Photo mode only: how many whole cell rows of the picture fit the inner height.
     */
    private int visibleRows;
    private String title;
    private int titleWidth;
    private int titleHeight;
    
    /**
     * The 2 × 2 grid set here is a placeholder until the caller's own setGrid, initCells or
     * updateLayout. setGrid runs before cellLabels exists, which works because it never touches
     * the labels.
     */
    public GridPickerCanvas(final int n) {
        super(n);
        this.innerWidth = 0;
        this.innerHeight = 0;
        this.cellSpacing = 2;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.labelColorSelected = App.resources.getInt("FCUSLY", 16);
        this.labelColorNormal = App.resources.getInt("FCUSDY", 16);
        this.showFrame = true;
        this.overlayImage = null;
        this.showScrollBar = false;
        this.barSegments = 5;
        this.checkedImage = null;
        this.uncheckedImage = null;
        this.checkboxMargin = 4;
        this.checkboxHeight = 0;
        this.checkboxWidth = 0;
        this.sideGap = 0;
        this.pageSize = 0;
        this.scrollOffset = 0;
        this.totalCells = 0;
        this.scrollable = false;
        this.checkable = false;
        this.showCheckAlt = false;
        this.expanded = false;
        this.headerImage = null;
        this.headerHeight = 0;
        this.previousIndex = 0;
        this.skippedCount = 0;
        this.labelFont = BaseCanvas.defaultFont;
        this.width = 0;
        this.height = 0;
        this.visibleRows = 0;
        this.title = "";
        this.titleWidth = 0;
        this.titleHeight = 0;
        this.cellImages = new Vector();
        // The columns and rows fields are assigned inside the argument list, so setGrid sees them
        // already set even though it sets them again.
        this.setGrid(this.columns = 2, this.rows = 2);
        BaseCanvas.background = Splash.getInstance();
        this.cellLabels = new Vector();
        this.initPalette();
        (this.focusRenderer = new BorderPanel(this.labelColorSelected, this.labelColorNormal, 0, true, false)).setBorder(true, 5, 10987431);
        // Both colours of the outer frame are the selected label colour.
        this.cellRenderer = new BorderPanel(this.labelColorSelected, this.labelColorSelected, 0, true, false);
        this.checkedImage = App.resources.getImage("/chkbox-sel");
        this.uncheckedImage = App.resources.getImage("/chkbox");
    }
    
    /**
     * Worked example, not full screen, not scrollable, spacing 2, no pads: width 240 and 3 columns
     * give cellWidth (240 - 8)/3 = 77. Height 320 with topOffset 20, bottomBarHeight 30, no header
     * and no title row gives innerHeight 270, so 3 rows give cellHeight (270 - 8)/3 = 87.
     */
    public final void setGrid(final int columns, final int rows) {
        // In full screen the size comes from setSize instead, and is then narrowed below to a
        // whole number of cells.
        if (!fullScreen) {
            this.width = BaseCanvas.getScreenWidth();
            this.height = BaseCanvas.getScreenHeight();
        }
        // A zero column or row count would divide by zero in the cell size math, so both fall back
        // to 2 by 2. pageSize uses the counts after that fallback.
        if (0 == (this.columns = columns) || 0 == (this.rows = rows)) {
            final int n = 2;
            this.columns = n;
            this.rows = n;
        }
        this.pageSize = this.columns * this.rows;
        int scrollbarWidth;
        if (this.scrollable) {
            scrollbarWidth = BaseCanvas.scrollBarWidth;
        }
        else {
            scrollbarWidth = 0;
        }
        this.innerWidth = this.width - scrollbarWidth;
        this.cellWidth = (this.innerWidth - this.cellSpacing * (this.columns + 1) - this.leftPad - this.rightPad) / this.columns;
        // Vertical space taken by the top offset, the bottom bar and the header; full screen
        // ignores all three.
        int n2 = this.topOffset + BaseCanvas.bottomBarHeight + this.headerHeight;
        int n3;
        // A title row is reserved only for the checkbox styles, even when a subMenu title is
        // drawn.
        if (this.checkable || this.showCheckAlt) {
            n3 = this.titleHeight;
        }
        else {
            n3 = 0;
        }
        if (fullScreen) {
            n2 = 0;
        }
        final int n4 = 0;
        this.innerHeight = this.height - n2 - n3 - n4;
        this.cellHeight = (this.innerHeight - this.cellSpacing * (this.rows + 1) - this.topPad - this.bottomPad) / this.rows;
        if (fullScreen) {
            // Shrinks the box to exactly columns × (cellWidth + cellSpacing), plus the scroll bar
            // and 1 pixel, then centres it horizontally. Example: 3 × 79 + 1 = 238 on a 240 screen
            // gives originX 1.
            this.width = this.columns * (this.cellWidth + this.cellSpacing) + scrollbarWidth + 1;
            this.contentWidth = this.width;
            this.originX = (BaseCanvas.getScreenWidth() - this.width) / 2;
        }
        // Created only on the first call; later calls keep the entries already added.
        if (this.cellObjects == null) {
            this.cellObjects = new Vector(this.pageSize, 1);
        }
    }
    
    private void initPalette() {
        // Holds 26 colours, some read from resources and some fixed RGB values. This class reads
        // index 20 (focus fill), 22 (frame), 23 (photo cursor), 24 (cell colour) and 25 (labels).
        this.palette = new int[] { App.resources.getColor(97), 16777215, App.resources.getColor(91), 16777215, 0, App.resources.getColor(93), 0, App.resources.getColor(86), App.resources.getColor(88), App.resources.getColor(217), App.resources.getColor(92), 16777215, App.resources.getColor(90), 16777215, 13421772, 12303291, 16777215, App.resources.getColor(99), App.resources.getColor(100), App.resources.getColor(87), App.resources.getColor(87), App.resources.getColor(89), 16777215, 0, 16777215, 0 };
    }
    
    public final void setPalette(final int[] palette) {
        // A replacement array must still have at least 26 entries, since indices up to 25 are read
        // and written.
        this.palette = palette;
    }
    
    public final void setTopOffset(final int topOffset) {
        this.topOffset = topOffset;
        // The top offset feeds the cell height, so the layout is worked out again.
        this.setGrid(this.columns, this.rows);
    }
    
    public final void setBackgroundImage(final Image image) {
        // The cell sizes are recomputed after the base class has taken the image.
        super.setBackgroundImage(image);
        this.setGrid(this.columns, this.rows);
    }
    
    public final void setBackgroundTitled(final Image image, final String s) {
        super.setBackgroundTitled(image, s);
        this.setGrid(this.columns, this.rows);
    }
    
    /**
     * The arguments are percentages of the current inner width and height (left, right, top,
     * bottom). Example: innerWidth 240 and left 5 give leftPad 12. Call it after setGrid has set
     * the inner size; the cell sizes only pick the pads up on the next setGrid.
     */
    public final void setPadding(final int n, final int n2, final int n3, final int n4) {
        this.leftPad = this.innerWidth * n / 100;
        this.rightPad = this.innerWidth * n2 / 100;
        this.topPad = this.innerHeight * n3 / 100;
        this.bottomPad = this.innerHeight * n4 / 100;
    }
    
    /**
     * Order of arguments: photo cursor colour, frame colour, cell colour, label colour.
     */
    public final void setAccentColors(final int n, final int n2, final int n3, final int n4) {
        this.palette[23] = n;
        this.palette[22] = n2;
        this.palette[24] = n3;
        this.palette[25] = n4;
    }
    
    public void setSize(final int n, final int n2) {
        super.setSize(n, n2);
        if (fullScreen) {
            // Two resource numbers read in base 10 give the box width and height as percentages of
            // the screen.
            final int int1 = App.resources.getIntWithRadix(235, 10);
            final int int2 = App.resources.getIntWithRadix(256, 10);
            final GridPickerCanvas gridPickerCanvas = this;
            // Example: a 240-wide screen at 90 gives width 216, and the line below centres it at
            // originX 12.
            final int n3 = BaseCanvas.getScreenWidth() * int1 / 100;
            this.width = n3;
            gridPickerCanvas.width = n3;
            final GridPickerCanvas gridPickerCanvas2 = this;
            final int n4 = BaseCanvas.getScreenHeight() * int2 / 100;
            this.height = n4;
            gridPickerCanvas2.height = n4;
            this.contentWidth = this.width;
            this.contentHeight = this.height;
            this.originX = (BaseCanvas.getScreenWidth() - this.width) / 2;
            // Sits the box 8 pixels above the bottom bar.
            this.originY = BaseCanvas.getScreenHeight() - BaseCanvas.bottomBarHeight - this.height - 8;
        }
        else {
            this.width = n;
            this.height = n2;
        }
        // Photo mode lays out again for the new size; its cell spacing becomes 0.
        if (null != this.bgImage) {
            this.setPhoto(this.bgImage, 0);
        }
    }
    
    /**
     * Leaves cellMask, visibleIndices and checkStates as they are; clearLayout resets the mask
     * arrays. Clearing bgImage also leaves photo mode.
     */
    public final void clearAll() {
        this.totalCells = 0;
        if (this.cellLabels != null) {
            this.cellLabels.removeAllElements();
        }
        if (this.cellImages != null) {
            this.cellImages.removeAllElements();
        }
        if (this.cellObjects != null) {
            this.cellObjects.removeAllElements();
        }
        if (this.cellKeys != null) {
            this.cellKeys.removeAllElements();
        }
        super.needsRedraw = false;
        this.previousIndex = 0;
        this.selectedIndex = 0;
        this.bgImage = null;
    }
    
    public void paintContent(final Graphics graphics) {
        // Runs first so the scroll bar drawn below reads scroll values that match the current
        // selection.
        this.updateScrollOffset();
        // Both branches draw the same thing; only this one also clears needsRedraw.
        if (super.needsRedraw && BaseCanvas.lastItem == null) {
            this.drawCells(graphics);
            if (this.scrollable) {
                this.drawScrollIndicator(graphics);
            }
            super.needsRedraw = false;
        }
        else {
            this.drawCells(graphics);
            if (this.scrollable) {
                this.drawScrollIndicator(graphics);
            }
        }
        if (this.headerImage != null) {
            // Anchor 40 is BOTTOM|RIGHT, so the header's bottom-right corner sits at the right
            // edge just above the bottom bar.
            graphics.drawImage(this.headerImage, this.width, this.height - BaseCanvas.bottomBarHeight, 40);
        }
        // Drawn last, so the title button lies over everything else.
        this.drawTitle(graphics);
    }
    
    /**
     * Draws nothing unless a subMenu is set.
     */
    private void drawTitle(final Graphics graphics) {
        if (this.subMenu != null) {
            // The button is never narrower than the base class's minimum label width.
            if (this.titleWidth < this.minLabelWidth) {
                this.titleWidth = this.minLabelWidth;
            }
            final int n = this.width - this.titleWidth >> 1;
            final int topOffset = this.topOffset;
            final int topPad = this.topPad;
            final int n2 = this.rows * (this.cellHeight + this.cellSpacing);
            final int cellHeight = this.cellHeight;
            final int checkboxHeight = this.checkboxHeight;
            final int n3 = cellHeight - checkboxHeight >> 1;
            // Bottom of the grid, pulled up by half the gap between the cell and its image box.
            // Example: topOffset 20, 3 rows with cellHeight 87 and spacing 2 give 20 + 267 = 287;
            // cellHeight 87 and box 47 subtract 20, giving 267.
            final int n4 = topOffset + topPad + n2 - n3;
            // centered between the bottom of the grid and the bottom bar
            final int n5 = n4 + (this.height - BaseCanvas.bottomBarHeight - n4 - 0 >> 1) - (this.titleHeight >> 1);
            final int n6 = 0;
            final int color = App.resources.getColor(166);
            // Clipped from the button's top to the bottom of the box, so it cannot paint over the
            // grid.
            graphics.setClip(0, n5, this.width, this.height - n5);
            // expanded tells drawSelection whether the button currently holds the focus.
            this.drawSelection(graphics, n, n5, this.titleWidth, this.titleHeight, this.title, this.expanded, color);
        }
    }
    
    /**
     * The picture decides the cell size: width / columns by height / rows, and all columns × rows
     * cells become selectable. Example: a 200 × 400 picture, 2 columns, 4 rows and spacing 0 give
     * 100 × 100 cells. With height 320, topOffset 20, bottom bar 30 and no header, innerHeight is
     * 270, so visibleRows is 2. The picture needs at least rows pixels of height, since
     * visibleRows divides by cellHeight.
     */
    public final void setPhoto(final Image bgImage, final int cellSpacing) {
        this.cellSpacing = cellSpacing;
        this.bgImage = bgImage;
        this.innerHeight = this.height - this.topOffset - BaseCanvas.bottomBarHeight - this.headerHeight - (this.rows + 1) * this.cellSpacing;
        this.cellWidth = this.bgImage.getWidth() / this.columns;
        this.cellHeight = this.bgImage.getHeight() / this.rows;
        this.totalCells = this.columns * this.rows;
        this.scrollLength = this.cellHeight * this.rows;
        this.visibleRows = this.innerHeight / this.cellHeight;
        this.scrollPosition = 0;
        this.sideGap = 0;
        this.bgOffsetX = (this.width - this.bgImage.getWidth() - this.sideGap) / 2;
        // A picture taller than the inner area is aligned to the window of whole visible rows. In
        // the example that is (270 - 200)/2 + 0 + 20 = 55. A shorter picture is simply centred
        // vertically.
        if (this.bgImage.getHeight() >= this.innerHeight) {
            this.bgOffsetY = (this.innerHeight - this.visibleRows * this.cellHeight) / 2 + this.cellSpacing + this.topOffset;
        }
        else {
            this.bgOffsetY = this.topOffset + (this.innerHeight - this.bgImage.getHeight()) / 2;
        }
    }
    
    /**
     * Places a two-pixel frame over the selected cell of the picture.
     */
    private void drawCursor(final Graphics graphics) {
        final int n = this.cellSpacing;
        final int n2 = this.bgOffsetX + this.cellX(this.selectedIndex);
        int n3 = this.bgOffsetY + this.cellY(this.selectedIndex);
        // drawBackground scrolls the picture so that a selected row below the window shows in the
        // last visible row, so the cursor is pinned to that row to match.
        if (n3 - this.bgOffsetY > (this.visibleRows - 1) * this.cellHeight) {
            n3 = this.bgOffsetY + (this.visibleRows - 1) * this.cellHeight;
        }
        graphics.setColor(this.palette[23]);
        graphics.drawRect(n2, n3, this.cellWidth + n - 1, this.cellHeight + n - 1);
        graphics.drawRect(n2 + 1, n3 + 1, this.cellWidth + n - 1, this.cellHeight + n - 1);
    }
    
    /**
     * Recomputes the same inner height as setPhoto.
     */
    private void drawBackground(final Graphics graphics) {
        final int n = this.height - this.topOffset - BaseCanvas.bottomBarHeight - this.headerHeight - (this.rows + 1) * this.cellSpacing;
        if (this.bgImage.getHeight() > n) {
            int imageY = (n - this.visibleRows * this.cellHeight) / 2 + this.cellSpacing + this.topOffset;
            // 1-based row of the selection.
            final int n2 = this.selectedIndex / this.columns + 1;
            graphics.setClip(0, imageY, this.width - this.sideGap, this.visibleRows * this.cellHeight);
            // Reduces to row ≥ visibleRows. Example: visibleRows 2 and selection in 1-based row 3
            // shift the picture up 100 pixels, so that row shows as the second visible row.
            if (n2 * this.cellHeight + this.cellHeight > this.visibleRows * this.cellHeight) {
                imageY -= (n2 - this.visibleRows) * this.cellHeight;
            }
            // Anchor 17 is TOP|HCENTER, so the picture is centred horizontally.
            graphics.drawImage(this.bgImage, (this.width - this.sideGap) / 2, imageY, 17);
            graphics.setClip(0, 0, this.width, this.height);
        }
        else {
            graphics.drawImage(this.bgImage, (this.width - this.sideGap) / 2, this.topOffset + (n - this.bgImage.getHeight()) / 2, 17);
        }
    }
    
    /**
     * Chooses one of three modes: the photo, an empty-state message when no entries exist, or the
     * page of cells.
     */
    private void drawCells(final Graphics graphics) {
        this.paintFrame(graphics, this.palette[22]);
        if (!fullScreen) {
            this.drawBaseBackground(graphics);
        }
        if (null != this.bgImage) {
            this.drawBackground(graphics);
            this.drawCursor(graphics);
        }
        else if (this.totalCells == 0) {
            int emptyTextY = BaseCanvas.emptyTextY;
            final int n = this.width / 2;
            final String emptyMessage = BaseCanvas.emptyMessage;
            graphics.setFont(BaseCanvas.defaultFont);
            graphics.setColor(BaseCanvas.emptyColor);
            // Multi-line empty text is stacked one font height apart from emptyTextY. Otherwise
            // the single message is centred.
            if (BaseCanvas.emptyLines != null) {
                final Enumeration elements = BaseCanvas.emptyLines.elements();
                while (elements.hasMoreElements()) {
                    graphics.drawString((String)elements.nextElement(), n, emptyTextY, 17);
                    emptyTextY += BaseCanvas.defaultFont.getHeight();
                }
            }
            else {
                graphics.drawString(emptyMessage, this.width / 2, this.height / 2, 17);
            }
        }
        else {
            Object cellImage = null;
            Object label = null;
            int n2 = this.topPad + this.cellSpacing;
            int n3 = this.leftPad + this.cellSpacing;
            int n4 = this.leftPad + this.cellSpacing;
            int n5 = this.topPad + this.cellSpacing;
            int n6 = this.scrollOffset;
            int i = 0;
            // n8/n7 track the top-left of the cell being drawn, and n9/n10 the same position for
            // the scroll bar outlines.
            int n7 = n2 + this.originY;
            int n8 = n3 + this.originX;
            int n9 = n4 + this.originX;
            int n10 = n5 + this.originY;
            if (!fullScreen) {
                n7 += this.topOffset;
                n10 += this.topOffset;
            }
            // without a mask every cell maps to itself
            if (this.skippedCount == 0 && (this.visibleIndices == null || this.visibleIndices.length < this.totalCells)) {
                this.visibleIndices = new byte[this.totalCells];
                byte b = 0;
                while (b < this.totalCells) {
                    final byte[] visibleIndices = this.visibleIndices;
                    final byte b2 = b;
                    final int n11 = b2;
                    b = (byte)(b2 + 1);
                    visibleIndices[n11] = (byte)n11;
                }
            }
            // Draws the visible cells left after scrollOffset, at most one page. Example: 10
            // cells, offset 3 and pageSize 9 draw 7.
            while (i < this.totalCells - this.skippedCount - this.scrollOffset && i < this.pageSize) {
                if (BaseCanvas.lastItem == null) {
                    graphics.setColor(this.palette[24]);
                }
                // The image is looked up by entry index through visibleIndices; this check covers
                // entries without a stored image, such as after onHide cleared them.
                if (this.visibleIndices[n6] < this.cellImages.size()) {
                    cellImage = this.cellImages.elementAt(this.visibleIndices[n6]);
                    // The clip keeps the frame and image inside this cell.
                    graphics.setClip(n8, n7, this.cellWidth, this.cellHeight);
                    if (this.showFrame && this.bgImage == null && this.totalCells != 0) {
                        if (!this.checkable && !this.showCheckAlt) {
                            this.focusRenderer.draw(n8, n7, this.cellWidth, this.cellHeight, graphics);
                        }
                        else {
                            // In checkbox styles the frame hugs the image box centred in the cell;
                            // it falls back to the whole cell when that box is zero or larger than
                            // the cell.
                            final int n12 = (this.cellHeight > this.checkboxHeight) ? (n7 + (this.cellHeight - this.checkboxHeight >> 1)) : n7;
                            final int n13 = (this.cellWidth > this.checkboxWidth) ? (n8 + (this.cellWidth - this.checkboxWidth >> 1)) : n8;
                            final int n14 = (this.checkboxWidth > 0 && this.checkboxWidth < this.cellWidth) ? this.checkboxWidth : this.cellWidth;
                            this.focusRenderer.draw(n13, n12, n14, (this.checkboxHeight > 0 && this.checkboxHeight < this.cellHeight) ? this.checkboxHeight : this.cellHeight, graphics);
                        }
                    }
                    if (cellImage != null) {
                        // Anchor 3 is HCENTER|VCENTER, so the image is centred in the cell.
                        graphics.drawImage((Image)cellImage, n8 + this.cellWidth / 2, n7 + this.cellHeight / 2, 3);
                    }
                }
                // Called after the image and before the label, so the label stays on top of the
                // highlight.
                this.drawFocus(graphics, n8, n7, n6);
                if (this.visibleIndices[n6] < this.cellLabels.size() && (label = this.cellLabels.elementAt(this.visibleIndices[n6])) != null) {
                    graphics.setFont(this.labelFont);
                    graphics.setColor(this.palette[25]);
                    // Puts the top of the text half a font height above the cell centre, so the
                    // label is centred vertically.
                    graphics.drawString((String)label, n8 + this.cellWidth / 2, n7 + this.cellHeight / 2 - (this.labelFont.getHeight() >> 1), 17);
                }
                if (this.checkable) {
                    // Passes the cell origin plus the image box size; drawCheckbox then draws its
                    // image anchored at the bottom-right of that point.
                    this.drawCheckbox(graphics, n8 + ((this.checkboxWidth > 0) ? this.checkboxWidth : this.cellWidth), n7 + ((this.checkboxHeight > 0) ? this.checkboxHeight : this.cellHeight), n6);
                }
                n8 += this.cellWidth + this.cellSpacing;
                ++i;
                if (this.showScrollBar) {
                    // The outlines are drawn with the clip widened to the whole box, since they
                    // span more than one cell.
                    graphics.setClip(this.originX, this.originY, this.width, this.height);
                    this.drawScrollBar(graphics, n9, n10, this.cellWidth, this.cellHeight, n6);
                    n9 += this.cellWidth + this.cellSpacing;
                }
                final int n15 = i / this.columns;
                // Column count reached: move to the start of the next row.
                if (n15 > 0 && n15 * this.columns == i) {
                    if (this.showScrollBar) {
                        n9 = this.cellSpacing + this.originX;
                        n10 += this.cellHeight + this.cellSpacing;
                    }
                    // Remaining entries, counted against totalCells.
                    final int n16 = this.totalCells - i;
                    if ((this.checkable || this.showCheckAlt) && n16 < this.columns && n16 > 0) {
                        // center an incomplete last row
                        n2 = this.cellSpacing + this.leftPad;
                        // Example: width 240, spacing 2, cellWidth 77, one cell left and no pads
                        // give (240 - 4 - 77)/2 = 79. The row then starts at x = 81, so the cell
                        // centre falls at about 120.
                        n3 = (this.width - (n16 + 1) * this.cellSpacing - this.cellWidth * n16 - this.leftPad - this.rightPad) / 2;
                    }
                    else {
                        n2 = this.cellSpacing + this.leftPad;
                        n3 = this.originX;
                    }
                    n8 = n2 + n3;
                    n7 += this.cellHeight + this.cellSpacing;
                }
                ++n6;
            }
        }
        // Restores a full clip for whatever draws next.
        graphics.setClip(0, 0, this.width, this.height);
    }
    
    /**
     * Steps one visible cell back. The new index is Utils.modByte of selectedIndex - 1 and the
     * visible cell count, both narrowed to byte.
     */
    public void moveBackward() {
        if (this.expanded) {
            return;
        }
        // With clampAtEnds set, the first cell stays selected.
        if (!this.clampAtEnds || this.selectedIndex > 0) {
            this.previousIndex = this.selectedIndex;
            this.selectedIndex = Utils.modByte((byte)(this.selectedIndex - 1), (byte)(this.totalCells - this.skippedCount));
            super.needsRedraw = true;
            this.updateScroll();
        }
        // In checkbox mode the listener hears about every press, even when the selection did not
        // change.
        if (this.checkable) {
            this.listener.onCommand(BaseCanvas.ACTION_MOVE, this);
        }
    }
    
    public void moveForward() {
        if (this.expanded) {
            return;
        }
        // With clampAtEnds set, the last visible cell stays selected.
        if (!this.clampAtEnds || this.selectedIndex < this.totalCells - this.skippedCount - 1) {
            this.previousIndex = this.selectedIndex;
            this.selectedIndex = Utils.modByte((byte)(this.selectedIndex + 1), (byte)(this.totalCells - this.skippedCount));
            super.needsRedraw = true;
            this.updateScroll();
        }
        if (this.checkable) {
            this.listener.onCommand(BaseCanvas.ACTION_MOVE, this);
        }
    }
    
    /**
     * With a subMenu set, this either takes focus back from the title button to the saved cell, or
     * moves up one row unless already on the first. Example with 3 columns: index 4 goes to 1,
     * while index 2 stays. The listener is told in both cases.
     */
    public void pageUp() {
        if (this.subMenu != null) {
            if (this.expanded) {
                this.selectedIndex = this.previousIndex;
                this.expanded = false;
            }
            else {
                this.previousIndex = this.selectedIndex;
                if (this.selectedIndex + 1 > this.columns && this.selectedIndex / this.columns + 1 > 1) {
                    this.previousIndex = this.selectedIndex;
                    this.selectedIndex -= this.columns;
                }
            }
            this.listener.onCommand(BaseCanvas.ACTION_MOVE, this);
            return;
        }
        this.previousIndex = this.selectedIndex;
        // Moves up one row, or by the entry count when there are fewer entries than columns.
        this.selectedIndex -= ((this.columns > this.totalCells) ? this.totalCells : this.columns);
        if (this.clampAtEnds && this.selectedIndex > this.previousIndex) {
            this.selectedIndex = this.previousIndex;
        }
        else {
            super.needsRedraw = true;
            // Must run while the index may still be negative, so that updateScroll jumps to the
            // last page before Utils.modInt folds the index back into pageSize + scrollOffset.
            this.updateScroll();
            if (this.selectedIndex < 0) {
                this.selectedIndex = Utils.modInt(this.selectedIndex, (byte)(this.pageSize + this.scrollOffset));
            }
            if (this.selectedIndex < this.totalCells - this.skippedCount) {
                return;
            }
            // The folded index fell past the last visible cell, so it goes up one more row.
            this.selectedIndex -= this.columns;
        }
    }
    
    /**
     * With a subMenu set, moving down from the bottom row hands focus to the title button.
     * Otherwise it moves one row down, stays put past the last row, or stops on the last entry.
     * Example: 3 columns, 3 rows and 8 entries take index 5 to 7 and index 4 to 7, while index 6
     * sets expanded.
     */
    public void pageDown() {
        this.previousIndex = this.selectedIndex;
        if (this.subMenu != null) {
            if (this.selectedIndex / this.columns + 1 == this.rows) {
                this.expanded = true;
            }
            else {
                this.selectedIndex += this.columns;
                if (this.selectedIndex / this.columns + 1 > this.rows) {
                    this.selectedIndex = this.previousIndex;
                }
                else if (this.selectedIndex + 1 > this.totalCells) {
                    this.selectedIndex = this.totalCells - 1;
                }
            }
            this.listener.onCommand(BaseCanvas.ACTION_MOVE, this);
            return;
        }
        this.selectedIndex += this.columns;
        if (this.clampAtEnds && this.selectedIndex < this.previousIndex) {
            this.selectedIndex = this.previousIndex;
        }
        else {
            super.needsRedraw = true;
            // Scrolls the page before the index is checked against the end.
            this.updateScroll();
            if (this.selectedIndex >= this.totalCells - this.skippedCount) {
                // Past the end, the index is folded by Utils.modInt. If that still lands past the
                // end it is pinned to the last visible cell; otherwise the page returns to the
                // top.
                this.selectedIndex = Utils.modInt(this.selectedIndex, (byte)(this.pageSize + this.scrollOffset));
                if (this.selectedIndex >= this.totalCells - this.skippedCount) {
                    this.selectedIndex = this.totalCells - this.skippedCount - 1;
                    return;
                }
                this.scrollOffset = 0;
            }
        }
    }
    
    /**
     * Checked in this order: an open title button runs the subMenu command and closes it; checkbox
     * mode flips the check at selectedIndex and sends ACTION_TOGGLE; anything else goes to the
     * base selection.
     */
    public final void selectCurrent() {
        if (this.expanded && null != this.subMenu && null != this.listener) {
            this.listener.onCommand(this.subMenu, this);
            this.expanded = false;
        }
        else if (this.checkable) {
            this.checkStates[this.selectedIndex] = !this.checkStates[this.selectedIndex];
            this.listener.onCommand(BaseCanvas.ACTION_TOGGLE, this);
        }
        else {
            super.selectCurrent();
        }
    }
    
    public final void onShown() {
        // Lets the listener react to the starting selection before the base class finishes showing
        // the screen.
        if (BaseCanvas.notifyFocus) {
            this.listener.onCommand(BaseCanvas.ACTION_MOVE, this);
        }
        super.onShown();
    }
    
    /**
     * Keeps the selected row on the current page. Example: 3 columns, pageSize 9 and index 10 give
     * (3 + 1) × 3 - 9 = 3, making the selected row the last one shown. A negative index with more
     * than a page of cells jumps to the last page: 20 cells give ((20 - 9 - 1)/3 + 1) × 3 = 12.
     */
    public final void updateScroll() {
        if (this.selectedIndex < this.totalCells - this.skippedCount && this.selectedIndex >= this.pageSize) {
            this.scrollOffset = (this.selectedIndex / this.columns + 1) * this.columns - this.pageSize;
        }
        else if (this.selectedIndex < 0 && this.totalCells - this.skippedCount > this.pageSize) {
            this.scrollOffset = ((this.totalCells - this.skippedCount - this.pageSize - 1) / this.columns + 1) * this.columns;
        }
        // An index past the end that is still inside the current window returns to the first page,
        // as does an index before the window.
        if (this.selectedIndex >= this.totalCells - this.skippedCount && this.selectedIndex < this.pageSize + this.scrollOffset) {
            this.scrollOffset = 0;
        }
        if (this.selectedIndex >= 0 && this.selectedIndex < this.scrollOffset) {
            this.scrollOffset = 0;
        }
    }
    
    /**
     * The button is 6 pixels wider than the title text and one spacing taller than the font.
     * Re-running setGrid lets checkbox styles reserve that height.
     */
    public final void setMenu(final MenuCommand subMenu, final String title) {
        this.title = title;
        this.subMenu = subMenu;
        this.titleWidth = BaseCanvas.defaultFont.stringWidth(this.title) + 6;
        this.titleHeight = BaseCanvas.defaultFont.getHeight() + this.cellSpacing;
        this.setGrid(this.columns, this.rows);
    }
    
    private void drawCheckbox(final Graphics graphics, final int n, final int n2, final int n3) {
        // Centres the check image in the cell, relative to the point passed in, then pulls it back
        // by checkboxMargin on both axes.
        final int n4 = n + (this.cellWidth - this.checkboxWidth >> 1) - this.checkboxMargin;
        final int n5 = n2 + (this.cellHeight - this.checkboxHeight >> 1) - this.checkboxMargin;
        Image image;
        // checkStates must have at least n3 + 1 entries, as setCheckedCount provides.
        if (this.checkStates[n3]) {
            image = this.checkedImage;
        }
        else {
            image = this.uncheckedImage;
        }
        // Anchor 40 is BOTTOM|RIGHT.
        graphics.drawImage(image, n4, n5, 40);
    }
    
    private void drawScrollBar(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // At the first barSegments positions a double black outline is drawn from the left edge,
        // spanning barSegments cells of width + 2. Later positions get a single thin outline
        // around their own cell.
        if (n5 < this.barSegments) {
            graphics.setColor(0);
            final int left = 0 + this.originX;
            graphics.drawRect(left + this.cellSpacing - 1, n2 - 1, (n3 + 2) * this.barSegments, n4 + 2);
            graphics.drawRect(left + this.cellSpacing, n2, (n3 + 2) * this.barSegments - 2, n4);
        }
        else {
            graphics.setColor(11711154);
            graphics.drawRect(n, n2, n3 + 1, n4 + 1);
        }
        // In full screen it also draws a double border around the box plus one-pixel strips along
        // its bottom and right edges, with the clip widened by 4 so the strips fit. The clip is
        // then set back to the box.
        if (fullScreen) {
            graphics.setClip(this.originX, this.originY, this.width + 4, this.height + 4);
            graphics.setColor(0);
            graphics.drawRect(this.originX, this.originY, this.width - 1, this.height - 1);
            graphics.drawRect(this.originX + 1, this.originY + 1, this.width - 1, this.height - 1);
            graphics.drawRect(this.originX + 2, this.originY + this.height + 1, this.width, 1);
            graphics.drawRect(this.originX + 1 + this.width, this.originY + 2, 1, this.height);
            graphics.setClip(this.originX, this.originY, this.width, this.height);
        }
    }
    
    private void drawFocus(final Graphics graphics, final int n, final int n2, final int n3) {
        // The focus is compared against the visible position n3, as selectedIndex counts
        // visible cells.
        if (!this.expanded && this.selectedIndex == n3) {
            // An overlay image, when set, replaces the drawn highlight and is centred in the cell.
            if (this.overlayImage != null) {
                graphics.drawImage(this.overlayImage, n + this.cellWidth / 2, n2 + this.cellHeight / 2, 3);
                return;
            }
            graphics.setColor(this.palette[20]);
            int n4;
            // The round style draws two nested rounded outlines with a corner size of 10; any
            // other style fills the cell and the pixel beyond it.
            if (this.style == BaseCanvas.STYLE_ROUND) {
                n4 = 10;
                graphics.drawRoundRect(n, n2, this.cellWidth - 1, this.cellHeight - 1, n4, n4);
                graphics.drawRoundRect(n + 1, n2 + 1, this.cellWidth - 3, this.cellHeight - 3, n4, n4);
                return;
            }
            graphics.setClip(n, n2, this.cellWidth + 1, this.cellHeight + 1);
            graphics.fillRect(n, n2, this.cellWidth + 1, this.cellHeight + 1);
        }
    }
    
    /**
     * Keys are added only when non-null, so cellKeys lines up with the entries only when every
     * entry is added with a key.
     */
    public final void addEntryWithKey(final Object o, final String s, final byte[] array, final String s2) {
        this.addEntry(o, s, array);
        if (s2 == null) {
            return;
        }
        if (this.cellKeys == null) {
            this.cellKeys = new Vector();
        }
        this.cellKeys.addElement(s2);
    }
    
    public final void addEntry(final Object o, final String s, final byte[] array) {
        if (this.cellObjects == null) {
            this.cellObjects = new Vector();
        }
        // Stored in the same order as the labels, so getSelectedItem can use the entry index.
        this.cellObjects.addElement(o);
        this.addCell(s, array);
    }
    
    /**
     * Appends an entry without re-running setGrid, so the cell sizes and the scroll bar space are
     * brought up to date only by a later setGrid, initCells or updateLayout.
     */
    public final void addCell(final String s, final byte[] array) {
        ++this.totalCells;
        this.scrollable = (this.totalCells > this.pageSize);
        this.cellLabels.addElement(s);
        Image image = null;
        if (array != null) {
            // Image.createImage decodes PNG bytes and throws IllegalArgumentException for data it
            // cannot decode.
            image = Image.createImage(array, 0, array.length);
        }
        if (null != image) {
            this.checkboxHeight = image.getHeight() + 2 * this.cellSpacing;
        }
        if (null != image) {
            this.checkboxWidth = image.getWidth() + 2 * this.cellSpacing;
        }
        // A null is stored as well, keeping every Vector aligned by entry index.
        this.cellImages.addElement(image);
    }
    
    private void clearImages() {
        if (this.cellImages != null) {
            this.cellImages.removeAllElements();
        }
    }
    
    /**
     * In photo mode the scroll position is the pixel shift drawBackground uses. Otherwise
     * scrollLength covers all visible rows rounded up: 10 cells in 3 columns give 4 rows ×
     * (cellHeight + spacing). scrollPosition is scrollOffset / rows of those row heights.
     */
    public final void updateScrollOffset() {
        if (this.bgImage != null) {
            this.scrollPosition = 0;
            final int row = this.selectedIndex / this.columns + 1;
            if (row * this.cellHeight + this.cellHeight <= this.visibleRows * this.cellHeight) {
                return;
            }
            this.scrollPosition = (row - this.visibleRows) * this.cellHeight;
        }
        else {
            this.scrollLength = ((this.totalCells - this.skippedCount) / this.columns + (((this.totalCells - this.skippedCount) % this.columns > 0) ? 1 : 0)) * (this.cellHeight + this.cellSpacing);
            this.scrollPosition = this.scrollOffset / this.rows * (this.cellHeight + this.cellSpacing);
        }
    }
    
    public final void paintFrame(final Graphics graphics, final int n) {
        // Frames the whole box at its origin with cellRenderer.
        this.cellRenderer.draw(this.originX, this.originY, this.width, this.height, graphics);
    }
    
    public final void setFrameColors(final int n, final int n2) {
        // Replaces the renderer, so any earlier frame colours are dropped.
        this.cellRenderer = new BorderPanel(n, n2, 0, false, false);
    }
    
    public final void setHeader(final Image headerImage) {
        this.headerImage = headerImage;
        // The header height is reserved only at the next setGrid. The image must not be null.
        this.headerHeight = this.headerImage.getHeight();
    }
    
    public final void setCheckedCount(final int n) {
        // Every entry starts unchecked.
        this.checkStates = new boolean[n];
    }
    
    public final void setChecked(final int n, final boolean b) {
        // Out-of-range indices are ignored.
        if (n >= 0 && n < this.checkStates.length) {
            this.checkStates[n] = b;
        }
    }
    
    public final void reset(final int n, final int n2) {
        this.initCells(n, n2);
    }
    
    /**
     * Sets the grid, then shows every entry added so far by building an all-ones mask of
     * totalCells length. Call it after the entries are in, since the mask is sized to the current
     * count.
     */
    public final void initCells(final int n, final int n2) {
        this.setGrid(n, n2);
        final byte[] array = new byte[this.totalCells];
        for (int i = 0; i < this.totalCells; ++i) {
            array[i] = 1;
        }
        this.setCellMask(array);
    }
    
    /**
     * A zero byte hides the entry at that index. Example: mask {1, 0, 1, 1} gives skippedCount 1
     * and visibleIndices {0, 2, 3}.
     */
    public final void setCellMask(final byte[] array) {
        this.skippedCount = 0;
        this.cellMask = new byte[array.length];
        for (byte i = 0; i < array.length; ++i) {
            this.cellMask[i] = array[i];
            if (array[i] == 0) {
                ++this.skippedCount;
            }
        }
        this.visibleIndices = new byte[array.length - this.skippedCount];
        byte n = 0;
        for (byte j = 0; j < array.length; ++j) {
            if (array[j] != 0) {
                this.visibleIndices[n++] = j;
            }
        }
        // Re-running the layout and resetting lastLoaded leaves the grid ready for the new set of
        // visible cells.
        this.setGrid(this.columns, this.rows);
        this.lastLoaded = 0;
    }
    
    /**
     * Maps selectedIndex, a visible position, to the entry index by walking the mask until that
     * many visible cells have been passed. Example: mask {1, 0, 1, 1} and selectedIndex 1 stop
     * after mask[2], so the result is 2. Without a mask the position is returned unchanged.
     */
    public final int getSelectedIndex() {
        int index = this.selectedIndex;
        if (this.cellMask == null) {
            this.skippedCount = 0;
        }
        if (this.skippedCount > 0) {
            int i = 0;
            int n2 = 0;
            // map the position among visible cells back to the unmasked index
            while (i <= this.selectedIndex) {
                if (this.cellMask[n2++] != 0) {
                    ++i;
                }
            }
            index = n2 - 1;
        }
        return index;
    }
    
    public final Object getSelectedItem() {
        // Relies on every entry having gone through addEntry; entries added with addCell alone
        // have no object here.
        return this.cellObjects.elementAt(this.getSelectedIndex());
    }
    
    /**
     * Lowers lastLoaded to the number of images present, sets the idle timeout to 2500, and asks
     * the dispatcher for a repaint.
     */
    public final void prepareScroll() {
        if (this.cellImages.size() < this.lastLoaded) {
            this.lastLoaded = this.cellImages.size();
        }
        this.idleTimeout = 2500;
        Dispatcher.repaintInstance();
    }
    
    private int cellX(final int n) {
        // Column of n, times the cell pitch. Example: 3 columns, n 7 and pitch 79 give column 1
        // and x = 79.
        final int n2 = n / this.columns;
        return (n - n2 * this.columns) * (this.cellWidth + this.cellSpacing);
    }
    
    private int cellY(final int n) {
        // Row of n minus the rows scrolled off, times the row pitch.
        return (n / this.columns - ((this.scrollOffset > 0) ? (this.scrollOffset / this.columns) : 0)) * (this.cellHeight + this.cellSpacing);
    }
    
    public void onHide() {
        // Images are dropped only when keys exist to reload them from.
        if (null != this.cellKeys) {
            this.clearImages();
        }
    }
    
    public void refresh() {
        // Re-lays out for the current screen size, then brings back the images onHide dropped.
        this.setSize(BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        super.needsRedraw = false;
        if (null != this.cellKeys) {
            this.loadImages();
        }
    }
    
    private void loadImages() {
        // Reloads only into an empty list, so images already present are not added twice; they
        // come back in key order.
        if (null != this.cellKeys && this.cellImages.isEmpty()) {
            for (int i = 0; i < this.cellKeys.size(); ++i) {
                final byte[] bytes = App.resources.getBytes((String)this.cellKeys.elementAt(i));
                this.cellImages.addElement(Image.createImage(bytes, 0, bytes.length));
            }
        }
    }

    // The BaseCanvas key hooks, answered by the grid's own movers.
    public void moveUp() {
        this.pageUp();
    }
    
    public void moveDown() {
        this.pageDown();
    }
    
    public void handleLeft() {
        this.moveBackward();
    }
    
    public void handleRight() {
        this.moveForward();
    }
    
    public void drawScrollIndicator(final Graphics graphics) {
        this.paintScrollbar(graphics);
    }
    
    public void drawBaseBackground(final Graphics graphics) {
        this.paintBackground(graphics);
    }

    // Other names the controller (AppContext2) uses for the members above, and the display flags
    // it sets on the service grid.

    /** Label colours: selected, then normal. */
    public final void setColors(final int selected, final int normal) {
        // Only the fields change; the renderers made in the constructor keep the colours they were
        // built with.
        this.labelColorSelected = selected;
        this.labelColorNormal = normal;
    }

    /** Colours of the selection frame. */
    public final void setHighlightColors(final int first, final int second) {
        this.focusRenderer.setColors(first, second);
    }

    /** Room for the check marks of that many entries (setCheckedCount). */
    public final void setItemCount(final int n) {
        // Replaces the whole array, so every earlier check is cleared.
        this.setCheckedCount(n);
    }

    /** Same as clearAll. */
    public final void clearItems() {
        this.clearAll();
    }

    /** The grid size once the entries are in, every cell shown (initCells). */
    public final void updateLayout(final int columns, final int rows) {
        this.initCells(columns, rows);
    }

    /** The picture split into the cells (setPhoto). */
    public final void setBackgroundImage(final Image image, final int cellSpacing) {
        this.setPhoto(image, cellSpacing);
    }

    /** Set by AppContext2 on the service grid; the drawing does not read them yet. */
    public boolean centered;
    public boolean headerVisible;
    public boolean wrapAround;
    public Image selectionImage;


    /** Checks or unchecks the selected entry. */
    public final void toggleCurrent() {
        // Works on the entry index rather than the visible position, skips an out-of-range index,
        // and, unlike selectCurrent, sends nothing to the listener.
        final int index = this.getSelectedIndex();
        if (this.checkStates != null && index >= 0 && index < this.checkStates.length) {
            this.setChecked(index, !this.checkStates[index]);
        }
    }

    // More of the controller's (AppContext2's) calls on the service grid.

    /** The cell sizes worked out again for the current grid (setGrid). */
    public final void updateHeight() {
        this.setGrid(this.columns, this.rows);
    }

    /** Before the cells are built again: no mask, nothing skipped, back at the top. */
    public final void clearLayout() {
        // With visibleIndices cleared, the next drawCells rebuilds the identity mapping.
        this.cellMask = null;
        this.visibleIndices = null;
        this.skippedCount = 0;
        this.scrollOffset = 0;
        this.scrollPosition = 0;
    }

    /** Done: the grid is left for the screen below it. */
    public final void finish() {
        // Pops only when this grid is the navigator's current target, so calling it while another
        // screen is on top does nothing.
        final AppContext navigator = App.getInstance().navigator;
        if (navigator.currentTarget == this) {
            navigator.popScreen();
        }
    }
}
