package testutil;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * XDR writer and reader for micro server call bodies and replies: big-endian ints, and strings and
 * opaques as a length, the bytes and zero padding to a multiple of 4.
 */
public final class Xdr {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteBuffer in;

	/** A writer. */
	public Xdr() {
		in = null;
	}

	/** A reader of data. */
	public Xdr(byte[] data) {
		in = ByteBuffer.wrap(data);
	}

	public Xdr putInt(int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
		return this;
	}

	public Xdr putString(String s) {
		return putOpaque(s.getBytes(StandardCharsets.UTF_8));
	}

	public Xdr putOpaque(byte[] b) {
		putInt(b.length);
		out.write(b, 0, b.length);
		out.write(new byte[(4 - b.length % 4) % 4], 0, (4 - b.length % 4) % 4);
		return this;
	}

	public byte[] toBytes() {
		return out.toByteArray();
	}

	public int getInt() {
		return in.getInt();
	}

	public String getString() {
		return new String(getOpaque(), StandardCharsets.UTF_8);
	}

	public byte[] getOpaque() {
		byte[] b = new byte[in.getInt()];
		in.get(b);
		in.position(in.position() + (4 - b.length % 4) % 4);
		return b;
	}

	public int remaining() {
		return in.remaining();
	}

	/**
	 * HttpRequest (procedures 1 and 2): method (0 GET, 1 POST), url, headers as name/value pairs,
	 * body.
	 */
	public static byte[] httpRequest(int method, String url, String body, String... headers) {
		Xdr x = new Xdr().putInt(method).putString(url).putInt(headers.length / 2);
		for (String h : headers) {
			x.putString(h);
		}
		return x.putString(body).toBytes();
	}

	/** HttpResponse (procedures 1 and 3): a leading 0, status, headers, body, lastChunk. */
	public static final class HttpReply {
		public final int status;
		public final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();
		public final byte[] body;
		public final int lastChunk;

		public HttpReply(byte[] results) {
			Xdr x = new Xdr(results);
			x.getInt();
			status = x.getInt();
			for (int n = x.getInt(); n > 0; n--) {
				headers.put(x.getString(), x.getString());
			}
			body = x.getOpaque();
			lastChunk = x.getInt();
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}
}
