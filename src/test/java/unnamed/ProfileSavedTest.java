package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

/**
 * Issue 13: alice (gta) saves her profile (screen 1056: display name and message); bob sees the new
 * name, and after a restart her profile screen is filled with what she saved. On msn (which has the
 * profile) a picked avatar and the message reach bob, and the avatar is read back after a restart.
 */
public class ProfileSavedTest {

    private StandInServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void displayNameAndMessageAreShownToBobAndReadBackAfterARestart() throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        final PresenceSupport app = PresenceSupport.start(null);
        final Object alice = app.account("gta");
        final Object bob = app.account("yah");
        PresenceSupport.set(app.controller, "currentAccount", alice);
        PresenceSupport.call(app.controller, "openChat", alice, Boolean.TRUE);
        app.signIn(alice, "alice", "pa", server.url("yah"));
        app.signIn(bob, "bob", "pb", server.url("yah"));

        // Contact list, account submenu: Profile opens screen 1056; the fields are typed, then Save.
        app.give(app.command("CommandSet", "profileCommand"), PresenceSupport.get(app.controller, "chatList"));
        Object screen = PresenceSupport.get(app.controller, "backForm");
        PresenceSupport.call(PresenceSupport.get(app.controller, "avatarField"), "setText", "Alice Wonder");
        PresenceSupport.call(PresenceSupport.get(app.controller, "addressItem"), "setText", "Hi there");
        app.give(app.command("CommandSet", "saveCommand"), screen);
        PresenceSupport.waitFor("alice shown as Alice Wonder on bob's list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object entry = app.entry(bob, "alice");
                return entry != null && "Alice Wonder".equals(PresenceSupport.get(entry, "href"));
            }
        });
        PresenceSupport.waitFor("the saved name kept on alice's account", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "Alice Wonder".equals(PresenceSupport.call(alice, "getNickname"));
            }
        });

        PresenceSupport.call(PresenceSupport.get(app.controller, "messenger"), "destroyApp", Boolean.TRUE);
        PresenceSupport again = PresenceSupport.start(app.records());
        Object account = again.account("gta");
        PresenceSupport.set(again.controller, "currentAccount", account);
        PresenceSupport.call(again.controller, "buildAvatarScreen");
        assertEquals("Alice Wonder", PresenceSupport.call(PresenceSupport.get(again.controller, "avatarField"), "getText"));
        assertEquals("Hi there", PresenceSupport.call(PresenceSupport.get(again.controller, "addressItem"), "getText"));
    }

    @Test
    public void aGalleryAvatarAndTheMessageReachBobAndTheAvatarIsBackAfterARestart() throws Exception {
        server = new StandInServer("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n", true);
        final PresenceSupport app = PresenceSupport.start(null);
        final Object alice = app.account("msn");
        final Object bob = app.account("yah");
        PresenceSupport.set(app.controller, "currentAccount", alice);
        PresenceSupport.call(app.controller, "openChat", alice, Boolean.TRUE);
        app.signIn(alice, "alice", "pa", server.url("yah"));
        app.signIn(bob, "bob", "pb", server.url("yah"));

        app.give(app.command("CommandSet", "profileCommand"), PresenceSupport.get(app.controller, "chatList"));
        Object screen = PresenceSupport.get(app.controller, "backForm");
        PresenceSupport.call(PresenceSupport.get(app.controller, "addressItem"), "setText", "Gone fishing");
        // The gallery's pick as the preview's Select (AppContext2.handleCancel) leaves it: the
        // picture read, published as is (the BMP square it encodes first needs Image.getRGB on a
        // copied image, which the headless emulator cannot do on this JDK), its type, loaded.
        final byte[] picture = png();
        PresenceSupport.set(app.controller, "avatarBytes", picture);
        PresenceSupport.set(app.controller, "avatarData", picture);
        PresenceSupport.set(app.controller, "cachedBytes", picture);
        PresenceSupport.set(app.controller, "imageTitle", PresenceSupport.call(app.controller, "storeValueOrEncode", "me.png"));
        PresenceSupport.set(app.controller, "avatarLoaded", Boolean.TRUE);
        app.give(app.command("CommandSet", "saveCommand"), screen);

        PresenceSupport.waitFor("alice's picture and message on bob's list", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object entry = app.entry(bob, "alice");
                // the entry's picture (ContactEntry.image) is what bob's contact details show
                return entry != null && Arrays.equals(picture, (byte[]) PresenceSupport.get(entry, "imageData"))
                        && PresenceSupport.get(entry, "image") != null
                        && "Gone fishing".equals(PresenceSupport.get(entry, "nickname"));
            }
        });

        PresenceSupport.call(PresenceSupport.get(app.controller, "messenger"), "destroyApp", Boolean.TRUE);
        PresenceSupport again = PresenceSupport.start(app.records());
        Object account = again.account("msn");
        // loadRecord gives the record's block with its payload moved to the front (2 bytes more)
        byte[] saved = (byte[]) PresenceSupport.get(account, "keyMap");
        assertNotNull("the saved picture was not read back", saved);
        assertArrayEquals(picture, Arrays.copyOf(saved, picture.length));
        assertNotNull(PresenceSupport.get(account, "iconImage"));
    }

    private static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
