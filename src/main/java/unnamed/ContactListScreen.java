/*
 * Draws and drives the contact list of one account: a scrolling list of group header rows, contact
 * rows and plain string rows from contactList.items, with a header above, a tips page while the
 * account is not online, and a search pane over the header. setAccount binds the screen to a
 * Contact and must run before painting or key handling, since nearly every method reads account,
 * contactList or sessionState. Each move keeps selectedIndex and firstVisibleRow and mirrors them
 * into contactList.selected and contactList.firstRow, then syncSelection passes the selected item
 * to onItem, which sets the soft key commands. openItem builds the full options menu in
 * BaseCanvas.commandMenu. tick counts idle ticks, slides the list up over the body area once they
 * run out, and decides when a repaint is needed.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads and writes inherited BaseCanvas state directly (selectedIndex, viewTop, contentHeight,
 * contentOffset, rightInset, refreshInterval, soft key commands), so those fields belong to this
 * screen's logic as much as its own.
 */
public final class ContactListScreen extends BaseCanvas {
	public BorderPanel border;
	/**
	 * Static, so it is shared by every instance: the first setAccount sets it to that account's
	 * online icon width plus 3 pixels, and paintList then indents icon rows by 3 plus this width
	 * for all accounts.
	 */
	public static int statusIconWidth = 0;
	/**
	 * Clamped down to itemCount when paintContent handles a reload; activateItem sets it to the
	 * new row count after a group opens or closes.
	 */
	public int anchorIndex = 0;
	public Image statusOnlineIcon;
	private int backgroundColor = 0XFFFFFF;
	private int selectedTextColor = 0X000000;
	private int textColor = 0X000000;
	private int tipTextColor = 0X000000;
	/**
	 * Colour of the text after the '-' in rows that carry a suffix in paintList.
	 */
	private int accentColor = 0X9C;
	/**
	 * Colour for any row whose text equals contactList.emptyLabel, selected or not.
	 */
	public int matchColor = 0X000000;
	public Image rightArrowIcon;
	public Image downArrowIcon;
	public ContactGroups contactList;
	public HeaderView header;
	public ConversationStore sessionState;
	public ResourceLoader resourceLoader;
	public AvatarLoader chatStore;
	public Splash inputManager;
	public Contact account;
	public boolean tipsHidden = false;
	/**
	 * Set by moves, reloads and resizes; paintContent repaints the rows while it is set and clears
	 * it, and tick turns it into needsRepaint.
	 */
	public boolean needsRedraw = true;
	/**
	 * Whole rows that fit under viewTop, computed in updateLayout; it grows as scrollPixels grows.
	 */
	public int visibleRows = 0;
	public int firstVisibleRow = 0;
	public int itemCount = 0;
	public Font itemFont;
	public Font headerFont;
	public boolean layoutDirty;
	public int iconWidth = 0;
	public int rowHeight = 0;
	/**
	 * Countdown decremented by tick while the account is online; at zero the list starts sliding
	 * up. resetState sets it to 5000 / refreshInterval, and onHide to Integer.MAX_VALUE so the
	 * countdown does not reach zero in practice.
	 */
	public int idleTicks;
	/**
	 * Pixels the list has slid up, from 0 up to viewportHeight; the body clip in paintContent
	 * shrinks and the first row rises by the same amount, and updateLayout counts it as extra room
	 * for rows.
	 */
	public int scrollPixels;
	public int viewportHeight = 0;
	/**
	 * Character index at which the selected row's text starts while it scrolls sideways; every
	 * move and layout pass puts it back to 0.
	 */
	public int textScrollOffset;
	/**
	 * Set by paintList when the selected row's text is wider than its area; paintContent and tick
	 * keep repainting while it is set so the text keeps moving.
	 */
	public boolean textOverflowing;
	/**
	 * Frame counter that paces the sideways scroll of the selected row (see paintList).
	 */
	public int scrollDelay;
	/**
	 * Starts at -1 so the first drawTip call raises it to 0 and loads a tip straight away.
	 */
	public int tipCounter;
	public Vector tipLines;
	/**
	 * Frames a tip stays up before drawTip loads the next one.
	 */
	public int tipInterval;
	public AppContext2 context;
	/**
	 * Width of 'W' in the row font, used as right padding when measuring row text.
	 */
	public int charWidthW;
	/**
	 * Pixels the row text is pushed down so it sits centred against a taller status icon.
	 */
	public int textVerticalOffset;
	/**
	 * Set when the wrapped tip would run past the bottom bar; drawTip then drops one top line
	 * every two seconds, counted in tipLineIndex and timed by lastTipTime.
	 */
	private boolean tipsWrapped;
	private int tipLineIndex;
	/**
	 * Makes the next drawTip measure again whether the tip fits on screen.
	 */
	private boolean tipsDirty = true;
	private long lastTipTime;
	/**
	 * Index into bannerImages for locked group rows; paintList steps it once per paint and wraps
	 * after 7.
	 */
	private int animationFrame;
	private Image[] bannerImages;
	public ItemMenuScreen menuPane;
	private InputField inputField;
	/**
	 * savedIndex, savedFirstRow and savedSelection are taken by startSearch before filtering and
	 * put back by setVisibleSearch; a value of -1 in either index leaves that position unchanged.
	 */
	public int savedIndex;
	public int savedFirstRow;
	public int[] savedSelection;
	/**
	 * While true, markDirty re-applies an open search or leaves it; onShow2 clears it.
	 */
	public boolean autoFocus;
	/**
	 * Set by onSizeChanged so the next drawTip reloads and rewraps the tip for the new width.
	 */
	private boolean bannerPending;
	/**
	 * One-shot flag that makes processGroupSelect or selectPrevious move once more, skipping a
	 * row.
	 */
	public boolean pendingRescroll;
	/**
	 * Current frame of the animated tip icon strip in drawTip.
	 */
	public int bannerFrame;
	/**
	 * Gives one forced redraw when the slide in tick reaches its end.
	 */
	public boolean redrawOnShow;
	public boolean forceRedraw;
	/**
	 * Set by applySearch when the filter leaves no rows; the next tick then swaps the soft keys to
	 * Back only.
	 */
	public boolean activateOnTick;
	
	public ContactListScreen() {
		// The argument goes to the BaseCanvas constructor as is.
		super(1022);
		
		this.itemFont = Resources.listFont;
		this.headerFont = Resources.defaultFont;
		this.tipInterval = 80;
		// Large start value keeps the slide in tick from starting before resetState sets a real
		// countdown.
		this.idleTicks = Integer.MAX_VALUE;
		this.savedIndex = 0;
		this.iconWidth = 0;
		this.rowHeight = 0;
		this.scrollPixels = 0;
		this.visibleRows = 0;
		this.firstVisibleRow = 0;
		this.itemCount = 0;
		this.viewportHeight = 0;
		this.textScrollOffset = 0;
		this.textOverflowing = false;
		this.scrollDelay = 0;
		this.tipCounter = -1;
		this.tipLines = null;
		this.tipsHidden = false;
		this.redrawOnShow = true;
		this.forceRedraw = false;
		this.pendingRescroll = false;
		this.autoFocus = true;
		this.activateOnTick = false;
		this.bannerFrame = 0;
		this.fullScreen = false;
		this.context = AppContext2.getInstance();
		this.header = HeaderView.getInstance();
		this.resourceLoader = AppContext2.getResources();
		this.inputManager = Splash.getInstance();
		this.repaintOnInput = true;
		this.chatStore = AvatarLoader.getInstance();
		this.charWidthW = this.itemFont.charWidth('W');
		// Two-image border drawn around the selected row by paintList.
		this.border = new BorderPanel(App.resources.getImage(224, 16),
				App.resources.getImage(225, 16), 0, false, true);
		this.setArrowBar(Messenger.getInstance().arrowBar, Messenger.getInstance());
		// Eight frames, loaded from /banim0 to /banim7; paintList wraps animationFrame after 7, so
		// both counts must stay equal.
		this.bannerImages = new Image[8];
		for (int frame = 0; frame < this.bannerImages.length; frame++) {
			this.bannerImages[frame] = this.resourceLoader.loadImage(
					"/banim" + frame, false);
		}
	}
	
	/**
	 * iconPath is expected to start with '/', giving paths such as /msn/status_online; account
	 * must already be set by setAccount, since the path begins with its protocol.
	 */
	public final Image loadIcon(final String iconPath) {
		final StringBuffer path = new StringBuffer();
		path.append("/").append(this.account.protocol).append(iconPath);
		return this.resourceLoader.loadImage(path.toString(), false);
	}
	
	public final void setAccount(final Contact account) {
		this.account = account;
		
		// Measured once for the whole class, from the first account's protocol icon; later
		// accounts reuse it.
		if (statusIconWidth == 0) {
			final Image statusOnline = this.resourceLoader
					.getImage("/" + account.protocol + "/status_online");
			statusIconWidth = statusOnline.getWidth() + 3;
		}
		
		String baseIconPath = "/" + account.protocol;
		// The online icon also fixes iconWidth and the row height below, so it must load before
		// those are computed.
		this.statusOnlineIcon = this.resourceLoader.loadImage(baseIconPath
				+ "/status_online", false);
		this.rightArrowIcon = this.resourceLoader.loadImage(baseIconPath
				+ "/rightarrow", false);
		this.downArrowIcon = this.resourceLoader
				.loadImage(baseIconPath + "/downarrow", false);
		// When the list already reports new data and this screen is the navigator's current
		// target, rows are rebuilt now and the flag cleared, so paintContent does not handle the
		// same load again.
		this.contactList = account.getMessageList(false);
		if (this.contactList.loaded) {
			if (this.context.app.navigator.currentTarget == this) {
				this.contactList.rebuild();
				this.contactList.resetLoaded();
			}
		}
		this.sessionState = account.getConnection();
		// These are shared static commands, so the labels set here for this account's protocol
		// apply to every screen that shows them until the next setAccount.
		CommandSet.editCommand.setLabel(this.context.getLabel(55,
				this.account));
		CommandSet.imageCommand.setLabel(this.resourceLoader.getString(516));
		CommandSet.onlineCommand.setLabel(this.context.getLabel(46,
				this.account));
		CommandSet.infoCommand.setLabel(this.context.getLabel(61,
				this.account));
		CommandSet.renameCommand.setLabel(this.context.getLabel(58,
				this.account));
		CommandSet.muteCommand.setLabel(this.context.getLabel(62,
				this.account));
		CommandSet.unmuteCommand.setLabel(this.context.getLabel(42,
				this.account));
		CommandSet.historyCommand.setLabel(this.context.getLabel(60,
				this.account));
		CommandSet.statusHeaderCommand
				.setLabel(this.context.getLabel(52, this.account));
		String chatLabel;
		// The "yah" protocol takes its chat label from resourceLoader strings; every other
		// protocol asks the context for a label.
		if (this.account.isProtocol("yah")) {
			chatLabel = this.resourceLoader.getString(625);
			CommandSet.chatCommand.setLabel(chatLabel);
		} else {
			chatLabel = this.context.getLabel(19, this.account);
			CommandSet.chatCommand.setLabel(chatLabel);
		}
		
		CommandSet.awayCommand.setLabel(this.context.getLabel(45,
				this.account));
		CommandSet.invisibleCommand.setLabel(this.context.getLabel(43,
				this.account));
		CommandSet.busyCommand.setLabel(this.context.getLabel(
				44, this.account));
		// Smiley and file commands are relabelled only when the account has those features on;
		// otherwise they keep their earlier labels.
		if (this.account.smileyOn) {
			CommandSet.smileyCommand.setLabel(this.context.getLabel(
					50, this.account));
		}
		
		if (this.account.fileTransfer) {
			CommandSet.fileCommand.setLabel(this.context.getLabel(
					53, this.account));
		}
		
		// Selection and first row come back from the list, which keeps them while other screens
		// are shown.
		this.selectedIndex = this.contactList.selected;
		this.firstVisibleRow = this.contactList.firstRow;
		this.itemCount = this.contactList.items.size();
		this.iconWidth = this.statusOnlineIcon.getWidth();
		
		final int avatarHeight = this.statusOnlineIcon.getHeight();
		final int headerTextHeight = this.headerFont.getHeight();
		// Row height is the taller of status icon and header font plus one pixel: a 16 pixel icon
		// with a 12 pixel font gives 17.
		this.rowHeight = (avatarHeight > headerTextHeight) ? avatarHeight
				: headerTextHeight;
		this.rowHeight += 1;
		// Same example: (16 - 12) / 2 = 2 pixels; when the font is at least as tall as the icon
		// the text is not shifted.
		this.textVerticalOffset = avatarHeight > headerTextHeight ? (avatarHeight - headerTextHeight) / 2
				: 0;
		// The account's theme icon becomes the shared screenImage, drawn at the bottom right by
		// paintList.
		final ImageAttachment cachedAvatar = this.chatStore
				.getThemeIcon(this.account);
		if (cachedAvatar != null) {
			BaseCanvas.screenImage = cachedAvatar.getImage();
		}
		
		// updateLayout needs rowHeight and itemCount from above; syncSelection then sets the soft
		// keys for the restored row.
		this.updateLayout();
		this.syncSelection();
	}
	
	/**
	 * Re-reads the list for the current account and re-derives the layout without touching
	 * commands or header.
	 */
	public final void refreshList() {
		if (this.contactList == null) {
			this.contactList = this.account.getMessageList(false);
		}
		
		if (!this.contactList.loaded) {
			this.contactList.resetLoaded();
		}
		
		// Selection and row count are read from the list on screen before getMessageList(true)
		// replaces it, so the indices describe what the user saw.
		this.selectedIndex = this.contactList.selected;
		this.firstVisibleRow = this.contactList.firstRow;
		this.itemCount = this.contactList.items.size();
		this.contactList = this.account.getMessageList(true);
		this.contactList.resetLoaded();
		this.updateLayout();
	}
	
	private void updateLayout() {
		// viewTop and viewportHeight come from the context each time, so a header that changed
		// height moves the rows.
		this.viewTop = this.context.getViewTop();
		this.viewportHeight = AppContext2.getViewportHeight();
		this.header
				.setWidth(AppContext2.getViewportHeight());
		// A selection past the end drops to the last row; with an empty list a positive selection
		// becomes -1, which syncSelection later raises to 0.
		if (this.selectedIndex > 0
				&& this.selectedIndex >= this.itemCount) {
			this.selectedIndex = this.itemCount - 1;
		}
		
		// Room for rows is the screen below viewTop plus the slid pixels, minus the bottom bar,
		// plus 3; landscape also takes off extraBottom. Example: (320 - 60 + 0 - 40 + 3) / 20 = 11
		// rows.
		if (BaseCanvas.landscape) {
			this.visibleRows = (BaseCanvas.screenHeight - this.viewTop
					+ this.scrollPixels - BaseCanvas.bottomBarHeight + 3 - BaseCanvas.extraBottom)
					/ this.rowHeight;
		} else {
			this.visibleRows = (BaseCanvas.screenHeight - this.viewTop
					+ this.scrollPixels - BaseCanvas.bottomBarHeight + 3)
					/ this.rowHeight;
		}
		
		// The search pane sits 3 pixels above the header top, the same offset tick and initSearch
		// use.
		if (this.menuPane != null) {
			this.menuPane.setTop(this.header.topY - 3);
		}
		
		this.textScrollOffset = 0;
		this.textOverflowing = false;
		// Keeps the selection no lower than the second-to-last visible row: with 11 rows, first
		// row 0 and selection 15, the first row becomes 15 - 11 + 2 = 6.
		if (this.selectedIndex - this.firstVisibleRow > this.visibleRows - 2
				&& this.selectedIndex < this.itemCount) {
			this.firstVisibleRow = this.selectedIndex - this.visibleRows + 2;
		} else if (this.selectedIndex < this.firstVisibleRow) {
			this.firstVisibleRow = this.selectedIndex;
		}
		
		// Pulls the window back so it ends at the list end: with 16 rows and first row 6, 6 + 11 >
		// 15 makes it 16 - 11 = 5, and a list shorter than the window starts at 0.
		if (this.firstVisibleRow + this.visibleRows > this.itemCount - 1) {
			this.firstVisibleRow = this.itemCount - this.visibleRows;
			if (this.firstVisibleRow < 0) {
				this.firstVisibleRow = 0;
			}
		}
	}
	
	/**
	 * As onItem passes them: keyCode holds the item type (1 ordinary group, 2 offline group, 3
	 * request group or string row), state the parent group's mode, selectedItem null for group and
	 * string rows, and blocked true for string rows.
	 */
	private void updateCommands(final int keyCode, final int state,
			final ContactEntry selectedItem, final boolean blocked) {
		// While the context is busy or the account is hidden, only the select key command is
		// cleared, and not for string rows.
		if (AppContext2.getInstance().busy || this.account.hidden) {
			if (!blocked) {
				this.setListenerCommand(this.listener, null);
			}
			return;
		}
		
		this.addCommand((Command) CommandSet.chatCommand);
		this.addCommand((Command) CommandSet.deleteCommand);
		this.addCommand((Command) CommandSet.leaveCommand);
		this.addCommand((Command) CommandSet.backCommand);
		CommandSet.infoCommand.setLabel(this.context.getLabel(61,
				this.account));
		// Status 9 and above are the online states; below that only Open and the menu at position
		// 1 are offered (else branch).
		if (this.account.statusCode >= 9) {
			this.addCommand((Command) Resources.menuCommand);
			this.addCommandAt(Resources.cmdOpen, 0);
			this.removeCommand(Resources.cmdOpen);
			// Group rows and string rows have no ContactEntry, so they take this branch.
			if (selectedItem == null) {
				if (this.account.statusCode < 9) {
					this.addCommandAt(Resources.menuCommand, 1);
				} else {
					this.addCommand((Command) Resources.menuCommand);
					this.context.prepareMenu();
					// A group in mode 0 binds Delete to the select key; other modes bind Leave,
					// except on string rows, which get a freshly made sendFileCommand at position
					// 1.
					if (state == 0) {
						if (!blocked) {
							CommandSet.deleteCommand.setLabel(this.context.strings
									.get(604));
						}
						this.setListenerCommand(this.listener,
								CommandSet.deleteCommand);
					} else {
						if (blocked) {
							CommandSet.sendFileCommand = new MenuCommand(
									this.context.strings.get(624), 1, 12);
							this.addCommandAt(CommandSet.sendFileCommand, 1);
						} else {
							CommandSet.leaveCommand.setLabel(this.context.strings
									.get(597));
							this.setListenerCommand(this.listener,
									CommandSet.leaveCommand);
						}
					}
					// Position 1 gets OK on touch devices and Cancel otherwise.
					this.addCommandAt(AppContext2.getInstance().isTouch ? Resources.okCommand
							: Resources.cancelCommand, 1);
				}
			}
			
			if (this.account.statusCode >= 9) {
				this.addCommand((Command) Resources.menuCommand);
			}
			
			// Contact commands are set only for rows inside a group in mode 1.
			if (state == 1 && selectedItem != null) {
				switch (keyCode) {
				case 1:
					// The chat label is rewritten only while this screen is the current target, so
					// a background screen does not relabel the shared command.
					if (!blocked && this.context.app.navigator.currentTarget == this) {
						final String chatLabel = this.account
								.isProtocol("yah") ? this.resourceLoader
								.getString(625) : this.context.getLabel(
								19, this.account);
						CommandSet.chatCommand.setLabel(chatLabel);
					}
					
					this.setListenerCommand(this.listener,
							CommandSet.chatCommand);
					// On an ordinary group, a blocked contact of an account with showHeader
					// outside the "yah" protocol gets Unmute on the select key instead of Chat.
					if (this.account.showHeader
							&& !this.account.protocol.equals("yah")
							&& selectedItem.isBlocked()) {
						this.addCommand((Command) CommandSet.chatCommand);
						if (!blocked) {
							CommandSet.unmuteCommand.setLabel(this.context.getLabel(
									17, this.account));
						}
						
						this.setListenerCommand(this.listener,
								CommandSet.unmuteCommand);
					}
					break;
				case 2:
					// In the offline group a blocked contact does not get Chat bound to the select
					// key; the same Unmute rule as in case 1 follows.
					if (!selectedItem.isBlocked()) {
						if (!blocked
								&& this.context.app.navigator.currentTarget == this) {
							final String chatLabel = this.account
									.isProtocol("yah") ? this.resourceLoader
									.getString(625) : this.context.getLabel(
									19, this.account);
							CommandSet.chatCommand.setLabel(chatLabel);
						}
						
						this.setListenerCommand(this.listener,
								CommandSet.chatCommand);
					}
					
					this.addCommand(CommandSet.chatCommand);
					if (this.account.showHeader
							&& !this.account.protocol.equals("yah")
							&& selectedItem.isBlocked()) {
						this.addCommand((Command) CommandSet.chatCommand);
						if (!blocked) {
							CommandSet.unmuteCommand.setLabel(this.context.getLabel(
									17, this.account));
						}
						
						this.setListenerCommand(this.listener,
								CommandSet.unmuteCommand);
					}
					// The chat commands above leave the left soft key to Options (Unblock is there).
					this.addCommand((Command) Resources.menuCommand);
					break;
				case 3:
					// Request group rows bind Block to the select key while online; the Info label
					// then depends on whether the contact's path has a group name.
					if (this.account.statusCode >= 9) {
						if (!blocked) {
							CommandSet.blockCommand.setLabel(this.context.strings
									.get(612));
						}
						
						this.setListenerCommand(this.listener,
								CommandSet.blockCommand);
					}
					
					final String profilePath = this.contactList
							.getGroupName(selectedItem.path);
					if (profilePath == null) {
						CommandSet.infoCommand.setLabel(this.context.getLabel(
								63, this.account));
					}
					
					if (profilePath != null) {
						CommandSet.infoCommand.setLabel(this.context.getLabel(
								61, this.account));
					}
					break;
				default:
					break;
				}
				
				this.addCommandAt(AppContext2.getInstance().isTouch ? Resources.okCommand
						: Resources.cancelCommand, 1);
			}
			
			// In search mode Back takes position 1, replacing OK or Cancel set above.
			if (AppContext2.searchMode) {
				this.addCommandAt(CommandSet.backCommand, 1);
			}
			
			// The shared roster is hidden while a search is open and shown otherwise.
			AppContext2.roster.visible = !AppContext2.searchMode;
		} else {
			this.addCommand((Command) Resources.cmdOpen);
			this.addCommandAt(Resources.menuCommand, 1);
		}
	}
	
	public final void paintContent(final Graphics g) {
		// The context's dirty flag is consumed here whether or not anything is drawn.
		if (this.context.dirty) {
			this.context.dirty = false;
		}
		
		if (this.contactList == null) {
			return;
		}
		
		try {
			final Object currentScreen = this.context.app.navigator.currentTarget;
			// Nothing is drawn unless this screen is the navigator's current target.
			if (currentScreen != this) {
				return;
			}
			
			final String nickname = this.account.getNickname();
			final String statusText = this.account.proxy;
			// The header subtitle is the account's proxy text, or empty when it has none.
			this.header.subtitle = !Utils.isEmpty(statusText) ? statusText
					: "";
			this.header.update(nickname, this.account);
			// Runs once per reload: recounts rows, fixes the window and selection, then clears the
			// flag with resetLoaded.
			if (this.contactList.loaded) {
				this.account.getMessageList(true);
				this.itemCount = this.contactList.items.size();
				// If the list shrank below anchorIndex while the list scrolls (isSearchMode) and
				// the window is past the top with spare room, it is pulled back: 12 rows, first
				// row 5 and 11 visible gives 12 - 11 = 1.
				if (this.anchorIndex > this.itemCount) {
					this.anchorIndex = this.itemCount;
					if (this.itemCount - this.firstVisibleRow < this.visibleRows
							&& this.firstVisibleRow != 0
							&& this.isSearchMode()) {
						this.firstVisibleRow = this.itemCount
								- this.visibleRows;
						if (this.firstVisibleRow < 0) {
							this.firstVisibleRow = 0;
						}
						
						final Vector items = this.contactList.items;
						final Object selectedItem = items
								.elementAt(this.selectedIndex);
						// A selection landing on the empty-label row steps one row down past it.
						if (selectedItem instanceof String) {
							final String label = (String) selectedItem;
							if (Utils.equalsIgnoreCase(label,
									this.contactList.emptyLabel)) {
								++this.selectedIndex;
							}
						}
						this.textScrollOffset = 0;
						this.textOverflowing = false;
						this.contactList.firstRow = this.firstVisibleRow;
						this.contactList.selected = this.selectedIndex;
					}
				}
				
				// The selected row is reported again, and a selection equal to the row count steps
				// back one, except for row 0 during a search.
				this.syncSelection();
				this.selectedIndex = this.contactList.selected;
				if (this.selectedIndex == this.itemCount) {
					if (!AppContext2.searchMode || this.selectedIndex != 0) {
						this.selectedIndex--;
					}
				}
				this.contactList.resetLoaded();
				this.needsRedraw = true;
				this.context.needsIconRefresh = true;
			}
			
			// For every other enabled account with pending messages, roster entries whose
			// accountId equals that account's level are highlighted.
			final byte activeAccounts = this.context.getEnabledCount();
			if (activeAccounts > 1) {
				for (int accountIndex = 0; accountIndex < activeAccounts; ++accountIndex) {
					final Contact activeContact = this.context
							.getEnabledAccount(accountIndex);
					if (!activeContact.equals(this.account)) {
						final ConversationStore activeSession = activeContact
								.getConnection();
						if (activeSession != null && activeSession.hasPending) {
							final int activeAccountId = activeContact.level;
							for (int entryIndex = 0; entryIndex < AppContext2.roster.count; ++entryIndex) {
								final ChatEntry entry = AppContext2.roster
										.get(entryIndex);
								if (entry.accountId == activeAccountId) {
									entry.highlighted = true;
								}
							}
						}
					}
				}
			}
			
			// The body above the rows is clipped to viewportHeight - scrollPixels (40 - 15 = 25
			// pixels) and skipped once the list has slid all the way up.
			if (this.scrollPixels != this.viewportHeight) {
				g.setClip(0, 0, BaseCanvas.screenWidth,
						this.viewportHeight - this.scrollPixels);
				this.context.drawBody(g, this.layoutDirty);
				g.setClip(0, 0, BaseCanvas.screenWidth,
						BaseCanvas.screenHeight);
			}
			
			// The header status icon is only reloaded when flagged, and is cleared afterwards.
			if (this.context.needsIconRefresh) {
				Image statusIcon = null;
				switch (this.account.statusCode) {
				// Statuses 1 to 4 show the offline icon, with "msn" accounts using their
				// not-logged-in icon.
				case 1:
				case 2:
				case 3:
				case 4: {
					if (this.account.protocol.equals("msn")) {
						statusIcon = this.loadIcon("/not_logged_in");
						break;
					}
					statusIcon = this.loadIcon("/status_offline");
					break;
				}
				case 9: {
					statusIcon = this.loadIcon("/status_online");
					break;
				}
				case 10: {
					statusIcon = this.loadIcon("/status_away");
					break;
				}
				case 11: {
					statusIcon = this.loadIcon("/status_busy");
					break;
				}
				case 12: {
					statusIcon = this.loadIcon("/status_invisible");
					break;
				}
				case 13: {
					// Status 13 shows the idle icon unless the account's presence equals the
					// context's current account id, which shows offline.
					if (this.account.presence.equals(this.context
							.getCurrentAccountId())) {
						statusIcon = this.loadIcon("/status_offline");
						break;
					}
					
					statusIcon = this.loadIcon("/status_idle");
					break;
				}
				default:
					break;
				}
				// A status code outside the cases leaves statusIcon null, and the header gets no
				// image.
				this.header.setImage(statusIcon);
				this.context.needsIconRefresh = false;
			}
			
			if (!this.tipsHidden) {
				// During a search the pane is painted over the header row on a fill of colour 98;
				// otherwise the header is drawn.
				if (this.menuPane != null && AppContext2.searchMode) {
					this.menuPane.colors[19] = this.resourceLoader
							.getColor(98);
					g.setColor(this.resourceLoader.getColor(98));
					g.fillRect(0, this.header.topY, BaseCanvas.screenWidth,
							this.header.rowHeight);
					this.menuPane.paintContent(g);
				} else {
					boolean showStatus;
					// The header status line shows while a conversation is active or the account
					// has a status line.
					if (this.account.getConnection().hasActiveConversation()) {
						showStatus = true;
					} else if (this.account.statusLine != null) {
						showStatus = true;
					} else {
						showStatus = false;
					}
					
					this.header.showStatus = showStatus;
					this.header.draw(g);
				}
			}
			
			// Status 2 or account type 0 shows only the connect message: the area from the raised
			// viewTop down is blanked, the scroll metrics are zeroed and the rows are skipped.
			if (this.account.statusCode == 2
					|| this.account.type == 0) {
				g.setColor(this.backgroundColor);
				final int clipY = this.viewTop;
				g.fillRect(0, clipY - this.scrollPixels, BaseCanvas.screenWidth,
						BaseCanvas.screenHeight - clipY + this.scrollPixels);
				this.drawEmptyMessage(g);
				this.contentHeight = 0;
				this.contentOffset = 0;
				return;
			}
			
			// Other statuses below 4 show the tips page instead of rows, with no scrolling.
			if (this.account.statusCode < 4) {
				final int clipY = this.viewTop;
				g.setColor(this.backgroundColor);
				g.fillRect(0, clipY, BaseCanvas.screenWidth, BaseCanvas.screenHeight
						- clipY);
				
				this.drawTip(g, true);
				this.contentOffset = 0;
				this.contentHeight = 0;
			} else if (this.needsRedraw || this.textOverflowing
					|| this.account.statusCode == 4
					|| this.sessionState.hasActiveConversation()
					|| this.account.hasUnread()) {
				// Rows repaint only when something changed; status 4, an active conversation or
				// unread messages keep them repainting every frame.
				this.needsRedraw = false;
				// Scrollable height is all rows: 15 rows of 20 pixels gives 300.
				this.contentHeight = this.itemCount * this.rowHeight;
				if (this.scrollPixels == this.viewportHeight) {
					// Fully slid: if all rows fit in the free room (320 - 60 + 40 - 40 + 3 = 263
					// against 12 rows of 20 = 240), scrolling is switched off; otherwise the
					// offset also counts the viewport height slid over.
					if (BaseCanvas.screenHeight - this.viewTop
							+ this.scrollPixels - BaseCanvas.bottomBarHeight + 3 > this.itemCount
							* this.rowHeight) {
						this.contentHeight = 0;
						if (this.firstVisibleRow == 0) {
							this.contentOffset = 0;
						}
					} else {
						this.contentOffset = (this.firstVisibleRow == 0) ? 0
								: this.firstVisibleRow * this.rowHeight
										+ this.viewportHeight;
					}
				} else {
					// Not fully slid: the offset is the hidden rows, first row 5 at 20 pixels
					// giving 100.
					this.contentOffset = this.firstVisibleRow * this.rowHeight;
				}
				
				// While the list scrolls, paintList keeps the scrollbar width free on the right.
				this.rightInset = this.isSearchMode() ? BaseCanvas.scrollBarWidth : 0;
				// Rows first, then the header over them, then the scrollbar, which is skipped for
				// an empty list.
				this.paintList(g);
				this.paintHeader(g);
				if (this.contactList.items.size() > 0) {
					this.paintScrollbar(g);
				}
			}
		} catch (Exception e) {
			// Any exception while painting ends this frame quietly; the next paint starts again
			// from the top.
			return;
		}
	}
	
	/**
	 * Only asks for the rows to repaint; selectPrevious calls it after each upward move.
	 */
	public final void onResume() {
		this.needsRedraw = true;
	}
	
	/**
	 * Runs each time the list is shown (from onShown): relabels Chat, re-reports the selection,
	 * re-reads layout and header, and leaves or re-applies an open search.
	 */
	public final void markDirty() {
		final String chatLabel = this.account.isProtocol("yah") ? this.resourceLoader
				.getString(625) : this.context.getLabel(19, this.account);
		CommandSet.chatCommand.setLabel(chatLabel);
		this.syncSelection();
		this.viewTop = this.context.getViewTop();
		this.viewportHeight = AppContext2.getViewportHeight();
		this.header
				.setWidth(AppContext2.getViewportHeight());
		final String nick = this.account.getNickname();
		this.header.update(nick, this.account);
		// "ovi" accounts get the avatar from the keyMap bytes; if decoding throws, setAvatar is
		// skipped and the header keeps its previous avatar.
		if (this.account.isProtocol("ovi")) {
			this.header.subtitle = this.account.proxy;
			Image avatar = null;
			try {
				if (this.account.keyMap != null
						&& this.account.keyMap.length > 0) {
					avatar = Image.createImage(this.account.keyMap, 0,
							this.account.keyMap.length);
				}
				
				this.header.setAvatar(avatar);
			} catch (Exception ex) {
			}
		}
		
		// resetState uses the interval still set: after onHide it is 500, giving 5000 / 500 = 10
		// idle ticks before the slide starts.
		this.resetState();
		if (this.account.retryCount != 0) {
			this.header.clearImage();
		}
		
		this.tipsHidden = false;
		this.refreshInterval = 100;
		this.layoutDirty = true;
		// Moves the window by at most one row to bring the selection back on screen, and stores
		// the new first row in the list.
		if (this.selectedIndex > this.firstVisibleRow + this.visibleRows - 2) {
			++this.firstVisibleRow;
			this.contactList.firstRow = this.firstVisibleRow;
		} else if (this.selectedIndex < this.firstVisibleRow) {
			this.firstVisibleRow = this.selectedIndex;
			this.contactList.firstRow = this.firstVisibleRow;
		}
		
		this.context.needsIconRefresh = true;
		// A search that was open is re-applied if it has text, otherwise closed through the Back
		// command.
		if (AppContext2.searchMode && this.autoFocus) {
			if (this.inputField.getText().trim().length() > 0) {
				this.applySearch();
			} else {
				this.context.handleCommand(CommandSet.backCommand,
						this);
			}
		}
		
		// Recomputes layout, header width and search pane for the current screen size.
		this.onSizeChanged(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		// Clears the pending-message mark and roster highlight unless a conversation is active
		// (see setTipVisible).
		this.setTipVisible(false);
	}
	
	/**
	 * Stops the idle slide while hidden: the list returns to its unslid position and the countdown
	 * is pushed out of reach.
	 */
	public final void onHide() {
		this.refreshInterval = 500;
		this.idleTicks = Integer.MAX_VALUE;
		this.layoutDirty = false;
		this.scrollPixels = 0;
		this.pendingScroll = 0;
	}
	
	public final void onSizeChanged(final int width, final int height) {
		if (this.arrowBar != null) {
			// In landscape the arrow bar gets height and width swapped.
			if (BaseCanvas.landscape) {
				this.arrowBar.resize(BaseCanvas.screenHeight,
						BaseCanvas.screenWidth);
			} else {
				this.arrowBar.resize(BaseCanvas.screenWidth,
						BaseCanvas.screenHeight);
			}
		}
		
		// Layout first, so the header is relaid against the new viewTop and viewport.
		this.updateLayout();
		if (this.header != null) {
			this.header.setWidth(AppContext2.getViewportHeight());
			this.header.relayout();
		}
		
		this.needsRedraw = true;
		this.bannerPending = true;
		if (this.menuPane != null) {
			this.menuPane.onSizeChanged(width, height);
		}
	}
	
	/**
	 * The stored colours are read by paintList and drawTip on their next call; nothing here asks
	 * for a repaint.
	 */
	public final void setRowColors(final int backgroundColor,
			final int selectedBgColor, final int regularTextColor,
			final int selectedTextColorVal, final int highlightTextColorVal,
			final int tipTextColorVal, final int tipHeaderColorVal,
			final int matchTextColorVal) {
		this.backgroundColor = regularTextColor;
		this.selectedTextColor = highlightTextColorVal;
		this.textColor = tipTextColorVal;
		this.tipTextColor = tipHeaderColorVal;
		this.accentColor = matchTextColorVal;
	}
	
	private void paintList(final Graphics g) {
		// Rows start scrollPixels above viewTop, so the list rises as it slides.
		int curY = this.viewTop - this.scrollPixels;
		g.setColor(this.backgroundColor);
		g.fillRect(0, curY, BaseCanvas.screenWidth, BaseCanvas.screenHeight - curY);
		// The shared screen image is anchored by its bottom right corner (40 is Graphics.BOTTOM |
		// Graphics.RIGHT) at the scrollbar edge above the bottom bar, and the header or search
		// pane is drawn again over it.
		if (BaseCanvas.screenImage != null) {
			g.drawImage(BaseCanvas.screenImage, BaseCanvas.screenWidth
					- this.rightInset, BaseCanvas.screenHeight - BaseCanvas.bottomBarHeight,
					40);
			if (!this.tipsHidden) {
				if (this.menuPane != null && AppContext2.searchMode) {
					this.menuPane.colors[19] = this.resourceLoader
							.getColor(98);
					g.setColor(this.resourceLoader.getColor(98));
					g.fillRect(0, this.header.topY, BaseCanvas.screenWidth,
							this.header.rowHeight);
					this.menuPane.paintContent(g);
				} else {
					this.header.draw(g);
				}
			}
		}
		
		if (!this.account.hasBadHeader()) {
			return;
		}
		
		// Rows are clipped left of the scrollbar and above the bottom bar; curY then gets a 3
		// pixel top margin.
		g.setClip(0, curY, BaseCanvas.screenWidth - this.rightInset, BaseCanvas.screenHeight
				- curY - BaseCanvas.bottomBarHeight);
		curY += 3;
		if (this.contactList != null) {
			final Vector items = this.contactList.items;
			if (items != null) {
				// Vector methods lock on the vector itself, so holding its lock keeps other
				// threads' Vector calls out until the rows are drawn.
				synchronized (items) {
					final EntryTable requestGroup = this.contactList
							.getGroup(ContactGroups.REQUEST_GROUP);
					for (int row = this.firstVisibleRow; row < items
							.size(); ++row) {
						int indent = 3;
						Image icon = null;
						g.setFont(this.itemFont);
						g.setColor(row == this.selectedIndex ? this.selectedTextColor
								: this.textColor);
						boolean hasSuffix = false;
						String itemText;
						final Object currentItem = items.elementAt(row);
						// String rows: the empty-label row gets its own icon at the left edge; any
						// other string is shown with the pre-authorisation icon and the full
						// indent.
						if (currentItem instanceof String) {
							itemText = (String) currentItem;
							if (Utils.equalsIgnoreCase(itemText,
									this.contactList.emptyLabel)) {
								indent = 3;
								icon = this.loadIcon("/emptyitem");
							} else {
								icon = this.loadIcon("/status_preauth");
								indent = 3 + statusIconWidth;
							}
						} else if (currentItem instanceof ContactEntry) {
							final ContactEntry cursorEntry = (ContactEntry) currentItem;
							// "ovi" avatars are requested lazily, only for contact rows that are
							// drawn.
							if (this.account.isProtocol("ovi")
									&& cursorEntry.needsAvatar()) {
								this.context.loadAvatar(cursorEntry);
							}
							
							itemText = cursorEntry.getDisplayName();
							// A contact with an href shows name-href, unless its nickname equals
							// string 439; otherwise a nickname is appended through getNickname
							// unless it equals string 439 or 440. Example: "Ann" with href "home"
							// gives "Ann-home".
							if (cursorEntry.href != null
									&& cursorEntry.href.length() > 0) {
								hasSuffix = true;
								if (!Utils.equalsIgnoreCase(
										cursorEntry.nickname,
										this.context.strings.get(439))) {
									itemText = itemText + '-'
											+ cursorEntry.href;
								}
							} else if (cursorEntry.nickname != null
									&& cursorEntry.nickname.length() > 0) {
								hasSuffix = true;
								if (!Utils
										.equalsIgnoreCase(cursorEntry.nickname,
												this.context.strings
														.get(439))
										&& !Utils.equalsIgnoreCase(
												cursorEntry.nickname,
												this.context.strings
														.get(440))) {
									itemText = itemText + '-'
											+ getNickname(cursorEntry.nickname);
								}
							}
							
							// If finding the icon throws, the indent stays set and the row is
							// drawn without an icon.
							try {
								indent = 3 + statusIconWidth;
								if (cursorEntry.parent == requestGroup) {
									final ChatTranscript lastMessage = this.sessionState
											.getConversation(cursorEntry.path);
									if (lastMessage.highlightEnabled) {
										// alternate the new and read icons so the row blinks
										if (lastMessage.pendingCount++ < 5) {
											icon = this
													.loadIcon("/status_newim");
										} else if (lastMessage.pendingCount++ < 10) {
											icon = this
													.loadIcon("/status_readim");
										} else {
											icon = this
													.loadIcon("/status_newim");
											lastMessage.pendingCount = 0;
										}
									} else {
										icon = this.loadIcon("/status_readim");
									}
								} else {
									// Rows outside the request group take the status icon the
									// context picks for that contact.
									icon = this.context.getStatusIcon(
											cursorEntry, this.account);
								}
							} catch (Exception ex) {
							}
						} else {
							// Any row that is neither a string nor a contact is handled as a group
							// header.
							final EntryTable currentCategory = (EntryTable) currentItem;
							itemText = currentCategory.getName();
							// Locked groups show the animated banner frame; others show a down
							// arrow in mode 1 and a right arrow otherwise.
							icon = !currentCategory.locked ? (currentCategory.mode == 1 ? this.downArrowIcon
									: this.rightArrowIcon)
									: this.bannerImages[this.animationFrame];
							
							final StringBuffer hdrBuffer = new StringBuffer();
							// Non-system groups show name and count text; only unselected rows are
							// shortened with an ellipsis, since the selected row scrolls instead.
							if (!ContactGroups.isSystemGroup(currentCategory.name)) {
								final String totalText = currentCategory
										.getCountText();
								if (row != this.selectedIndex) {
									final int countWidth = g.getFont()
											.stringWidth(totalText);
									final int labelWidth = g
											.getFont()
											.stringWidth(
													itemText + " ");
									// Example: 240 - (16 + 3 + 3 + 10 + 30 + 4) = 174 pixels for
									// the name when the icon is 16, 'W' is 10, the count is 30 and
									// the scrollbar 4.
									final int availableWidth = BaseCanvas.screenWidth
											- (this.iconWidth + 3 + 3
													+ this.charWidthW
													+ countWidth + this.rightInset);
									if (labelWidth > availableWidth) {
										itemText = Utils
												.truncateWithEllipsis(
														itemText,
														g.getFont(),
														availableWidth);
									}
								}
								
								hdrBuffer.append(itemText).append(" ")
										.append(totalText);
							} else {
								// System groups show their size in brackets, for example "Offline
								// (7)".
								hdrBuffer.append(itemText).append(" (")
										.append(currentCategory.size())
										.append(")");
							}
							
							itemText = hdrBuffer.toString();
						}
						
						// The selected row gets the border one pixel above the row, stopping short
						// of the scrollbar.
						if (row == this.selectedIndex) {
							this.border.draw(0, curY - 1,
									BaseCanvas.screenWidth - this.rightInset - 1,
									this.rowHeight, g);
							g.setColor(this.textColor);
						}
						
						if (icon != null) {
							// The icon is centred in the row: (17 - 12) >> 1 puts a 12 pixel icon
							// 2 pixels down.
							g.drawImage(icon, indent, curY
									+ (this.rowHeight - icon.getHeight() >> 1),
									Graphics.TOP | Graphics.LEFT);
						}
						
						int textRenderOffset = 0;
						// Despite its name, this is the left x where the text starts: icon width
						// plus indent plus 3.
						final int textRightEdge = this.iconWidth + indent + 3;
						final int textAreaWidth = BaseCanvas.screenWidth - this.rightInset
								- (textRightEdge + this.charWidthW);
						// the selected row scrolls horizontally when its text is too wide
						if (row == this.selectedIndex
								&& g.getFont().stringWidth(itemText) > textAreaWidth) {
							this.textOverflowing = true;
							textRenderOffset = this.textScrollOffset;
							final int scrolledWidth = this.itemFont
									.substringWidth(itemText,
											this.textScrollOffset, itemText
													.length()
													- this.textScrollOffset);
							// While the rest of the text plus 25 pixels is still too wide, the
							// offset advances one character every 3 frames, after a 28-frame pause
							// at the start; once the rest fits, the text jumps back to 0 after
							// scrollDelay passes 10.
							if (scrolledWidth + 25 > textAreaWidth) {
								++this.scrollDelay;
								if (this.textScrollOffset != 0) {
									if (this.scrollDelay >= 3) {
										this.scrollDelay = 0;
										++this.textScrollOffset;
									}
								} else if (this.scrollDelay >= 28) {
									this.scrollDelay = 0;
									++this.textScrollOffset;
								}
							} else if (++this.scrollDelay > 10) {
								textRenderOffset = 0;
								this.textScrollOffset = 0;
							}
						}
						
						// The colour depends only on whether the text is the empty label, for the
						// selected row and the others alike.
						if (row == this.selectedIndex) {
							if (Utils.equalsIgnoreCase(itemText,
									this.contactList.emptyLabel)) {
								g.setColor(this.matchColor);
							} else {
								g.setColor(this.selectedTextColor);
							}
						} else if (Utils.equalsIgnoreCase(itemText,
								this.contactList.emptyLabel)) {
							g.setColor(this.matchColor);
						} else {
							g.setColor(this.selectedTextColor);
						}
						
						if (hasSuffix) {
							int suffixX;
							int suffixStart;
							// 45 is '-': for "Ann-home" at offset 0, "Ann-" (4 characters) is
							// drawn first, then "home" in accentColor right after its measured
							// width.
							final int prefixLength = itemText.indexOf(45) + 1
									- textRenderOffset;
							if (prefixLength >= 0) {
								g.drawSubstring(itemText, textRenderOffset,
										prefixLength, textRightEdge, curY
												+ this.textVerticalOffset,
										Graphics.TOP | Graphics.LEFT);
								suffixX = textRightEdge + this.itemFont
										.substringWidth(itemText,
												textRenderOffset,
												prefixLength);
								suffixStart = itemText.indexOf(45) + 1;
							} else {
								suffixX = textRightEdge;
								suffixStart = textRenderOffset;
							}
							
							g.setColor(this.accentColor);
							g.drawSubstring(itemText, suffixStart,
									itemText.length() - suffixStart,
									suffixX, curY
											+ this.textVerticalOffset,
									Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawSubstring(itemText, textRenderOffset,
									itemText.length() - textRenderOffset,
									textRightEdge, curY + this.textVerticalOffset,
									Graphics.TOP | Graphics.LEFT);
						}
						
						// Drawing stops once the next row would start below the top of the bottom
						// bar.
						curY += this.rowHeight;
						if (curY > BaseCanvas.screenHeight - BaseCanvas.bottomBarHeight) {
							break;
						}
					}
					
					// An empty result during a search shows the wrapped no-match text, centred
					// left of the scrollbar, one line per font height plus 4 pixels.
					if (AppContext2.searchMode && items.size() == 0) {
						g.setFont(this.headerFont);
						final String noMatchMsg = this.resourceLoader
								.getString(437);
						final Vector lines = Utils.wrapText(noMatchMsg,
								this.headerFont, BaseCanvas.screenWidth);
						g.setColor(this.textColor);
						
						for (int line = 0; line < lines.size(); ++line) {
							final int offsetY = (this.headerFont.getHeight() + 4)
									* line + curY;
							final String lineText = (String) lines
									.elementAt(line);
							g.drawString(lineText,
									(BaseCanvas.screenWidth - this.rightInset) / 2,
									offsetY, Graphics.TOP
											| Graphics.HCENTER);
						}
						
						// With no rows, the select key has no command and Open is offered instead.
						this.setListenerCommand(this.listener, null);
						this.addCommand((Command) Resources.cmdOpen);
					}
					
					// Cycles 0 to 7 to match the eight banner images; it advances once per paint,
					// only when the list vector exists.
					this.animationFrame = ++this.animationFrame > 7 ? 0
							: this.animationFrame;
				}
			}
		}
		
		// The full-screen clip is restored for whatever draws after the rows.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}
	
	public final void activateSelected() {
		final Vector currentData = this.contactList.items;
		// Opens the full options menu for the selected row only when the index is inside items.
		if (currentData != null && currentData.size() > this.selectedIndex) {
			if (AppContext2.searchMode
					&& (this.selectedIndex < 0 || currentData.size() == 0)) {
				return;
			}
			this.openItem(currentData.elementAt(this.selectedIndex));
		}
	}
	
	public final void syncSelection() {
		final Vector items = this.contactList.items;
		// A negative selection is raised to 0 before use; an index past the end leaves the
		// commands as they are.
		if (this.selectedIndex < 0) {
			this.selectedIndex = 0;
		}
		
		if (items == null || items.size() <= this.selectedIndex) {
			return;
		}
		
		this.onItem(items.elementAt(this.selectedIndex));
	}
	
	private void onItem(final Object item) {
		EntryTable parentGroup = null;
		ContactEntry contactItem = null;
		final boolean isSpecialItem;
		// The empty-label row changes no commands.
		if ((isSpecialItem = item instanceof String)
				&& Utils.equalsIgnoreCase((String) item,
						this.contactList.emptyLabel)) {
			return;
		}
		
		byte itemType;
		// String rows bind Block to the select key while online and count as request group rows.
		if (isSpecialItem) {
			if (this.account.statusCode >= 9) {
				CommandSet.blockCommand.setLabel(this.context.strings.get(612));
				this.setListenerCommand(this.listener, CommandSet.blockCommand);
			}
			
			itemType = 3;
			parentGroup = this.contactList.getGroup(ContactGroups.REQUEST_GROUP);
		} else {
			if (item instanceof ContactEntry) {
				contactItem = (ContactEntry) item;
				// A blocked contact outside the request group is handled as if it were in the
				// offline group.
				parentGroup = (this.contactList.getGroup(ContactGroups.REQUEST_GROUP) != contactItem.parent && contactItem
						.isBlocked()) ? this.contactList.getGroup(ContactGroups.OFFLINE_GROUP)
						: contactItem.parent;
			} else {
				parentGroup = (EntryTable) item;
			}
			
			final String groupName;
			// Item type: 2 for the offline group, 3 for the request group, 1 for any other group.
			if ((groupName = parentGroup.getName()).equals(ContactGroups.OFFLINE_GROUP)) {
				itemType = 2;
			} else if (groupName.equals(ContactGroups.REQUEST_GROUP)) {
				itemType = 3;
			} else {
				itemType = 1;
			}
		}
		
		this.updateCommands(itemType, parentGroup.mode, contactItem,
				isSpecialItem);
	}
	
	public final void openItem(final Object selectedItem) {
		// The shared command menu is rebuilt from empty each time it opens.
		BaseCanvas.commandMenu.clear();
		// String rows get only the general menus, with no contact or group part.
		if (selectedItem instanceof String) {
			this.updateMenuItems(selectedItem);
			this.updateHeader();
			return;
		}
		
		// The menu opens just below the header row.
		BaseCanvas.commandMenu.topInset = this.header.topY + this.header.rowHeight;
		EntryTable parentGroup = null;
		ContactEntry contactItem = null;
		if (selectedItem instanceof ContactEntry) {
			contactItem = (ContactEntry) selectedItem;
			parentGroup = (this.contactList.getGroup(ContactGroups.REQUEST_GROUP) != contactItem.parent && contactItem
					.isBlocked()) ? this.contactList.getGroup(ContactGroups.OFFLINE_GROUP)
					: contactItem.parent;
		} else {
			parentGroup = (EntryTable) selectedItem;
		}
		
		byte itemType;
		final String groupName;
		if ((groupName = parentGroup.getName()).equals(ContactGroups.OFFLINE_GROUP)) {
			itemType = 2;
		} else if (groupName.equals(ContactGroups.REQUEST_GROUP)) {
			itemType = 3;
		} else {
			itemType = 1;
		}
		
		// Group rows get a group submenu under headerCmd.
		if (contactItem == null) {
			CommandSet.headerCmd.setLabel(this.context.strings.get(644));
			BaseCanvas.commandMenu.headerCommand = CommandSet.headerCmd;
			BaseCanvas.commandMenu.addCommandAt(CommandSet.headerCmd, 0);
			// Mode 0 groups offer Delete (label 507), others Leave (label 494).
			if (parentGroup.mode == 0) {
				CommandSet.deleteCommand.setLabel(this.context.strings
						.get(507));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.deleteCommand,
						CommandSet.headerCmd);
			} else {
				CommandSet.leaveCommand.setLabel(this.context.strings
						.get(494));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.leaveCommand,
						CommandSet.headerCmd);
			}
			// A group of the server's lists can be deleted (AppContext2.handleBack asks first, alert 1006).
			if (!ContactGroups.isSystemGroup(parentGroup.name)) {
				CommandSet.removeGroupCommand.setLabel(this.context.strings.get(600));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.removeGroupCommand,
						CommandSet.headerCmd);
			}
			
			// Adding a contact is offered unless the account is "msn" in status 13.
			if (this.account.statusCode != 13
					|| !this.account.isProtocol("msn")) {
				// Chat with an ID not on the list (the Enter ID form 1007).
				CommandSet.addContactCommand.setLabel(this.context.strings.get(490));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.addContactCommand,
						CommandSet.headerCmd);
				
				// Ignore request is offered only on ordinary groups of accounts with remember set,
				// and for "icq" only when the group is empty.
				if (itemType == 1 && this.account.remember) {
					boolean showIgnore = true;
					if (this.account.isProtocol("icq") && parentGroup.size() > 0) {
						showIgnore = false;
					}
					
					if (showIgnore == true) {
						CommandSet.ignoreRequestCommand.setLabel(this.resourceLoader
								.getString(501));
						BaseCanvas.commandMenu.addSubCommand(
								CommandSet.ignoreRequestCommand,
								CommandSet.headerCmd);
					}
				}
			}
		}
		
		this.updateMenuItems(selectedItem);
		// Contact submenus are built only for contacts inside a group in mode 1.
		if (parentGroup.mode == 1 && contactItem != null) {
			// Details (svc 60): the chat labels this command Close for its own entry.
			CommandSet.historyCommand.setLabel(this.context.getLabel(60, this.account));
			CommandSet.muteCommand.setLabel(this.context.getLabel(62,
					this.account));
			CommandSet.unmuteCommand.setLabel(this.context.getLabel(42,
					this.account));
			switch (itemType) {
			case 1: {
				BaseCanvas.commandMenu.headerCommand = CommandSet.openCommand;
				BaseCanvas.commandMenu.addCommandAt(CommandSet.openCommand, 0);
				BaseCanvas.commandMenu.addSubCommand(CommandSet.historyCommand,
						CommandSet.contactCommand);
				CommandSet.renameCommand.setLabel(this.context.getLabel(58,
						this.account));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.renameCommand,
						CommandSet.contactCommand);
				if (this.account.showHeader
						&& !this.account.isProtocol("yah")) {
					if (contactItem.isBlocked()) {
						BaseCanvas.commandMenu.addSubCommand(
								CommandSet.unmuteCommand,
								CommandSet.contactCommand);
					} else {
						BaseCanvas.commandMenu.addSubCommand(
								CommandSet.muteCommand, CommandSet.contactCommand);
					}
				}
				
				// Smiley is not offered on the account's own entry.
				if (this.account.smileyOn
						&& !this.account.userId.equals(contactItem.path)) {
					BaseCanvas.commandMenu.addSubCommand(CommandSet.smileyCommand,
							CommandSet.contactCommand);
				}
				
				CommandSet.copyCommand.setLabel(this.context.strings
						.get(491));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.copyCommand,
						CommandSet.contactCommand);
				BaseCanvas.commandMenu.addSubCommand(CommandSet.infoCommand,
						CommandSet.contactCommand);
				// Remove contact: AppContext2.handleBack asks first (alert 1005, the command relabelled
				// with text 600, its only label).
				CommandSet.removeContactCommand.setLabel(this.context.strings.get(600));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.removeContactCommand,
						CommandSet.contactCommand);
				// A blocked contact shown with showHeader outside "yah" loses Chat from the menu.
				if (this.account.showHeader
						&& !this.account.isProtocol("yah") && contactItem.isBlocked()) {
					BaseCanvas.commandMenu.removeCommand(CommandSet.chatCommand);
				}
				
				final String chatLabel = this.account.isProtocol("yah") ? this.resourceLoader
						.getString(541) : this.context.getLabel(48,
						this.account);
				CommandSet.chatCommand.setLabel(chatLabel);
				BaseCanvas.commandMenu.addSubCommand(CommandSet.chatCommand,
						CommandSet.openCommand);
				// Avatar commands appear only on accounts with avatars, and only for ordinary
				// groups.
				if (this.account.hasAvatar) {
					BaseCanvas.commandMenu.addSubCommand(CommandSet.avatarCommand,
							CommandSet.openCommand);
					BaseCanvas.commandMenu.addSubCommand(CommandSet.avatarViewCommand,
							CommandSet.openCommand);
				}
				break;
			}
			case 2: {
				BaseCanvas.commandMenu.headerCommand = CommandSet.openCommand;
				BaseCanvas.commandMenu.addCommandAt(CommandSet.openCommand, 0);
				BaseCanvas.commandMenu.addSubCommand(CommandSet.historyCommand,
						CommandSet.contactCommand);
				CommandSet.renameCommand.setLabel(this.context.getLabel(58,
						this.account));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.renameCommand,
						CommandSet.contactCommand);
				if (this.account.showHeader
						&& !this.account.isProtocol("yah")) {
					if (contactItem.isBlocked()) {
						BaseCanvas.commandMenu.addSubCommand(
								CommandSet.unmuteCommand,
								CommandSet.contactCommand);
					} else {
						BaseCanvas.commandMenu.addSubCommand(
								CommandSet.muteCommand, CommandSet.contactCommand);
					}
				}
				
				if (this.account.smileyOn
						&& !this.account.userId.equals(contactItem.path)) {
					BaseCanvas.commandMenu.addSubCommand(CommandSet.smileyCommand,
							CommandSet.contactCommand);
				}
				
				CommandSet.copyCommand.setLabel(this.context.strings
						.get(491));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.copyCommand,
						CommandSet.contactCommand);
				BaseCanvas.commandMenu.addSubCommand(CommandSet.infoCommand,
						CommandSet.contactCommand);
				// Remove contact: AppContext2.handleBack asks first (alert 1005, the command relabelled
				// with text 600, its only label).
				CommandSet.removeContactCommand.setLabel(this.context.strings.get(600));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.removeContactCommand,
						CommandSet.contactCommand);
				// In the offline group Leave is taken off the menu; no avatar commands are added.
				BaseCanvas.commandMenu.removeCommand(CommandSet.leaveCommand);
				if (this.account.showHeader
						&& !this.account.isProtocol("yah") && contactItem.isBlocked()) {
					BaseCanvas.commandMenu.removeCommand(CommandSet.chatCommand);
				}
				
				final String chatLabel = this.account.isProtocol("yah") ? this.resourceLoader
						.getString(541) : this.context.getLabel(48,
						this.account);
				CommandSet.chatCommand.setLabel(chatLabel);
				BaseCanvas.commandMenu.addSubCommand(CommandSet.chatCommand,
						CommandSet.openCommand);
				break;
			}
			case 3: {
				// A Conversations row: its group's entries (Remove asks first, alert 1006).
				CommandSet.groupCommand.setLabel(this.context.strings.get(644));
				BaseCanvas.commandMenu.headerCommand = CommandSet.groupCommand;
				BaseCanvas.commandMenu.addCommandAt(CommandSet.groupCommand, 0);
				if (this.account.hidden) {
					CommandSet.renameGroupCommand.setLabel(this.context.strings.get(500));
					BaseCanvas.commandMenu.addSubCommand(CommandSet.renameGroupCommand,
							CommandSet.groupCommand);
				}
				
				CommandSet.deleteGroupCommand.setLabel(this.context.strings.get(600));
				BaseCanvas.commandMenu.addSubCommand(CommandSet.deleteGroupCommand,
						CommandSet.groupCommand);
				if (this.sessionState.hasMultiple()) {
					BaseCanvas.commandMenu.addSubCommand(CommandSet.moveCommand,
							CommandSet.groupCommand);
				}
				
				// The contact is looked up again in the group named for its path; History and Copy
				// appear only if it is found there.
				ContactEntry onlineEntry = this.contactList.findEntry(
						this.contactList.getGroupName(contactItem.path),
						contactItem.path);
				if (onlineEntry != null) {
					BaseCanvas.commandMenu.addSubCommand(CommandSet.historyCommand,
							CommandSet.contactCommand);
					CommandSet.copyCommand.setLabel(this.context.strings
							.get(491));
					BaseCanvas.commandMenu.addSubCommand(CommandSet.copyCommand,
							CommandSet.contactCommand);
				}
				
				if (this.account.showHeader) {
					// For "yah", Mute appears only when that lookup found nothing.
					if (this.account.isProtocol("yah")) {
						if (onlineEntry == null) {
							BaseCanvas.commandMenu.addSubCommand(
									CommandSet.muteCommand, CommandSet.contactCommand);
						}
					} else {
						MenuCommand muteToggle;
						if (onlineEntry != null && onlineEntry.isBlocked()) {
							muteToggle = CommandSet.unmuteCommand;
						} else {
							// When the group lookup found nothing, the contact is searched by path
							// across the list, and Mute or Unmute follows its blocked state.
							if (onlineEntry == null) {
								onlineEntry = this.contactList
										.findContact(contactItem.path);
							}
							if (!onlineEntry.isBlocked()) {
								muteToggle = CommandSet.muteCommand;
							} else {
								muteToggle = CommandSet.unmuteCommand;
							}
						}
						BaseCanvas.commandMenu.addSubCommand(muteToggle,
								CommandSet.contactCommand);
					}
				}
				
				BaseCanvas.commandMenu.addSubCommand(CommandSet.infoCommand,
						CommandSet.contactCommand);
				break;
			}
			default:
				break;
			}
		}
		
		// The general menus (reply, help, tools) come last, after the row-specific part.
		this.updateHeader();
	}
	
	private void updateMenuItems(final Object item) {
		byte itemType = 0;
		ContactEntry contactItem = null;
		if (item instanceof String) {
			// String rows set itemType to 1, which keeps the contact menu out below.
			itemType = 1;
		} else if (item instanceof ContactEntry) {
			contactItem = (ContactEntry) item;
		}
		
		if (itemType == 0) {
			CommandSet.contactCommand.setLabel(this.context.getLabel(59,
					this.account));
			BaseCanvas.commandMenu.addCommand(CommandSet.contactCommand);
		}
		
		BaseCanvas.commandMenu.addCommand(CommandSet.statusHeaderCommand);
		final String groupName;
		// The tip menu is always added; Ignore goes under it only for groups other than request
		// and offline, and for contacts only when ContactEntry.isMarked is true for their flags.
		if (Utils.isEmpty(groupName = this.contactList.getGroupNameAt(this.selectedIndex))) {
			BaseCanvas.commandMenu.addCommand(CommandSet.tipCommand);
		} else {
			final Object selectedItem = this.contactList
					.getItem(this.selectedIndex);
			boolean showIgnore = true;
			if (selectedItem != null
					&& selectedItem instanceof ContactEntry) {
				showIgnore = ContactEntry.isMarked(((ContactEntry) selectedItem).flags);
			}
			
			BaseCanvas.commandMenu.addCommand(CommandSet.tipCommand);
			if (!groupName.equals(ContactGroups.REQUEST_GROUP)
					&& !groupName.equals(ContactGroups.OFFLINE_GROUP)
					&& showIgnore) {
				BaseCanvas.commandMenu.addSubCommand(CommandSet.ignoreCommand,
						CommandSet.tipCommand);
			}
		}
		
		CommandSet.settingsCommand.setLabel(this.context.strings.get(493));
		BaseCanvas.commandMenu.addSubCommand(CommandSet.settingsCommand,
				CommandSet.tipCommand);
		BaseCanvas.commandMenu.addCommand(CommandSet.viewCommand);
		CommandSet.sessionCommand.setLabel(this.context.getLabel(49,
				this.account));
		BaseCanvas.commandMenu.addCommand(CommandSet.sessionCommand);
		// Group rows get Info under the contact menu added above.
		if (contactItem == null && itemType == 0) {
			BaseCanvas.commandMenu.addSubCommand(CommandSet.infoCommand,
					CommandSet.contactCommand);
		}
		
		CommandSet.onlineCommand.setLabel(this.context.getLabel(46,
				this.account));
		// Online is offered to every protocol; the checks below add busy, away and invisible per
		// protocol, with "yah" getting invisible here and skipped by the later check.
		BaseCanvas.commandMenu.addSubCommandWithIcon(CommandSet.onlineCommand,
				CommandSet.statusHeaderCommand, this.loadIcon("/status_online"));
		if (this.account.isProtocol("yah")) {
			BaseCanvas.commandMenu.addSubCommandWithIcon(CommandSet.invisibleCommand,
					CommandSet.statusHeaderCommand, this
							.loadIcon("/status_invisible"));
		}
		
		if (this.account.isProtocol("msn")
				|| this.account.isProtocol("yah")
				|| this.account.isProtocol("ovi")
				|| this.account.isProtocol("gta")) {
			BaseCanvas.commandMenu.addSubCommandWithIcon(CommandSet.busyCommand,
					CommandSet.statusHeaderCommand, this.loadIcon("/status_busy"));
		}
		
		if (this.account.isProtocol("aim")
				|| this.account.isProtocol("msn")
				|| this.account.isProtocol("icq")
				|| this.account.isProtocol("ovi")
				|| this.account.isProtocol("mys")) {
			BaseCanvas.commandMenu.addSubCommandWithIcon(CommandSet.awayCommand,
					CommandSet.statusHeaderCommand, this.loadIcon("/status_away"));
		}
		
		if (!this.account.isProtocol("gta")
				&& !this.account.isProtocol("yah")) {
			BaseCanvas.commandMenu.addSubCommandWithIcon(CommandSet.invisibleCommand,
					CommandSet.statusHeaderCommand, this
							.loadIcon("/status_invisible"));
		}
		
		if (this.account.isProtocol("yah")
				|| this.account.isProtocol("mys")
				|| this.account.isProtocol("gta")) {
			// These protocols list custom status entries from account.attributes. Column 0 is the
			// label and column 1 is a status code (10 away, 11 busy, 12 offline), which picks the
			// icon. The first entry is pre-selected.
			// Where the rows start in the status submenu: AppContext2.handleBack takes the chosen
			// row as the submenu's selection minus this offset.
			this.account.customStatusOffset = BaseCanvas.commandMenu.getSubCount(CommandSet.statusHeaderCommand);
			// Entries whose label is null are skipped; a second column that is not a number makes
			// Integer.parseInt throw.
			for (int index = 0; index < CommandSet.colorCount; ++index) {
				if (this.account.smileyCodes[index][0] != null) {
					CommandSet.colorCommands[index] = new MenuCommand(
							this.account.smileyCodes[index][0], 1, 3);
					Image colorIcon = null;
					if (Integer.parseInt(this.account.smileyCodes[index][1]) == 11) {
						colorIcon = this
								.loadIcon("/status_busy");
					} else if (Integer.parseInt(this.account.smileyCodes[index][1]) == 10) {
						colorIcon = this
								.loadIcon("/status_away");
					} else if (Integer.parseInt(this.account.smileyCodes[index][1]) == 12) {
						colorIcon = this
								.loadIcon("/status_offline");
					} else {
						colorIcon = this
								.loadIcon("/status_online");
					}
					
					if (index == 0) {
						CommandSet.colorCommands[index].selected = true;
					}
					
					BaseCanvas.commandMenu.addSubCommandWithIcon(
							CommandSet.colorCommands[index],
							CommandSet.statusHeaderCommand, colorIcon);
				}
			}
			
			CommandSet.moreCommand.selected = true;
			CommandSet.moreCommand.setLabel(this.context.getLabel(51,
					this.account));
			BaseCanvas.commandMenu.addSubCommand(CommandSet.moreCommand,
					CommandSet.statusHeaderCommand);
			// A new status message (form 1005); its earlier ones are the entries above.
			CommandSet.nicknameFormCommand.setLabel(this.context.strings.get(567));
			BaseCanvas.commandMenu.addSubCommand(CommandSet.nicknameFormCommand,
					CommandSet.statusHeaderCommand);
		}
		
		// During a search Back goes to the top of the menu; otherwise it is removed.
		if (AppContext2.searchMode) {
			BaseCanvas.commandMenu.addCommandAt(CommandSet.backCommand, 0);
		} else {
			BaseCanvas.commandMenu.removeCommand(CommandSet.backCommand);
		}
	}
	
	private void updateHeader() {
		CommandSet.replyCommand.setLabel(this.context.getLabel(57,
				this.account));
		BaseCanvas.commandMenu.addCommand(CommandSet.replyCommand);
		// File transfer goes under the status submenu built by updateMenuItems, so that menu must
		// be built first.
		if (this.account.fileTransfer) {
			BaseCanvas.commandMenu.addSubCommand(CommandSet.fileCommand,
					CommandSet.statusHeaderCommand);
		}
		
		if (this.account.profileEnabled) {
			CommandSet.profileCommand.setLabel(this.context.getLabel(
					54, this.account));
			BaseCanvas.commandMenu.addSubCommand(CommandSet.profileCommand,
					CommandSet.replyCommand);
		}
		
		if (this.context.currentAccount.hidden) {
			BaseCanvas.commandMenu.addSubCommand(CommandSet.deleteAllCommand,
					CommandSet.replyCommand);
		}
		
		// The name others see (form 1031, AppContext2.buildAccountForm).
		CommandSet.accountFormCommand.setLabel(this.context.getLabel(11,
				this.account));
		BaseCanvas.commandMenu.addSubCommand(CommandSet.accountFormCommand,
				CommandSet.replyCommand);
		CommandSet.pingCommand.setLabel(this.context.strings
				.get(519));
		BaseCanvas.commandMenu.addSubCommand(CommandSet.pingCommand,
				CommandSet.replyCommand);
		// More than one account adds the image command under the reply menu; more than one enabled
		// account adds it under tools too.
		final boolean activeAccountCount = this.context.getAccountCount() > 1;
		if (activeAccountCount) {
			BaseCanvas.commandMenu.addSubCommand(CommandSet.imageCommand,
					CommandSet.replyCommand);
		}
		
		if (!this.account.isProtocol("aim")) {
			this.account.isProtocol("yah");
		}
		BaseCanvas.commandMenu.addCommand(Resources.helpCommand);
		BaseCanvas.commandMenu.addCommand(Resources.cmdTools);
		this.context.prepareMenu();
		BaseCanvas.commandMenu.addSubCommand(Resources.optionsCommand,
				Resources.cmdTools);
		BaseCanvas.commandMenu.addSubCommand(CommandSet.editCommand,
				Resources.cmdTools);
		if (this.context.getEnabledCount() > 1) {
			BaseCanvas.commandMenu.addSubCommand(CommandSet.imageCommand,
					Resources.cmdTools);
		}
		
		// While searching, these commands stay in the menu but are disabled.
		CommandSet.headerCmd.disabled = AppContext2.searchMode;
		CommandSet.tipCommand.disabled = AppContext2.searchMode;
		CommandSet.viewCommand.disabled = AppContext2.searchMode;
		CommandSet.profileCommand.disabled = AppContext2.searchMode;
	}
	
	public final void processGroupSelect() {
		// With no rows, moving down does nothing.
		if (this.contactList.items.size() == 0) {
			return;
		}
		
		if (this.itemCount > 0) {
			final Object selectedItem = this.contactList
					.getItem(this.getSelectedIndexValue());
			if (selectedItem != null && selectedItem instanceof EntryTable) {
				// The condition is true for any group, system or not, that has no members and is
				// in mode 1.
				final EntryTable selectedGroup = (EntryTable) selectedItem;
				// Re-run the move when leaving an expanded (mode 1) group with no members, so the
				// empty-label row under it is skipped. Offline members are listed too: judged by size().
				if ((!ContactGroups.isSystemGroup(selectedGroup.name)
						&& selectedGroup.size() == 0 || ContactGroups
						.isSystemGroup(selectedGroup.name)
						&& selectedGroup.size() == 0)
						&& selectedGroup.mode == 1) {
					this.pendingRescroll = true;
				}
			}
		}
		
		if (this.itemCount > 0) {
			++this.selectedIndex;
			this.needsRedraw = true;
			// Moving down wraps: on the last of 10 rows, 10 % 10 = 0 returns to the top.
			this.selectedIndex %= this.itemCount;
		}
		
		// The window follows one row at a time, keeping the selection above the last visible row.
		if (this.selectedIndex - this.firstVisibleRow > this.visibleRows - 2
				&& this.selectedIndex < this.itemCount) {
			++this.firstVisibleRow;
		}
		
		// After a wrap to row 0 the window jumps back to the top.
		if (this.selectedIndex < this.firstVisibleRow) {
			this.firstVisibleRow = this.selectedIndex;
		}
		
		this.textScrollOffset = 0;
		this.textOverflowing = false;
		this.contactList.firstRow = this.firstVisibleRow;
		this.contactList.selected = this.selectedIndex;
		// The flag is cleared before the second move, which checks the row just reached, so the
		// chain stops at the first row that is not an empty expanded group.
		if (this.pendingRescroll) {
			this.pendingRescroll = false;
			this.processGroupSelect();
		}
		
		this.syncSelection();
	}
	
	public final void selectPrevious() {
		if (this.contactList.items.size() == 0) {
			return;
		}
		
		// At the top, moving up wraps to the last row; with 20 rows and 11 visible the first row
		// becomes 20 - 11 + 1 = 10.
		if (this.selectedIndex == 0) {
			this.selectedIndex = this.itemCount - 1;
			if (this.visibleRows <= this.itemCount) {
				this.firstVisibleRow = this.itemCount - this.visibleRows + 1;
			}
		} else {
			// Otherwise the window follows one row up when the selection leaves its top.
			if (this.selectedIndex == this.firstVisibleRow) {
				--this.firstVisibleRow;
			}
			--this.selectedIndex;
		}
		
		this.needsRedraw = true;
		if (this.itemCount > 0) {
			final Object selectedItem = this.contactList
					.getItem(this.getSelectedIndexValue());
			if (selectedItem != null && selectedItem instanceof String) {
				final String label = (String) selectedItem;
				// Landing on the empty-label row moves up once more, past it.
				if (Utils.equalsIgnoreCase(label, this.contactList.emptyLabel)) {
					this.pendingRescroll = true;
				}
			}
		}
		
		this.textScrollOffset = 0;
		this.textOverflowing = false;
		this.contactList.firstRow = this.firstVisibleRow;
		this.contactList.selected = this.selectedIndex;
		if (this.pendingRescroll) {
			this.pendingRescroll = false;
			this.selectPrevious();
		}
		
		this.syncSelection();
		this.onResume();
	}
	
	public final void activateItem() {
		// Ignored unless this screen is the navigator's current target.
		if (this.context.app.navigator.currentTarget != this) {
			return;
		}
		
		final Object selectedItem;
		if ((selectedItem = this.contactList.getItem(this.selectedIndex)) != null) {
			// String rows send Authorize to the listener.
			if (selectedItem instanceof String) {
				this.listener.onCommand(CommandSet.authorizeCommand, this);
			} else if (ContactGroups.isEntry(selectedItem)) {
				final String groupName = ((ContactEntry) selectedItem).parent.name;
				// Contacts: a blocked one outside the request group with showHeader sends Unmute,
				// request group rows Authorize, unblocked ones outside the offline group Chat, and
				// the rest Chat only if the account allows offline messaging.
				if (!groupName.equals(ContactGroups.REQUEST_GROUP)
						&& this.account.showHeader
						&& ((ContactEntry) selectedItem).isBlocked()) {
					this.listener.onCommand(CommandSet.unmuteCommand, this);
				} else if (groupName.equals(ContactGroups.REQUEST_GROUP)) {
					this.listener.onCommand(CommandSet.authorizeCommand, this);
				} else if (!groupName.equals(ContactGroups.OFFLINE_GROUP)
						&& !((ContactEntry) selectedItem).isBlocked()) {
					this.listener.onCommand(CommandSet.chatCommand, this);
				} else if (this.account.offlineMessaging) {
					this.listener.onCommand(CommandSet.chatCommand, this);
				}
			} else {
				// Group rows open or close; the new row count also becomes anchorIndex for
				// paintContent.
				this.contactList.autoCollapse = false;
				this.contactList.toggleItem(selectedItem);
				this.itemCount = this.contactList.items.size();
				this.anchorIndex = this.itemCount;
				this.needsRedraw = true;
			}
		}
		this.syncSelection();
	}
	
	public final void resetSelection() {
		// Groups go back to their default state and the selection to the top row.
		this.contactList.resetGroups();
		this.selectedIndex = 0;
		this.firstVisibleRow = 0;
		this.contactList.firstRow = this.firstVisibleRow;
		this.contactList.selected = this.selectedIndex;
		this.syncSelection();
	}
	
	public final void restoreSelection() {
		// For a contact row, the selection first jumps to the offline group row and the window
		// shifts by the same distance: selection 12, group at 8 and first row 6 gives first row 2
		// and selection 8.
		final Object selectedItem = this.contactList
				.getItem(this.getSelectedIndexValue());
		if (selectedItem != null) {
			if (ContactGroups.isEntry(selectedItem)) {
				final EntryTable groupEntry = this.contactList
						.getGroup(ContactGroups.OFFLINE_GROUP);
				final int targetIndex = this.contactList.indexOf(groupEntry);
				this.firstVisibleRow -= this.selectedIndex - targetIndex;
				if (this.firstVisibleRow < 0) {
					this.firstVisibleRow = 0;
				}
				this.selectedIndex = targetIndex;
				this.contactList.firstRow = this.firstVisibleRow;
				this.contactList.selected = this.selectedIndex;
			}
			
			// The item toggled is the one read before the jump, and the row count is re-read
			// afterwards.
			this.contactList.toggleItem(selectedItem);
			this.itemCount = this.contactList.items.size();
		}
	}
	
	private void drawTip(final Graphics g, final boolean hasHeader) {
		// Nothing is drawn when no tip is set; while tips show, every frame counts as needing a
		// redraw.
		if (AppContext2.tipIndex != AppContext2.NO_TIP) {
			this.needsRedraw = true;
			this.tipCounter++;
			// A new tip loads on the first frame, after tipInterval frames for a tip that fits,
			// for a scrolled tip once within two lines of its end and past half the interval, or
			// right after a resize.
			if (this.tipCounter == 0
					|| this.tipCounter > this.tipInterval && !this.tipsWrapped
					|| this.tipsWrapped
					&& this.tipLineIndex >= this.tipLines.size() - 2
					&& this.tipCounter > this.tipInterval / 2
					|| this.bannerPending) {
				this.bannerPending = false;
				this.tipCounter = 0;
				final int totalTips = this.resourceLoader.getInt(314, 10);
				// The tip index wraps to 0 at the count read from resourceLoader.getInt; a missing
				// string also restarts at tip 0.
				if (AppContext2.tipIndex > totalTips - 1) {
					AppContext2.tipIndex = 0;
				}
				
				String newTip = this.resourceLoader
						.getString(455 + AppContext2.tipIndex);
				if (newTip == null) {
					AppContext2.tipIndex = 0;
					newTip = this.resourceLoader.getString(455);
				}
				
				if (newTip != null) {
					this.tipLines = Utils.wrapText(newTip, this.itemFont,
							BaseCanvas.screenWidth - 6);
					this.tipsDirty = true;
					this.tipLineIndex = 0;
					// The stored index is the next tip to show, passed to resourceLoader.save.
					AppContext2.tipIndex = AppContext2.tipIndex + 1;
				} else {
					AppContext2.tipIndex = 0;
				}
				
				this.resourceLoader.save("TIPSEN", "" + AppContext2.tipIndex);
			}
			
			if (this.tipLines != null) {
				final int rows = this.tipLines.size();
				final int fontHeight = this.itemFont.getHeight();
				g.setColor(0);
				int y = 0;
				final int centerX = BaseCanvas.screenWidth / 2;
				final int smallFontH = Resources.defaultFont.getHeight();
				final int headerBottom = this.header.topY + this.header.rowHeight + 8;
				int lastLineY = 0;
				// With a header and label 75, the account's text is shown first, with the server
				// name and user id (or last message) filled in; the tip then starts below it and
				// the icon height.
				if (hasHeader) {
					int textBottom;
					if (this.context.getLabel(75, this.account) != null) {
						g.setFont(Resources.defaultFont);
						final String tip = ResourceLoader.replaceAll(
								this.context.getLabel(75, this.account), "%0U",
								this.account.serverName);
						String tipContent = Utils.truncateWithEllipsis(
								this.account.userId, Resources.defaultFont,
								BaseCanvas.screenWidth - 9);
						if (Utils.isEmpty(tipContent)) {
							tipContent = this.account.lastMessage;
						}
						final Vector wrappedLines = Utils.wrapText(
								ResourceLoader.replaceAll(tip, "%1U", tipContent),
								Resources.defaultFont, BaseCanvas.screenWidth - 9);
						final int lineCount = wrappedLines.size();
						
						synchronized (wrappedLines) {
							for (int line = 0; line < lineCount; ++line) {
								g.drawString((String) wrappedLines.elementAt(line),
										centerX, headerBottom + line * smallFontH + 2,
										Graphics.TOP | Graphics.HCENTER);
								lastLineY = headerBottom + line * smallFontH + 2;
							}
						}
						
						final Image tipIcon = this.resourceLoader.loadImage(
								"/tipicon", false);
						textBottom = tipIcon != null ? lastLineY + tipIcon.getHeight()
								: lastLineY + smallFontH;
					} else {
						// Without that text, the tip block is centred by its height.
						textBottom = (BaseCanvas.screenHeight - rows
								* (fontHeight - 1)) / 2;
					}
					
					y = textBottom;
				}
				
				// The tip never starts above one and a half header bottoms: a header bottom of 60
				// puts it at 90 at the earliest.
				if (y < headerBottom + (headerBottom >> 1)) {
					y = headerBottom + (headerBottom >> 1);
				}
				
				final int titleY = y + (smallFontH + 2);
				final Image img = this.resourceLoader.loadImage("/"
						+ this.account.protocol + "/tipicon", false);
				final int imgSquareSize = img != null ? img.getHeight() : 0;
				
				final String title = this.resourceLoader.getString(551);
				// Centres icon and title together: centre 120, icon 16 and title 80 wide give x =
				// 120 + 16 - 48 = 88, with the icon at 88 - 16 - 6 = 66.
				final int centeredX = centerX + imgSquareSize
						- (Resources.defaultFont.stringWidth(title) + imgSquareSize >> 1);
				
				g.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas
						.getScreenHeight());
				g.setColor(this.tipTextColor);
				g.drawString(title, centeredX, titleY, Graphics.TOP
						| Graphics.LEFT);
				g.setColor(0);
				int headerStartY = titleY + (smallFontH + 2);
				if (img != null) {
					// The icon is a strip of square frames; a 64 by 16 strip holds 4.
					final int iconFrameCount = img.getWidth() / img.getHeight();
					final int frameHeight = img.getHeight();
					final int tipImageX = centeredX - imgSquareSize - 6;
					++this.bannerFrame;
					if (this.bannerFrame >= iconFrameCount) {
						this.bannerFrame = 0;
					}
					
					// show one frame of the icon strip
					g.setClip(tipImageX, headerStartY - frameHeight, imgSquareSize,
							frameHeight);
					// Clipped to one square, the strip is shifted left by bannerFrame squares so a
					// single frame shows.
					g.drawImage(img, tipImageX - this.bannerFrame
							* imgSquareSize, headerStartY, Graphics.LEFT
							| Graphics.BOTTOM);
					g.setClip(0, 0, BaseCanvas.getScreenWidth(),
							BaseCanvas.getScreenHeight());
				}
				
				g.setFont(Resources.listFont);
				g.drawLine(8, headerStartY, BaseCanvas.screenWidth - 8, headerStartY);
				headerStartY += 3;
				if (this.tipsDirty) {
					this.tipsWrapped = false;
					this.tipLineIndex = 0;
					// A tip that would pass the bottom bar is marked as scrolling and its timer
					// started.
					if (headerStartY + rows * fontHeight + 2 > BaseCanvas.screenHeight
							- BaseCanvas.bottomBarHeight) {
						this.tipsWrapped = true;
						this.lastTipTime = System.currentTimeMillis();
					}
					
					this.tipsDirty = false;
				} else if (this.tipsWrapped && Math.abs(this.lastTipTime
						- System.currentTimeMillis()) > 2000L) {
					++this.tipLineIndex;
					this.lastTipTime = System.currentTimeMillis();
				}
				
				synchronized (this.tipLines) {
					for (int line = this.tipLineIndex; line < rows; ++line) {
						g.drawString((String) this.tipLines.elementAt(line),
								centerX, headerStartY + (line - this.tipLineIndex)
										* fontHeight + 2, Graphics.TOP
										| Graphics.HCENTER);
					}
				}
			}
		}
	}
	
	/** The list scrolls only while contentHeight is set; paintContent zeroes it when every row fits. */
	public boolean isSearchMode() {
		return this.contentHeight > 0;
	}
	
	/** Takes both commands off the soft keys before new ones are added. */
	public void resetLayoutMarks() {
		// Used before commands are added, so old commands do not stay on the soft keys.
		this.leftCommand = null;
		this.rightCommand = null;
	}
	
	private void drawEmptyMessage(final Graphics g) {
		this.resetLayoutMarks();
		Vector lines;
		// Accounts of other types show the reconnect message and Reconnect; type 0 shows the
		// connect message, Connect and the tips page.
		if (this.account.type != 0) {
			this.addCommandAt(CommandSet.reconnectCommand, 1);
			lines = Utils.wrapText(this.resourceLoader.getString(425),
					Resources.defaultFont, BaseCanvas.screenWidth - 6);
		} else {
			this.addCommandAt(CommandSet.connectCommand, 1);
			lines = Utils.wrapText(this.resourceLoader.getString(650),
					Resources.defaultFont, BaseCanvas.screenWidth - 6);
			this.drawTip(g, false);
		}
		final int height = Resources.defaultFont.getHeight() + 2;
		// Text starts a third of the way down the free space, but no higher than one line below
		// the header: (320 - (50 + 42)) / 3 = 76 stays above the minimum 64.
		int startY = (BaseCanvas.screenHeight - (this.header.topY
				+ this.header.rowHeight + height * lines.size())) / 3;
		final int newStartY = this.header.topY + this.header.rowHeight + height;
		if (startY < newStartY) {
			startY = newStartY;
		}
		
		g.setColor(0);
		if (lines.size() == 1) {
			g.setFont(Resources.defaultFont);
		}
		
		for (int line = 0; line < lines.size(); ++line) {
			g.drawString((String) lines.elementAt(line),
					BaseCanvas.screenWidth / 2, startY + line * height,
					Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	public final void onShow2() {
		// The command menu is closed and the tip restarts from its first line; autoFocus is
		// cleared so markDirty leaves a search as it is.
		BaseCanvas.commandMenuOpen = false;
		BaseCanvas.commandMenu.close();
		this.tipsDirty = true;
		this.tipsWrapped = false;
		this.tipLineIndex = 0;
		this.autoFocus = false;
	}
	
	public final void tick() {
		if (this.tipsHidden) {
			return;
		}
		
		// The idle countdown runs only while online and no modal is open.
		if (this.account != null
				&& this.account.statusCode >= 9
				&& !AppContext2.modalOpen) {
			if (this.idleTicks == 0) {
				// At zero the list slides up one pixel per tick, relaid each time, until
				// scrollPixels reaches viewportHeight; then the header expands and one forced
				// redraw follows.
				if (this.scrollPixels != this.viewportHeight) {
					pendingScroll = ++this.scrollPixels;
					this.needsRedraw = true;
					this.updateLayout();
					this.needsRedraw = true;
					this.forceRedraw = true;
					this.redrawOnShow = true;
				} else {
					this.header.setExpanded(true);
					if (this.redrawOnShow) {
						this.redrawOnShow = false;
						this.forceRedraw = true;
						this.needsRedraw = true;
					}
				}
			} else {
				--this.idleTicks;
			}
		}
		
		// A reload or redraw flag asks for a repaint; so do account retries, a scrolling row text
		// or an active conversation.
		if (this.contactList.loaded || this.needsRedraw) {
			this.forceRedraw = false;
			this.needsRepaint = true;
		} else if (this.context.currentAccount.retryCount > 0
				|| this.textOverflowing
				|| this.sessionState.hasActiveConversation()) {
			this.needsRepaint = true;
		}
		
		// After a search left no rows, the menu is cleared and only Back remains on the soft keys.
		if (this.activateOnTick) {
			this.contentHeight = 0;
			this.contentOffset = 0;
			this.activateOnTick = false;
			BaseCanvas.commandMenu.clear();
			this.resetLayoutMarks();
			this.addCommandAt(CommandSet.backCommand, 1);
			this.setListenerCommand(this.listener, null);
		}
		
		// The open search pane is kept 3 pixels above the header and ticked with the screen.
		if (this.menuPane != null && AppContext2.searchMode) {
			this.menuPane.setTop(this.header.topY - 3);
			this.menuPane.tick();
		}
	}
	
	public final void onPause() {
		this.resetState();
		// The selection is saved into the list before the canvas pauses.
		this.contactList.selected = this.selectedIndex;
		super.onPause();
		this.layoutDirty = true;
	}
	
	public final void onShow() {
		// The selection is saved into the list before the canvas handles the show.
		this.contactList.selected = this.selectedIndex;
		this.resetState();
		super.onShow();
		this.layoutDirty = true;
	}
	
	/** The list (re)appears: header and rows are set up for its account and the whole frame drawn. */
	public final void onShown() {
		super.onShown();
		// The whole frame is drawn on this show, then markDirty sets up header and rows.
		BaseCanvas.overdrawn = true;
		this.markDirty();
	}
	
	private void resetState() {
		this.needsRedraw = true;
		// Restarts the idle countdown: 5000 / 100 = 50 ticks, and the list slides back down.
		this.idleTicks = 5000 / this.refreshInterval;
		this.scrollPixels = 0;
		this.pendingScroll = 0;
		// The header starts expanded only with a single enabled account and no modal open.
		this.header
				.setExpanded(this.context.getEnabledCount() == 1
						&& !AppContext2.modalOpen);
		this.updateLayout();
	}
	
	public final void onKeyRepeat(final int keyCode) {
		// During a search key -50 also goes to the pane; every key still reaches the canvas.
		if (this.menuPane != null && AppContext2.searchMode
				&& keyCode == -50) {
			this.menuPane.onKeyRepeat(keyCode);
		}
		
		super.onKeyRepeat(keyCode);
	}
	
	public final void onKeyPressed(int keyCode) {
		if (AppContext2.logKeys) {
			this.context.logKey();
		}
		
		// -9999 stands in when getGameAction throws, so no game action test matches.
		int gameAction = -9999;
		try {
			gameAction = BaseCanvas.getGameAction(keyCode);
		} catch (Exception ex) {
		}
		
		// With the command menu open, every key goes to the menu.
		if (BaseCanvas.commandMenuOpen) {
			this.needsRedraw = true;
			this.dispatchKey(keyCode);
			return;
		}
		
		// Navigation and select keys are dropped for account type 0 or status 2, the states where
		// paintContent shows only the connect message.
		if ((gameAction == 1 || gameAction == 6
				|| BaseCanvas.isDirectionalKey(keyCode) || BaseCanvas.isSelectKey(keyCode))
				&& (this.account.type == 0 || this.account.statusCode == 2)) {
			return;
		}
		
		// Game actions 1, 6, 2, 5 and 8 are Canvas UP, DOWN, LEFT, RIGHT and FIRE; these and
		// scroll or directional keys are handled only when status is above 4 and the account is
		// neither busy nor hidden; other keys always are.
		if (gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5
				&& gameAction != 8 && !BaseCanvas.isScrollKey(keyCode)
				&& !BaseCanvas.isDirectionalKey(keyCode) || keyCode <= 0
				|| this.account.statusCode > 4
				&& !AppContext2.getInstance().busy && !this.account.hidden) {
			// 42 is '*': it restarts the idle countdown and, when online and the previous key was
			// not the menu key, opens the search and types '*' with a modifier held, or switches
			// the input mode without one.
			if (keyCode == 42) {
				this.resetState();
				if (BaseCanvas.lastKeyCode != Resources.menuKeyCode
						&& this.account.statusCode >= 9
						&& this.account.type != 0) {
					if (!AppContext2.searchMode) {
						this.startSearch();
					}
					
					if (Dispatcher.hasModifiers()) {
						this.menuPane.typeChar('*');
					} else {
						this.menuPane.toggleMode();
					}
				}
				return;
			}
			
			if (AppContext2.searchMode && Dispatcher.hasModifiers()
					&& !BaseCanvas.isActionKey(keyCode)) {
				final String heldKey = Dispatcher.getKeyModifier();
				if (heldKey != null) {
					final int keyNum = Integer.parseInt(heldKey);
					// 0x2800 equals 10240, so the test needs both of its bits set in the held
					// modifier; the same holds for 0x3000 and 12288.
					if ((keyNum & 0x2800) == 10240) {
						this.menuPane.toggleMode();
						return;
					}
					
					if ((keyNum & 0x3000) == 12288) {
						this.menuPane.toggleCase();
						return;
					}
				}
			}
			
			// While Splash is active, it takes the key.
			if (Splash.isActive()) {
				this.inputManager.handleKey(keyCode);
				return;
			}
			
			// The clear key edits the search text, and an empty text then closes the search
			// (submitSearch).
			if (AppContext2.searchMode && BaseCanvas.isClearKey(keyCode)) {
				this.menuPane.onKeyPressed(keyCode);
				this.submitSearch();
				return;
			}
			
			if (gameAction == 2 || gameAction == 5
					|| BaseCanvas.isScrollKey(keyCode)) {
				// An action key with LEFT or RIGHT opens the search on type 1 accounts; during a
				// search LEFT and RIGHT edit the text and the filter runs again.
				if (this.account.statusCode >= 9
						&& !AppContext2.searchMode
						&& BaseCanvas.isActionKey(keyCode)
						&& this.account.type == 1) {
					this.startSearch();
				}
				
				if (AppContext2.searchMode
						&& (gameAction == 2 || gameAction == 5)) {
					this.menuPane.onKeyPressed(keyCode);
					this.applySearch();
					return;
				}
			} else if (this.account.statusCode >= 9) {
				// Online, an action key opens the search on type 1 accounts and goes into the
				// pane, and the filter runs again.
				if (BaseCanvas.isActionKey(keyCode)) {
					if (!AppContext2.searchMode
							&& this.account.type == 1) {
						this.startSearch();
					}
					
					this.menuPane.onKeyPressed(keyCode);
					this.applySearch();
					return;
				}
				
				if (this.menuPane != null && AppContext2.searchMode
						&& keyCode == -50) {
					this.menuPane.onKeyPressed(keyCode);
					return;
				}
			} else if (this.account.statusCode != 4
					|| this.account.isReadOnly()
					|| gameAction != 1 && gameAction != 6) {
				return;
			}
			
			this.dispatchKey(keyCode);
		}
	}
	
	public final void openContactMenu() {
		final Vector items = this.contactList.items;
		if (items != null && items.size() > this.selectedIndex) {
			final Object selectedItem;
			MenuCommand actionCommand = null;
			// String rows have no action here.
			if ((selectedItem = items.elementAt(this.selectedIndex)) instanceof String) {
				return;
			}
			
			if (selectedItem instanceof ContactEntry) {
				final String contactId = ((ContactEntry) selectedItem).path;
				final ChatTranscript activeConversation = this.context.conversations
						.find(contactId);
				final String groupName = ((ContactEntry) selectedItem).parent.name;
				// A request group contact with an open conversation gets a message (string 550)
				// shown with Integer.MAX_VALUE as a long, instead of the rename action.
				if (activeConversation != null
						&& groupName.equals(ContactGroups.REQUEST_GROUP)) {
					final String message = this.context.strings.get(550);
					this.inputManager.showAnimatedText(message,
							2147483647L, 1041, 1);
					return;
				}
				
				actionCommand = CommandSet.renameCommand;
			} else {
				// Group rows lead to Ignore request only on accounts with remember set, not
				// read-only, for non-system groups, and for "icq" only when the group is empty.
				if (!this.account.remember) {
					return;
				}
				
				if (this.account.isReadOnly()) {
					return;
				}
				
				final EntryTable contactGroup = (EntryTable) selectedItem;
				if (ContactGroups.isSystemGroup(contactGroup.getName())) {
					return;
				}
				
				boolean allowBlock = true;
				if (this.account.isProtocol("icq") && contactGroup.size() > 0) {
					allowBlock = false;
				}
				
				if (allowBlock != true) {
					return;
				}
				
				actionCommand = CommandSet.ignoreRequestCommand;
			}
			
			// The chosen command goes through the context as if picked from the menu.
			this.context.handleCommand(actionCommand, this);
		}
	}
	
	public final void setVisibleSearch() {
		// "ovi" headers are relaid and viewTop re-read, as startSearch does when the search opens.
		if (this.account.isProtocol("ovi")) {
			this.header.relayout();
			this.viewTop = this.context.getViewTop();
		}
		
		// Text and filter are cleared before the saved group states and selection come back.
		this.inputField.setText("");
		this.contactList.filter = "";
		this.activateOnTick = false;
		this.contactList.restoreState(this.savedSelection);
		if (this.savedIndex > -1) {
			this.selectedIndex = this.savedIndex;
			this.contactList.selected = this.selectedIndex;
		}
		
		if (this.savedFirstRow > -1) {
			this.firstVisibleRow = this.savedFirstRow;
			this.contactList.firstRow = this.firstVisibleRow;
		}
		
		this.contactList.refresh();
	}
	
	public final void initSearch() {
		// The pane and its field are made once and reused by later calls.
		if (this.menuPane == null) {
			this.menuPane = new ItemMenuScreen(1054);
			this.menuPane.visible = false;
			this.inputField = new InputField(this.resourceLoader
					.getString(632), 2);
			// The field is indented by the header row height.
			this.inputField.setIndent(this.header.rowHeight);
			// The label sits beside the text: both fit the one header row the pane covers.
			this.inputField.setLabelMode(true);
			this.inputField.singleLine = true;
			this.inputField.drawBorder = false;
			this.inputField.setFocused(true);
			this.inputField.hideFill = true;
			this.inputField.setText("");
			this.menuPane.addItem(this.inputField);
		}
		
		this.menuPane.setTop(this.header.topY - 3);
		// Preparing the pane always leaves search mode off; startSearch turns it on.
		AppContext2.searchMode = false;
	}
	
	private void submitSearch() {
		// The pane's text is committed before it is read.
		this.menuPane.commit();
		final String searchTerm;
		// An empty search closes through the Back command instead of filtering.
		if (Utils.isEmpty(searchTerm = this.inputField.getText())) {
			this.context.handleCommand(CommandSet.backCommand, this);
			return;
		}
		this.applySearch();
	}
	
	private void applySearch() {
		// The filter is the trimmed text; the first match becomes the selection and the window
		// goes to the top.
		this.contactList.filter = this.inputField.getText().trim();
		this.contactList.rebuild();
		this.selectedIndex = this.contactList.firstMatchIndex();
		this.contactList.selected = this.selectedIndex;
		this.firstVisibleRow = 0;
		this.contactList.firstRow = this.firstVisibleRow;
		this.contactList.refresh();
		this.activateOnTick = false;
		// No rows left: selection and window go to 0 and the next tick swaps the soft keys to
		// Back.
		if (this.contactList.items.size() == 0) {
			this.activateOnTick = true;
			this.needsShow = true;
			this.selectedIndex = 0;
			this.contactList.selected = this.selectedIndex;
			this.firstVisibleRow = 0;
			this.contactList.firstRow = this.firstVisibleRow;
		}
	}
	
	private void startSearch() {
		AppContext2.searchMode = true;
		// The search's Back: the chat rebuilds the shared backCommand as its Close (507).
		CommandSet.backCommand.setLabel(this.context.strings.get(494));
		if (this.account.isProtocol("ovi")) {
			this.header.relayout();
			this.viewTop = this.context.getViewTop();
		}
		
		this.inputField.setIndent(this.header.rowHeight);
		this.inputField.setText("");
		Utils.resetKeyState();
		Utils.clearBuffers();
		// Selection, window and group states are saved before any filter changes the list, so
		// setVisibleSearch can bring them back.
		this.savedIndex = this.selectedIndex;
		this.savedFirstRow = this.firstVisibleRow;
		this.savedSelection = this.contactList.saveState();
	}
	
	public final void setTipVisible(final boolean force) {
		boolean needsReset = false;
		// Forced: the pending mark is cleared when a session exists and the roster highlight
		// always goes; not forced: both go only when a session exists with no active conversation,
		// and a missing session changes nothing.
		if (force
				|| this.sessionState == null
				|| this.sessionState.hasActiveConversation()) {
			if (force) {
				if (this.sessionState != null) {
					this.sessionState.hasPending = false;
				}
				
				needsReset = true;
			}
		} else {
			this.sessionState.hasPending = false;
			needsReset = true;
		}
		
		final ChatEntry highlightedNode;
		// Only the roster's selected entry loses its highlight.
		if (needsReset && AppContext2.roster != null
				&& (highlightedNode = AppContext2.roster
						.getSelected()) != null) {
			highlightedNode.highlighted = false;
		}
	}
	
	public static String getNickname(final String nickname) {
		try {
			final AppContext2 context = AppContext2
					.getInstance();
			// With no current account, or for "yah", "ovi", "icq" and "gta", the name is returned
			// as given.
			if (context.currentAccount == null
					|| context.currentAccount.protocol.equals("yah")
					|| context.currentAccount.protocol.equals("ovi")
					|| context.currentAccount.protocol.equals("icq")
					|| context.currentAccount.protocol.equals("gta")) {
				return nickname;
			}
			// Entries are read downwards from key index + 15, up to the count stored at index + 17
			// (10 when absent); the text after ':' is compared to the name, and the text before
			// ':' is looked up as a string.
			final int accountIndex = context.indexOfAccount(context.currentAccount);
			final int count = context.strings.getInt(accountIndex + 17, 10);
			int key = accountIndex + 15;
			
			// entries read "id:nickname", stored downwards from the account's slot
			for (int entryIndex = 0; entryIndex < count; ++entryIndex) {
				final String line = context.strings.getEntry(key);
				final int tokenIndex = line.indexOf(58);
				// An entry without ':' stops the search and returns the name as given.
				if (tokenIndex == -1) {
					return nickname;
				}
				
				final String id = line.substring(tokenIndex + 1);
				if (Utils.equalsIgnoreCase(id.trim(), nickname.trim())) {
					return context.strings.getString(line.substring(0, tokenIndex));
				}
				key--;
			}
			
			return nickname;
		} catch (Exception e) {
			return nickname;
		}
	}
	
	public final void clearAccountHighlight(final Contact selectedAccount) {
		final int maxIndex = AppContext2.roster.count;
		// Only the first roster entry whose account has the same protocol, compared trimmed, loses
		// its highlight.
		for (int index = 0; index < maxIndex; ++index) {
			final ChatEntry entry = AppContext2.roster.get(index);
			final Contact tmpContact = this.context.getContact(entry.accountId);
			if (tmpContact.protocol.trim().equals(
					selectedAccount.protocol.trim())) {
				entry.highlighted = false;
				return;
			}
		}
	}

	// The BaseCanvas hooks and second names, answered by this screen's own methods.
	/** Key UP (BaseCanvas hook) = selectPrevious(). */
	public final void moveUp() {
		this.selectPrevious();
	}
	
	/** Key DOWN (BaseCanvas hook) = processGroupSelect(). */
	public final void moveDown() {
		this.processGroupSelect();
	}
	
	/** Key FIRE (BaseCanvas hook) = activateItem(). */
	public final void selectCurrent() {
		this.activateItem();
	}
	
	/** New size (BaseCanvas hook) = onSizeChanged(width, height). */
	public final void setSize(final int width, final int height) {
		this.onSizeChanged(width, height);
	}
	
	/** = getNickname(nickname) (ConversationItem's name). */
	public static String displayNameOf(final String nickname) {
		return getNickname(nickname);
	}

	// Other names the controller (AppContext2) uses for the members above.

	/** Prepares the search pane (initSearch). */
	public final void initialize() {
		initSearch();
	}

	/** Drops the soft key commands (resetLayoutMarks). */
	public final void removeCommands() {
		resetLayoutMarks();
	}

	/** On logout of the account: its roster entry loses its highlight (clearAccountHighlight). */
	public final void clearUnread(Contact account) {
		clearAccountHighlight(account);
	}

	/** The select key command and its listener (setCommand). */
	public final void bind(ItemListener l, Command c) {
		setCommand(l, c);
	}


	/** Groups back to their automatic open/closed state (ContactGroups.resetGroups). */
	public final void resetGroups() {
		contactList.resetGroups();
	}

	/** The rows built again from the groups (ContactGroups.rebuild). */
	public final void rebuild() {
		contactList.rebuild();
	}

	/** Opens or closes the group at the selected row (ContactGroups.toggleItem). */
	public final void toggleGroup() {
		// Unlike activateItem, itemCount and anchorIndex stay as they are until the list's next
		// reload.
		contactList.toggleItem(contactList.getItem(selectedIndex));
	}

	// More of the controller's (AppContext2's) calls on the contact list.

	/** Colour of the escape key hint (key ESC); kept for the controller. */
	public int escapeColor;

	/** Set by the controller once it stopped the list's scrolling for a command. */
	public boolean scrollStopped;

	/** Cleared while a confirmation is shown over the list (setActive). */
	public boolean inputEnabled = true;

	/** = setRowColors(...) (the controller's name). */
	public final void setColors(final int backgroundColor,
			final int selectedBgColor, final int regularTextColor,
			final int selectedTextColorVal, final int highlightTextColorVal,
			final int tipTextColorVal, final int tipHeaderColorVal,
			final int matchTextColorVal) {
		setRowColors(backgroundColor, selectedBgColor, regularTextColor,
				selectedTextColorVal, highlightTextColorVal, tipTextColorVal,
				tipHeaderColorVal, matchTextColorVal);
	}

	/** The row text that runs as a marquee goes back to its start and stops. */
	public final void stopScrolling() {
		this.textScrollOffset = 0;
		this.textOverflowing = false;
		// With scrollDelay back at 0, the next overflowing row waits the full 28-frame pause
		// before moving.
		this.scrollDelay = 0;
	}

	/** The conversation was closed: its new-message mark on the list goes. */
	public final void cancelPendingMessage() {
		if (this.sessionState != null) {
			this.sessionState.hasPending = false;
		}
		// A redraw is asked for so the row mark goes on the next paint.
		this.needsRedraw = true;
	}

	/** = inputEnabled (ImClient's name). */
	public final void setActive(boolean active) {
		this.inputEnabled = active;
	}

	/** = setCommand(l, c): the select key command and its listener. */
	public final void selectItem(ItemListener l, Command c) {
		setCommand(l, c);
	}
}
