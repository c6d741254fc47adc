/*
 * Lays out and paints one header row for a single account. At the left it shows a status icon and
 * a new-message marker. In the middle it centres the name, with an optional secondary name or
 * subtitle line. At the right it shows an avatar, a typing animation or a two-frame activity
 * indicator, all over a separator line. setContact loads the account's images and calls layout(),
 * which turns font and image sizes into cached positions that paint and paintActivity only read,
 * so layout must run again after topY, the icons, the avatar or the screen width change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeaderView
{
  /**
   * Created by the first getInstance call and reused for every account shown.
   */
  private static HeaderView instance = null;
  /**
   * Fallback text for the name when displayName is null; paint turns a null or empty value into an
   * empty string.
   */
  private String contactName;
  /**
   * Shown after " - " only while displayName is null.
   */
  public String secondaryName;
  private String displayName;
  private int nameColor;
  
  /**
   * The tallest of the font, the first activity frame and, for an ovi avatar, the avatar, plus 4
   * pixels; set by layout().
   */
  public int rowHeight = 0;
  /**
   * Left edge of the right-hand icon area, rowWidth minus iconWidth; the name text stops 4 pixels
   * before it.
   */
  private int avatarX = 0;
  private Font font;
  /**
   * 0xFFFFFF (white) until loadColors replaces it from resource key 188.
   */
  private int fillColor = 16777215;
  private int defaultNameColor = 0;
  private int separatorColor = 0;
  /**
   * The bottom line is drawn this many pixels above the row's lower edge.
   */
  private int separatorWidth = 1;
  /**
   * Two frames per protocol: index 0 is nw_activity2 and index 1 is nw_activity1; layout measures
   * index 0.
   */
  private Vector activityIcons;
  private int activityFrame = 0;
  private int frameCounter = 0;
  /**
   * While false, paintActivity draws frame 0 on every call.
   */
  private boolean animating = true;
  private int iconWidth = 0;
  private int iconY = 0;
  private int textY = 0;
  /**
   * Absolute y of the row's top; iconY and textY include it, so changing it needs layout(), which
   * setTopY runs.
   */
  public int topY = 0;
  private int textRight = 0;
  
  private Image blinkImage;
  private Image leftIcon;
  private Contact contact;
  private int rowWidth = 0;
  /**
   * Built only in setLeftIcon; paint calls it without a null check, so setLeftIcon (a null icon is
   * allowed) must run before the first paint.
   */
  private BorderPanel selectionPainter;
  
  /**
   * Takes the row width from the first layout that has a non-empty icon list and keeps that value
   * afterwards.
   */
  private int initialRight;
  private Image newImMarker = null;
  public boolean hasNewIm = false;
  /**
   * Read from resource key 233; layout takes it off the row width while the chat screen is the
   * navigator's current target.
   */
  public int iconSpacing;
  private Image avatarImage = null;
  private int avatarHeight = 0;
  private int avatarWidth = 0;
  public String subtitle = null;
  
  /**
   * Which square tile of the tip-icon strip paint shows next; it advances once per paint and wraps
   * to 0.
   */
  private int tileIndex = 0;
  /** Set by the contact list before paint: whether the account has a status to show. */
  public boolean showStatus = false;
  /** True while the header stands alone (no tab bar above it in the chat view). */
  private boolean standalone = true;
  /** True once the header has slid fully into view. */
  private boolean expanded = false;
  private int status = 0;

  private HeaderView()
  {
    this.activityIcons = new Vector(2);
    this.leftIcon = null;
    loadColors();
    this.iconSpacing = App.resources.getInt(233, 10);
  }

  public final void setLeftIcon(Image paramImage)
  {
    this.leftIcon = paramImage;
    // A new painter is built on each call, with its two colours looked up under the keys SBLC and
    // SBDC.
    this.selectionPainter = new BorderPanel(App.resources.getHexByKey("SBLC"), App.resources.getHexByKey("SBDC"), 0, false, false);
    int i = 0;
    if (this.leftIcon != null) {
      i = this.leftIcon.getHeight();
    }
    // Only the vertical icon position is recomputed: topY 0, rowHeight 24 and a 16-pixel icon give
    // iconY 4, and a null icon is centred as height 0.
    this.iconY = (this.topY + (this.rowHeight - i) / 2);
  }

  public final void setContact(Contact contact)
  {
    this.contact = contact;
    ResourceLoader resourceStore = App.resources;
    String path = "/" + contact.protocol;
    // Cleared first so the frames of the previously shown account are replaced rather than
    // appended to.
    this.activityIcons.removeAllElements();
    this.activityIcons.addElement(
      resourceStore.getImage(path + "/nw_activity2"));
    this.activityIcons.addElement(
      resourceStore.getImage(path + "/nw_activity1"));
    // The avatar template is loaded only for an ovi account that has one and only while no avatar
    // image is held, so an image set by setAvatar survives a later setContact.
    if ((this.contact.isProtocol("ovi")) && (this.avatarImage == null) && 
      (this.contact.hasAvatar)) {
      this.avatarImage = resourceStore.getImage(path + "/avatar");
      this.avatarHeight = this.avatarImage.getHeight();
      this.avatarWidth = this.avatarImage.getWidth();
    }
    this.displayName = this.contact.displayName;
    // Measures with the new icons before the new-message marker is loaded; layout does not use the
    // marker.
    layout();
    this.newImMarker = resourceStore.getImage(path + "/status_newim");
    // A newly shown account starts without the new-message marker.
    this.hasNewIm = false;
  }

  public final void onFocus(boolean paramBoolean)
  {
    if (paramBoolean) {
      App.resources.getInt(57, 10);
    }
  }

  public final void layout()
  {
    // Before any setContact the icon list is empty, so every cached position keeps its last value,
    // which is 0 at first.
    if (this.activityIcons.isEmpty()) {
      return;
    }
    this.iconWidth = ((Image)this.activityIcons.elementAt(0)).getWidth();
    this.rowWidth = BaseCanvas.getScreenWidth();
    AppContext2 controller;
    // The row is narrower by iconSpacing only while the chat screen is the navigator's current
    // target; otherwise it takes the full screen width.
    if ((controller = AppContext2.getInstance()).navigator.currentTarget == controller.chatScreen) {
      this.rowWidth = (BaseCanvas.screenWidth - this.iconSpacing);
    }
    this.avatarX = (this.rowWidth - this.iconWidth);
    this.font = BaseCanvas.defaultFont;
    int fontHeight = this.font.getHeight();
    int height = ((Image)this.activityIcons.elementAt(0)).getHeight();
    this.rowHeight = (fontHeight > height ? fontHeight : height);
    // Grows the row and the icon area to fit the avatar only while avatars are not hidden; an ovi
    // contact flagged with an avatar but holding no image gets zero avatar sizes.
    if ((this.contact.isProtocol("ovi")) && (this.contact.hasAvatar) && (!AppContext2.avatarsHidden)) {
      if (this.avatarImage != null) {
        this.rowHeight = (this.rowHeight > this.avatarHeight ? this.rowHeight : this.avatarHeight);
        this.iconWidth = (this.iconWidth > this.avatarWidth ? this.iconWidth : this.avatarWidth);
        this.avatarX = (this.rowWidth - this.iconWidth);
      } else {
        this.avatarHeight = 0;
        this.avatarWidth = 0;
      }
    }
    // Adds 4 pixels of padding, shared around the centred contents.
    this.rowHeight += 4;
    int leftIconHeight = 0;
    if (this.leftIcon != null) {
      leftIconHeight = this.leftIcon.getHeight();
    }
    // Both positions centre their item in the row: rowHeight 24 and font height 16 give textY =
    // topY + 4.
    this.iconY = (this.topY + (this.rowHeight - leftIconHeight) / 2);
    this.textY = (this.topY + (this.rowHeight - fontHeight) / 2);
    int topHeightDiff = this.textY - this.topY;
    int bottomHeightDiff = this.rowHeight - (this.textY + fontHeight);
    // Moves the text down by half of any surplus gap below it; with topY 0, rowHeight 25 and font
    // height 16 the gaps are 4 above and 5 below, and (5 - 4) >> 1 gives 0.
    topHeightDiff = topHeightDiff >= bottomHeightDiff ? 0 : (bottomHeightDiff - topHeightDiff >> 1);
    this.textY += topHeightDiff;
    this.textRight = (this.avatarX - 4);
    if (this.initialRight == 0)
      this.initialRight = this.rowWidth;
  }

  private void loadColors()
  {
    this.fillColor = App.resources.getInt(188, 16);
    this.defaultNameColor = App.resources.getInt(191, 16);
    this.nameColor = this.defaultNameColor;
    App.resources.getInt(189, 16);
    App.resources.getInt(190, 16);
  }

  public static HeaderView getInstance()
  {
    if (instance == null) {
      instance = new HeaderView();
    }
    return instance;
  }

  public final void setTopY(int paramInt)
  {
    this.topY = paramInt;
    // iconY and textY are absolute, so they must be recomputed for the new top.
    layout();
  }

  public final void setDisplayName(String s, Contact account)
  {
    // The shown text changes only for the account on screen, but the account's own displayName is
    // updated for any account once some contact is shown, so a later setContact picks up the new
    // name.
    if (account == this.contact) {
      this.displayName = s;
    }
    if (this.contact != null)
      account.displayName = s;
  }

  public final void setContactName(String name, Contact account)
  {
    // Names for other accounts are dropped, not kept for later.
    if (this.contact == account)
      this.contactName = name;
  }

  public final void paint(Graphics graphics)
  {
    // Nothing is drawn once App.stopped is true.
    if (App.stopped)
      return;
    // A white background is drawn first, then the selection painter draws over it.
    graphics.setColor(16777215);
    graphics.fillRect(0, this.topY, this.rowWidth, this.rowHeight);
    /*
     * Paint the highlighted rectangle behind the contact name
     */
    graphics.setColor(this.fillColor);
    this.selectionPainter.paint(0, this.topY, this.rowWidth, this.rowHeight, graphics);
    graphics.setFont(BaseCanvas.defaultFont);
    int leftOffset = 2;
    if (this.leftIcon != null) {
      // Anchor 20 is TOP|LEFT; leftOffset then moves past the icon with no gap, and past the
      // marker with a 2-pixel gap.
      graphics.drawImage(this.leftIcon, 2, this.iconY, 20);
      leftOffset += leftIcon.getWidth() + 0;
    }
    if (this.hasNewIm) {
      graphics.drawImage(this.newImMarker, leftOffset, this.iconY, 20);
      leftOffset += this.newImMarker.getWidth() + 2;
    }
    if (Utils.isEmpty(this.contactName)) {
      this.contactName = "";
    }
    String matchingRightText = null;
    graphics.setColor(this.nameColor);
    graphics.setFont(this.font);
    // displayName wins over contactName whenever it is set.
    String name = this.displayName == null ? this.contactName : this.displayName;
    // Despite its name this holds the width left for the name: textRight minus the space taken by
    // the left icons.
    int contactNameAreaRight = this.textRight - leftOffset;
    // The text is drawn centred on this x (anchor 17 is TOP|HCENTER): with textRight 200 and
    // leftOffset 18 the width is 182 and x is 18 + 91 + 2 = 111.
    int contactNameAreaX = leftOffset + contactNameAreaRight / 2 + 2;
    if ((!Utils.isEmpty(this.secondaryName))
      && (this.displayName == null)) {
      // AIM and ICQ fit "name - secondary" as one string, ending it in "..." when it is too wide.
      if ((this.contact.isProtocol("aim")) || (this.contact.isProtocol("icq"))) {
        matchingRightText = Utils.fitWithSuffix(this.font, name + " - " + this.secondaryName, contactNameAreaRight, "...");
      } else if ((this.contact.isProtocol("ovi")) && (AppContext2.showStatusLine)) {
        matchingRightText = Utils.truncateWithEllipsis(name, this.font, contactNameAreaRight);
      } else {
        // Any other protocol gives each part half the width, with leftOffset reused as that half:
        // for width 182, the name and " - secondary" are each cut to 91 pixels.
        leftOffset = contactNameAreaRight / 2;
        matchingRightText = Utils.truncateWithEllipsis(name, this.font, leftOffset) + 
          Utils.truncateWithEllipsis(" - " + this.secondaryName, this.font, leftOffset);
      }
    } else if ((this.contact.isProtocol("aim")) || (this.contact.isProtocol("icq"))) {
      matchingRightText = Utils.fitWithSuffix(this.font, name, contactNameAreaRight, "...");
    } else {
      matchingRightText = Utils.truncateWithEllipsis(name, this.font, contactNameAreaRight);
    }
    Object subtitleText = null;
    if ((this.contact.isProtocol("ovi")) && (AppContext2.showStatusLine)) {
      subtitleText = null;
      if ((this.subtitle != null) && (this.subtitle.length() > 0)){	
    	subtitleText = Utils.truncateWithEllipsis(this.subtitle, this.font, contactNameAreaRight);
        leftOffset = this.font.getHeight();
        // The two lines are centred as a block: rowHeight 40 and font height 16 give (40 - 32 - 2)
        // >> 1 = 3, so the name sits at topY + 3 and the subtitle at topY + 20. This overwrites
        // textY until the next layout().
        this.textY = (this.topY + (this.rowHeight - (leftOffset << 1) - 2 >> 1));
        graphics.drawString((String)subtitleText, contactNameAreaX, this.textY + 1 + leftOffset, 17);
      }
    }
    graphics.drawString(matchingRightText, contactNameAreaX, this.textY, 17);
    if ((this.contact.isProtocol("ovi")) && (this.avatarImage != null) && 
      (this.contact.hasAvatar)) {
      graphics.setColor(this.fillColor);
      // Clears the right-hand area in fillColor before the avatar or a typing frame is drawn over
      // it.
      graphics.fillRect(this.rowWidth - this.iconWidth - 2, this.topY, this.avatarX, this.rowHeight);
      ChatTranscript activeConversation = AppContext2.getInstance().chatView.chat;
      Object chatContact = null;
      if (activeConversation != null) {
        // The open chat's title is looked up in this account's message list to find the chat
        // partner's entry.
        ContactGroups contactList = this.contact.getMessageList(false);
        chatContact = contactList.findContact(activeConversation.title);
      }
      if ((chatContact != null)
        && (((ContactEntry)chatContact).typing))
      {
        // the tip icon is a horizontal strip of square frames
        Image image = App.resources
          .getImageOrLoad("/" + this.contact.protocol + "/tipicon", false);
        // The strip is made of square tiles side by side, so a 64 by 16 image holds 4 frames.
        int frameCount = image.getWidth() / image.getHeight();
        int iconHeight = image.getHeight();
        int tileWidth = image.getHeight();
        // The clip shows one tile at the right edge, and the strip is shifted left by tileIndex
        // tiles so that tile falls inside it: with rowWidth 240, 16-pixel tiles and tileIndex 2,
        // the clip starts at 222 and the strip at 190.
        graphics.setClip(this.rowWidth - 2 - tileWidth, this.topY + (
          this.rowHeight - iconHeight) / 2, tileWidth, iconHeight);
        graphics.drawImage(image, this.rowWidth - 2 - tileWidth - this.tileIndex * tileWidth, this.topY + (
          this.rowHeight - iconHeight) / 2, 20);
        // Restores a clip of the full row width and screen height for the drawing that follows.
        graphics.setClip(0, 0, this.rowWidth, BaseCanvas.getScreenHeight());
        this.tileIndex += 1;
        if (this.tileIndex >= frameCount) {
          this.tileIndex = 0;
        }
      } else {
        // Anchor 24 is TOP|RIGHT, so the avatar's right edge sits 2 pixels inside the row, and its
        // own height centres it vertically.
        graphics.drawImage(this.avatarImage, this.rowWidth - 2, this.topY + (this.rowHeight - this.avatarHeight) / 2, 24);
      }
      
    } else if (AppContext2.getInstance().settings.activityIndicator >= 1) {
    	paintActivity(graphics);
    }
    // Looked up on every paint as the contact's colour offset plus 24, and kept for the separator
    // that paintActivity draws.
    this.separatorColor = App.resources.getInt(
      AppContext2.getInstance().colorOffset(this.contact) + 24, 16);
    graphics.setColor(this.separatorColor);
    graphics.drawLine(0, this.topY + this.rowHeight - this.separatorWidth, this.rowWidth, this.topY + this.rowHeight - this.separatorWidth);
  }

  public final void startAnimation()
  {
    this.animating = true;
  }

  public final void stopAnimation()
  {
    this.animating = false;
  }

  public final void restartAnimation()
  {
    this.animating = true;
  }

  public final void paintActivity(Graphics graphics)
  {
    // While not animating, the counter restarts on every call, so frame 0 is drawn.
    if (!this.animating) {
      this.activityFrame = 1;
      this.frameCounter = 0;
    }
    // With animating on and the counter starting at 0, successive calls draw frames 0, 0, 0, 0, 1,
    // 1, 0 and then repeat: the counter goes from 4 to 6 and from 6 to 8 by two increments each,
    // and at 8 it resets to 0.
    if (this.frameCounter++ > 3) {
      if (this.frameCounter++ <= 7) {
        this.activityFrame = 1;
      } else {
    	  this.frameCounter = 0;
        this.activityFrame = 0;
      }
    } else {
      this.activityFrame = 0;
    }
    graphics.setColor(this.fillColor);
    if (this.activityIcons.elementAt(this.activityFrame) != null) {
      // Drawn with its right edge 2 pixels inside the row at iconY, which centres the left icon
      // rather than this frame.
      graphics.drawImage((Image)this.activityIcons.elementAt(this.activityFrame), this.rowWidth - 2, this.iconY, 24);
    }
    graphics.setColor(this.separatorColor);
    // Redraws the separator in the colour the last paint looked up.
    graphics.drawLine(0, this.topY + this.rowHeight - this.separatorWidth, this.rowWidth, this.topY + this.rowHeight - this.separatorWidth);
  }

  public final void paintBlink(Graphics graphics)
  {
    graphics.setColor(this.fillColor);
    if (this.blinkImage != null) {
      // Drawn at the same place as the activity frame.
      graphics.drawImage(this.blinkImage, this.rowWidth - 2, this.iconY, 24);
    }
  }

  public final void setAvatar(Image paramImage)
  {
    if ((this.contact != null) && (this.contact.hasAvatar)) {
      // The resource avatar sets the target size; a given image is then scaled to that size and
      // replaces it.
      this.avatarImage = App.resources.getImage("/" + this.contact.protocol + "/avatar");
      this.avatarHeight = this.avatarImage.getHeight();
      this.avatarWidth = this.avatarImage.getWidth();
      if (paramImage != null) {
        this.avatarImage = Utils.scaleImage(paramImage, this.avatarWidth, this.avatarHeight);
      }
      // Row height and the right-hand area depend on the avatar size, so the row is measured
      // again.
      layout();
    } else {
      // Only the image is cleared here; avatarHeight and avatarWidth keep their values, whereas
      // clearImage zeroes both.
      this.avatarImage = null;
    }
  }

  /**
   * Status image of the chat partner, drawn at the right by paintBlink(); null clears it.
   */
  public final void setStatusImage(Image image)
  {
    this.blinkImage = image;
  }

  public final void setStandalone(boolean standalone)
  {
    this.standalone = standalone;
  }

  public final void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }

  public final void setWidth(int width)
  {
    // layout() sets rowWidth again from the screen width, so this value lasts only until the next
    // layout.
    this.rowWidth = width;
  }

  public final void setStatus(int status)
  {
    this.status = status;
  }

  /**
   * A message about the account is shown in the subtitle line while that account is the one shown.
   */
  public final void showMessage(String text, Contact account)
  {
    if (this.contact == account) {
      // Ignored for any account not on screen; paint shows the subtitle only for ovi with the
      // status line on.
      this.subtitle = text;
    }
  }

  public final void clearImage()
  {
    this.avatarImage = null;
    this.avatarHeight = 0;
    this.avatarWidth = 0;
  }

  // Second names the screens and the network layer call the header by.
  /** = setTopY(y). */
  public final void setTop(int y)
  {
    setTopY(y);
  }

  /** = paint(g). */
  public final void draw(Graphics g)
  {
    paint(g);
  }

  /** = layout(). */
  public final void relayout()
  {
    layout();
  }

  /** = setContactName(name, account). */
  public final void update(String name, Contact account)
  {
    setContactName(name, account);
  }

  /** = setDisplayName(name, account). */
  public final void setTitle(String name, Contact account)
  {
    setDisplayName(name, account);
  }

  /** The status icon at the left (= setLeftIcon). */
  public final void setIcon(Image image)
  {
    setLeftIcon(image);
  }

  /** The status icon at the left (= setLeftIcon). */
  public final void setImage(Image image)
  {
    setLeftIcon(image);
  }

  /** = paintActivity(g). */
  public final void paintStatus(Graphics g)
  {
    paintActivity(g);
  }

  /** = paintBlink(g). */
  public final void paintTyping(Graphics g)
  {
    paintBlink(g);
  }

  /** = restartAnimation(). */
  public final void reset()
  {
    restartAnimation();
  }

  /** Network activity starts (= startAnimation). */
  public final void beginTransfer()
  {
    startAnimation();
  }

  /** Network activity ends (= stopAnimation). */
  public final void endTransfer()
  {
    stopAnimation();
  }

  // More of the controller's (AppContext2's) calls on its notifier.

  /** The header shows the account of the service tab with this level (setContact). */
  public final void setAccount(int level)
  {
    Contact account = AppContext2.getInstance().getContact(level);
    // A level with no account leaves the header as it is.
    if (account != null) {
      setContact(account);
    }
  }

  /** A notice for the user: the shared popup with the text (Splash.show). */
  public final void show(String text, long duration, int stateId, int mode)
  {
    Splash.getInstance().show(text, duration, stateId, mode);
  }

  /** Takes a notice shown by show() away again. */
  public final void dismiss()
  {
    // Does nothing unless a popup is active.
    if (Splash.isActive()) {
      Splash.getInstance().dismiss();
    }
  }

  /** Measures the row again and has the screen repainted. */
  public final void refresh()
  {
    // Runs layout first so that the repaint uses the new positions.
    layout();
    Dispatcher.repaintInstance();
  }
}
