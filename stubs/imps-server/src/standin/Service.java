package standin;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Wbxml.Node;
import standin.Wbxml.Out;

/**
 * One IM service of the stand-in gateway (one URL path such as /imps/msn): its users, contact
 * lists, presence, sessions and the queues of server transactions, and the CSP 1.2 primitive
 * handlers. All state is in memory; the entry points (handle, attach, detach) lock the service.
 */
final class Service {
	// Tag ids (page * 256 + token), as the client's parser numbers them.
	static final int ACCEPTANCE = 5, ADD_LIST = 6, ADD_NICK_LIST = 7, CSP_MESSAGE = 9, CODE = 11,
			CONTACT_LIST = 12, CONTENT_DATA = 13, CONTENT_ENCODING = 14, CONTENT_SIZE = 15,
			CONTENT_TYPE = 16, DESCRIPTION = 18, ENTITY_LIST = 20, IN_USE = 24, MESSAGE_ID = 27,
			NAME = 30, NICK_LIST = 31, NICK_NAME = 32, POLL = 33, PRESENCE = 34, PRESENCE_SUB_LIST = 35,
			PRESENCE_VALUE = 36, PROPERTY = 37, QUALIFIER = 38, RECIPIENT = 39, REMOVE_LIST = 40,
			REMOVE_NICK_LIST = 41, RESULT = 42, SENDER = 44, SESSION = 45, SESSION_DESCRIPTOR = 46,
			SESSION_ID = 47, SESSION_TYPE = 48, STATUS = 49, TRANSACTION = 50, TRANSACTION_CONTENT = 51,
			TRANSACTION_DESCRIPTOR = 52, TRANSACTION_ID = 53, TRANSACTION_MODE = 54, USER = 57,
			USER_ID = 58, VALUE = 61;
	static final int CAPABILITY_LIST = 266, CAPABILITY_REQUEST = 267, CLIENT_CAPABILITY_REQUEST = 268,
			CLIENT_CAPABILITY_RESPONSE = 269, DIGEST_BYTES = 270, DIGEST_SCHEMA = 271, DISCONNECT = 272,
			CANCEL_INVITE = 263, INVITE_ID = 276, INVITE_NOTE = 277, INVITE_REQUEST = 278,
			INVITE_RESPONSE = 279, INVITE_TYPE = 280, INVITE_USER_REQUEST = 281,
			INVITE_USER_RESPONSE = 282, KEEP_ALIVE_TIME = 284, LOGIN_REQUEST = 285, LOGIN_RESPONSE = 286,
			LOGOUT_REQUEST = 287, NONCE = 288, PASSWORD = 289, POLLING_REQUEST = 290, RESPONSE_NOTE = 291,
			SERVICE_REQUEST = 302, SERVICE_RESPONSE = 303, RECEIVE_LIST = 310;
	static final int SERVER_POLL_MIN = 782, SUPPORTED_CIR_METHOD = 784, TCP_ADDRESS = 785, TCP_PORT = 786;
	static final int CONTACT_LIST_PROPERTIES = 1030, CREATE_LIST = 1032, DEFAULT_CONTACT_LIST = 1034,
			DELETE_LIST = 1037, GET_LIST = 1040, GET_LIST_RESPONSE = 1041, GET_PRESENCE = 1042,
			GET_PRESENCE_RESPONSE = 1043, LIST_MANAGE = 1046, LIST_MANAGE_RESPONSE = 1047,
			UNSUBSCRIBE_PRESENCE = 1048, PRESENCE_AUTH_REQUEST = 1049, PRESENCE_AUTH_USER = 1050,
			PRESENCE_NOTIFICATION = 1051, UPDATE_PRESENCE = 1052,
			SUBSCRIBE_PRESENCE = 1053;
	static final int ALIAS = 1288, CLIENT_INFO = 1293, CLIENT_TYPE = 1295, DIRECT_CONTENT = 1305,
			ONLINE_STATUS = 1313, STATUS_CONTENT = 1321, STATUS_TEXT = 1323, USER_AVAILABILITY = 1326;
	static final int BLOCK_LIST = 1541, BLOCK_ENTITY = 1542, GET_BLOCKED_LIST = 1547,
			GET_BLOCKED_LIST_RESPONSE = 1548, MESSAGE_DELIVERED = 1554, MESSAGE_INFO = 1555,
			NEW_MESSAGE = 1557, SEND_MESSAGE = 1559, SEND_MESSAGE_RESPONSE = 1560;
	static final int EXT_BLOCK = 2311, USER_ID_LIST = 2367;
	static final int URL = 55;
	/** String table of a reply carrying the new-version offer: literal tags Version (0), UpgradeType (8). */
	static final String[] UPGRADE_TABLE = {"Version", "UpgradeType"};
	/** String-table entry (offset 0) used for the msn personal status literal in presence cards. */
	static final String PERSONAL_STATUS = "PersonalStatus";

	/** A contact list (group): id as the client sees it, display name, members (user key -> id, nick). */
	static final class ContactList {
		String id;
		String name;
		final Map<String, String[]> members = new LinkedHashMap<String, String[]>();
	}

	static final class User {
		final String key;
		String password;
		String address; // "wv:" + the UserID of the latest login
		final Map<String, ContactList> lists = new LinkedHashMap<String, ContactList>(); // by lkey(id)
		String defaultList;
		final Set<String> blocked = new LinkedHashSet<String>();
		final Map<String, String> subscriptions = new LinkedHashMap<String, String>(); // key -> id
		final Set<String> granted = new LinkedHashSet<String>(); // users let see this one's presence (PresenceAuth-User)
		final List<Session> sessions = new ArrayList<Session>();
		final List<byte[]> offline = new ArrayList<byte[]>(); // NewMessage primitives kept until login
		boolean visible = true; // OnlineStatus as last published
		int availability = Wbxml.T_AVAILABLE;
		String statusText, alias, personalStatus, avatarType;
		byte[] avatar;

		User(String key, String password) {
			this.key = key;
			this.password = password;
			this.address = "wv:" + key;
		}

		boolean online() {
			return !sessions.isEmpty() && visible;
		}

		/** The id under which this user keeps other (as written in a list or subscription), or null. */
		String idOf(String otherKey) {
			for (ContactList l : lists.values()) {
				String[] m = l.members.get(otherKey);
				if (m != null) {
					return m[0];
				}
			}
			return subscriptions.get(otherKey);
		}

		/** Whether other may see this user's presence: this user keeps other on a list or granted it. */
		boolean grants(String otherKey) {
			return otherKey.equals(key) || idOf(otherKey) != null || granted.contains(otherKey);
		}
	}

	static final class Session {
		final String sid;
		final User user;
		final List<Object[]> queue = new ArrayList<Object[]>(); // {server TransactionID, primitive}
		Socket cir;

		Session(String sid, User user) {
			this.sid = sid;
			this.user = user;
		}
	}

	/** One transaction of a reply: mode token, TransactionID bytes, encoded primitive. */
	static final class Reply {
		final int mode;
		final byte[] tid;
		final byte[] prim;
		/** Written after TransactionContent inside the Transaction (an ExtBlock), or null. */
		byte[] ext;

		Reply(int mode, byte[] tid, byte[] prim) {
			this.mode = mode;
			this.tid = tid;
			this.prim = prim;
		}
	}

	final String proto;
	final ImpsServer server;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> nonces = new LinkedHashMap<String, String>();
	private final Map<String, String[]> invites = new LinkedHashMap<String, String[]>(); // id -> inviter, invitee
	private int serverTid, messageId;
	private static final SecureRandom RANDOM = new SecureRandom();

	Service(String proto, ImpsServer server) {
		this.proto = proto;
		this.server = server;
		for (String[] u : server.userLines) {
			users.put(ukey(u[0]), new User(ukey(u[0]), u[1]));
		}
		for (String[] l : server.listLines) { // user, group name, "id[:nick],..."
			User u = users.get(ukey(l[0]));
			if (u == null) {
				continue;
			}
			ContactList cl = list(u, "wv:" + l[1].toLowerCase().replaceAll("[^a-z0-9]", "_") + "/" + u.key + "@" + proto, l[1]);
			for (String m : l[2].split(",")) {
				String[] idNick = m.trim().split(":", 2);
				if (!idNick[0].isEmpty()) {
					cl.members.put(ukey(idNick[0]), new String[] {qualify(idNick[0]), idNick.length > 1 ? idNick[1] : ""});
				}
			}
		}
	}

	/** "wv:Alice@Hotmail.com" -> "alice": the user key the users file is indexed by. */
	static String ukey(String id) {
		// The domain after '@' is dropped, so alice@one and alice@two are the same user here,
		// unlike a real IM service, where the domain is part of the id.
		String s = strip(id).toLowerCase();
		int at = s.indexOf('@');
		return at > 0 ? s.substring(0, at) : s;
	}

	static String lkey(String listId) {
		return strip(listId).toLowerCase();
	}

	static String strip(String id) {
		String s = id == null ? "" : id.trim();
		return s.regionMatches(true, 0, "wv:", 0, 3) ? s.substring(3) : s;
	}

	static String qualify(String id) {
		return "wv:" + strip(id);
	}

	private ContactList list(User u, String id, String name) {
		ContactList cl = u.lists.get(lkey(id));
		if (cl == null) {
			cl = new ContactList();
			cl.id = id;
			cl.name = name;
			u.lists.put(lkey(id), cl);
			if (u.defaultList == null) {
				u.defaultList = lkey(id);
			}
		}
		return cl;
	}

	/** The user's default list, created as "Friends" when the user has none. */
	private ContactList defaultList(User u) {
		if (u.lists.isEmpty()) {
			list(u, "wv:friends/" + u.key + "@" + proto, "Friends");
		}
		return u.lists.get(u.defaultList);
	}

	Session session(String sid) {
		for (User u : users.values()) {
			for (Session s : u.sessions) {
				if (s.sid.equals(sid)) {
					return s;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ one POST

	/**
	 * Handles a decoded request and returns the whole reply body, or an empty array when there is
	 * nothing to send (the client then sees Content-Length 0).
	 */
	synchronized byte[] handle(Node msg) {
		Node sidNode = msg.at(SESSION, SESSION_DESCRIPTOR, SESSION_ID);
		Session session = sidNode == null ? null : session(sidNode.text());
		List<Reply> out = new ArrayList<Reply>();
		boolean login = false;
		Node sessionNode = msg.child(SESSION);
		List<Node> transactions = sessionNode == null ? new ArrayList<Node>() : sessionNode.children(TRANSACTION);
		for (Node t : transactions) {
			Node mode = t.at(TRANSACTION_DESCRIPTOR, TRANSACTION_MODE);
			Node tidNode = t.at(TRANSACTION_DESCRIPTOR, TRANSACTION_ID);
			byte[] tid = tidNode == null ? new byte[0] : tidNode.bytes();
			Node content = t.child(TRANSACTION_CONTENT);
			Node prim = content == null || content.kids.isEmpty() ? null : content.kids.get(0);
			int pid = prim == null ? -1 : prim.id;
			server.log(proto + (session != null ? " " + session.user.key : "") + " <- " + (prim == null ? "-" : prim.toString()));
			if (mode != null && mode.token() == Wbxml.T_RESPONSE) {
				continue; // MessageDelivered or Status answering a server transaction: nothing to do
			}
			if (pid == LOGIN_REQUEST) {
				Object[] r = login(t, prim);
				Reply reply = new Reply(Wbxml.T_RESPONSE, tid, (byte[]) r[0]);
				reply.ext = r.length > 2 ? (byte[]) r[2] : null;
				out.add(reply);
				if (r[1] != null) {
					session = (Session) r[1];
					login = true;
				}
				continue;
			}
			if (session == null) {
				out.add(new Reply(Wbxml.T_RESPONSE, tid, status(604, "Invalid session")));
				continue;
			}
			if (pid == POLLING_REQUEST) {
				for (Object[] q : session.queue) {
					out.add(new Reply(Wbxml.T_REQUEST, ((String) q[0]).getBytes(StandardCharsets.UTF_8), (byte[]) q[1]));
				}
				session.queue.clear();
				continue;
			}
			out.add(new Reply(Wbxml.T_RESPONSE, tid, request(session, prim)));
			if (pid == LOGOUT_REQUEST) {
				session = null;
			}
		}
		if (out.isEmpty()) {
			return new byte[0];
		}
		boolean poll = session != null && !session.queue.isEmpty();
		boolean literal = false;
		boolean upgrade = false;
		for (Reply r : out) {
			literal |= indexOf(r.prim, PERSONAL_MARK) >= 0;
			upgrade |= r.ext != null;
		}
		Out o = new Out();
		o.open(CSP_MESSAGE).open(SESSION).open(SESSION_DESCRIPTOR);
		if (login || session == null) {
			o.leafTok(SESSION_TYPE, Wbxml.T_OUTBAND);
		} else {
			o.leafTok(SESSION_TYPE, Wbxml.T_INBAND).leaf(SESSION_ID, session.sid);
		}
		o.end();
		for (Reply r : out) {
			o.open(TRANSACTION).open(TRANSACTION_DESCRIPTOR).leafTok(TRANSACTION_MODE, r.mode).leaf(TRANSACTION_ID, r.tid);
			if (poll) {
				o.leafFlag(POLL, true);
			}
			o.end().open(TRANSACTION_CONTENT).raw(r.prim).end();
			if (r.ext != null) {
				o.raw(r.ext);
			}
			o.end();
		}
		o.end().end();
		// (an offer only answers a login, which never shares its message with presence cards)
		byte[] head = Wbxml.header(upgrade ? UPGRADE_TABLE : literal ? new String[] {PERSONAL_STATUS} : new String[0]);
		byte[] body = o.bytes();
		byte[] all = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	/**
	 * PresenceSubList opened and a literal tag at string-table offset 0 (card()); a chance match
	 * elsewhere only adds an unused string table.
	 */
	private static final byte[] PERSONAL_MARK = {0x63, 0x44, 0x00};

	static int indexOf(byte[] a, byte[] b) {
		outer:
		for (int i = 0; i + b.length <= a.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ primitives

	private Object[] login(Node t, Node prim) {
		Node uidNode = prim.child(USER_ID);
		String uid = uidNode == null ? "" : uidNode.text();
		User u = users.get(ukey(uid));
		// With --auto-register, an unknown id that comes with a password becomes a user at its
		// first login; a real gateway creates no account from a login.
		if (u == null && server.autoRegister && !ukey(uid).isEmpty() && prim.child(PASSWORD) != null) {
			u = new User(ukey(uid), prim.child(PASSWORD).text());
			users.put(u.key, u);
		}
		if (u == null) {
			return new Object[] {result(LOGIN_RESPONSE, 531, "Unknown user"), null};
		}
		Node pw = prim.child(PASSWORD);
		Node digest = prim.child(DIGEST_BYTES);
		boolean ok;
		if (pw != null) {
			ok = u.password.equals(pw.text());
		} else if (digest != null) {
			ok = digestMatches(digest.bytes(), nonces.remove(u.key), u.password);
		} else if (prim.child(DIGEST_SCHEMA) != null) {
			String nonce = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
			nonces.put(u.key, nonce);
			Out o = new Out().open(LOGIN_RESPONSE);
			o.open(RESULT).leafNum(CODE, 401).leaf(DESCRIPTION, "Digest required").end();
			o.leaf(NONCE, nonce).leaf(DIGEST_SCHEMA, "MD5").end();
			return new Object[] {o.bytes(), null};
		} else {
			ok = false;
		}
		if (!ok) {
			return new Object[] {result(LOGIN_RESPONSE, 409, "Invalid password"), null};
		}
		Node notified = t.findLiteral("LastNotifiedVersion");
		String offer = server.newVersion;
		if (offer != null && (notified == null || !offer.equals(notified.text()))) {
			// A newer version exists and this client was not told of it yet: code 490 and the offer
			// in ExtBlock{Version, Description, URL, UpgradeType}; the client logs in again with
			// LastNotifiedVersion = offer.
			String text = "Version " + offer + " of the IM client is available.";
			Out ext = new Out().open(EXT_BLOCK).openLiteral(0).str(offer).end().leaf(DESCRIPTION, text)
					.leaf(URL, server.newVersionUrl).openLiteral(8).str("optional").end().end();
			return new Object[] {result(LOGIN_RESPONSE, 490, "New version available"), null, ext.bytes()};
		}
		Session s = new Session(Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Integer.toHexString(RANDOM.nextInt()), u);
		boolean first = u.sessions.isEmpty();
		u.sessions.add(s);
		u.address = qualify(uid);
		if (first) {
			u.visible = true;
			u.availability = Wbxml.T_AVAILABLE;
		}
		Node lp = t.findLiteral("Login-Presence");
		if (lp != null) {
			String label = lp.text().toLowerCase();
			u.visible = !label.contains("offline") && !label.contains("invisible");
			u.availability = label.contains("away") || label.contains("idle") ? Wbxml.T_NOT_AVAILABLE
					: label.contains("busy") ? 0x64 : Wbxml.T_AVAILABLE;
		}
		Node inv = t.findLiteral("Invisible-Login");
		if (inv != null && inv.flag()) {
			u.visible = false;
		}
		for (byte[] m : u.offline) {
			enqueue(s, m);
		}
		u.offline.clear();
		notifyWatchers(u);
		Out o = new Out().open(LOGIN_RESPONSE);
		o.open(RESULT).leafNum(CODE, 200).end();
		o.leaf(SESSION_ID, s.sid).leafNum(KEEP_ALIVE_TIME, 600).leafFlag(CAPABILITY_REQUEST, true).end();
		return new Object[] {o.bytes(), s};
	}

	/** Accepts MD5(nonce + password) raw (as far as STR_I carries it), hex or base64. */
	private static boolean digestMatches(byte[] got, String nonce, String password) {
		if (nonce == null) {
			return false;
		}
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((nonce + password).getBytes(StandardCharsets.UTF_8));
			int z = 0;
			while (z < d.length && d[z] != 0) {
				z++;
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : d) {
				hex.append(String.format("%02x", b & 0xff));
			}
			String s = new String(got, StandardCharsets.ISO_8859_1);
			return Arrays.equals(got, Arrays.copyOf(d, z)) || s.equalsIgnoreCase(hex.toString())
					|| s.equals(Base64.getEncoder().encodeToString(d));
		} catch (Exception e) {
			return false;
		}
	}

	private byte[] request(Session s, Node prim) {
		User u = s.user;
		switch (prim.id) {
		case LOGOUT_REQUEST: {
			u.sessions.remove(s);
			server.closeCir(s);
			notifyWatchers(u);
			return result(DISCONNECT, 200, null);
		}
		case CLIENT_CAPABILITY_REQUEST: {
			Out o = new Out().open(CLIENT_CAPABILITY_RESPONSE);
			o.open(RESULT).leafNum(CODE, 200).end().open(CAPABILITY_LIST);
			if (server.cirPort() > 0) {
				o.leafTok(SUPPORTED_CIR_METHOD, Wbxml.T_STCP).leaf(TCP_ADDRESS, "127.0.0.1").leafNum(TCP_PORT, server.cirPort());
			}
			return o.leafNum(SERVER_POLL_MIN, 30).end().end().bytes();
		}
		case SERVICE_REQUEST:
			return result(SERVICE_RESPONSE, 200, null);
		case GET_LIST: {
			ContactList def = defaultList(u);
			Out o = new Out().open(GET_LIST_RESPONSE);
			o.open(RESULT).leafNum(CODE, 200).end();
			for (ContactList cl : u.lists.values()) {
				o.leaf(CONTACT_LIST, cl.id);
			}
			return o.leaf(DEFAULT_CONTACT_LIST, def.id).end().bytes();
		}
		case CREATE_LIST: {
			Node id = prim.child(CONTACT_LIST);
			if (id == null || id.text().isEmpty()) {
				return status(400, "No list id");
			}
			ContactList cl = list(u, qualify(id.text()), displayName(prim, strip(id.text())));
			addMembers(s, cl, prim.child(NICK_LIST));
			return status(200, null);
		}
		case DELETE_LIST: {
			Node id = prim.child(CONTACT_LIST);
			ContactList cl = id == null ? null : u.lists.remove(lkey(id.text()));
			if (cl == null) {
				return status(700, "Contact list does not exist");
			}
			if (lkey(id.text()).equals(u.defaultList)) {
				u.defaultList = u.lists.isEmpty() ? null : u.lists.keySet().iterator().next();
			}
			return status(200, null);
		}
		case LIST_MANAGE:
			return listManage(s, prim);
		case GET_PRESENCE: {
			Out o = new Out().open(GET_PRESENCE_RESPONSE);
			o.open(RESULT).leafNum(CODE, 200).end();
			for (String id : targets(u, prim)) {
				card(o, u, id);
			}
			return o.end().bytes();
		}
		case SUBSCRIBE_PRESENCE:
		case UNSUBSCRIBE_PRESENCE: {
			for (String id : targets(u, prim)) {
				if (prim.id == UNSUBSCRIBE_PRESENCE) {
					u.subscriptions.remove(ukey(id));
				} else {
					u.subscriptions.put(ukey(id), id);
					Out o = new Out().open(PRESENCE_NOTIFICATION);
					enqueue(s, card(o, u, id).end().bytes());
				}
			}
			return status(200, null);
		}
		case UPDATE_PRESENCE:
			updatePresence(u, prim);
			return status(200, null);
		case GET_BLOCKED_LIST: {
			Out o = new Out().open(GET_BLOCKED_LIST_RESPONSE);
			o.open(RESULT).leafNum(CODE, 200).end().open(BLOCK_LIST).leafFlag(IN_USE, true).open(ENTITY_LIST);
			for (String b : u.blocked) {
				User x = users.get(b);
				String id = u.idOf(b);
				o.leaf(USER_ID, id != null ? id : x != null ? x.address : qualify(b));
			}
			return o.end().end().end().bytes();
		}
		case BLOCK_ENTITY: {
			Set<String> changed = new LinkedHashSet<String>();
			for (Node add : prim.findAll(ADD_LIST, new ArrayList<Node>())) {
				for (Node id : add.children(USER_ID)) {
					u.blocked.add(ukey(id.text()));
					changed.add(ukey(id.text()));
				}
			}
			for (Node rem : prim.findAll(REMOVE_LIST, new ArrayList<Node>())) {
				for (Node id : rem.children(USER_ID)) {
					u.blocked.remove(ukey(id.text()));
					changed.add(ukey(id.text()));
				}
			}
			for (String k : changed) { // the (un)blocked user sees u go offline / come back
				User w = users.get(k);
				if (w != null && w.idOf(u.key) != null) {
					notifyOne(w, u);
				}
			}
			return status(200, null);
		}
		case PRESENCE_AUTH_USER: { // the answer to a PresenceAuth-Request: Acceptance T lets the asker see u
			Node id = prim.child(USER_ID);
			Node acc = prim.child(ACCEPTANCE);
			User asker = id == null ? null : users.get(ukey(id.text()));
			if (asker != null && acc != null && acc.flag()) {
				u.granted.add(asker.key);
			} else if (asker != null) {
				u.granted.remove(asker.key);
			}
			if (asker != null && asker.idOf(u.key) != null) {
				notifyOne(asker, u);
			}
			return status(200, null);
		}
		case SEND_MESSAGE:
			return sendMessage(s, prim);
		case INVITE_REQUEST: {
			Node id = prim.child(INVITE_ID);
			for (Node rid : prim.child(RECIPIENT) == null ? new ArrayList<Node>() : prim.child(RECIPIENT).findAll(USER_ID, new ArrayList<Node>())) {
				User to = users.get(ukey(rid.text()));
				if (to == null || to.blocked.contains(u.key) || id == null) {
					continue;
				}
				invites.put(id.text(), new String[] {u.key, to.key});
				Out o = new Out().open(INVITE_USER_REQUEST).leaf(INVITE_ID, id.bytes());
				Node type = prim.child(INVITE_TYPE);
				o.leafTok(INVITE_TYPE, type == null ? 0 : Math.max(0, type.token()));
				o.open(SENDER).open(USER).leaf(USER_ID, seenAs(to, u)).end().end();
				o.open(RECIPIENT).open(USER).leaf(USER_ID, to.address).end().end();
				if (prim.child(INVITE_NOTE) != null) {
					o.leaf(INVITE_NOTE, prim.child(INVITE_NOTE).bytes());
				}
				deliver(to, o.end().bytes());
			}
			return status(200, null);
		}
		case INVITE_USER_RESPONSE: {
			Node id = prim.child(INVITE_ID);
			String[] inv = id == null ? null : invites.remove(id.text());
			User inviter = inv == null ? null : users.get(inv[0]);
			if (inviter != null) {
				Out o = new Out().open(INVITE_RESPONSE).leaf(INVITE_ID, id.bytes());
				Node acc = prim.child(ACCEPTANCE);
				o.leafFlag(ACCEPTANCE, acc != null && acc.flag());
				if (prim.child(RESPONSE_NOTE) != null) {
					o.leaf(RESPONSE_NOTE, prim.child(RESPONSE_NOTE).bytes());
				}
				o.open(SENDER).open(USER).leaf(USER_ID, seenAs(inviter, u)).end().end();
				deliver(inviter, o.end().bytes());
			}
			return status(200, null);
		}
		case CANCEL_INVITE: {
			Node id = prim.child(INVITE_ID);
			if (id != null) {
				invites.remove(id.text());
			}
			return status(200, null);
		}
		default: // CreateAttributeList, SubscribeNotification, ...: accepted
			return status(200, null);
		}
	}

	private static String displayName(Node prim, String fallback) {
		Node props = prim.child(CONTACT_LIST_PROPERTIES);
		if (props != null) {
			for (Node p : props.children(PROPERTY)) {
				Node n = p.child(NAME);
				Node v = p.child(VALUE);
				if (n != null && v != null && (n.token() == Wbxml.T_DISPLAYNAME || "DisplayName".equals(n.text()))) {
					return v.text();
				}
			}
		}
		return fallback;
	}

	private byte[] listManage(Session s, Node prim) {
		User u = s.user;
		Node id = prim.child(CONTACT_LIST);
		String listId = id == null || id.text().isEmpty() ? defaultList(u).id : id.text();
		ContactList cl = list(u, u.lists.containsKey(lkey(listId)) ? listId : qualify(listId), strip(listId));
		cl.name = displayName(prim, cl.name);
		addMembers(s, cl, prim.child(ADD_NICK_LIST));
		Node remove = prim.child(REMOVE_NICK_LIST);
		if (remove != null) {
			for (Node r : remove.findAll(USER_ID, new ArrayList<Node>())) {
				cl.members.remove(ukey(r.text()));
			}
		}
		Out o = new Out().open(LIST_MANAGE_RESPONSE);
		o.open(RESULT).leafNum(CODE, 200).end();
		Node receive = prim.child(RECEIVE_LIST);
		if (receive != null && receive.flag()) {
			o.open(NICK_LIST);
			for (String[] m : cl.members.values()) {
				if (m[1].isEmpty()) {
					o.leaf(USER_ID, m[0]);
				} else {
					o.open(NICK_NAME).leaf(NAME, m[1]).leaf(USER_ID, m[0]).end();
				}
			}
			o.end();
		}
		o.open(CONTACT_LIST_PROPERTIES).open(PROPERTY).leafTok(NAME, Wbxml.T_DISPLAYNAME).leaf(VALUE, cl.name).end().end();
		return o.end().bytes();
	}

	/** Adds NickName{Name, UserID} and bare UserID entries (an existing member is renamed). */
	private void addMembers(Session s, ContactList cl, Node nickList) {
		if (nickList == null) {
			return;
		}
		for (Node k : nickList.kids) {
			Node uid = k.id == USER_ID ? k : k.id == NICK_NAME ? k.child(USER_ID) : null;
			if (uid == null || uid.text().isEmpty()) {
				continue;
			}
			Node name = k.id == NICK_NAME ? k.child(NAME) : null;
			String key = ukey(uid.text());
			boolean isNew = !cl.members.containsKey(key);
			cl.members.put(key, new String[] {qualify(uid.text()), name == null ? "" : name.text()});
			if (isNew) { // tell the requester about the new contact's presence
				enqueue(s, card(new Out().open(PRESENCE_NOTIFICATION), s.user, qualify(uid.text())).end().bytes());
				User added = users.get(key);
				if (added != null && !added.grants(s.user.key)) { // as an IMPS server: ask the added user first
					deliver(added, new Out().open(PRESENCE_AUTH_REQUEST).leaf(USER_ID, seenAs(added, s.user)).end().bytes());
				}
			}
		}
	}

	/** Users named by User/UserID, UserIDList/UserID or ContactList ids (expanded to members). */
	private List<String> targets(User u, Node prim) {
		List<String> ids = new ArrayList<String>();
		for (Node k : prim.kids) {
			if (k.id == USER || k.id == USER_ID_LIST || k.id == USER_ID) {
				for (Node id : k.id == USER_ID ? Arrays.asList(k) : k.findAll(USER_ID, new ArrayList<Node>())) {
					ids.add(id.text());
				}
			} else if (k.id == CONTACT_LIST) {
				ContactList cl = u.lists.get(lkey(k.text()));
				if (cl != null) {
					for (String[] m : cl.members.values()) {
						ids.add(m[0]);
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Writes the Presence card of user `id` as `viewer` sees it, in the order the client's
	 * parseContactCards reads: UserID, OnlineStatus, UserAvailability, ClientInfo, StatusText,
	 * Alias, StatusContent (DirectContent before ContentType), then the PersonalStatus literal.
	 * OnlineStatus and UserAvailability always carry a PresenceValue.
	 */
	private Out card(Out o, User viewer, String id) {
		User x = users.get(ukey(id));
		boolean on = x != null && x.online() && !x.blocked.contains(viewer.key) && x.grants(viewer.key);
		o.open(PRESENCE).leaf(USER_ID, id).open(PRESENCE_SUB_LIST);
		o.open(ONLINE_STATUS).leafFlag(QUALIFIER, true).leafFlag(PRESENCE_VALUE, on).end();
		o.open(USER_AVAILABILITY).leafFlag(QUALIFIER, true).leafTok(PRESENCE_VALUE, on ? x.availability : Wbxml.T_NOT_AVAILABLE).end();
		if (on) {
			o.open(CLIENT_INFO).leafFlag(QUALIFIER, true).leafTok(CLIENT_TYPE, Wbxml.T_MOBILE_PHONE).end();
			if (x.statusText != null && !x.statusText.isEmpty()) {
				o.open(STATUS_TEXT).leafFlag(QUALIFIER, true).leaf(PRESENCE_VALUE, x.statusText).end();
			}
		}
		if (x != null && x.alias != null && !x.alias.isEmpty()) {
			o.open(ALIAS).leafFlag(QUALIFIER, true).leaf(PRESENCE_VALUE, x.alias).end();
		}
		if (x != null && x.avatar != null && x.avatar.length > 0) {
			o.open(STATUS_CONTENT).leafFlag(QUALIFIER, true).leaf(DIRECT_CONTENT, x.avatar);
			o.leaf(CONTENT_TYPE, x.avatarType == null ? "image/jpeg" : x.avatarType).end();
		}
		o.end();
		if (on && x.personalStatus != null) { // second PresenceSubList: PERSONAL_MARK
			o.open(PRESENCE_SUB_LIST).openLiteral(0).leafFlag(QUALIFIER, true).leaf(PRESENCE_VALUE, x.personalStatus).end().end();
		}
		return o.end();
	}

	private void updatePresence(User u, Node prim) {
		for (Node sub : prim.children(PRESENCE_SUB_LIST)) {
			for (Node a : sub.kids) {
				Node q = a.child(QUALIFIER);
				Node v = a.child(PRESENCE_VALUE);
				boolean qt = q == null || q.flag();
				if (a.id == ONLINE_STATUS && v != null) {
					u.visible = v.flag();
				} else if (a.id == USER_AVAILABILITY && v != null && v.token() >= 0) {
					u.availability = v.token();
				} else if (a.id == ALIAS && v != null) {
					u.alias = v.text();
				} else if (a.id == STATUS_TEXT && qt) {
					u.statusText = v == null ? "" : v.text();
				} else if (a.id == STATUS_CONTENT && qt) {
					Node dc = a.child(DIRECT_CONTENT);
					Node ct = a.child(CONTENT_TYPE);
					u.avatar = dc == null ? null : dc.bytes();
					u.avatarType = ct == null ? null : ct.text();
				} else if (PERSONAL_STATUS.equals(a.name)) {
					u.personalStatus = qt ? (v == null ? "" : v.text()) : null;
				}
			}
		}
		notifyWatchers(u);
	}

	private byte[] sendMessage(Session s, Node prim) {
		User from = s.user;
		Node info = prim.child(MESSAGE_INFO);
		Node rcp = info == null ? null : info.child(RECIPIENT);
		Node rid = rcp == null ? null : rcp.find(USER_ID);
		User to = rid == null ? null : users.get(ukey(rid.text()));
		if (to == null) {
			return result(SEND_MESSAGE_RESPONSE, 531, "Unknown recipient");
		}
		String mid = "m" + (++messageId);
		if (!to.blocked.contains(from.key)) {
			Node ct = info.child(CONTENT_TYPE);
			Node enc = info.child(CONTENT_ENCODING);
			Node size = info.child(CONTENT_SIZE);
			Node data = prim.child(CONTENT_DATA);
			byte[] content = data == null ? new byte[0] : data.bytes();
			String type = ct == null || ct.text().isEmpty() ? "text/plain" : ct.text().trim();
			if (type.toLowerCase().startsWith("text/") && !type.toLowerCase().contains("charset")) {
				type = type + "; charset=utf-8";
			}
			int encoding = enc != null && enc.token() >= 0 ? enc.token()
					: type.toLowerCase().startsWith("text/") ? Wbxml.T_NONE : Wbxml.T_BASE64;
			Out o = new Out().open(NEW_MESSAGE).open(MESSAGE_INFO).leaf(MESSAGE_ID, mid).leaf(CONTENT_TYPE, type);
			o.leafTok(CONTENT_ENCODING, encoding).leafNum(CONTENT_SIZE, size != null && size.number() >= 0 ? size.number() : content.length);
			o.open(RECIPIENT).open(USER).leaf(USER_ID, to.address).end().end();
			o.open(SENDER).open(USER).leaf(USER_ID, seenAs(to, from)).end().end().end();
			o.leaf(CONTENT_DATA, content);
			deliver(to, o.end().bytes());
		}
		Out o = new Out().open(SEND_MESSAGE_RESPONSE);
		o.open(RESULT).leafNum(CODE, 200).end().leaf(MESSAGE_ID, mid);
		return o.end().bytes();
	}

	/** The id under which `viewer` knows `x`: its list entry, else x's login address. */
	private static String seenAs(User viewer, User x) {
		String id = viewer.idOf(x.key);
		return id != null ? id : x.address;
	}

	/** Queues a server primitive to every session of the user, or keeps it until the next login. */
	private void deliver(User to, byte[] prim) {
		if (to.sessions.isEmpty()) {
			to.offline.add(prim);
		}
		for (Session t : to.sessions) {
			enqueue(t, prim);
		}
	}

	/** Sends x's current presence to everyone who has x on a list or subscribed to x. */
	private void notifyWatchers(User x) {
		for (User w : users.values()) {
			if (w != x && w.idOf(x.key) != null) {
				notifyOne(w, x);
			}
		}
	}

	private void notifyOne(User w, User x) {
		for (Session t : w.sessions) {
			enqueue(t, card(new Out().open(PRESENCE_NOTIFICATION), w, w.idOf(x.key)).end().bytes());
		}
	}

	private void enqueue(Session s, byte[] prim) {
		s.queue.add(new Object[] {"srv-" + (++serverTid), prim});
		server.signal(s, proto);
	}

	static byte[] status(int code, String description) {
		return result(STATUS, code, description);
	}

	static byte[] result(int prim, int code, String description) {
		Out o = new Out().open(prim).open(RESULT).leafNum(CODE, code);
		if (description != null) {
			o.leaf(DESCRIPTION, description);
		}
		return o.end().end().bytes();
	}

	synchronized void detach(Socket cir) {
		for (User u : users.values()) {
			for (Session s : u.sessions) {
				if (s.cir == cir) {
					s.cir = null;
				}
			}
		}
	}

	/** Binds a CIR socket to a session (HELO); true when the session exists. */
	synchronized boolean attach(String sid, Socket cir) {
		Session s = session(sid);
		if (s == null) {
			return false;
		}
		s.cir = cir;
		if (!s.queue.isEmpty()) {
			server.signal(s, proto);
		}
		return true;
	}
}
