package unnamed;

/**
 * One laid-out segment of a chat transcript line, as ChatTranscript wraps a message and
 * ConversationItem draws it. A message wrapped over several rows gives several segments linked
 * through prev/next; all segments of one message share lineSpan.
 */
public final class ChatLine
{
  /** Plain text segment. */
  public static final int TYPE_TEXT = 1;
  /** Emoticon cell of the contact's emoticon sheet. */
  public static final int TYPE_EMOTICON = 2;
  /** Line that stands for an attachment, text holds its key. */
  public static final int TYPE_ATTACHMENT = 32;

  /** Kind of segment: 1 text, 2 emoticon, 4/8/16 link-like kinds, 32 attachment line. */
  public int type;
  /** Text of the segment, the emoticon's name, or the attachment key. */
  public String text;
  /**
   * Sender marker of the message: "<" incoming, ">" outgoing, "/" system; set only on the segment
   * that starts a message row, null on the others.
   */
  public String tag;
  /** Row of the transcript the segment is drawn on. */
  public int line;
  /** Number of rows the whole message takes. */
  public int lineSpan;
  /** Horizontal offset inside the row. */
  public int x;
  /** Index into the contact's emoticon sheet (emoticon segments only). */
  public int emoticonIndex = -1;
  /** Previous segment of the same message, or null. */
  public ChatLine prev;
  /** Next segment of the same message, or null. */
  public ChatLine next;

  /**
   * lineSpan, prev and next stay 0 and null here; the layout sets them.
   */
  public ChatLine(String text, String tag, int line, int x, int type)
  {
    this.text = text;
    this.tag = tag;
    this.line = line;
    this.x = x;
    this.type = type;
  }

  public ChatLine(int emoticonIndex, String name, String tag, int line, int x)
  {
    // Emoticon segments are the only ones made with an emoticonIndex other than -1.
    this(name, tag, line, x, TYPE_EMOTICON);
    this.emoticonIndex = emoticonIndex;
  }

  /**
   * A labelled entry: with attachment set the segment is the attachment line of the given key,
   * otherwise a segment of the given kind.
   */
  public ChatLine(String key, String tag, int kind, int line, int x, boolean attachment)
  {
    // With attachment set, kind is ignored.
    this(key, tag, line, x, attachment ? TYPE_ATTACHMENT : kind);
  }
}
