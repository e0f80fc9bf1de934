// Stands in for the devices' answer to the app's search on the local network: on a UDP datagram
// "HUNT_DISCOVERY" to 127.0.0.1:18581 (the app's discovery_port) each running device answers
// with one datagram "name=<name><br>ip=127.0.0.1<br>port=<http port>".
package stubs.devices;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Discovery {
	public static final int PORT = 18581;
	private final DatagramSocket mSocket;
	private final List<Device> mDevices;

	Discovery(List<Device> devices) throws IOException {
		mDevices = devices;
		mSocket = new DatagramSocket(null);
		mSocket.setReuseAddress(true);
		mSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		TinyHttp.daemon("discovery", this::run);
	}

	private void run() {
		byte[] buf = new byte[512];
		while (!mSocket.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				mSocket.receive(p);
				if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII).trim().equals("HUNT_DISCOVERY"))
					continue;
				for (Device d : mDevices) {
					byte[] answer = ("name=" + d.name() + "<br>ip=127.0.0.1<br>port=" + d.port()).getBytes(StandardCharsets.UTF_8);
					mSocket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	void stop() {
		mSocket.close();
	}
}
