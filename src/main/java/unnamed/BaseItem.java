/*
 * Base for the rows of an item menu: holds an item's text, icon, font and layout sizes and paints
 * them, while each subclass supplies paint and invalidate. paintContent draws the icon and then
 * the text as prepared lines, wrapped lines or one line. paintLabel draws a caption in a width
 * that leaves room for what the screen's selected item shows on the right, and scrolls a focused
 * caption that does not fit. Many fields come in pairs under two names, and setters such as
 * setText, setWrap and setBusy keep both copies equal. Static flags hold multi-tap and case state
 * shared by every item, and reset clears them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseItem extends MenuItem {
    /**
     * A focused label that does not fit moves one pixel per painted frame and waits SCROLL_PAUSE
     * frames at each end.
     */
    private static final int SCROLL_SPEED = 1;
    private static final int SCROLL_PAUSE = 20;

    public int kind;
    public boolean selected = false;
    public boolean focusable = true;
    public boolean indented = false;
    public boolean actionPending;
    public boolean needsRepaint = true;
    public static boolean busy;
    public static boolean toggled;
    public static boolean paused = false;

    public int width;
    public int height;

    public String text;
    public int indent;
    public Vector items;
    public Image icon;
    public Font font = Resources.boldFont;
    public ItemMenuScreen theme;
    public ItemObserver listener;
    /**
     * scrollOffset is the label's leftward shift in pixels (zero or negative); scrollPhase counts
     * pause frames, and 0 means the label is moving.
     */
    private int scrollOffset;
    private int scrollPhase = 1;
    public boolean wrapText = false;

    // Second names the subclasses use (InputField, ListItem, CheckableItem). InputField keeps
    // itemHeight, itemWidth, textHeight and lines, and copies them to height, width, rowHeight and
    // items at the end of each layout; label follows text in setText; the wrap flags follow setWrap.
    public int style;
    public String label;
    public Font labelFont = Resources.boldFont;
    public int itemHeight;
    public int itemWidth;
    public int textHeight;
    public Vector lines;
    public boolean wrap = false;
    public boolean wrapsText = false;
    public boolean multiline = false;
    /** The screen holding the item (theme, parent). */
    public ItemMenuScreen canvas;
    /** Told about changes of the item's value (InputField reports 7). */
    public ItemObserver onChange;
    public boolean needsLayout = true;
    public int maxWidth;
    /** Set while the list holding the item shows a scrollbar, which takes BaseCanvas.margin. */
    public boolean hasScrollbar = false;
    /** Multi-tap input is between key presses (BaseItem.busy under its InputField name). */
    public static boolean overwriteMode = false;
    /** The shared case toggle, as a field (toggled). */
    public static boolean toggleFlag = false;
    /** Set by InputField while its input mode shows letters or digits. */
    public static boolean labelVisible = false;

    public int rowHeight;

    public BaseItem(int kind) {
        this.kind = kind;
        // The kind is stored under all three names, so code reading any of them sees the same
        // value.
        this.type = kind;
        this.style = kind;
        this.scrollOffset = 0;
    }

    public final void paintContent(int y, int x, Graphics g) {
        int w;
        int textX = x;

        if (icon != null) {
            g.drawImage(icon, textX, y, Graphics.LEFT | Graphics.TOP);
            // Text starts 3 pixels to the right of the icon.
            textX += icon.getWidth() + 3;
        }

        if (text != null || items != null) {
            g.setColor(theme.getColors()[6]);
            g.setFont(font);
            // Text width is the screen width less a 6-pixel margin, and also less the indent width
            // for indented items.
            w = BaseCanvas.width - 6;

            if (indented) {
                w -= BaseCanvas.indentWidth;
            }

            // Prepared lines in items take precedence over text; each line steps down by the font
            // height plus 3.
            if (items != null) {
                final int count = items.size();

                g.setClip(textX, y, w, height);

                for (int i = 0; i < count; i++) {
                    g.drawString((String) items.elementAt(i), textX, y, Graphics.LEFT | Graphics.TOP);
                    y += font.getHeight() + 3;
                }
            } else if (wrapText) {
                Vector lines = Utils.wrapText(text, font, w - 6);
                int count = lines.size();

                for (int i = 0; i < count; i++) {
                    g.drawString((String) lines.elementAt(i), textX, y, Graphics.LEFT | Graphics.TOP);
                    y += font.getHeight() + 3;
                }
            } else {
                g.drawString(text, textX, y, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final void paintLabel(int lblY, int lblX, Graphics g, String label, Font font, int color) {
        g.setFont(font);
        g.setColor(color);

        int w;
        if (indented) {
            w = BaseCanvas.width - 6;
            w -= BaseCanvas.indentWidth;
        } else {
            w = BaseCanvas.width - 6;
        }

        w -= indent;

        int fontHeight = font.getHeight();
        int fontHeightWithPadding = fontHeight + 3;

        // The width left for the caption depends on the item selected on the screen: beside an
        // input field, the width of this item's getDisplayText plus 7 is kept free unless kind is
        // 17; beside a checkable item, kinds 4 and 6 keep room for the check or arrow image (or
        // its fixed size when the image is missing) plus 6.
        if (theme.itemAt(theme.getSelectedIndex()) instanceof InputField) {
            if (kind != 17) {
                w -= font.stringWidth(getDisplayText()) + 7;
            }
        } else if (theme.itemAt(theme.getSelectedIndex()) instanceof CheckableItem) {
            if (kind == 4) {
                w -= CheckableItem.checkImage != null ? CheckableItem.checkImage.getWidth() : CheckableItem.checkSize;
                w -= 6;
            } else if (kind == 6) {
                w -= CheckableItem.arrowImage != null ? CheckableItem.arrowImage.getWidth() : CheckableItem.iconSize;
                w -= 6;
            }
        }

        int itemCount = items != null ? items.size() : 0;

        if (this.icon != null) {
            if (kind == 12) {
                if (!wrapText) {
                    g.drawImage(this.icon, lblX, lblY, Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    int iconLblY;
                    // With wrapped lines, a kind-12 icon is moved up one line height per line and
                    // then down 3, so its top sits near the first wrapped line instead of at the
                    // bottom of the last.
                    iconLblY = (lblY - itemCount * (this.font.getHeight() + 3)) + 3;
                    g.drawImage(this.icon, lblX, iconLblY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                g.drawImage(this.icon, lblX, lblY, Graphics.LEFT | Graphics.TOP);
            }

            lblX += this.icon.getWidth() + 3;
        }

        // yOff is half the gap between the item height and the font height, whichever is larger:
        // height 30 and font 14 give 8, which lifts the caption by 8 pixels; input fields and
        // ListItem2 rows skip this.
        int yOff = ((this.height >= this.font.getHeight() ? this.height : this.font.getHeight()) -
                (this.height >= this.font.getHeight() ? this.font.getHeight() : this.height)) >> 1;
        if (this instanceof InputField || this instanceof ListItem2) {
            yOff = 0;
        }

        if (this.wrapText && label != null) {
            // The first line goes (itemCount - 1) line heights above lblY and each next one a line
            // lower, so the last ends on lblY: with 3 lines of height 17 they sit at lblY-34,
            // lblY-17 and lblY.
            for (int i = 0; i < itemCount; i++) {
                g.drawString((String) items.elementAt(i), lblX, lblY - (itemCount - 1) * (this.font.getHeight() + 3), Graphics.LEFT | Graphics.BOTTOM);
                lblY += this.font.getHeight() + 3;
            }
        } else if (label != null && font.stringWidth(label) > w && this == theme.itemAt(theme.getSelectedIndex())) {
            // The focused label is too wide: scroll it horizontally, pausing at both ends
            g.setClip(lblX, lblY - fontHeightWithPadding, w, fontHeightWithPadding + 3);
            // Drawn inside the clip set just above and shifted left by scrollOffset; the clip is
            // then reset to the full screen so that later drawing is not cut off.
            g.drawString(label, lblX + scrollOffset, lblY - yOff, Graphics.LEFT | Graphics.BOTTOM);
            g.setClip(0, 0, BaseCanvas.width, BaseCanvas.height);

            // Movement stops once the shift passes the label width less w plus lblX; scrollPhase
            // then counts up past SCROLL_PAUSE before the label jumps back to 0. For a 150-pixel
            // label, w 100 and lblX 10, it stops at -61.
            if (scrollOffset < -(font.stringWidth(label) - w + lblX)) {
                if (scrollPhase > SCROLL_PAUSE) {
                    scrollOffset = 0;
                    scrollPhase = 1;
                } else {
                    scrollPhase++;
                }
            } else {
                if (scrollPhase == 0) {
                    scrollOffset -= SCROLL_SPEED;
                }
            }

            // At offset 0, the phase runs from 1 to 20 as the start pause and then drops to 0,
            // which lets the following frames move the label.
            if (scrollOffset == 0) {
                scrollPhase = scrollPhase >= 1 && scrollPhase < SCROLL_PAUSE ? scrollPhase + 1 : 0;
            }

            // Sets the screen's repaint flag; the scroll only advances when this method runs again
            // on a later frame.
            theme.repaintRequested = true;
        } else if (label != null) {
            if (alignment == Graphics.HCENTER) {
                int lw = g.getFont().stringWidth(label);
                // Centres the caption within the screen width less the indent width; alignment is
                // inherited from MenuItem.
                lblX += (BaseCanvas.width - BaseCanvas.indentWidth) / 2 - lw / 2;
            }

            g.drawString(label, lblX, lblY - yOff, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public abstract void paint(Graphics g, int x, int y);

    public boolean isSelectable() {
        return false;
    }

    public boolean isEditable() {
        return false;
    }

    public boolean handleKey(int e) {
        return false;
    }

    public void fireCommand() {
        if (listener != null) {
            listener.onItemAction(this, 5);
        }
    }

    public void onFocusLost() {
    }

    public void onRelease() {
    }

    public void setText(String text) {
        this.text = text;
        this.label = text;
        invalidate();
    }

    public abstract void invalidate();

    public final void setIcon(Image icon) {
        this.icon = icon;
        invalidate();
    }


    public final int getContentHeight() {
        // Kind 13 takes no height; kind 17 takes one rowHeight per line, wrapping at the screen
        // width less 6 and less the indent width.
        if (kind == 13) {
            return 0;
        }

        if (kind == 17) {
            if (wrapText) {
                Vector v = Utils.wrapText(text, font, BaseCanvas.width - 6 - BaseCanvas.indentWidth);
                return v.size() * rowHeight;
            }
            return rowHeight;
        }

        return height;
    }


    public final boolean activate() {
        // Only focusable items take an action; select relies on the false result to skip
        // fireCommand.
        if (focusable) {
            actionPending = true;
            return true;
        }
        return false;
    }

    public void reset() {
        actionPending = false;
        // busy and overwriteMode are static, so resetting any one item ends multi-tap input for
        // all items; the scroll state returns to the start pause.
        busy = false;
        overwriteMode = false;
        Utils.setLastSource((BaseItem) null);
        scrollPhase = 1;
        scrollOffset = 0;
    }

    public static void setBusy(boolean value) {
        // Keeps the two static names for the multi-tap state equal.
        busy = value;
        overwriteMode = value;
    }

    /** The name Utils' multi-tap input uses (= setBusy). */
    public static void setKeyRepeat(boolean value) {
        setBusy(value);
    }


    public void onTick() {
    }

    public final void setWrap(boolean wrap) {
        this.wrapText = wrap;
        this.wrap = wrap;
        this.wrapsText = wrap;
        this.multiline = wrap;
        invalidate();
    }

    public static void toggleFlag() {
        // Flips the shared case toggle and copies it into the field of the same name.
        toggled = !toggled;
        toggleFlag = toggled;
    }

    public String getDisplayText() {
        return "";
    }

    public int getHeight() {
        return getContentHeight();
    }

    /** Draws the item at x, y (paint under the name ItemMenuScreen uses). */
    public void draw(Graphics g, int x, int y) {
        paint(g, x, y);
    }

    /** Lays the item out again (invalidate under the name ItemMenuScreen uses). */
    public void layout() {
        invalidate();
    }

    /** Sets the caption as BaseItem.setText does (InputField's setText sets its value instead). */
    public final void setLabel(String text) {
        this.text = text;
        this.label = text;
        invalidate();
    }

    public final void drawText(int lblY, int lblX, Graphics g, String label, Font font, int color) {
        paintLabel(lblY, lblX, g, label, font, color);
    }

    public final void drawText(int y, int x, Graphics g) {
        paintContent(y, x, g);
    }

    /** Marks the action and reports it (action 5) to the listener. */
    public void select() {
        if (activate()) {
            fireCommand();
        }
    }

    public void blur() {
        // The superclass's blur runs first, then the subclass hook.
        super.blur();
        onFocusLost();
    }

    public void stop() {
        onRelease();
    }

    public void nextFrame() {
        onTick();
    }

    /** The screen holding the item is laid out for display. */
    public void onShow() {
    }
}
