package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Inline choice editor shown over its ItemMenuScreen while the screen's inputActive is set: a box
 * listing the choices (the item's text lines, BaseItem.items) with one highlighted. Up and down
 * move the highlight (moveForward, moveBackward); select takes the highlighted choice as the
 * item's text, closes the box and reports the item to its listener.
 */
public final class EditorItem extends BaseItem {
    public boolean visible = false;
    private int choice = 0;

    public EditorItem(int type) {
        super(type);
    }

    public final void layout() {
        // Three pixels of padding above and below the text, matching the y + 3 offset in draw.
        height = font.getHeight() + 6;
        width = BaseCanvas.width - 6;
    }

    /** The row in the list: the current text. */
    public final void draw(Graphics g, int x, int y) {
        int[] colors = theme.getColors();
        if (focused) {
            g.setColor(colors[2]);
            g.fillRect(x, y, BaseCanvas.width, height);
        }
        g.setFont(font);
        g.setColor(colors[focused ? 3 : 6]);
        if (text != null) {
            g.drawString(text, x + 3, y + 3, Graphics.LEFT | Graphics.TOP);
        }
    }

    /** The open box of choices over the screen. */
    public final void draw(Graphics g) {
        if (!visible || items == null) {
            return;
        }
        int[] colors = theme.getColors();
        int rowHeight = font.getHeight() + 4;
        // With a 12-pixel font and three choices, rows are 16 high, the box 52, and it sits at y
        // 54 on a 160-pixel screen.
        int boxHeight = items.size() * rowHeight + 4;
        int boxWidth = BaseCanvas.screenWidth - 20;
        int boxX = 10;
        int boxY = (BaseCanvas.screenHeight - boxHeight) >> 1;
        // One extra pixel each way because drawRect covers width + 1 by height + 1 pixels.
        g.setClip(boxX, boxY, boxWidth + 1, boxHeight + 1);
        g.setColor(colors[0]);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(colors[6]);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);
        g.setFont(font);
        for (int i = 0; i < items.size(); i++) {
            int rowY = boxY + 2 + i * rowHeight;
            if (i == choice) {
                g.setColor(colors[2]);
                g.fillRect(boxX + 2, rowY, boxWidth - 3, rowHeight);
                g.setColor(colors[3]);
            } else {
                g.setColor(colors[6]);
            }
            g.drawString((String) items.elementAt(i), boxX + 5, rowY + 2, Graphics.LEFT | Graphics.TOP);
        }
        // Restores the full-screen clip so later painting is not cut to the box.
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    }

    /** Highlights the previous choice, wrapping to the last. */
    public final void moveForward() {
        if (items != null && items.size() > 0) {
            // Adding size before the modulo keeps the result non-negative, since Java's % keeps
            // the sign: choice 0 of 3 becomes 2, not -1.
            choice = (choice + items.size() - 1) % items.size();
        }
    }

    /** Highlights the next choice, wrapping to the first. */
    public final void moveBackward() {
        if (items != null && items.size() > 0) {
            choice = (choice + 1) % items.size();
        }
    }

    public final void select() {
        if (visible && items != null && choice < items.size()) {
            text = (String) items.elementAt(choice);
            visible = false;
            theme.inputActive = false;
            changed = true;
        }
        // Runs whether or not a choice was taken.
        super.select();
    }

    public final void paint(Graphics g, int x, int y) {
        draw(g, x, y);
    }

    public final void invalidate() {
        layout();
    }
}
