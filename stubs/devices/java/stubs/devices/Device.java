// Stands in for what every camera and recorder the app talks to has in common: its name, login
// and MAC, the app devices registered for push, the talk (two-way audio) receiver and the wall
// clock that its recordings and events are stamped with.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Device extends TinyHttp {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static int sSerial;

	private final String mName;
	private final String mMac;
	private final Set<String> mPushDevices = ConcurrentHashMap.newKeySet();
	private final ByteArrayOutputStream mTalk = new ByteArrayOutputStream();
	private static final int TALK_KEEP = 4 << 20;
	private byte[] mTalkHeader = new byte[0];
	private long mTalkBytes;
	private int mTalkSockets;
	private int mEvents;
	PushBackend mBackend;
	/** Most app devices a device keeps for push; more get "device full". */
	public volatile int maxPushDevices = 8;
	/** Delay before the talk socket's "200 Ok" (the app sets its listener after connecting). */
	public volatile int talkReplyDelayMs = 300;

	Device(String name, String account, String password) {
		super(name);
		mName = name;
		mAccount = account == null ? "" : account;
		mPassword = password == null ? "" : password;
		synchronized (Device.class) {
			mMac = String.format("00:0E:53:%02X:%02X:%02X", 0x10 + sSerial / 65536 % 200, sSerial / 256 % 256, sSerial++ % 256);
		}
	}

	/** Listens on a port chosen now and fills in what the device had recorded before. */
	public Device start() throws IOException {
		listen(0);
		seed();
		return this;
	}

	abstract void seed();

	public String name() {
		return mName;
	}

	public String account() {
		return mAccount;
	}

	public String password() {
		return mPassword;
	}

	public String mac() {
		return mMac;
	}

	/** Changes the login the device accepts. */
	public void setLogin(String account, String password) {
		mAccount = account;
		mPassword = password;
	}

	/** The app device ids (register_device.cgi device=) now registered for push. */
	public Set<String> pushDevices() {
		return new HashSet<>(mPushDevices);
	}

	boolean registered(String appDevice) {
		return mPushDevices.contains(appDevice);
	}

	/** How many talk audio bytes arrived in all. */
	public long talkBytes() {
		synchronized (mTalk) {
			return mTalkBytes;
		}
	}

	/** How many talk sockets are open now. */
	public int talkSockets() {
		synchronized (mTalk) {
			return mTalkSockets;
		}
	}

	/** The talk audio received so far (mu-law bytes, headers removed; the first 4 MiB are kept). */
	public byte[] talkAudio() {
		synchronized (mTalk) {
			return mTalk.toByteArray();
		}
	}

	/** The bytes a camera talk socket sent before its first packet (chat header and format). */
	public byte[] talkHeader() {
		synchronized (mTalk) {
			return mTalkHeader.clone();
		}
	}

	/** The device's wall clock (its local time). */
	static LocalDateTime now() {
		return LocalDateTime.now().withNano(0);
	}

	/** Wall clock as epoch seconds, the way recorders stamp frames and logs. */
	static long wall(LocalDateTime t) {
		return t.toEpochSecond(ZoneOffset.UTC);
	}

	static LocalDateTime wall(long seconds) {
		return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
	}

	synchronized int nextEvent() {
		return ++mEvents;
	}

	/** Answers the requests every device knows; false when the path is not one of them. */
	boolean common(Request r) throws IOException {
		switch (r.path) {
		case "/GetMAC.cgi":
			r.text("LMAC_address=" + mMac + "<br>");
			return true;
		case "/GetName.cgi":
			r.text("name=" + mName + "<br>");
			return true;
		case "/register_device.cgi": {
			String id = r.param("device");
			if (id == null || id.isEmpty())
				r.text("{\"registered\":false,\"message\":\"no device\"}");
			else if (!mPushDevices.contains(id) && mPushDevices.size() >= maxPushDevices)
				r.text("{\"registered\":false,\"message\":\"device full\"}");
			else {
				mPushDevices.add(id);
				r.text("{\"registered\":true,\"message\":\"ok\"}");
			}
			return true;
		}
		case "/deregister_device.cgi":
			r.text("{\"registered\":false,\"message\":\"" + (mPushDevices.remove(r.param("device")) ? "ok" : "not found") + "\"}");
			return true;
		default:
			return false;
		}
	}

	interface Talk {
		void run() throws IOException, InterruptedException;
	}

	/** Serves one talk socket, counted as open while it lasts. */
	void talkSocket(Talk talk) throws IOException, InterruptedException {
		synchronized (mTalk) {
			mTalkSockets++;
		}
		try {
			talk.run();
		} finally {
			synchronized (mTalk) {
				mTalkSockets--;
			}
		}
	}

	/** Replies the talk socket's exact "200 Ok" line after the delay. */
	void talkReply(Request r) throws IOException, InterruptedException {
		Thread.sleep(talkReplyDelayMs);
		r.out.write("HTTP/1.0 200 Ok\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		r.out.flush();
	}

	void talkHeader(byte[] b) {
		synchronized (mTalk) {
			mTalkHeader = b;
		}
	}

	void talk(byte[] b, int n) {
		synchronized (mTalk) {
			mTalkBytes += n;
			mTalk.write(b, 0, Math.min(n, TALK_KEEP - mTalk.size()));
		}
	}

	/** Reads exactly n bytes; null at the end of the stream. */
	static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] b = in.readNBytes(n);
		return b.length == n ? b : null;
	}

	static String json(String... keyValues) {
		StringBuilder b = new StringBuilder("{");
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			b.append(i == 0 ? "" : ",").append(quote(keyValues[i])).append(':').append(quote(keyValues[i + 1]));
		return b.append('}').toString();
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
