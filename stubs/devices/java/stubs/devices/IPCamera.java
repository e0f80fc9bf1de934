// Stands in for an IP camera (and, with videoServer(n), a video server) as the app talks to it:
// its CGI interface, snapshots, H.264 and mu-law (or AAC) streams, SD card, alarm output, PTZ, push clips
// and the talk socket.
package stubs.devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPCamera extends Device {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
	private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HHmmss");
	private static final String FORMAT_ERROR = "Format Error,Ex:List=20071212_221012m<br>";

	/** GetCameraType's CameraType: low byte 0xAA-0xB9 a camera, 0xBA-0xBE a video server. */
	public volatile int cameraType = 0xAA;
	/** Video channels (more than one only for a video server). */
	public volatile int channels = 1;
	/** PTZModel 1, or 0 for "no PTZ". */
	public volatile boolean ptz = true;
	/** Two-way audio; false answers "No support audio". */
	public volatile boolean twoWay = true;
	/** An SD card (Backup=yes); false: Backup=no, "no sd card", record fails. */
	public volatile boolean sdCard = true;
	/** Sound in AAC (ADTS frames of 16 kHz mono) instead of mu-law, as its system header says. */
	public volatile boolean aac;
	/** An alarm output on GetGPIO/SetGPIO. */
	public volatile boolean alarmOut = true;
	/** While set, GetStream.cgi?Video= is answered but sends no frame yet. */
	public volatile boolean videoHeld;
	/** When set, get_push.cgi answers this word (NONE, search fail, Invalid video, time out). */
	public volatile String pushFault;

	private volatile boolean mAlarm;
	private final List<String> mPtz = new CopyOnWriteArrayList<>();
	private int mRecords;
	/** SD card: day (yyyyMMdd) to its entries, schedule sequences, files, push code to clip. */
	private final TreeMap<String, List<String>> mDays = new TreeMap<>();
	private final Map<String, List<String>> mSchedules = new HashMap<>();
	private final Map<String, LocalDateTime> mFiles = new HashMap<>();
	private final Map<String, String> mPushes = new HashMap<>();

	public IPCamera(String name, String account, String password) {
		super(name, account, password);
	}

	/** Makes this a video server with n channels (CameraType low byte 0xBA, count in bits 16-19). */
	public IPCamera videoServer(int n) {
		channels = n;
		cameraType = (n << 16) | 0xBA;
		return this;
	}

	public boolean isVideoServer() {
		int low = cameraType & 0xFF;
		return low >= 0xBA && low <= 0xBE;
	}

	/** The alarm output as last set by SetGPIO.cgi. */
	public boolean alarmOutput() {
		return mAlarm;
	}

	/** The queries of every SetPTZ.cgi (e.g. "Dir=Up", "CH=0&Dir=Point2"). */
	public List<String> ptzCommands() {
		return new ArrayList<>(mPtz);
	}

	/** How many record_to_sd.cgi requests recorded a clip. */
	public synchronized int recordCount() {
		return mRecords;
	}

	/** The SD card entries of a day (yyyyMMdd), as GetPlayBack.cgi?Time= lists them. */
	public synchronized List<String> sdEntries(String day) {
		return new ArrayList<>(mDays.getOrDefault(day, List.of()));
	}

	/** Loop recording overwrites a day (yyyyMMdd): its entries, sequences and files are gone. */
	public synchronized void overwrite(String day) {
		mDays.remove(day);
		mSchedules.keySet().removeIf(k -> k.startsWith(day + "_"));
		mFiles.keySet().removeIf(p -> p.startsWith("sd/" + day + "/"));
	}

	@Override
	void seed() {
		LocalDateTime now = now();
		motionAt(now.minusHours(26), "Playback");
		motionAt(now.minusHours(25).minusMinutes(17), "Playback");
		LocalDateTime hour = now.minusDays(1).withMinute(0).withSecond(0);
		List<String> images = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			String path = String.format("sd/%s/%02doclock/%s.jpg", hour.format(DAY), hour.getHour(),
					hour.plusSeconds(10 * i).format(HMS));
			images.add(path);
			synchronized (this) {
				mFiles.put(path, hour.plusSeconds(10 * i));
			}
		}
		String entry = entry(hour, String.format("%02doclock", hour.getHour()));
		synchronized (this) {
			mSchedules.put(hour.format(DAY) + "_" + entry.substring(entry.lastIndexOf('/') + 1), images);
		}
		motionAt(now.minusMinutes(10), "Playback");
	}

	/** A motion event now; see motion(String). */
	public String motion() {
		return motion("Playback");
	}

	/**
	 * A motion event now: the camera saves a snapshot and a clip to its SD card, reports the event
	 * to the push back-end and returns the GCM payload it sends (PushType LiveView or Playback).
	 */
	public String motion(String pushType) {
		return motionAt(now(), pushType);
	}

	String motionAt(LocalDateTime t, String pushType) {
		String code = nextEvent() + "_" + t.format(STAMP);
		entry(t, t.format(HMS) + "D.jpg");
		String clip = entry(t, t.format(HMS) + "D.avi");
		synchronized (this) {
			mPushes.put(code, clip);
		}
		if (mBackend != null)
			mBackend.report(this, t, -1, code);
		return json("name", name(), "time", t.format(TIME), "mac", mac(), "EventType", "Motion", "PushType", pushType,
				"DeviceType", isVideoServer() ? "VideoServer" : "IPCam", "push", code);
	}

	/** Adds an SD card entry sd/yyyyMMdd/name for the day of t; returns its path. */
	private synchronized String entry(LocalDateTime t, String name) {
		String path = "sd/" + t.format(DAY) + "/" + name;
		mDays.computeIfAbsent(t.format(DAY), d -> new ArrayList<>()).add(path);
		mDays.get(t.format(DAY)).sort(null);
		mFiles.put(path, t);
		return path;
	}

	@Override
	void handle(Request r) throws IOException, InterruptedException {
		switch (r.path) {
		case "/GetCameraType.cgi":
			r.text("CameraType=" + cameraType + "<br>VideoNum=" + channels + "<br>AudioNum=1<br>IO_InputNum="
					+ (isVideoServer() ? channels : alarmOut ? 1 : 0) + "<br>Backup=" + (sdCard ? "yes" : "no") + "<br>");
			break;
		case "/GetMultimedia.cgi":
			if (r.param("CH") == null)
				r.text("Mode=h264<br>Video_Size=640x480<br>");
			else
				r.text("Resolution=" + ("0".equals(r.param("CH")) ? "640x480" : "320x240") + "<br>");
			break;
		case "/GetPTZ.cgi":
			r.text("PTZModel=" + (ptz ? 1 : 0) + "<br>");
			break;
		case "/GetFunctionSupport.cgi":
			// a video server lists what it has; a camera does not know this request
			if (isVideoServer())
				r.text("VideoNum=" + channels + "<br>SetPTZ=" + (ptz ? 1 : 0) + "<br>Chatting=" + (twoWay ? 1 : 0) + "<br>");
			else
				r.notFound();
			break;
		case "/SetPTZ.cgi":
			mPtz.add(r.query);
			r.text(ptz ? "OK" : "No support PTZ");
			break;
		case "/Chatting.cgi":
			if ("1".equals(r.param("Chatting")))
				talkSocket(() -> talk(r));
			else
				r.text(twoWay ? "OK" : "No support audio");
			break;
		case "/GetImage.cgi": {
			int[] size = Media.size(r.param("Size"));
			r.send("image/jpeg", Media.jpeg(size[0], size[1], name(), r.param("CH") == null ? "live" : "CH " + r.param("CH"), now()));
			break;
		}
		case "/GetGPIO.cgi":
			r.text(alarmOut ? "status=" + (mAlarm ? 1 : 0) : "No support alarm");
			break;
		case "/SetGPIO.cgi": {
			int out = r.intParam("Out1STA", -1);
			if (alarmOut && (out == 0 || out == 1))
				mAlarm = out == 1;
			r.text(!alarmOut ? "No support alarm" : out == 0 || out == 1 ? "status=1" : "status=0");
			break;
		}
		case "/record_to_sd.cgi":
			if (sdCard) {
				LocalDateTime t = now();
				entry(t, t.format(HMS) + "C.avi");
				synchronized (this) {
					mRecords++;
				}
			}
			r.text(sdCard ? "status=1" : "status=0");
			break;
		case "/GetPlayBack.cgi":
			r.text(playBack(r));
			break;
		case "/get_push.cgi":
			r.text("{<video>:<" + pushPath(r.param("push")) + ">}");
			break;
		case "/GetStream.cgi":
			if (r.param("Video") != null)
				video(r, r.intParam("Video", 0));
			else if (r.param("Audio") != null)
				audio(r);
			else
				r.notFound();
			break;
		case "/GetData.cgi":
			mjpeg(r);
			break;
		default:
			if (!common(r) && !sdFile(r))
				r.notFound();
		}
	}

	private synchronized String playBack(Request r) {
		if (!sdCard)
			return "no sd card";
		if ("Date".equals(r.param("Show")))
			return list(new ArrayList<>(mDays.keySet()));
		if (r.param("Time") != null)
			return list(mDays.getOrDefault(r.param("Time"), List.of()));
		List<String> images = r.param("List") == null ? null : mSchedules.get(r.param("List"));
		return images == null ? FORMAT_ERROR : list(images);
	}

	private static String list(List<String> items) {
		return items.isEmpty() ? "" : String.join("<br>", items) + "<br>";
	}

	private synchronized String pushPath(String code) {
		if (pushFault != null)
			return pushFault;
		if (!sdCard)
			return "search fail";
		if (code == null || !code.matches("\\d+_\\d{14}"))
			return "search fail";
		String path = mPushes.get(code);
		if (path == null)
			return "NONE";
		return mFiles.containsKey(path) ? path : "Invalid video";
	}

	private boolean sdFile(Request r) throws IOException {
		String path = r.path.substring(1);
		LocalDateTime t;
		synchronized (this) {
			t = sdCard ? mFiles.get(path) : null;
		}
		if (t == null)
			return false;
		if (path.endsWith(".avi"))
			r.send("video/avi", Media.avi());
		else
			r.send("image/jpeg", Media.jpeg(640, 480, name(), "SD " + path.substring(path.lastIndexOf('/') + 1), t));
		return true;
	}

	/** GetStream.cgi?Video=n: a system frame, then the clip's I/P frames looped at 10 fps. */
	private void video(Request r, int stream) throws IOException, InterruptedException {
		Media.Clip clip = Media.clip(isVideoServer() || stream == 0);
		OutputStream out = r.stream("application/octet-stream");
		while (videoHeld && running())
			Thread.sleep(20);
		out.write(Hunt.system(3, aac ? 10 : 2, 0, clip.width, clip.height, System.currentTimeMillis() / 1000));
		long next = System.currentTimeMillis();
		for (int i = 0; running(); i = (i + 1) % clip.size()) {
			out.write(Hunt.ipcam(clip.keys.get(i) ? Hunt.I_FRAME : Hunt.P_FRAME, clip.units.get(i), System.currentTimeMillis() / 1000));
			out.flush();
			next += 1000 / Media.FPS;
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	/** GetStream.cgi?Audio=n: type-5 frames of 320 mu-law bytes (40 ms) of a tone, or of one AAC frame (64 ms). */
	private void audio(Request r) throws IOException, InterruptedException {
		OutputStream out = r.stream("application/octet-stream");
		long next = System.currentTimeMillis();
		for (long sample = 0; running(); sample += 320) {
			List<byte[]> aacFrames = aac ? Media.aac() : null;
			out.write(Hunt.ipcam(Hunt.AUDIO, aac ? aacFrames.get((int) (sample / 320 % aacFrames.size())) : Media.tone(sample, 320),
					System.currentTimeMillis() / 1000));
			out.flush();
			next += aac ? 64 : 40;
			Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
		}
	}

	/** GetData.cgi: multipart JPEG ("--myboundary" parts) at 5 frames a second. */
	private void mjpeg(Request r) throws IOException, InterruptedException {
		int[] size = Media.size(r.param("Size"));
		OutputStream out = r.stream("multipart/x-mixed-replace; boundary=myboundary");
		while (running()) {
			byte[] jpeg = Media.jpeg(size[0], size[1], name(), r.param("CH") == null ? "live" : "CH " + r.param("CH"), now());
			out.write(Hunt.join(("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII), jpeg, "\r\n".getBytes(StandardCharsets.US_ASCII)));
			out.flush();
			Thread.sleep(200);
		}
	}

	/**
	 * The talk socket: after "HTTP/1.0 200 Ok" the app sends its 20-byte chat header and the
	 * 3-byte format block, then packets of a 20-byte "3297" header and a mu-law payload.
	 */
	private void talk(Request r) throws IOException, InterruptedException {
		talkReply(r);
		InputStream in = r.in;
		byte[] head = readFully(in, 23);
		if (head == null)
			return;
		talkHeader(head);
		byte[] h = new byte[20];
		while (true) {
			int n = 0;
			while (n < 4) {
				int c = in.read();
				if (c < 0)
					return;
				if (c == Hunt.IPCAM[n])
					h[n++] = (byte) c;
				else if (c == Hunt.IPCAM[0])
					n = 1;
				else
					n = 0;
			}
			byte[] rest = readFully(in, 16);
			if (rest == null)
				return;
			System.arraycopy(rest, 0, h, 4, 16);
			byte[] payload = readFully(in, Hunt.length(h));
			if (payload == null)
				return;
			talk(payload, payload.length);
		}
	}

	@Override
	public String toString() {
		return (isVideoServer() ? "VideoServer " : "IPCamera ") + name() + " 127.0.0.1:" + port() + " " + Arrays.asList(account(), mac());
	}
}
