package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Starts the stand-in IM server in the test's JVM on a free port, for tests of other packages. */
public final class StandInServer {
	private final ImpsServer server;

	/** users: the users file's lines (see stubs/imps-server/users.txt); cir: also open the CIR port. */
	public StandInServer(String users, boolean cir) throws IOException {
		// The users text goes to a temporary file because ImpsServer is given a path. The file is
		// removed when the JVM exits.
		File file = File.createTempFile("users", ".txt");
		file.deleteOnExit();
		OutputStream o = new FileOutputStream(file);
		o.write(users.getBytes("UTF-8"));
		o.close();
		// Verbose output is on only when the system property standin.verbose is "true".
		server = new ImpsServer(file.getPath(), false, Boolean.getBoolean("standin.verbose"));
		// Port 0 lets the system pick a free HTTP port. When cir is false, the CIR port gets -1
		// instead of 0 and is not opened.
		server.start(0, cir ? 0 : -1);
	}

	/** The URL a service (msn, gta, ovi, yah) is served at. */
	public String url(String service) {
		return "http://127.0.0.1:" + server.httpPort() + "/imps/" + service;
	}

	public int httpPort() {
		return server.httpPort();
	}

	/** The CIR port the capability reply names (0: none). */
	public int cirPort() {
		return server.cirPort();
	}

	/** Closes the CIR port: the capability reply still names it, but connecting to it is refused. */
	public void refuseCir() throws IOException {
		server.closeCirListener();
	}

	/** Whether one of the user's sessions has a CIR connection bound to it (HELO). */
	public boolean cirBound(String service, String user) {
		Service s = server.service("/imps/" + service);
		// Holds the service's monitor while walking its users and sessions, so code that locks the
		// same object cannot change them mid-read.
		synchronized (s) {
			// Users are keyed by Service.ukey of the id, so every lookup here goes through the
			// same call.
			Service.User u = s.users.get(Service.ukey(user));
			if (u != null) {
				for (Service.Session x : u.sessions) {
					if (x.cir != null) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/** Offer a newer client version (--new-version): logins not yet told of it get code 490 and the offer. */
	public void offerNewVersion(String version, String url) {
		server.newVersionUrl = url;
		server.newVersion = version;
	}

	/** How many sessions the user has open on the service (0 once logged out). */
	public int sessions(String service, String user) {
		Service s = server.service("/imps/" + service);
		synchronized (s) {
			Service.User u = s.users.get(Service.ukey(user));
			return u == null ? 0 : u.sessions.size();
		}
	}

	public void stop() {
		server.stop();
	}

	/** The ids in the user's server list shown as listName, "," separated; null when the user has no such list. */
	public String members(String service, String user, String listName) {
		Service s = server.service("/imps/" + service);
		synchronized (s) {
			Service.User u = s.users.get(Service.ukey(user));
			StringBuilder b = new StringBuilder();
			// An unknown user walks an empty list, so the result is null rather than "".
			for (Service.ContactList l : u == null ? new java.util.ArrayList<Service.ContactList>() : u.lists.values()) {
				if (listName.equals(l.name)) {
					for (String[] m : l.members.values()) {
						// The separator is added only once b holds an id. Two members "a" and "b"
						// give "a,b". A matching list with no members gives "", not null.
						b.append(b.length() > 0 ? "," : "").append(Service.strip(m[0]));
					}
					return b.toString();
				}
			}
			return null;
		}
	}

	/** The nickname the user's server lists keep for the contact id; null when no list holds it. */
	public String nickname(String service, String user, String id) {
		Service s = server.service("/imps/" + service);
		synchronized (s) {
			Service.User u = s.users.get(Service.ukey(user));
			for (Service.ContactList l : u == null ? new java.util.ArrayList<Service.ContactList>() : u.lists.values()) {
				// The first list holding the id decides; m[1] is the nickname kept there.
				String[] m = l.members.get(Service.ukey(id));
				if (m != null) {
					return m[1];
				}
			}
			return null;
		}
	}

	/**
	 * Whether the server's presence cards show user online to viewer (Service.card: the user has a
	 * session, publishes itself as visible, has not blocked the viewer and lets it see its presence).
	 */
	public boolean seenOnline(String service, String viewer, String user) {
		Service s = server.service("/imps/" + service);
		synchronized (s) {
			Service.User u = s.users.get(Service.ukey(user));
			// Every condition must hold. A user with no entry is never seen online.
			return u != null && u.online() && !u.blocked.contains(Service.ukey(viewer)) && u.grants(Service.ukey(viewer));
		}
	}
}
