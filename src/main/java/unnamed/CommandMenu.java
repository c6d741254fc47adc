/*
 * Shows a single pop-up menu of Commands, each with an optional icon, where a row can also own a
 * sub menu of further Commands that is drawn beside it. Commands are registered through the add,
 * insert and remove methods, which only mark the layout dirty; the next paint recomputes geometry,
 * draws the main list, draws the open sub menu over it, and then draws the soft keys. Key presses,
 * moves and select calls change the shared selection and scroll state and hand the chosen Command
 * to listener.onCommand. Most selection, scroll and geometry state is static and shared through
 * getInstance, while the command and icon lists belong to the instance.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandMenu {
    /**
     * Main-menu Commands; icons holds the icon for each one at the same index, and every add,
     * insert and remove keeps the two vectors aligned.
     */
    private Vector commands;
    private Vector icons;
    /**
     * Icon list of whichever parent was looked up last; addSubCommandItem, removeSubCommand and
     * subItemsAt all reassign it, and setSubItems and drawItems read whatever it points at.
     */
    private Vector subIcons;
    public ItemListener listener;
    /**
     * When set, the next paint repaints the canvas background and content before the menu;
     * requestRedraw and closeSubMenu set it.
     */
    public static boolean fullRedraw = false;
    /**
     * While the sub menu is open, the main list under it is repainted only when this is true;
     * paint clears it at the end.
     */
    public static boolean redrawPending = true;
    private final Font labelFont = Resources.plainFont;
    /**
     * Index into commands of the highlighted main row; moveSelection wraps it and handleKey sets
     * it directly.
     */
    public static int selectedIndex = 0;
    /**
     * The sub list last passed to setSubItems; handleKey checks digit shortcuts inside the sub
     * menu against its size.
     */
    private static Vector subCommands;
    /**
     * Maps each parent Command to its Vector of sub Commands; subMenuIcons maps the same parent to
     * the matching icon Vector. The two tables are created together.
     */
    private static Hashtable subMenus;
    private static Hashtable subMenuIcons;
    public int itemCount = 0;
    /**
     * Read both by initLayout, which sizes the number column from it, and by drawItems, so
     * initLayout must run again after a change for the column widths to match.
     */
    public boolean showNumbers = true;
    /**
     * Used as drawItems' x, centred by updateGeometry as (screenWidth - viewWidth) / 2.
     */
    private static int listTop = 0;
    /**
     * Used as drawItems' y: updateMainLayout sets it so the list ends 3 pixels plus topInset above
     * the screen bottom.
     */
    private static int listHeight = 0;
    /**
     * Used as drawItems' width (set to innerWidth) and as the x at which the sub menu starts.
     */
    private static int listX = 0;
    private static int listContentHeight = 0;
    /**
     * Shared row height: font height plus 4, raised to the icon height when a large icon is added.
     */
    private static int rowHeight = 0;
    private static int digitWidth = 0;
    private int maxLabelWidth = 0;
    public boolean layoutDirty = true;
    /**
     * Colour table; a slot number is the position of its resource in initPalette, and drawItems
     * overwrites slot 9 on every row.
     */
    private static int[] palette;
    public boolean inSubMenu;
    private static int subMenuX = 0;
    private static int subMenuY = 0;
    private static int subMenuWidth = 0;
    private static int subMenuHeight = 0;
    private static int subItemCount = 0;
    public int subSelectedIndex = 0;
    private int labelOffset = 0;
    private int numberWidth = 0;
    /**
     * First visible main row; subScrollTop is the same for the sub menu.
     */
    private static int scrollTop = 0;
    private static int subScrollTop;
    /**
     * Number of rows that fit between header and footer, computed in updateGeometry.
     */
    private static int visibleRows = 0;
    /**
     * Horizontal pixel offset of the selected label while it scrolls; scrollTick counts paints to
     * pause at each end.
     */
    private static int labelScroll = 0;
    /**
     * Main row whose sub menu geometry was last computed; -1 makes the next paint call setSubItems
     * again.
     */
    private int lastSelected;
    private static Image arrowIcon;
    private static Image arrowIconSelected;
    private static int scrollTick = 0;
    /**
     * When non-null, main rows are numbered from '#' at row 0 instead of from '1'.
     */
    public MenuCommand headerCommand;
    private static CommandMenu instance;
    /**
     * True while the selected label is too wide and scrolling; playPendingSound acts only then.
     */
    private boolean labelTruncated;
    public int topInset = 0;
    private BorderPanel rowFill;
    private BorderPanel topEdge;
    private BorderPanel bottomEdge;
    private BorderPanel selectedRowFill;
    public int viewWidth = 0;
    public int innerWidth = 0;
    /**
     * rowHeight at the last updateGeometry; labels are shifted up by half of any difference from
     * the current rowHeight.
     */
    private int cachedRowHeight = 0;
    public int footerHeight = 0;
    /**
     * Forces the next paint to recompute the sub menu geometry even if the selection is unchanged.
     */
    public boolean needsRescroll = false;
    /**
     * When true, drawItems repaints the list background before the rows; paint clears it at the
     * end.
     */
    private boolean redrawItems = true;
    public boolean scrollToSelected = true;
    private int thumbHeight = 0;
    private int thumbY = 0;
    private int trackHeight = 0;

    /**
     * Vectors start with room for 9 items and grow by 1. The palette must be loaded before
     * initLayout, because initLayout builds the row panels from palette slots.
     */
    private CommandMenu() {
        this.commands = new Vector<>(9, 1);
        this.icons = new Vector<>(9, 1);
        this.subIcons = new Vector<>();
        initPalette();
        initLayout();
    }

    /**
     * Creates the instance on the first call and returns the same one after that; the static state
     * is shared across every caller.
     */
    public static CommandMenu getInstance() {
        if (instance == null) {
            instance = new CommandMenu();
        }
        return instance;
    }

    /**
     * The array order fixes the slot numbers used in the rest of the class (for example, slot 0 is
     * the list fill and slot 8 the offset rectangle under it).
     */
    private static void initPalette() {
        palette = new int[] {
            App.resources.getHexAt(62), App.resources.getHexAt(65), App.resources.getHexAt(66), App.resources.getHexAt(67),
            App.resources.getHexAt(69), App.resources.getHexAt(71), App.resources.getHexAt(73), App.resources.getHexAt(74),
            App.resources.getHexAt(75), App.resources.getHexAt(76), App.resources.getHexAt(78), App.resources.getHexAt(63),
            App.resources.getHexAt(64), App.resources.getHexAt(68), App.resources.getHexAt(70), App.resources.getHexAt(72)
        };
    }

    /**
     * Keeps subScrollTop valid. In the alternate layout a selection beyond the window becomes the
     * last visible row: with 5 visible rows and subSelectedIndex 7, subScrollTop becomes 3.
     * Otherwise, a sub menu shorter than the window that was scrolled is reset to the top.
     */
    public final void layout() {
        int index;
        if (BaseCanvas.alternateLayout) {
            if (subSelectedIndex < visibleRows) {
                return;
            }
            index = subSelectedIndex - visibleRows + 1;
        } else {
            if (subItemCount >= visibleRows || subScrollTop <= 0) {
                return;
            }
            index = 0;
        }
        subScrollTop = index;
    }

    /**
     * drawItems uses regular for parent rows and active for header commands that have a sub menu.
     */
    public static final void setArrowIcons(Image regular, Image active) {
        arrowIcon = regular;
        arrowIconSelected = active;
    }

    /**
     * Resets rowHeight to font height plus 4, which drops any increase made earlier for large
     * icons. The width scale is a percentage read from the resources: at 90 on a 240-pixel screen,
     * viewWidth is 216 and innerWidth is 213.
     */
    public final void initLayout() {
        rowHeight = labelFont.getHeight() + 4;
        int pad = 0;
        int scale = App.resources.getIntWithRadix(235, 10);
        viewWidth = BaseCanvas.screenWidth * scale / 100;
        innerWidth = viewWidth - 3;
        // Must come after viewWidth is set, because updateGeometry centres the list from it.
        updateGeometry();
        digitWidth = labelFont.stringWidth("0");
        CommandMenu owner;
        int labelX;
        // With numbers and a digit width of 6, numberWidth is 18 and the digit centre sits at 4 +
        // 3 + 1 = 8 pixels from the row start; without numbers, labels start 8 pixels in.
        if (showNumbers) {
            numberWidth = 4 + digitWidth + 4 + 4;
            owner = this;
            labelX = 4 + digitWidth / 2 + 1;
        } else {
            numberWidth = 8;
            owner = this;
            labelX = 0;
        }
        owner.labelOffset = labelX;
        rowFill = new BorderPanel(palette[11], palette[12], 0, false, true);
        topEdge = new BorderPanel(palette[3], palette[13], 0, false, true);
        bottomEdge = new BorderPanel(palette[4], palette[14], 0, false, true);
        selectedRowFill = new BorderPanel(palette[5], palette[15], 0, false, true);
    }

    /**
     * Called by paint when layoutDirty is set. The height is capped at visibleRows rows: with 4
     * items of 20 pixels, topInset 20 and a 320-pixel screen, the content is 80 high and y = 320 -
     * 103 = 217, clamped at 0 for tall lists.
     */
    private void updateMainLayout() {
        this.redrawItems = true;
        this.itemCount = this.commands.size();
        int rowH;
        int rows;
        if (this.itemCount > visibleRows) {
            rowH = rowHeight;
            rows = visibleRows;
        } else {
            rowH = rowHeight;
            rows = this.itemCount;
        }
        listContentHeight = rowH * rows;
        listHeight = BaseCanvas.screenHeight - (listContentHeight + 3 + this.topInset);
        if (listHeight < 0) {
            listHeight = 0;
        }
        // Puts the selected row at the bottom of the window when it lies past it: selectedIndex 7
        // with 5 visible rows gives scrollTop 3.
        scrollTop = selectedIndex + 1 >= visibleRows ? selectedIndex + 1 - visibleRows : 0;
        // Overwrites the widest-label value that addCommandItem accumulated with the width
        // available after the number column.
        this.maxLabelWidth = this.innerWidth - (this.numberWidth + 4);
        listX = this.innerWidth;
    }

    /**
     * Makes subItems the current sub menu and sizes and places it. Its width is the widest label
     * plus the number column plus 4, and a first icon adds its height plus 8. A menu wider than
     * the screen is cut to screenWidth - 6.
     */
    private void setSubItems(Vector subItems) {
        subItemCount = subItems.size();
        subCommands = subItems;
        int rowH;
        int rows;
        if (subItemCount > visibleRows) {
            rowH = rowHeight;
            rows = visibleRows;
        } else {
            rowH = rowHeight;
            rows = subItemCount;
        }
        subMenuHeight = rowH * rows;
        int widest = 0;
        for (int index = 0; index < subItemCount; index++) {
            Command command = (Command) subItems.elementAt(index);
            int stringWidth;
            if ((stringWidth = this.labelFont.stringWidth(command.getLabel())) > widest) {
                widest = stringWidth;
            }
        }
        subMenuWidth = numberWidth + widest + 4;
        Image image;
        if (subIcons != null && subIcons.size() > 0 && (image = (Image) subIcons.firstElement()) != null) {
            subMenuWidth += 4 + image.getHeight() + 4;
        }
        if (subMenuWidth > BaseCanvas.screenWidth) {
            subMenuWidth = BaseCanvas.screenWidth - 6;
        }
        // Starts at listX, but moves left to end 3 pixels inside the right edge when it would
        // overflow.
        subMenuX = listX + subMenuWidth > BaseCanvas.screenWidth ? BaseCanvas.screenWidth - subMenuWidth - 3 : listX;
        // the sub menu ends at the bottom of the selected main row, but never above the screen top
        int bottom;
        // Example: selectedIndex 2, scrollTop 0, rowHeight 20 and list y 200 give a bottom of 260,
        // so a 60-pixel sub menu gets y 200.
        subMenuY = (bottom = (selectedIndex - scrollTop + 1) * rowHeight + listHeight) - subMenuHeight > 0
                ? bottom - subMenuHeight : 0;
        // In the alternate layout a sub menu that would start under the header is pushed down by
        // topInset.
        if (BaseCanvas.alternateLayout && subMenuY < topInset) {
            subMenuY += topInset;
        }
    }

    public final void addCommand(Command command) {
        addCommandItem(command, (Image) null);
    }

    /**
     * An icon larger than 16 pixels in either dimension and at least rowHeight tall raises the
     * shared rowHeight to its height (an 18-pixel row with a 24-pixel icon becomes 24), and
     * updateGeometry then recounts visibleRows.
     */
    private void addCommandItem(Command command, Image image) {
        if (image != null && (image.getWidth() > 16 || image.getHeight() > 16)
                && rowHeight <= image.getHeight()) {
            rowHeight = image.getHeight();
            updateGeometry();
        }
        this.commands.addElement(command);
        this.icons.addElement(image);
        String label = command.getLabel();
        int stringWidth;
        if ((stringWidth = this.labelFont.stringWidth(label)) > this.maxLabelWidth) {
            this.maxLabelWidth = stringWidth;
        }
        this.itemCount = this.commands.size();
        // layoutDirty makes the next paint run updateMainLayout, and lastSelected -1 forces the
        // sub menu to be placed again.
        this.layoutDirty = true;
        this.lastSelected = -1;
    }

    public final void insertCommand(Command command, int index) {
        insertCommandItem(command, index, null);
    }

    /**
     * index must be between 0 and the current size, or Vector throws
     * ArrayIndexOutOfBoundsException. maxLabelWidth is not updated here; updateMainLayout resets
     * it on the next paint.
     */
    private void insertCommandItem(Command command, int index, Image image) {
        if (image != null && (image.getWidth() > 16 || image.getHeight() > 16)
                && rowHeight <= image.getHeight()) {
            rowHeight = image.getHeight();
            updateGeometry();
        }
        this.commands.insertElementAt(command, index);
        this.icons.insertElementAt(image, index);
        this.itemCount = this.commands.size();
        this.layoutDirty = true;
        this.lastSelected = -1;
    }

    public final void addSubCommand(Command command, Command parent) {
        // Index -1 makes addSubCommandItem append.
        addSubCommandItem(command, parent, -1, null);
    }

    /** How many entries the sub menu of parent holds so far (0 when it has none). */
    public final int getSubCount(Command parent) {
        Vector subItems = subMenus == null ? null : (Vector) subMenus.get(parent);
        return subItems == null ? 0 : subItems.size();
    }

    /**
     * Applies the same large-icon row-height rule as addCommandItem before registering the entry.
     */
    public final void addSubCommandWithIcon(Command command, Command parent, Image image) {
        if (image != null && (image.getWidth() > 16 || image.getHeight() > 16)
                && rowHeight <= image.getHeight()) {
            rowHeight = image.getHeight();
            updateGeometry();
        }
        addSubCommandItem(command, parent, -1, image);
    }

    /**
     * Creates both tables on first use. The first entry for a parent creates its two vectors and
     * forces index 0, which is the same as appending to an empty list; a negative index appends
     * and any other index inserts.
     */
    private void addSubCommandItem(Command command, Command parent, int index, Image image) {
        if (subMenus == null) {
            subMenus = new Hashtable(5);
            subMenuIcons = new Hashtable(5);
        }
        Vector subItems = (Vector) subMenus.get(parent);
        subIcons = (Vector) subMenuIcons.get(parent);
        if (subItems == null) {
            subItems = new Vector<>(5);
            subMenus.put(parent, subItems);
            subIcons = new Vector<>(5);
            subMenuIcons.put(parent, subIcons);
            index = 0;
        }
        if (index < 0) {
            subItems.addElement(command);
            subIcons.addElement(image);
        } else {
            subItems.insertElementAt(command, index);
            subIcons.insertElementAt(image, index);
        }
        this.lastSelected = -1;
        // Leaves subCommands and the sub geometry on this parent even if a different row is
        // selected; lastSelected -1 makes paint recompute for the selected row.
        setSubItems(subItems);
    }

    /**
     * Finds the entry by equals and removes the icon at the same position when the icon list is
     * long enough. An emptied list drops the parent from both tables, so hasSubItems returns false
     * and paint closes the sub menu. setSubItems still runs on the emptied list, which gives a
     * height of 0.
     */
    public final synchronized void removeSubCommand(Command command, Command parent) {
        if (subMenus != null) {
            Vector subItems = (Vector) subMenus.get(parent);
            subIcons = (Vector) subMenuIcons.get(parent);
            if (subItems != null) {
                int indexOf;
                if ((indexOf = subItems.indexOf(command)) >= 0) {
                    subItems.removeElementAt(indexOf);
                    if (subIcons != null && subIcons.size() > indexOf) {
                        subIcons.removeElementAt(indexOf);
                    }
                }
                if (subItems.size() == 0) {
                    subMenus.remove(parent);
                    subMenuIcons.remove(parent);
                    this.lastSelected = -1;
                }
                setSubItems(subItems);
            }
        }
    }

    public final synchronized void removeCommand(Command command) {
        // The index is taken before removal so that the icon at the same position goes too;
        // removeElement drops only the first equal entry.
        int indexOf = this.commands.indexOf(command);
        this.commands.removeElement(command);
        if (indexOf != -1) {
            this.icons.removeElementAt(indexOf);
        }
        // Detaches the removed Command's sub menu from subMenus, so it no longer counts as a
        // parent.
        if (subMenus != null) {
            subMenus.remove(command);
        }
        this.layoutDirty = true;
        this.lastSelected = -1;
        this.itemCount = this.commands.size();
    }

    /**
     * Runs in this order: layout if dirty, full repaint if requested, main list, then the sub menu
     * of the selected row on top, then soft keys. While the sub menu is open the main list is
     * repainted only on redrawPending, so an unchanged frame redraws just the sub menu. Ends by
     * clearing both redraw flags.
     */
    public final synchronized void paint(Graphics graphics, BaseCanvas canvas) {
        if (this.layoutDirty) {
            updateMainLayout();
            this.layoutDirty = false;
            redrawPending = true;
        }
        if (fullRedraw) {
            // Cleared first: a list screen draws its frame (and so this menu) from paintContent.
            fullRedraw = false;
            canvas.paintBackground(graphics);
            canvas.paintContent(graphics);
            graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            fullRedraw = false;
        }
        if (!this.inSubMenu) {
            // Arguments map to x = listTop, y = listHeight, width = listX, height =
            // listContentHeight; the scrollbar sits at the right edge, listTop + listX.
            drawItems(graphics, this.commands, listTop, listHeight, listX, listContentHeight, true, selectedIndex, scrollTop, this.icons);
            if (this.itemCount > visibleRows) {
                drawScrollbar(graphics, this.itemCount, scrollTop, listTop + listX, listHeight);
            }
        }
        if (this.inSubMenu) {
            if (redrawPending) {
                drawItems(graphics, this.commands, listTop, listHeight, listX, listContentHeight, true, selectedIndex, scrollTop, this.icons);
                if (this.itemCount > visibleRows) {
                    drawScrollbar(graphics, this.itemCount, scrollTop, listTop + listX, listHeight);
                }
            }
            // Also points subIcons at this row's icons for the drawItems call below.
            Vector subItems = subItemsAt(selectedIndex);
            if (subItems == null) {
                // The selected row has lost its sub menu, so the menu closes and a full repaint is
                // queued for the next paint.
                closeSubMenu();
            } else {
                // setSubItems runs only when the selected row changed or needsRescroll is set, not
                // on every frame.
                if (this.lastSelected != selectedIndex || this.needsRescroll) {
                    this.needsRescroll = false;
                    setSubItems(subItems);
                    this.lastSelected = selectedIndex;
                }
                drawItems(graphics, subItems, subMenuX, subMenuY, subMenuWidth, subMenuHeight, false, this.subSelectedIndex, subScrollTop, this.subIcons);
                if (subItemCount > visibleRows) {
                    drawScrollbar(graphics, subItemCount, subScrollTop, subMenuX + subMenuWidth, subMenuY);
                }
            }
        }
        BaseCanvas.drawSoftKeyBar(graphics);
        int style = 1;
        int x = BaseCanvas.leftKeyX;
        int rowY = BaseCanvas.leftKeyY;
        int areaWidth = BaseCanvas.leftKeyWidth;
        int areaHeight = BaseCanvas.leftKeyHeight;
        // The alternate layout draws the select label in the alternate left-key area with style 8
        // instead of 1.
        if (BaseCanvas.alternateLayout) {
            style = 8;
            x = BaseCanvas.altLeftKeyX;
            areaWidth = BaseCanvas.altLeftKeyWidth;
            rowY = BaseCanvas.altLeftKeyY;
            areaHeight = BaseCanvas.altLeftKeyHeight;
        }
        BaseCanvas.drawSoftKey(graphics, x, rowY, areaWidth, areaHeight, Resources.selectCommand.text, style);
        String title = Resources.backCommand.text;
        BaseCanvas.drawSoftKey(graphics, BaseCanvas.rightKeyX, BaseCanvas.rightKeyY, BaseCanvas.rightKeyWidth, BaseCanvas.rightKeyHeight, title, 8);
        this.redrawItems = false;
        redrawPending = false;
    }

    /**
     * Returns null when the row is null, no sub menus exist, or the row has no entries or only an
     * empty list, and also when any exception is thrown, such as an out-of-range index. On success
     * it also sets subIcons to that parent's icon list.
     */
    private Vector subItemsAt(int index) {
        try {
            Command command;
            Vector subItems;
            if ((command = (Command) this.commands.elementAt(index)) == null
                    || subMenus == null
                    || (subItems = (Vector) subMenus.get(command)) == null
                    || subItems.size() == 0) {
                return null;
            }
            subIcons = (Vector) subMenuIcons.get(command);
            return subItems;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Draws at most visibleRows rows starting at firstIndex inside the given box. The box height
     * is capped at screenHeight - topInset.
     */
    private void drawItems(Graphics graphics, Vector items, int x, int y,
                           int width, int height, boolean mainMenu,
                           int selected, int firstIndex, Vector itemIcons) {
        Object placeholder = null;
        Image image = null;
        int size = items.size();
        int separatorFlag = 0;
        if (height > BaseCanvas.screenHeight - this.topInset) {
            height = BaseCanvas.screenHeight - this.topInset;
        }
        // Clears to the list colour over a rectangle offset by 3 pixels in slot 8 only on a full
        // item redraw or while a scrolled sub menu is open; otherwise rows are painted over the
        // previous frame.
        if (this.redrawItems || (this.inSubMenu && this.scrollToSelected)) {
            graphics.setColor(palette[8]);
            graphics.fillRect(x + 3, y + 3, width, height);
            graphics.setColor(palette[0]);
            graphics.fillRect(x, y, width, height);
        }
        // An overflowing list loses scrollBarWidth pixels from the right so that rows don't run
        // under the scrollbar.
        if (mainMenu ? itemCount > visibleRows
                : subItemCount > visibleRows) {
            width -= BaseCanvas.scrollBarWidth;
        }
        int rowY = y;
        graphics.setFont(this.labelFont);
        // Labels start after the number column; the shortcut digit is centred at labelOffset.
        int textX = this.numberWidth + x;
        int numberX = x + this.labelOffset;
        int unusedIndex = 0;
        int separatorIndex = 0;
        for (int index = firstIndex;
             index < size && index - firstIndex < visibleRows;
             index++) {
            // Takes the icon at the same index as the row from the parallel icon vector.
            if (itemIcons != null && itemIcons.size() > index) {
                image = (Image) itemIcons.elementAt(index);
            }
            Command command;
            boolean isMenuCommand = (command = (Command) items.elementAt(index)) instanceof MenuCommand;
            (index == selected ? this.topEdge : this.rowFill).paint(x, rowY + 1, width, rowHeight, graphics);
            (index == selected ? this.selectedRowFill : this.bottomEdge)
                    .paint(x, rowY + 1, digitWidth + 8, rowHeight, graphics);
            Graphics graphics1;
            int[] palette1;
            int colorIndex;
            // Digit colours: slot 10 for header commands, 6 for the selected row, 7 for others.
            if (isMenuCommand && ((MenuCommand) command).header) {
                graphics1 = graphics;
                palette1 = palette;
                colorIndex = 10;
            } else if (index == selected) {
                graphics1 = graphics;
                palette1 = palette;
                colorIndex = 6;
            } else {
                graphics1 = graphics;
                palette1 = palette;
                colorIndex = 7;
            }
            graphics1.setColor(palette1[colorIndex]);
            int baseline;
            // The baseline is 2 pixels above the row bottom. Graphics anchors: 33 is
            // HCENTER|BOTTOM, 36 is LEFT|BOTTOM, and 6 is LEFT|VCENTER.
            int numberY = (baseline = rowY + rowHeight - 2)
                    - (rowHeight - this.cachedRowHeight >> 1);
            if (this.showNumbers) {
                // shortcut key label; with a header command the first row is bound to '#'
                Graphics graphics2;
                String s;
                // With a header command: row 0 is '#', rows 1 to 9 show their index, row 10 shows
                // '0' and row 11 shows '*'. Without one: rows 0 to 8 show 1 to 9, row 9 shows '0'
                // and row 10 shows '*'. Later rows get no digit, which matches the mapping in
                // handleKey.
                if (this.headerCommand != null && mainMenu) {
                    if (index == 0) {
                        graphics2 = graphics;
                        s = "#";
                        graphics2.drawString(s, numberX, numberY, 33);
                    } else if (index <= 9) {
                        graphics2 = graphics;
                        s = String.valueOf(index);
                        graphics2.drawString(s, numberX, numberY, 33);
                    } else if (index == 10) {
                        graphics2 = graphics;
                        s = "0";
                        graphics2.drawString(s, numberX, numberY, 33);
                    } else if (index == 11) {
                        graphics2 = graphics;
                        s = "*";
                        graphics2.drawString(s, numberX, numberY, 33);
                    }
                } else if (index < 9) {
                    graphics2 = graphics;
                    s = String.valueOf(index + 1);
                    graphics2.drawString(s, numberX, numberY, 33);
                } else if (index == 9) {
                    graphics2 = graphics;
                    s = "0";
                    graphics2.drawString(s, numberX, numberY, 33);
                } else if (index == 10) {
                    graphics2 = graphics;
                    s = "*";
                    graphics2.drawString(s, numberX, numberY, 33);
                }
            }
            Graphics graphics2;
            int[] palette2;
            int textColorIndex;
            // Label colours: slot 10 for headers, 2 for the selected row, 1 for others.
            if (isMenuCommand && ((MenuCommand) command).header) {
                graphics2 = graphics;
                palette2 = palette;
                textColorIndex = 10;
            } else if (index == selected) {
                graphics2 = graphics;
                palette2 = palette;
                textColorIndex = 2;
            } else {
                graphics2 = graphics;
                palette2 = palette;
                textColorIndex = 1;
            }
            graphics2.setColor(palette2[textColorIndex]);
            String label = command.getLabel();
            // The result is ignored; the call only points subIcons at this row's icon list.
            if (mainMenu && hasSubItems(index)) {
                subItemsAt(index);
            }
            int arrowWidth = 0;
            // The icon takes its width plus a 4-pixel gap. iconY rounds the row centre down for
            // odd heights: a 21-pixel row gives 10 + 1 = 11.
            int iconOffset = image == null ? 0
                    : image.getWidth() + 4;
            int iconY = rowY + (rowHeight >> 1)
                    + rowHeight % 2;
            Image image1;
            // The arrow is right-aligned 3 pixels inside the row and vertically centred; header
            // parents use the active arrow.
            if (mainMenu && hasSubItems(index)
                    && (image1 = !isHeaderCommand((Command) this.commands.elementAt(index))
                        ? arrowIcon : arrowIconSelected) != null) {
                arrowWidth = image1.getWidth();
                graphics.drawImage(image1, x + width
                                - (image1.getWidth() + 3),
                        rowY + rowHeight / 2, 6);
            }
            int stringWidth = this.labelFont.stringWidth(label);
            // Scrolls only the selected row, and only when its label is wider than the space left
            // after the number column, padding, twice the arrow width and the icon.
            if (index == selected
                    && stringWidth > width + x
                    - (numberX + 3 + 8 + (arrowWidth << 1)
                       + iconOffset)) {
                // selected label too wide: scroll it horizontally inside a clip
                if (image != null) {
                    graphics.drawImage(image, textX, iconY, 6);
                }
                int unusedPad = 0;
                // Clips to the label area so that the shifted text can't draw over the number
                // column, icon or arrow.
                graphics.setClip(textX + iconOffset, rowY + 1,
                        width - (numberX + 3) + x - 4 - 4
                        - arrowWidth - iconOffset, rowHeight);
                graphics.drawString(label, textX + iconOffset
                        - labelScroll, rowY + rowHeight - 2, 36);
                graphics.setClip(x, y, width, height);
                int nextScroll;
                // Scroll cycle: scrollTick counts 0 to 11 over 11 paints as a start pause, then
                // labelScroll grows 1 pixel per paint. Past the end, the tick counts 11 down to 0
                // as an end pause, then labelScroll and the tick both reset to 0.
                if (labelScroll > stringWidth - width
                        + (numberX + 3) - x + 12 + arrowWidth
                        + iconOffset + 8) {
                    if (scrollTick > 0) {
                        nextScroll = scrollTick - 1;
                    } else {
                        labelScroll = 0;
                        nextScroll = 0;
                    }
                    scrollTick = nextScroll;
                } else if (scrollTick > 10) {
                    labelScroll++;
                } else {
                    nextScroll = scrollTick + 1;
                    scrollTick = nextScroll;
                }
                // Keeps playPendingSound asking for repaints so the scrolling continues.
                this.labelTruncated = true;
            } else {
                Graphics graphics3;
                String text;
                int labelX;
                int labelY;
                // A label that doesn't fit (any row but a scrolling selected one) is cut with an
                // ellipsis to the free width and drawn at the plain baseline.
                if (stringWidth > width - (numberX + 3)
                        + x - 12 - arrowWidth) {
                    if (image != null) {
                        graphics.drawImage(image, textX, iconY, 6);
                    }
                    int labelLeft = textX + iconOffset;
                    String truncated = Utils.truncateWithEllipsis(label, this.labelFont,
                            width - (numberX + 3) + x - 8
                            - iconOffset - arrowWidth);
                    graphics3 = graphics;
                    text = truncated;
                    labelX = labelLeft;
                    labelY = rowY + rowHeight - 2;
                } else {
                    // A selected label that fits clears the flag, which stops repaint requests
                    // from playPendingSound.
                    if (index == selected) {
                        this.labelTruncated = false;
                    }
                    int labelBaseline;
                    int labelBaseY = (labelBaseline = rowY
                            + rowHeight - 2) - (rowHeight
                                - this.cachedRowHeight >> 1);
                    if (image != null) {
                        graphics.drawImage(image, textX, iconY, 6);
                    }
                    graphics3 = graphics;
                    text = label;
                    labelX = textX + iconOffset;
                    labelY = labelBaseY;
                }
                graphics3.drawString(text, labelX, labelY, 36);
            }
            rowY += rowHeight;
            // A following MenuCommand with separatorAbove marks this row, so the line under it is
            // drawn twice (at rowY - 1 and rowY) in the separator colour; any other row gets a
            // single line in the normal colour.
            if (index != size - 1) {
                Command nextCommand = (Command) items.elementAt(index + 1);
                MenuCommand nextMenu = null;
                if (nextCommand instanceof MenuCommand) {
                    nextMenu = (MenuCommand) nextCommand;
                }
                if (nextMenu != null && nextMenu.separatorAbove) {
                    separatorFlag = 1;
                    separatorIndex = index;
                }
            }
            if (separatorFlag != 0 && index == separatorIndex) {
                palette[9] = App.resources.getHexAt(77);
                graphics.setColor(palette[9]);
                graphics.drawLine(x, rowY - 1, width + x, rowY - 1);
            } else {
                palette[9] = App.resources.getHexAt(76);
                graphics.setColor(palette[9]);
            }
            graphics.drawLine(x, rowY, width + x, rowY);
        }
        // Restores the full-screen clip and draws a black border around the box, narrowed by the
        // scrollbar width when one is shown.
        graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Requests the heaviest repaint: background, list fill and the main list under the sub menu.
     */
    public final void requestRedraw() {
        redrawPending = true;
        this.redrawItems = true;
        fullRedraw = true;
    }

    /**
     * Moves the selection and both scroll windows to the top and closes the sub menu directly,
     * without closeSubMenu; the registered commands stay.
     */
    public final void reset() {
        labelScroll = 0;
        scrollTick = 0;
        selectedIndex = 0;
        scrollTop = 0;
        subScrollTop = 0;
        inSubMenu = false;
        this.subSelectedIndex = 0;
        requestRedraw();
    }

    /**
     * Empties the main list, the current icon list and both sub menu tables, and clears the
     * visible flag on BaseCanvas; layoutDirty then makes the next paint lay out the empty list.
     */
    public final synchronized void clear() {
        BaseCanvas.menuVisible = false;
        this.commands.removeAllElements();
        this.icons.removeAllElements();
        if (this.subIcons != null) {
            this.subIcons.removeAllElements();
        }
        if (subMenus != null) {
            subMenus.clear();
            subMenuIcons.clear();
        }
        reset();
        this.layoutDirty = true;
    }

    /**
     * Returns false for navigation keys (UP, LEFT, RIGHT, DOWN, FIRE game actions or BaseCanvas
     * navigation keys) and true for any other non-digit key or a key code of 0 or less. Digits,
     * '#' and '*' pick a row by the same numbering drawItems shows; for example, '3' with no
     * header selects row 2.
     */
    public final boolean handleKey(int keyCode) {
        int gameAction;
        // navigation keys are not handled here
        if (((gameAction = ((Canvas) AppContext.getInstance().canvas).getGameAction(keyCode)) != 2
                && gameAction != 5 && gameAction != 1 && gameAction != 6
                && gameAction != 8 && !BaseCanvas.isNavigationKey(keyCode)) || keyCode <= 0)
            if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
                byte index;
                if (this.headerCommand != null && !this.inSubMenu) {
                    if (keyCode == 42) {
                        index = 11;
                    } else if (keyCode == 35) {
                        index = 0;
                    } else if (keyCode == 48) {
                        index = 10;
                    } else {
                        index = (byte) (keyCode - 48);
                    }
                } else if (keyCode == 48) {
                    index = 9;
                } else if (keyCode == 42) {
                    index = 10;
                } else if ((index = (byte) (keyCode - 49)) < 0) {
                    return false;
                }
                // Inside the sub menu a digit selects and dispatches at once, bounded by the
                // current sub list.
                if (this.inSubMenu) {
                    if (index >= subCommands.size()) {
                        return false;
                    }
                    this.subSelectedIndex = index;
                    return dispatchSubSelected();
                }
                if (index >= this.commands.size()) {
                    return false;
                }
                // A parent row becomes selected and its sub menu opens unless it is a header;
                // false is returned because nothing was dispatched. moveSelection(0) runs while
                // inSubMenu is still false, so it only fits scrollTop and resets the label scroll.
                if (hasSubItems(index)) {
                    selectedIndex = index;
                    if (!isHeaderCommand((Command) this.commands.elementAt(index))) {
                        moveSelection(0);
                        this.inSubMenu = true;
                        redrawPending = true;
                        this.scrollToSelected = true;
                        this.redrawItems = true;
                        subScrollTop = 0;
                        this.subSelectedIndex = 0;
                    }
                    return false;
                }
                selectedIndex = index;
                return dispatchSelected();
            } else {
                return true;
            }
        return false;
    }

    /**
     * Acts on the current selection: dispatches a sub entry, opens a parent's sub menu (returning
     * false), or dispatches a plain row.
     */
    public final boolean selectCurrent() {
        if (this.inSubMenu) {
            return dispatchSubSelected();
        }
        if (hasSubItems(selectedIndex)) {
            if (!isHeaderCommand((Command) this.commands.elementAt(selectedIndex))) {
                this.inSubMenu = true;
                requestRedraw();
                this.scrollToSelected = true;
                subScrollTop = 0;
                this.subSelectedIndex = 0;
            }
            return false;
        }
        return dispatchSelected();
    }

    public final void moveUp() {
        this.scrollToSelected = false;
        moveSelection(-1);
    }

    /**
     * Reduces the index by the item count with Utils, then shifts the window so that the selection
     * is visible. Moving below it makes the row the last visible one (with 5 rows and scrollTop 0,
     * reaching row 5 gives scrollTop 1); moving above it makes the row the first.
     */
    private void moveSelection(int delta) {
        labelScroll = 0;
        scrollTick = 0;
        if (this.inSubMenu) {
            this.subSelectedIndex += delta;
            // The cast to byte limits the sub menu index to the byte range.
            this.subSelectedIndex = Utils.modByte((byte) this.subSelectedIndex, (byte) subItemCount);
            if (subScrollTop + visibleRows <= this.subSelectedIndex) {
                subScrollTop = this.subSelectedIndex - visibleRows + 1;
                this.scrollToSelected = true;
                this.redrawItems = true;
            }
            if (this.subSelectedIndex >= subScrollTop) {
                return;
            }
            subScrollTop = this.subSelectedIndex;
            this.scrollToSelected = true;
        } else {
            selectedIndex += delta;
            selectedIndex = Utils.modInt(selectedIndex, this.itemCount);
            if (scrollTop + visibleRows <= selectedIndex) {
                scrollTop = selectedIndex - visibleRows + 1;
                this.redrawItems = true;
            }
            if (selectedIndex >= scrollTop) {
                return;
            }
            scrollTop = selectedIndex;
        }
        this.redrawItems = true;
    }

    public final void moveDown() {
        this.scrollToSelected = false;
        moveSelection(1);
    }

    /**
     * Does nothing if no sub menu is open; otherwise it queues a full repaint so the area the sub
     * menu covered is redrawn.
     */
    private void closeSubMenu() {
        if (this.inSubMenu) {
            redrawPending = true;
            fullRedraw = true;
            this.inSubMenu = false;
        }
    }

    /**
     * Opens the selected row's sub menu at its first entry, but only for a non-header parent.
     */
    private void enterSubMenuIfNeeded() {
        if (hasSubItems(selectedIndex) && !isHeaderCommand((Command) this.commands.elementAt(selectedIndex))) {
            this.inSubMenu = true;
            this.scrollToSelected = true;
            this.redrawItems = true;
            subScrollTop = 0;
            this.subSelectedIndex = 0;
        }
    }

    public final void goBack() {
        closeSubMenu();
    }

    public final void openSelected() {
        enterSubMenuIfNeeded();
    }

    /**
     * commands.elementAt throws for an index out of range, so handleKey checks the index against
     * the size before calling this.
     */
    private boolean hasSubItems(int index) {
        Vector subItems;
        if (subMenus != null && (subItems = (Vector) subMenus.get(this.commands.elementAt(index))) != null
                && subItems.size() != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sends nothing and returns false when no listener is set or the row is a header; otherwise
     * passes AppContext's current target.
     */
    private boolean dispatchSelected() {
        Command command = (Command) this.commands.elementAt(selectedIndex);
        if (this.listener != null && !isHeaderCommand(command)) {
            this.listener.onCommand(command, AppContext.getInstance().currentTarget);
            return true;
        }
        return false;
    }

    /**
     * Expects the sub menu of the selected row to exist and listener to be set; only the sub menu
     * paths call it.
     */
    private boolean dispatchSubSelected() {
        Vector subItems;
        Command command;
        if (!isHeaderCommand(command = (Command) (subItems = (Vector) subMenus.get(this.commands.elementAt(selectedIndex)))
                .elementAt(this.subSelectedIndex))) {
            this.listener.onCommand(command, AppContext.getInstance().currentTarget);
            return true;
        }
        return false;
    }

    /**
     * Only MenuCommand instances can be headers; every other Command counts as a normal entry.
     */
    private static boolean isHeaderCommand(Command command) {
        boolean isMenu;
        if ((isMenu = command instanceof MenuCommand)
                && ((MenuCommand) command).header) {
            return true;
        }
        return false;
    }

    /**
     * Calls Dispatcher.repaintInstance only while labelTruncated is set; the scrolling in
     * drawItems advances one step per paint.
     */
    public final void playPendingSound() {
        if (this.labelTruncated) {
            Dispatcher.repaintInstance();
        }
    }

    /**
     * Example: a 320-pixel screen with footer 30, topInset 20 and rowHeight 20 gives (290 - 26) /
     * 20 = 13 visible rows. rowHeight must be non-zero; initLayout sets it before the first call.
     */
    public final void updateGeometry() {
        this.topInset = BaseCanvas.headerHeight;
        this.cachedRowHeight = rowHeight;
        int availableHeight;
        visibleRows = ((availableHeight = BaseCanvas.screenHeight - this.footerHeight)
                - (6 + this.topInset)) / rowHeight;
        listTop = (BaseCanvas.screenWidth - viewWidth) / 2;
    }

    /**
     * The track is visibleRows rows tall, and the thumb height and offset are proportional to
     * visibleRows / count and first / count. With 5 rows of 20 pixels, 20 items and first 10, the
     * track is 100, the thumb 25 and its offset 50.
     */
    private void drawScrollbar(Graphics graphics, int count, int first,
                               int x, int y) {
        this.trackHeight = visibleRows * rowHeight;
        this.thumbHeight = visibleRows * this.trackHeight / count;
        this.thumbY = first * this.trackHeight / count;
        graphics.setColor(palette[11]);
        // Draws a track base in slot 11, then the inner track, the thumb and the two edge lines in
        // resource colours, all ending at the right edge x.
        graphics.fillRect(x - BaseCanvas.scrollBarWidth, y + 1, BaseCanvas.scrollBarWidth, this.trackHeight - 1);
        graphics.setColor(App.resources.getHexByKey("CST"));
        graphics.fillRect(x - BaseCanvas.scrollBarWidth + BaseCanvas.scrollTrackInset, y + 1,
                BaseCanvas.scrollBarWidth - 2 * BaseCanvas.scrollTrackInset, this.trackHeight - 1);
        graphics.setColor(App.resources.getHexByKey("CSC"));
        graphics.fillRect(x - BaseCanvas.scrollBarWidth + BaseCanvas.scrollThumbInset, this.thumbY + y + 1,
                BaseCanvas.scrollBarWidth - 2 * BaseCanvas.scrollThumbInset, this.thumbHeight - 1);
        graphics.setColor(App.resources.getHexByKey("CSB"));
        graphics.drawLine(x - BaseCanvas.scrollBarWidth, y + 1, x - BaseCanvas.scrollBarWidth,
                y + this.trackHeight - 1);
        graphics.drawLine(x - 1, y + 1, x - 1,
                y + this.trackHeight - 1);
    }

    /** Keeps the sub menu scroll window consistent after a resize (layout). */
    public final void ensureSubVisible() {
        layout();
    }

    /** = insertCommand(command, index) (ContactListScreen's name). */
    public final void addCommandAt(Command command, int index) {
        insertCommand(command, index);
    }

    /** Closes the menu back to its first row (= reset()). */
    public final void close() {
        reset();
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Closes the menu (reset). */
    public final void dismiss() {
        // Has the same effect as close(): the registered commands and sub menus stay, and only the
        // selection and scroll state return to the top.
        this.reset();
    }
}
