package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A choice row of an ItemMenuScreen: a label over one value picked from a list of strings (the
 * login domain pickers and the presence choice of AppContext2). The select key moves to the next
 * value (wrapping to the first) and reports the item to its listener (action 5); AppContext2 also
 * sets selectedIndex itself and reads the value back with getSelectedValue().
 * Like InputField it draws its text without the vertical centring offset (see BaseItem).
 */
public class ListItem2 extends BaseItem {

    /** The arrow drawn after the value, shared by every choice row. */
    public static Image arrowImage;

    /** Index of the selected value in options; kept inside the list by the readers. */
    public int selectedIndex;

    /** The values to choose from; null or empty gives an empty value. */
    public String[] options;

    /**
     * The label is kept in both text and label; text decides whether the label row is drawn and
     * counted in the height.
     */
    public ListItem2(String label) {
        super(0);
        this.text = label;
        this.label = label;
        invalidate();
    }

    public static void setArrowImage(Image image) {
        arrowImage = image;
    }

    /** Same as setArrowImage. */
    public static void setArrowIcon(Image image) {
        arrowImage = image;
    }

    public void setItems(String[] items) {
        this.options = items;
        // A new list starts at its first value, because the old index may not fit it.
        this.selectedIndex = 0;
        invalidate();
    }

    /** Same as setItems. */
    public void setOptions(String[] items) {
        setItems(items);
    }

    /** The selected value, or "" when there is none. */
    public String getSelectedValue() {
        if (options == null || options.length == 0) {
            return "";
        }
        int i = selectedIndex;
        // An index a caller set out of range reads as the first value instead of throwing.
        if (i < 0 || i >= options.length) {
            i = 0;
        }
        return options[i] == null ? "" : options[i];
    }

    public String getSelectedText() {
        return getSelectedValue();
    }

    public String getText() {
        return getSelectedValue();
    }

    public String getString() {
        return getSelectedValue();
    }

    public String getValue() {
        return getSelectedValue();
    }

    public boolean isSelectable() {
        return true;
    }

    /** Moves to the next value, wrapping to the first, then reports the item (action 5). */
    public void select() {
        if (options != null && options.length > 0) {
            // Wraps with modulo: with 3 values, index 2 goes to 0. An index left out of range also
            // lands inside, e.g. 5 becomes 0.
            selectedIndex = (selectedIndex + 1) % options.length;
            needsRepaint = true;
        }
        // Reports the item even when there are no values to move through.
        super.select();
    }

    /** Two rows: the label, then the value with the arrow; 3 pixels of padding around each. */
    public void invalidate() {
        this.width = BaseCanvas.width;
        int row = font.getHeight() + 3;
        if (arrowImage != null && arrowImage.getHeight() + 3 > row) {
            row = arrowImage.getHeight() + 3;
        }
        // Example: font height 14 and arrow height 10 give a row of 17, and with a label 17 + 17 +
        // 3 = 37.
        this.height = (text != null ? font.getHeight() + 3 : 0) + row + 3;
    }

    public void paint(Graphics g, int x, int y) {
        int left = x + 3 + indent;
        int w = width - 6 - indent;
        g.setClip(x, y, width, height);
        if (theme != null && theme.colors != null && theme.colors.length > 18) {
            // Unfocused, the form's label colour (6): the choice list colour (18) is white.
            g.setColor(focused ? theme.colors[17] : theme.colors[6]);
        } else {
            g.setColor(0);
        }
        g.setFont(font);
        int top = y + 3;
        if (text != null) {
            g.drawString(text, left, top, Graphics.LEFT | Graphics.TOP);
            top += font.getHeight() + 3;
        }
        int rowHeight = font.getHeight();
        if (arrowImage != null && arrowImage.getHeight() > rowHeight) {
            rowHeight = arrowImage.getHeight();
        }
        // The box reaches one pixel above and below the value row.
        g.drawRect(left, top - 1, w - 1, rowHeight + 1);
        int textRight = left + w - 3;
        if (arrowImage != null) {
            textRight -= arrowImage.getWidth() + 3;
            g.drawImage(arrowImage, left + w - 3, top + rowHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
        }
        // Clipped so a long value stops short of the arrow instead of running under it.
        g.setClip(left, top, textRight - left, rowHeight);
        g.drawString(getSelectedValue(), left + 3, top, Graphics.LEFT | Graphics.TOP);
        // Back to the item's own clip for anything drawn after the value.
        g.setClip(x, y, width, height);
    }


    public String currentValue() {
        return getSelectedValue();
    }
}
