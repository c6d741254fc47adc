package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small WBXML codec for the Wireless Village / OMA IMPS CSP messages of the stand-in server
 * (own code, no kXML2). Tags are numbered the way the client's WbxmlParser numbers them:
 * id = code page * 256 + token (e.g. 285 = page 1 token 0x1D = Login-Request). Literal tags keep
 * their string-table name. Attributes are read and dropped, as the client does.
 */
final class Wbxml {
	private Wbxml() {
	}

	/** EXT_T_0 value tokens of the IMPS value table that the stand-in reads or writes. */
	static final int T_BASE64 = 0x07, T_DISPLAYNAME = 0x0A, T_F = 0x0B, T_INBAND = 0x11,
			T_NONE = 0x16, T_OUTBAND = 0x19, T_REQUEST = 0x20, T_RESPONSE = 0x21,
			T_TEXT_PLAIN = 0x28, T_T = 0x2C, T_STCP = 0x44, T_AVAILABLE = 0x5F,
			T_MOBILE_PHONE = 0x6F, T_NOT_AVAILABLE = 0x70;

	/** A decoded element: numeric id (or -1 and a literal name), values in order, children. */
	static final class Node {
		final int id;
		final String name;
		final List<Object> values = new ArrayList<Object>(); // byte[] (strings, opaque) or Integer (EXT_T)
		final List<Node> kids = new ArrayList<Node>();

		Node(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/** First child with this id, or null. */
		Node child(int cid) {
			for (Node k : kids) {
				if (k.id == cid) {
					return k;
				}
			}
			return null;
		}

		/** All children with this id. */
		List<Node> children(int cid) {
			List<Node> r = new ArrayList<Node>();
			for (Node k : kids) {
				if (k.id == cid) {
					r.add(k);
				}
			}
			return r;
		}

		/** Follows a path of child ids; null when a step is missing. */
		Node at(int... path) {
			Node n = this;
			for (int i = 0; i < path.length && n != null; i++) {
				n = n.child(path[i]);
			}
			return n;
		}

		/** Depth-first search (this node excluded) for elements with this id. */
		List<Node> findAll(int cid, List<Node> into) {
			for (Node k : kids) {
				if (k.id == cid) {
					into.add(k);
				}
				k.findAll(cid, into);
			}
			return into;
		}

		Node find(int cid) {
			List<Node> r = findAll(cid, new ArrayList<Node>());
			return r.isEmpty() ? null : r.get(0);
		}

		/** Depth-first search for a literal element name. */
		Node findLiteral(String lit) {
			for (Node k : kids) {
				if (lit.equals(k.name)) {
					return k;
				}
				Node f = k.findLiteral(lit);
				if (f != null) {
					return f;
				}
			}
			return null;
		}

		/** The raw bytes of all string/opaque values, concatenated. */
		byte[] bytes() {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (Object v : values) {
				if (v instanceof byte[]) {
					b.write((byte[]) v, 0, ((byte[]) v).length);
				}
			}
			return b.toByteArray();
		}

		/** All values as text; EXT_T tokens are spelled out where the table is known. */
		String text() {
			StringBuilder s = new StringBuilder();
			for (Object v : values) {
				if (v instanceof byte[]) {
					s.append(new String((byte[]) v, StandardCharsets.UTF_8));
				} else {
					s.append(tokenText(((Integer) v).intValue()));
				}
			}
			return s.toString();
		}

		/** The first EXT_T token value, or -1. */
		int token() {
			for (Object v : values) {
				if (v instanceof Integer) {
					return ((Integer) v).intValue();
				}
			}
			return -1;
		}

		/** A boolean: token T (0x2C), or the text "T". */
		boolean flag() {
			return token() == T_T || "T".equalsIgnoreCase(text());
		}

		/** An integer: OPAQUE big-endian bytes, or decimal text. */
		int number() {
			if (!values.isEmpty() && values.get(0) instanceof Opaque) {
				int r = 0;
				for (byte b : ((Opaque) values.get(0)).data) {
					r = r * 256 + (b & 0xff);
				}
				return r;
			}
			try {
				return Integer.parseInt(text().trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		@Override
		public String toString() {
			StringBuilder s = new StringBuilder(name != null ? name : String.valueOf(id));
			if (!values.isEmpty()) {
				s.append('=').append(values.get(0) instanceof Opaque ? String.valueOf(number()) : text());
			}
			if (!kids.isEmpty()) {
				s.append(kids.toString());
			}
			return s.toString();
		}
	}

	/** OPAQUE data, kept apart from strings so number() knows to read it big-endian. */
	static final class Opaque {
		final byte[] data;

		Opaque(byte[] data) {
			this.data = data;
		}
	}

	static String tokenText(int t) {
		switch (t) {
		case T_T: return "T";
		case T_F: return "F";
		case T_TEXT_PLAIN: return "text/plain";
		case 0x2A: return "text/x-vCard";
		case 0x29: return "text/x-vCalendar";
		case 0x27: return "text/";
		case 0x10: return "image/";
		case 0x03: return "application/";
		case T_DISPLAYNAME: return "DisplayName";
		default: return "";
		}
	}

	// ------------------------------------------------------------------ decoder

	/**
	 * Decodes one message and returns its root element. Stops when the root closes (the client
	 * sometimes writes one END too many), ignores a surplus END and a missing close at EOF.
	 */
	static Node decode(byte[] in) {
		int[] p = {0};
		p[0]++; // version
		if (mb(in, p) == 0) {
			mb(in, p); // public id given by string table index
		}
		// The charset is read and ignored, and all text is taken as UTF-8 in this stub, whereas a
		// WBXML header may name another charset.
		mb(in, p); // charset (UTF-8 assumed)
		int tlen = mb(in, p);
		byte[] table = new byte[Math.max(0, Math.min(tlen, in.length - p[0]))];
		System.arraycopy(in, p[0], table, 0, table.length);
		p[0] += tlen;
		List<Node> stack = new ArrayList<Node>();
		Node root = null;
		int page = 0;
		while (p[0] < in.length) {
			int t = in[p[0]++] & 0xff;
			Node top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			switch (t) {
			case 0x00:
				page = in[p[0]++] & 0xff;
				continue;
			case 0x01:
				if (top == null) {
					continue;
				}
				stack.remove(stack.size() - 1);
				if (stack.isEmpty()) {
					return root;
				}
				continue;
			case 0x02:
				// ENTITY is kept as the decimal digits of its code in this stub, unlike WBXML,
				// where it stands for the character with that code.
				addValue(top, String.valueOf(mb(in, p)).getBytes(StandardCharsets.UTF_8));
				continue;
			case 0x03:
				addValue(top, inline(in, p));
				continue;
			case 0x40: case 0x41: case 0x42:
				addValue(top, inline(in, p));
				continue;
			case 0x43: // PI: skip its attribute list
				attributes(in, p);
				continue;
			case 0x80: case 0x81: case 0x82:
				if (top != null) {
					top.values.add(Integer.valueOf(mb(in, p)));
				} else {
					mb(in, p);
				}
				continue;
			case 0x83:
				addValue(top, tableString(table, mb(in, p)).getBytes(StandardCharsets.UTF_8));
				continue;
			case 0xC0: case 0xC1: case 0xC2:
				continue;
			case 0xC3: {
				int n = mb(in, p);
				byte[] b = new byte[Math.max(0, Math.min(n, in.length - p[0]))];
				System.arraycopy(in, p[0], b, 0, b.length);
				p[0] += n;
				if (top != null) {
					top.values.add(new Opaque(b));
				}
				continue;
			}
			default:
				break;
			}
			Node n;
			if ((t & 0x3f) == 0x04) {
				n = new Node(-1, tableString(table, mb(in, p)));
			} else {
				n = new Node(page * 256 + (t & 0x3f), null);
			}
			if ((t & 0x80) != 0) {
				attributes(in, p);
			}
			if (top != null) {
				top.kids.add(n);
			} else if (root == null) {
				root = n;
			} else {
				continue; // a second top-level element: ignore
			}
			if ((t & 0x40) != 0) {
				stack.add(n);
			} else if (top == null) {
				return root;
			}
		}
		return root;
	}

	private static void addValue(Node top, byte[] v) {
		if (top != null) {
			top.values.add(v);
		}
	}

	private static void attributes(byte[] in, int[] p) {
		while (p[0] < in.length) {
			int a = in[p[0]++] & 0xff;
			switch (a) {
			case 0x01:
				return;
			case 0x00:
				p[0]++;
				break;
			case 0x03: case 0x40: case 0x41: case 0x42:
				inline(in, p);
				break;
			case 0x04: case 0x02: case 0x80: case 0x81: case 0x82: case 0x83:
				mb(in, p);
				break;
			case 0xC3:
				p[0] += mb(in, p);
				break;
			default:
				break; // attribute start or value token without data
			}
		}
	}

	private static int mb(byte[] in, int[] p) {
		int r = 0;
		int b;
		do {
			if (p[0] >= in.length) {
				return r;
			}
			b = in[p[0]++] & 0xff;
			r = (r << 7) | (b & 0x7f);
		} while ((b & 0x80) != 0);
		return r;
	}

	private static byte[] inline(byte[] in, int[] p) {
		int s = p[0];
		while (p[0] < in.length && in[p[0]] != 0) {
			p[0]++;
		}
		byte[] b = new byte[p[0] - s];
		System.arraycopy(in, s, b, 0, b.length);
		p[0]++;
		return b;
	}

	private static String tableString(byte[] table, int off) {
		int e = off;
		while (e < table.length && table[e] != 0) {
			e++;
		}
		return off < table.length ? new String(table, off, e - off, StandardCharsets.UTF_8) : "";
	}

	// ------------------------------------------------------------------ encoder

	/**
	 * Writes WBXML the way the client's parser reads it: integers as OPAQUE, booleans and
	 * enumerations as EXT_T_0 tokens, text as STR_I UTF-8; SWITCH_PAGE only when the page changes.
	 */
	static final class Out {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		private int page = -1;

		private void tag(int id, boolean content) {
			int pg = id >> 8;
			if (pg != page) {
				b.write(0);
				b.write(pg);
				page = pg;
			}
			b.write((id & 0x3f) | (content ? 0x40 : 0));
		}

		Out open(int id) {
			tag(id, true);
			return this;
		}

		/** A tag without content. */
		Out empty(int id) {
			tag(id, false);
			return this;
		}

		/** A literal tag with content, named by a string-table offset. */
		Out openLiteral(int tableOffset) {
			b.write(0x44);
			// The offset is written as a single byte in this stub, not as the mb_u_int32 WBXML
			// uses, so it only matches for offsets below 128.
			b.write(tableOffset);
			return this;
		}

		Out end() {
			b.write(1);
			return this;
		}

		Out str(byte[] v) {
			b.write(3);
			for (byte x : v) {
				if (x != 0) {
					b.write(x); // STR_I cannot carry a zero byte
				}
			}
			b.write(0);
			return this;
		}

		Out str(String v) {
			return str(v.getBytes(StandardCharsets.UTF_8));
		}

		Out tok(int t) {
			b.write(0x80);
			b.write(t);
			return this;
		}

		Out num(int v) {
			int n = v >= 0 && v < 256 ? 1 : v >= 0 && v < 65536 ? 2 : 4;
			b.write(0xC3);
			b.write(n);
			for (int i = n - 1; i >= 0; i--) {
				b.write(v >>> (8 * i));
			}
			return this;
		}

		/** Element with a text value; an empty value gives a tag without content. */
		Out leaf(int id, String v) {
			return v == null || v.isEmpty() ? empty(id) : open(id).str(v).end();
		}

		Out leaf(int id, byte[] v) {
			return v == null || v.length == 0 ? empty(id) : open(id).str(v).end();
		}

		Out leafTok(int id, int t) {
			return open(id).tok(t).end();
		}

		Out leafNum(int id, int v) {
			return open(id).num(v).end();
		}

		Out leafFlag(int id, boolean v) {
			return leafTok(id, v ? T_T : T_F);
		}

		/** Appends bytes written by another Out; the page is unknown afterwards. */
		Out raw(byte[] v) {
			b.write(v, 0, v.length);
			page = -1;
			return this;
		}

		byte[] bytes() {
			return b.toByteArray();
		}
	}

	/** Message header: WBXML 1.3, public id 0x11 (CSP 1.2), UTF-8, then the string table. */
	static byte[] header(String[] table) {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(3);
		h.write(0x11);
		h.write(0x6A);
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		for (String s : table) {
			byte[] x = s.getBytes(StandardCharsets.UTF_8);
			t.write(x, 0, x.length);
			t.write(0);
		}
		h.write(t.size()); // small tables only (< 128 bytes)
		byte[] tb = t.toByteArray();
		h.write(tb, 0, tb.length);
		return h.toByteArray();
	}
}
