/*
 * Splits text into lines that fit a pixel width in the given Font. offset persists between calls,
 * so each call to nextLine or nextLineWithin returns where the next line starts, and -1 once the
 * text is used up.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextLineBreaker {

    private Font font;
    private String text;
    private int maxWidth = 0;
    private int offset = 0;

    public TextLineBreaker(Font f, String s, int maxW) {
        font = f;
        text = s;
        maxWidth = maxW;
    }

    public final int nextLine() {
        return measureLine(maxWidth, true);
    }

    public final int nextLineWithin(int maxWidth) {
        return measureLine(maxWidth, true);
    }

    /**
     * Grows the line a word at a time, where characters above space form words, keeping offset at
     * the last end that fits. It stops on overflow, at the end of the text or at CR or LF, and the
     * returned offset skips one delimiter. For "ab cd" with room only for "ab", offset becomes 2
     * and 3 is returned, so the next call starts at "cd".
     */
    private int measureLine(int max, boolean delim) {
        boolean end = false;
        int j, paragraphOffset = offset, length = text.length();
        if (offset >= length) return -1;
        int startOffset = offset;
        while (true) {
            if (paragraphOffset < length) {
                if (text.charAt(paragraphOffset) > ' ') {
                    ++paragraphOffset;
                    continue;
                }
                end = true;
            }
            if (paragraphOffset >= length && !delim) {
                return -1;
            }
            int width = font.substringWidth(text, startOffset, paragraphOffset - startOffset);
            if (offset == startOffset && width > max) {
                if (!delim && end) {
                    return -1;
                }
                // A single word wider than the line: cut it at the last fitting character
                j = startOffset;
                do {
                    ++j;
                } while (font.substringWidth(text, startOffset, j - startOffset) <= max && j < length);
                if (j - 1 > startOffset) --j;
                offset = --j;
                break;
            }
            if (width <= max) {
                offset = paragraphOffset;
            }
            if (width > max || paragraphOffset >= length || text.charAt(paragraphOffset) == '\n' || text.charAt(paragraphOffset) == '\r') {
                break;
            }
            ++paragraphOffset;
        }
        if (offset >= length) return offset;
        return ++offset;
    }
}
