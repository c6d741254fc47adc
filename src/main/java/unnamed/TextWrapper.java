package unnamed;

import javax.microedition.lcdui.Font;

/**
 * TextLineBreaker under the names Utils.wrapItems uses: nextLineEnd() = nextLine(),
 * nextLineEndWithin(int) = nextLineWithin(int).
 */
public final class TextWrapper {

    private final TextLineBreaker breaker;

    public TextWrapper(Font font, String text, int maxWidth) {
        breaker = new TextLineBreaker(font, text, maxWidth);
    }

    public final int nextLineEnd() {
        return breaker.nextLine();
    }

    public final int nextLineEndWithin(int maxWidth) {
        return breaker.nextLineWithin(maxWidth);
    }
}
