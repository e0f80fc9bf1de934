// Stands in for the push back-end: devices report their events to it, the app registers its GCM
// id with it and asks it for the dates and events of the devices it registered with
// (GET /register, GET /getPush), on 127.0.0.1:18580 (the app's push_server setting).
package stubs.devices;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushBackend extends TinyHttp {
	public static final int PORT = 18580;
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** One reported event. ch is -1 for cameras. */
	public static final class Event {
		public final Device device;
		public final LocalDateTime time;
		public final int ch;
		public final String push;

		Event(Device device, LocalDateTime time, int ch, String push) {
			this.device = device;
			this.time = time;
			this.ch = ch;
			this.push = push;
		}

		String json() {
			return Device.json("time", time.format(Device.TIME), "mac", device.mac(), "ch", String.valueOf(ch), "push", push);
		}
	}

	private final Map<String, String> mRegistrations = new ConcurrentHashMap<>();
	private final List<Event> mEvents = new CopyOnWriteArrayList<>();

	public PushBackend() {
		super("push");
	}

	public void start() throws IOException {
		listen(PORT);
	}

	/** App device id (dashes removed) to its GCM registration id, from GET /register. */
	public Map<String, String> registrations() {
		return Map.copyOf(mRegistrations);
	}

	public List<Event> events() {
		return new ArrayList<>(mEvents);
	}

	void report(Device device, LocalDateTime time, int ch, String push) {
		mEvents.add(new Event(device, time, ch, push));
	}

	private static String id(String device) {
		return device == null ? "" : device.replace("-", "").toLowerCase();
	}

	@Override
	void handle(Request r) throws IOException {
		switch (r.path) {
		case "/register":
			if (r.param("regid") == null || r.param("device") == null) {
				r.text("{\"registered\":false}");
			} else {
				mRegistrations.put(id(r.param("device")), r.param("regid"));
				r.text("{\"registered\":true}");
			}
			break;
		case "/getPush":
			r.send("application/json", getPush(r.intParam("code", 0), r.param("date"), id(r.param("device"))).getBytes("UTF-8"));
			break;
		default:
			r.notFound();
		}
	}

	/**
	 * code 2/3: dates (yyyy-MM-dd, newest first) of camera/NVR events; code 5/6: the camera/NVR
	 * events of a day (yyyyMMdd) or of the latest day ("recent"), newest first. Only events of
	 * devices that this app device registered with (register_device.cgi) count.
	 */
	private String getPush(int code, String date, String appDevice) {
		boolean nvr = code == 3 || code == 6;
		List<Event> mine = new ArrayList<>();
		for (Event e : mEvents)
			if ((e.device instanceof Nvr) == nvr && registered(e.device, appDevice))
				mine.add(e);
		mine.sort((a, b) -> b.time.compareTo(a.time));
		List<String> out = new ArrayList<>();
		if (code == 2 || code == 3) {
			for (String d : new TreeSet<>(mine.stream().map(e -> e.time.format(DATE)).toList()).descendingSet())
				out.add(Device.quote(d));
		} else if (code == 5 || code == 6) {
			String day = "recent".equals(date) && !mine.isEmpty() ? mine.get(0).time.format(DAY) : date;
			for (Event e : mine)
				if (e.time.format(DAY).equals(day))
					out.add(e.json());
		}
		return "[" + String.join(",", out) + "]";
	}

	private static boolean registered(Device d, String appDevice) {
		for (String id : d.pushDevices())
			if (id(id).equals(appDevice))
				return true;
		return false;
	}
}
