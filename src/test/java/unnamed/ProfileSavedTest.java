package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.ImSession.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * Alice (gta) saves her profile (screen 1056: display name and message; walking down to
 * the picture tile keeps the fields, Options offers Save profile); bob sees the new name, and after a restart her profile screen is filled with what she saved. On msn (which has the
 * profile) a picked avatar and the message reach bob, and the avatar is read back after a restart.
 */
public class ProfileSavedTest {

    @After
    public void stop() {
        // Null when a test failed before a server was made.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void displayNameAndMessageAreShownToBobAndReadBackAfterARestart() throws Exception {
        Object[] users = aliceAndBob("gta");
        final Object alice = users[0];
        final Object bob = users[1];

        // Contact list, account submenu: Profile opens screen 1056; the fields are typed, then Save.
        command(staticField("CommandSet", "profileCommand"), get(controller(), "chatList"));
        // backForm is the profile screen, 1056.
        Object screen = get(controller(), "backForm");
        call(get(controller(), "avatarField"), "setText", "Alice Wonder");
        call(get(controller(), "addressItem"), "setText", "Hi there");
        // Down through the fields to the picture tile keeps them all; the left soft key
        // (Options) offers Save profile
        for (int i = 0; i < 3; i++) {
            pressGameKey(Canvas.DOWN);
        }
        // Four items still after moving down: the typed fields were not dropped by the focus
        // moves.
        assertEquals(4, ((Vector) get(screen, "items")).size());
        press(-6);
        // The left soft key opened Options, shown by the CommandMenu instance.
        Object menu = call(type("CommandMenu"), "getInstance");
        assertTrue("Options has no Save profile", ((Vector) get(menu, "commands")).contains(staticField("CommandSet", "saveCommand")));
        // The menu is cleared so it does not stay open while saveCommand is sent straight to the
        // screen.
        call(menu, "clear");
        command(staticField("CommandSet", "saveCommand"), screen);
        waitFor("alice shown as Alice Wonder on bob's list", () -> {
            Object entry = entry(bob, "alice");
            // Bob's list entry keeps the display name in href.
            return entry != null && "Alice Wonder".equals(get(entry, "href"));
        });
        waitFor("the saved name kept on alice's account", () -> {
            return "Alice Wonder".equals(call(alice, "getNickname"));
        });

        // The MIDlet is ended before the restart, so the profile below can only come from what was
        // stored.
        call(get(controller(), "messenger"), "destroyApp", Boolean.TRUE);
        restart();
        ready();
        Object account = accountOf("gta");
        set(controller(), "currentAccount", account);
        call(controller(), "buildAvatarScreen");
        assertEquals("Alice Wonder", call(get(controller(), "avatarField"), "getText"));
        assertEquals("Hi there", call(get(controller(), "addressItem"), "getText"));
    }

    @Test
    public void aGalleryAvatarAndTheMessageReachBobAndTheAvatarIsBackAfterARestart() throws Exception {
        Object[] users = aliceAndBob("msn");
        final Object alice = users[0];
        final Object bob = users[1];

        command(staticField("CommandSet", "profileCommand"), get(controller(), "chatList"));
        Object screen = get(controller(), "backForm");
        call(get(controller(), "addressItem"), "setText", "Gone fishing");
        // The gallery's pick as the preview's Select (AppContext2.handleCancel) leaves it: the
        // picture read, published as is (the BMP square it encodes first needs Image.getRGB on a
        // copied image, which the headless emulator cannot do on this JDK), its type, loaded.
        final byte[] picture = png();
        set(controller(), "avatarBytes", picture);
        set(controller(), "avatarData", picture);
        set(controller(), "cachedBytes", picture);
        set(controller(), "imageTitle", call(controller(), "storeValueOrEncode", "me.png"));
        set(controller(), "avatarLoaded", Boolean.TRUE);
        // Sent to the profile screen, as Options > Save profile would.
        command(staticField("CommandSet", "saveCommand"), screen);

        waitFor("alice's picture and message on bob's list", () -> {
            Object entry = entry(bob, "alice");
            // the entry's picture (ContactEntry.image) is what bob's contact details show
            return entry != null && Arrays.equals(picture, (byte[]) get(entry, "imageData"))
                    && get(entry, "image") != null
                    && "Gone fishing".equals(get(entry, "nickname"));
        });

        call(get(controller(), "messenger"), "destroyApp", Boolean.TRUE);
        restart();
        ready();
        Object account = accountOf("msn");
        // loadRecord gives the record's block with its payload moved to the front (2 bytes more)
        byte[] saved = (byte[]) get(account, "keyMap");
        assertNotNull("the saved picture was not read back", saved);
        // Only the leading picture.length bytes are compared, since the block read back is longer.
        assertArrayEquals(picture, Arrays.copyOf(saved, picture.length));
        assertNotNull(get(account, "iconImage"));
    }

    private static byte[] png() throws Exception {
        // A small 8x6 PNG with one red pixel at (1, 1).
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
