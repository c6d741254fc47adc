package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils
{
	/**
	 * Scanner state shared by extractNumbers, addPendingToken and resetParser. It is static and
	 * persists between calls until resetParser, so only one scan may run at a time.
	 */
	public static StringBuffer tempToken = new StringBuffer();
	public static boolean scanOk = true, inBracket = false, bracketClose = false;
	public static int numCount = 0, bracketNumCount = 0;
	public static boolean symbolFound = false;

	private Utils()
	{
	}

	public static String formatKilobytes(int bytes)
	{
		String return_string;

		// Whole kilobytes plus one digit from the remainder divided by 102: 1536 gives "1.5". Zero
		// or negative gives "0".
		if (bytes > 0)
		{
			return_string = ((bytes / 1024) + "");
			return_string += "." + (bytes % 1024 / 102);
		}
		else
		{
			return_string = "0";
		}

		return return_string;
	}

	/**
	 * Same single-step wrap as modInt, so n must lie between -size and 2*size-1.
	 */
	public static byte modByte(byte n, byte size)
	{
		if (n < 0)
			return (byte) (n + size);
		if (n <= size - 1)
			return n;

		return (byte) (n - size);
	}

	/**
	 * Wraps by a single add or subtract of size, so n must lie between -size and 2*size-1:
	 * modInt(-1, 5) is 4, modInt(7, 5) is 2.
	 */
	public final static int modInt(int n, int size)
	{
		if (n < 0)
			return n + size;
		if (n <= size - 1)
			return n;

		return n - size;
	}

	public final static boolean isEmpty(String string)
	{
		return !(string != null && string.length() > 0);
	}

	public final static Image scaleImage(Image source_image, int dst_width, int dst_height)
	{
		int src_width = source_image.getWidth();
		int src_height = source_image.getHeight();
		int[] source_buffer = new int[src_width * src_height];
		source_image.getRGB(source_buffer, 0, src_width, 0, 0, src_width, src_height);
		int[] scaled_buffer = new int[dst_width * dst_height];

		// Cycle through target pixels
		for (int y = 0; y < dst_height; y++)
			for (int x = 0; x < dst_width; x++)
			{
				// Nearest-neighbour: the source row y*src_height/dst_height is divided out before
				// multiplying by src_width, so whole rows are picked. Scaling 100x50 to 50x25
				// reads source (20,20) for target (10,10).
				scaled_buffer[(y * dst_width) + x] = source_buffer[(y * src_height / dst_height * src_width) + (x * src_width / dst_width)];
			}

		return Image.createRGBImage(scaled_buffer, dst_width, dst_height, true);
	}

	/**
	 * The separator is matched literally. There is always at least one element, and adjacent or
	 * trailing separators yield empty strings.
	 */
	private static Vector splitString(String str, String splitChar)
	{
		int strLength = 0;
		int k = 0;
		Vector v = new Vector(2, 1);
		while ((strLength = str.indexOf(splitChar, k)) > -1)
		{
			v.addElement(str.substring(k, strLength));
			k = strLength + splitChar.length();
		}
		v.addElement(((k > 0) ? str.substring(k) : str));
		return v;
	}

	/**
	 * Splits text at literal \\n sequences and wraps each part to fit into width.<BR/>
	 * Returns a Vector of the wrapped lines.<BR/>
	 */
	public final static Vector wrapText(final String text, final Font font, final int width)
	{
		// "\\n" is a backslash followed by n, not a newline character.
		return wrapItems(splitString(text, "\\n"), font, width, Integer.MAX_VALUE, width);
	}

	/**
	 * Wrap a Vector of Strings to fit into width.<BR/>
	 * Returns a Vector of the wrapped lines.<BR/>
	 */
	public static final Vector wrapLines(final Vector lines, final Font font, final int width)
	{
		return wrapItems(lines, font, width, Integer.MAX_VALUE, width);
	}

	/**
	 * Wrap a Vector of items. Strings wider than width are broken into several lines;<BR/>
	 * other items are added as they are.<BR/>
	 * Once maxLines lines have been produced, further breaks are limited by maxWidth.<BR/>
	 * Returns a Vector of the wrapped lines.<BR/>
	 */
	public final static Vector wrapItems(final Vector items, final Font font, final int width, final int maxLines, final int maxWidth)
	{
		final Vector ret = new Vector();

		final int size = items.size();
		for (int i = 0; i < size; ++i)
		{
			Object item = items.elementAt(i);
			if (item instanceof String && font.stringWidth((String) item) > width)
			{
				String line = (String) item;
				TextLineBreaker wrapper = new TextLineBreaker(font, line, width);
				int lastEnd = 0;
				int nextLimit = 0;
				// The count includes lines from earlier items, so from the maxLines-th line on
				// every break uses maxWidth. With Integer.MAX_VALUE this never happens.
				if (ret.size() >= maxLines)
				{
					nextLimit = wrapper.nextLineWithin(maxWidth);
				}
				else
				{
					nextLimit = wrapper.nextLine();
				}

				// -1 marks the end of the line
				while (nextLimit != -1)
				{
					ret.addElement(line.substring(lastEnd, nextLimit));
					lastEnd = nextLimit;

					if (ret.size() >= maxLines)
					{
						nextLimit = wrapper.nextLineWithin(maxWidth);
					}
					else
					{
						nextLimit = wrapper.nextLine();
					}
				}
			}
			else
			{
				ret.addElement(item);
			}
		}
		ret.trimToSize();
		return ret;
	}

	public final static String truncateText(final String text, final Font font, final int width, boolean showEllipsis)
	{
		if (showEllipsis)
			return truncateWithEllipsis(text, font, width);

		int length = 0;
		int end = 3;
		String truncatedText = text;
		// Texts of three characters or fewer are returned whole even if wider than width.
		if ((length = truncatedText.length()) <= end)
		{
			return text;
		}
		else if (font.stringWidth(truncatedText) > width)
		{
			// Stops at the first prefix at least width wide; the step back drops that last
			// character when it overshoots.
			for (; end < truncatedText.length() && font.substringWidth(truncatedText, 0, end) < width; ++end)
				;
			if (font.substringWidth(truncatedText, 0, end) > width)
			{
				end--;
			}
			truncatedText = truncatedText.substring(0, end);
		}
		return truncatedText;
	}

	// truncate text and append "..."
	public static final String truncateWithEllipsis(String text, final Font font, final int itemWidth)
	{
		String truncatedText = text;
		int length = 0;
		int end = 3;

		if ((length = truncatedText.length()) <= end)
		{
			return text;
		}
		else if (font.stringWidth(truncatedText) > itemWidth)
		{
			for (; end < truncatedText.length() && font.substringWidth(truncatedText, 0, end) < itemWidth; ++end)
			{
			}
			// The last three measured characters make way for "...", so the result is at least
			// "...".
			end -= 3;

			truncatedText = truncatedText.substring(0, end);
			StringBuffer sbTruncated = new StringBuffer(truncatedText);
			sbTruncated.append("...");

			truncatedText = sbTruncated.toString();
		}
		return truncatedText;
	}

	/**
	 * Always returns the number of delimiters plus one elements; an empty source yields a single
	 * empty string.
	 */
	public static Vector splitByChar(String source, char delimiter)
	{
		char[] s = source.toCharArray();
		int start = 0;
		char c;
		Vector v = new Vector();
		for (int i = 0; i < s.length; i++)
		{
			c = s[i];
			if (c == delimiter)
			{
				v.addElement(new String(s, start, i - start));
				start = i + 1;
			}
		}
		v.addElement(new String(s, start, s.length - start));
		return v;
	}

	/**
	 * @param string
	 *            The String to be converted to have all record separators
	 *            normalized.
	 * @return the String with every U+2028 line separator replaced by "\n".
	 */
	public static final String normalizeLineSeparators(final String string)
	{
		return string.replace('\u2028', '\n');
	}

	public final static boolean equalsIgnoreCase(final String s1, final String s2)
	{
		if (s1 == null && s2 == null)
			return true;
		if (s1 == null || s2 == null)
			return false;
		return s1.toLowerCase().equals(s2.toLowerCase());
	}

	/**
	 * Words are added to urls in place and urls is returned; words already present are skipped.
	 * Other punctuation, such as a trailing comma, stays part of the word.
	 */
	public static Vector extractUrls(String str, Vector urls)
	{
		// Line breaks and double quotes become spaces first, so a quoted or line-wrapped address
		// splits off as its own word.
		str = str.trim();
		String noReturn = str.replace('\r', ' ');
		String mail = noReturn.replace('\n', ' ');
		String yetAnother = mail.replace('"', ' ');

		// split into words
		Vector arr = splitByChar(yetAnother, ' ');

		for (int x = 0; x < arr.size(); x++)
		{
			String s = (String) arr.elementAt(x);
			int sLength = s.length();

			// only words of at least 5 chars are checked
			if (sLength >= 5)
			{
				int firstDotIndex = s.indexOf(".");
				int secondDotIndex = s.indexOf(".", firstDotIndex + 1);
				if (!s.startsWith("."))
				{
					if (!s.endsWith("."))
					{
						// no adjacent dots allowed
						if (!containsDoubleDot(s))
						{
							if (hasDot(s))
							{
								if ((s.startsWith("www.") && secondDotIndex > firstDotIndex) || (!s.startsWith("www.")))
								{
									// words containing '@' are skipped
									boolean okay = true;
									for (int y = 0; y < sLength; y++)
									{
										String c = s.substring(y, y + 1);
										if (c.equals("@"))
											okay = false;
									}
									if (okay && !urls.contains(s))
									{
										urls.addElement(s);
									}
								}
							}
						}
					}
				}
			}
		}
		return urls;
	}

	// returns true if string contains adjacent dots
	private static boolean containsDoubleDot(final String src)
	{
		if (isEmpty(src))
		{
			return false;
		}
		for (int i = 0; i < src.length() - 1; i++)
		{
			char c1 = src.charAt(i);
			char c2 = src.charAt(i + 1);
			// 46 is the character code of '.'.
			if (c1 == 46 && c2 == 46)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean hasDot(String str)
	{
		if (str == null)
		{
			return false;
		}
		int firstDotIndex = str.indexOf('.');
		if (firstDotIndex == -1)
		{
			return false;
		}
		return true;
	}

	public static Vector addPendingToken(Vector PhoneNumArray)
	{
		if (numCount >= 7 && numCount <= 15)
		{
			// The pending token has a phone number's digit count.
			if (!PhoneNumArray.contains(tempToken.toString()))
				PhoneNumArray.addElement(tempToken.toString());
		}
		return PhoneNumArray;
	}

	public static void resetParser()
	{
		inBracket = bracketClose = false;
		symbolFound = false;
		numCount = bracketNumCount = 0;
		scanOk = true;
		tempToken = new StringBuffer();
	}

	public static Vector extractNumbers(String str, Vector PhoneNumArray)
	{

		char[] mtext = str.trim().toCharArray();

		for (int i = 0; i != mtext.length && scanOk; ++i)
		{
			switch (mtext[i])
			{
				case ' ':
					// After trim the text cannot end in a space, so a space always has a following
					// character and i + 1 stays in range.
					if (Character.isDigit(mtext[i + 1]))
					{
						// Digit count is more than 6 and less than 16 before a
						// whitespace OR
						// before else case. if it's then the token is good
						// enough to be added
						if (numCount >= 7 && numCount <= 15)
						{
							// count the digits of the next group; together with
							// the current ones they decide whether the current
							// token is complete
							int tmpCount = 0;

							for(int t = i+1; t< mtext.length; t++)
							{
								if(Character.isDigit(mtext[t]))
									tmpCount++;
								else
									break;
							}
							// add this to the numCount
							tmpCount = numCount + tmpCount;

							// The current digits plus the next group's digits decide the split.
							// With "1234567 890123" (7 + 6 = 13) the seven digits are stored as
							// one number; below 13 the space stays inside the token and the groups
							// join.
							if (tmpCount >= 13)
							{
								// adding the number to phone array to be used
								// later.
								if (!PhoneNumArray.contains(tempToken.toString()))
									PhoneNumArray.addElement(tempToken.toString());

								resetParser();
							}
						}
						// Digit count is more than maximum digit to be allowed: 15
						else if (numCount > 15)
						{
							scanOk = false;
							resetParser();
						}
					}
					else
					{
						// If the char is a whitespace, there could be pending
						// number to be added.
						if (numCount >= 7 && numCount <= 15)
						{
							if (!PhoneNumArray.contains(tempToken.toString()))
								PhoneNumArray.addElement(tempToken.toString());
						}
						resetParser();
					}

					// The space is appended after any reset, so it also becomes the first
					// character of the next token.
					tempToken.append(mtext[i]);
					break;
				case '(':
					if (inBracket)
					{
						scanOk = false;
						resetParser();
						break;
					}
					else
						inBracket = true;

					tempToken.append(mtext[i]);
					break;
				case ')':
					if (bracketClose || !inBracket)
					{
						scanOk = false;
						resetParser();
						break;
					}
					else
						bracketClose = true;

					// A closing bracket is kept only after exactly three digits inside, as in
					// "(030)"; anything else discards the token.
					if (bracketNumCount == 3)
					{
						tempToken.append(mtext[i]);
					}
					else
					{
						scanOk = false;
						resetParser();
						break;
					}
					break;

				case '+':
					// A plus at index 0 or 1 just starts the token. Further on, it ends any
					// pending number and begins a new token with the plus.
					if (i > 1)
					{
						// if the + is not in the first place then a new number
						// might follow
						// If the char is a + after the first iteration, then
						// there could be pending number to be added.
						if (numCount >= 7 && numCount <= 15)
						{
							if (!PhoneNumArray.contains(tempToken.toString()))
								PhoneNumArray.addElement(tempToken.toString());
						}

						resetParser();
					}
					tempToken.append(mtext[i]);
					break;
				// A comma ends the token and is not kept in it.
				case ',':
					// If the char is a , there could be pending number to be
					// added.
					if (numCount >= 7 && numCount <= 15)
					{
						if (!PhoneNumArray.contains(tempToken.toString()))
							PhoneNumArray.addElement(tempToken.toString());
					}
					resetParser();
					break;
				case '-':
					// Only one hyphen is allowed per token, and none while a bracket is still
					// open.
					if (!symbolFound)
					{
						if (inBracket && !bracketClose)
						{
							scanOk = false;
							resetParser();
							break;
						}

						symbolFound = true;
					}
					else
					{
						scanOk = false;
						resetParser();
						break;
					}
					tempToken.append(mtext[i]);
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					if (inBracket)
						bracketNumCount++;
					numCount++;
					tempToken.append(mtext[i]);
					break;
				default:
					// the current char is not defined. it can be a full stop or
					// some
					// punctuation.
					// If the char is not defined, then there could be pending
					// number to be added.
					if (numCount >= 7 && numCount <= 15)
					{
						// If the char is not numeric, there could be pending
						// number to be added.
						if (!PhoneNumArray.contains(tempToken.toString()))
							PhoneNumArray.addElement(tempToken.toString());
					}

					resetParser();
					break;
			}
		}
		// A number still pending at the end of the text is stored too; duplicates are skipped
		// throughout.
		if (numCount >= 7 && numCount <= 15 && !PhoneNumArray.contains(tempToken.toString()))
		{
			PhoneNumArray.addElement(tempToken.toString());
		}

		resetParser();
		return PhoneNumArray;
	}

	public static void drawImageFrame(Graphics g, Image img, int x, int y, int current_frame, int frame_count)
	{
		// img is a horizontal strip of frame_count equal frames. At 120 pixels wide with 4 frames
		// each frame is 30 pixels, and frame 2 is drawn at x - 60. frame_count must not be 0.
		int frame_width = img.getWidth() / frame_count;

		g.setClip(x, y, frame_width, img.getHeight());
		g.drawImage(img, x - current_frame * frame_width, y, Graphics.TOP | Graphics.LEFT);
		// The clip is reset to the full screen, not to the clip in force before the call.
		g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}

	public static Image createBlankImage(int width, int height)
	{
		// Returns null if creation throws an Exception.
		Image newImage = null;
		try
		{
			int[] blank_pixel_store = new int[width * height];
			for (int i = 0; i < blank_pixel_store.length; i++)
			{
				// Every pixel is white with alpha 0x9f, so the image is translucent.
				blank_pixel_store[i] = 0x9fffffff;
			}
			newImage = Image.createRGBImage(blank_pixel_store, width, height, true);
		}
		catch (Exception e)
		{
		}

		return newImage;
	}

	private static BaseItem lastSource;
	private static int lastKey;
	private static int repeatCount;
	private static long lastKeyTime;

	public static void setLastSource(BaseItem src)
	{
		lastSource = src;
	}

	public static long getLastKeyTime()
	{
		return lastKeyTime;
	}

	public static void markKeyTime()
	{
		lastKeyTime = System.currentTimeMillis();
	}

	public static char nextKeyChar(int keyCode, BaseItem src)
	{
		long currTimestamp = System.currentTimeMillis();
		// A press within 1600 ms of lastKeyTime counts as a repeat; this method never updates
		// lastKeyTime, markKeyTime does.
		if (Math.abs(currTimestamp - lastKeyTime) < 1600L)
		{
			return repeatKeyChar(keyCode, src);
		}
		else
		{
			repeatCount = 0; // first key on mobile
			BaseItem.setKeyRepeat(false);
			lastSource = src;
			lastKey = keyCode;
			return charForKey(keyCode, repeatCount); // get first letter, if any
		}
	}

	private static char charForKey(int keyCode, int repeatCount)
	{
		// keyCode - '0' indexes the table, so only key codes '0' to '9' are valid.
		String pattern = Resources.keyCharacters[(keyCode - '0')];

		// Repeats wrap around the key's characters: with "abc", the fourth press gives 'a' again.
		if (repeatCount >= pattern.length())
			repeatCount = repeatCount % pattern.length();

		return pattern.charAt(repeatCount);
	}

	public static boolean isDifferentKey(final int key)
	{
		return lastKey != key;
	}

	private static char repeatKeyChar(int keyCode, BaseItem src)
	{

		// The same item and the same key advance to the next character; another key or another
		// item starts over at the first.
		if (lastSource == src)
		{
			if (lastKey == keyCode)
			{
				repeatCount++;
				BaseItem.setKeyRepeat(true);
			}
			else
			{
				repeatCount = 0; // pressed different key on mobile
				BaseItem.setKeyRepeat(false);
			}
		}
		else
		{
			repeatCount = 0; // key pressed on another field on mobile
			BaseItem.setKeyRepeat(false);
			lastSource = src;
		}

		lastKey = keyCode;

		return charForKey(keyCode, repeatCount);
	}

	public static final void resetKeyState()
	{
		repeatCount = 0;
		BaseItem.setKeyRepeat(false);
		// -8 is never one of '0'..'9', so the next press counts as a different key.
		lastKey = -8;
	}

	public static final void resetKeyStateAndSource()
	{
		repeatCount = 0;
		BaseItem.setKeyRepeat(false);
		lastKey = -8;
		lastSource = null;
	}

	// account columns: 0 = address, 1 = encrypted password, 2 = encryption seed
	public final static synchronized String getAccountPassword(String[][] accdata, int index)
	{
		String encryptedPass = accdata[index][1];
		// The key is seed followed by address, the same order setAccountPassword uses. Changing
		// either column makes the stored password undecryptable.
		String key = accdata[index][2] + accdata[index][0];
		if (Utils.isEmpty(encryptedPass))
		{
			return "";
		}
		try
		{
			return decrypt(key, encryptedPass);
		}
		catch (Exception e)
		{
			System.out.println("Utils.getAccountPassword(): Couldn't decrypt password");
			// On failure the stored hex string is returned unchanged instead of an error.
			return encryptedPass;
		}
	}

	public final static synchronized void setAccountPassword(String[][] accdata, String password, int index)
	{

		Random rand = new Random();
		// A fresh random seed on each call gives the same password a different ciphertext each
		// time. The seed is stored with the account because decryption needs it.
		accdata[index][2] = Long.toString(rand.nextLong());
		String seed = accdata[index][2];
		String key = seed + accdata[index][0];

		accdata[index][1] = encrypt(key, password);
	}

	private static String encrypt(String key, String data)
	{
		// Ciphertext is kept as lower-case hex, two characters per byte, so 16 characters per
		// block.
		return bytesToHex(cryptBlocks(stringToBytes(data), stringToBytes(key), true));
	}

	private static String decrypt(String key, String data)
	{
		return bytesToString(cryptBlocks(hexToBytes(data), stringToBytes(key), false));
	}

	private static String encoding;

	private static byte[] stringToBytes(String str)
	{
		if (encoding == null)
		{
			initEncoding();
		}
		try
		{
			return str.getBytes(encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			System.out.println("Utils.string2byte()" + e.toString());
			return new byte[0];
		}
	}

	// three cipher passes over each 8-byte block with the three 8-byte parts
	// of the key: encrypt-decrypt-encrypt, reversed for decryption
	private static byte[] cryptBlocks(final byte[] byteData, final byte[] byteKey, boolean doEncryption)
	{
		// Data is zero-padded to whole 8-byte blocks, at least one: 5 bytes give one block, 9
		// bytes give two, and empty data gives 8 zero bytes.
		int blockCount = (byteData.length + 7) / 8;
		if (blockCount == 0)
			blockCount++;

		byte[] byteData2 = resizeBytes(byteData, blockCount * 8);
		// The key is cut or zero-padded to 24 bytes, so only its first 24 bytes count.
		byte[] byteKey2 = resizeBytes(byteKey, 24);

		BlockCipher cipher = new BlockCipher();
		for (int i = 0; i < blockCount; i++)
		{
			int j = i * 8;
			// Encryption runs key parts 0, 8, 16 as encrypt, decrypt, encrypt. Decryption runs
			// parts 16, 8, 0 as decrypt, encrypt, decrypt, undoing it step by step.
			boolean isReversed = !doEncryption;
			int direction = isReversed ? 0 : 1;
			int directionStart = isReversed ? 16 : 0;
			int directionMod = isReversed ? -8 : 8;

			for (int k = 0; k < 3; k++)
			{
				cipher.setKey(byteKey2, directionStart);
				if (direction != 0)
				{
					cipher.encryptBlock(byteData2, j, byteData2, j);
				}
				else
				{
					cipher.decryptBlock(byteData2, j, byteData2, j);
				}
				direction = direction == 0 ? 1 : 0;
				directionStart += directionMod;
			}

		}

		if (!doEncryption)
		{
			int i;
			// Decryption strips every trailing zero byte, both the padding and any zero bytes the
			// plain text itself ended with.
			for (i = byteData2.length - 1; i >= 0 && byteData2[i] == 0; i--)
				;
			byteData2 = resizeBytes(byteData2, i + 1);
		}

		return byteData2;
	}

	private static byte[] resizeBytes(final byte[] data, final int newlen)
	{
		final byte[] result = new byte[newlen];
		System.arraycopy(data, 0, result, 0, Math.min(newlen, data.length));
		return result;
	}

	private static String bytesToString(byte[] bytes)
	{
		if (encoding == null)
		{
			initEncoding();
		}
		try
		{
			return new String(bytes, encoding);
		}
		catch (Exception e)
		{
			System.out.println("Utils.byte2string() with encoding : " + e.toString());
		}
		try
		{
			return new String(bytes);
		}
		catch (Exception e2)
		{
			System.out.println("Utils.byte2string() without encoding : " + e2.toString());
		}
		return "";
	}

	private static void initEncoding()
	{
		try
		{
			// Check to see if the platform has UTF-8 encoding compiled in.
			"".getBytes("UTF-8");
			encoding = "UTF-8";
		}
		catch (UnsupportedEncodingException uee)
		{
			encoding = System.getProperty("microedition.encoding");
		}
	}

	private static String bytesToHex(final byte[] bytes)
	{
		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// The mask turns the signed byte into 0..255; values below 16 get a leading zero, so
			// 10 becomes "0a".
			final int x = bytes[i] & 0xff;
			if (x < 16)
			{
				buf.append('0');
			}
			buf.append(Integer.toString(x, 16));
		}
		return buf.toString();
	}

	private static byte[] hexToBytes(String str)
	{
		int sLen = str.length();
		// A trailing odd character is ignored; a non-hex pair throws NumberFormatException, which
		// getAccountPassword catches.
		byte[] buf = new byte[sLen / 2];
		int x = 0;
		String s;
		for (int i = 0; i < buf.length; i++)
		{
			s = str.substring(x, x += 2);
			buf[i] = (byte) Integer.parseInt(s, 16);
		}
		return buf;
	}

	/**
	 * Fills splashRoots and splashFilenames in step, so entry i of each belongs to the same
	 * directory. Subdirectories are added before their parent because the recursion runs before
	 * the parent's own entry is saved.
	 */
	public static void collectImageFiles(String rootPath, Vector splashRoots, Vector splashFilenames, boolean recurse)
	{
		try
		{
			FileConnection fc = (FileConnection) Connector.open(rootPath, Connector.READ);
			if (fc.isDirectory())
			{
				Vector fileList = new Vector();
				Enumeration children = fc.list();
				Connection oldFc = fc;
				StringBuffer sbPath;
				String newPath;
				// The do-while(false) body runs exactly once.
				do
				{
					oldFc.close();
					while (children.hasMoreElements())
					{
						if (recurse)
						{
							sbPath = new StringBuffer();
							sbPath.append(rootPath);
							// Child names are appended straight to rootPath, so rootPath must end
							// with '/'; directory names from list() carry their own trailing '/'.
							sbPath.append((String) children.nextElement());
							newPath = sbPath.toString();
							fc = (FileConnection) Connector.open(newPath, Connector.READ);
							if (fc.isDirectory())
							{
								collectImageFiles(newPath, splashRoots, splashFilenames, true);
							}
							else
							{
								String filename = fc.getName();
								if (isImageFile(filename))
									fileList.addElement(filename);
							}
							fc.close();
						}
						else
						{
							String filename = (String) children.nextElement();
							if (isImageFile(filename))
								fileList.addElement(filename);
						}
					}

					// save
					splashRoots.addElement(rootPath);
					splashFilenames.addElement(fileList);
				}
				while (false);
			}
		}
		catch (Exception e)
		{
		}
	}

	public static final String[] IMAGE_EXTENSIONS =
	{
		".jpg", ".jpeg"
	};

	public static boolean isImageFile(String filename)
	{
		if (filename == null)
		{
			return false;
		}
		boolean isImage = false;
		// The match ignores case, so "PHOTO.JPG" counts.
		String name = filename.toLowerCase();
		for (int i = 0; i < IMAGE_EXTENSIONS.length; i++)
		{
			if (name.endsWith(IMAGE_EXTENSIONS[i]))
			{
				isImage = true;
				break;
			}
		}
		return isImage;
	}

	public static boolean isKnownPrefix(String lastPrefix)
	{
		if (isEmpty(lastPrefix))
		{
			return false;
		}
		for (int i = 0; i < Resources.knownPrefixes.length; i++)
		{
			if (equalsIgnoreCase(lastPrefix, Resources.knownPrefixes[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Return codes: 0 open, write or close failed, 1 no data, 2 file exists and overwrite is
	 * false, 3 written, 4 no path.
	 */
	public static byte writeFile(byte[] fileData, String path, boolean overwrite)
	{
		if (fileData == null)
			return 1;

		if (path == null)
			return 4;
		OutputStream os = null;
		FileConnection uc = null;

		StringBuffer sb = new StringBuffer();
		sb.append("");
		sb.append(path);
		path = sb.toString();

		try
		{
			uc = (FileConnection) Connector.open(path);

			boolean exists = uc.exists();

			// Overwrite deletes and re-creates the file, so no old bytes remain past the new
			// length.
			if (exists && overwrite)
			{
				uc.delete();
			}
			exists = uc.exists();

			if (!exists || overwrite)
			{
				uc.create();
				os = uc.openOutputStream();
				os.write(fileData);
				os.flush();
			}
			else
			{
				// file exists
				return 2;
			}

		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// couldn't open file
			return 0;
		}
		finally
		{
			// A failed close returns 0 from finally and replaces any earlier result, including 2.
			try
			{
				if (os != null)
					os.close();

				if (uc != null)
				{
					uc.close();
				}
			}
			catch (Exception ex)
			{
				// couldn't close file
				return 0;
			}
		}

		// file written
		return 3;
	}

	/**
	 * Reads the whole file at the given path.
	 * 
	 * @param path
	 * @return byte[] file data
	 * @throws Exception
	 *             if the file does not exist or cannot be read
	 * @throws IOException
	 */
	public static byte[] readFile(String path) throws IOException, Exception
	{

		FileConnection uc = null;
		InputStream is = null;
		byte[] fileData;
		try
		{

			uc = (FileConnection) Connector.open(path, Connector.READ);

			// A missing file throws instead of returning empty data.
			if (!uc.exists())
			{
				uc.close();
				throw new Exception("file not exist");
			}

			is = uc.openInputStream();
			// Reads exactly fileSize bytes. The loop covers short reads; if the stream ends early,
			// the rest of the array stays zero.
			int buffLen = (int) uc.fileSize();
			fileData = new byte[buffLen];
			int off = 0, n;
			while (off < buffLen && (n = is.read(fileData, off, buffLen - off)) > 0)
				off += n;
			is.close();
			uc.close();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// force close resources
			if (is != null)
			{
				// Closing again after the normal close does no harm here because close errors are
				// swallowed.
				try
				{
					is.close();
				}
				catch (Exception e2)
				{
				}
			}
			if (uc != null)
			{
				try
				{
					uc.close();
				}
				catch (Exception e)
				{
				}

			}
		}

		return fileData;
	}

	/**
	 * <p>
	 * Shorten a String down to the specified width by keeping its start and
	 * its end and putting a dummy string between them.
	 * </p>
	 * 
	 * @param string
	 *            The original String to be shortened.
	 * @param font
	 *            The Font using to display the String.
	 * @param length
	 *            The maximum width of the String.
	 * @param midToken
	 *            The dummy string to put in the middle
	 * 
	 * @return A shortened version of the original String.
	 */
	public static String fitWithSuffix(final Font font, final String string, final int length, final String midToken)
	{
		int stringWidth = font.stringWidth(string);

		if (stringWidth <= length)
		{
			return string;
		}

		if (string.length() == 0)
		{
			return "";
		}

		String endBuffer;
		String backBuffer;
		String frontBuffer;
		int last = string.length() - 1;
		int lowerLimit = length / 4;

		// shortest end part that is at least a quarter of the width wide
		int i = last;
		while (true)
		{
			endBuffer = string.substring(i);
			if (i <= 0 || font.stringWidth(endBuffer) >= lowerLimit)
			{
				break;
			}
			i--;
		}

		backBuffer = midToken + endBuffer;
		int minLength = length - font.stringWidth(backBuffer);

		frontBuffer = string;
		// The front part is the longest prefix narrower than what remains after midToken and the
		// end part. It is empty when minLength is 0 or less.
		for (int j = 1; j <= string.length(); j++)
		{
			if (font.stringWidth(string.substring(0, j)) >= minLength)
			{
				frontBuffer = string.substring(0, j - 1);
				break;
			}
		}
		String fitLabel = frontBuffer + backBuffer;
		return fitLabel;
	}

	/**
	 * determines if a String object is null or is of zero length
	 */
	public static final boolean isNullOrEmpty(String aString)
	{
		if (aString == null || aString.length() == 0)
		{
			return true;
		}

		return false;
	}

	// scales the image into a square, one clipped pixel at a time
	public static Image tileToSquare(Image image)
	{
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		int destWidth = Resources.squareImageSize;
		int destHeight = Resources.squareImageSize;
		Image tiledImage = Image.createImage(destWidth, destHeight);
		Graphics g = tiledImage.getGraphics();

		for (int destY = 0; destY < destHeight; destY++)
		{
			for (int destX = 0; destX < destWidth; destX++)
			{
				int sourceX = destX * srcWidth / destWidth;
				int sourceY = destY * srcHeight / destHeight;
				// The one-pixel clip lets drawImage copy a single source pixel per call, a
				// nearest-neighbour scale without getRGB, at one draw per target pixel.
				g.setClip(destX, destY, 1, 1);
				g.drawImage(image, destX - sourceX, destY - sourceY, Graphics.TOP | Graphics.LEFT);
			}
		}

		// Returns an immutable copy of the mutable drawing image.
		tiledImage = Image.createImage(tiledImage);
		return tiledImage;
	}

	public static byte[] encodeBmp(Image image) throws IOException
	{
		final int w = image.getWidth();
		final int h = image.getHeight();
		int[] rgbArray = new int[w * h];
		image.getRGB(rgbArray, 0, w, 0, 0, w, h);

		// Each BMP row is padded to a multiple of 4 bytes: width 5 gives 15 bytes plus 1 padding,
		// 16 bytes per row.
		int padding = (4 - (w % 4)) % 4;

		int dataDim = w * 3 + padding; // width of padded bmp data as file
										// format
		int len = 54 + h * dataDim; // total file length

		ByteArrayOutputStream bout = new ByteArrayOutputStream(len);
		DataOutputStream dout = new DataOutputStream(bout);

		dout.writeByte(66); // Magic Bytes 0x42 0x4D
		dout.writeByte(77);

		// DataOutputStream writes big-endian while BMP fields are little-endian, hence the swaps.
		dout.writeInt(swapInt(len)); // int size
		dout.writeInt(0); // ints reserved 1 & 2
		// Pixel data starts after the 14-byte file header and the 40-byte info header, 54 bytes in
		// all.
		dout.writeInt(swapInt(54)); // int offset
		dout.writeInt(swapInt(40)); // int size2
		dout.writeInt(swapInt(w)); // int width
		dout.writeInt(swapInt(h)); // int height
		dout.writeShort(swapShort((short) 1)); // short planes
		dout.writeShort(swapShort((short) 24)); // short bitCount
		dout.writeInt(0); // compression
		dout.writeInt(0); // imageSize (can be 0 for no compression)
		dout.writeInt(0); // xPixelsPerMeter
		dout.writeInt(0); // yPixelsPerMeter
		dout.writeInt(0); // colorsUsed
		dout.writeInt(0); // colorsImportant

		// Write data
		for (int y = h - 1; y >= 0; y--)
		{
			for (int x = 0; x < w; x++)
			{
				// Rows are written bottom-up as BMP expects, each pixel as blue, green, red; alpha
				// is dropped.
				int pixel = rgbArray[x + y * w];
				dout.writeByte(pixel & 0xFF); // b
				dout.writeByte((pixel >>> 8) & 0xFF); // g
				dout.writeByte((pixel >>> 16) & 0xFF); // r
			}
			for (int x = 0; x < padding; x++)
			{
				dout.writeByte(0);
			}
		}

		byte[] bmp = bout.toByteArray();
		bout.close();

		if (bmp.length != len)
		{ // sanity check
			throw new RuntimeException("bad math");
		}
		return bmp;
	}

	private static int swapInt(int v)
	{
		// Reverses the byte order: 54 (0x36) becomes 0x36000000, which is written as 36 00 00 00.
		return (v & 0xff) << 24 | ((v >> 8) & 0xff) << 16 | ((v >> 16) & 0xff) << 8 | ((v >> 24) & 0xff) << 0;
	}

	private static short swapShort(short v)
	{
		return (short) ((v & 0xff) << 8 | ((v >> 8) & 0xff) << 0);
	}

	// Names AppContext2, ContactListScreen, ChatTranscript and MsnPayloadWriter use.
	/** Marks user activity now, so the shared canvas does not count as idle (markKeyTime). */
	public static void refresh()
	{
		markKeyTime();
	}

	/** Empties the number scanner's token buffer and state (resetParser). */
	public static void clearBuffers()
	{
		resetParser();
	}

	/** Adds a number still pending in the scanner to the matches (addPendingToken). */
	public static Vector prepareMatches(Vector matches)
	{
		return addPendingToken(matches);
	}

	/**
	 * Content that is not text ("text/..." or none) is binary and goes the attachment way; the
	 * check ignores case, e.g. "image/jpeg" and "Audio/AMR" are binary, "text/plain" is not.
	 */
	public static boolean isBinaryContentType(String contentType)
	{
		// A null or empty content type counts as not binary.
		if (isEmpty(contentType))
		{
			return false;
		}
		return !contentType.trim().toLowerCase().startsWith("text/");
	}

	// Names HeaderView uses for the two fitting helpers above.

	// Other names the controller (AppContext2) uses.

	/** True when both are null or equal. */
	public static boolean areEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

}
