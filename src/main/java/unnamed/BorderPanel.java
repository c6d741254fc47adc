package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints a box: either a vertical gradient from the first colour to the second, or a fill in the
 * first colour framed in the second; optionally with rounded corners and an extra border.
 */
public final class BorderPanel {
    private int firstColor;
    private int secondColor;
    private final int inset;
    private final boolean rounded;
    private final boolean gradient;
    private boolean border;
    private int borderArc;
    private int borderColor;

    public BorderPanel(int firstColor, int secondColor, int inset, boolean rounded, boolean gradient) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
        this.inset = inset;
        this.rounded = rounded;
        this.gradient = gradient;
    }

    public final void setColors(int firstColor, int secondColor) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    /** An extra border of the given corner arc and colour drawn around the box. */
    public final void setBorder(boolean enabled, int arc, int color) {
        this.border = enabled;
        this.borderArc = arc;
        this.borderColor = color;
    }

    public final void draw(int x, int y, int w, int h, Graphics g) {
        // The inset comes off every side, so the box shrinks by 2 * inset each way. Nothing is
        // drawn once it has no width or height left.
        x += inset;
        y += inset;
        w -= 2 * inset;
        h -= 2 * inset;
        if (w <= 0 || h <= 0) {
            return;
        }
        int arc = rounded ? 6 : 0;
        // The gradient is drawn one row at a time, square and without a frame, whatever rounded
        // says.
        if (gradient) {
            for (int i = 0; i < h; i++) {
                g.setColor(blend(firstColor, secondColor, i, h));
                g.drawLine(x, y + i, x + w - 1, y + i);
            }
        } else {
            g.setColor(firstColor);
            if (rounded) {
                g.fillRoundRect(x, y, w, h, arc, arc);
                g.setColor(secondColor);
                // Outlines take w - 1 and h - 1 because MIDP outlines cover one pixel more than
                // the width and height given.
                g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);
            } else {
                g.fillRect(x, y, w, h);
                g.setColor(secondColor);
                g.drawRect(x, y, w - 1, h - 1);
            }
        }
        // The extra border is drawn over the outline in either style.
        if (border) {
            g.setColor(borderColor);
            g.drawRoundRect(x, y, w - 1, h - 1, borderArc, borderArc);
        }
    }

    /** Colour at step i of n between a and b, channel by channel. */
    private static int blend(int a, int b, int i, int n) {
        // n of 0 or 1 would divide by zero below, so a single row simply takes a.
        if (n <= 1) {
            return a;
        }
        // Row 0 gets a and row n - 1 gets b. Red 0 to 255 over 5 rows gives 127 at row 2 (255 * 2
        // / 4). Bits above the 24 colour bits are dropped.
        int r = ((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * i / (n - 1);
        int gr = ((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * i / (n - 1);
        int bl = (a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * i / (n - 1);
        return (r << 16) | (gr << 8) | bl;
    }

    /** = draw(x, y, w, h, g) (HeaderView's name). */
    public final void paint(int x, int y, int w, int h, Graphics g) {
        draw(x, y, w, h, g);
    }

    /** = setBorder(enabled, arc, color) (MessagePanel's name). */
    public final void setStyle(boolean enabled, int arc, int color) {
        setBorder(enabled, arc, color);
    }
}
