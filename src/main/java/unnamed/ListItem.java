/*
 * Represents one row of an item screen, whose size and painting depend on its type: wrapped text,
 * button, image, animation, thumbnail, separator, or type 11, which is never drawn. layout derives
 * width and height from the canvas width, minus the scrollbar margin, and clears the cached
 * drawing width. draw recomputes that cached width on its next call, applies the alignment offset,
 * then paints using ItemMenuScreen.currentColors. Setters for images and text call layout again,
 * and nextFrame steps an animation every frameDelay ticks.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItem extends BaseItem {

	private Image normalImage, selectedImage;
	/**
	 * A value of 1 makes a button draw selectedImage; select sets it.
	 */
	public int highlightState = 2;

	private Image[] frames;
	private int frameIndex;
	/**
	 * Number of nextFrame calls per animation frame.
	 */
	private int frameDelay = 5;

	private Image image;
	/**
	 * A value of -1 tells draw to recompute it.
	 */
	private int imageWidth = -1;

	private int frameTick = 0;

	public ListItem(int type, int align, String text) {
		super(type);
		alignment = align;
		label = text;
		this.text = text;
		// Type 11 takes the font height, then falls through so it also starts unfocused, like -1,
		// 9 and 15.
		switch (type) {
		case 11:
			height = Resources.font.getHeight();

		case -1:
		case 9:
		case 15:
			focused = false;
			break;
		}
		layout();
	}

	public final void layout() {
		// For example, a 176 px canvas gives 173, minus the margin when a scrollbar shows.
		int maxWidth = BaseCanvas.width - 3;

		if (hasScrollbar)
			maxWidth -= BaseCanvas.margin;

		switch (type) {
		case -1: // wrapped text
			// With maxWidth 173, text in the default font wraps at 155 px, and any other font
			// wraps at 167.
			lines = Utils.wrapText(label,
					font,
					font == Resources.defaultFont ? maxWidth - 18 :
							maxWidth - 6);
			// Each line gets 3 px of spacing; a 12 px font with 4 lines gives 60.
			height = (font.getHeight() + 3) * lines.size();
			// drawText (BaseItem.paintContent) draws items.
			items = lines;
			break;

		case 8: // button, optionally drawn with images
			height = normalImage != null ? normalImage.getHeight() :
					font.getHeight() + 6;
			width = maxWidth;
			break;

		case 9: // image
			if (null != image)
				height = image.getHeight();
			width = maxWidth;
			break;
		case 10: // animation
			if (frames != null)
				height = frames[0].getHeight();
			width = maxWidth;
			break;

		case 13: // thumbnail
			if (image != null) {
				width = image.getWidth() + 6;
				height = image.getHeight();
			} else {
				width = font.stringWidth("...") + 6;
				height = font.getHeight();
			}
			break;

		case 15: // separator line
			height = font.getHeight();
			width = maxWidth - 3;
			break;
		}
		imageWidth = -1;
	}

	public final void draw(Graphics g, int x, int y) {
		int[] colors = ItemMenuScreen.currentColors;

		if (type == 11)
			return;

		g.setClip(x, y, width, height + 2);

		// Types 13 and 15 keep the full width and shift x by 3; other types without frames also
		// keep the full width.
		if (imageWidth == -1) {
			imageWidth = width;
			switch (type) {
			case 8:
				imageWidth = normalImage != null ? normalImage.getWidth()
						: font.stringWidth(label) + 6;
				break;

			case 9:
				imageWidth = image != null ? image.getWidth()
						: font.stringWidth(label) + 6;
				break;
			default:
				if (frames != null)
					imageWidth = frames[0].getWidth();
				break;
			case 13:
			case 15:
				x += 3;
				break;
			}
			// Buttons are never narrower than BaseCanvas.minImageWidth.
			if (type == 8 && imageWidth < BaseCanvas.minImageWidth)
				imageWidth = BaseCanvas.minImageWidth;
		}
		// Alignment 1 centres and 8 right-aligns. With width 170 and imageWidth 50, centring adds
		// 60.
		if (alignment == 1)
			x += width / 2 - imageWidth / 2;
		else if (alignment == 8)
			x += width - imageWidth;

		switch (type) {

		case -1:
			x += 3;
			drawText(y, x, g);
			break;

		case 8:
			if (normalImage != null) {
				Image img = highlightState == 1 ?
					selectedImage : normalImage;
				g.drawImage(img, x, y + height / 2, Graphics.LEFT | Graphics.VCENTER);

				if (highlighted) {
					g.setColor(colors[9]);
					g.drawRect(x, y, imageWidth, height);
					g.drawRect(x + 1, y + 1, imageWidth - 2, height - 2);
				} else
					g.setColor(colors[8]);

			} else {
				// A button without images is centred on the screen. With a 176 px screen and
				// imageWidth 60, x is 58, less half the margin when a scrollbar shows.
				BaseCanvas.drawSelection(g, Dispatcher.screenHasScrollbar() ? Resources.screenWidth - imageWidth - BaseCanvas.margin >> 1 :
					Resources.screenWidth - imageWidth >> 1 /* centered */, y,
					imageWidth, height, label, highlighted,
					colors[20]);
			}
			break;
		case 9:
			if (image != null) {
				g.drawImage(image, x, y + height / 2, Graphics.LEFT | Graphics.VCENTER);
				if (highlighted) {
					int imgHeight = image.getHeight();
					// Moves the frame so it surrounds the vertically centred image.
					y += (height - imgHeight) / 2;
					g.setColor(colors[20]);
					g.drawRect(x, y, imageWidth, imgHeight);
					g.drawRect(x + 1, y + 1, imageWidth - 2, imgHeight - 2);
				}
			}
			break;

		case 10:
			if (frames != null)
				g.drawImage(frames[frameIndex], x, y + height/2, Graphics.LEFT |
					Graphics.VCENTER);
			break;
		case 13:
			if (image != null)
				g.drawImage(image, x, y + height/2, Graphics.LEFT | Graphics.VCENTER);
			else {
				// Without an image, a thumbnail draws a filled box holding "...".
				g.setColor(ItemMenuScreen.currentColors[8]);
				g.fillRect(x, y, width, height);
				g.setColor(0);
				g.drawString("...", x + 2, y + height, Graphics.BOTTOM|Graphics.LEFT);
			}
			if (highlighted) {
				g.setColor(colors[20]);
				g.drawRoundRect(x, y, width - 6, height - 1, 5, 5);
			}
			break;
		case 15:
			y += 6;
			g.setColor(0);
			g.drawLine(x, y, x + width, y);
			g.drawLine(x, y + 1, x + width, y + 1);
			break;
		}
		// Other highlighted types get a plain inset rectangle; buttons, images and thumbnails draw
		// their own highlight above.
		if (type != 8 && type != 13 &&
				type != 9 && highlighted)
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
	}

	public final void setImages(Image normal, Image selected) {
		normalImage = normal;
		selectedImage = selected;
		layout();
	}

	/**
	 * Ignored for types other than 9 and 13.
	 */
	public final void setImage(Image img) {
		if (type == 9 || type == 13) {
			image = img;
			layout();
		}
	}

	/**
	 * With frameDelay 5, the index advances on ticks 5, 10 and so on, and wraps at frames.length.
	 */
	public final void nextFrame() {
		if (type == 10) {
			frameTick++;
			if (frameTick % frameDelay == 0) {
				frameIndex++;
				if (frames != null) {
					frameIndex %= frames.length;
				}
			}
		}
	}

	public final void select() {
		if (type == 8)
			highlightState = 1;
		super.select();
	}

	/**
	 * Focus and highlight always change together.
	 */
	public final void setFocused(boolean focus) {
		focused = focus;
		highlighted = focus;
	}

	public final void paint(Graphics g, int x, int y) {
		draw(g, x, y);
	}

	public final void invalidate() {
		layout();
	}

	/** The text of a text row set where the controller sets a picture's caption (= setText). */
	public final void setImage(String text) {
		setText(text);
	}
}
