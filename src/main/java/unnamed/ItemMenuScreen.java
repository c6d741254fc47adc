/*
 * Lays out a vertical list of menu items below an optional arrow bar and title, keeps one of them
 * selected and focused, and scrolls by moving firstVisible, the index of the top drawn item.
 * scrollOffset holds the summed height of the items above that index. Every item takes its height
 * plus a 5-pixel gap, and painting, layout, scrolling and visibility checks all use that spacing.
 * previousItem and nextItem move focus only to selectable items that isVisibleAt says still fit,
 * and they scroll by one row when none does. Keys, soft keys and refreshes go to the selected
 * input field, or to the inline editor while inputActive is set, and adding an item of type 3 puts
 * the screen on a 30-second inactivity timeout that tick checks.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenuScreen extends BaseCanvas {

	/**
	 * Items in display order; firstVisible, the selection index and every height sum refer to
	 * positions in this vector.
	 */
	public Vector items;
	/**
	 * The focused item; null until a selectable item is added, and again after clearAll or after
	 * removing the selection when no selectable item remains.
	 */
	public MenuItem selectedItem;
	/**
	 * Each entry is advanced by nextFrame on every tick.
	 */
	private Vector animatedItems = new Vector();

	/**
	 * Editor drawn over the list while inputActive is set; it takes left/right navigation and
	 * select, and setSize, cancel and clearAll take it down.
	 */
	public EditorItem inlineEditor;
	/**
	 * Index of the top drawn item; paint starts here and scrollOffset is the height of the rows
	 * before it.
	 */
	public int firstVisible;
	private AppContext2 handler;
	public boolean dirty;
	/**
	 * Set when an item of type 3 is added; lastActivity is then refreshed on each key or
	 * navigation event, and tick compares it against 30 seconds.
	 */
	public boolean timed;
	/**
	 * Static, so it holds the result of the last tick of whichever timed screen ran it.
	 */
	public static boolean timedOut;
	public long lastActivity = 0;
	public boolean showBackground;
	public TextInputScreen editor;

	/**
	 * Set by openItemEditor(true); the next paint clears it and opens the selected item's editor
	 * after that frame is drawn.
	 */
	private boolean pendingRepaint;
	public Image overlayImage;
	/**
	 * When not null, openItemEditor makes it the text editor's owner in place of this screen.
	 */
	private BaseCanvas fallbackScreen;

	public ItemMenuScreen(int menuId) {
		super(menuId);
		this.firstVisible = 0;
		this.dirty = false;
		this.timed = false;
		this.showBackground = true;
		this.pendingRepaint = false;
		this.overlayImage = null;
		this.items = new Vector();
		this.focusable = true;
		this.scrollSpeed = 100;
		// tick runs on every refresh (cursor, pending character, password mask), as TextInputScreen.
		this.needsRedraw = true;
		initColors();
	}

	/**
	 * With a handler, every item added afterwards gets it as owner, listener and onChange, and
	 * navigation reports each move to its onItem.
	 */
	public ItemMenuScreen(AppContext2 handler, int id) {
		this(id);
		this.handler = handler;
		initColors();
	}

	/**
	 * Builds a new 22-entry colour table that mixes resource colours with fixed RGB values. The
	 * one array becomes colors, bannerColors and the static currentColors, and stays shared until
	 * setHighlightColors gives this screen a copy.
	 */
	private void initColors() {
		int[] cs = new int[22];
		cs[0] = (App.resources.getColor(97));
		cs[1] = (0xFFFFFF);
		cs[2] = (App.resources.getColor(91));
		cs[3] = (0xFFFFFF);
		cs[4] = (App.resources.getColor(301));
		cs[5] = (App.resources.getColor(93));
		cs[6] = (App.resources.getColor(303));
		cs[7] = (App.resources.getColor(86));
		cs[8] = (App.resources.getColor(88));
		cs[9] = (App.resources.getColor(217));
		cs[10] = (App.resources.getColor(92));
		cs[11] = (0x000000);
		cs[12] = (App.resources.getColor(90));
		cs[13] = (0xFFFFFF);
		cs[14] = (0xCCCCCC);
		cs[15] = (App.resources.getColor(255));
		cs[16] = (0xFFFFFF);
		cs[17] = (App.resources.getColor(99));
		cs[18] = (App.resources.getColor(100));
		cs[19] = (0x000000);
		cs[20] = (App.resources.getColor(87));
		cs[21] = (App.resources.getColor(89));
		this.colors = cs;
		this.bannerColors = cs;
		ItemMenuScreen.currentColors = cs;
	}

	public final int[] getColors() {
		return this.colors;
	}

	/**
	 * Rebuilds the screen for a new size. An open inline editor is closed, the arrow bar is
	 * resized, and every item is laid out again. In portrait, firstVisible is pulled back so the
	 * view stays filled. Input-like items pick up the current mirror flag, and the dispatch flags
	 * shared by onBackspace and onKeyPressed are cleared.
	 */
	public final void setSize(int width, int height) {
		super.setSize(width, height);
		if (super.inputActive) {
			this.inlineEditor.visible = false;
			super.inputActive = false;
		}
		if (super.arrowBar != null) {
			// In landscape the bar takes screenHeight as its width and screenWidth as its height.
			super.arrowBar.setSize(BaseCanvas.landscape ? BaseCanvas.screenHeight : BaseCanvas.screenWidth,
					BaseCanvas.landscape ? BaseCanvas.screenWidth : BaseCanvas.screenHeight);
		}
		updateLayout();
		if (!BaseCanvas.landscape) {
			adjustFirstVisible();
		}
		for (int i = 0; i < this.items.size(); i++) {
			MenuItem menuItem = (MenuItem) this.items.elementAt(i);
			if (menuItem instanceof InputField || menuItem instanceof ListItem
					|| menuItem instanceof CheckableItem
					|| menuItem instanceof EditorItem) {
				menuItem.mirrored = getMirrorFlag();
				menuItem.layout();
			}

		}
		// The selected input field is shown again and the shared case flag is reset after the
		// relayout.
		if (this.selectedItem != null) {
			if (this.selectedItem instanceof InputField) {
				((InputField) this.selectedItem).onShow();
				InputField.clearCaseFlag();
			}
		}

		// Drops any pairing left between onBackspace and a key -50 press, so none survives the
		// resize.
		this.pendingRelease = false;
		this.dispatching = false;
	}

	/**
	 * Moves start down from firstVisible until the rows from start to the end fill at least
	 * maxVisibleHeight, so no empty space is left below the last item. Example: four 25-pixel
	 * rows, maxVisibleHeight 100, firstVisible 2. Start 2 sums 50 and start 1 sums 75; start 0
	 * reaches 100, which is not below 100, so firstVisible becomes 1.
	 */
	private void adjustFirstVisible() {
		int start = this.firstVisible;
		int switchNum = itemCount();
		while (true) {
			int total = 0;
			for (int i = 0; i < switchNum; i++) {
				MenuItem item = (MenuItem) this.items.elementAt(i);
				if (i >= start) {
					total += item.getHeight() + 5;
				}
			}
			if (total < this.maxVisibleHeight) {
				if (--start < 0) {
					this.firstVisible = 0;
					break;
				}
			} else {
				// If the first check already filled the view, firstVisible stays; otherwise it
				// becomes the last start that fell short.
				if (start != this.firstVisible) {
					this.firstVisible = start + 1;
				}
				break;
			}
		}

		// firstVisible never passes the selection, so the selection stays on screen.
		if (this.selectedItem != null) {
			this.selectedIndex = this.items.indexOf(this.selectedItem);
			if (this.firstVisible > this.selectedIndex) {
				this.firstVisible = this.selectedIndex;
			}
			
		}
		updateLayout();
		updateScrollOffset();

	}

	/**
	 * Draws the background, overlay image, arrow bar and title, then the items from firstVisible
	 * down while their summed height is still within maxY. The item that crosses maxY is still
	 * drawn and may reach past it. Items of type 13 take up their row but are not drawn.
	 */
	public final void paint(Graphics g) {
		MenuItem item = null;
		int currentY = 0;

		this.needsRepaint = false;

		if (this.showBackground) {
			drawBackground(g, this.colors[0]);
		}
		if (this.overlayImage != null) {
			// Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the image's bottom-right corner
			// sits at the right edge, less iconOffset when mirrored, just above bottomMargin.
			g.drawImage(this.overlayImage, this.mirrored ? BaseCanvas.screenWidth
					- BaseCanvas.iconOffset : BaseCanvas.screenWidth,
					BaseCanvas.screenHeight - BaseCanvas.bottomMargin, 40);
		}

		if (super.arrowBar != null) {
			// The bar is hidden while the inline editor is open on an editor item, or while the
			// selected input field holds text.
			super.arrowBar.visible = !(this.selectedItem instanceof EditorItem
					&& super.inputActive || this.selectedItem instanceof InputField
					&& ((InputField) this.selectedItem).getText().length() > 0);
			super.arrowBar.draw(g);
			// The title and items start below the bar.
			currentY = super.arrowBar.height;
			g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		}
		
		drawTitle(g, currentY);
		currentY += this.headerHeight + 5;
		int maxY = BaseCanvas.screenHeight - currentY - BaseCanvas.bottomMargin;
		int totalSize = this.items.size();
		int y2 = 0;

		for (int i = this.firstVisible; i < totalSize && y2 <= maxY; i++) {
			item = (MenuItem) this.items.elementAt(i);
			if (item.type != 13) {
				item.draw(g, 0, currentY);
			}
			y2 += item.getHeight() + 5;
			currentY += item.getHeight() + 5;
		}

		if (super.inputActive) {
			this.inlineEditor.draw(g);
		}

		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

		// The deferred open requested by openItemEditor(true) happens here, once this frame is
		// drawn.
		if (this.pendingRepaint) {
			this.needsRepaint = false;
			this.pendingRepaint = false;
			openSelected();
		}

	}

	/**
	 * Asked while another screen is current, the screen is that screen's pane (ContactListScreen's
	 * search field): only its items, from topOffset (setTop), over the band the other screen fills.
	 */
	public final void paintContent(Graphics g) {
		if (Dispatcher.getScreen() == this) {
			super.paintContent(g);
			return;
		}
		// The items are drawn down from topOffset with no height limit, because the other screen
		// decides the band.
		int y = this.topOffset;
		for (int i = this.firstVisible; i < this.items.size(); i++) {
			MenuItem item = (MenuItem) this.items.elementAt(i);
			item.draw(g, 0, y);
			y += item.getHeight() + 5;
		}
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	/**
	 * Returns null for an index outside 0..size-1 instead of throwing.
	 */
	public final MenuItem getItem(int index) {
		MenuItem menuItem = null;

		if (index < this.items.size() && index >= 0) {
			menuItem = (MenuItem) this.items.elementAt(index);
		}
		return menuItem;
	}

	/**
	 * Blurs the old selection, focuses the item at index and scrolls to it; an index at or past
	 * the end only rescrolls. The current selectedItem must be non-null whenever it differs from
	 * the target; setSelection handles the null case itself.
	 */
	private void selectIndex(int index) {
		MenuItem item = null;
		if (index < this.items.size()) {
			item = (MenuItem) this.items.elementAt(index);
			if (item != this.selectedItem) {
				this.selectedItem.blur();
			}
			if (item != null) {
				this.selectedItem = item;
				this.selectedItem.focus();
			}
		}

		updateScrollOffsetToSelected();
	}

	/**
	 * Items that are not on this screen are ignored.
	 */
	public final void selectItem(MenuItem item) {
		if (this.items.contains(item)) {
			selectIndex(this.items.indexOf(item));
		}

	}

	public final int getSelectedIndex() {
		return findSelectedIndex();
	}

	public final int findSelectedIndex() {
		return this.items.indexOf(this.selectedItem);
	}

	public final void addItem(MenuItem item) {
		insertItem(item, -1);
	}

	/**
	 * A negative index appends. The item gets this screen as parent, theme and canvas, and the
	 * handler when there is one. The first selectable item added becomes the selection, but it is
	 * focused only if isVisibleAt finds it on screen. Every insert recomputes layout and scroll
	 * offset.
	 */
	public final void insertItem(MenuItem item, int index) {
		if (index < 0) {
			this.items.addElement(item);
		} else {
			this.items.insertElementAt(item, index);
		}
		item.parent = this;
		((BaseItem) item).theme = ((BaseItem) item).canvas = this;
		boolean isFirstItem = false;
		if (this.selectedItem == null && item.selectable) {
			this.selectedItem = item;
			isFirstItem = isVisibleAt(this.items.indexOf(this.selectedItem), 0);
			if (isFirstItem)
				this.selectedItem.focus();
		}

		if (this.handler != null) {
			item.owner = this.handler;
			((BaseItem) item).listener = ((BaseItem) item).onChange = this.handler;
		}

		updateLayout();
		updateScrollOffset();
		// An item of type 3 starts the inactivity timer from now.
		if (item.type == 3) {
			this.timed = true;
			this.lastActivity = System.currentTimeMillis();
		}
	}

	/**
	 * Resets the selection, scroll position and inline editor together with the items;
	 * updateLayout then sets totalHeight to 0.
	 */
	public final void clearAll() {
		this.items.removeAllElements();
		if (this.selectedItem != null) {
			this.selectedItem.blur();
		}

		this.selectedItem = null;
		this.firstVisible = 0;
		super.inputActive = false;
		this.inlineEditor = null;
		updateLayout();
	}

	/**
	 * Moves the selection up to the nearest selectable item above that isVisibleAt accepts. With
	 * the inline editor open it only forwards to moveForward. When no such item is found, the list
	 * scrolls up one row instead, unless it is already at the top. The handler hears direction 3,
	 * and the soft keys follow the new selection.
	 */
	public final void previousItem() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if (super.inputActive) {
			this.inlineEditor.moveForward();
			return;
		}
		MenuItem m = null;
		int i = 0, k = 0;
		int totalItems = 0;
		boolean visible = false;
		m = this.selectedItem;
		if (this.selectedItem != null) {
			i = this.items.indexOf(this.selectedItem);
			// The current item is refocused if it still fits and blurred if not.
			visible = isVisibleAt(i, 0);
			if (visible) {
				this.selectedItem.focus();
			} else {
				this.selectedItem.blur();
			}
		}
		if (this.selectedItem != null && this.selectedItem instanceof InputField) {
			InputField.clearCaseFlag();
		}
		k = i - 1;

		// A selection not found in the list gives index -1, which skips the search.
		if (i < 0) {
			k = -1;
		}
		for (; k >= 0; k--) {
			MenuItem item = (MenuItem) this.items.elementAt(k);

			if (item != null && item.selectable) {

				totalItems = this.items.indexOf(item);

				visible = isVisibleAt(totalItems, 0);
				if (visible) {
					this.selectedItem = item;
					this.selectedItem.enabled = true;
					this.selectedItem.focus();
					m.blur();
					break;
				}
			}
		}
		if ((this.selectedItem != null) && (this.handler != null)) {
			updateSoftKeys(this.selectedItem, 3);
			this.handler.onItem(this.selectedItem, 3);
		}

		boolean scrolled = false;

		// k ends at -1 only when the search found nothing, so this is the scroll-up case.
		if (k == -1) {
			if (this.firstVisible <= 0) {
				return;
			}

			this.firstVisible -= 1;
			scrolled = true;
			updateScrollOffset();
		}
		// With more than one item, rescrolling to the selection is skipped after a one-row scroll,
		// and the input fields drop their pending input state.
		if (this.items.size() > 1) {
			if (!scrolled) {
				updateScrollOffsetToSelected();
			}

			this.resetInputs();
		}

	}

	/**
	 * Works like previousItem in the other direction: it calls isVisibleAt with offset 1, which
	 * drops the 5-pixel padding and counts from one row past firstVisible. With the inline editor
	 * open it forwards to moveBackward, and the handler hears direction 4.
	 */
	public final void nextItem() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if (super.inputActive) {
			this.inlineEditor.moveBackward();
			return;
		}
		int totalSize = itemCount();
		int i = 0, k = 0;
		int totalItems = 0;

		boolean visible = false;
		MenuItem m = this.selectedItem;
		if (this.selectedItem != null) {
			visible = isVisibleAt(this.items.indexOf(this.selectedItem), 1);
		}
		// k stays 0 when the selection is unselectable or off screen, so the search then starts at
		// index 1.
		if (this.selectedItem != null && this.selectedItem.selectable) {
			if (visible) {
				k = this.items.indexOf(this.selectedItem);
				this.selectedItem.focus();
			} else {
				this.selectedItem.blur();
			}
		}
		if (this.selectedItem != null && this.selectedItem instanceof InputField) {
			InputField.clearCaseFlag();
		}
		int i2 = k + 1;
		for (; i2 < totalSize; i2++) {
			MenuItem item = (MenuItem) this.items.elementAt(i2);

			if (item != null && item.selectable) {
				totalItems = this.items.indexOf(item);
				visible = isVisibleAt(totalItems, 1);

				if (visible) {
					this.selectedItem = item;
					k = i2;
					this.selectedItem.enabled = true;
					this.selectedItem.focus();
					m.blur();
					break;
				}
			}
		}

		if ((this.selectedItem != null) && (this.handler != null)) {
			updateSoftKeys(this.selectedItem,
					4);
			this.handler.onItem(this.selectedItem, 4);
		}
		i = 0;
		// i becomes the height of all rows from firstVisible to the end.
		for (int is = 0; is < totalSize; is++) {
			MenuItem item = (MenuItem) this.items.elementAt(is);

			if (is >= this.firstVisible) {
				i += item.getHeight() + 5;
			}
		}
		boolean scrolled = false;
		// Nothing further to select: scroll down if the content is taller than the view
		if ((i2 == totalSize) && (k != totalSize - 1) && (i > this.maxVisibleHeight)) {
			// firstVisible is capped at the item count.
			if (this.firstVisible < totalSize) {
				this.firstVisible += 1;
			}
			scrolled = true;
			updateScrollOffset();
		}
		if (this.items.size() > 1) {
			if (!scrolled) {
				updateScrollOffsetToSelected();
			}
			this.resetInputs();
		}

	}

	/**
	 * Inside an input field that is editing with the cursor above 0, or that holds text, left goes
	 * to press. Otherwise the arrow bar takes it; without a bar, a type-13 list item moves the
	 * selection up. An open inline editor on an editor item swallows the key.
	 */
	public final void handleLeft() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if (this.selectedItem instanceof EditorItem && super.inputActive) {
			return;
		}
		if (this.selectedItem instanceof InputField) {
			if ((this.selectedItem.editing && ((InputField) this.selectedItem).cursor > 0)
					|| (this.selectedItem.hasText && ((InputField) this.selectedItem).getText().length() > 0)) {
				this.selectedItem.press();
				return;
			}
		}
		if (super.arrowBar != null) {
			super.handleLeft();
		} else if (this.selectedItem instanceof ListItem) {
			if (((MenuItem) this.selectedItem).type == 13) {
				previousItem();
			}
		}
	}

	/**
	 * Inside an input field whose cursor is before the end of its text, or that holds text, right
	 * goes to release. Otherwise the arrow bar takes it; without a bar, a field with
	 * hasTrailingItem moves the selection down.
	 */
	public final void handleRight() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if (this.selectedItem instanceof EditorItem && super.inputActive) {
			return;
		}
		if (this.selectedItem instanceof InputField) {
			if ((this.selectedItem.editing && ((InputField) this.selectedItem).cursor < ((InputField) this.selectedItem)
					.getText().length())
					|| (this.selectedItem.hasText && ((InputField) this.selectedItem).getText().length() > 0)) {
				this.selectedItem.release();
				return;
			}
		}
		if (super.arrowBar != null) {
			super.handleRight();
		} else if (this.selectedItem instanceof InputField && ((InputField) this.selectedItem).hasTrailingItem) {
			nextItem();
		}
	}

	/**
	 * Sets scrollOffset to the heights plus gaps of the items above firstVisible; two 20-pixel
	 * items above it give 50.
	 */
	private void updateScrollOffset() {
		int offset = 0;
		if (this.selectedItem != null) {
			int index = this.items.indexOf(this.selectedItem);
			for (int i = this.firstVisible; i <= index; i++) {
				((MenuItem) this.items.elementAt(i)).getHeight();
			}
		}
		int i = 0;
		while (i < this.firstVisible) {
			MenuItem item = (MenuItem) this.items.elementAt(i);
			offset += item.getHeight();
			offset += 5;
			i++;
		}
		this.scrollOffset = offset;
	}

	/**
	 * Sums the rows from firstVisible through the selection. While that sum is larger than the
	 * space below the header and arrow bar, firstVisible advances one row and the check recurses;
	 * a selection above firstVisible becomes the new top. Example: screenHeight 200, headerHeight
	 * 30, bottomMargin 20 and no bar give maxHeight 145. With 25-pixel rows and the selection as
	 * the sixth row (150 pixels), firstVisible moves down one.
	 */
	private void updateScrollOffsetToSelected() {
		int totalHeight = 0;
		int selIdx = this.items.indexOf(this.selectedItem);
		for (int i = this.firstVisible; i <= selIdx; i++) {
			MenuItem item = (MenuItem) this.items.elementAt(i);
			totalHeight += item.getHeight();
			totalHeight += 5;
		}

		int maxHeight = BaseCanvas.screenHeight - this.headerHeight - BaseCanvas.bottomMargin - 5;
		if (super.arrowBar != null) {
			maxHeight -= super.arrowBar.height;
		}

		// With no selection (-1) the sum is 0, so nothing moves.
		if ((this.firstVisible <= selIdx) || (selIdx == -1)) {
			if (totalHeight > maxHeight) {
				this.firstVisible++;
				updateScrollOffsetToSelected();
			}
		} else {
			this.firstVisible = selIdx;
		}
		totalHeight = 0;
		for (int i = 0; i < this.firstVisible; i++) {
			MenuItem item = (MenuItem) this.items.elementAt(i);

			totalHeight += item.getHeight();
			totalHeight += 5;
		}
		this.scrollOffset = totalHeight;
	}

	/**
	 * An unselectable selection is first moved, without focus calls, to the next selectable item
	 * below it. When the active command is the special command and the item is of type 1, 2, 3, 5
	 * or 9, the press acts as the left soft key; otherwise the item's own select runs. Direction 5
	 * then leaves the soft keys of types 1 to 3 untouched.
	 */
	public final void selectCurrent() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}

		if (this.selectedItem != null) {
			if (!this.selectedItem.selectable) {
				int itemCount = itemCount();
				int currentIndex = this.items.indexOf(this.selectedItem) + 1;
				for (int i = currentIndex; i < itemCount; i++) {
					MenuItem item = (MenuItem) this.items.elementAt(i);
					if (item.selectable) {
						this.selectedItem = item;
						break;
					}

				}
			}
			if (this.specialCommand != null
					&& this.activeCommand == this.specialCommand
					&& (((MenuItem) this.selectedItem).type == 2
							|| ((MenuItem) this.selectedItem).type == 1
							|| ((MenuItem) this.selectedItem).type == 5 || ((MenuItem) this.selectedItem).type == 3 || ((MenuItem) this.selectedItem).type == 9)) {
				softLeft();
			} else {
				this.selectedItem.select();
			}
			updateSoftKeys(this.selectedItem, 5);
		}
	}

	/**
	 * Called on each refresh: turns repaint requests into needsRepaint, checks the timeout, and
	 * advances the animated items and the selected input field by one frame. Once more than 30 000
	 * ms have passed since lastActivity, each tick sets timedOut and applies InputField state 3
	 * until activity resumes.
	 */
	public final void tick() {
		if (this.repaintRequested || this.paintPending) {
			this.repaintRequested = false;
			this.paintPending = false;
			this.needsRepaint = true;
		}
		if (this.timed) {
			if (System.currentTimeMillis() - this.lastActivity > 30000) {
				timedOut = true;
				InputField.setState(3);
				this.needsRepaint = true;
			} else {
				timedOut = false;
			}
		}
		for (int i = 0; i < this.animatedItems.size(); i++) {
			MenuItem m = (MenuItem) this.animatedItems.elementAt(i);

			m.nextFrame();
		}
		if (this.selectedItem instanceof InputField) {
			((MenuItem) this.selectedItem).nextFrame();
		}
	}

	public final void attach(ArrowBar bar, Messenger messenger) {
		super.arrowBar = bar;
		super.resources = messenger;
	}

	private int itemCount() {
		return this.items.size();
	}

	/**
	 * A key goes to the selected item only while that item is focused and isValidKey accepts the
	 * key; the method reports the key as handled either way.
	 */
	public final boolean handleKey(int key) {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if ((this.selectedItem != null) && (this.selectedItem.focused) && (BaseCanvas.isValidKey(key))) {
			this.selectedItem.handleKey(key);
		}
		return true;
	}

	public final void release() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if ((this.selectedItem != null) && (this.selectedItem.focused)) {
			this.selectedItem.stop();
		}
	}

	/**
	 * Lays out every item and stores the sum of heights plus gaps as totalHeight before
	 * updateScroll runs. When the screen is mirrored, it passes the flag to each item and lays the
	 * item out again.
	 */
	private void updateLayout() {
		for (int i = 0; i < this.items.size(); i++) {
			((MenuItem) this.items.elementAt(i)).layout();
		}

		int totalHeight = 0;
		for (int i = 0; i < this.items.size(); i++) {
			totalHeight += ((MenuItem) this.items.elementAt(i)).getHeight() + 5;
		}
		this.totalHeight = totalHeight;
		updateScroll();
		if (this.mirrored) {
			for (int i = 0; i < this.items.size(); i++) {
				MenuItem item = (MenuItem) this.items.elementAt(i);
				item.mirrored = this.mirrored;
				item.layout();
			}
		}
	}

	// Checks whether the items from firstVisible up to index still fit on the screen
	private boolean isVisibleAt(int index, int offset) {
		// Sums the rows from firstVisible plus nullOffset up to index (exclusive). It compares
		// that sum, with header, bottomMargin and padding added, against the screen height less
		// the first visible row; a sum of exactly one row counts as visible. Example: screenHeight
		// 200, header 30, margin 20, 25-pixel rows, firstVisible 0, offset 0. Index 6 sums rows
		// 1..5 to 125, and 125+30+20+5 = 180 > 175, so the result is false; index 5 gives 155 and
		// true.
		boolean visible = true;
		MenuItem item = null;
		int totalHeight = 0;
		int extraPadding = offset == 0 ? 5 : 0;
		int nullOffset = offset;
		// An index past the end is clamped to the size.
		if (index > this.items.size()) {
			index = this.items.size();
		}

		// At the top of the list, row 0 is always left out of the sum, whatever the offset.
		if (this.firstVisible <= 0) {
			nullOffset = 1;
		}

		for (int i = this.firstVisible + nullOffset; i < index; i++) {

			item = (MenuItem) this.items.elementAt(i);
			totalHeight += item.getHeight() + 5;
		}

		// Needs a non-empty list with firstVisible inside it.
		MenuItem firstItem = (MenuItem) this.items.elementAt(this.firstVisible);
		int firstIndex = firstItem.getHeight() + 5;
		if (totalHeight == firstIndex) {
			return true;
		}
		if (totalHeight + this.headerHeight + BaseCanvas.bottomMargin
				+ extraPadding > BaseCanvas.screenHeight - firstIndex) {
			visible = false;
		}

		return visible;
	}

	/**
	 * While the inline editor is open, this screen draws its own two soft keys, labelled from the
	 * select and back commands, instead of the inherited overlay.
	 */
	public final void paintOverlay(Graphics g) {
		int rnd;
		if (super.inputActive) {
			if (BaseCanvas.hasBackground) {
				BaseCanvas.drawOverlayBackground(g);
			}
			rnd = 4;
			if (BaseCanvas.landscape) {
				rnd = 8;
			}

			BaseCanvas.drawSoftKey(g, BaseCanvas.softLeftX, BaseCanvas.softLeftY,
					BaseCanvas.softLeftWidth, BaseCanvas.softLeftHeight,
					Resources.selectCommand.label, rnd);
			BaseCanvas.drawSoftKey(g, BaseCanvas.softRightX,
					BaseCanvas.softRightY, BaseCanvas.softRightWidth,
					BaseCanvas.softRightHeight, Resources.backCommand.label, 8);
		} else {
			super.paintOverlay(g);
		}
	}

	public final void softLeft() {
		confirm();
	}

	public final void softRight() {
		cancel();
	}

	/**
	 * A pending character in a selected input field is committed first; an open inline editor then
	 * takes the select in place of the inherited confirm.
	 */
	public final void confirm() {
		if (this.timed || this.selectedItem instanceof InputField) {
			if (this.timed) {
				this.lastActivity = System.currentTimeMillis();
			}
			if (this.selectedItem instanceof InputField) {
				((InputField) this.selectedItem).commitPending();
			}
		}

		if (super.inputActive) {
			this.inlineEditor.select();
		} else {
			super.confirm();
		}
	}

	/**
	 * An open inline editor is closed instead of passing cancel on.
	 */
	public final void cancel() {
		if (this.timed) {
			this.lastActivity = System.currentTimeMillis();
		}
		if (super.inputActive) {
			this.inlineEditor.visible = false;
			super.inputActive = false;
		} else {
			super.cancel();
		}
	}

	/**
	 * Sets the listener's command by item type. Types 1 to 3 clear it on a move (any direction but
	 * 5) when there is more than one item. Type 4 offers uncheck or check by its state, type 8
	 * offers its own command, and types 6 and 7 the select command. Type 5 and every other type
	 * change nothing.
	 */
	public final void updateSoftKeys(MenuItem item, int direction) {
		switch (item.type) {
		case 1:
		case 2:
		case 3:
			if ((direction != 5) && (this.items.size() > 1)) {
				setCommand(this.listener, null);
			}
			return;
		case 4:
			if (((CheckableItem) item).checked) {
				setCommand(this.listener, Resources.uncheckCommand);
			} else {
				setCommand(this.listener, Resources.checkCommand);
			}
			return;
		case 8:
			setCommand(this.listener, item.command);
			return;
		case 6:
			setCommand(this.listener, Resources.selectCommand);
			return;
		case 7:
			setCommand(this.listener, Resources.selectCommand);
			return;
		case 5:
		default:
			return;
		}
	}

	private void openSelected() {
		openItemEditor(false);
	}

	/**
	 * With isInput set, it only releases the input dispatcher and defers the open to the next
	 * paint. Otherwise, items of type 1, 2, 3, 5 or 14 get a new TextInputScreen in mode 0, pushed
	 * on the app navigator with this screen or fallbackScreen as owner. Other types open nothing.
	 */
	private void openItemEditor(boolean isInput) {
		if (this.selectedItem == null) {
			return;
		}
		if (isInput) {
			BaseCanvas.repaintPending = false;
			BaseCanvas.inputDispatcher.release();
			this.pendingRepaint = true;
			return;
		}
		int type = ((MenuItem) this.selectedItem).type;
		if (type == 1 || type == 2 || type == 3 || type == 5 || type == 14) {
			this.editor = new TextInputScreen(this);
			this.selectedItem.open();
			this.editor.mode = 0;
			this.editor.dirty = false;
			this.editor.owner = this.fallbackScreen != null ? (BaseCanvas) this.fallbackScreen
					: this;
			App app;
			AppContext navigator = (app = App.getInstance()).navigator;
			navigator.push(this.editor);
		}
	}

	/**
	 * In the edit state it cycles the selected field's input mode. Otherwise it opens the editor,
	 * except for a type-1 field or a field reporting overflow; a selection that is not an input
	 * field opens directly.
	 */
	public final void onShowSelected() {
		if (BaseCanvas.currentState == Resources.STATE_EDIT) {
			if (this.selectedItem != null
					&& this.selectedItem instanceof InputField) {
				((InputField) this.selectedItem).nextMode();
			}
		} else {

			boolean overflow = false;

			if (this.selectedItem != null
					&& this.selectedItem instanceof InputField) {
				if (((MenuItem) this.selectedItem).type == 1) {
					return;
				}

				overflow = ((InputField) this.selectedItem).isOverflow();
				InputField.clearCaseFlag();
			}
			if (!overflow) {
				openSelected();
			}
		}
	}

	/**
	 * Type-1 fields and fields reporting overflow take no character.
	 */
	public final void appendCharacter(char ch) {
		if (this.selectedItem != null
				&& this.selectedItem instanceof InputField) {
			if (((MenuItem) this.selectedItem).type == 1) {
				return;
			}
			if (!((InputField) this.selectedItem).isOverflow()) {
				((InputField) this.selectedItem).appendChar(ch);
			}
		}
	}

	/**
	 * While Dispatcher is active, dispatching marks a mode change that is waiting for key -50 in
	 * onKeyPressed. A further call before that changes no mode and sets pendingRelease, so the
	 * next -50 is used up without a reset.
	 */
	public final void onBackspace() {
		if (this.selectedItem != null
				&& this.selectedItem instanceof InputField) {
			if (((InputField) this.selectedItem).type == 1) {
				return;
			}

			if (Dispatcher.isActive()) {
				if (this.dispatching) {
					this.pendingRelease = true;
					return;
				}
				this.dispatching = true;
			}
			((InputField) this.selectedItem).nextMode();
		}
	}

	/**
	 * Type-1 fields ignore the case toggle.
	 */
	public final void onPound() {
		if (this.selectedItem != null
				&& this.selectedItem instanceof InputField) {
			if (((InputField) this.selectedItem).type == 1) {
				return;
			}
			((InputField) this.selectedItem).toggleCase();
		}
	}

	/**
	 * A selected type-3 field is unlocked before the layout is rebuilt at the current resource
	 * size; onHide locks such fields again.
	 */
	public final void onRefresh() {
		if (this.selectedItem != null
				&& this.selectedItem instanceof InputField
				&& ((MenuItem) this.selectedItem).type == 3) {
			((InputField) this.selectedItem).unlockMasked();
		}
		setSize(Resources.getWidth(), Resources.getHeight());
	}

	/**
	 * Locks every type-3 field and resets the shared key timing and key state while the screen is
	 * away.
	 */
	public final void onHide() {
		for (int i = 0; i < this.items.size(); i++) {
			MenuItem item = (MenuItem) this.items.elementAt(i);
			if (item instanceof InputField
					&& ((InputField) item).type == 3) {
				((InputField) item).lockMasked();
			}
		}

		Utils.markKeyTime();
		Utils.resetKeyStateAndSource();
	}

	/**
	 * 35 and 42 are the MIDP KEY_POUND and KEY_STAR codes; holding any other valid key starts
	 * input in the selected field.
	 */
	public final void onKeyRepeat(int key) {
		super.onKeyRepeat(key);

		if (this.selectedItem != null
				&& this.selectedItem instanceof InputField && key != 35
				&& key != 42 && BaseCanvas.isValidKey(key)) {
			((InputField) this.selectedItem).beginInput(key);
		}
	}

	/**
	 * In a selected input field, key -50 ends the pairing started by onBackspace and resets the
	 * field, and a clear key deletes one character. A valid key other than pound or star first
	 * ends the running input and then reaches the field through handleKey. Pound and star reach
	 * super.onKeyPressed only when isValidKey rejects them.
	 */
	public final void onKeyPressed(int key) {
		if (this.selectedItem != null
				&& this.selectedItem instanceof InputField) {
			if (key == -50) {
				if (Dispatcher.isActive()) {
					if (this.pendingRelease) {
						this.pendingRelease = false;
						return;
					}
					this.dispatching = false;
				}
				((InputField) this.selectedItem).resetAll();
				return;
			}
			if (BaseCanvas.isClearKey(key)) {
				((InputField) this.selectedItem).deleteChar(); // the clear key deletes a character
				return;
			}
			if (key != 35 && key != 42 && BaseCanvas.isValidKey(key)) {
				((InputField) this.selectedItem).endInput();
			}
			if (key != 35 && key != 42 && BaseCanvas.isValidKey(key)) {
				this.handleKey(key); // the typed key goes into the selected field
			} else if (!BaseCanvas.isValidKey(key)) {
				super.onKeyPressed(key); // navigation and soft keys as on any screen
			}
		} else {
			super.onKeyPressed(key);
		}
	}

	/**
	 * When the selection is marked changed, other non-type-3 fields get their cursor at 0. Every
	 * field drops its pending character and the shared blink counter restarts. A changed selected
	 * field puts its cursor at the end of its text.
	 */
	private void resetInputs() {
		MenuItem item = null;
		for (int i = 0; i < this.items.size(); i++) {
			item = (MenuItem) this.items.elementAt(i);
			if (item instanceof InputField) {
				if (((InputField) item).type != 3) {
					if (this.selectedItem != null && item != this.selectedItem
							&& ((MenuItem) this.selectedItem).changed) {
						((InputField) item).setCursor(0);
					}
				}

				((InputField) item).pendingChar = false;
				InputField.blinkTicks = 0;
			}
		}

		if (this.selectedItem instanceof InputField
				&& ((MenuItem) this.selectedItem).changed) {
			((InputField) this.selectedItem)
					.setCursor(((InputField) this.selectedItem)
							.getText().length());
		}
	}

	/** Set by items that need the screen repainted; tick turns them into needsRepaint. */
	public boolean repaintRequested;
	/**
	 * tick also turns this into needsRepaint.
	 */
	public boolean paintPending;
	/** Input fields on this screen draw no mode indicator of their own. */
	public boolean transparent;

	/**
	 * Null for an index out of range, as in getItem.
	 */
	public final BaseItem itemAt(int index) {
		return (BaseItem) getItem(index);
	}

	// Second names ContactListScreen uses on its search pane (the old Flags), added by UI-screens.
	/** = appendCharacter(ch). */
	public final void typeChar(char ch) {
		appendCharacter(ch);
	}

	/** = onBackspace(): next input mode of the selected field. */
	public final void toggleMode() {
		onBackspace();
	}

	/** = onPound(): toggles the case of the selected field. */
	public final void toggleCase() {
		onPound();
	}

	/** = confirm(). */
	public final void commit() {
		confirm();
	}

	/** = setSize(width, height). */
	public final void onSizeChanged(int width, int height) {
		setSize(width, height);
	}

	// Other names the controller (AppContext2) uses for the members above.

	/** Same as addItem. */
	public final void add(MenuItem item) {
		addItem(item);
	}

	/** Same as addItem. */
	public final void append(MenuItem item) {
		addItem(item);
	}

	/** Same as clearAll. */
	public final void clearItems() {
		clearAll();
	}

	/** Same as clearAll. */
	public final void clear() {
		clearAll();
	}

	/** Same as selectItem. */
	public final void setFocus(MenuItem item) {
		selectItem(item);
	}



	/** Selects the item; the direction of the move is not needed here (selectItem). */
	public final void setFocus(MenuItem item, int direction) {
		selectItem(item);
	}


	/** The arrow bar and its owner (attach). */
	public final void setHeader(ArrowBar bar, Messenger messenger) {
		attach(bar, messenger);
	}

	/** The command on a soft key: 0 left, 1 right (addCommandAt). */
	public final void setAction(javax.microedition.lcdui.Command c, int position) {
		addCommandAt(c, position);
	}

	/** Same as setDefaultCommand. */
	public final void setDefaultAction(javax.microedition.lcdui.Command c) {
		setDefaultCommand(c);
	}


	/** The colour table (the same array as colors) under AppContext2's name for it. */
	public int[] bannerColors;
	/** The 22-colour list of the ItemMenuScreen last set up; ListItem draws with it. */
	public static int[] currentColors;

	/** Display settings AppContext2 sets on its forms; the drawing does not read them yet. */
	public int layoutMode;
	public int titleMode;
	public int displayMode;
	public boolean refreshPending;


	public final void setLayoutMode(int mode) {
		layoutMode = mode;
	}

	/** The command on a soft key: 0 left, 1 right (addCommandAt). */
	public final void insertCommand(javax.microedition.lcdui.Command c, int position) {
		addCommandAt(c, position);
	}

	// More of the controller's (AppContext2's) calls on its forms.

	/** The screen this form was opened from (the controller keeps it here; see showOptions). */
	public Object parentScreen;

	/** The form's Back command (the one the soft keys show), compared by the controller. */
	public javax.microedition.lcdui.Command backCommand = Resources.backCommand;

	/** Objects the form works on (e.g. the pending request of form 1003), by slot. */
	private Vector targets = new Vector();

	/**
	 * Selection colours: the highlighted row's fill (colour 17) and the focus frame (colour 20).
	 * The form gets its own copy of the colour table, so a table shared with other screens is left
	 * as it was.
	 */
	public final void setHighlightColors(int fill, int frame) {
		// The copy is at least 22 entries long so indices 17 and 20 exist; currentColors keeps
		// pointing at the table initColors built.
		int[] cs = new int[Math.max(this.colors.length, 22)];
		System.arraycopy(this.colors, 0, cs, 0, this.colors.length);
		cs[17] = fill;
		cs[20] = frame;
		this.colors = cs;
		this.bannerColors = cs;
	}

	/** = setHighlightColors(fill, frame) (the settings form's name). */
	public final void setTitles(int fill, int frame) {
		setHighlightColors(fill, frame);
	}

	/** The form's display mode (BaseCanvas.mode). */
	public final void setMode(int mode) {
		this.mode = mode;
	}

	/** Keeps target in slot index; getTarget(index) gives it back. */
	public final void setTarget(Object target, int index) {
		// Grows the vector with null slots up to index, so lower slots never set read back as
		// null.
		if (this.targets.size() <= index) {
			this.targets.setSize(index + 1);
		}
		this.targets.setElementAt(target, index);
	}

	/** The object kept in slot index by setTarget; null when there is none. */
	public final Object getTarget(int index) {
		return index >= 0 && index < this.targets.size() ? this.targets.elementAt(index) : null;
	}

	/**
	 * Selects list's item at index, or with index -1 its first selectable item (the first row a
	 * new form shows selected).
	 */
	public final void setSelection(Vector list, int index) {
		// An out-of-range index falls back to the first selectable item. With no selection yet,
		// the item is focused directly, because selectIndex blurs the current selection first.
		MenuItem item = null;
		if (index >= 0 && index < list.size()) {
			item = (MenuItem) list.elementAt(index);
		} else {
			for (int i = 0; i < list.size() && item == null; i++) {
				if (((MenuItem) list.elementAt(i)).selectable) {
					item = (MenuItem) list.elementAt(i);
				}
			}
		}
		// Choosing the item that is already selected does nothing.
		if (item != null && item != this.selectedItem) {
			if (this.selectedItem == null) {
				this.selectedItem = item;
				item.focus();
				updateScrollOffsetToSelected();
			} else {
				selectItem(item);
			}
		}
	}

	/** Clear: every input field of the form is emptied. */
	public final void clearFields() {
		for (int i = 0; i < this.items.size(); i++) {
			if (this.items.elementAt(i) instanceof InputField) {
				((InputField) this.items.elementAt(i)).clearText();
			}
		}
		// The emptied fields show on the next paint.
		this.needsRepaint = true;
	}

	/** Takes item off the form; a selected item hands the selection to the first selectable one. */
	public final void removeItem(MenuItem item) {
		// Items not on the form are ignored. Removing the selection blurs it and hands focus to
		// the first selectable remaining item. firstVisible is capped at the new size before
		// layout and scroll offset are rebuilt.
		if (!this.items.contains(item)) {
			return;
		}
		this.items.removeElement(item);
		if (this.selectedItem == item) {
			item.blur();
			this.selectedItem = null;
			setSelection(this.items, -1);
		}
		if (this.firstVisible > this.items.size()) {
			this.firstVisible = this.items.size();
		}
		updateLayout();
		updateScrollOffset();
	}

	/** The form is done with: its timeout stops and its items and targets are dropped. */
	public final void close() {
		// timed is cleared so tick no longer checks the timeout, and the targets are dropped as
		// well; commands and colours are left as they are.
		this.timed = false;
		clearAll();
		this.targets.removeAllElements();
	}
}
