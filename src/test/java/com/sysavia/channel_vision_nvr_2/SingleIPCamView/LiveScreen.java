package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;

/**
 * Opens SingleIPCamView the way the app does (camera.db filled, app start, main menu, list, tap on
 * a row) and touches its views the way a finger does.
 */
final class LiveScreen {

	private static ActivityController<SingleIPCamView> sOpen;

	private LiveScreen() {
	}

	/** The cameras in camera.db, the app started, "IPCam" in the menu, then a tap on row `row`. */
	static SingleIPCamView camera(int row, IPCamera... cameras) {
		NodeSite[] sites = new NodeSite[cameras.length];
		for (int i = 0; i < cameras.length; i++)
			sites[i] = site(cameras[i]);
		return camera(row, sites);
	}

	/**
	 * The camera as the editor saves it. The camera holds back its video, so no live frame arrives:
	 * the controls need none, and a stream that outlived a test would reach into the next one.
	 */
	static NodeSite site(IPCamera c) {
		c.videoHeld = true;
		return Phone.site(c.name(), c.port(), c.account(), c.password(), 1);
	}

	/** The same for cameras saved as the given sites. */
	static SingleIPCamView camera(int row, NodeSite... sites) {
		IPCamPool pool = Phone.app().getIPCamPool();
		for (NodeSite s : sites)
			pool.addIPCam(s);
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> {
			for (int i = 0; i < sites.length; i++)
				if (started.getIPCam(i).getSnapshot() == null)
					return false;
			return true;
		}, 30000);
		return open(R.id.button_enter_ipcam, row);
	}

	/** The NVR in camera.db, the app started, "DVR/NVR" in the menu, then a tap on its row. */
	static SingleIPCamView nvr(Nvr nvr) {
		Phone.app().getIPCamPool().addDvr(Phone.site(nvr.name(), nvr.port(), nvr.account(), nvr.password(), 0));
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> started.getDvr(0).getSite().getChannelName(nvr.channels - 1) != null, 30000);
		return open(R.id.button_enter_dvrnvr, 0);
	}

	private static SingleIPCamView open(int menuButton, int row) {
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(menuButton).performClick();
		ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		sOpen = Robolectric.buildActivity(SingleIPCamView.class, ListScreen.openRow(list, row)).setup().visible();
		return sOpen.get();
	}

	/** Leaves the screen opened last (its pause stops the live stream, which would outlive the test). */
	static void close() {
		if (sOpen != null)
			sOpen.pause();
		sOpen = null;
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of the pager's current page. */
	static View page(android.support.v4.view.ViewPager pager) {
		return pager.getAdapter() instanceof SingleIPCamPagerAdapter
				? ((SingleIPCamPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView() : null;
	}

	/** One finger from (x0, y0) to (x1, y1) in 100 ms. */
	static void swipe(View view, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++)
			touch(view, MotionEvent.obtain(t, t + 25 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		touch(view, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Two fingers that land `from` apart and lift `to` apart. */
	static void pinch(View view, float from, float to) {
		long t = SystemClock.uptimeMillis();
		touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		touch(view, twoFingers(t, MotionEvent.ACTION_POINTER_DOWN, from));
		touch(view, twoFingers(t + 50, MotionEvent.ACTION_POINTER_UP, to));
		touch(view, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private static MotionEvent twoFingers(long t, int action, float apart) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = c[0].y = 100;
		c[1].x = 100 + apart;
		c[1].y = 100;
		return MotionEvent.obtain(t, t, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void touch(View view, MotionEvent e) {
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
