package com.sysavia.channel_vision_nvr_2.NodeManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;
import com.sysavia.channel_vision_nvr_2.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** The probe the editor and the lists rest on: its outcomes hold on every try and from two threads at once. */
@RunWith(RobolectricTestRunner.class)
public class NodeControllerTest {

	private interface Request {
		void send() throws Exception;
	}

	private static String error(Request r) {
		try {
			r.send();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void loginGoesOnlyToItsDeviceAndErrorRepliesFreeTheConnection() throws Exception {
		try (StandIns standIns = new StandIns()) {
			IPCamera porch = standIns.camera("Porch", "admin", "secret");
			IPCamera gate = standIns.camera("Gate", "admin", "secret");
			final NodeConnection c = new NodeConnection();
			final String at = "http://admin:secret@127.0.0.1:" + porch.port();
			assertEquals("ExceptionConnectionFail", error(() -> c.openUrl(at + "/NoSuch.cgi")));
			assertEquals("ExceptionConnectionFail", error(() -> c.openImageUrl(at + "/NoSuch.jpg")));
			assertEquals("ExceptionConnectionFail", error(() -> c.getInputStreamFromUrl(at + "/NoSuch.cgi")));
			// a later request to the same camera without the login still gets it; another camera does not
			assertNull(error(() -> c.openUrl("http://127.0.0.1:" + porch.port() + "/GetPTZ.cgi")));
			assertEquals("ExceptionConnectionBadAuth", error(() -> c.openUrl("http://127.0.0.1:" + gate.port() + "/GetPTZ.cgi")));
			assertEquals(0, gate.requests().size());
		}
	}

	@Test
	public void outcomesHoldOnEveryTryAndFromTwoThreads() throws Exception {
		try (StandIns standIns = new StandIns()) {
			IPCamera porch = standIns.camera("Porch", "admin", "secret");
			IPCamera dead = standIns.camera("Dead", "admin", "admin");
			Nvr shop = standIns.nvr("Shop NVR", 4, "admin", "1234");
			dead.stop();
			NodeController wrong = new NodeController(Phone.site("Porch", porch.port(), "admin", "wrong", 1));
			NodeController off = new NodeController(Phone.site("Dead", dead.port(), "admin", "admin", 1));
			for (int i = 0; i < 2; i++) {
				assertEquals("ExceptionConnectionBadAuth", wrong.connect());
				assertTrue(wrong.getState().isBadAccount());
				assertEquals("MacAuthBad", wrong.connectMac());
				off.connect();
				assertTrue(off.getState().isOffline());
			}
			// no GetFunctionSupport: a device that is not a camera cannot be saved
			assertEquals("isDVRdevice", new NodeController(Phone.site("Porch", porch.port(), "admin", "secret", 1)).isDVRdevice());
			assertNull(new NodeController(Phone.site("Shop", shop.port(), "admin", "1234", 0)).isDVRdevice());
			// an NVR channel's camera login reaches the NVR as typed
			new DvrController(Phone.site("Shop", shop.port(), "admin", "1234", 0)).setNVR_Camera_setting(1, "127.0.0.1", "80", "a&b", "p#1", 1, null);
			assertEquals("[a&b, p#1]", Arrays.toString(Arrays.copyOfRange(shop.channelCamera(1), 2, 4)));
			// and a camera's own login with '@', ':', '/' and '#' in it reaches the camera
			IPCamera shed = standIns.camera("Shed", "admin", "p@ss:/#1");
			assertNull(new IPCamController(Phone.site("Shed", shed.port(), "admin", "p@ss:/#1", 1)).connect());

			// the list's thread and IPCamService connect the same camera at once
			final IPCamController camera = new IPCamController(Phone.site("Porch", porch.port(), "admin", "secret", 1));
			for (int round = 0; round < 3; round++) {
				final String[] errors = { "", "" };
				Thread[] threads = new Thread[2];
				for (int t = 0; t < 2; t++) {
					final int n = t;
					threads[t] = new Thread(() -> errors[n] = camera.connect());
					threads[t].start();
				}
				for (Thread t : threads)
					t.join();
				assertNull(errors[0]);
				assertNull(errors[1]);
				assertTrue(camera.getState().isOnline());
				assertEquals(porch.mac(), camera.getSite().getMac());
			}
		}
	}
}
