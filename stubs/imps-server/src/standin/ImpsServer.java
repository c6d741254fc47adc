/*
 * STAND-IN for the IM gateway server (the operator's OMA IMPS / Wireless Village CSP gateway the
 * MIDlet talks to), which cannot be had. It is a small local replacement for development and
 * tests, not the real service: CSP 1.2 in WBXML over HTTP POST
 * (Content-Type application/vnd.wv.csp.wbxml) plus the STCP CIR side channel, bound to 127.0.0.1
 * only, users from a plain text file.
 *
 *   stubs/imps-server/run [--http 8080] [--cir 7101] [--users FILE] [--auto-register] [--verbose]
 *                         [--new-version VERSION URL]
 *
 * The service is told apart by the last segment of the URL path: point the client at
 * http://127.0.0.1:8080/imps/msn (MSN_PROV_URL), .../imps/gta, .../imps/ovi, .../imps/yah; each
 * service keeps its own sessions, lists and presence, all built from the same users file.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ImpsServer {
	static final String CONTENT_TYPE = "application/vnd.wv.csp.wbxml";

	/** Users file contents: {id, password} and {user, group name, "id[:nick],..."} lines. */
	final List<String[]> userLines = new ArrayList<String[]>();
	final List<String[]> listLines = new ArrayList<String[]>();
	final boolean autoRegister;
	final boolean verbose;
	/**
	 * A newer client version the server offers (null: none) and where it is downloaded from: a
	 * login whose acme/Upgrade/V1.0 LastNotifiedVersion is not this version is answered with code
	 * 490 and the offer (Service.login), so each client is told once.
	 */
	volatile String newVersion;
	volatile String newVersionUrl;
	private final Map<String, Service> services = new LinkedHashMap<String, Service>();
	private HttpServer http;
	private ServerSocket cir;

	ImpsServer(String usersFile, boolean autoRegister, boolean verbose) throws IOException {
		this.autoRegister = autoRegister;
		this.verbose = verbose;
		if (usersFile != null) {
			readUsers(usersFile);
		}
	}

	/**
	 * Users file: "id=password" per user; "id.list.Group name=contact[:nickname],..." gives the
	 * user a contact list (group) on the server with those members; '#' starts a comment line.
	 */
	private void readUsers(String file) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				int eq = line.indexOf('=');
				if (line.isEmpty() || line.startsWith("#") || eq <= 0) {
					continue;
				}
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				int li = key.indexOf(".list.");
				if (li > 0) {
					listLines.add(new String[] {key.substring(0, li), key.substring(li + 6), value});
				} else {
					userLines.add(new String[] {key, value});
				}
			}
		} finally {
			r.close();
		}
	}

	/** Starts both listeners on 127.0.0.1; port 0 picks a free port, cirPort &lt; 0 disables CIR. */
	void start(int httpPort, int cirPort) throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		if (cirPort >= 0) {
			cir = new ServerSocket(cirPort, 50, lo);
			Thread t = new Thread(new Runnable() {
				public void run() {
					acceptCir();
				}
			}, "cir-accept");
			t.setDaemon(true);
			t.start();
		}
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	void stop() {
		if (http != null) {
			http.stop(0);
		}
		try {
			if (cir != null) {
				cir.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	int httpPort() {
		return http.getAddress().getPort();
	}

	int cirPort() {
		return cir == null ? 0 : cir.getLocalPort();
	}

	/** Closes the CIR listener; the capability reply goes on naming its port, where connections are now refused. */
	void closeCirListener() throws IOException {
		cir.close();
	}

	/** The service of a URL path: its last non-empty segment ("/imps/msn" -> "msn"). */
	synchronized Service service(String path) {
		String p = path == null ? "" : path.replaceAll("/+$", "");
		String proto = p.substring(p.lastIndexOf('/') + 1).toLowerCase();
		if (proto.isEmpty()) {
			proto = "imps";
		}
		Service s = services.get(proto);
		if (s == null) {
			s = new Service(proto, this);
			services.put(proto, s);
		}
		return s;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				byte[] msg = "IMPS stand-in: POST application/vnd.wv.csp.wbxml to /imps/<service>\n".getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.sendResponseHeaders(405, msg.length);
				ex.getResponseBody().write(msg);
				return;
			}
			byte[] body = readAll(ex.getRequestBody());
			byte[] reply;
			try {
				Wbxml.Node msg = Wbxml.decode(body);
				reply = msg == null ? new byte[0] : service(ex.getRequestURI().getPath()).handle(msg);
			} catch (RuntimeException e) {
				log("bad request: " + e);
				reply = new byte[0];
			}
			ex.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
			// Always 200 and a Content-Length (errors travel in Result/Code); -1 = empty body.
			ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			if (reply.length > 0) {
				ex.getResponseBody().write(reply);
			}
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	// ------------------------------------------------------------------ CIR (STCP)

	private void acceptCir() {
		while (!cir.isClosed()) {
			try {
				final Socket s = cir.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						cirClient(s);
					}
				}, "cir");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** "HELO sid" binds the socket to that session, "PING" is answered; both get "OK". */
	private void cirClient(Socket s) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
			for (String line; (line = r.readLine()) != null;) {
				line = line.trim();
				if (line.startsWith("HELO ")) {
					String sid = line.substring(5).trim();
					boolean known = false;
					synchronized (this) {
						for (Service svc : services.values()) {
							known |= svc.attach(sid, s);
						}
					}
					log("CIR HELO " + sid + (known ? "" : " (unknown session)"));
				}
				write(s, "OK\r\n");
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			synchronized (this) {
				for (Service svc : services.values()) {
					svc.detach(s);
				}
			}
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void write(Socket s, String line) {
		try {
			synchronized (s) {
				OutputStream o = s.getOutputStream();
				o.write(line.getBytes(StandardCharsets.US_ASCII));
				o.flush();
			}
		} catch (IOException e) {
			// the client reconnects on its own
		}
	}

	/** Tells a session's client over CIR that something waits for its next poll. */
	void signal(Service.Session s, String proto) {
		Socket c = s.cir;
		if (c != null) {
			write(c, "WVCI 1.2 " + proto + "\r\n");
		}
	}

	void closeCir(Service.Session s) {
		Socket c = s.cir;
		s.cir = null;
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void log(String s) {
		if (verbose) {
			System.out.println(s.length() > 2000 ? s.substring(0, 2000) + "..." : s);
		}
	}

	public static void main(String[] args) throws IOException {
		int httpPort = 8080;
		int cirPort = 7101;
		String users = "stubs/imps-server/users.txt";
		boolean auto = false;
		boolean verbose = false;
		String newVersion = null;
		String newVersionUrl = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if ("--http".equals(a) && i + 1 < args.length) {
				httpPort = Integer.parseInt(args[++i]);
			} else if ("--cir".equals(a) && i + 1 < args.length) {
				cirPort = Integer.parseInt(args[++i]);
				cirPort = cirPort == 0 ? -1 : cirPort; // --cir 0: no CIR
			} else if ("--users".equals(a) && i + 1 < args.length) {
				users = args[++i];
			} else if ("--new-version".equals(a) && i + 2 < args.length) {
				newVersion = args[++i];
				newVersionUrl = args[++i];
			} else if ("--auto-register".equals(a)) {
				auto = true;
			} else if ("--verbose".equals(a) || "-v".equals(a)) {
				verbose = true;
			} else {
				System.err.println("usage: ImpsServer [--http PORT] [--cir PORT|0] [--users FILE] [--auto-register] [--verbose]"
						+ " [--new-version VERSION URL]");
				System.exit(2);
			}
		}
		ImpsServer s = new ImpsServer(users, auto, verbose);
		s.newVersion = newVersion;
		s.newVersionUrl = newVersionUrl;
		s.start(httpPort, cirPort);
		System.out.println("IMPS stand-in (not the real IM gateway): http://127.0.0.1:" + s.httpPort()
				+ "/imps/<msn|gta|ovi|yah>" + (s.cirPort() > 0 ? ", CIR 127.0.0.1:" + s.cirPort() : ", no CIR")
				+ ", " + s.userLines.size() + " users from " + users);
	}
}
