/*
 * These tests drive an ItemMenuScreen through the Dispatcher singleton canvas. Each test installs
 * a screen with Dispatcher.setScreen, then either sends key codes to canvas.keyPressed or paints
 * the canvas into an off-screen Image and samples pixels. startDevice must run before any canvas
 * is used. The tests share Dispatcher's static screen and the static ItemMenuScreen.timedOut flag,
 * so each test sets its own screen first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An ItemMenuScreen with three check rows shown on the shared Dispatcher canvas: painting it
 * through the canvas highlights the selected row, and the down / up keys move the highlight.
 */
public class ItemMenuScreenKeysTest {

    private static final int HIGHLIGHT = 0xFF0000;
    private static final int BACKGROUND = 0xFFFFFF;

    /** MicroEmulator's default device without a window, as org.microemu.app.Headless sets it up. */
    @BeforeClass
    public static void startDevice() throws Exception {
        System.setProperty("fileconn.dir.photos", "file:///root/photos/");
        ImSession.device();
    }

    private static ItemMenuScreen screenWithRows() {
        ItemMenuScreen screen = new ItemMenuScreen(1001);
        screen.addItem(new CheckableItem(4, "Alpha"));
        screen.addItem(new CheckableItem(4, "Beta"));
        screen.addItem(new CheckableItem(4, "Gamma"));
        // Slots 0 and 17 get the test's own background and highlight colours, so sampled pixels
        // can be compared with these constants.
        screen.colors[0] = BACKGROUND;
        screen.colors[17] = HIGHLIGHT;
        screen.colors[18] = 0x000000;
        return screen;
    }

    /** The colour at the right end of each row, where only the highlight paints. */
    private static int[] rowColours(Dispatcher canvas, ItemMenuScreen screen) {
        Image frame = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        Graphics g = frame.getGraphics();
        canvas.paint(g);
        int[] colours = new int[screen.items.size()];
        // Rows are assumed to start 5 px below the header and to be separated by 5 px gaps. For
        // example, with headerHeight 20 and rows 16 px high, the first sample is at y 33 and the
        // second at y 54.
        int y = BaseCanvas.headerHeight + 5;
        for (int i = 0; i < colours.length; i++) {
            BaseItem item = (BaseItem) screen.getItem(i);
            int[] pixel = new int[1];
            // The sample is taken 20 px in from the right edge, at the vertical middle of the row.
            frame.getRGB(pixel, 0, 1, BaseCanvas.width - 20, y + item.getHeight() / 2, 1, 1);
            // Masking drops the alpha byte, so the value compares equal to the 0xRRGGBB constants.
            colours[i] = pixel[0] & 0xFFFFFF;
            y += item.getHeight() + 5;
        }
        return colours;
    }

    private static int keyFor(Dispatcher canvas, int action) {
        // Tries key codes -1 down to -9 and returns the first one the canvas maps to the requested
        // game action. If none maps, it throws an AssertionError, which fails the test.
        for (int code = -1; code > -10; code--) {
            if (canvas.getGameAction(code) == action) {
                return code;
            }
        }
        throw new AssertionError("no key for game action " + action);
    }

    @Test
    public void downAndUpMoveTheHighlightedRow() {
        Dispatcher canvas = Dispatcher.getInstance();
        ItemMenuScreen screen = screenWithRows();
        Dispatcher.setScreen(screen);
        assertSame(screen, Dispatcher.getScreen());

        int[] rows = rowColours(canvas, screen);
        assertEquals(HIGHLIGHT, rows[0]);
        assertEquals(BACKGROUND, rows[1]);
        assertEquals(BACKGROUND, rows[2]);

        canvas.keyPressed(keyFor(canvas, Canvas.DOWN));
        rows = rowColours(canvas, screen);
        assertEquals(1, screen.getSelectedIndex());
        assertEquals(BACKGROUND, rows[0]);
        assertEquals(HIGHLIGHT, rows[1]);

        // Down then up should land back on row 1, so the up key must undo the down key.
        canvas.keyPressed(keyFor(canvas, Canvas.DOWN));
        canvas.keyPressed(keyFor(canvas, Canvas.UP));
        rows = rowColours(canvas, screen);
        assertEquals(1, screen.getSelectedIndex());
        assertEquals(HIGHLIGHT, rows[1]);
        assertEquals(BACKGROUND, rows[2]);
    }

    @Test
    public void theSoftKeyBarIsPaintedOverTheScreen() {
        Dispatcher canvas = Dispatcher.getInstance();
        ItemMenuScreen screen = screenWithRows();
        Dispatcher.setScreen(screen);
        Image frame = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        canvas.paint(frame.getGraphics());
        int[] pixel = new int[1];
        // Samples one pixel at x 1 on the second-to-last row. Any colour other than the background
        // shows that something was painted over the screen there.
        frame.getRGB(pixel, 0, 1, 1, BaseCanvas.screenHeight - 2, 1, 1);
        assertNotEquals(BACKGROUND, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void upOnAFormWithNoRowsDoesNothing() {
        Dispatcher canvas = Dispatcher.getInstance();
        ItemMenuScreen screen = new ItemMenuScreen(1001);
        Dispatcher.setScreen(screen);
        // With no rows, up must leave the same screen installed and must not throw.
        canvas.keyPressed(keyFor(canvas, Canvas.UP));
        assertSame(screen, Dispatcher.getScreen());
    }

    @Test
    public void aPasswordFormJustShownIsNotTimedOut() {
        ItemMenuScreen screen = new ItemMenuScreen(1001);
        screen.addItem(new InputField("Password", 3));
        Dispatcher.setScreen(screen);
        screen.tick();
        // The static flag is read and cleared before asserting, so a failure here does not leave
        // it set for other tests.
        boolean timedOut = ItemMenuScreen.timedOut;
        ItemMenuScreen.timedOut = false;
        assertFalse("timed out on its first tick", timedOut);
    }

    @Test
    public void aFullNumberFieldTakesNoMoreDigits() {
        Dispatcher canvas = Dispatcher.getInstance();
        ItemMenuScreen screen = new ItemMenuScreen(1001);
        InputField pin = new InputField("PIN", 1);
        pin.maxLength = 3;
        screen.addItem(pin);
        Dispatcher.setScreen(screen);
        // Each char is sent as its key code. With maxLength 3, the fourth digit must be dropped.
        for (char key : "1234".toCharArray()) {
            canvas.keyPressed(key);
        }
        assertEquals("123", pin.getText());
    }

    @Test
    public void aWordWiderThanTheLineIsCutIntoLinesThatFit() {
        Font f = Font.getDefaultFont();
        // The limit is three W widths plus half a W. The eight-W word cannot fit on one line, so
        // it has to be split.
        int max = f.stringWidth("WWW") + f.charWidth('W') / 2;
        for (Object line : Utils.wrapText("WWWWWWWW", f, max)) {
            assertTrue(line + " is wider than " + max, f.stringWidth((String) line) <= max);
        }
    }
}
