/*
 * Drives alice's MIDlet through the picture features of a chat with bob, a second user logged in
 * through ImSession. Setup runs once. It points user.home at a new temporary folder, so
 * MicroEmulator's file roots sit under it. It writes two JPEGs into a photos folder and names that
 * folder in fileconn.dir.photos. Then it starts the session and opens the chat with bob. The tests
 * share bob, the photos folder and the open chat form. openGallery and back bracket each gallery
 * visit, so a test leaves the chat form showing. Every step waits with waitFor on a screen code or
 * on the current Displayable instead of asserting at once.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.app;
import static unnamed.ImSession.get;
import static unnamed.ImSession.waitFor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pictures in a chat between alice (the MIDlet on the stand-in server, JSR-75 files through
 * MicroEmulator's FileSystem with the photos folder file:///c/photos/) and bob: the gallery list
 * 1039 from the folder, a picture previewed (1016) and sent to bob, and bob's picture viewed
 * (1015) and saved under a name (1065), with the overwrite question (alert 1063); bob's picture
 * drawn in the open chat as it arrives.
 */
public class PictureTest {
    /**
     * The second user, logged in during setup; its poll returns the text delivered to bob, which
     * the send test searches for an image type.
     */
    private static ImSession.OtherUser bob;
    private static File photos;

    /**
     * Builds a one-colour JPEG in memory by setting every pixel and encoding with ImageIO; for
     * example jpeg(16, 12, 0xFF0000) fills 192 pixels red.
     */
    private static byte[] jpeg(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void chatWithBobAndTwoPictures() throws Exception {
        System.setProperty("java.awt.headless", "true"); // before ImageIO makes the pictures
        File home = Files.createTempDirectory("pictures").toFile();
        System.setProperty("user.home", home.getPath()); // MicroEmulator's file:/// roots are under it
        File root = new File(home, ".microemulator/filesystem/c");
        photos = new File(root, "photos");
        // The home folder is new, so both mkdirs calls must return true; the empty folder serves
        // the test of a gallery with nothing in it.
        assertTrue(photos.mkdirs() && new File(root, "empty").mkdirs());
        // Exactly two pictures are written, one landscape and one portrait, so the gallery test
        // can expect two labels.
        Files.write(new File(photos, "red.jpg").toPath(), jpeg(16, 12, 0xFF0000));
        Files.write(new File(photos, "blue.jpg").toPath(), jpeg(12, 16, 0x0000FF));
        // The gallery reads the folder from this property each time it opens, which lets one test
        // switch it to the empty folder and back.
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        ImSession.start();
        bob = new ImSession.OtherUser();
        bob.login("bob", "bob123");
        waitFor("bob online", () -> ImSession.list().findContact("bob").online);
        ImSession.select("bob");
        ImSession.pressGameKey(javax.microedition.lcdui.Canvas.FIRE); // select on a contact: Chat
        waitFor("the chat form", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        bob.poll();
    }

    /**
     * The chat is a Form held in the app's mainForm field, read through ImSession.get; commands
     * from the chat's menu are dispatched against it.
     */
    private static Form chat() throws Exception {
        return (Form) get(app, "mainForm");
    }

    /**
     * Both conditions are needed: the screen code alone can be 1039 before the Dispatcher canvas
     * replaces the chat Form as the current Displayable, and key presses only reach the gallery
     * once it does.
     */
    private static void openGallery() throws Exception {
        Dispatcher.getInstance().commandAction(CommandSet.galleryCommand, chat()); // chat Options > picture
        waitFor("the gallery", () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1039
                && Display.getDisplay(App.getMidlet()).getCurrent() == Dispatcher.getInstance());
    }

    /**
     * nextCommand on the current canvas screen leads back to the chat Form; every gallery visit
     * ends here so the next test starts from the chat.
     */
    private static void back() throws Exception {
        app.onCommand(Resources.nextCommand, Dispatcher.getScreen());
        waitFor("back in the chat", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
    }

    @Test
    public void theGalleryListsThePicturesOfTheFolderAndAnEmptyFolderSaysSo() throws Exception {
        openGallery();
        // imageLabels holds the bare file names, while queueE holds the full file URLs that the
        // gallery opens.
        Vector names = (Vector) get(app, "imageLabels");
        assertEquals(2, names.size());
        assertTrue(names.toString(), names.contains("red.jpg") && names.contains("blue.jpg"));
        assertTrue(((Vector) get(app, "queueE")).contains("file:///c/photos/red.jpg"));
        back();

        // The finally block restores the photos folder even if an assertion fails, so the other
        // tests still find the two pictures.
        System.setProperty("fileconn.dir.photos", "file:///c/empty/");
        try {
            openGallery();
            assertEquals(0, ((Vector) get(app, "imageLabels")).size());
            // An empty folder shows text 436 of the string table as the gallery's empty text.
            assertEquals(app.stringTable.getValue(436), ((ImageListMenu) Dispatcher.getScreen()).emptyText);
            back();
        } finally {
            System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        }
    }

    @Test
    public void thePickedPictureIsPreviewedAndSentToBob() throws Exception {
        openGallery();
        ImageListMenu gallery = (ImageListMenu) Dispatcher.getScreen();
        // The name under the gallery's cursor, which the preview's title must start with.
        String name = (String) ((Vector) get(app, "imageLabels")).elementAt(gallery.getSelectedIndex());
        ImSession.press(-6); // the left soft key: View
        waitFor("the preview", () -> Dispatcher.getScreen().code == 1016);
        BaseCanvas preview = Dispatcher.getScreen();
        // The title has the form "name (size KB)"; only its start and end are checked, since the
        // size depends on the JPEG encoder.
        assertTrue(preview.headerText, preview.headerText.startsWith(name + " (") && preview.headerText.endsWith(" KB)"));
        // An off-screen image only as tall as the header, so painting the preview into it captures
        // just the title bar.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(BaseCanvas.screenWidth, BaseCanvas.headerHeight);
        preview.paintContent(shot.getGraphics());
        int[] bar = new int[BaseCanvas.screenWidth * BaseCanvas.headerHeight];
        shot.getRGB(bar, 0, BaseCanvas.screenWidth, 0, 0, BaseCanvas.screenWidth, BaseCanvas.headerHeight);
        String colours = java.util.Arrays.toString(bar);
        // getRGB returns opaque ARGB values, so each palette colour gets full alpha before its
        // decimal value is searched in the printed pixel array.
        assertTrue("the title bar is drawn, with its text", colours.contains(String.valueOf(0xFF000000 | Resources.paletteColors[0]))
                && colours.contains(String.valueOf(0xFF000000 | Resources.paletteColors[4])));
        ImSession.pressGameKey(javax.microedition.lcdui.Canvas.FIRE); // the select key: Send
        waitFor("back in the chat", () -> Display.getDisplay(App.getMidlet()).getCurrent() instanceof Form);
        // A one-element array lets the lambda keep the last poll result for the assertion message.
        String[] got = new String[1];
        waitFor("bob gets the picture", () -> (got[0] = bob.poll()).contains("image/"));
        // The delivered text must name alice's ID, so the picture went out as hers.
        assertTrue(got[0], got[0].contains("wv:alice"));
    }

    @Test
    public void afterThePhoneBooksListTheGallerysViewOpensThePickedPicture() throws Exception {
        // The phone book and the gallery both fill queueE, so this checks that View uses the
        // gallery's URLs rather than the contacts left from the phone book.
        ImSession.call(app, "showAccountList"); // Contact > Call > Yes: its contacts go into queueE
        waitFor("the phone book", () -> Dispatcher.getScreen().code == 1043);
        back();
        openGallery();
        ImSession.press(-6); // View
        waitFor("the preview", () -> Dispatcher.getScreen().code == 1016);
        assertTrue(Dispatcher.getScreen().headerText, Dispatcher.getScreen().headerText.endsWith(" KB)"));
        // Closes the preview back to the gallery before back() returns to the chat.
        app.onCommand(Resources.nextCommand, Dispatcher.getScreen());
        back();
    }

    @Test
    public void bobsPictureIsDrawnInTheOpenChatAtOnce() throws Exception {
        // The transcript of the open chat; its entry count before bob's picture arrives is the
        // baseline.
        ChatTranscript transcript = app.activeSession.current;
        int lines = transcript.entries.size();
        bob.sendPicture("bob", "alice", "image/jpeg", jpeg(10, 10, 0xFF00FF));
        // rangeEnd equal to the entry count means the chat view's drawn range reaches the new last
        // line without any key being pressed.
        waitFor("the picture's line drawn", () -> transcript.entries.size() > lines
                && get(app.chatView, "rangeEnd").equals(transcript.entries.size()));
    }

    @Test
    public void bobsPictureIsViewedAndSavedAndSavingAgainAsksFirst() throws Exception {
        byte[] picture = jpeg(10, 10, 0x00FF00);
        bob.sendPicture("bob", "alice", "image/jpeg", picture);
        ChatTranscript transcript = app.activeSession.current;
        // Waits until the last entry carries an attachment, which is the received picture.
        waitFor("the picture in bob's chat", () -> transcript.getEntryCount() > 0
                && transcript.getAttachment(transcript.getEntryCount() - 1) != null);
        // With the cursor on the last line, fileCommand opens that line's attachment.
        transcript.cursorIndex = transcript.getEntryCount() - 1; // the picture line selected
        Dispatcher.getInstance().commandAction(CommandSet.fileCommand, chat()); // View
        waitFor("the viewer", () -> Dispatcher.getScreen() != null && Dispatcher.getScreen().code == 1015
                && Display.getDisplay(App.getMidlet()).getCurrent() == Dispatcher.getInstance());
        // The viewer's bytes are kept, and the saved file is later compared with these rather than
        // with the JPEG bob sent.
        byte[] shown = ((MessagePanel) Dispatcher.getScreen()).imageData;
        assertNotNull(shown);

        ImSession.pressGameKey(javax.microedition.lcdui.Canvas.FIRE); // the select key: Save
        waitFor("save as", () -> Dispatcher.getScreen().code == 1065);
        ((InputField) get(app, "avatarPanel")).setText("frombob");
        // closeCommand confirms the save-as screen 1065.
        app.onCommand(CommandSet.closeCommand, Dispatcher.getScreen());
        File saved = new File(photos, "frombob.jpg");
        waitFor("the file", saved::exists);
        assertArrayEquals(shown, Files.readAllBytes(saved.toPath()));
        // A notice may appear after saving; OK is pressed on each poll while it is up, so this
        // works whether it shows before or after the first check.
        waitFor("the notice gone", () -> {
            if (Splash.isActive()) {
                app.onCommand(Resources.okCommand, Dispatcher.getScreen());
            }
            return !Splash.isActive();
        });

        // Different content in the existing file lets the test tell whether the app has written
        // yet.
        Files.write(saved.toPath(), new byte[] {1, 2, 3});
        transcript.cursorIndex = transcript.getEntryCount() - 1;
        Dispatcher.getInstance().commandAction(CommandSet.fileCommand, chat());
        waitFor("the viewer", () -> Dispatcher.getScreen().code == 1015);
        // okCommand on the viewer reaches save-as just as the select key did the first time.
        app.onCommand(CommandSet.okCommand, Dispatcher.getScreen());
        waitFor("save as", () -> Dispatcher.getScreen().code == 1065);
        ((InputField) get(app, "avatarPanel")).setText("frombob");
        app.onCommand(CommandSet.closeCommand, Dispatcher.getScreen());
        // The file now exists, so the same name brings up the overwrite question instead of
        // writing.
        waitFor("the overwrite question", Splash::isActive);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(saved.toPath())); // not yet
        app.onCommand(CommandSet.saveCommand, Dispatcher.getScreen()); // Save (overwrite)
        // Waits for the length to match, then compares every byte.
        waitFor("overwritten", () -> Files.readAllBytes(saved.toPath()).length == shown.length);
        assertArrayEquals(shown, Files.readAllBytes(saved.toPath()));
    }
}
