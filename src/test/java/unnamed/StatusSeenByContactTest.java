package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.ImSession.*;

import org.junit.After;
import org.junit.Test;

/**
 * Alice changes her status from the contact list's status submenu; bob, who has her on
 * his list, sees the change through the stand-in server (alice on the gta account, bob on the yah
 * account of the same MIDlet, both pointed at the server's yah service, whose CIR wake-ups name
 * bob's account).
 */
public class StatusSeenByContactTest {

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void awayBusyAndInvisibleReachTheOtherUsersList() throws Exception {
        Object[] users = aliceAndBob("gta");
        Object alice = users[0];
        final Object bob = users[1];
        // Online is awaited first, so each later wait sees a change and not alice's starting
        // state.
        awaitPresence(bob, 1);

        Object list = get(controller(), "chatList");
        command(staticField("CommandSet", "awayCommand"), list);
        awaitPresence(bob, 6);
        assertEquals((byte) 10, ((Byte) get(alice, "statusCode")).byteValue());
        command(staticField("CommandSet", "busyCommand"), list);
        awaitPresence(bob, 9);
        command(staticField("CommandSet", "invisibleCommand"), list);
        // Invisible reaches bob as 0, the same as offline.
        awaitPresence(bob, 0);
        command(staticField("CommandSet", "onlineCommand"), list);
        // Online again brings back 1, so invisible can be left.
        awaitPresence(bob, 1);
    }

    /** Waits until bob's list shows alice with the presence type (1 online, 6 away, 9 busy, 0 offline). */
    private static void awaitPresence(final Object bob, final int type) throws Exception {
        waitFor("alice shown with presence " + type + " on bob's list", () -> {
            Object entry = entry(bob, "alice");
            return entry != null && ((Integer) get(entry, "type")).intValue() == type;
        });
    }
}
