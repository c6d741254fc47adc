/*
 * Runs one CSP exchange without the running app. Objects whose constructors need the app are
 * allocated bare and given only the fields the tests set. MsnPayloadWriter writes a request into a
 * byte stream, and WbxmlParser reads a reply built by hand from a byte array. Request bytes are
 * checked by searching for encoded fragments with indexOf, and replies are built with concat from
 * fixed byte runs around the variable values. The reply tests call writeRequest first and then
 * pass task.sessionId as the transaction ID the reply echoes, which is how the parser picks the
 * task the reply belongs to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * One login exchange: MsnPayloadWriter writes the Login-Request (CSP 1.2, clear password) and
 * WbxmlParser hands the server's Login-Response to the task whose TransactionID it echoes.
 */
public class LoginExchangeTest {

    /** An instance without running its constructor (Contact and MessengerService need the running app). */
    private static Object allocate(Class type) throws Exception {
        // allocateInstance is reached by reflection through the static theUnsafe field (read with
        // a null receiver), so the returned object has every field at its default (null, 0, false)
        // until the caller sets it.
        Class unsafeClass = Class.forName("sun.misc.Unsafe");
        Field field = unsafeClass.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Method allocate = unsafeClass.getMethod("allocateInstance", new Class[] {Class.class});
        return allocate.invoke(field.get(null), new Object[] {type});
    }

    /**
     * The 128-byte packetBuffer is where a successful login leaves its session: byte 1 holds the
     * length and the text starts at byte 2, as loginResponseGivesTheTaskItsSession reads it. A
     * fresh array is zero-filled, so byte 1 stays 0 when nothing is written.
     */
    private static Contact account() throws Exception {
        Contact account = (Contact) allocate(Contact.class);
        account.protocol = "gta";
        account.protocolVersion = 12;
        account.minLength = 12;
        account.maxEntries = 2;
        account.packetBuffer = new byte[128];
        account.offlineStatus = "";
        account.userId = "";
        return account;
    }

    /**
     * The login fields are set after create and are read when the request is written, so they must
     * be in place before writeRequest.
     */
    private static MsnPayloadWriter loginTask(Contact account) {
        MsnPayloadWriter task = MsnPayloadWriter.create(285, account);
        task.contactAddress = "alice@gta";
        task.clientId = "StandInClient";
        task.password = "secret".toCharArray();
        task.clientInfo = "gta";
        return task;
    }

    /** What MessengerService.openRequestStream writes for a login. */
    private static byte[] writeRequest(MsnPayloadWriter task) throws Exception {
        // prepareStream must come first so that what the task writes goes to out. flushPacket runs
        // after complete and before the bytes are taken, so the packet's remaining bytes are in
        // out when it is read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Message2.prepareStream(out);
        task.addKeyword("xmlns");
        task.addKeyword("LastNotifiedVersion");
        task.writeFinish(12);
        task.complete();
        MsnPayloadWriter.flushPacket();
        return out.toByteArray();
    }

    /**
     * Each part is a String (written as its UTF-8 bytes), a byte[] (written as is) or otherwise an
     * int[], each of whose values is written as one byte (ByteArrayOutputStream.write keeps the
     * low eight bits). Any other type fails the cast. For example, {new int[] {0x00}, "ab"} gives
     * three bytes: 0x00, 'a', 'b'.
     */
    private static byte[] concat(Object[] parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] instanceof String) {
                out.write(((String) parts[i]).getBytes("UTF-8"));
            } else if (parts[i] instanceof byte[]) {
                out.write((byte[]) parts[i]);
            } else {
                int[] values = (int[]) parts[i];
                for (int j = 0; j < values.length; j++) {
                    out.write(values[j]);
                }
            }
        }
        return out.toByteArray();
    }

    /** Login-Response{Result{Code}, [SessionID]} in reply to the transaction tid. */
    private static byte[] loginResponse(byte[] tid, int[] code, String sessionId) throws Exception {
        // The tid and the result code are spliced between fixed byte runs. The session part is
        // empty when sessionId is null and otherwise wraps the ID in its own fixed bytes. A
        // closing run ends the document.
        Object[] head = {
            new int[] {0x03, 0x10, 0x6a, 0x00, 0x49, 0x6d, 0x6e, 0x70, 0x80, 0x19, 0x01, 0x01,
                0x72, 0x74, 0x76, 0x80, 0x21, 0x01, 0x75, 0x03}, tid,
            new int[] {0x00, 0x01, 0x01, 0x73, 0x00, 0x01, 0x5e, 0x00, 0x00, 0x6a, 0x4b, 0xc3}, code,
            new int[] {0x01, 0x01}};
        byte[] session = sessionId == null ? new byte[0]
                : concat(new Object[] {new int[] {0x6f, 0x03}, sessionId, new int[] {0x00, 0x01}});
        return concat(new Object[] {concat(head), session, new int[] {0x01, 0x01, 0x01, 0x01, 0x01}});
    }

    /**
     * The parser is given a one-task list, and the reply is matched against the tasks in that
     * list. The service is allocated bare because the parser only needs a reference to it here.
     */
    private static void parse(MsnPayloadWriter task, byte[] reply) throws Exception {
        Vector tasks = new Vector();
        tasks.addElement(task);
        MessengerService service = (MessengerService) allocate(MessengerService.class);
        new WbxmlParser(service, tasks).parse(new ByteArrayInputStream(reply));
    }

    /**
     * Naive search that returns the first offset at which every byte of part matches, or -1. An
     * empty part matches at 0. For example, data {1, 2, 3} and part {2, 3} give 1.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void loginRequestCarriesUserIdAndClientId() throws Exception {
        byte[] request = writeRequest(loginTask(account()));
        // The tag must be found after offset 0, since header bytes come before it. The user ID and
        // client ID must then follow it in that order.
        int login = indexOf(request, new byte[] {0x00, 0x01, 0x5d});
        // UserID = STR_I "wv:alice@gta", then ClientID{URL = STR_I "StandInClient"}.
        int user = indexOf(request, concat(new Object[] {new int[] {0x00, 0x00, 0x7a, 0x03}, "wv:alice@gta", new int[] {0x00}}));
        int client = indexOf(request, concat(new Object[] {new int[] {0x4a, 0x77, 0x03}, "StandInClient", new int[] {0x00}}));
        assertTrue("Login-Request tag", login > 0);
        assertTrue("user id after the Login-Request tag", user > login);
        assertTrue("client id after the user id", client > user);
    }

    @Test
    public void loginResponseGivesTheTaskItsSession() throws Exception {
        Contact account = account();
        MsnPayloadWriter task = loginTask(account);
        writeRequest(task);
        parse(task, loginResponse(task.sessionId, new int[] {0x01, 0xc8}, "SID-42"));
        assertTrue(task.isFinished());
        assertEquals(0, task.status);
        // "SID-42" is six UTF-8 bytes, so byte 1 is 6 and bytes 2 to 7 hold the text.
        assertEquals(6, account.packetBuffer[1]);
        assertEquals("SID-42", new String(account.packetBuffer, 2, 6, "UTF-8"));
    }

    @Test
    public void wrongPasswordFailsTheTask() throws Exception {
        Contact account = account();
        MsnPayloadWriter task = loginTask(account);
        writeRequest(task);
        parse(task, loginResponse(task.sessionId, new int[] {0x02, 0x01, 0x99}, null));
        assertTrue(task.isFinished());
        // A failed login finishes the task with status 409 and writes no session, so byte 1 of the
        // zero-filled buffer is still 0.
        assertEquals(409, task.status);
        assertEquals(0, account.packetBuffer[1]);
    }

    @Test
    public void aServerTransactionIsReadAndAcknowledgedWithItsId() throws Exception {
        Contact account = account();
        account.type = 1;
        account.statusCode = 9;
        // The poll is completed into a throwaway stream and made the service's current task.
        // setResponse then gives it status 200 and the reply's length before the parser reads the
        // reply.
        MsnPayloadWriter poll = MsnPayloadWriter.create(33, account);
        Message2.prepareStream(new ByteArrayOutputStream());
        poll.complete();
        Vector tasks = new Vector();
        tasks.addElement(poll);
        MessengerService service = (MessengerService) allocate(MessengerService.class);
        service.currentTask = poll;
        // Invite-Response{InviteID "inv1", Acceptance T} in a server transaction "srv-7".
        byte[] reply = concat(new Object[] {
            new int[] {0x03, 0x10, 0x6a, 0x00, 0x49, 0x6d, 0x6e, 0x70, 0x80, 0x11, 0x01, 0x01,
                0x72, 0x74, 0x76, 0x80, 0x20, 0x01, 0x75, 0x03}, "srv-7",
            new int[] {0x00, 0x01, 0x01, 0x73, 0x00, 0x01, 0x57, 0x54, 0x03}, "inv1",
            new int[] {0x00, 0x01, 0x00, 0x00, 0x45, 0x80, 0x2c, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01}});
        poll.setResponse(200, reply.length);
        new WbxmlParser(service, tasks).parse(new ByteArrayInputStream(reply));
        // The parser appends a second task of type 279 for the server's transaction. That task
        // carries the invite's ID and acceptance, and it stays unfinished until complete has
        // written its acknowledgement, which echoes "srv-7", and setResponse has given it 200.
        assertEquals(2, tasks.size());
        MsnPayloadWriter invite = (MsnPayloadWriter) tasks.elementAt(1);
        assertEquals(279, invite.type);
        assertTrue(invite.acceptInvite);
        assertEquals("inv1", invite.inviteId);
        assertFalse("the acknowledgement is still to be sent", invite.isFinished());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Message2.prepareStream(out);
        invite.complete();
        // TransactionMode Response, TransactionID "srv-7".
        assertTrue(indexOf(out.toByteArray(), concat(new Object[] {
            new int[] {0x76, 0x80, 0x21, 0x01, 0x75, 0x03}, "srv-7", new int[] {0x00}})) >= 0);
        invite.setResponse(200, 0);
        assertTrue(invite.isFinished());
    }

    @Test
    public void aReplyToAnotherTransactionIsNotTaken() throws Exception {
        Contact account = account();
        MsnPayloadWriter task = loginTask(account);
        writeRequest(task);
        // A reply with a transaction ID other than the task's leaves the task unfinished.
        parse(task, loginResponse("99999999".getBytes(), new int[] {0x01, 0xc8}, "SID-42"));
        assertFalse(task.isFinished());
    }
}
