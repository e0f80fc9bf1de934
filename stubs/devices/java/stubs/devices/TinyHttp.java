// Stands in for the small web server inside the cameras and recorders (and the push back-end):
// HTTP/1.0 on a ServerSocket at 127.0.0.1, one request per connection, Basic auth after a 401
// challenge, Content-Length on normal replies, long-lived streams without length or chunking.
package stubs.devices;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class TinyHttp {
	private final String mRealm;
	private final Set<Socket> mOpen = ConcurrentHashMap.newKeySet();
	private final List<String> mRequests = new CopyOnWriteArrayList<>();
	private ServerSocket mServer;
	private volatile boolean mRunning;
	/** The login; an empty account lets every request in. */
	volatile String mAccount = "", mPassword = "";

	TinyHttp(String realm) {
		mRealm = realm.replace('"', '\'');
	}

	/** Listens on 127.0.0.1 at the given port (0: one chosen now). */
	void listen(int port) throws IOException {
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		mRunning = true;
		daemon(mRealm + " http", () -> {
			while (mRunning) {
				try {
					Socket s = mServer.accept();
					mOpen.add(s);
					daemon(mRealm + " request", () -> serve(s));
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
	}

	static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return mServer.getLocalPort();
	}

	boolean running() {
		return mRunning;
	}

	/** Closes the server and every open connection (streams and talk sockets end). */
	public void stop() {
		mRunning = false;
		close(mServer);
		for (Socket s : mOpen)
			close(s);
	}

	/** Listens again on the port it had before stop() (the device is switched back on). */
	public void restart() throws IOException {
		listen(port());
	}

	/** Every authorised request as sent: path and query (e.g. "/SetPTZ.cgi?Dir=Up"). */
	public List<String> requests() {
		return new ArrayList<>(mRequests);
	}

	/** The authorised requests whose path starts with the given text (e.g. "/SetPTZ.cgi"). */
	public List<String> requests(String path) {
		List<String> out = new ArrayList<>();
		for (String r : mRequests)
			if (r.startsWith(path))
				out.add(r);
		return out;
	}

	private void serve(Socket s) {
		try {
			Request r = Request.read(s);
			if (r == null)
				return;
			if (!authorized(r)) {
				r.send(401, "Unauthorized", "text/html", "WWW-Authenticate: Basic realm=\"" + mRealm + "\"\r\n",
						"401 Unauthorized".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			mRequests.add(r.target);
			handle(r);
		} catch (IOException | InterruptedException e) {
			// the client went away or the server stops
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			mOpen.remove(s);
			close(s);
		}
	}

	private boolean authorized(Request r) {
		if (mAccount.isEmpty())
			return true;
		String auth = r.header("authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic", 0, 5))
			return false;
		try {
			String login = new String(Base64.getDecoder().decode(auth.substring(5).trim()), StandardCharsets.UTF_8);
			return login.equals(mAccount + ":" + mPassword);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Answers one authorised request; the connection is closed when this returns. */
	abstract void handle(Request r) throws IOException, InterruptedException;

	static void close(AutoCloseable c) {
		try {
			if (c != null)
				c.close();
		} catch (Exception e) {
			// already closed
		}
	}

	/** One request: the target as sent, its path, its decoded query parameters and headers. */
	static final class Request {
		final Socket socket;
		final InputStream in;
		final OutputStream out;
		final String target, path, query;
		final Map<String, String> params = new LinkedHashMap<>();
		private final Map<String, String> mHeaders = new HashMap<>();

		private Request(Socket socket, InputStream in, String target) throws IOException {
			this.socket = socket;
			this.in = in;
			this.out = socket.getOutputStream();
			this.target = target;
			int q = target.indexOf('?');
			path = q < 0 ? target : target.substring(0, q);
			query = q < 0 ? "" : target.substring(q + 1);
			for (String p : query.split("&")) {
				int e = p.indexOf('=');
				if (!p.isEmpty())
					params.put(e < 0 ? p : p.substring(0, e), e < 0 ? "" : decode(p.substring(e + 1)));
			}
		}

		static Request read(Socket s) throws IOException {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String line = line(in);
			int a = line == null ? -1 : line.indexOf(' ');
			if (a < 0)
				return null;
			int b = line.lastIndexOf(' ');
			Request r = new Request(s, in, b > a ? line.substring(a + 1, b) : line.substring(a + 1));
			for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
				int c = h.indexOf(':');
				if (c > 0)
					r.mHeaders.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
			}
			return r;
		}

		private static String line(InputStream in) throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c < 0)
					return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
				if (c != '\r')
					b.write(c);
			}
			return b.toString(StandardCharsets.ISO_8859_1);
		}

		private static String decode(String v) {
			try {
				return URLDecoder.decode(v, "UTF-8");
			} catch (IllegalArgumentException | UnsupportedEncodingException e) {
				return v;
			}
		}

		String header(String name) {
			return mHeaders.get(name);
		}

		String param(String name) {
			return params.get(name);
		}

		int intParam(String name, int otherwise) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return otherwise;
			}
		}

		void send(int code, String reason, String type, String extraHeaders, byte[] body) throws IOException {
			String head = "HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\n" + extraHeaders
					+ "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			out.write(Hunt.join(head.getBytes(StandardCharsets.ISO_8859_1), body));
			out.flush();
		}

		void send(String type, byte[] body) throws IOException {
			send(200, "OK", type, "", body);
		}

		void text(String body) throws IOException {
			send("text/html", body.getBytes(StandardCharsets.UTF_8));
		}

		void notFound() throws IOException {
			send(404, "Not Found", "text/html", "", "404 Not Found".getBytes(StandardCharsets.US_ASCII));
		}

		/** Starts a long-lived reply: no Content-Length, no chunking; it ends when either side closes. */
		OutputStream stream(String type) throws IOException {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return out;
		}
	}
}
