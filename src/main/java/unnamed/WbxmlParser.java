package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a WBXML token stream, keeping a stack of keys for the current tag path and a stack of tags
 * that have content. Values are stored as records keyed by that path. When an object tag (key 50)
 * closes, the records go to a matching element in the vector or to a new one.
 */
public final class WbxmlParser
{
  /**
   * The input stream.
   */
  private InputStream input;
  /**
   * The page offset.
   */
  private int pageOffset = 0;
  /**
   * The top of the tag stack.
   */
  private int tagStackTop;
  /**
   * The current level of nesting.
   */
  private int nestingLevel = 0;
  /**
   * The nesting level at which the current object ends.
   */
  private int pendingEndDepth = -1;
  /**
   * The value used to look up a matching element.
   */
  private byte[] textValue = null;
  /**
   * The data used to look up the contact when there is no current task.
   */
  private byte[] dataValue = null;
  /**
   * The length of textValue.
   */
  private int dataLength = 0;
  /**
   * A reusable array which contains only one element (for records of tags without content).
   */
  private byte[] scratch = new byte[1];
  /**
   * The key stack.
   */
  private int[] keyStack = new int[15];
  /**
   * The top of the stack.
   */
  private int keyTop = -1;
  /**
   * A flag indicating if the current tag has not received any content yet.
   */
  private boolean textPending = false;
  /**
   * The current table of records.
   */
  private RecordCursor tokenState = new RecordCursor();
  /**
   * The context.
   */
  private MessengerService context;
  /**
   * A flag indicating if the current data is opaque binary.
   */
  private boolean binaryContent = false;
  /**
   * The current MIME type.
   */
  private String mimeType = "";
  /**
   * The tag stack.
   */
  private int[] tagStack;
  /**
   * The offset at which new elements are inserted after the current task.
   */
  private int insertOffset = 1;
  /**
   * The public identifier.
   */
  private int publicId;
  /**
   * The string table.
   */
  private byte[] stringTable;
  /**
   * The vector which holds the data.
   */
  private Vector elements;
  /**
   * The element that collects merged elements.
   */
  private MsnPayloadWriter pendingItem = null;
  /**
   * A byte read past the end of an inline string, to be handled as the next token (-1 if none).
   */
  private int pushback = -1;
  /**
   * Creates a parser for the given context and element vector.
   */
  public WbxmlParser(MessengerService p, Vector ch)
  {
    // Both stacks hold 15 entries; deeper nesting throws.
    this.context = p; this.elements = ch;
    this.scratch[0] = 0; this.tagStackTop = -1;
    this.tagStack = new int[15];
  }
  /**
   * Resets the parser (e.g. sets the offset to 0 and clears the current state).
   */
  private final void reset()
  {
    this.pageOffset = 0;
    this.clearState();
  }
  /**
   * The main parsing method.
   */
  public final void parse(InputStream is)
    throws Exception, IOException
  {
    // Initialize the per-parse state,
    // as the parser is sometimes being reused...
    int token; insertOffset = 0; pendingItem = null; pushback = -1;
    // Save the input stream for later use,
    // and reset the parser to an initial state.
    input = is; reset();
    // Read the version number of the XML mapping - we don't use this here, so we'll ignore it.
    readByte();
    // Read the public identifier.
    publicId = readMultiByteInt();
    // If the value of publicId is 0, then we skip an undetermined integer.
    // If the value of publicId is not 0, then we shouldn't skip the integer.
    if (publicId == 0) readMultiByteInt();
    // Skip the charset ID.
    readMultiByteInt();
    // Read the string tbl length in bytes.
    int stringTblLgth = readMultiByteInt();
    // Read the string table.
    stringTable = readBytes(stringTblLgth);
    // Unlike Java, the string values are commonly NULL terminated.
    int offset = 0;
    // Strings are split at zero bytes; bytes after the last zero form no string.
    for (int i = 0; i < stringTblLgth; i++)
    {
      if (stringTable[i] == 0)
      {
        tokenState.addString(new String(stringTable, offset, i-offset));
        offset = i + 1;
      }
    }
    reinit();
    // The parser begins here.
    while ((token = nextToken()) != -1)
    {
      switch (token)
      {
        case 1: // END
          {
            // This call is outside the try below, so an END with no open content tag ends the
            // whole parse with an exception.
            peekElement(); // throws if no tag is open
            endElement();
            popElement();
            break;
          }
        case 64:
        case 65:
        case 66:
        case 128:
        case 129:
        case 130:
        case 192:
        case 193:
        case 194:
        case 195:
          handleExtension(token);
          break;
        case 0: // SWITCH_PAGE
          // The page offset is added to the low six bits of later tag tokens: page 6 and tag 0x10
          // give key 1536 + 16 = 1552.
          this.pageOffset = 256*readByte();
          break;
        case 2:
          // An ENTITY value is stored as its little-endian bytes, as built by intToBytes.
          setData(intToBytes(readMultiByteInt()));
          break;
        case 3:
          // binaryContent is set by isTextMime when a part that is not text/plain is seen, and
          // cleared whenever a tag ends.
          if (binaryContent)
          {
        	setData(readInlineString());
          }
          else
          {
        	setData(readOpaque());
          }
          break;
        // Only the token byte is consumed here.
        case 67:
          break;
        case 131: // STR_T
          setData(readStringTableEntry());
          break;
        default:
          // Tag tokens. Any exception from the tag, such as a full stack or a bad string index, is
          // dropped and parsing goes on with the next byte.
          try
          {
            parseToken(token);
          }
          catch (Exception e)
          {
          }
          break;
      } // END SWITCH
    }
    // The merged element goes just after the current task, or at its position when its type is 33.
    // With no current task it is appended.
    if (pendingItem != null)
    {
      int pos = elements.size();
      if (context.currentTask != null)
      {
        pos = elements.indexOf(context.currentTask);
        if (context.currentTask.type != 33)
        {
          pos++;
        }
      }
  	  elements.insertElementAt(pendingItem, pos);
  	  pendingItem = null;
    }
  }
  /**
   * Converts an integer (unsigned) into an array of bytes.
   * @param i An unsigned integer.
   * @return byte[]
   */
  private static byte[] intToBytes(int i)
  {
    int lgth = 4;
    for (int n = 0; n < 4; n++)
    {
      buffer[n] = (byte)(i & 255);
      i >>= 8;
      if (i == 0)
      {
        lgth = n;
        break;
      }
    }
    byte[] b = new byte[lgth+1];
    System.arraycopy(buffer,0,b,0,lgth+1);
    return b;
  }
  /**
   * Handles an extension token and passes its value on as data.
   * @param type The type of token byte.
   */
  private final void handleExtension(int type)
    throws Exception, IOException
  {
    int strIdx; byte[] b;
    // EXT_0 to EXT_2 all give the single byte 192. EXT_T keeps only the low eight bits of its
    // index, so 300 gives 44. EXT_I reads up to a zero byte, and 195 reads a length-prefixed
    // block.
    switch (type)
    {
      case 192:
      case 193:
      case 194:
        b = new byte[1];
        b[0] = (byte)192;
        setData(b);
        break;
      case 128:
      case 129:
      case 130:
      	strIdx = readMultiByteInt();
        b = new byte[1];
        b[0] = (byte)strIdx;
        setData(b);
        break;
      case 64:
      case 65:
      case 66:
        setData(readOpaque());
        break;
      case 195:
        int len = readMultiByteInt();
        b = readBytes(len);
        setData(b);
        break;
    }
  }
  /**
   * Reads the given number of bytes from the stream, growing the array
   * only as the bytes arrive.
   */
  private final byte[] readBytes(int len)
    throws IOException, Exception
  {
    if (len < 0)
    {
      throw new Exception("Invalid length");
    }
    byte[] b = new byte[Math.min(len, buffer.length)];
    for (int n = 0; n < len; n++)
    {
      if (n == b.length)
      {
        byte[] b2 = new byte[n + Math.min(len - n, n)];
        System.arraycopy(b,0,b2,0,n);
        b = b2;
      }
      b[n] = (byte)readByte();
    }
    return b;
  }
  /**
   * Returns a copy of the given array with room for more bytes.
   */
  private static byte[] grow(byte[] b)
  {
    // The extra byte lets a zero-length array grow.
    byte[] b2 = new byte[b.length*2+1];
    System.arraycopy(b,0,b2,0,b.length);
    return b2;
  }
  /**
   * Reads the attribute list of the current tag.
   */
  private final void parseContent()
    throws Exception, IOException
  {
    int i = readByte();
    while (i != 1)
    {
      checkTerminator(i);
      i = readByte();
	  while ((i > 128) || (i == 2)
                            || (i == 3)
                            || (i >= 64 && i <= 66)
                            || (i >= 128 && i <= 130)
                            || (i == 131) // STR_T
	  )
      {
	    switch (i)
	    {
	      case 64:
	      case 65:
	      case 66:
	      case 128:
	      case 129:
	      case 130:
          case 192:
          case 193:
          case 194:
          case 195:
                handleExtension(i);
                break;
	      case 131:
	      	readStringTableEntry();
	    	break;
          case 2:
          	intToBytes(readMultiByteInt());
          	break;
          case 3:
        	readOpaque();
          	break;
          default:
          {
            byte[] b = new byte[1];
            b[0] = (byte)i;
            checkTerminator(i);
            break;
          }
	    }
        i = readByte();
      }
    }
  }
  /**
   * Handles a tag token.
   */
  private final void parseToken(int ch)
    throws IOException, Exception
  {
    // Check for attributes and externs.
    boolean hasAttributes = (ch & 128) != 0;
    boolean hasExternData = (ch & 64) != 0;
    // Literal tags take their name from the string table and become the index of that name in
    // tokenState. An unknown name leaves the literal token number as the key, without the page
    // offset.
    if (ch == 4 || ch == 132 || ch == 68 || ch == 196)
    {
      String strValue = new String(readStringTableEntry());
      int res = tokenState.indexOfString(strValue);
      if (res != -1)
      {
        ch = res;
      }
    }
    else
    {
      // Strip off the attribute and extern bits and adjust the tag number according to the current page.
      int i2 = pageOffset;
      // Page 6 with token 0x55 gives 1536 + 21 = 1557.
      i2 += ch & 63; ch = i2;
    }
    if (hasAttributes)
    {
      parseContent();
    }
    pushKey(ch);
    if (hasExternData)
    {
      pushElement(ch);
    }
    else
    {
      // A tag without content is closed at once and never enters the tag stack.
      endElement();
    }
  }
  /**
   * Reads a single byte from the stream.
   * @return int
   * @throws IOException if the end of the stream is reached.
   */
  private final int readByte()
    throws IOException, Exception
  {
	// End of stream throws a plain Exception, not an IOException.
	int ch = input.read();
    if (ch == -1)
    {
      throw new Exception("Unexpected EOF");
    }
    return ch;
  }
  /**
   * Returns the byte held back by readInlineString, or the next byte of the stream.
   */
  private final int nextToken()
    throws IOException
  {
    int t = pushback;
    pushback = -1;
    return t != -1 ? t : input.read();
  }
  /**
   * Reads a multibyte integer from the stream.
   * Please note that multibyte
   * values are always in big-endian format.
   * @return int
   */
  private final int readMultiByteInt()
    throws Exception, IOException
  {
    int mbi = 0;
    int i;
    do
    {
      i = readByte();
      // Seven bits per byte; a set high bit means more bytes follow. 0x81 0x20 gives 1 * 128 + 32
      // = 160.
      mbi = (mbi << 7) | (i & 127);
    } while ((i & 128) != 0);
    return mbi;
  }
  /**
   * Reads an inline string from the stream, expanding the embedded
   * property references.
   */
  private final byte[] readInlineString()
    throws IOException, Exception
  {
    int ch;
    int z = 0;
    byte[] b = new byte[Base64.encodedLength(CommandSet.sizeLimit)];
    while ((ch = input.read()) != -1)
    {
      if (ch != 0)
      {
        if (z == b.length)
        {
          b = grow(b);
        }
        b[z++]=(byte)ch;
      }
      else
      {
        int next = input.read();
        if (next != 128)
        {
          pushback = next;
          break;
        }
        ch=input.read();
        input.read();
        for (int i = 0; i < CommandSet.typeCodes.length; i++)
        {
          if (CommandSet.typeCodes[i] == ch)
          {
            for (int n = 0; n < CommandSet.propertyNames[i].length(); n++)
            {
              if (z == b.length)
              {
                b = grow(b);
              }
              b[z++] = (byte)CommandSet.propertyNames[i].charAt(n);
            }
            break;
          }
        }
      }
    }
    // Reached only when the stream ended inside the text.
    if (ch == -1)
    {
      throw new Exception("Unexpected EOF");
    }
    byte[] b2 = new byte[z];
    System.arraycopy(b,0,b2,0,z);
    return b2;
  }
  /**
   * Reads an opaque string value from the stream.
   */
  private final byte[] readOpaque()
    throws IOException, Exception
  {
    int ch; int z=0;
    while ((ch = input.read()) != -1)
    {
      if (ch == 0)
      {
        break;
      }
      try
      {
        buffer[z++]=(byte)ch;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        byte[] b = new byte[buffer.length*2];
        System.arraycopy(buffer,0,b,0,buffer.length);
        buffer=b;
        // z was already incremented by the failed store, so the byte belongs at z-1.
        buffer[z-1]=(byte)ch;
      }
    }
    if (ch == -1)
    {
      throw new Exception("Unexpected EOF");
    }
    byte[] b2 = new byte[z];
    System.arraycopy(buffer,0,b2,0,z);
    return b2;
  }
  /**
   * Reads a STR_T value from the string table.
   */
  private final byte[] readStringTableEntry()
    throws IOException, Exception
  {
	int index = readMultiByteInt();
	if (index < 0 || index >= stringTable.length)
	{
	  throw new Exception("Invalid string table index");
	}
	int marker = index;
    while (index < stringTable.length && stringTable[index] != 0)
    {
      index++;
    }
    if (index >= stringTable.length)
    {
      throw new Exception("Unterminated string table entry");
    }
    byte[] str = new byte[index-marker];
    System.arraycopy(stringTable,marker,str,0,index-marker);
    return str;
  }
  /**
   * Skips the multibyte integer that follows a token whose lower seven bits are 4.
   */
  private final boolean checkTerminator(int i)
    throws Exception, IOException
  {
    // Same as (i & 127) == 4, so both 4 and 132 match.
    if (((i & 127)-5) == -1)
    {
      readMultiByteInt();
      return true;
    }
    return false;
  }
  /**
   * Clears the current state.
   */
  private final void clearState()
  {
    // pageOffset, pendingKey and insertOffset are not cleared here.
    nestingLevel = 0;
    tagStackTop = -1;
    pendingEndDepth = -1;
    textValue = null;
    dataValue = null;
    dataLength = 0;
    keyTop = -1;
    textPending = false;
    binaryContent = false;
    mimeType = "";
    tokenState.reset();
  }
  /**
   * Reinitializes the parser for the next set of tags.
   */
  private final void reinit()
  {
    clearState();
  }
  /**
   * A temporary holder for the pending key to lookup for a set value.
   */
  private int pendingKey = -1;
  /**
   * Pushes a key onto the stack.
   * An overflow exception will occur if more than a specified number of keys
   * are encountered in a single shot.
   * @param key
   */
  private final void pushKey(int key)
    throws IndexOutOfBoundsException, Exception
  {
    // A new tag starts here.
    nestingLevel++;
    // Text may now follow.
    textPending = true;
    // Key 50 opens an object. Its depth is kept, the key stack starts over inside it, and 50
    // itself is never stored.
    if (key == 50)
    {
      // Marks the nesting level at which the current object ends.
      pendingEndDepth = nestingLevel;
      keyTop = -1;
      return;
    }
    // Check for a set header and add the set name.
    if (tagStackTop > 0)
    {
      if (peekElement() == 51)
      {
        pendingKey = key;
      }
    }
    // Keys are actually numbers that stand for the accumulation of keys
    // into a hierarchy.  I.e., 3 keys might indicate a three-tiered hierarchy.
    keyTop++;
    // Under root key 1552 or 1557, a content type that is not text/plain is stored as key 65533.
    // binaryContent is set as a side effect.
    if (key == 13) // Case where the content-type could be or is the text mime-type.
    {
      if (keyTop > 0)
      {
        if ((keyStack[0] == 1552 || keyStack[0] == 1557) && isTextMime())
        {
          key = 65535-2;
        }
      }
    }
    if (keyTop < keyStack.length)
    {
      keyStack[keyTop] = key;
    }
    else
    {
      throw new IndexOutOfBoundsException("WbxmlParser# Key stack full:");
    }
  }
  /**
   * Finds the current MIME type.
   * @return true if it is not text/plain.
   */
  private final boolean isTextMime()
  {
    mimeType = "";
    tokenState.rewind();
    while (tokenState.moveNext())
    {
      int[] ids = tokenState.currentInts();
      if (ids[2] == 14)
      {
        tokenState.currentBytes();
      }
      if (ids[2] == 15)
      {
        tokenState.currentBytesAsInt();
      }
      if (ids[2] == 16)
      {
        if (tokenState.currentLength() > 1)
        {
          mimeType += new String(tokenState.currentBytes(), 0, tokenState.currentLength());
        }
        else if (tokenState.currentLength() == 1)
        {
          mimeType += mimeFromCode(tokenState.currentBytes()[0]);
        }
      }
    }
    if (mimeType.length() == 0)
    {
      mimeType = "text/plain";
    }
    else
    {
      int i;
      if ((i = mimeType.indexOf(';')) >= 0)
      {
        mimeType = mimeType.substring(0,i);
      }
    }
    if (!Utils.equalsIgnoreCase(mimeType,"text/plain"))
    {
      binaryContent = true;
      return true;
    }
    else
    {
      return false;
    }
  }
  /**
   * Ends the current element.
   */
  private final void endElement()
  {
    binaryContent = false;
    // The current tag ends here.
    nestingLevel--;
    // A tag that got no value still leaves a record, with the single zero byte of scratch as its
    // value.
    if (textPending)
    {
      textPending = false;
      tokenState.addRecord(keyStack,keyTop+1,scratch);
    }
    keyTop--;
    // True only when the tag that opened the object (key 50) closes.
    if (nestingLevel+1 == pendingEndDepth) // Then it's time to return analysis.
    {
      pendingEndDepth = -1;
      int i = 0;
      try
      {
	    // The first element whose matches() accepts the key-53 value takes all records of the
	    // object. An exception ends the search.
	    for (i=0; i<elements.size(); i++)
	    {
	      MsnPayloadWriter h = (MsnPayloadWriter)elements.elementAt(i);
	      if (h.matches(textValue,dataLength))
	      {
	        if (h != null)
	        {
	          h.readRecords(tokenState);
	        }
	        break;
	      }
	    }
      }
      catch (Exception e)
      {
      }
      Contact sc = null;
      if (context.currentTask != null)
      {
        sc = context.currentTask.contact;
      }
      // No element matched: create a new one.
      if (i >= elements.size() && sc != null)
      {
        if (sc.type != 0)
        {
          if (sc.statusCode != 2)
          {
            int key = pendingKey;
            Contact from = null;
            if (context.currentTask == null)
            {
              from = AppContext2.getInstance().findAccountByData(dataValue);
            }
            else
            {
              from = context.currentTask.contact;
            }
            MsnPayloadWriter h = null;
            h = (MsnPayloadWriter)context.createTask(key,from);
            h.contact = from;
            h.readRecords(tokenState);
            if (context.currentTask != null)
            {
              int pos = elements.indexOf(context.currentTask);
              // A 1557 element goes before the current task. It is also merged into a single 1554
              // element per parse, which parse inserts at the end.
              if (key == 1557)
              {
                if (pendingItem == null)
                {
                  pendingItem = (MsnPayloadWriter)context.createTask(1554,from);
                }
                pendingItem.mergeFrom(h);
                elements.insertElementAt(h,pos);
                h = null;
              }
              // Other elements go after the current task in arrival order. With the task at 4, the
              // first goes to 5 and the next to 6, clamped to the vector size.
              pos++;
              pos += insertOffset;
              if (pos > elements.size())
              {
                pos = elements.size();
              }
              if (h != null)
              {
                elements.insertElementAt(h,pos);
                insertOffset++;
              }
            }
          }
        }
      }
      // The next object starts with a fresh record table.
      keyTop = 0;
      tokenState.reset();
    }
  }
  /**
   * Sets the data for the parser.
   */
  private final void setData(byte[] data)
  {
    // Any value marks the tag as filled, so endElement adds no empty record for it.
    textPending = false;
    // Keep the value of key 47 at level 3 for the contact lookup.
    if (pendingEndDepth == -1)
    {
      // Outside an object, a value at key index 3 under key 47 is kept for the contact lookup and
      // not recorded.
      if (keyTop == 3)
      {
        if (keyStack[keyTop] == 47)
        {
          dataValue = data;
          return;
        }
      }
    }
    // Outside an object only keys 53, 33 and 2309 are recorded.
    if (pendingEndDepth == -1)
    {
      if (keyStack[keyTop] != 53)
      {
        if (keyStack[keyTop] != 33)
        {
          if (keyStack[keyTop] != 2309)
          {
            return;
          }
        }
      }
    }
    tokenState.addRecord(keyStack,keyTop+1,data);
    // The key-53 value is what endElement matches elements against.
    if (keyStack[keyTop] == 53)
    {
      textValue = data;
      dataLength = data.length;
    }
    else if (keyStack[keyTop] == 33)
    {
      // A key-33 value starting with a comma marks the current task's contact ready.
      if (data[0] == ',')
      {
        if (context.currentTask != null)
        {
          context.currentTask.contact.ready = true;
        }
      }
    }
    return;
  }
  /**
   * Returns the MIME type for a specified content type code.
   */
  public final static String mimeFromCode(byte code)
  {
    // Unknown codes give "", which adds nothing to the MIME type. Codes 3, 39 and 16 give only a
    // prefix.
    switch (code)
    {
      case 3:
        return "application/";
      case 4:
        return "application/vnd.wap.mms-message";
      case 5:
        return "application/x-sms";
      case 39:
        return "text/";
      case 40:
        return "text/plain";
      case 41:
        return "text/x-vCalendar";
      case 42:
        return "text/x-vCard";
      case 16:
        return "image/";
      default:
        return "";
    }
  }
  /**
   * Pushes the specified element onto the stack.
   */
  private void pushElement(int i) throws Exception
  {
    tagStackTop++;
    if (tagStackTop < tagStack.length)
    {
      tagStack[tagStackTop] = i;
    }
    else
    {
      throw new Exception("WbxmlParser: Stack full!");
    }
  }
  /**
   * Removes the element on top of the stack.
   */
  private void popElement()
  {
    // Popping an empty stack does nothing; peekElement throws instead.
    if (tagStackTop < 0)
    {
      return;
    }
    tagStackTop--;
  }
  /**
   * Looks at the topmost element, but does not remove it from the stack.
   */
  private int peekElement() throws Exception
  {
    if (tagStackTop < 0)
    {
      throw new Exception("Stack is empty, no lastElement() possible!");
    }
    return tagStack[tagStackTop];
  }
  /**
   * The static byte buffer. 
   */
  private static byte[] buffer = new byte[258];
}
