// Stands in for a network video recorder (NVR) as the app talks to it: its CGI interface,
// per-channel snapshots, stream sessions with live and playback of its recordings, event log,
// record span, channel-camera table (NVR.cfg), alarm outputs, PTZ and the talk socket.
package stubs.devices;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Nvr extends Device {
	/** Event log type codes (DvrEventLog). */
	public static final int MOTION = 0, POWER_ON = 9, START_REC = 17;

	public final int channels;
	/** GetCameraType's CameraType: low byte 0x60 (neither camera nor video server), channel code in bits 16-19. */
	public volatile int cameraType;
	/** Most stream sessions at once; one more gets "FULL". */
	public volatile int maxSessions = 8;
	/** Bit k set: channel k is analog (NVR.cfg then carries HYBRID_STATUS). */
	public volatile int analogChannels;
	/** False: older firmware without GetMobileEvent_N1.cgi (404), only the 6-byte GetMobileEvent.cgi. */
	public volatile boolean eventN1 = true;
	/** Time SetTimePlay takes to find the asked time in the recording; live frames go on meanwhile. */
	public volatile int seekMs = 300;

	private final boolean[] mPtz, mTwoWay;
	private final String[] mTitles, mIp, mPort, mUser, mPass;
	private final int[] mEnable;
	private final long[] mRecordStart;
	private final List<long[]> mEvents = new CopyOnWriteArrayList<>();
	private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> mAlarms = new ConcurrentHashMap<>();
	private final List<String> mPtzCommands = new CopyOnWriteArrayList<>();
	private final List<Integer> mRecordRequests = new CopyOnWriteArrayList<>();
	private int mSessionSerial;

	public Nvr(String name, int channels, String account, String password) {
		super(name, account, password);
		this.channels = channels;
		int code = channels == 9 ? 5 : Math.max(0, Integer.numberOfTrailingZeros(Integer.highestOneBit(channels)));
		cameraType = (code << 16) | 0x60;
		mPtz = new boolean[channels];
		mTwoWay = new boolean[channels];
		mTitles = new String[channels];
		mIp = new String[channels];
		mPort = new String[channels];
		mUser = new String[channels];
		mPass = new String[channels];
		mEnable = new int[channels];
		mRecordStart = new long[channels];
		for (int ch = 0; ch < channels; ch++) {
			mPtz[ch] = true;
			mTwoWay[ch] = true;
			mTitles[ch] = "Camera " + (ch + 1);
			setChannelCamera(ch, "127.0.0.1", "80", "admin", "admin");
		}
	}

	/** One stream session (GetStream.cgi), changed by SetCHEnable/SetTimePlay/SetPlayCmd. */
	static final class Session {
		final String id;
		int ch, rate = 1, frame, live;
		boolean enabled, high = true, audio, playback, paused, stopped;
		long time, seekUntil;

		Session(String id, int ch) {
			this.id = id;
			this.ch = ch;
		}
	}

	/** Points channel ch (0-based) at a camera, as SetIPCamInfo.cgi does. */
	public synchronized void setChannelCamera(int ch, String ip, String port, String user, String password) {
		mIp[ch] = ip;
		mPort[ch] = port;
		mUser[ch] = user;
		mPass[ch] = password;
		mEnable[ch] = 1;
	}

	/** The channel's camera: ip, port, user, password, enable. */
	public synchronized String[] channelCamera(int ch) {
		return new String[] {mIp[ch], mPort[ch], mUser[ch], mPass[ch], String.valueOf(mEnable[ch])};
	}

	public synchronized String title(int ch) {
		return mTitles[ch];
	}

	public void setPtz(int ch, boolean ptz) {
		mPtz[ch] = ptz;
	}

	public void setTwoWay(int ch, boolean twoWay) {
		mTwoWay[ch] = twoWay;
	}

	/** Alarm output state per channel number as the app sent it (GetIPCamGPIO/SetIPCamGPIO ch=). */
	public int alarm(int ch) {
		return mAlarms.getOrDefault(ch, 0);
	}

	/** Queries of every SetPTZ.cgi (e.g. "CH=1&SPEED=3&CMD=UP"). */
	public List<String> ptzCommands() {
		return new ArrayList<>(mPtzCommands);
	}

	/** Channels (as sent) of every SetIPCamRecord.cgi. */
	public List<Integer> recordRequests() {
		return new ArrayList<>(mRecordRequests);
	}

	/** Start of the channel's recording, wall-clock epoch seconds; it runs on to now. */
	public long recordingStart(int ch) {
		return mRecordStart[ch];
	}

	/** The open stream sessions' ids. */
	public List<String> sessions() {
		return new ArrayList<>(mSessions.keySet());
	}

	/** The event log: {time, length, type, channel 1-based}, oldest first. */
	public List<long[]> events() {
		return new ArrayList<>(mEvents);
	}

	@Override
	void seed() {
		long now = wall(now());
		for (int ch = 0; ch < channels; ch++)
			mRecordStart[ch] = now - 2 * 3600;
		mEvents.add(new long[] {now - 2 * 3600, 0, POWER_ON, 0});
		for (int ch = 0; ch < channels; ch++)
			mEvents.add(new long[] {now - 2 * 3600, 0, START_REC, ch + 1});
		for (int ch = 0; ch < Math.min(2, channels); ch++)
			motionAt(wall(now - 40 * 60 + ch * 15 * 60), ch, "Playback");
	}

	/** A motion event now on channel ch; see motion(int, String). */
	public String motion(int ch) {
		return motion(ch, "Playback");
	}

	/**
	 * A motion event now on channel ch (0-based): it goes into the event log and the recording
	 * (which runs continuously), is reported to the push back-end, and the GCM payload the NVR
	 * sends is returned (PushType LiveView or Playback).
	 */
	public String motion(int ch, String pushType) {
		return motionAt(now(), ch, pushType);
	}

	String motionAt(LocalDateTime t, int ch, String pushType) {
		String code = nextEvent() + "_" + t.format(STAMP);
		synchronized (mEvents) {
			mEvents.add(new long[] {wall(t), 10, MOTION, ch + 1});
			mEvents.sort((a, b) -> Long.compare(a[0], b[0]));
		}
		if (mBackend != null)
			mBackend.report(this, t, ch, code);
		return json("name", name(), "time", t.format(TIME), "mac", mac(), "ch", String.valueOf(ch), "EventType", "Motion",
				"PushType", pushType, "DeviceType", "NVR", "push", code);
	}

	@Override
	void handle(Request r) throws IOException, InterruptedException {
		switch (r.path) {
		case "/GetCameraType.cgi":
			r.text("CameraType=" + cameraType + "<br>VideoNum=" + channels + "<br>AudioNum=1<br>IO_InputNum=1<br>Backup=yes<br>");
			break;
		case "/GetMultimedia.cgi":
			r.text("Mode=h264<br>Video_Size=640x480<br>");
			break;
		case "/GetFunctionSupport.cgi":
			r.text("SetTimePlay=1<br>GetMobileEvent_N1=1<br>SendChatting=1<br>");
			break;
		case "/GetPTZ.cgi":
			r.text("PTZ_Enable=" + (channel(r, "CH", 0) >= 0 && mPtz[channel(r, "CH", 0)] ? 1 : 0) + "<br>");
			break;
		case "/GetIPCamSupport.cgi":
			r.text("2Way=" + (channel(r, "CH", 0) >= 0 && mTwoWay[channel(r, "CH", 0)] ? 1 : 0) + "<br>");
			break;
		case "/GetCameraTitle.cgi": {
			int ch = channel(r, "ch", 1);
			r.text(ch < 0 ? "status=0" : "title=" + title(ch) + "<br>");
			break;
		}
		case "/SetCameraAllSetting.cgi": {
			int ch = channel(r, "ch", 1);
			if (ch >= 0 && r.param("title") != null)
				synchronized (this) {
					mTitles[ch] = r.param("title");
				}
			r.text(ch >= 0 && r.param("title") != null ? "status=1" : "status=0");
			break;
		}
		case "/GetJPG.cgi": {
			int ch = channel(r, "CH", 1);
			if (ch < 0)
				r.notFound();
			else
				r.send("image/jpeg", Media.jpeg(640, 480, name() + " CH " + (ch + 1), title(ch), now()));
			break;
		}
		case "/GetStream.cgi":
			stream(r, r.intParam("Video", 0));
			break;
		case "/SetCHEnable.cgi":
		case "/SetMobileCHEnable.cgi":
			r.text(chEnable(r) ? "OK" : "ERROR");
			break;
		case "/SetTimePlay.cgi":
			r.text(timePlay(r) ? "OK" : "ERROR");
			break;
		case "/SetPlayCmd.cgi":
			r.text(playCmd(r) ? "OK" : "ERROR");
			break;
		case "/SetAudioFirst.cgi":
			r.text("OK");
			break;
		case "/SendChatting.cgi":
			talkSocket(() -> {
				talkReply(r);
				byte[] b = new byte[1280];
				for (int n; (n = r.in.read(b)) > 0; )
					talk(b, n);
			});
			break;
		case "/GetIPCamGPIO.cgi":
			r.text("status=" + alarm(r.intParam("ch", -1)));
			break;
		case "/SetIPCamGPIO.cgi": {
			int out = r.intParam("Out1STA", -1);
			if (out == 0 || out == 1)
				mAlarms.put(r.intParam("ch", -1), out);
			r.text(out == 0 || out == 1 ? "status=1" : "status=0");
			break;
		}
		case "/SetIPCamRecord.cgi":
			mRecordRequests.add(r.intParam("ch", -1));
			r.text("status=1");
			break;
		case "/SetPTZ.cgi":
			mPtzCommands.add(r.query);
			r.text("OK");
			break;
		case "/GetMobileEvent.cgi":
			r.send("application/octet-stream", eventLog(false));
			break;
		case "/GetMobileEvent_N1.cgi":
			if (eventN1)
				r.send("application/octet-stream", eventLog(true));
			else
				r.notFound();
			break;
		case "/GetRecordTime.cgi": {
			long start = Long.MAX_VALUE;
			for (long s : mRecordStart)
				start = Math.min(start, s);
			r.text("record_start=" + start + "<br>record_end=" + wall(now()) + "<br>record_hdd=1<br>");
			break;
		}
		case "/NVR.cfg":
		case "/DVR.cfg":
			r.send("text/plain", config());
			break;
		case "/GetIPCamConnectStatus.cgi":
			r.text("status=" + (channel(r, "ch", 0) < 0 ? "-3" : probe(r.param("ip"), r.param("port"), r.param("user"), r.param("passwd"))));
			break;
		case "/SetIPCamInfo.cgi": {
			int ch = channel(r, "ch", 0);
			if (ch >= 0)
				synchronized (this) {
					setChannelCamera(ch, Objects.toString(r.param("ip"), ""), Objects.toString(r.param("port"), ""),
							Objects.toString(r.param("user"), ""), Objects.toString(r.param("passwd"), ""));
					mEnable[ch] = r.intParam("enable", 1);
				}
			r.text(ch >= 0 ? "status=0" : "status=-3");
			break;
		}
		default:
			if (!common(r))
				r.notFound();
		}
	}

	/** The channel (0-based) that parameter name gives, counted from base; -1 when out of range. */
	private int channel(Request r, String name, int base) {
		int ch = r.intParam(name, -1) - base;
		return ch >= 0 && ch < channels ? ch : -1;
	}

	/** First '1' in CH_ENABLE, if it is one of the channels. */
	private int enabledChannel(Request r, int otherwise) {
		String mask = r.param("CH_ENABLE");
		int ch = mask == null ? -1 : mask.indexOf('1');
		return ch < 0 || ch >= channels ? otherwise : ch;
	}

	private boolean chEnable(Request r) {
		Session s = mSessions.get(String.valueOf(r.param("session")));
		if (s == null)
			return false;
		synchronized (s) {
			s.ch = enabledChannel(r, s.ch);
			s.high = !"1".equals(r.param("nDISP"));
			s.audio = "1".equals(r.param("AUDIO_ENABLE"));
			s.enabled = true;
			s.live = 0;
			s.notifyAll();
		}
		return true;
	}

	/** SetTimePlay EVENT=yyMMddHHmmss, month 00-11, the NVR's wall clock. */
	private boolean timePlay(Request r) {
		Session s = mSessions.get(String.valueOf(r.param("session")));
		String e = r.param("EVENT");
		if (s == null || e == null || !e.matches("\\d{12}"))
			return false;
		LocalDateTime t;
		try {
			t = LocalDateTime.of(2000 + Integer.parseInt(e.substring(0, 2)), Integer.parseInt(e.substring(2, 4)) + 1,
					Integer.parseInt(e.substring(4, 6)), Integer.parseInt(e.substring(6, 8)),
					Integer.parseInt(e.substring(8, 10)), Integer.parseInt(e.substring(10, 12)));
		} catch (RuntimeException x) {
			return false;
		}
		synchronized (s) {
			s.ch = enabledChannel(r, s.ch);
			s.audio = "1".equals(r.param("AUDIO_ENABLE"));
			s.time = Math.max(wall(t), mRecordStart[s.ch]);
			s.playback = s.enabled = true;
			s.seekUntil = System.currentTimeMillis() + seekMs;
			s.paused = false;
			s.rate = 1;
			s.frame = 0;
			s.notifyAll();
		}
		return true;
	}

	private boolean playCmd(Request r) {
		Session s = mSessions.get(String.valueOf(r.param("session")));
		String state = r.param("PLAYSTATE");
		if (s == null || state == null)
			return false;
		synchronized (s) {
			switch (state) {
			case "PAUSE": s.paused = true; break;
			case "PLAYBACK": s.rate = 1; break;
			case "FF2": s.rate = 2; break;
			case "FF4": s.rate = 4; break;
			case "FF8": s.rate = 8; break;
			case "RF2": s.rate = -2; break;
			case "RF4": s.rate = -4; break;
			case "RF8": s.rate = -8; break;
			case "STOP": s.stopped = true; break;
			default: return false;
			}
			if (!state.equals("PAUSE"))
				s.paused = false;
			s.audio = "1".equals(r.param("AUDIO_ENABLE"));
			s.frame = 0;
			s.notifyAll();
		}
		return true;
	}

	/**
	 * GetStream.cgi?Video=ch: the 10-byte session id, then (once SetCHEnable or SetTimePlay
	 * came) NVR frames of the enabled channel: live at 10 fps with the wall clock, or (seekMs
	 * after SetTimePlay) playback of the recording from the asked time (1x all frames; FF/RF one
	 * key frame per recorded second, 2/4/8 a second, forward or back) with the playback flag. Audio frames (mu-law tone) follow
	 * each 1x video frame while AUDIO_ENABLE=1.
	 */
	private void stream(Request r, int ch) throws IOException, InterruptedException {
		OutputStream out = r.stream("application/octet-stream");
		Session s;
		synchronized (this) {
			if (mSessions.size() >= maxSessions) {
				out.write("FULL      ".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				return;
			}
			s = new Session(String.format("S%09d", ++mSessionSerial), Math.max(0, Math.min(ch, channels - 1)));
			mSessions.put(s.id, s);
		}
		try {
			out.write(s.id.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			long sample = 0, next = System.currentTimeMillis();
			while (running()) {
				byte[] frame = null, audio = null;
				int wait = 1000 / Media.FPS;
				synchronized (s) {
					if (s.stopped)
						break;
					if (!s.enabled || s.paused) {
						s.wait(100);
						next = System.currentTimeMillis();
						continue;
					}
					Media.Clip clip = Media.clip(s.high);
					long now = wall(now());
					int perSecond = Media.FPS;
					boolean recorded = s.playback && System.currentTimeMillis() >= s.seekUntil;
					if (!recorded) {
						int i = s.live++ % clip.size();
						frame = Hunt.nvr(s.ch, now, Hunt.NVR_H264, clip.keys.get(i), false, clip.width, clip.height, clip.units.get(i));
					} else if (s.rate == 1 && s.time < now) {
						int i = (int) (s.time % (clip.size() / perSecond)) * perSecond + s.frame;
						frame = Hunt.nvr(s.ch, s.time, Hunt.NVR_H264, clip.keys.get(i), true, clip.width, clip.height, clip.units.get(i));
						if (++s.frame == perSecond) {
							s.frame = 0;
							s.time++;
						}
					} else if (s.rate != 1 && (s.rate > 0 ? s.time < now : s.time > mRecordStart[s.ch])) {
						int i = (int) (s.time % (clip.size() / perSecond)) * perSecond;
						frame = Hunt.nvr(s.ch, s.time, Hunt.NVR_H264, true, true, clip.width, clip.height, clip.units.get(i));
						s.time += s.rate > 0 ? 1 : -1;
						wait = 1000 / Math.abs(s.rate);
					}
					if (frame != null && s.audio && (s.rate == 1 || !recorded)) {
						audio = Hunt.nvr(s.ch, recorded ? s.time : now, Hunt.NVR_AUDIO, false, recorded, clip.width, clip.height,
								Media.tone(sample, 8000 / Media.FPS));
						sample += 8000 / Media.FPS;
					}
				}
				if (frame != null)
					out.write(audio == null ? frame : Hunt.join(frame, audio));
				out.flush();
				next += wait;
				Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
			}
		} finally {
			mSessions.remove(s.id);
		}
	}

	/** GetMobileEvent(_N1).cgi: a 28-byte header (record count first), then little-endian records. */
	private byte[] eventLog(boolean n1) {
		List<long[]> events = events();
		int size = n1 ? 10 : 6;
		byte[] b = new byte[28 + size * events.size()];
		put(b, 0, events.size());
		int at = 28;
		for (long[] e : events) {
			put(b, at, (int) e[0]);
			if (n1)
				put(b, at + 4, (int) e[1]);
			b[at + size - 2] = (byte) e[2];
			b[at + size - 1] = (byte) e[3];
			at += size;
		}
		return b;
	}

	private static void put(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (v >> (8 * i));
	}

	/** NVR.cfg: java.util.Properties text of the channel table (CAMnn 1-based), one key a line. */
	private synchronized byte[] config() {
		StringBuilder b = new StringBuilder("# " + name() + " channel cameras\n");
		if (analogChannels != 0)
			b.append("HYBRID_STATUS=").append(analogChannels).append('\n');
		for (int ch = 0; ch < channels; ch++) {
			String cam = String.format("CAM%02d_", ch + 1);
			b.append(cam).append("IPADDR=").append(escape(mIp[ch])).append('\n');
			b.append(cam).append("PORT=").append(escape(mPort[ch])).append('\n');
			b.append(cam).append("USER=").append(escape(mUser[ch])).append('\n');
			b.append(cam).append("PASSWORD=").append(escape(mPass[ch])).append('\n');
		}
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A value as Properties.load reads it back. */
	private static String escape(String v) {
		StringBuilder b = new StringBuilder();
		for (char c : v.toCharArray()) {
			if ("\\=:#! ".indexOf(c) >= 0)
				b.append('\\');
			if (c > 0x7E)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		}
		return b.toString();
	}

	/**
	 * Tries the camera the way the NVR would connect it: GetCameraType.cgi with the login. Only
	 * addresses on this machine (127.x.x.x) are tried; "0" connected, "-1" address or port not
	 * reachable, "-2" login refused, "-3" other failure.
	 */
	static String probe(String ip, String port, String user, String password) {
		if (ip == null || !ip.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}") || port == null || !port.matches("\\d{1,5}"))
			return "-1";
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/GetCameraType.cgi").openConnection();
			c.setConnectTimeout(2000);
			c.setReadTimeout(3000);
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					((user == null ? "" : user) + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8)));
			int code = c.getResponseCode();
			c.disconnect();
			return code == 200 ? "0" : code == 401 ? "-2" : "-3";
		} catch (IOException e) {
			return "-1";
		}
	}

	@Override
	public String toString() {
		return "NVR " + name() + " (" + channels + " ch) 127.0.0.1:" + port() + " [" + account() + ", " + mac() + "]";
	}
}
