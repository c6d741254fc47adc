/*
 * Represents one list row that shows text or an image, optionally with a check box (style 4) or an
 * arrow glyph (style 6) before it and an icon after it. layout works out the row's width and
 * height from the canvas width, the font and the static check and arrow images and sizes. draw
 * paints from those stored values, so layout has to run again whenever content, icon or indent
 * changes; the constructors, setText, setWidth and invalidate all do this. select flips checked,
 * except that a checked style-6 row stays checked, and then marks the theme dirty. The static
 * images and checkSize are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CheckableItem extends BaseItem {
    /**
     * Holds either a String or an Image, and layout and draw branch on its runtime type. The
     * members shown here only ever store Strings.
     */
    private Object content;
    public boolean checked = false;
    private int availableWidth = 0;
    private boolean selectable = true;
    /**
     * Shared by all rows. When check images are set, layout overwrites it with the text row
     * height, so one row's layout can change how every other row draws.
     */
    public static int checkSize = 12;
    public static int iconSize = 11;
    public static Image arrowImage;
    public static Image arrowSelectedImage;
    public static Image checkImage;
    public static Image checkSelectedImage;
    public Image icon = null;
    /**
     * Left offset in pixels, set only through setWidth. draw adds 3 to it for the left column and
     * takes it away from the usable width.
     */
    private int indent;

    public CheckableItem(int style, String text) {
        super(style);
        // Both fields start as the same string. setText later changes only content, while draw
        // measures text to place the icon.
        this.content = this.text = text;
        layout();
    }

    public CheckableItem(int style, String text, Image icon) {
        super(style);
        this.content = this.text = text;
        this.icon = icon;
        layout();
    }

    public final void layout() {
        super.width = BaseCanvas.canvasWidth;
        // The scroll bar width is taken off only when the row is mirrored; for example, a 240 px
        // canvas with a 6 px bar leaves 234.
        this.availableWidth = this.mirrored
                ? BaseCanvas.canvasWidth - BaseCanvas.scrollBarWidth
                : BaseCanvas.canvasWidth;
        if (this.content instanceof Image) {
            // Image rows get 6 px of vertical padding. Style-6 rows also grow to at least the
            // arrow's height so the glyph is not clipped.
            super.height = ((Image) content).getHeight() + 6;
            if (super.style == 6 && arrowImage != null) {
                if (super.height < arrowImage.getHeight()) {
                    super.height = arrowImage.getHeight();
                }
            }
        } else if (this.content instanceof String) {
            // A text row is the font height plus 6. If checkSize is larger, the row grows to
            // checkSize; otherwise, when check images exist, checkSize shrinks or grows to the row
            // height. For example, a 14 px font gives 20, and with checkImage set checkSize
            // becomes 20 for all rows.
            super.height = font.getHeight() + 6;
            if (checkSize > super.height) {
                super.height = checkSize;
            } else if (checkImage != null) {
                checkSize = super.height;
            }

            if (this.wrap) {
                // Adds up the horizontal space in front of the text: indent+3, icon width+3, and
                // for styles 4 and 6 checkSize+3. The wrap width is the canvas minus this minus 6;
                // for example, indent 0, no icon, style 4 and checkSize 12 give 18, so a 240 px
                // canvas wraps at 216.
                int wrapWidth = this.indent + 3;
                if (this.icon != null) {
                    wrapWidth += this.icon.getWidth() + 3;
                }
                if (super.style == 4 || super.style == 6) {
                    wrapWidth += CheckableItem.checkSize + 3;
                }
                super.lines = Utils.wrapText(content.toString(),
                        font, BaseCanvas.canvasWidth - wrapWidth - 6);
                // Each wrapped line takes the font height plus 3, which replaces the single-line
                // height and the checkSize minimum set above.
                super.height = (font.getHeight() + 3) * super.lines.size();
                // paintLabel draws the wrapped lines from items.
                super.items = super.lines;
            }
        }
        // An icon fixes the height at the icon height plus 6, which overrides both the text height
        // and the wrapped height.
        if (this.icon != null) {
            super.height = icon.getHeight() + 6;
        }
    }

    public final void draw(Graphics g, int x, int y) {
        int indentAdjusted = this.indent;
        int activeWidth = this.availableWidth - 3;
        // Only the clip uses x. Every horizontal position below comes from indent and
        // availableWidth.
        g.setClip(x, y, super.width, super.height);
        indentAdjusted += 3;
        if (this.indent > 0) {
            // activeWidth works out to availableWidth - 3 - indent; for example, 240 with indent 0
            // gives 237.
            activeWidth -= this.indent;
        }
        int xOffset;
        int checkW;
        if (super.style == 4) {
            if (this.highlighted) {
                g.setColor(theme.colors[17]);
                // When the mirror flag is off, the highlight extends by the scroll bar width to
                // cover the full row.
                if (theme.getMirrorFlag()) {
                    g.fillRect(indentAdjusted, y, activeWidth, super.height);
                } else {
                    g.fillRect(indentAdjusted, y, activeWidth
                            + BaseCanvas.scrollBarWidth, super.height);
                }
            }
            if (CheckableItem.checkImage == null) {
                g.setColor(this.highlighted
                        ? theme.colors[10]
                        : theme.colors[5]);
                // Without check images, the box is drawn checkSize square and centred vertically
                // by starting at height/2 - checkSize/2.
                g.fillRect(indentAdjusted, y + super.height / 2
                        - CheckableItem.checkSize / 2, CheckableItem.checkSize,
                        CheckableItem.checkSize);
                g.setColor(theme.colors[7]);
                g.drawRect(indentAdjusted, y + super.height / 2
                        - CheckableItem.checkSize / 2, CheckableItem.checkSize,
                        CheckableItem.checkSize);
                g.setColor(this.highlighted
                        ? theme.colors[17]
                        : theme.colors[18]);
                // Draws both diagonals from two pixels inside the box corners. Each diagonal is
                // drawn three times, once as is and twice shifted by one pixel in x or y.
                if (this.checked) {
                    // thick cross inside the box
                    g.drawLine(indentAdjusted + 2, y + super.height / 2
                            - CheckableItem.checkSize / 2 + 2, indentAdjusted
                            + CheckableItem.checkSize - 2, y + super.height / 2
                            - CheckableItem.checkSize / 2 + CheckableItem.checkSize
                            - 2);
                    g.drawLine(indentAdjusted + 2 + 1, y + super.height / 2
                            - CheckableItem.checkSize / 2 + 2, indentAdjusted
                            + CheckableItem.checkSize - 2, y + super.height / 2
                            - CheckableItem.checkSize / 2 + CheckableItem.checkSize
                            - 2 - 1);
                    g.drawLine(indentAdjusted + 2, y + super.height / 2
                            - CheckableItem.checkSize / 2 + 2 + 1, indentAdjusted
                            + CheckableItem.checkSize - 2 - 1, y + super.height / 2
                            - CheckableItem.checkSize / 2 + CheckableItem.checkSize
                            - 2);
                    g.drawLine(indentAdjusted + CheckableItem.checkSize - 2, y
                    + super.height / 2 - CheckableItem.checkSize / 2 + 2,
                            indentAdjusted + 2, y + super.height / 2
                            - CheckableItem.checkSize / 2 + CheckableItem.checkSize - 2);
                    g.drawLine(indentAdjusted + CheckableItem.checkSize - 2, y
                    + super.height / 2 - CheckableItem.checkSize / 2 + 2 + 1,
                            indentAdjusted + 2 + 1, y + super.height / 2
                            - CheckableItem.checkSize / 2 + CheckableItem.checkSize - 2);
                    g.drawLine(indentAdjusted + CheckableItem.checkSize - 2 - 1, y
                    + super.height / 2 - CheckableItem.checkSize / 2 + 2, indentAdjusted
                            + 2, y + super.height / 2 - CheckableItem.checkSize / 2
                            + CheckableItem.checkSize - 2 - 1);
                }
                xOffset = indentAdjusted;
                checkW = CheckableItem.checkSize;
            } else {
                if (this.checked) {
                    // The image is placed 2 px in and centred vertically using its own height, so
                    // checkImage and checkSelectedImage must both be set before a style-4 row is
                    // drawn.
                    g.drawImage(CheckableItem.checkSelectedImage, indentAdjusted + 2, y + (super.height - CheckableItem.checkSelectedImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(CheckableItem.checkImage, indentAdjusted + 2, y + (super.height - CheckableItem.checkImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
                }
                xOffset = indentAdjusted;
                Image checkImg = CheckableItem.checkImage;
                // The column width always comes from checkImage, even when the selected image was
                // drawn.
                checkW = checkImg.getWidth();
            }
            // The text or image now starts after the check column.
            indentAdjusted = xOffset + checkW;
        } else if (super.style == 6) {
            if (this.highlighted) {
                g.setColor(theme.colors[17]);
                if (!theme.getMirrorFlag()) {
                    g.fillRect(indentAdjusted, y, activeWidth
                            + BaseCanvas.scrollBarWidth, super.height);
                } else {
                    g.fillRect(indentAdjusted, y, activeWidth, super.height);
                }
            }
            if (this.checked) {
                // The arrow is anchored at its vertical centre. arrowImage must be set, because
                // its width is read below even when the selected arrow is drawn.
                g.drawImage(CheckableItem.arrowSelectedImage, indentAdjusted, y
                        + super.height / 2, Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.drawImage(CheckableItem.arrowImage, indentAdjusted, y + super.height / 2,
                        Graphics.LEFT | Graphics.VCENTER);
            }
            xOffset = indentAdjusted;
            Image arrowImg = CheckableItem.arrowImage;
            checkW = arrowImg.getWidth();
            indentAdjusted = xOffset + checkW;
        }
        if (this.content instanceof String) {
            // Text starts 6 px after the check or arrow column, or after indent+3 when there is no
            // column.
            int textX = indentAdjusted + 6;
            if (this.icon != null) {
                // Highlighted rows draw the full string. Other rows are truncated to fit the space
                // left after the check column and the icon.
                if (this.highlighted) {
                    drawText(y + super.height, textX, g, this.content
                            .toString(), this.font, theme.colors[6]);
                } else {
                    // If unmirrored, the limit is activeWidth + scroll bar - checkSize - icon
                    // width; for example, 237 + 6 - 12 - 11 = 220 px.
                    String truncated = !theme.getMirrorFlag()
                            ? Utils.truncateText(this.content.toString(),
                            this.font, activeWidth
                            + BaseCanvas.scrollBarWidth
                            - CheckableItem.checkSize
                            - this.icon.getWidth(), false)
                            : Utils.truncateText(this.content.toString(),
                            this.font, activeWidth - CheckableItem.checkSize
                            - this.icon.getWidth() - 3, false);
                    drawText(y + super.height, textX, g, truncated, this.font,
                            theme.colors[6]);
                }
            } else if (this.highlighted) {
                drawText(y + super.height, textX, g, this.content.toString(),
                        this.font, theme.colors[6]);
            } else {
                // Same limits as above without the icon: unmirrored 237 + 6 - 12 = 231 px,
                // mirrored 237 - 12 - 3 = 222 px.
                String truncated = !theme.getMirrorFlag()
                        ? Utils.truncateText(this.content.toString(), this.font,
                        activeWidth + BaseCanvas.scrollBarWidth
                                - CheckableItem.checkSize, false)
                        : Utils.truncateText(this.content.toString(), this.font,
                        activeWidth - CheckableItem.checkSize - 3, false);
                drawText(y + super.height, textX, g, truncated, this.font, theme.colors[6]);
            }
        } else if (this.content instanceof Image) {
            // Image content sits 3 px after the column and is centred vertically.
            g.drawImage((Image) this.content, indentAdjusted + 3, y
                    + super.height / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (this.icon != null) {
            int iconX = this.availableWidth - 6 - this.icon.getWidth();
            int iconMaxX = activeWidth - this.icon.getWidth() + 3;
            // If checkSize plus the text width would pass iconMaxX, the icon is pinned near the
            // right edge; otherwise it follows the text. For example, activeWidth 237 and icon 11
            // give iconMaxX 229, so 100 px of text (112 < 229) puts the icon at indentAdjusted +
            // 109.
            if (CheckableItem.checkSize + this.font.stringWidth(this.text) > iconMaxX) {
                g.setColor(theme.colors[6]);
                g.drawImage(this.icon, iconX + 3, y + super.height / 2,
                        Graphics.LEFT | Graphics.VCENTER);
            } else {
                g.drawImage(this.icon, indentAdjusted + 9
                        + this.font.stringWidth(this.text), y + super.height / 2,
                        Graphics.LEFT | Graphics.VCENTER);
            }
        }
    }

    public final void setText(String text) {
        // Only content changes, and the new height and wrapping are recomputed right away.
        this.content = text;
        layout();
    }

    /**
     * A row that is not selectable returns before super.select and the dirty flag, so nothing
     * happens at all.
     */
    public final void select() {
        if (!this.selectable) {
            return;
        }
        boolean shouldToggle = true;
        // A checked style-6 row is not unchecked by selecting it again; only setChecked clears it.
        if (super.style == 6 && this.checked) {
            shouldToggle = false;
        }
        if (shouldToggle) {
            this.checked = !this.checked;
        }
        if (theme != null) {
            // Flags the theme so the next paint pass redraws the changed check state.
            theme.dirty = true;
        }
        super.select();
    }

    public final void setChecked(int state) {
        // Only 1 checks the row; every other value unchecks it. There is no relayout and no dirty
        // flag.
        this.checked = (state == 1);
    }

    /**
     * These images are static and shared. Once checkImage is non-null, draw uses images instead of
     * the drawn box, and layout syncs checkSize to the row height.
     */
    public static void setCheckImages(Image image1, Image image2) {
        CheckableItem.checkImage = image1;
        CheckableItem.checkSelectedImage = image2;
    }

    /**
     * draw reads arrowImage's width for every style-6 row, so it must be set before such rows are
     * painted.
     */
    public static void setArrowImages(Image image1, Image image2) {
        CheckableItem.arrowImage = image1;
        CheckableItem.arrowSelectedImage = image2;
    }

    public final void setWidth(int newWidth) {
        // The same value becomes both maxWidth and the left indent used by draw and by wrapping,
        // and layout recomputes the row.
        this.maxWidth = newWidth;
        this.indent = newWidth;
        layout();
    }

    public final void paint(Graphics g, int x, int y) {
        // Delegates to draw with the same origin.
        draw(g, x, y);
    }

    public final void invalidate() {
        // Recomputes size after outside changes, such as a new canvas width or new static images.
        layout();
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Same as setCheckImages. */
    public static void setImages(Image image1, Image image2) {
        setCheckImages(image1, image2);
    }

    public final void setChecked(boolean checked) {
        // Sets the state directly, with no relayout and no dirty flag.
        this.checked = checked;
    }

    /** Same as setChecked(int): 1 checks the item. */
    public final void setSelection(int state) {
        setChecked(state);
    }
}
