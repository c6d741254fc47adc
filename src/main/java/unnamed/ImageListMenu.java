package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrolling list of text items with optional icons, number column and separator rows; each label
 * is stored as "flag" + SEPARATOR + text, where flag "1" marks a separator.
 */
public final class ImageListMenu extends BaseCanvas {
    
    /** Holds Strings displayed in list. */
    private Vector labels;
    
    /** Holds codes associated with each item in list. These codes are
      * assumed to uniquely identify the item in the list. */
    private Vector keys;
    
    /** Height of each row in pixels. */
    private int rowHeight = 0;
    
    /** Number of items in list. */
    public int itemCount = 0;

    /** Number of list items that can display on screen at one time. */
    private int visibleCount = 0;
    
    /** Height of the item background in pixels. Each row adds a 2 pixel
      * gap below it. */
    private int itemHeight = 0;

    /** Width of the area in which text is rendered. */
    private int contentWidth = 0;

    /** Vertical offset added to the text position. */
    private int textYOffset = 0;

    /** Width of icons if icons exist (value includes padding). */
    private int iconWidth = 0;

    /** Flag indicating whether the list is displaying icons. */
    private boolean hasIcons = false;

    /** Placeholder rendered in place of icon for highlighted item. */
    private Image selectedIcon;

    /** Placeholder rendered in place of icon for non-highlighted items. */
    private Image normalIcon;

    /** Vector-based collection of icons used when selecting highlighted item. */
    private Vector selectedIcons = new Vector();

    /** Vector-based collection of icons used for all non-highlighted items. */
    private Vector normalIcons = new Vector();

    /** Whether item numbers are drawn in a column before each item. */
    public boolean showNumbers;

    /** Whether moving past either end of the list wraps around. */
    private boolean wrapAround = true;

    /** Number of items by which list is currently scrolled. */
    public int scrollOffset = 0;

    /** Number of empty pixels left on screen after an exact multiple
     *  of list items is displayed. */
    private int leftoverHeight = 0;

    /** The maximum number by which we may shift the menu off screen.
      * In general, maxScroll = itemCount - visibleCount + 1. */
    private int maxScroll = 0;

    /** Largest width of icon in menu. */
    private int maxImageWidth = 0;
    
    /** Largest height of the icon in the menu. */
    private int maxImageHeight = 0;
    
    /** Separates the item flag from the item text in a stored label. */
    private final static String SEPARATOR = ":^%$";
    /**
     * Cached so the text offset after the separator can be computed without recomputing the length
     * on every lookup.
     */
    private final static int SEPARATOR_LENGTH = SEPARATOR.length();

    /** Width of the list. */
    private int listWidth = 0;

    /** The command sent to menu's listener when "up" action was performed. */
    public static MenuCommand UP_EVENT = new MenuCommand("UP", 4, 1);
    
    /** The command sent to menu's listener when "down" action was performed. */
    public static MenuCommand DOWN_EVENT = new MenuCommand("DOWN", 4, 1);
    
    /** Whether the listener is notified when the user moves the menu cursor
     *  up or down. */
    public boolean notifyListener;

    /** Array of colors used in rendering the list. */
    private int[] colors;

    /** Text to display if there are no items in the list. */
    public String emptyText = null;
    
    /** On-screen X offset of text of selected list item. */
    public int textScroll = 0;
    
    /** On-screen width of digit rendered in current font. */
    private int digitWidth;
    
    /** Number of animation frames waited before or after scrolling the text. */
    private int scrollPause = 0;
    
    /** Flag indicating if main text has finished scrolling and is waiting to restart. */
    private boolean scrollWaiting = false;

    /** Auxiliary items; cleared together with the list. */
    private Vector auxiliaryItems = new Vector();
    
    /** Collection of file paths whose images and sizes are loaded for display. */
    private Vector filePaths = new Vector();
    
    /** Set to true after image file path is loaded into memory. */
    private boolean[] loadedFlags;

    /** Set by setFilePaths; the next tick starts loading the images. */
    private boolean loadRequested = false;

    /**
     * Constructor.
     * @param id value passed to the base screen.
     */
    public ImageListMenu(int id) {
        super(id);
        // visibleCount is still 0 here, so both vectors start empty and grow with the default
        // increment.
        labels = new Vector(visibleCount, visibleCount);
        keys = new Vector(visibleCount, visibleCount);
        // Runs before the palette is set, so layout must not depend on colors.
        recalculateLayout();
        BaseCanvas.background = Splash.getInstance();
        initColors();
    }
    
    /** Set default values for color palette */
    private void initColors() {
        colors = new int[] {
            App.resources.getColor("CLB"), // background
            0xffffff,
            App.resources.getColor("CLTH"),
            0xffffff,
            App.resources.getColor("CLF"), // normal item text
            App.resources.getColor("CLFS"),// selected item text
            App.resources.getColor("CLIB"),// item background
            App.resources.getColor("CLIS"),// selected item background
            App.resources.getColor("CLIC"),// icon shim color
            App.resources.getColor("CLLBS"),    // highlighted number background
            App.resources.getColor("CLLBUS"),   // normal number background
            App.resources.getColor("CLLFS"),    // highlighted number text
            App.resources.getColor("CLLFUS"),   // normal item number text
            0xffffff
        };
        // The base screen draws from palette, so it must point at the same array as colors.
        palette = colors; // set the palette of the BaseCanvas
    }

    /**
     * Sets a custom color map for the list.
     * @param colors the colors, indexed as in the default palette.
     */
    public final void setColors(int[] colors) {
        // The array is kept, not copied; it must have at least 13 entries because drawItems reads
        // indexes up to 12.
        this.colors = colors;
        palette = this.colors;
    }
    
    /**
     * Resets size based on recorded screen height and width.
     */
    public final void resetSize() {
        // Passes the stored screen size; setSize itself ignores its arguments.
        setSize(Resources.getWidth(), Resources.getHeight());
    }
    
    /** Resizes the arrow bar to the current screen dimensions and recomputes
     *  all layout geometries. The given dimensions are not used.
     *  @param w the width of the object.
     *  @param h the height of the object. */
    public final void setSize(int w, int h) {
        // The nested ifs bind as "if arrowBar exists, then choose orientation"; in landscape width
        // and height are swapped.
        if (arrowBar != null)
        if (landscape)
            arrowBar.setSize(screenHeight, screenWidth);
        else
            arrowBar.setSize(screenWidth, screenHeight);
        // Pixel scroll is reset so the frame is redrawn from the top after a resize.
        super.scrollOffset = 0;
        recalculateLayout();
        // Runs after the layout so visibleCount is current when the offset is clamped.
        updateScrollOffset();
    }

    /**
     * Updates the scrollOffset value.
     */
    private void updateScrollOffset() {
        // The dangling else pairs with "if (landscape)": in landscape the offset keeps the
        // selection on the last visible row; otherwise a selection within the first page resets
        // any positive offset to 0.
        if (landscape)
        if (selectedIndex < visibleCount)
            return;
        else
            scrollOffset = selectedIndex - visibleCount + 1;
        else
        if (selectedIndex < visibleCount)
        if (scrollOffset > 0)
            scrollOffset = 0;
    }
   
    /**
     * Recalculate all layout parameters.
     */
    private void recalculateLayout() {
        computeLayout(false);
    }
    
    /**
     * Recalculate all layout parameters and subsequently correct for the
     * presence of a scrollbar.
     * @param scrollbarExists a boolean that is set to true if this needs to
     *                        correct for a present scrollbar.
     */
    private void computeLayout(boolean scrollbarExists) {
        // The first pass uses the full width; a second pass narrows it when a scrollbar turns out
        // to be needed.
        listWidth = scrollbarExists ? screenWidth - scrollbarWidth : screenWidth;
        // Width of "0" is used as a margin unit when deciding whether the selected text must
        // scroll.
        digitWidth = font.stringWidth("0");
        int rowHeight = 0;
        int contentHeight = 0;
        int contentWidth = 0;
        
        Image image = null;
        // Finds the largest icon size; byte[] entries are decoded here just to measure them.
        for (int i=0; i<normalIcons.size(); ++i) { // search icons for largest
            if (normalIcons != null && normalIcons.size() > 0) {
                if (normalIcons.elementAt(i) instanceof byte[]) {
                    byte[] bytes = (byte[])normalIcons.elementAt(i);
                    image = Image.createImage(bytes, 0, bytes.length);
                } else {
                    image = (Image)normalIcons.elementAt(i);
                }
                if (image.getHeight() > contentHeight) contentHeight = image.getHeight();
                if (image.getWidth() > contentWidth) contentWidth = image.getWidth();
            }
        }
        
        // The maxima only grow, so later scaled icons never shrink below an earlier largest icon.
        if (contentWidth > maxImageWidth) maxImageWidth = contentWidth;
        if (contentHeight > maxImageHeight) maxImageHeight = contentHeight;
        
        if (hasIcons) {
            // A row is as tall as the taller of the font and the largest icon.
            rowHeight = (fontHeight > contentHeight) ? fontHeight : contentHeight;
            // Example: a 16 px wide icon gives iconWidth 20 and, on a 240 px list, contentWidth
            // 240 - 4 - 16 - 4 = 216.
            iconWidth = contentWidth + 4;
            this.contentWidth = listWidth - 4 - contentWidth;
            this.contentWidth -= 4;
        } else {
            rowHeight = fontHeight;
            iconWidth = 4;
            this.contentWidth = listWidth;
            this.contentWidth -= 6;
        }
        
        if (showNumbers) {
            // The column is sized for the widest number, using 'M' as the widest glyph; e.g. 120
            // items give 3 digits plus 4 px padding.
            String h = String.valueOf(itemCount);
            int num = font.charWidth('M')*h.length() + 4;
            this.contentWidth -= num; // leave room for the number column
        }
        
        if (hasScrollbar()) this.contentWidth -= scrollbarWidth; // leave room for the scrollbar
        // Example: a 14 px font gives itemHeight 20 and rowHeight 22, the extra 2 px being the gap
        // between rows.
        this.itemHeight = rowHeight + 6; // add padding to itemHeight
        this.rowHeight = this.itemHeight + 2;
        
        visibleCount = 0;
        int yLocation = BaseCanvas.margin + topOffset;
        if (arrowBar != null) yLocation += arrowBar.height;
        // Counts only rows that fit completely above the bottom edge of the screen.
        for (int i=yLocation; i+this.rowHeight<screenHeight; i+=this.rowHeight) {
            visibleCount++;
        }
        
        // Added to totalHeight so the last page can scroll fully into view.
        leftoverHeight = screenHeight - yLocation - visibleCount*this.rowHeight; // unused space below the last full row
        itemCount = labels.size();
        totalHeight = (itemCount*this.rowHeight) + leftoverHeight;
        
        // Example: 10 items with 4 visible give maxScroll 7; never negative.
        maxScroll = (itemCount-visibleCount+1 >= 0) ? itemCount-visibleCount+1 : 0;
        updateScroll();
        // The nested ifs recurse at most once: the second pass passes true and cannot recurse
        // again.
        if (hasScrollbar())
        if (!scrollbarExists) // Correct for the scrollbar if we can't find it
            computeLayout(true);
    }
    
	/**
     * Sets the top offset of this screen.
     * @param offset the top offset
     */
    public final void setTopOffset(int offset) {
    	// Layout is recomputed because topOffset changes the first row position and visibleCount.
    	topOffset = offset;
    	recalculateLayout();
    }

	/**
     * Display an image at top offset of menu.
     * @param image the header image.
     */
    public final void setImage(Image image) {
        headerImage = image;
        // No header image means no top offset.
        topOffset = (short)((headerImage == null) ? 0 : headerImage.getHeight());
        recalculateLayout();
    }
    
    /**
     * Display text or image at top offset of menu.
     * @param image the header image.
     * @param text the header text.
     */
    public final void setImageAndText(Image image, String text) {
        headerImage = image;
        // Header text is cut to fit the screen width in the label font.
        headerText = Utils.truncateWithEllipsis(text, Resources.labelFont, screenWidth);
        if (headerImage != null) {
            topOffset = headerImage.getHeight();
        }
        // Later checks override earlier ones, so with both image and text the offset is the sum of
        // both heights plus 4 px.
        if (!Utils.isEmpty(text)) {
            topOffset = BaseCanvas.itemHeight + 4;
        }
        if (!Utils.isEmpty(text) && headerImage != null) {
            topOffset = headerImage.getHeight() + BaseCanvas.itemHeight + 4;
        }
        recalculateLayout();
    }
    
    /**
     * Sets the header images and title and recomputes the layout.
     * @param image the header image.
     * @param title the text for the header title.
     * @param normal the second image.
     */
    public final void setTitleAndIcons(Image image, String title, Image normal) {
        // Header changes can alter the space above the list, hence the relayout.
        super.setTitleAndIcons(image, title, normal);
        recalculateLayout();
    }
    
    /**
     * Sets the Owner property.
     * @param menu the ArrowBar menu to use (can be null).
     * @param owner the owner.
     */
    public final void setOwner(ArrowBar menu, Messenger owner) {
        // The arrow bar height is part of the layout, so it must be recomputed after the owner and
        // menu change.
        super.setOwner(menu, owner);
        recalculateLayout();
    }
    
    /**
     * Sets the list icons that will be used for highlighted and non-highlighted
     * items.
     * @param selected the icons displayed for selected items.
     * @param normal the icons displayed for non-selected items.
     */
    public final void setIcons(Vector selected, Vector normal) {
        // The vectors are stored as given; later image loading writes into them by index.
        selectedIcons = selected;
        normalIcons = normal;
        // Icons are enabled only when both vectors are given; passing null leaves hasIcons
        // unchanged.
        if (selectedIcons != null && normalIcons != null) {
            hasIcons = true;
            recalculateLayout();
        }
    }
    
    /**
     * Returns list item key of selected item.
     * @return the selected key.
     */
    public final String getSelectedKey() {
        // Keys are either Integer positions or Strings, depending on how items were added; an
        // Integer position is returned as its decimal text.
        return keys.elementAt(selectedIndex).toString();
    }
    
    /**
     * Returns item text of specified index in model.
     * @param index the index of the item.
     * @return the item text.
     */
    public final String getItemText(int index) {
        String str = (String)labels.elementAt(index);
        // Skips the flag and separator to return just the displayed text.
        int location = str.indexOf(SEPARATOR) + SEPARATOR_LENGTH;
        return str.substring(location);
    }
    
    /**
     * Returns item text of selected item in model.
     * @return the item text.
     */
    public final String getSelectedItemText() {
        String str = (String)labels.elementAt(selectedIndex);
        int location = str.indexOf(SEPARATOR) + SEPARATOR_LENGTH;
        return str.substring(location);
    }
    
    /**
     * Adds an item to the model.
     * @param text the item text.
     */
    public final void addItem(String text) {
        addItem(text, 0);
    }

    /**
     * Adds an item to the model with a given flag; a flag of 1 marks the item
     * as a non-selectable separator.
     * @param text the item text.
     * @param isAuxiliary the flag of the item.
     */
    public final void addItem(String text, int isAuxiliary) {
        // The flag is written as its decimal text; only "0" draws as text and "1" is treated as a
        // separator.
        StringBuffer buffer = new StringBuffer().append(isAuxiliary).append(SEPARATOR).append(text);
        labels.addElement(buffer.toString());
        // The key is the item's position, as an Integer.
        keys.addElement(new Integer(labels.size()-1));
        itemCount = labels.size();
        totalHeight = (itemCount*rowHeight) + leftoverHeight;
        maxScroll = (itemCount-visibleCount+1 >= 0) ? itemCount-visibleCount+1 : 0;
    }
    
    /**
     * Adds an item with the given key, unless the key already exists.
     * @param key a unique identifier associated with the item.
     * @param text the text displayed for the item.
     */
    public final void addKeyedItem(String key, String text) {
        // Duplicate keys are ignored silently.
        addKeyedItemIfAbsent(key, text);
    }
    
    /**
     * Adds item to list and associates given key with the item. The item is
     * not added to the list if the key already exists in the key list.
     * @param key a unique identifier associated with the item; this string
     *      is not displayed; it is used by methods retrieving the value
     *      of the key of the selected item.
     * @param text the descriptive text associated with the key; this string
     *      is displayed to the user in the list.
     */
    private void addKeyedItemIfAbsent(String key, String text) {
        // Do not add if key already exist in key list
        if (keys.contains(key)) return;
        // The key and label are appended together so their indexes stay aligned.
        keys.addElement(key);
        StringBuffer buffer = new StringBuffer().append(0).append(SEPARATOR).append(text);
        labels.addElement(buffer.toString());
        itemCount = labels.size();
        totalHeight = (itemCount*rowHeight) + leftoverHeight;
        maxScroll = (itemCount-visibleCount+1 >= 0) ? itemCount-visibleCount+1 : 0;
    }

    /**
     * Paints the list items, the arrow bar and the frame.
     * @param g the graphics context.
     */
    public final void paintList(Graphics g) {
        drawItems(g);
        if (arrowBar != null) {
            arrowBar.draw(g);
        }
        // Set after drawing, so the frame reflects the offset of the items just drawn.
        super.scrollOffset = scrollOffset*rowHeight;
        drawFrame(g);
    }
    
    /**
     * Scans the flag of the item and returns true if the item is marked as a
     * separator.
     * @param index the index of the item.
     * @return true if the marker is found; false otherwise.
     */
    private boolean isMarked(int index) {
        // Reads the flag before the first separator; a label without a separator would make
        // substring fail.
        String tempStr2 = labels.elementAt(index).toString();
        int start = tempStr2.indexOf(SEPARATOR);
        String tempStr = tempStr2.substring(0, start);
        if (tempStr.equals("1")) {
            return true;
        }
        return false;
    }
    
    /**
     * Draw the list contents and highlight the selected item.
     * @param g the graphics context.
     */
    private void drawItems(Graphics g) {
        int startDrawLocation = 0;
        int leftOrigin = 0;
        
        if (arrowBar != null) startDrawLocation += arrowBar.height;
        
        // Clears the whole screen before the header and rows are painted.
        fillBackground(g, colors[0]);
        if (headerImage != null || !Utils.isEmpty(headerText)) {
          drawTitle(g, startDrawLocation);
          // Leaves a 2 px gap between the header and the first row.
          startDrawLocation += 2;
        }
        
        // Move down by the amount of designated top offset
        startDrawLocation += topOffset;
        
        int startIndex = 0;
        int endIndex = 0;
        
        startIndex = scrollOffset;
        // Draws only rows in the current window, up to visibleCount rows starting at scrollOffset.
        endIndex = (itemCount-scrollOffset > visibleCount) ?
        visibleCount+scrollOffset : itemCount;
        
        g.setFont(font);
        // Display empty text because we had no items to display
        if (endIndex==0) {
            listWidth = screenWidth;
            g.setColor(colors[5]);
            if (emptyText != null) {
                // Short empty text is centered; longer text scrolls horizontally using the same
                // timing as item text.
                if (font.stringWidth(emptyText) < Resources.getWidth()) {
                    g.drawString(emptyText,(Resources.getWidth() >> 1),
                        startDrawLocation + 3 + textYOffset, Graphics.HCENTER|Graphics.TOP);
                } else {
                    needsRedraw = true;
                    needsRedraw = true;
                    // Once scrolled past the end, scrolling pauses before it restarts.
                    if (textScroll < -(font.stringWidth(emptyText) - contentWidth + leftOrigin + digitWidth)) {
                        if (!scrollWaiting) {
                            scrollWaiting = true;
                            scrollPause = 0;
                        }
                    }
                    g.drawString(emptyText, leftOrigin + textScroll,
                        startDrawLocation + 3 + textYOffset, Graphics.LEFT|Graphics.TOP);
                }
            }
            return;
        }
        
        // Draw menu items
        int width = 0; // width of the number column
        if (showNumbers) {
            String h = String.valueOf(itemCount);
            width = font.charWidth('M')*h.length() + 4;
        }
        
        String currentText = null;
        Image currentIcon = null;
        
        for (int currentIndex=startIndex; currentIndex<endIndex; currentIndex++) {
            boolean currentItemIsMarked = isMarked(currentIndex);
            int xOffset = 2;
            
            String tempStr2 = (String)labels.elementAt(currentIndex);
            int start = tempStr2.indexOf(SEPARATOR);
            String tempStr = tempStr2.substring(0, start);
            // Any flag other than "0" draws a fixed line of underscores instead of the text.
            if (tempStr.equals("0"))
                currentText = tempStr2.substring(start + SEPARATOR_LENGTH);
            else
                currentText = "____________________________________"; // separator item

            if (currentIndex == selectedIndex) {
                if (showNumbers) {
                    g.setColor(colors[9]);
                    // Selected rows are 1 px taller, covering the row gap above the next row.
                    g.fillRect(0, startDrawLocation, width, itemHeight+1);
                }
                // Draw item's background
                g.setColor(colors[7]);
                g.fillRect(width, startDrawLocation, listWidth-width, itemHeight+1);
                
                // Uses the per-item icon when one exists at this index, otherwise the shared
                // placeholder.
                if (selectedIcons != null && selectedIcons.size() > currentIndex)
                    currentIcon = toImage(selectedIcons.elementAt(currentIndex));
                else
                    currentIcon = selectedIcon;
            } else {
                if (normalIcons != null && normalIcons.size() > currentIndex)
                    currentIcon = toImage(normalIcons.elementAt(currentIndex));
                else
                    currentIcon = normalIcon;
                
                // Draw app number and border
                if (showNumbers) {
                    g.setColor(colors[10]);
                    g.fillRect(0, startDrawLocation, width, itemHeight);
                }
                
                // Separator rows never get the icon column, so their background spans the whole
                // row.
                if (currentIcon != null && !currentItemIsMarked) {
                    // Draw icon's background (shim color)
                    g.setColor(colors[8]);
                    g.fillRect(width, startDrawLocation, iconWidth, itemHeight);
                    
                    // Draw item's background
                    g.setColor(colors[0]);
                    // The first setColor is overwritten at once; colors[6] is what fills the row.
                    g.setColor(colors[6]);
                    g.fillRect(width + iconWidth, startDrawLocation,
                        listWidth - width - iconWidth, itemHeight);
                } else {
                    // Draw item's background
                    g.setColor(colors[6]);
                    g.fillRect(width, startDrawLocation, listWidth - width, itemHeight);
                }
            }
            
            if (showNumbers) {
                int color = 12;
                // Palette index 11 is for the selected number and 12 for the others.
                if (currentIndex == selectedIndex) color = 11;
                g.setColor(colors[color]);
                g.drawString(String.valueOf((currentIndex + 1)), (width/2), startDrawLocation + 3, Graphics.HCENTER|Graphics.TOP);
            }

            // Start menu item contents at padding
            leftOrigin = width + xOffset;
            if (currentIcon != null && !currentItemIsMarked) { // indent the icon, if one exists
                // The icon is vertically centered in the item background.
                int y_coord = startDrawLocation + (itemHeight>>1);
                g.drawImage(currentIcon, leftOrigin, y_coord, Graphics.VCENTER|Graphics.LEFT);
                // Pad the text after the icon
                leftOrigin += iconWidth + 4;
            }
            
            // Draw item string
            if (currentText != null) {
                if (currentIndex == selectedIndex) {
                    g.setColor(colors[5]);
                } else {
                    g.setColor(colors[4]);
                }
                g.setFont(font);
                // Pad before the text
                leftOrigin += 4;
                // Scroll the text if we had some text that was too large to fit in the box
                int maxTextWidth = contentWidth;
                // Only the selected item scrolls, and only when its text is wider than the content
                // width less two digit widths.
                if (font.stringWidth(currentText) > maxTextWidth - digitWidth*2 && currentIndex == selectedIndex) {
                    needsRedraw = true;
                    needsRedraw = true;
                    // Check if we finished running the length of the text
                    if (textScroll < -(font.stringWidth(currentText) - maxTextWidth + leftOrigin + digitWidth)) {
                        if (!scrollWaiting) {
                            // Ensure we only do this one time
                            scrollWaiting = true;
                            scrollPause = 0;
                        }
                    }
                    // Actually set the clip box in which text will be drawn
                    g.setClip(leftOrigin, startDrawLocation + 3 + textYOffset, contentWidth, itemHeight);
                    g.drawString(currentText, leftOrigin + textScroll,
                        startDrawLocation + (itemHeight-fontHeight)/2, Graphics.LEFT|Graphics.TOP);
                    // Reset back to original clip
                    g.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    if (currentIndex == selectedIndex) {
                        // Clears scrolling when the selected item fits, so the animation stops.
                        needsRedraw = false;
                        needsRedraw = false;
                    }
                    String words = currentText;
                    if (!currentItemIsMarked) {
                        // cut the string at the correct place
                        words = Utils.truncateWithEllipsis(currentText, font, maxTextWidth);
                        g.drawString(words, leftOrigin,
                            startDrawLocation + (itemHeight-fontHeight)/2, Graphics.LEFT|Graphics.TOP);
                    } else {
                        // Separator rows are centered in a fixed grey instead of the palette
                        // color.
                        g.setColor(0x999999);
                        g.drawString(words, (listWidth >> 1), startDrawLocation + 3 + textYOffset, Graphics.HCENTER|Graphics.TOP);
                    }
                }
            }
            startDrawLocation += rowHeight;
        }
    }
    
    /**
     * Converts Object to Image.
     * @param o the Object to check.
     * @return the converted Image.
     */
    private static Image toImage(Object o){
      // A byte[] that cannot be decoded gives null, and the row then draws without an icon.
      if (o instanceof byte[]) {
        Image i = null;
        byte[] a = (byte[])o;
        try {
          i = Image.createImage(a, 0, a.length);
        } catch (Exception e) {}
        catch (Error e) {}
        return i;
      }
      return (Image)o;
    }
    
    /**
     * Scales icon to fit contents by width and height.
     * @param menuIcon the icon to scale.
     * @return the menuIcon unscaled or modified down to fit the proportions.
     */
    private Image scaleIcon(Image menuIcon) {
        Image returnImage = menuIcon;
        // Scales only when the icon exceeds the largest size measured in computeLayout.
        if (menuIcon.getWidth() > maxImageWidth || returnImage.getHeight() > maxImageHeight) {
            returnImage = Utils.scaleImage(returnImage, maxImageWidth, maxImageHeight);
        }
        return returnImage;
    }
    
    /**
     * Erases all list items and resets selection vector to top of list.
     */
    public final void clearAll() {
        labels.removeAllElements();
        keys.removeAllElements();
        // The icon vectors are emptied in place, so the vectors passed to setIcons are emptied
        // too.
        if (selectedIcons != null) selectedIcons.removeAllElements();
        if (normalIcons != null) normalIcons.removeAllElements();
        selectedIndex = 0;
        scrollOffset = 0;
        itemCount = 0;
        leftoverHeight = 0;
        maxScroll = 0;
        if (filePaths != null) filePaths.removeAllElements();
        if (auxiliaryItems != null) auxiliaryItems.removeAllElements();
    }
    
    /** 
     * Sets the location of the selection vector.
     * @param index the location of the selection.
     */
    public final void setSelection(int index) {
        selectedIndex = index;
        // Puts the selection on the last visible row when it lies beyond the first page.
        scrollOffset = (selectedIndex-visibleCount+1 > 0) ? selectedIndex-visibleCount+1 : 0;
    }
    
    /**
     * Moves the selection vector up one position, skipping separator items, and
     * wraps around at top of list if enabled. If there is a listener and
     * notification is enabled, sends it an event.
     */
    public final void moveUp() {
        if (selectedIndex > 0) {
            if (selectedIndex <= scrollOffset) {
                if (maxScroll > 0) {
                    // When the selection is at the top of the window, the window moves up by one.
                    scrollOffset = Utils.modInt(--scrollOffset, maxScroll);
                }
            }

            // If the new item is a separator, moveUp recurses to skip it; a separator at index 0
            // is selected because recursion stops there.
            selectedIndex = Utils.modInt(--selectedIndex, itemCount);
            String tempStr2 = labels.elementAt(selectedIndex).toString();
            int start = tempStr2.indexOf(SEPARATOR);
            String tempStr = tempStr2.substring(0, start);
            if (tempStr.equals("1")) {
                moveUp();
            }
            resetScroll();
        } else if (wrapAround) {
            if (maxScroll > 0) {
                // On wrap, the window shows the last page and the selection goes to the last item.
                scrollOffset = Utils.modInt(itemCount-visibleCount, itemCount);
            }
            selectedIndex = Utils.modInt(itemCount-1, itemCount);
            resetScroll();
        }
        // The listener is notified once for each call, including recursive skips over separators.
        if (listener != null && notifyListener) {
            listener.onCommand(UP_EVENT, this);
        }
    }
    
    /**
     * Moves the selection vector down one position, skipping separator items,
     * and wraps around at bottom of list if enabled. If there is a listener and
     * notification is enabled, sends it an event.
     */
    public final void moveDown() {
        if (selectedIndex < itemCount-1) {
            // When the selection is on the last visible row, the window scrolls down by one;
            // modInt keeps it within maxScroll.
            if (selectedIndex == scrollOffset + visibleCount-1) {
                scrollOffset = Utils.modInt(++scrollOffset, maxScroll);
            }
            selectedIndex = Utils.modInt(++selectedIndex, itemCount);
            String tempStr2 = labels.elementAt(selectedIndex).toString();
            int start = tempStr2.indexOf(SEPARATOR);
            String tempStr = tempStr2.substring(0, start);
            // Consecutive separators are skipped by recursion; a trailing separator stays
            // selected.
            if (tempStr.equals("1")) {
                moveDown();
            }
            resetScroll();
        } else if (wrapAround) {
            // Wraps to the top; modInt(0, n) is 0.
            scrollOffset = Utils.modInt(0, itemCount);
            selectedIndex = Utils.modInt(0, itemCount);
            resetScroll();
        }
        if (listener != null && notifyListener) listener.onCommand(DOWN_EVENT, this);
    }
    
    /**
     * Moves selection vector to match numeric key pressed if key constant is direct ASCII.
     * @param code the key pressed.
     * @return true if key was acknowledged and handled by this menu; false otherwise.
     */
    public final boolean handleNumberKey(int code) {
        if (!showNumbers) return false;

        byte theIndex = -1;
        // Maps '1'..'9' to indexes 0..8; other keys leave -1 and reach no case.
        if (isDigitKey(code) && code > (int)'0' && code <= (int)'9') {
            theIndex = (byte)((code - (int)'0') - 1);
        }
        switch (code) {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // A key past the last item is consumed without moving.
                if (theIndex >= labels.size()) return true;
                // Steps one item at a time so separator skipping and scrolling stay consistent;
                // stepping onto a separator can land past the target.
                for (;theIndex != selectedIndex; ) {
                    if (theIndex < selectedIndex) moveUp();
                    else moveDown();
                }
                selectCurrent();
                break;
        }
        return true;
    }
    
    /**
     * Recalculates layout calculations if global layout state changed.
     */
    public final void onLayoutChanged() {
        if (resized) {
            recalculateLayout();
        }
        super.onLayoutChanged();
    }
    
    /**
     * Starts pending image loading and advances the text scroll. Called
     * repeatedly while the screen is animating.
     */
    public final void animate() {
    	try {
	        if (loadRequested) {
	            loadImagesAsync();
	            // Loading is started at most once for each request, because the flag is cleared.
	            needsRedraw = false;
	            loadRequested = false;
	        }
	        if (!scrollWaiting) {
	            // Text waits 10 frames, then moves 1 px each frame; at the end it waits 10 more
	            // frames and resets.
	            if (scrollPause > 10) {
	                textScroll--;
	            } else {
	                scrollPause++;
	            }
	        } else {
	            scrollPause++;
	            if (scrollPause > 10) {
	                resetScroll();
	            }
	        }
	        // Sets the frame interval used while animating.
	        refreshInterval = 100;
    	} catch (Exception e) {}
    }
    
    /**
     * A scrollbar is shown when the list holds more rows than fit on the screen.
     */
    public boolean hasScrollbar() {
        return itemCount > visibleCount;
    }

    /**
     * Clears text scrolling state.
     */
    public final void clearTextScroll() {
        needsRedraw = false;
        needsRedraw = false;
    }
    
    /**
     * Resets state variables used to animate main text.
     */
    private void resetScroll() {
        textScroll = 0;
        scrollPause = 0;
        scrollWaiting = false;
    }
    
    /**
     * Passes the key to the base screen unless it is a navigation key that is
     * ignored while the dispatcher is idle.
     * @param code the code pressed.
     */
    public final void onKeyPressed(int code) {
        int keyStates = -9999;
        try {
            keyStates = getGameAction(code);
        } catch (Exception pE) {}
        // -9999 stands for "no game action" when getKeyAction throws.
        boolean ignore = (keyStates == Canvas.LEFT ||
                          keyStates == Canvas.RIGHT ||
                          keyStates == Canvas.UP ||
                          keyStates == Canvas.DOWN ||
                          keyStates == Canvas.FIRE) || isNavigationKey(code);
        // Navigation keys pass through unless the dispatcher is idle; non-positive codes and soft
        // keys always pass.
        if (!ignore || code <= 0 || isSoftKey(code) || !Dispatcher.isIdle()) {
        } else {
            return;
        }
        super.onKeyPressed(code);
    }

    public final void setFilePaths(Vector filePaths) {
        this.filePaths = filePaths;
        // Flags are rebuilt for the new paths; an empty list leaves them null.
        this.loadedFlags = null;

        if (this.filePaths.size() > 0) {
            loadedFlags = new boolean[this.filePaths.size()];
        }
        needsRedraw = true;
        loadRequested = true;
    }
                                
    public final boolean isLoaded() {
        // The flags follow file order, so selectedIndex must be less than the number of paths.
        if (loadedFlags != null && loadedFlags[selectedIndex]) {
            return true;
        }
        return false;
    }
    
    /**
     * Loads the images at the file paths in a background thread, appends the
     * file size to each label and uses the scaled images as item icons.
     */
    private void loadImagesAsync() {
        Thread imageLoader = new Thread() {
            private final ImageListMenu menu;
            
            {
                menu = ImageListMenu.this;
            }
            
            public final void run() {
                // The loop reads filePaths, labels and icon vectors by the same index, so they
                // must be the same length.
                if (filePaths.size() > 0) {
                    for (int pass=0; pass<filePaths.size(); ++pass) {
                        try {
                            String uriSpec = (String)filePaths.elementAt(pass);
                            FileConnection fc = (FileConnection)Connector.open(uriSpec, Connector.READ);
                            InputStream in = fc.openInputStream();
                            // The whole file is read into memory at once, sized by the reported
                            // file size.
                            byte[] file = new byte[(int)fc.fileSize()];
                            for (int n = 0, r; n < file.length && (r = in.read(file, n, file.length - n)) > 0; n += r);

                            try {
                                String originalText = (String)labels.elementAt(pass);
                                String bytes = Utils.formatKilobytes(file.length);
                                String text = new StringBuffer().append(originalText).append(" (").append(bytes).append(" KB)").toString();
                                // Replaces the whole stored label, flag prefix included, with the
                                // size appended.
                                labels.setElementAt(text, pass);
                                Image fetchedImage = Image.createImage(file, 0, file.length);
                                if (fetchedImage != null) {
                                    Image scaledImage = menu.scaleIcon(fetchedImage);
                                    selectedIcons.setElementAt(scaledImage, pass);
                                    normalIcons.setElementAt(scaledImage, pass);
                                    // Set only when the decoded image is stored, so isLoaded
                                    // reflects success.
                                    loadedFlags[pass] = true;
                                }
                            } catch (Exception e) {
                            } catch (OutOfMemoryError e) {
                            } catch (Throwable e) {
                            } finally {
                                in.close();
                                try {
                                    fc.close();
                                } catch (Exception e) {
                                } catch (Throwable e) {
                                }
                                // Requests collection after each file so large buffers can be
                                // freed before the next load.
                                System.gc();
                            }
                        } catch (Exception e) {
                            // A security failure is reported to the listener but does not stop
                            // later files.
                            if (e instanceof SecurityException) {
                                listener.onCommand(Resources.securityError, menu);
                            }
                        } catch (OutOfMemoryError e) {
                        } catch (Throwable e) {}
                    }
                    // DOWN_EVENT signals the listener that loading is complete.
                    listener.onCommand(DOWN_EVENT, menu);
                    needsRedraw = true;
                }
            }
        };
        imageLoader.start();
    }

    // The BaseCanvas hooks and helpers under the names this list uses.
    /** Frame tick (BaseCanvas hook) = animate(). */
    public final void tick() {
        animate();
    }

    /** The screen's drawing (BaseCanvas hook) = paintList(g). */
    public final void paintContent(Graphics g) {
        paintList(g);
    }

    /** Soft keys and scroll arrows over the list (= paintOverlay). */
    public void drawFrame(Graphics g) {
        paintOverlay(g);
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Same as addItem(text). */
    public final void addEntry(String text) {
        addItem(text);
    }

    /** An item with its key (addKeyedItem). */
    public final void addItem(String key, String text) {
        addKeyedItem(key, text);
    }

    /** Same as clearAll. */
    public final void clear() {
        clearAll();
    }

    /** Text of the selected item (getSelectedItemText). */
    public final String getSelectedText() {
        return getSelectedItemText();
    }

    /** Key of the selected item (getSelectedKey). */
    public final String getSelectedValue() {
        return getSelectedKey();
    }

    /** The arrow bar and its owner (setOwner). */
    public final void addCommandItem(ArrowBar menu, Messenger owner) {
        setOwner(menu, owner);
    }

    /** Same as Dispatcher.isLimitedKeyboard. */
    public final boolean isLimitedKeyboard() {
        return Dispatcher.isLimitedKeyboard();
    }


    /** The item icons, selected and normal (setIcons). */
    public final void setTitleAndIcons(Vector selected, Vector normal) {
        setIcons(selected, normal);
    }


    /** The font of the item rows. */
    public final void setListFont(javax.microedition.lcdui.Font listFont) {
        font = listFont;
        fontHeight = listFont.getHeight();
    }

    // More of the controller's (AppContext2's) calls on the list.

    /** While false, the select key sends no command (a list with nothing to choose). */
    public boolean selectionEnabled = true;

    /** Row style; setStyle applies it. */
    public int style = 0;

    /** Set by the controller on archive lists (1: the header shows the archive's title). */
    public int headerMode;

    /** Set by the controller on lists whose rows have icons (setIcons gives them). */
    public boolean showIcons;

    /** Set by the controller once the rows stand for the file paths given to setItemData. */
    public boolean showPaths;

    /** The select key (BaseCanvas hook): only while selectionEnabled. */
    public final void selectCurrent() {
        if (selectionEnabled) {
            super.selectCurrent();
        }
    }

    /** The row style; the rows are laid out again. */
    public final void setStyle(int style) {
        this.style = style;
        recalculateLayout();
    }

    /**
     * Selection colours: the selected row's background (colour 7) and its number background
     * (colour 9). The list gets its own copy of the colour table.
     */
    public final void setSelectionColors(int rowColor, int numberColor) {
        int[] cs = new int[Math.max(colors.length, 13)];
        System.arraycopy(colors, 0, cs, 0, colors.length);
        cs[7] = rowColor;
        cs[9] = numberColor;
        setColors(cs);
    }

}
