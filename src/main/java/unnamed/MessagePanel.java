package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel that displays a message made of text lines and images.
 */
public final class MessagePanel extends BaseCanvas {
    /** Contains image or text to be displayed in the screen. */
    private Vector m_vCells;

    /** Text or image of the current cell. */
    private Object m_oCell;

    /** Width of the content area. */
    private int m_nWidth;

    /** Message lines. */
    public Vector lines;

    /** Binary data of the image showed in the message. */
    public byte[] imageData;

    /** Image to be displayed. */
    private Image image;

    /** Defines if the image is centered or at the left or right side. */
    private int imageAlignment;

    /** Flag indicating if the image will be scaled to be visible completely. */
    private boolean scaled;

    /** Number of text lines taken by the image. */
    private int visibleLines;

    /** Width of the image. */
    private int imageWidth;

    /** Height of the image. */
    private int imageHeight;

    /** Number of visible cells. */
    private int visibleCells;

    /** Position of the "Y" to start drawing the message. */
    private int scrollY;

    /** Lowest scroll position of the message. */
    private int m_nYOffset;

    /** Actual alignment of the text. */
    public int textAlign;

    /** Current frame to be displayed of the animated image. */
    public int frameIndex;

    /** Number of frames in the animated image. */
    public int frameCount;

    /** Boolean indicating if the image is animated. */
    public boolean animated;

    /** Title of the message. */
    private String title;

    /** Icon to be drawn at title. */
    private Image titleIcon;

    /** Cell text that wraps the title. */
    private Vector titleLines;

    /** Top of the message area. */
    private int contentOffset;

    /** Image to be draw at the bottom of the screen when showing a message. */
    public Image bottomImage;

    /** Colors used in the message panel. */
    private int[] colors;

    /** Button text. */
    private String buttonText;

    /** Button width. */
    private int buttonWidth;

    /** Button height. */
    private int buttonHeight;

    /** Helper to draw the button border. */
    private BorderPanel focusFrame;

    /** Button is currently selected. */
    private boolean buttonSelected;

    /** Command of the button. */
    private MenuCommand buttonCommand;

    /** Pending layout value, cleared by updateHeight(). */
    private int pendingLayout;

    /** Value pendingLayout takes when the size is set. */
    private static int defaultPending = 1;

    /** Title bar drawn over the message, if any. */
    public HeaderView header;

    /** Height kept free at the bottom: the soft key bar, taken at each resize. */
    private int bottomMargin = bottomBarHeight;

    /**
     * Creates a new message panel.
     *
     * @param screenType Screen type.
     */
    public MessagePanel(int screenType) {
        super(screenType);

        buttonText = "";
        buttonWidth = 0;
        buttonHeight = 0;
        imageWidth = 0;
        imageHeight = 0;
        m_nYOffset = 0;
        m_nWidth = 0;
        bottomImage = null;

        scaled = false;
        textAlign = Graphics.LEFT;
        m_vCells = new Vector();
        frameIndex = 0;
        frameCount = 0;
        imageAlignment = 1;
        visibleLines = 0;

        title = null;
        titleIcon = null;
        titleLines = null;
        contentOffset = 0;
        buttonSelected = false;
        background = Splash.getInstance();
        initColors();

        m_nWidth = contentWidth;
        focusFrame = new BorderPanel(
            App.resources.getColor ("FBARLG"),
            App.resources.getColor ("FBARDG"),
            0, false, false);
    }

    /**
     * Initializes the panel colors.
     */
    private void initColors() {
        colors = new int[] {
            App.resources.getColor("CNB"),
            0xffffff,
            App.resources.getHexAt(305),
            0xffffff,
            App.resources.getColor("CNF"),
            0xccccCC,
            App.resources.getColor("CNFH"),
            0x000000,
            0xccccCC,
            App.resources.getColor("CLIS"),
            0xffff99,
            0x000000,
            0xff8200,
            0xffffff,
            0xccccCC,
            0xbbbbbb,
            0xffffff
        };
        palette = colors;
    }

    /**
     * Sets the panel colors.
     *
     * @param colors Colors array.
     */
    public final void setColors(int[] colors) {
        this.colors = colors;
        palette = colors;
    }

    /**
     * Sets a new binary image to be displayed.
     *
     * @param imageData    Binary image data.
     * @param alignment    Alignment of the image in the message.
     * @param shouldScale  Should scale the image to fit it in the screen.
     * @return Result of the operation.
     */
    public final boolean loadImage(byte[] imageData, int alignment, boolean shouldScale) {
        this.imageData = imageData;
        imageAlignment = alignment;
        scaled = shouldScale;

        try {
            // Throws NullPointerException when imageData is null; that is caught and reported as
            // false.
            Image loaded = Image.createImage(this.imageData, 0, this.imageData.length);
            if (scaled) {
                if (animated) {
                    // For an animated strip only the width of one frame is kept, and the height
                    // comes from the whole image further down.
                    imageWidth = loaded.getWidth() / frameCount;
                } else {
                    imageWidth = loaded.getWidth();
                    imageHeight = loaded.getHeight();
                }

                int maxHeight = screenHeight - headerHeight - bottomMargin;
                // The image is shrunk only when it exceeds the content width or the space between
                // the header and the bottom margin.
                if (imageWidth > m_nWidth || imageHeight > maxHeight) {
                    loaded = Utils.scaleImage(loaded, m_nWidth, maxHeight);
                    imageWidth = loaded.getWidth();
                }
            } else {
                // An unscaled image always gets a third of the content width; with m_nWidth 176
                // that is 58 pixels.
                imageWidth = m_nWidth / 3;
                loaded = Utils.scaleImage(loaded, imageWidth, 0);
            }

            // Only the measured size is kept; the scaled image itself is not stored, and paint
            // decodes it again.
            imageHeight = loaded.getHeight();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
            return false;
        }
    }

    /**
     * Sets a new image to be displayed.
     *
     * @param newImage      Image.
     * @param newAlignment  Alignment of the image in the message.
     * @param shouldScale   Should scale the image to fit it in the screen.
     */
    public final void setImage(Image newImage, int newAlignment, boolean shouldScale) {
        imageAlignment = newAlignment;
        scaled = shouldScale;

        try {
            image = newImage;
            Image loaded = newImage;

            if (scaled) {
                imageWidth = animated ? loaded.getWidth() / frameCount : loaded.getWidth();

                if (imageWidth > m_nWidth) {
                    loaded = Utils.scaleImage(loaded, m_nWidth, 0);
                    imageWidth = loaded.getWidth();
                    imageHeight = loaded.getHeight();
                } else {
                    imageHeight = loaded.getHeight();
                }
            } else {
                imageWidth = m_nWidth / 3;
                loaded = Utils.scaleImage(loaded, imageWidth, 0);
                imageHeight = loaded.getHeight();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets a new text to be displayed.
     * This text will respect new line characters, and will wrap
     * the text against the cell and image's width at a later point.
     *
     * @param text Text.
     */
    public final void setText(String text) {
        if (text == null) return;
        if (lines == null) {
            lines = new Vector();
        }

        int start = 0;
        int p = 0;

        StringBuffer template = new StringBuffer(text);
        int size = text.length();
        char c = 0;

        for (p = 0; p < size; p++) {
            c = template.charAt(p);
            // Escaped sequence
            if (c == '\\' && p + 1 < size && template.charAt(p + 1) == 'n') {
                lines.addElement(text.substring(start, p));
                start = p + 2;
                p++;
            // New line
            } else if (c == '\n') {
                lines.addElement(text.substring(start, p));
                start = p + 1;
            }
        }

        String item = null;
        // The text after the last break is always added, so an empty text or one ending in a break
        // still gives a final, possibly empty, line.
        if (start > 0) {
            item = text.substring(start);
        } else {
            item = text;
        }

        lines.addElement(item);
    }

    /**
     * Adds a image to the current message.
     *
     * @param image Image to be added.
     */
    public final void addImage(Image image) {
        if (image == null) return;
        if (lines == null) {
            lines = new Vector();
        }

        lines.addElement(image);
    }

    /**
     * Tries to release the current image.
     */
    public final void releaseImage() {
        image = null;
        System.gc();
    }

    /**
     * Removes all text and images of the message.
     */
    public final void reset() {
        // The lines vector is dropped, not emptied, so setText or addImage creates a new one.
        lines = null;
        m_vCells.removeAllElements();
        bottomImage = null;

        if (titleLines != null) {
            titleLines.removeAllElements();
            titleLines = null;
        }

        imageData = null;
        scaled = false;
        imageAlignment = 1;

        visibleLines = 0;
        imageWidth = 0;
        imageHeight = 0;
        visibleCells = 0;
        scrollY = 0;
        m_nYOffset = 0;

        releaseImage();
    }

    /**
     * Overrides BaseCanvas::paint.
     */
    public final void paintContent(Graphics g) {
        drawContent(g);
        paintHeader(g); // the title bar (setHeader's image and text), over the content
    }

    /**
     * Draws the content in the canvas.
     *
     * @param g Graphics context.
     */
    private void drawContent(Graphics g) {
        fillBackground(g, colors[0]);

        if (this.bottomImage != null) {
            if (rightAligned) {
                g.drawImage(this.bottomImage, screenWidth - rightMargin, screenHeight - bottomMargin,
                    Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                g.drawImage(this.bottomImage, screenWidth, screenHeight - bottomMargin,
                    Graphics.RIGHT | Graphics.BOTTOM);
            }
        }

        g.setClip(0, contentOffset + 2, m_nWidth, screenHeight - contentOffset - 2);

        int messageY = scrollY;
        int i = 0;
        int x = 0;

        // A title or title icon switches the font and color to black before anything in the
        // content area is drawn.
        if (titleIcon != null || title != null) {
            g.setColor(0);
            g.setFont(font);

            if (title != null) {
                if (titleIcon != null) {
                    g.fillRect(0, headerHeight - titleIcon.getHeight(), m_nWidth,
                        titleIcon.getHeight() + 1);
                }

                g.setColor(0);

                if (titleLines != null) {
                    String line = null;
                    for (i = 0; i < titleLines.size(); i++) {
                        line = (String) titleLines.elementAt(i);
                        // The offset grows by i lines on each pass, so the gap between title lines
                        // widens; with three lines the tops fall at 0, 1 and 3 line heights below
                        // scrollY.
                        messageY += i * lineHeight;
                        g.drawString(line, m_nWidth / 2, messageY, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }

            if (titleIcon != null) {
                g.drawImage(titleIcon, 15, headerHeight - titleIcon.getHeight() - 1,
                    Graphics.LEFT | Graphics.TOP);
                // The title icon pushes the content down by the header space left above it, less
                // one pixel.
                messageY += (headerHeight - titleIcon.getHeight()) - 1;
            }
        }

        // An animated image is a horizontal strip of frameCount frames, so one frame is image
        // width divided by frameCount; with frameCount at zero this division throws.
        if (animated) {
            if (lines != null) {
                Utils.drawImageFrame(g, image, (m_nWidth / 2) - image.getWidth() / frameCount / 2, messageY,
                    frameIndex, frameCount);
                messageY += image.getHeight();
            } else {
                Utils.drawImageFrame(g, image, m_nWidth / 2, screenHeight / 2, frameIndex,
                    frameCount);
            }
        } else if (imageData != null || image != null) {
            // The image is decoded lazily from imageData on the first paint after releaseImage or
            // setSize clears it; if decoding fails, image stays null and nothing is drawn.
            if (image == null) {
                try {
                    image = Image.createImage(imageData, 0, imageData.length);
                    if (image.getWidth() > m_nWidth || image.getHeight() > (screenHeight - headerHeight) - bottomMargin) {
                        image = Utils.scaleImage(image, m_nWidth, screenHeight - headerHeight - bottomMargin);
                    }
                } catch (Exception e) {
                }
            }

            if (image != null) {
                // Alignment 1 is right and 0 is left, where the text wraps beside the image; any
                // other value centers the image above the text and moves the text below it.
                if (imageAlignment == 1) {
                    g.drawImage(image, m_nWidth, messageY, Graphics.RIGHT | Graphics.TOP);
                } else if (imageAlignment == 0) {
                    g.drawImage(image, 0, messageY, Graphics.LEFT | Graphics.TOP);
                } else if (lines != null) {
                    g.drawImage(image, m_nWidth / 2, messageY, Graphics.HCENTER | Graphics.TOP);
                    messageY += image.getHeight();
                } else {
                    g.drawImage(image, m_nWidth / 2, messageY + (screenHeight - headerHeight - bottomMargin) / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }

        // Two pixels of spacing keep the first cell clear of the image or title.
        messageY += 2;
        g.setColor(colors[4]);
        int size = m_vCells.size();
        String label = null;
        int intLeftX = 0;
        Image tmpImg = null;
        for (i = 0; i < size; i++) {
            // Lines beside a left-aligned image start after it
            if (i < visibleLines && imageAlignment == 0) {
                intLeftX = imageWidth + 6;
            } else {
                intLeftX = 3;
            }

            m_oCell = m_vCells.elementAt(i);
            if (m_oCell instanceof Image) {
                tmpImg = (Image) m_oCell;
                x = (m_nWidth - tmpImg.getWidth()) / 2;
                // An image cell wider than the content is clamped to x = 0 rather than shifted off
                // screen.
                x = x < 0 ? 0 : x;
                g.drawImage(tmpImg, x, messageY, Graphics.LEFT | Graphics.TOP);
                messageY += tmpImg.getHeight() + 2;
            } else if (m_oCell instanceof String) {
                label = (String) m_oCell;
                // Text up to and including the first colon is drawn in the highlight color
                // colors[6] as a label, and the rest is drawn in colors[4] right after it.
                int a = label.indexOf(":");

                g.setFont(font);
                if (a != -1) {
                    g.setColor(colors[6]);

                    if (textAlign == Graphics.HCENTER) {
                        g.drawSubstring(label, 0, a + 1, (0 + m_nWidth -
                                           (font.stringWidth(label))) / 2,
                                       messageY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawSubstring(label, 0, a + 1, intLeftX, messageY,
                                       Graphics.LEFT | Graphics.TOP);
                    }

                    g.setColor(colors[4]);

                    if (textAlign == Graphics.HCENTER) {
                        g.drawSubstring(label, a + 1, label.length() - a - 1,
                                       ((0 + m_nWidth -
                                        (font.stringWidth(label))) / 2) +
                                       (font.substringWidth(label, 0, a + 1)),
                                       messageY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawSubstring(label, a + 1, label.length() - a - 1,
                                       (intLeftX + font.substringWidth(label, 0,
                                            a + 1)), messageY,
                                       Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.setColor(colors[4]);

                    if (textAlign == Graphics.LEFT) {
                        g.drawString(label, intLeftX, messageY, Graphics.LEFT | Graphics.TOP);
                    } else if (textAlign == Graphics.HCENTER) {
                        // Centering happens within the span from intLeftX to the right edge; with
                        // m_nWidth 176 and intLeftX 3 the center x is 89.
                        x = (intLeftX + ((m_nWidth - intLeftX) / 2));
                        g.drawString(label, x, messageY, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        g.drawString(label, m_nWidth - intLeftX, messageY,
                                    Graphics.RIGHT | Graphics.TOP);
                    }
                }

                messageY += lineHeight;
            }

            // Drawing stops once the next line would cross the bottom margin, so cells past the
            // visible area are never painted.
            if ((messageY + lineHeight) > (screenHeight - bottomMargin)) {
                break;
            }
        }

        /* Draw button */
		if (buttonCommand != null) {
			// The button is drawn only when one more line still fits above the bottom margin.
			if ((messageY + lineHeight) < (screenHeight - bottomMargin)) {
				drawButton(g, (screenWidth - buttonWidth) >> 1,
						messageY + 4);
			}
		}

        // The full clip is restored before the header and scrollbar, which lie outside the content
        // clip.
        g.setClip(0, 0, screenWidth, screenHeight);

        int shiftTop = 0;
        if (header != null) {
            header.paint(g);
            shiftTop = header.rowHeight;
        }

        paintScrollbar(g, shiftTop);
    }

    /**
     * Draws the button.
     */
    private void drawButton(Graphics g, int x, int y) {
        focusFrame.setStyle(true, 5, borderColors[3]);
        // The border is inset by one pixel on each side so the selection rectangles drawn next
        // surround it.
        focusFrame.draw(x + 1, y + 1, buttonWidth - 2, buttonHeight - 2, g);

        // Draw selection frame
        if (buttonSelected) {
            g.setColor(colors[9]);
            g.drawRect(x, y, buttonWidth - 1, buttonHeight);
            g.drawRect(x + 1, y + 1, buttonWidth - 2, buttonHeight - 2);
        }

        g.setColor(borderColors[4]);
        // The label is centered vertically using the button font height, not the panel font.
        g.drawString(buttonText, x + (buttonWidth / 2), y + ((buttonHeight - Resources.boldFont.getHeight()) / 2),
            Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Executes select action.
     */
    public final void select() {
        // Select runs the button command only after scrollDown has reached the end and selected
        // the button; otherwise the base behavior applies.
        if (buttonCommand != null && buttonSelected) {
            listener.onCommand(buttonCommand, this);
        } else {
            super.select();
        }
    }

    /**
     * Executes scroll up action.
     */
    public final void scrollUp() {
        // Scrolling up always clears the button selection, and applyCommands receives null in
        // place of the button command.
        if (buttonCommand != null) {
            applyCommands(listener, null);
        }

        buttonSelected = false;

        // scrollY runs from m_nYOffset up to contentOffset; scrolling up adds one line and is
        // capped at contentOffset.
        if (scrollY != contentOffset) {
            scrollY += (1 * lineHeight);
            scrollY = scrollY > contentOffset ? contentOffset : scrollY;
            scrollRange = Math.abs(scrollY - contentOffset);
        }
    }

    /**
     * Executes scroll down action.
     */
    public final void scrollDown() {
		// Scrolling down subtracts one line and stops at m_nYOffset, the lowest scroll position.
		if (scrollY > m_nYOffset) {
			scrollY -= (1 * lineHeight);
			scrollY = scrollY < m_nYOffset ? m_nYOffset : scrollY;
			scrollRange = Math.abs(scrollY - contentOffset);
        }

		if (buttonCommand != null) {
			// The button becomes selected once the content is scrolled fully down.
			if (scrollY <= m_nYOffset) {
				applyCommands(listener, buttonCommand);
				buttonSelected = true;
			}
        }
    }

    /**
     * Relayouts the panel.
     */
    public final void relayout () {
        // relayout passes false, which makes layoutText run a second time with the right margin
        // reserved when there is content.
        layoutText(false);
    }

    /**
     * Layout the text and images.
     *
     * @param restore Indicates if the width leaves room at the right margin.
     */
    private void layoutText(boolean restore) {
        if (restore) {
            m_nWidth = contentWidth - rightMargin;
        } else {
            m_nWidth = contentWidth;
        }

        // Image size
        loadImage(imageData, 2, true);
        // Lines taken by the image, rounded up with one extra; an image 30 pixels high with 14
        // pixel lines takes 3 lines.
        visibleLines = ((imageHeight + 2) / lineHeight) + 1;

        // Get widths
        int cellWidth = (m_nWidth - imageWidth) - 12;
        int imageCellWidth = m_nWidth - 12;

        if (lines != null) {
            m_vCells = imageAlignment == 2 ?
                Utils.wrapLines(lines, font, imageCellWidth) :
                Utils.wrapItems(lines, font, cellWidth, visibleLines, imageCellWidth);
        }

        contentOffset = headerHeight;
        if (header != null) {
            contentOffset += header.rowHeight;
        }

		int availableHeight = contentOffset + bottomMargin;
        visibleCells = 0;

		// Counts the whole lines that fit between the header and the bottom margin.
		while (availableHeight + lineHeight < screenHeight) {
			availableHeight += lineHeight;
			visibleCells++;
        }

		int extra = 0;
		int buttonRows = 0;
		if (imageAlignment != 2) {
			if (buttonCommand != null) {
				buttonRows = (buttonHeight + 2) / lineHeight + 1;
            }

			// extra is how many lines overflow the screen; each one lowers the lowest scroll
			// position by lineHeight, and with no overflow the offset stays at contentOffset.
			extra = m_vCells.size() + buttonRows - visibleCells;
        } else {
			extra = m_vCells.size() + visibleLines - visibleCells;
        }

		m_nYOffset = extra < 0 ?
			contentOffset :
			contentOffset - extra * lineHeight;
		scrollRange = 0;

		if (imageAlignment != 2) {
			contentHeight = (m_vCells.size() + buttonRows) * lineHeight;
		} else {
			contentHeight = (m_vCells.size() + visibleLines) * lineHeight;
        }

        // Each layout restarts at the top of the message.
        scrollY = contentOffset;
        refreshLayout();

        // The restore flag ends the recursion after one extra pass.
        if (hasContent() && !restore) {
            layoutText(true);
        }
    }

    /**
     * True when the laid-out message is taller than the visible area, so it scrolls.
     */
    public boolean hasContent() {
        return m_nYOffset < contentOffset;
    }

    /**
     * Apply real screen sizes and properties to the panel.
     */
    public final void applyScreenSize() {
        setSize(BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
    }

    /**
     * Overrides BaseCanvas::setSize.
     */
    public final void setSize(int width, int height) {
        super.setSize(width, height);
        bottomMargin = bottomBarHeight;

        // Only a zero pendingLayout takes the default; updateHeight resets it to zero.
        if (pendingLayout == 0) {
            pendingLayout = defaultPending;
        }

        screenHeight = height;
        // Dropping the cached image makes the next paint decode and scale it again for the new
        // screen size; an image given as such (setImage: the contact's picture) has no data to
        // decode again and is kept.
        if (imageData != null) {
            image = null;
        }
        scrollRange = 0;
        relayout();
    }

    /**
     * Updates the panel height.
     */
    public final void updateHeight() {
        if (titleImage != null) {
            headerHeight = titleImage.getHeight();
        } else if (fallbackImage != null) {
            headerHeight = lineHeight + 2;
        }

        pendingLayout = 0;
    }

    // The BaseCanvas hooks and helpers under the names this panel uses.
    /** Key UP (BaseCanvas hook) = scrollUp(). */
    public final void moveUp() {
        scrollUp();
    }

    /** Key DOWN (BaseCanvas hook) = scrollDown(). */
    public final void moveDown() {
        scrollDown();
    }

    /** Key FIRE (BaseCanvas hook) = select(). */
    public final void selectCurrent() {
        select();
    }

    public void refreshLayout() {
        updateScroll();
    }

    /** Scroll arrows (the header offset is not needed by the base's arrows). */
    public void paintScrollbar(Graphics g, int top) {
        paintScrollbar(g);
    }

    // Other names the controller (AppContext2) uses for the members above.

    /** Adds a text line (or several, split at line breaks) after the current ones (setText). */
    public final void addLine(String text) {
        setText(text);
    }

    /** Removes all text and images (reset). */
    public final void clearAll() {
        reset();
    }

    /** Same as clearAll. */
    public final void clear() {
        reset();
    }

    /** Back to the top of the message. */
    public final void resetScroll() {
        scrollY = 0;
        m_nYOffset = 0;
    }

    // More of the controller's (AppContext2's) calls on the panel.

    /** Set by the controller on archive views (1: the header shows the conversation's title). */
    public int headerMode;

    /**
     * The selected button's frame colour (colour 9); the panel draws its selection in one colour,
     * so frame is the one used. The panel gets its own copy of the colour table.
     */
    public final void setSelectionColors(int frame, int fill) {
        int[] cs = new int[Math.max(this.colors.length, 10)];
        System.arraycopy(this.colors, 0, cs, 0, this.colors.length);
        cs[9] = frame;
        this.colors = cs;
    }
}
