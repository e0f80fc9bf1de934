// Stands in for the devices and servers the app talks to, all on this machine: the entry that
// starts the push back-end (port 18580), the discovery responder (UDP 18581) and the cameras
// and recorders a test asks for (ports chosen at start), and stops them all.
package stubs.devices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandIns implements AutoCloseable {
	private final List<Device> mDevices = new CopyOnWriteArrayList<>();
	private final PushBackend mPush = new PushBackend();
	private final Discovery mDiscovery;

	/** Starts the push back-end and the discovery responder. */
	public StandIns() throws IOException {
		TinyHttp.daemon("media", () -> {
			Media.clip(true);
			Media.clip(false);
			Media.avi();
		});
		mPush.start();
		try {
			mDiscovery = new Discovery(mDevices);
		} catch (IOException e) {
			mPush.stop();
			throw e;
		}
	}

	/** Starts an IP camera (for a video server call videoServer(n) on it before it is asked). */
	public IPCamera camera(String name, String account, String password) throws IOException {
		return add(new IPCamera(name, account, password));
	}

	/** Starts an NVR; its channels point at the first camera started here, if any. */
	public Nvr nvr(String name, int channels, String account, String password) throws IOException {
		Nvr nvr = new Nvr(name, channels, account, password);
		for (Device d : mDevices)
			if (d instanceof IPCamera) {
				for (int ch = 0; ch < channels; ch++)
					nvr.setChannelCamera(ch, "127.0.0.1", String.valueOf(d.port()), d.account(), d.password());
				break;
			}
		return add(nvr);
	}

	private <T extends Device> T add(T device) throws IOException {
		device.mBackend = mPush;
		device.start();
		mDevices.add(device);
		return device;
	}

	public PushBackend push() {
		return mPush;
	}

	public List<Device> devices() {
		return new ArrayList<>(mDevices);
	}

	/** Stops every device, the push back-end and the discovery responder. */
	@Override
	public void close() {
		for (Device d : mDevices)
			d.stop();
		mDevices.clear();
		mPush.stop();
		mDiscovery.stop();
	}

	/** Starts one camera and one 4-channel NVR (login admin/admin) and prints where they are. */
	public static void main(String[] args) throws Exception {
		StandIns s = new StandIns();
		System.out.println(s.camera("Camera 1", "admin", "admin"));
		System.out.println(s.nvr("NVR 1", 4, "admin", "admin"));
		System.out.println("push back-end 127.0.0.1:" + PushBackend.PORT + ", discovery udp 127.0.0.1:" + Discovery.PORT);
		Thread.currentThread().join();
	}
}
