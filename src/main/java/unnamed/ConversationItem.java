/*
 * Renders one chat conversation as an MIDP CustomItem on a Form: a header, a tab bar listing the
 * open conversations, the transcript rows with sender prefixes, emoticons, link text and
 * attachment thumbnails, a scrollbar and a title badge that grows in from the right.
 * bindConversation attaches the transcript and registries, sizeChanged and showNotify fix the
 * geometry and start a refresh thread, and paint draws everything while holding the lock on the
 * transcript's entry vector. traverse turns key presses into scrolling or tab switches; after
 * either, attachToForm rebuilds the menu through updateCommands. The static form, selectedIndex
 * and visibleLineCount are shared by every instance, so attachToForm must have run before any
 * command method touches the form.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConversationItem
    extends CustomItem
    implements Runnable {

  public ChatTranscript chat;
  public HeaderView header;
  public AvatarLoader avatarLoader;
  public ResourceLoader resources;
  public Contact contact;
  public Hashtable imageCache;
  /**
   * Number of whole text rows that fit below contentTop, computed in updateLayout; it is the page
   * size passed to chat.scrollUp/scrollDown and the row budget in drawMessages.
   */
  public static int visibleLineCount = 0;
  /**
   * Pixel pitch of one transcript row; starts at fontHeight + 1 and is recomputed in
   * bindConversation from the contact's emoticon sheet rows.
   */
  public int lineHeight = 0;
  /**
   * First transcript line drawn, copied from chat.firstVisibleLine on each paint; bottomLine is
   * one past the last line drawn.
   */
  private int topLine = 0;
  private int bottomLine = 0;
  /**
   * Lines plus space items of the current transcript, recomputed by drawMessages; updateCommands
   * uses a local of the same name instead.
   */
  public int contentSize = 0;
  public int incomingColor;
  public int outgoingColor;
  public int systemColor;
  public ArrowBar tabBar;
  public int itemCount = 0;
  public ContactGroups contactRegistry;
  public ConversationStore chatList;
  public int arrowWidth;
  public boolean needsRedraw = false;
  public int thumbSize = 0;
  public boolean needsPaint = false;
  public boolean firstPaint = true;
  public boolean canRemove = true;
  public boolean canReply = true;
  public boolean canInvite;
  public int scrollBase = 0;
  /**
   * Index into chat.entries of the selected element, or -1 while the chat follows its tail, so no
   * entry is drawn as selected then.
   */
  public static int selectedIndex = 0;
  public AppContext2 appContext = null;
  private int headerHeight;
  public boolean isLandscape;
  /**
   * Set to 5000 / threadDelay whenever the view is (re)shown; with threadDelay 100 that gives 50.
   * paint only tests it for non-zero.
   */
  public int pollInterval = Integer.MAX_VALUE;
  /**
   * Pixels subtracted from contentTop and from the header position; every code path here resets it
   * to 0.
   */
  public int scrollOffset = 0;
  public int indicatorY = 0;
  /**
   * Milliseconds the refresh thread sleeps between checks; 100 while shown, 500 after reset. run
   * reads it on each pass, so a change takes effect at the next sleep.
   */
  private int threadDelay = 100;
  private Image avatarImage;
  private int contentTop;
  /**
   * Resolved once at class load, so fontHeight and every layout value derived from it follow this
   * font, not later changes to Resources.defaultFont.
   */
  public static Font font = Resources.defaultFont;
  public static int fontHeight = ConversationItem.font.getHeight();
  public int marginX = 0;
  public int itemWidth = 0;
  public int itemHeight = 0;
  public static Form form;
  /** The thread that periodically repaints the item */
  private Thread refreshThread;
  /** Frame counter for the title animation */
  private int titleFrame = 0;
  /**
   * Position in appContext.alertAccounts of the account whose title image the badge shows; wraps
   * to 0 in paint when it runs past the end.
   */
  private int titleIndex = 0;
  private int rightPadding = 0;
  /**
   * Tab of the conversation being handled in paint; replaced by tabBar.findTab results there.
   */
  public ChatEntry selectedItem = new ChatEntry(0, "", null);
  public int imageWidth = 0;
  /**
   * Badge clip box size; drawArrowButton grows both sides by one per paint until the width reaches
   * the image width, so the badge slides in.
   */
  public int arrowBoxWidth = 2;
  public int arrowBoxHeight = 2;
  public int imageY = 0;
  public int imageX = 0;
  public int arrowY = 0;
  /**
   * Field initializers run in textual order, so arrowBoxWidth (2) and rightPadding (0) are already
   * set here: arrowX starts at BaseCanvas.width - 2.
   */
  public int arrowX = BaseCanvas.width - arrowBoxWidth - rightPadding;
  public boolean isReadOnly = false;
  /**
   * Entry index range drawn by the last drawMessages, rangeEnd being one past the last drawn
   * entry; updateCommands offers selection commands only for an index inside it.
   */
  private int rangeStart;
  private int rangeEnd;
  /**
   * Header top used in landscape when there are no tabs.
   */
  public int scrollTop = fontHeight;
  /**
   * Scrollbar geometry in pixels, filled by computeScrollbar from totalScrollHeight, which
   * drawScrollbar sets first.
   */
  private int scrollbarTop = 0;
  private int scrollbarHeight = 0;
  private int totalScrollHeight = 0;
  private int visibleScrollHeight = 0;
  private int scrollY = 0;

  public ConversationItem(String title, int height) {
    // Remove the label from CustomItem
    super("");
    // Prepare core components
    marginX = AppContext2.getResources().getInt(233, 10);
    appContext = AppContext2.getInstance();
    header = HeaderView.getInstance();
    resources = AppContext2.getResources();
    avatarLoader = AvatarLoader.getInstance();
    tabBar = new ArrowBar();
    tabBar.setStyle(3);
    tabBar.setArrows(resources.loadImage("/leftarrow"), resources.loadImage("/rightarrow"));
    // Provisional pitch; bindConversation replaces it before any layout that divides by it.
    lineHeight = fontHeight + 1;
    Resources.titleFont.stringWidth("<");
    arrowWidth = font.stringWidth("<");
    // Attachment thumbnails are scaled to a square two font heights wide, e.g. 24x24 for a
    // 12-pixel font.
    thumbSize = fontHeight * 2; // size for attachment thumbnails
    // Set up avatar rendering
    indicatorY = resources.getInt(125, 10);
    // Width is the screen state minus the margin; getMin/PrefContentWidth report this value.
    itemWidth = Resources.getScreenState() - marginX;
    // A non-positive height leaves itemHeight at 0, so the item asks the Form for zero height
    // until setItemHeight is called.
    if (height > 0) {
      itemHeight = height;
    }
    // Static, so constructing a second item also clears the row count the first one computed.
    visibleLineCount = 0;
  }

  public final void setItemHeight(int newHeight) {
    // Row count and header position depend on itemHeight, so layout is recomputed at once.
    itemHeight = newHeight;
    updateLayout();
  }

  public final void refresh() {
    invalidate();
  }

  /*
   *Recalculates layout coordinates and scroll positions
   *after content changes or orientation shifts
   */
  private void updateLayout() {

    // Without tabs the tab bar reserves no height, so the header may sit at the very top.
    scrollBase = (tabBar.count < 1) ? 0 : tabBar.height;
    contentTop = header.rowHeight + (scrollOffset) + tabBar.height;
    visibleLineCount = itemHeight - contentTop + (scrollOffset) - 3;
    visibleLineCount /= lineHeight;
    // The header is moved only while the chat screen is the navigator's target, so layout changes
    // made off-screen leave it alone.
    if (appContext.navigator.currentTarget == appContext.chatScreen) {
      if (tabBar.count >= 1) {
        if (chatList.current != null) {
          header.setTop(scrollBase - scrollOffset);
        }
      } else if (!isLandscape) {
        header.setTop(0);
      } else {
        header.setTop(scrollTop);
      }
    }
    // Tab colours are reapplied on every layout so a theme change made elsewhere shows on the next
    // resize.
    tabBar.setColors(resources.getColor(179),
              resources.getColor(178));
  }

  /**
   * Must run before the first paint: paint, updateCommands and drawMessages all dereference chat,
   * contact, contactRegistry and chatList set here.
   */
  public final void bindConversation(ChatTranscript conversation,
                               ContactGroups conversationStore,
                               ConversationStore chatListStore,
                               Contact contact) {
    this.chat = conversation;
    this.contactRegistry = conversationStore;
    this.contact = contact;
    // new convo sticks to bottom
    this.chat.followTail = true;
    if (header != null) {
      header.hasNewIm = false;
    }
    this.chat.entries.size();
    this.chat.getAnchorY();
    // chatList must be set before refreshTabs, which reads its listChanged flag and conversation
    // keys.
    this.chatList = chatListStore;
    refreshTabs(conversation, true);
    avatarImage = avatarLoader.getThemeImage(contact).getImage();

    // Colors
    incomingColor = resources.getColor(195);
    outgoingColor = resources.getColor(196);
    // Flags
    canRemove = contact.maxEntries != 0 && contact.blocked;
    canReply = contact.showHeader;
    canInvite = contact.notify;
    CommandSet.inputCommand.setText(resources.getString(618));
    CommandSet.replyCommand.setText(appContext.getText(42, contact));

    // Example: fontHeight 12, getRows() 16, scrollPos 1 gives 16 - 2 + 1 = 15, then 16 after the
    // increment; when getRows() does not exceed 12 the pitch is 13.
    lineHeight = fontHeight;
    if (lineHeight < contact.getRows()) {
      lineHeight = (contact.getRows() - (contact.scrollPos * 2)) + 1;
    }
    lineHeight++;
    // updateLayout divides by lineHeight, so the pitch has to be final before this call.
    updateLayout();
    updateHeader();
    // Scroll to the end first, then put the saved draft for this chat back into the shared input
    // field.
    this.chat.resetScrollToEnd();
    // Restore drafted but unsent message
    String hint = this.chat.getHint();
    appContext.inputField.setString(hint);
  }

  /**
   * Resolves the header title and icon from the registry entry for chat.title, trying findContact
   * first and getContact as the fallback.
   */
  private void updateHeader() {

    ContactEntry broddyItem = null;
    Image broddyPhoto = null;
    String chatTitle = chat.title;
    broddyItem = (contactRegistry.findContact(chatTitle));
    if (broddyItem == null) {
      broddyItem = contactRegistry.getContact(chatTitle);
    }
    broddyPhoto = appContext.getStatusIcon(broddyItem, contact);
    // No entry gives text 21. Unless the contact's protocol is the single tag compared here, the
    // nickname wins when non-empty, else getDisplayName. For that tag a non-temporary entry with a
    // status message shows the message truncated to maxTextWidth instead.
    String displayName = (broddyItem != null) ?
        (!contact.protocol.equals("msn")
         ? ((broddyItem.nickname != null
             && broddyItem.nickname.length() > 0) ? broddyItem.nickname :
            broddyItem.getDisplayName(contact))
         : (broddyItem.isTemporary()
            || Utils.isNullOrEmpty(broddyItem.statusMessage)) ?
         ((broddyItem.nickname != null && broddyItem.nickname.length() > 0
           ? broddyItem.nickname :
           broddyItem.getDisplayName(contact))) :
         Utils.truncateWithEllipsis(broddyItem.statusMessage, font,
                                    AppContext2.maxTextWidth)) :
        appContext.getText(21, contact);
    displayName = ContactListScreen.displayNameOf(displayName);
    header.setTitle(displayName, contact);
    header.setIcon(broddyPhoto);
  }

  /**
   * Keeps chat.isFrozen equal to isLandscape, reflowing the history only when the flag actually
   * changes, so repeated calls cost nothing.
   */
  private void updateOnlineState() {
    if (isLandscape) {
      if (!chat.isFrozen) {
        chat.isFrozen = true;
        chat.reflowHistory();
      }
    } else {
      if (chat.isFrozen) {
        chat.isFrozen = false;
        chat.reflowHistory();
      }
    }
    chat.getAnchorY();
  }

  /**
   * Called by the Form on resize or rotation; lines are rewrapped for the new width by reloading
   * the current chat and every other tab's history.
   */
  public final void sizeChanged(int w, int h) {
    isLandscape = BaseCanvas.landscape;
    headerHeight = header.rowHeight;
    if (chat != null) {
      chat.reloadHistory();
    }
    resetTabStates();

    if (tabBar != null) {
      // scrollBase is updated only when tabs exist; without tabs it keeps its earlier value.
      if (tabBar.count < 1) {
        contentTop = headerHeight;
      } else {
        contentTop = headerHeight + tabBar.height;
        scrollBase = tabBar.height;
      }
    }

    scrollOffset = 0;

    if (header != null) {
      // Landscape puts the header at scrollTop without tabs and at scrollBase with them; portrait
      // puts it at 0 or below the tab bar.
      header.setTop(isLandscape ? (tabBar.count < 1 ? scrollTop :
                                       scrollBase) : (tabBar.count < 1 ? 0 :
        tabBar.height));
      header.relayout();
      tabBar.setSize(w, h);
    }
  }

  public final void paint(Graphics g, int w, int h) {

    // The whole paint holds the entry vector's lock, so it cannot interleave with other code that
    // synchronizes on the same vector.
    synchronized (chat.entries) {

      String contactUID = chat.title;
      ContactEntry broddyItem = appContext.contactStore.findContact(contactUID);

      if (broddyItem != null && this.contact.isProtocol("ovi") && broddyItem.hasAlert()) {
        appContext.notifyContact(broddyItem);
      }
      // Tabs are rebuilt only when the conversation list reports a change, not on every frame.
      if (tabBar == null || chatList.listChanged) {
        refreshTabs(chat, false);
      }
      chatList.deactivate(chat);
      if (chat != null) {
        // The current conversation's tab loses its highlight; the loop below sets it on tabs of
        // other conversations with highlighting enabled.
        selectedItem = tabBar.findTab(chat.title);
        if (selectedItem != null) {
          selectedItem.highlighted = false;
        }
      }

      boolean hasUnread = false;
      for (Enumeration keys = chatList.getConversationKeys();
           keys.hasMoreElements(); ) {
        String k = keys.nextElement().toString();
        ChatTranscript conv = chatList.getConversation(k);
        if (conv.highlightEnabled) {
          String title = conv.title;
          if (selectedItem != null) {
            selectedItem = tabBar.findTab(title);
            selectedItem.highlighted = true;
          }
          hasUnread = true;
        }
      }
      // The timing setup runs once, on the first paint with no highlighted conversation;
      // onContactUpdated can arm it again.
      if (firstPaint && !hasUnread) {
        firstPaint = false;
        threadDelay = 100;
        scrollOffset = 0;
        pollInterval = 5000 / threadDelay;
        updateScrollPosition();
      }
      selectedIndex = chat.followTail ? -1 : chat.getSelectedIndex();
      // Messages are drawn first so the tab bar and header below paint over the top rows.
      drawMessages(g);
      if (scrollOffset != scrollBase) {
        synchronized (tabBar) {
          if (tabBar.count >= 1) {
            tabBar.paint(g);
          }
        }
      }
      if (appContext.headerDirty) {
        updateHeader();
        appContext.headerDirty = false;
      }
      header.paint(g);
      if (appContext.settings.statusMode != 0) {
        header.paintStatus(g);
      } else if (chat.isEditing) {
        header.paintTyping(g);
      }
      // needsPaint, set by showNotify, refreshTabs and selectTab, forces one more tab bar paint
      // after the header; it is cleared here so later frames skip it.
      if (pollInterval != 0 && needsPaint) {
        synchronized (tabBar) {
          if (tabBar.count >= 1) {
            tabBar.paint(g);
          }
        }
        needsPaint = false;
      }

      Vector slideshow = appContext.alertAccounts;
      if (slideshow != null && slideshow.size() > 0) {
        // The badge cycles through the accounts with alerts: it shows one account for about 16
        // paints, then titleIndex advances and wraps to 0 past the end.
        if (titleIndex >= slideshow.size()) {
          titleIndex = 0;
        }
        Contact nextContact = (Contact) slideshow.elementAt(titleIndex);
        Image titleImage = resources.loadImage("/" + nextContact.protocol
                                            + "/title" + ("0") + ".png");
        drawArrowButton(titleImage, g);
        // When the badge reaches this item's own account, that account's alert is cleared.
        if (nextContact == contact) {
          appContext.clearAlert(contact);
        }
        if (titleFrame > 15) {
          titleFrame = 0;
          titleIndex++;
        }
        titleFrame++;
      }
    }
  }

  /**
   * Puts the badge back in its starting place; passing true also shrinks the box to 2x2 so the
   * slide-in animation starts over.
   */
  public final void resetArrows(boolean arrowsEnabled) {
    if (arrowsEnabled) {
      arrowBoxWidth = 2;
      arrowBoxHeight = 2;
    }
    imageWidth = 0;
    imageY = 0;
    imageX = 0;
    arrowY = 0;
    arrowX = BaseCanvas.width - arrowBoxWidth - rightPadding;
    arrowX -= marginX;
  }

  /**
   * The image and the clip box are both right-aligned at width minus padding minus margin.
   * Example: width 240, margin 10, image 30 wide gives imageX 200 while the box starts at x 228, 2
   * wide, and grows leftwards one pixel per call until it shows the whole image.
   */
  private void drawArrowButton(Image arrow, Graphics g) {

    arrow.getHeight();
    imageWidth = arrow.getWidth();
    imageY = 0;
    imageX = BaseCanvas.width - imageWidth - rightPadding;
    imageX -= marginX;

    arrowX = BaseCanvas.width - arrowBoxWidth - rightPadding;
    arrowX -= marginX;
    int arrowBoxX = arrowX;
    int arrowBoxY = arrowY;
    // Everything drawn before the clip is reset is confined to the box, which hides the part of
    // the image not yet revealed.
    g.setClip(arrowBoxX, arrowBoxY, arrowBoxWidth, arrowBoxHeight);
    g.setColor(16777215);
    g.fillRect(arrowBoxX, arrowBoxY, arrowBoxWidth,
               arrowBoxHeight);
    g.drawImage(arrow, imageX, imageY, Graphics.LEFT | Graphics.TOP);
    g.setColor(0);
    g.fillTriangle(arrowBoxX, arrowY, arrowBoxX, arrowBoxHeight,
                   arrowBoxX + arrowBoxWidth, arrowBoxHeight);
    g.setColor(resources.getColor(104));
    g.fillTriangle(arrowBoxX + 2, arrowY + 2, arrowBoxX + 2,
                   arrowBoxHeight - 2, arrowBoxX + arrowBoxWidth - 2,
                   arrowBoxHeight - 2);
    if (arrowBoxWidth < imageWidth) {
      arrowBoxWidth++;
      arrowBoxHeight++;
    }
    // The clip goes back to the whole item so later drawing in paint is not cut to the badge box.
    g.setClip(0, 0, itemWidth, itemHeight);
  }

  /**
   * Called when the Form shows the item: the header is reset, timing restored, header and tab bar
   * marked for repaint, and a refresh thread started if none is running.
   */
  public final void showNotify() {
    headerHeight = header.rowHeight;
    scrollBase = tabBar.height;
    header.reset();
    header.secondaryName = "";

    threadDelay = 100;
    scrollOffset = 0;

    // For the one protocol tag tested here, the header subtitle and status image come from the
    // registry entry for this chat, or are cleared when it is missing.
    if (contact.isProtocol("ovi")) {
      ContactEntry ovi = contactRegistry.findContact(chat.title);
      if (ovi != null) {
        header.subtitle = ovi.statusMessage;
        header.setStatusImage(ovi.image);
      } else {
        header.subtitle = null;
        header.setStatusImage(null);
      }
    }
    pollInterval = 5000 / threadDelay;

    // With no tabs the header stands alone at the top; otherwise the chat recomputes its scroll
    // offset to fit below the tabs.
    if (tabBar.count < 1) {
      header.setTop(0);
      header.setStandalone(true);
    } else {
      header.setStandalone(false);
      chat.computeScrollOffset();
    }

    selectedIndex = chat.getSelectedIndex();
    if (tabBar != null && AppContext2.unreadTab != 0) {
      tabBar.markUnread(AppContext2.unreadTab);
    }
    needsPaint = true;
    appContext.headerDirty = true;

    if (tabBar != null && chat.followTail) {
      tabBar.active = false;
    }

    // reset clears refreshThread, so the next showNotify starts a fresh thread instead of reusing
    // the stopped one.
    if (refreshThread == null) {
      refreshThread = new Thread(this);
      refreshThread.start();
    }
  }

  /**
   * Clearing refreshThread ends the running loop after its current sleep; pollInterval returns to
   * its idle value.
   */
  public final void reset() {
    pollInterval = Integer.MAX_VALUE;
    scrollOffset = 0;
    threadDelay = 500;
    refreshThread = null;
  }

  /**
   * Without a change or forceRebuild it only reselects the tab whose key matches the chat title,
   * ignoring case. Otherwise it rebuilds the tabs in the order chatList enumerates its keys,
   * labels each with the registry label or the raw key, selects the current chat's tab (index 0 if
   * none matches) and clears the list's changed flag.
   */
  private void refreshTabs(ChatTranscript currentChat, boolean forceRebuild) {

    if (tabBar != null && AppContext2.unreadTab != 0) {
      tabBar.markUnread(AppContext2.unreadTab);
    }
    tabBar.reset();
    tabBar.width = itemWidth;

    if (tabBar != null) {
      if (!chatList.listChanged && !forceRebuild) {
        // Compare tab entries with current chat entry
        if (currentChat != null) {
          for (int i = 0; i < tabBar.count; i++) {
            ChatEntry t = tabBar.getTab(i);
            String title = (String) t.key;
            if (Utils.equalsIgnoreCase(currentChat.title, title)) {
              tabBar.select((byte) i);
              break;
            }
          }
        }

      } else {
        // Rebuilding holds the tab bar's lock, the same one paint takes before drawing it, so a
        // half-built tab list is never painted.
        synchronized (tabBar) {
          tabBar.protocolIcons = (contact.isProtocol("aim") || contact.
                                                     isProtocol("icq")) ? true
              : false;
          tabBar.needsLayout = true;
          tabBar.removeAll();
          byte index = 0;
          byte anchorIndex = 0;
          Enumeration conversations = chatList.getConversationKeys();
          while (conversations.hasMoreElements()) {
            String key = (String) conversations.nextElement();
            ContactEntry e = contactRegistry.findContact(key);
            String displayName = e != null ? e.getLabel() : key;
            // Each tab keeps the conversation key separately from its label; selectTab and
            // resetTabStates look conversations up by that key.
            ChatEntry t = new ChatEntry(index, displayName, null);
            t.key = key;
            if (currentChat != null
                && Utils.equalsIgnoreCase(key,
                currentChat.title)) {
              anchorIndex = index;
            }
            tabBar.addTab(t);
            index++;
          }
          tabBar.select(anchorIndex);
        }
        chatList.clearChangedFlag();
      }
    }

    // Same placement rule as sizeChanged: with tabs, scrollBase in landscape or tabBar.height in
    // portrait; without tabs, scrollTop or 0.
    header.setTop(tabBar.count >= 1 ? (isLandscape ? scrollBase :
        tabBar.height)
              : (isLandscape ?
                 scrollTop : 0));

    pollInterval = 5000 / threadDelay;
    header.setStandalone(false);
    scrollOffset = 0;
    needsPaint = true;
  }

  /**
   * remove the old command and return a new one
   */
  private static MenuCommand replaceCommand(MenuCommand oldCmd, String text) {
    form.removeCommand(oldCmd);
    return new MenuCommand(text, Command.SCREEN, 10);
  }

  /**
   * Adds the primary command, or the secondary one if primary is null
   */
  public static void addCommand2(Command primary, Command secondary) {
    form.addCommand((primary == null ? secondary : primary));
  }

  /**
   * Same behaviour as addCommand2; MIDP ignores adding a command already on the form, so repeated
   * calls do not duplicate entries.
   */
  private static void addCommandFallback(Command primary,
                                        Command secondary) {
    form.addCommand((primary == null ? secondary : primary));
  }

  /**
   * Removes primary when it is set, else secondary; with both null nothing happens.
   */
  private static void removeCommandIfSet(Command primary,
                                        Command secondary) {
    if (primary == null) {
      if (secondary == null) {
        return;
      } else {
        form.removeCommand(secondary);
      }
    } else {
      form.removeCommand(primary);
    }

  }

  /**
   * Rebuilds the form's menu: commands that depend on state are removed first, then added back
   * according to the selected entry's type, read-only mode, the contact's flags and whether the
   * chat's title belongs to a registry group.
   */
  public final void updateCommands() {

    // Save conversation: the name form 1034 that AppContext2 offers as chatCommand after a send;
    // labelled before the form's commands change, as the form's menu takes the labels then.
    CommandSet.chatCommand.setLabel(resources.getString(670));
    removeCommandIfSet(null, CommandSet.directReplyCommand);
    removeCommandIfSet(null, CommandSet.replyCommand);
    removeCommandIfSet(null, CommandSet.addContactCommand);
    int contentSize = chat.entries.size();
    // The history command is removed only for an empty transcript with history enabled, and added
    // further down only for a non-empty one.
    if (contentSize <= 0 && AppContext2.getInstance().settings.historyEnabled) {
      removeCommandIfSet(null, CommandSet.historyCommand);
    }
    removeCommandIfSet(CommandSet.openLinkCommand, CommandSet.linkCommand);
    removeCommandIfSet(CommandSet.mailCommand, CommandSet.linkCommand);
    removeCommandIfSet(null, CommandSet.linkCommand);
    removeCommandIfSet(null, CommandSet.fileCommand);
    removeCommandIfSet(null, CommandSet.backCommand);

    if (chat.lineCount != 0) {

      selectedIndex = chat.getSelectedIndex();
      int selectedType = chat.getSelectedType();

      // Commands for a selected entry appear only when the chat is not following its tail and the
      // selection lies in the range the last paint drew, e.g. selection 12 with rangeStart 8 and
      // rangeEnd 20.
      if (!chat.followTail) {
        if (selectedType != 0
            && chat.getSelectedIndex() >= rangeStart
            && chat.getSelectedIndex() <= rangeEnd) {

          switch (selectedType) {

            case 4:
              CommandSet.linkCommand.setText(chat.getSelectedText());
              CommandSet.openLinkCommand.setLabel(resources.getString(498)); // Open
              addCommand2(CommandSet.openLinkCommand, CommandSet.linkCommand);
              break;

            case 16:
              CommandSet.linkCommand.setText(chat.getSelectedText());
              addCommand2(CommandSet.mailCommand, CommandSet.linkCommand);
              break;

            case 32:
              addCommand2(null, CommandSet.fileCommand);
              break;

            default:
              break;
          }
        }
      }
    }

    if (!isReadOnly) {
      form.addCommand(CommandSet.inputCommand);
      // Inviting needs both an enabled chat and the contact's notify flag captured in
      // bindConversation.
      if (chat.enabled && canInvite) {
        CommandSet.inviteCommand = replaceCommand(CommandSet.inviteCommand,
            appContext.getText(56,
                         contact));
        addCommand2(null, CommandSet.inviteCommand);
      }
    }

    if (contact.blocked && canRemove) {
      String contactUIN = chat.title;
      ContactEntry knownEntry = contactRegistry.findContact(contactUIN);
      if (knownEntry != null && !knownEntry.isTemporary()) {
        addCommand2(null, CommandSet.contactInfoCommand);
        addCommand2(null, CommandSet.contactEditCommand);
      } else {
        removeCommandIfSet(null, CommandSet.contactInfoCommand);
        removeCommandIfSet(null, CommandSet.contactEditCommand);
      }
    } else {
      removeCommandIfSet(null, CommandSet.contactInfoCommand);
      removeCommandIfSet(null, CommandSet.contactEditCommand);
    }

    if (!isReadOnly) {
      addCommand2(null, CommandSet.emoticonCommand);
      // Send a picture: from the gallery (list 1039) or the camera (view 1024).
      addCommand2(null, CommandSet.galleryCommand);
      addCommand2(null, CommandSet.cameraCommand);
    }
    if (contentSize > 0 && AppContext2.getInstance().settings.historyEnabled) {
      CommandSet.historyCommand.setLabel(resources.getString(507)); // Close (AppContext2 closes the chat on it)
      addCommand2(null, CommandSet.historyCommand);
    }

    if (canReply) {

      MenuCommand menuCommand2 = null;
      String contactID = contactRegistry.
                            getGroupName(chat.title);
      ContactEntry group = null;
      if (contactID != null) {
        group = contactRegistry.findEntry(contactID,
            chat.title);
      }

      // For the single protocol tag tested here, only direct reply is offered, and only when the
      // title belongs to no group.
      if (contact.isProtocol("yah")) {

        if (contactID == null) {
          CommandSet.directReplyCommand = replaceCommand(CommandSet.directReplyCommand,
              appContext
              .
              getText(62,
                contact));
          menuCommand2 = CommandSet.directReplyCommand;
          addCommand2(null, menuCommand2);
        }

      } else if (group != null && group.isBlocked()) {
        CommandSet.replyCommand = replaceCommand(CommandSet.replyCommand,
            appContext.getText(42,
                         contact));

        menuCommand2 = CommandSet.replyCommand;
        addCommand2(null, menuCommand2);
      } else {
        // Without a group entry, the plain contact entry decides: not blocked gives direct reply,
        // blocked or absent gives reply.
        if (group == null && chat != null) {
          // Fall back to the contact entry when there is no group entry
          group = contactRegistry.
                  getContact(chat.title);
        }
        if (group != null && !group.isBlocked()) {
          CommandSet.directReplyCommand = replaceCommand(CommandSet.directReplyCommand,
              appContext
              .
              getText(62,
                contact));
          menuCommand2 = CommandSet.directReplyCommand;
        } else {
          CommandSet.replyCommand = replaceCommand(CommandSet.replyCommand,
              appContext.getText(42,
                           contact));

          menuCommand2 = CommandSet.replyCommand;
        }
        addCommand2(null, menuCommand2);

      }

    }

    // A title that belongs to no group gets the add-contact command.
    if (contactRegistry.getGroupName(chat.title) == null) {

      CommandSet.addContactCommand = replaceCommand(CommandSet.addContactCommand,
          appContext.getText(63, contact));
      CommandSet.addContactCommand.setText(
          appContext.getText(63, contact));
      addCommand2(null, CommandSet.addContactCommand);
    }

    if (!isReadOnly) {
      CommandSet.backCommand = replaceCommand(CommandSet.backCommand,
          resources.getString(507)); // Close (AppContext2.handleOk)
    }
    // backCommand is normally set by the replacement above, so closeCommand is used only when
    // backCommand is null.
    if (contactRegistry.getGroupName(chat.title)
        != null) {
      addCommand2(CommandSet.backCommand, CommandSet.closeCommand);
    }

    if (!isReadOnly) {
      CommandSet.settingsCommand = replaceCommand(CommandSet.settingsCommand,
          appContext.getText(46, contact));
      // Show and hide are offered only when at least one account name exists.
      if (AppContext2.accountNames.length > 0) {
        CommandSet.showCommand.setText(resources.getString(521));
        addCommand2(null, CommandSet.showCommand);
        addCommand2(null, CommandSet.hideCommand);
      }
      addCommand2(null, Resources.optionsCommand);
    }
    if (!isReadOnly) {
      addCommand2(null, Resources.exitCommand);
    }

    if (chat.hasSelection) {
      addCommandFallback(null, CommandSet.copyCommand);
    } else {
      removeCommandIfSet(null, CommandSet.copyCommand);
    }

    if (chat.wasModified) {
      addCommandFallback(null, CommandSet.saveCommand);
    } else {
      removeCommandIfSet(null, CommandSet.saveCommand);
    }
  }

  /**
   * The form is stored in a static field, so every instance adds and removes commands on the last
   * form attached.
   */
  public final void attachToForm(Form form) {
    ConversationItem.form = form;
    updateCommands();
  }

  /**
   * Searches backwards from index for the nearest line that carries a sender marker
   */
  private static String findSenderAt(Vector items, int index) {
    // Walks back from index, inclusive, to the nearest entry with a sender tag. Example: tags
    // ["<", null, null] with index 2 return "<"; null comes back when no entry up to index has
    // one. index must be below items.size().
    if (items == null || items.isEmpty()) {
      return null;
    }
    for (int i = index; i >= 0; i--) {
      ChatLine line = (ChatLine) items.elementAt(i);
      if (line.tag != null) {
        return line.tag;
      }
    }
    return null;
  }

  /**
   * Draws the visible transcript rows from topLine to bottomLine, records the drawn entry range
   * for updateCommands and finishes with the scrollbar.
   */
  private void drawMessages(Graphics graphics) {

    itemCount = chat.lineCount;
    int spaceLines = chat.getItemCount();
    chat.getAnchorY();
    contentSize = itemCount + spaceLines;

    Vector lineBuffer = chat.entries;
    // A topLine past the content means the transcript shrank, so the chat recomputes its first
    // visible line before it is read.
    if (topLine >= contentSize) {
      chat.computeScrollOffset();
    }
    topLine = chat.firstVisibleLine;

    int yPos = (contentTop - (scrollOffset));
    graphics.setColor(16777215);

    // The background covers the whole item, then the clip starts at the first row so transcript
    // drawing cannot reach the header area.
    graphics.fillRect(0, 0, itemWidth, itemHeight);
    graphics.setClip(0, yPos, itemWidth, itemHeight
                     - yPos);
    graphics.setFont(font);

    // For the one protocol tag tested here, the avatar is loaded on the first paint that finds it
    // missing and drawn from the next paint on, anchored at its bottom-right beside the scrollbar.
    if (contact.protocol.equals("yah")) {
      if (avatarImage == null) {
        avatarImage = avatarLoader.getThemeImage(contact).getImage();
      } else if (avatarImage != null) {
        graphics.drawImage(avatarImage, itemWidth - BaseCanvas.scrollBarWidth - 2, indicatorY,
                           Graphics.RIGHT | Graphics.BOTTOM);
      }
    }

    int lPrefix = 2;
    lineBuffer.size();
    int limit = lineBuffer.size();
    int startIndex = 0;
    int vs = 0;
    int firstItem = selectedIndex;
    int lastItem = selectedIndex;

// Find index of first visible item by line number
    for (int i = 0; i < lineBuffer.size(); i++) {
      ChatLine line = (ChatLine) lineBuffer.elementAt(i);
      if (topLine == line.line) {
        startIndex = i;
        break;
      }
    }

// Is selected item visible? Extend the selection over linked items
    if (selectedIndex >= startIndex && selectedIndex < limit) {
// First linked item
      int fi = selectedIndex;
      while (fi >= startIndex) {
        ChatLine ci = (ChatLine) lineBuffer.elementAt(fi--);
        if (ci.prev == null) {
          break;
        }
        firstItem = fi;
      }
// Last linked item
      int li = selectedIndex;
      while (li < limit) {
        ChatLine cj = (ChatLine) lineBuffer.elementAt(li++);
        if (cj.next == null) {
          break;
        }
        lastItem = li;
      }
    }
    rangeStart = startIndex;
    int nstart = startIndex;
    boolean highlightLastSender = false;

    // One row beyond the page is drawn so a partly visible bottom row still appears, capped at
    // chat.lineCount.
    bottomLine = (topLine + visibleLineCount + 1)
                 < chat.lineCount
                 ? topLine + visibleLineCount + 1 : chat.lineCount;
// Find sender for the current section
    String fSender = findSenderAt(lineBuffer, startIndex);

    // One pass per display row; nstart moves forward through the entry vector across all rows,
    // since an entry belongs to exactly one line number.
    for (int i = topLine; i < bottomLine; i++) {

      ChatLine currMsg = (ChatLine) lineBuffer.elementAt(nstart);
      String senderChar = currMsg.tag;
      int prW = arrowWidth;
      graphics.setFont(font);
      // A tagged entry starts a new sender: "<" takes the incoming colour and the contact's
      // nickname, ">" the outgoing colour and chat.currentText. The prefix width vs then shifts
      // this row's items.
      if (senderChar != null) { // Draw nickname
        fSender = senderChar;
        if (senderChar.equals("<")) {
          graphics.setColor(incomingColor);
        } else if (senderChar.equals(">")) {
          graphics.setColor(outgoingColor);
        }
        String sender = "";
        if (senderChar.equals("<")) {
          sender = contact.getNickname();
        } else if (senderChar.equals(">")) {
          sender = chat.currentText;
        }
        sender = Utils.truncateText(sender, font, AppContext2.maxTextWidth,
                                    false);
        String line3 = sender.length() > 0 ? sender + ": " : "";
        vs = font.stringWidth(line3);
        // Vertical centring: >> binds looser than -, so the whole difference is halved. Example:
        // lineHeight 16, fontHeight 12, scrollPos 1 gives (16 - 12 - 1) >> 1 = 1.
        graphics.drawString(line3,
                            2,
                            (yPos
                             + (lineHeight - fontHeight - contact.scrollPos
                                >> 1)),
                            Graphics.TOP | Graphics.LEFT);
        lPrefix = 2 + vs;
        highlightLastSender = (nstart == selectedIndex ? true : false);
      }
      int lineOffset = lPrefix;
      // The prefix offset is taken for this row only; later rows of the same message start at x 2.
      lPrefix = 2;

      ChatLine nestedInner;
      // draw all items that belong to this line
      while ((nestedInner = (ChatLine) lineBuffer.elementAt(nstart)).line == i) {
        if (fSender.equals("<")) {
          graphics.setColor(incomingColor);
        } else if (fSender.equals(">")) {
          graphics.setColor(outgoingColor);
        } else if (fSender.equals("/")) {
          graphics.setColor(systemColor);
        }

        graphics.setFont(font);
        switch (nestedInner.type) {
          case 1: {
            String text = nestedInner.text;
            // One trailing carriage return or line feed is dropped before the text is trimmed and
            // drawn.
            boolean isTail = text.length() > 0
                             && (text.charAt(text.length() - 1) == '\r'
                                 || text.charAt(text.length() - 1) == '\n');
            String content = (isTail)
                             ? text.substring(0, text.length() - 1)
                             : text.substring(0, text.length());
            graphics.drawString(content.trim(),
                                nestedInner.x + lineOffset,
                                yPos + (
                lineHeight - fontHeight - contact.scrollPos
                >> 1),
                                Graphics.TOP | Graphics.LEFT);
            break;
          }

          case 2: {
            // The emoticon sheet is a grid of getColumns() by getRows() cells. Example: a 160x64
            // sheet with 10 columns and 4 rows has 16x16 cells, so index 23 sits at cellX 48,
            // cellY 32.
            int cellWidth = contact.smileyScreenImage.getWidth() / contact.getColumns();
            int cellHeight = contact.smileyScreenImage.getHeight() / contact.getRows();
            int cellX = nestedInner.emoticonIndex % contact.getColumns() * cellWidth;
            int cellY = nestedInner.emoticonIndex / contact.getColumns() * cellHeight;
            // For the one protocol tag tested here, the last emoticon code draws a separate image
            // instead of a sheet cell.
            if (contact.isProtocol("mys")
                && nestedInner.emoticonIndex == CommandSet.emoticonCodes.length - 1) {
              Image customeEmotion = appContext
                  .imageLoader.loadImage(
                   "/" + contact.protocol +
                   "/customEmo");
              customeEmotion.getWidth();
              customeEmotion.getHeight();
              graphics
                  .drawImage(customeEmotion, nestedInner.x +
                             lineOffset - contact.scrollPos,
                             yPos - contact.scrollPos,
                             Graphics.TOP | Graphics.LEFT);
              break;
            }
            // The clip exposes one cell, and the sheet is drawn shifted by the cell's offset so
            // only that cell shows.
            graphics.clipRect(nestedInner.x + lineOffset, yPos, cellWidth -
                              contact.scrollPos,
                              cellHeight - contact.scrollPos);
            graphics.drawImage(contact.smileyScreenImage, nestedInner.x + lineOffset -
                               cellX - contact.scrollPos,
                               yPos - cellY - contact.scrollPos,
                               Graphics.TOP | Graphics.LEFT);
            // The clip is restored to the content area from contentTop, not yPos, for the rest of
            // the row.
            graphics.setClip(0, contentTop, itemWidth, itemHeight
                             - contentTop);
            break;
          }

          case 32: {
            ImageAttachment item;
            Image icon;
            if ((item = chat.findItem(nestedInner.text)) != null
                && (icon = getAttachmentIcon(item)) != null) {
              // A thumbnail that loads takes an extra row: yPos moves here and again at the end of
              // the row. The selected attachment gets an outline 2 pixels outside the icon.
              graphics.drawImage(icon, 2 + 2 * prW + vs,
                                 yPos,
                                 Graphics.LEFT | Graphics.TOP);
              if (nstart == selectedIndex) {
                graphics.setColor(0);
                graphics.drawRect(2 + vs
                                  + 2 * prW - 2,
                                  yPos
                                  - 2,
                                  icon.getWidth()
                                  + 3,
                                  icon.getHeight()
                                  + 3);
              }
              yPos += lineHeight;
            }
            break;
          }

          default:
            // Types whose bits all lie within 0x1c (4, 8, 16) are drawn as link text in the link
            // font; other unknown types draw nothing.
            if ((nestedInner.type & 0x1c) == nestedInner.type) {
              graphics.setFont(Resources.linkFont);
              // Outside the selection and its linked range, types 4 and 8 take a colour that
              // depends on whether the row's sender entry is the selected one, and type 16 takes
              // 0; selected or linked entries take one fixed highlight colour.
              if (nstart != selectedIndex
                  && (nstart < firstItem || nstart > lastItem)) {
                switch (nestedInner.type) {
                  case 4:
                  case 8:
                    graphics
                        .setColor(((highlightLastSender)
                                   ? 0
                                   : 156));
                    break;

                  case 16:
                    graphics.setColor(0);
                    break;

                  default:
                    break;
                }
              } else {
                graphics.setColor(16763955);
              }

              graphics.drawString(nestedInner.text, nestedInner.x
                                  + lineOffset,
                                  yPos + (lineHeight - fontHeight
                  - contact.scrollPos >> 1),
                                  Graphics.TOP | Graphics.LEFT);
              graphics.setFont(font);
            }
            break;
        }

        if (++nstart == limit) {
          break;
        }
      }
      yPos += lineHeight;
    }
    // One past the last entry drawn, or the vector size when drawing reached the end.
    rangeEnd = nstart;
    graphics.setClip(0, 0, itemWidth, itemHeight);
    graphics.setColor(16777215);
    drawScrollbar(graphics);
  }

  /**
   * Moves the chat back one page of visibleLineCount rows, then rebuilds the menu for the new
   * selection.
   */
  private void scrollUp() {
    if (chat.getEntryCount() == 0) {
      return;
    }
    chat.scrollUp(visibleLineCount);
    selectedIndex = chat.getSelectedIndex();
    attachToForm(form);
  }

  /**
   * An empty chat, or a scroll that reaches the bottom, switches back to following the tail.
   */
  private void scrollDown() {
    if (chat.getEntryCount() == 0) {
      chat.followTail = true;
      return;
    }
    chat.scrollDown(visibleLineCount);
    selectedIndex = chat.getSelectedIndex();
    if (chat.atBottom) {
      chat.followTail = true;
    }
    attachToForm(form);
  }

  public final void run() {
    ContactEntry broddy = null;
    // The loop ends once App.stopped turns true or another thread replaces refreshThread.
    // reset() sets it to null, which stops this thread.
    while (!App.stopped && refreshThread == Thread.currentThread()) {

      // Repaints happen only while an alert account is listed or the chat's contact entry is
      // animated; otherwise the loop only sleeps.
      broddy = contactRegistry.findContact(chat.title);
      Vector slideshow = appContext.alertAccounts;
      if (chat != null && ((slideshow != null && slideshow.size() > 0) || (
          broddy != null && broddy.animated))) {
        repaint();
      }
      try {
        Thread.sleep(threadDelay);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Type 1 uses the attachment's own bytes cached under its name; types 2 and 3 load a fixed
   * resource icon cached under its path; any other type gets null and nothing is drawn.
   */
  private Image getAttachmentIcon(ImageAttachment item) {
    Image image = null;
    String key;
    byte[] thumb;
    switch (item.type) {
      case 1:
        key = item.name;
        thumb = item.imageData;
        break;
      case 2:
        key = "/misc/audioicon";
        thumb = resources.loadBytes(key);
        break;
      case 3:
        key = "/misc/videoicon";
        thumb = resources.loadBytes(key);
        break;
      default:
        return image;
    }
    image = decodeCachedImage(key, thumb);
    return image;
  }

  /**
   * The table is created lazily, and selectTab drops it so another chat's names never hit stale
   * entries. A decode or scale failure is swallowed: null comes back, nothing is cached and the
   * next paint tries again.
   */
  private Image decodeCachedImage(String key, byte[] thumb) {
    Image back = null;
    if (imageCache == null) {
      imageCache = new Hashtable(3);
    } else {
      back = ((Image) imageCache.get(key));
    }
    if (back == null) {
      try {
        back = Image.createImage(thumb, 0, thumb.length);
        // Scaled to thumbSize on both sides, so the drawn rows and the selection outline match
        // that size.
        back = Utils.scaleImage(back, thumbSize, thumbSize);
        imageCache.put(key, back);
      } catch (Exception e) {
      }
    }
    return back;
  }

  /**
   * Switching needs at least two tabs; the draft is saved first so the input text stays with the
   * chat it was typed in.
   */
  private void pageUp() {
    if (tabBar.count > 1) {
      saveDraft();
      tabBar.selectPrevious();
      selectTab();
    }
  }

  private void pageDown() {
    if (tabBar.count > 1) {
      saveDraft();
      tabBar.selectNext();
      selectTab();
    }
  }

// Reloads the history of every tab except the current one
  private void resetTabStates() {
    // Every tab key is assumed to name a conversation in chatList; the current chat is skipped
    // because sizeChanged reloads it separately.
    for (int row = 0; row < tabBar.count; row++) {
      ChatEntry t = tabBar.getTab(row);
      String uin = (String) t.key;
      ChatTranscript c = chatList.getConversation(uin);
      if (c != chat) {
        c.reloadHistory();
      }
    }
  }

  /**
   * Makes the selected tab's conversation current and restores its selection, first line and
   * draft. It stamps the contact's timestamp and flags the conversation list for saving, then
   * reflows for the orientation and rebuilds the menu.
   */
  private void selectTab() {

    String chatUID = (String) tabBar.getSelected().key;
    chat = chatList.getConversation(chatUID);
    imageCache = null;

    if (contact.isProtocol("ovi")) {
      ContactEntry ovi = contactRegistry.findContact(chatUID);
      if (ovi == null) {
        header.subtitle = null;
        header.setStatusImage(null);
      } else {
        header.subtitle = ovi.statusMessage;
        header.setStatusImage(ovi.image);
      }
    }
    selectedIndex = chat.getSelectedIndex();
    topLine = chat.firstVisibleLine;
    chatList.current = chat;
    pollInterval = 5000 / threadDelay;
    header.setStandalone(tabBar.count < 1 ? true : false);
    scrollOffset = 0;
    needsPaint = true;
    needsPaint = true;
    appContext.headerDirty = true;

    ContactEntry c;
    (c = contactRegistry.getContact(chatUID)).timestamp = System
        .currentTimeMillis();
    chatList.needsSave = true;
    // The newly selected chat starts with tail following off, so left and right keep switching
    // tabs.
    chat.followTail = false;
    appContext.inputField.setString(chat.getHint());

    updateOnlineState();
    attachToForm(form);
  }

  public final void onContactUpdated(ChatTranscript transcript) {
    ContactEntry updateme = appContext.contactStore.findContact(transcript.title);
    // Only a background conversation with a known contact, while tabs exist, re-arms the
    // first-paint setup and a tab bar repaint.
    if (this.chat != transcript && updateme != null && tabBar.count > 0) {
      firstPaint = true;
      needsPaint = true;
      scrollOffset = 0;
      updateScrollPosition();
    }
  }

  /**
   * Same header placement as showNotify: standalone at scrollTop or 0 without tabs; with tabs at
   * scrollBase - scrollOffset, and unchanged when no conversation is current.
   */
  private void updateScrollPosition() {
    if (tabBar.count < 1) {
      header.setTop(isLandscape ? scrollTop : 0);
      header.setStandalone(true);
    } else {
      header.setStandalone(false);
      if (tabBar.count >= 1 && chatList.current != null) {
        header.setTop(scrollBase - scrollOffset);
      } else {
        return;
      }
    }
  }

  /**
   * The item asks for the same fixed size whatever width the Form offers; height is 0 until a
   * positive height is given.
   */
  public final int getMinContentWidth() {
    return itemWidth;
  }

  public final int getMinContentHeight() {
    return itemHeight;
  }

  public final int getPrefContentWidth(int aVoid) {
    return itemWidth;
  }

  public final int getPrefContentHeight(int aVoid) {
    return itemHeight;
  }

  public final void requestRepaint() {
    repaint();
  }

  /**
   * Handles directional traversal: up and down scroll the transcript,
   * left and right switch between tabs.
   */
  public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect) {
    boolean atBottom = true;
    int pageHeight = chat.entries.size();
    switch (dir) {
      case Canvas.UP:
        if (chat.followTail) {
          if (pageHeight > 0) {
            chat.cursorIndex = pageHeight - 1;
            chat.scroll(-1);
          }
          chat.followTail = false;
          attachToForm(form);
        } else {
          if (pageHeight > 0) {
            scrollUp();
          }
        }
        break;
      case Canvas.LEFT:
        if (!chat.followTail) {
          pageDown();
        }
        break;
      case Canvas.RIGHT:
        if (!chat.followTail) {
          pageUp();
        }
        break;
      case Canvas.DOWN:
        if (pageHeight > 0) {
          scrollDown();
        } else {
          chat.followTail = true;
        }
        if (chat.followTail) {
          atBottom = false;
        }
        break;
      default:
        break;
    }

    // The whole item is reported as the visible rectangle, so the Form does not scroll inside it.
    visRect[0] = 0;
    visRect[1] = 0;
    visRect[2] = itemWidth;
    visRect[3] = itemHeight;

    // The tab bar is active only while the user browses older lines.
    tabBar.active = chat.followTail ? false : true;

    tabBar.update(false, false);
    Utils.markKeyTime();
    repaint();
    return atBottom;
  }

  /**
   * Example: itemHeight 200, contentTop 36, visibleLineCount 11, totalScrollHeight 40, topLine 10,
   * no space entries: track 164 pixels, thumb 164 * 11 / 40 = 45, thumb offset 10 * 164 / 40 = 41.
   */
  private void computeScrollbar() {
    scrollbarTop = ((tabBar != null && tabBar.count >= 1) ? contentTop
                    - (scrollOffset) : contentTop) + 1;
    scrollbarHeight = itemHeight - contentTop;
    visibleScrollHeight = scrollbarHeight * visibleLineCount
                          / totalScrollHeight;
    int spaceOffset = chat.countSpaceEntries();
    scrollY = ((topLine + spaceOffset) * scrollbarHeight / totalScrollHeight);
  }

  private void drawScrollbar(Graphics g) {
    // Total height counts each line plus half the space items, so two space items weigh as one
    // row.
    totalScrollHeight = chat.lineCount;

    int spaceLines = chat.getItemCount();
    totalScrollHeight += spaceLines / 2;

    // The bar is drawn only when the content exceeds the visible rows, which also keeps the
    // divisor in computeScrollbar above visibleLineCount.
    if (totalScrollHeight > visibleLineCount) {
      computeScrollbar();
      int scrollX = itemWidth - BaseCanvas.scrollBarWidth - 2;
      g.setColor(resources.getColor(226));
      g.fillRect(scrollX, scrollbarTop, BaseCanvas.scrollBarWidth, scrollbarHeight);
      g.setColor(resources.getColor(227));
      g.fillRect(scrollX, scrollbarTop + scrollY, BaseCanvas.scrollBarWidth,
                 visibleScrollHeight);
      g.setColor(resources.getColor(228));
      g.fillRect(scrollX, scrollbarTop, 1, scrollbarHeight);
      g.fillRect(itemWidth - 1 - 2, scrollbarTop, 1, scrollbarHeight);
    }
  }

  /**
   * Copies the shared input field's text into the chat's hint; bindConversation and selectTab put
   * it back through getHint.
   */
  private void saveDraft() {
    if (chat != null) {
      // Save the chat draft
      String hint = appContext.inputField.getString();
      chat.hint = hint;
    }
  }

  // More of the controller's (AppContext2's) calls on the chat view.

  /** The application is paused: the refresh thread stops (reset). */
  public final void suspend() {
    reset();
  }

  /** Another account has new messages: the header shows its new-IM marker. */
  public final void setTipVisible(boolean visible) {
    header.hasNewIm = visible;
    // The repaint shows the marker change at once, without waiting for the refresh thread.
    requestRepaint();
  }

  /** = addCommand2(primary, secondary): primary, or secondary when primary is null, goes on the form. */
  public static void dispatchCommand(Command primary, Command secondary) {
    addCommand2(primary, secondary);
  }
}
