package com.sysavia.channel_vision_nvr_2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the phone's system does around the app under Robolectric (the host): it runs the services
 * the app starts, starts the app's process again over what camera.db holds, and turns the main
 * thread's queue while the app's own threads talk to the stand-in devices.
 */
public final class Phone {

	private Phone() {
	}

	public static IPCamApplication app() {
		return (IPCamApplication) RuntimeEnvironment.getApplication();
	}

	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static int sStartId;
	private static IPCamApplication sServicesApp;

	/**
	 * Runs each service the app has started, as Android would: one instance per service class, so an
	 * IntentService takes its intents one after another on its own thread.
	 */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() {
		if (sServicesApp != app()) {
			sServices.clear();
			sServicesApp = app();
		}
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = sServices.get(name);
			try {
				if (service == null) {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
					sServices.put(name, service);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			service.withIntent(intent).startCommand(0, ++sStartId);
		}
	}

	/** Starts the app's process again (IPCamApplication.onCreate) over what camera.db holds now. */
	public static IPCamApplication restartApp() {
		app().onCreate();
		runStartedServices();
		return app();
	}

	/** A device as the editor saves it: ipcam 1 for a camera, 0 for a DVR/NVR. */
	public static NodeSite site(String name, int port, String account, String password, int ipcam) {
		NodeSite site = new NodeSite(name, "127.0.0.1", String.valueOf(port), account, password, false, true);
		site.setIpcam(ipcam);
		return site;
	}

	/** Turns the main looper (clock and queue) and runs started services until the condition holds. */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out after " + timeoutMs + " ms");
				runStartedServices();
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A touch event of count fingers (up to two) at x0 and x1, both at height y. */
	public static MotionEvent fingers(long down, long at, int action, int count, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
		}
		return MotionEvent.obtain(down, down + at, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
