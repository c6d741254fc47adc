/*
 * Checks drawing and key handling of alice's logged-in session. setup starts it only once. The
 * tests share the contact list, the Dispatcher canvas and static fields such as the masked-text
 * buffer and the last key time. So several tests put back the screen, the size, a check state or a
 * group's expansion in finally blocks. Drawing is checked in two ways: some tests paint into
 * off-screen Images through Dispatcher.paint and count or compare pixels, and others read the
 * emulator's display image. Keys go through ImSession's press and pressGameKey.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.list;
import static unnamed.ImSession.press;
import static unnamed.ImSession.pressGameKey;
import static unnamed.ImSession.select;
import static unnamed.ImSession.waitFor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Alice's contact list (ImSession) frame after frame and while idle, its keys (Down, digit
 * shortcuts, after a size change, select on a group), the service grid's selected tile after a
 * size change, a form's clear key and password mask, and a notice over the chat form.
 */
public class ScreenRedrawAndKeysTest {

    @BeforeClass
    public static void loggedIn() throws Exception {
        ImSession.start();
    }

    /**
     * Casts the current screen, so callers need the contact list on top; another screen there
     * throws ClassCastException.
     */
    private static ContactListScreen screen() {
        return (ContactListScreen) Dispatcher.getScreen();
    }

    /** Pixels of the rows' area that are not the list's white. */
    private static int drawn(Image frame) {
        // Samples four rows starting at the list's view top and counts every pixel whose RGB,
        // ignoring alpha, is not white; a drawn row with text gives a count above zero.
        int top = AppContext2.getInstance().getViewTop();
        int h = 4 * screen().rowHeight;
        int[] px = new int[BaseCanvas.screenWidth * h];
        frame.getRGB(px, 0, BaseCanvas.screenWidth, 0, top, BaseCanvas.screenWidth, h);
        int n = 0;
        for (int p : px) {
            n += (p & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theRowsStayOnTheNextFrame() throws Exception {
        Image frame = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // onResume prepares the list before the first paint.
        screen().onResume();
        Dispatcher.getInstance().paint(frame.getGraphics());
        int rows = drawn(frame);
        assertTrue(rows > 0);
        Dispatcher.getInstance().paint(frame.getGraphics()); // nothing changed: the rows stay
        // At least as many pixels as before: a second paint with nothing changed must not blank
        // the rows.
        assertTrue(drawn(frame) >= rows);
    }

    @Test
    public void theListShownAgainCoversThePreviousScreen() throws Exception {
        Image frame = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        Graphics g = frame.getGraphics();
        g.setColor(0xFF0000); // what the previous screen left
        g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        // After onShown a single paint must cover the whole frame; any red pixel left fails the
        // test.
        screen().onShown();
        Dispatcher.getInstance().paint(g);
        int[] px = new int[BaseCanvas.screenWidth * BaseCanvas.screenHeight];
        frame.getRGB(px, 0, BaseCanvas.screenWidth, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        for (int p : px) {
            assertNotEquals(0xFF0000, p & 0xFFFFFF);
        }
    }

    @Test
    public void aTickedTileLeavesThePopupsCancelLabel() throws Exception {
        // The Cancel command is one shared object, so a label changed while a tile is ticked would
        // show on every popup; the tile's old tick state is put back after the move.
        GridPickerCanvas grid = ImSession.app.baseScreen;
        String cancel = Resources.cancelCommand.getLabel();
        boolean ticked = grid.checkStates[grid.getSelectedIndex()];
        grid.checkStates[grid.getSelectedIndex()] = true;
        ImSession.app.dispatchCommand(BaseCanvas.ACTION_MOVE, grid);
        grid.checkStates[grid.getSelectedIndex()] = ticked;
        assertEquals(cancel, Resources.cancelCommand.getLabel());
    }

    @Test
    public void downFromAGroupReachesItsFirstContact() throws Exception {
        select("[Friends]");
        pressGameKey(Canvas.DOWN);
        // bob is the first contact of the Friends group in alice's list.
        assertEquals("bob", ((ContactEntry) list().getItem(screen().getSelectedIndex())).path);
    }

    /** The emulator's screen as the window shows it: the rows' area below the top row. */
    private static int[] rowsShown() {
        // Reads the image the emulator window shows, not an off-screen frame, so this catches a
        // change that is painted but not flushed to the display.
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // Starts one row below the view top, skipping the selected group row, and covers three
        // rows.
        int top = AppContext2.getInstance().getViewTop() + screen().rowHeight;
        return shown.getRGB(0, top, BaseCanvas.screenWidth, 3 * screen().rowHeight, null, 0, BaseCanvas.screenWidth);
    }

    @Test
    public void selectOnAGroupDrawsItCollapsedAtOnce() throws Exception {
        select("[Friends]");
        int[][] shown = {rowsShown()};
        // The old shown[0] is read before the assignment replaces it, so each poll compares the
        // previous sample with a new one until two in a row match.
        waitFor("the rows drawn", () -> Arrays.equals(shown[0], shown[0] = rowsShown())); // alike 100 ms apart
        pressGameKey(Canvas.FIRE); // collapses Friends: bob's row goes
        try {
            waitFor("the collapsed group drawn", () -> !Arrays.equals(shown[0], rowsShown()));
        } finally {
            // A second select expands Friends again for the other tests.
            pressGameKey(Canvas.FIRE);
        }
    }

    @Test
    public void aDigitPicksItsOptionsEntry() throws Exception {
        select("[Friends]");
        press(-6); // Options
        // The menu's command list is private and read by reflection; the position of View in it is
        // the digit to press, for example index 2 gives key '2'.
        Field f = CommandMenu.class.getDeclaredField("commands");
        f.setAccessible(true);
        int view = ((Vector) f.get(CommandMenu.getInstance())).indexOf(CommandSet.viewCommand);
        press('0' + view); // '#' is row 0, so digit n is row n
        waitFor("the archive list 1036", () -> Dispatcher.getScreen().code == 1036);
        // Leaves the archive list the same way the user's back would.
        ImSession.app.navigator.goBack();
        waitFor("the contact list again", () -> Dispatcher.getScreen() instanceof ContactListScreen);
    }

    @Test
    public void keysStillWorkAfterASizeChange() throws Exception {
        Dispatcher canvas = Dispatcher.getInstance();
        int w = BaseCanvas.screenWidth;
        int h = BaseCanvas.screenHeight;
        // Swapping width and height gives the landscape size.
        canvas.sizeChanged(h, w); // landscape
        canvas.sizeChanged(w, h); // and back
        // A painted frame ends the pause that follows a size change, so the key below is handled.
        canvas.paint(Image.createImage(w, h).getGraphics());
        int before = screen().getSelectedIndex();
        pressGameKey(Canvas.DOWN);
        assertNotEquals(before, screen().getSelectedIndex());
    }

    /** The service grid's tiles as drawn (the frame above the soft keys). */
    private static int[] tiles() {
        // The grid's area is everything above the bottom soft-key bar.
        int h = BaseCanvas.screenHeight - BaseCanvas.bottomBarHeight;
        Image frame = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        Dispatcher.getInstance().paint(frame.getGraphics());
        int[] px = new int[BaseCanvas.screenWidth * h];
        frame.getRGB(px, 0, BaseCanvas.screenWidth, 0, 0, BaseCanvas.screenWidth, h);
        return px;
    }

    @Test
    public void theGridMarksItsSelectedTileAfterASizeChange() throws Exception {
        Dispatcher canvas = Dispatcher.getInstance();
        int w = BaseCanvas.screenWidth;
        int h = BaseCanvas.screenHeight;
        BaseCanvas before = Dispatcher.getScreen();
        // The grid is shown in place of the contact list; the finally block restores the size, the
        // old screen and a frame.
        Dispatcher.setScreen(ImSession.app.baseScreen);
        try {
            canvas.sizeChanged(h, w); // landscape
            int[] tiles = tiles();
            pressGameKey(Canvas.RIGHT);
            // The frame must differ after moving right, showing that the selection is drawn in the
            // new size.
            assertFalse("the selection shows in landscape", Arrays.equals(tiles, tiles()));
            canvas.sizeChanged(w, h); // and back
            tiles = tiles();
            pressGameKey(Canvas.RIGHT);
            assertFalse("the selection shows again in portrait", Arrays.equals(tiles, tiles()));
        } finally {
            canvas.sizeChanged(w, h);
            Dispatcher.setScreen(before);
            canvas.paint(Image.createImage(w, h).getGraphics()); // the frame that ends the size change's pause
        }
    }

    @Test
    public void idleTheListStillShowsCarolComingOnline() throws Exception {
        // lastKeyTime is private, so it is set by reflection; zero makes the last key look long
        // past, and Dispatcher.isIdle confirms the idle state.
        Field last = Utils.class.getDeclaredField("lastKeyTime");
        last.setAccessible(true);
        last.setLong(null, 0L); // no key for a long time
        assertTrue(Dispatcher.isIdle());
        new ImSession.OtherUser().login("carol", "carol123");
        waitFor("carol online", () -> list().findContact("carol").online);
        // The list's loaded flag dropping after carol comes online shows the idle list still
        // redraws.
        waitFor("the list drawn again", () -> !list().loaded);
    }

    @Test
    public void aFormsClearKeyDeletesALetterIsHarmlessAndThePasswordIsMasked() throws Exception {
        Field masked = InputField.class.getDeclaredField("maskedText");
        masked.setAccessible(true);
        ((StringBuffer) masked.get(null)).setLength(0); // shared by all fields: the login's is in it
        ItemMenuScreen form = new ItemMenuScreen(1001);
        // A field built with mode 3 whose text is echoed masked through maskedText.
        InputField password = new InputField("Password", 3);
        form.addItem(password);
        BaseCanvas before = Dispatcher.getScreen();
        Dispatcher.setScreen(form);
        try {
            // '3' types a letter, 'q' adds nothing, and the clear key removes the letter, so the
            // field ends empty.
            press('3');
            press('q'); // a letter on the computer's keyboard: nothing
            press(-8); // the clear key
            assertEquals("", password.getText());
            // The new letter is readable in the mask at first and turns into a star after a delay.
            press('2');
            assertEquals("a", masked.get(null).toString());
            waitFor("the password masked", () -> "*".equals(masked.get(null).toString()));
        } finally {
            Dispatcher.setScreen(before);
        }
    }

    @Test
    public void aPasswordLeftAtOnceIsMasked() throws Exception {
        Field masked = InputField.class.getDeclaredField("maskedText");
        masked.setAccessible(true);
        ((StringBuffer) masked.get(null)).setLength(0);
        // Two fields, so Down moves focus out of the password field.
        ItemMenuScreen form = new ItemMenuScreen(1001);
        form.addItem(new InputField("Password", 3));
        form.addItem(new InputField("User ID", 0));
        BaseCanvas before = Dispatcher.getScreen();
        Dispatcher.setScreen(form);
        try {
            press('2');
            assertEquals("a", masked.get(null).toString());
            pressGameKey(Canvas.DOWN); // within the 3 s it stays readable in the field
            assertEquals("*", masked.get(null).toString());
        } finally {
            Dispatcher.setScreen(before);
        }
    }

    @Test
    public void theChatFormComesBackAfterTheEmptySendNotice() throws Exception {
        new ImSession.OtherUser().login("bob", "bob123");
        waitFor("bob online", () -> list().findContact("bob").online);
        select("bob");
        pressGameKey(Canvas.FIRE); // Chat
        Display display = Display.getDisplay(App.getMidlet());
        waitFor("the chat form", () -> display.getCurrent() instanceof Form);
        Displayable chat = display.getCurrent();
        // An empty input makes Send show a notice instead of sending.
        ImSession.app.inputField.setString("");
        Dispatcher.getInstance().commandAction(CommandSet.inputCommand, chat); // Send
        waitFor("the notice", Splash::isActive);
        press(-6); // its left soft key, in portrait
        waitFor("the chat form again", () -> !Splash.isActive() && display.getCurrent() == chat);
        // Back from the chat must reach the contact list with the navigator's target set to it.
        ImSession.app.navigator.goBack();
        waitFor("the contact list again", () -> Dispatcher.getScreen() instanceof ContactListScreen
                && ImSession.app.navigator.currentTarget == Dispatcher.getScreen());
    }
}
