/*
 * Exercises the IM server over real HTTP and TCP connections: each test writes a users file,
 * starts a server on it and posts request bodies built byte for byte by the helpers. envelope
 * wraps one primitive in the session and transaction framing, and login and poll are the two fixed
 * requests built on it. post checks the HTTP status and length, and prims decodes the reply into
 * the primitive of each transaction. Calls must come in order: a login yields the session id that
 * later polls and requests carry, and what the server queues for a session shows up in that
 * session's next poll.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the stand-in IM server with requests laid out byte for byte as the client writes them. */
public class ImpsServerTest {
	private ImpsServer server;

	@Before
	public void setUp() throws Exception {
		// Each line gives a user with a password or a user's Friends list; the two users here are
		// in each other's list, which the presence test relies on.
		setUpWith("alice=pa\nbob=pb\nalice.list.Friends=bob\nbob.list.Friends=alice\n");
	}

	private void setUpWith(String lines) throws Exception {
		// deleteOnExit removes the file when the JVM ends, so repeated runs leave no users files
		// behind.
		File users = File.createTempFile("users", ".txt");
		users.deleteOnExit();
		OutputStream o = new FileOutputStream(users);
		o.write(lines.getBytes(StandardCharsets.UTF_8));
		o.close();
		// The tests never hard-code a port; they read the actual ones back from httpPort and
		// cirPort.
		server = new ImpsServer(users.getPath(), false, false);
		server.start(0, 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// --- requests as MsnPayloadWriter writes them (CSP 1.2)

	private static void s(ByteArrayOutputStream b, String v) {
		// Every string field is written as one marker byte, its UTF-8 bytes and a terminating zero
		// byte.
		byte[] x = v.getBytes(StandardCharsets.UTF_8);
		b.write(3);
		b.write(x, 0, x.length);
		b.write(0);
	}

	/**
	 * ByteArrayOutputStream.write(int) keeps only the low eight bits, so values above 0x7F can be
	 * passed as plain ints without casts.
	 */
	private static void h(ByteArrayOutputStream b, int... bytes) {
		for (int x : bytes) {
			b.write(x);
		}
	}

	/** Envelope; sid null = login (Outband); tid null = Polling-Request (empty TransactionID). */
	private static byte[] envelope(String sid, String tid, byte[] prim, byte[] afterContent) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		h(b, 0x03, 0x10, 0x6A);
		// The table's length goes out through write(int) as a single byte, which holds only while
		// the table stays this short.
		byte[] table = "xmlns\0LastNotifiedVersion\0".getBytes(StandardCharsets.UTF_8);
		b.write(table.length);
		b.write(table, 0, table.length);
		h(b, 0xC9, 0x08);
		s(b, "1.2");
		h(b, 0x01, 0x6D, 0x6E);
		// A null sid takes the login branch, with no session id in the descriptor; any other sid
		// is embedded as a string.
		if (sid == null) {
			h(b, 0x70, 0x80, 0x19, 0x01, 0x01);
		} else {
			h(b, 0x70, 0x80, 0x11, 0x01, 0x6F);
			s(b, sid);
			h(b, 0x01, 0x01);
		}
		h(b, 0x00, 0x00, 0x72, 0x74, 0x76, 0x80, 0x20, 0x01);
		// A null tid writes the branch with no string, the empty TransactionID that polls use; a
		// given tid is written as a string and comes back in the reply, as the login test checks
		// for TX1.
		if (tid == null) {
			h(b, 0x35, 0x01);
		} else {
			h(b, 0x75);
			s(b, tid);
			h(b, 0x01, 0x01);
		}
		h(b, 0xF3, 0x0A);
		s(b, "1.2");
		h(b, 0x01);
		// The primitive sits inside the transaction content; afterContent follows it, which login
		// fills with its ExtBlock and other requests leave empty.
		b.write(prim, 0, prim.length);
		h(b, 0x01);
		b.write(afterContent, 0, afterContent.length);
		h(b, 0x01, 0x01, 0x01);
		return b.toByteArray();
	}

	private static byte[] login(String user, String password) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		h(p, 0x00, 0x01, 0x5D, 0x00, 0x00, 0x7A);
		// The user id carries the "wv:" prefix and the password goes out as a plain string field.
		s(p, "wv:" + user);
		h(p, 0x01, 0x4A, 0x77);
		s(p, "NOKIAIM");
		h(p, 0x01, 0x01, 0x00, 0x01, 0x61);
		s(p, password);
		h(p, 0x01, 0x72, 0xC3, 0x02, 0x02, 0x58, 0x01, 0x70);
		s(p, "gta");
		h(p, 0x01, 0x01);
		ByteArrayOutputStream ext = new ByteArrayOutputStream(); // acme/Upgrade ExtBlock
		h(ext, 0x00, 0x09, 0xC7, 0x04, 0x00);
		s(ext, "acme/Upgrade/V1.0");
		h(ext, 0x01, 0x44, 0x06);
		s(ext, "1.0");
		h(ext, 0x01, 0x01);
		// Every login uses transaction id TX1, so its reply can be matched by that id.
		return envelope(null, "TX1", p.toByteArray(), ext.toByteArray());
	}

	private static byte[] poll(String sid) {
		// A poll is a fixed three-byte primitive with nothing after it, sent under the given
		// session with an empty transaction id.
		return envelope(sid, null, new byte[] {0x00, 0x01, 0x22}, new byte[0]);
	}

	// --- transport and reply inspection

	private byte[] post(byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.httpPort() + "/imps/gta").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/vnd.wv.csp.wbxml");
		c.getOutputStream().write(body);
		// Error results such as 604 still arrive in an HTTP 200 reply; the code is inside the
		// body.
		assertEquals(200, c.getResponseCode());
		byte[] reply = ImpsServer.readAll(c.getInputStream());
		// Content-Length must equal the bytes read, including zero for an empty poll reply.
		assertEquals(reply.length, c.getContentLength());
		return reply;
	}

	/** The primitives of the reply's transactions. */
	private static List<Wbxml.Node> prims(byte[] reply) {
		List<Wbxml.Node> r = new ArrayList<Wbxml.Node>();
		// Only the first child of each transaction's content is kept. A reply with no transactions
		// gives an empty list and get(0) would throw, so tests expecting nothing compare the raw
		// length with 0 instead.
		for (Wbxml.Node t : Wbxml.decode(reply).child(Service.SESSION).children(Service.TRANSACTION)) {
			r.add(t.child(Service.TRANSACTION_CONTENT).kids.get(0));
		}
		return r;
	}

	private static int code(Wbxml.Node prim) {
		return prim.at(Service.RESULT, Service.CODE).number();
	}

	private String loginOk(String user, String password) throws Exception {
		// The first primitive must be a 200 LoginResponse; its SessionID text is what later polls
		// and requests send.
		Wbxml.Node r = prims(post(login(user, password))).get(0);
		assertEquals(Service.LOGIN_RESPONSE, r.id);
		assertEquals(200, code(r));
		return r.child(Service.SESSION_ID).text();
	}

	/**
	 * Searched for in the raw reply, so the check of how the code is encoded does not depend on
	 * the decoder.
	 */
	private static final byte[] CODE_200 = {0x4B, (byte) 0xC3, 0x01, (byte) 0xC8, 0x01}; // Code OPAQUE 200

	@Test
	public void loginAsTheClientWritesItGetsASession() throws Exception {
		byte[] reply = post(login("alice", "pa"));
		assertTrue(Service.indexOf(reply, CODE_200) > 0);
		Wbxml.Node t = Wbxml.decode(reply).at(Service.SESSION, Service.TRANSACTION);
		assertEquals("TX1", t.at(Service.TRANSACTION_DESCRIPTOR, Service.TRANSACTION_ID).text());
		String sid = t.at(Service.TRANSACTION_CONTENT, Service.LOGIN_RESPONSE, Service.SESSION_ID).text();
		assertTrue(sid.length() > 0);
		assertEquals(Wbxml.T_RESPONSE, t.at(Service.TRANSACTION_DESCRIPTOR, Service.TRANSACTION_MODE).token());
		// the session is known: an empty poll gets an empty 200 reply, an unknown one gets 604
		assertEquals(0, post(poll(sid)).length);
		// A known session with nothing queued gets a zero-length body, while an unknown session id
		// gets a 604 result.
		assertEquals(604, code(prims(post(poll("nosuchsession"))).get(0)));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Wbxml.Node r = prims(post(login("alice", "wrong"))).get(0);
		// A wrong password gives 409 and no SessionID; an unknown user name gives 531.
		assertEquals(409, code(r));
		assertNull(r.child(Service.SESSION_ID));
		assertEquals(531, code(prims(post(login("mallory", "pa"))).get(0)));
	}

	@Test
	public void twoUsersSeeEachOthersPresence() throws Exception {
		String a = loginOk("alice", "pa");
		// Bob's login queues his presence for alice, so her first poll carries it as its first
		// primitive.
		loginOk("bob", "pb");
		byte[] reply = post(poll(a));
		Wbxml.Node n = prims(reply).get(0);
		assertEquals(Service.PRESENCE_NOTIFICATION, n.id);
		Wbxml.Node p = n.child(Service.PRESENCE);
		assertEquals("wv:bob", p.child(Service.USER_ID).text());
		Wbxml.Node sub = p.child(Service.PRESENCE_SUB_LIST);
		assertTrue(sub.at(Service.ONLINE_STATUS, Service.PRESENCE_VALUE).flag());
		assertEquals(Wbxml.T_AVAILABLE, sub.at(Service.USER_AVAILABILITY, Service.PRESENCE_VALUE).token());
		// OnlineStatus{Qualifier T, PresenceValue T} with EXT_T_0 booleans, as parseContactCards reads it
		assertTrue(Service.indexOf(reply, new byte[] {0x61, 0x00, 0x00, 0x66, (byte) 0x80, 0x2C, 0x01, 0x64, (byte) 0x80, 0x2C}) > 0);

		// bob asks for alice's presence (GetPresence-Request{User{UserID}, PresenceSubList{...}})
		ByteArrayOutputStream g = new ByteArrayOutputStream();
		h(g, 0x00, 0x04, 0x52, 0x00, 0x00, 0x79, 0x7A);
		s(g, "wv:alice");
		h(g, 0x01, 0x01, 0xE3, 0x09);
		s(g, "1.2");
		h(g, 0x01, 0x00, 0x05, 0x21, 0x0D, 0x2E, 0x08, 0x2B, 0x01, 0x01);
		// A second login of the same user succeeds and gets its own session id, which the request
		// below uses.
		String b = loginOk("bob", "pb"); // a second session of bob
		Wbxml.Node r = prims(post(envelope(b, "T2", g.toByteArray(), new byte[0]))).get(0);
		assertEquals(Service.GET_PRESENCE_RESPONSE, r.id);
		assertEquals("wv:alice", r.at(Service.PRESENCE, Service.USER_ID).text());
		assertTrue(r.at(Service.PRESENCE, Service.PRESENCE_SUB_LIST, Service.ONLINE_STATUS, Service.PRESENCE_VALUE).flag());
	}

	@Test
	public void anAddedUserIsAskedAndItsAnswerDecidesWhatTheAdderSees() throws Exception {
		// The server is restarted with a file that has no lists, so carol reaches alice's list
		// only through the request below.
		server.stop();
		setUpWith("alice=pa\ncarol=pc\n");
		String a = loginOk("alice", "pa");
		String c = loginOk("carol", "pc");
		ByteArrayOutputStream m = new ByteArrayOutputStream(); // ListManage-Request adding carol (writeAuthRequest)
		h(m, 0x00, 0x04, 0x56, 0x00, 0x00, 0x4C);
		s(m, "wv:friends/alice@gta");
		h(m, 0x01, 0x47, 0x60, 0x5E);
		s(m, "Carol");
		h(m, 0x01, 0x7A);
		s(m, "wv:carol");
		h(m, 0x01, 0x01, 0x01, 0x00, 0x01, 0x76, 0x80, 0x0B, 0x01, 0x01);
		assertEquals(200, code(prims(post(envelope(a, "T4", m.toByteArray(), new byte[0]))).get(0)));
		// Adding carol queues an authorisation request for her that names alice, and until she
		// answers alice's poll shows carol offline.
		Wbxml.Node ask = prims(post(poll(c))).get(0);
		assertEquals(Service.PRESENCE_AUTH_REQUEST, ask.id);
		assertEquals("wv:alice", ask.child(Service.USER_ID).text());
		Wbxml.Node card = prims(post(poll(a))).get(0); // carol has not answered: offline to alice
		assertTrue(!card.at(Service.PRESENCE, Service.PRESENCE_SUB_LIST, Service.ONLINE_STATUS, Service.PRESENCE_VALUE).flag());

		ByteArrayOutputStream y = new ByteArrayOutputStream(); // PresenceAuth-User, Acceptance T (writeDeleteRequest)
		h(y, 0x00, 0x04, 0x5A, 0x00, 0x00, 0x7A);
		s(y, "wv:alice");
		h(y, 0x01, 0x45, 0x80, 0x2C, 0x01, 0x01);
		// Once carol accepts, alice's next poll carries carol's presence as online.
		assertEquals(200, code(prims(post(envelope(c, "T5", y.toByteArray(), new byte[0]))).get(0)));
		card = prims(post(poll(a))).get(0);
		assertEquals("wv:carol", card.at(Service.PRESENCE, Service.USER_ID).text());
		assertTrue(card.at(Service.PRESENCE, Service.PRESENCE_SUB_LIST, Service.ONLINE_STATUS, Service.PRESENCE_VALUE).flag());
	}

	@Test
	public void sentMessageArrivesInTheOthersPoll() throws Exception {
		String a = loginOk("alice", "pa");
		String b = loginOk("bob", "pb");
		// Bob's first poll takes alice's presence off his queue, so his later poll starts with the
		// message.
		post(poll(b)); // drain alice's presence
		Socket cir = new Socket("127.0.0.1", server.cirPort());
		// The CIR socket is registered with bob's session id and must be answered with OK before
		// the message is sent.
		cir.getOutputStream().write(("HELO " + b + "\r\n").getBytes(StandardCharsets.US_ASCII));
		BufferedReader lines = new BufferedReader(new InputStreamReader(cir.getInputStream(), StandardCharsets.US_ASCII));
		assertEquals("OK", lines.readLine());

		ByteArrayOutputStream m = new ByteArrayOutputStream(); // SendMessage-Request, text "hi"
		h(m, 0x00, 0x06, 0x57, 0x48, 0x80, 0x0B, 0x01, 0x53, 0x00, 0x00, 0x50, 0x80, 0x28);
		s(m, "; charset=utf-8");
		h(m, 0x01, 0x4E, 0x80, 0x16, 0x01, 0x4F, 0xC3, 0x01, 0x02, 0x01, 0x67, 0x79, 0x7A);
		s(m, "wv:bob");
		h(m, 0x01, 0x01, 0x01, 0x6C, 0x79, 0x7A);
		s(m, "wv:alice");
		h(m, 0x01, 0x01, 0x01, 0x7C);
		s(m, "600");
		h(m, 0x01, 0x01, 0x4D);
		s(m, "hi");
		h(m, 0x01, 0x01);
		Wbxml.Node ack = prims(post(envelope(a, "T3", m.toByteArray(), new byte[0]))).get(0);
		assertEquals(Service.SEND_MESSAGE_RESPONSE, ack.id);
		assertEquals(200, code(ack));
		// After alice's message to bob is accepted, this line arrives on bob's socket.
		assertEquals("WVCI 1.2 gta", lines.readLine());
		cir.close();

		Wbxml.Node nm = prims(post(poll(b))).get(0);
		assertEquals(Service.NEW_MESSAGE, nm.id);
		Wbxml.Node info = nm.child(Service.MESSAGE_INFO);
		assertEquals("wv:alice", info.at(Service.SENDER, Service.USER, Service.USER_ID).text());
		assertEquals("text/plain; charset=utf-8", info.child(Service.CONTENT_TYPE).text());
		// The MessageID in the sender's reply is the same one delivered to the recipient.
		assertEquals(ack.child(Service.MESSAGE_ID).text(), info.child(Service.MESSAGE_ID).text());
		assertEquals("hi", nm.child(Service.CONTENT_DATA).text());
		// Alice's queue still holds bob's presence from his login, while bob's queue is empty once
		// the message is taken, so his next poll has a zero-length body.
		assertNotNull(prims(post(poll(a))).get(0)); // alice still has bob's presence queued
		assertEquals(0, post(poll(b)).length);
	}
}
