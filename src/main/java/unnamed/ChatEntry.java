package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ChatEntry
{
  public int index;
  public String label;
  public Image[] frames;
  public boolean visible;
  public Object key;
  /** Index of the account this tab belongs to (Contact.level). */
  public int accountId;
  /** The tab shows unread activity. */
  public boolean highlighted;
  /** The event code this tab stands for (service tabs: 101 to 108). */
  public int code;

  public ChatEntry(int paramInt, String paramString, Image[] paramArrayOfImage)
  {
    this.index = paramInt;
    this.accountId = paramInt; // a service tab's index is its account's level (AppContext2.getContact(int))
    this.code = paramInt; // Messenger.handleKey reads the tab's level (protocol code 101-108) under this name
    this.label = paramString;
    this.frames = paramArrayOfImage;
    App.resources.getHexByKey("CTS");
  }

  /**
   * Returns 0 when frames is null. Otherwise every frame must be non-null.
   */
  public final int getMaxHeight()
  {
    int maxHeight = 0;
    if (this.frames != null)
    {
      for (int i = 0; i < this.frames.length; i++) {
        if (maxHeight < this.frames[i].getHeight()) {
          maxHeight = this.frames[i].getHeight();
        }
      }
    }
    return maxHeight;
  }

  public final int getTextWidth(Font font)
  {
    return font.stringWidth(this.label);
  }

  public final int getSecondFrameWidth()
  {
    int i = 0;
    if (this.frames != null) {
      // This reads frames[1], so a non-null frames array needs at least two images.
      i = this.frames[1].getWidth();
    }
    return i;
  }
}
