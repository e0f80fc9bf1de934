package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import static com.sysavia.channel_vision_nvr_2.QuadIPCamView.QuadScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;
import com.sysavia.channel_vision_nvr_2.setting.SettingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.devices.IPCamera;
import stubs.devices.StandIns;

/** The camera quad view from the list's quad button; its edit mode and auto play. */
@RunWith(RobolectricTestRunner.class)
public class QuadIPCamViewTest {
	private StandIns mStandIns;
	private IPCamera[] mCameras;
	/** Crashes that reach the default handler set before the quad view's. */
	private static final List<Throwable> sCrashes = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Installed before any activity is built, in every test.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> sCrashes.add(e));
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	/**
	 * Camera i is named "Cam i" with password "pw" followed by i, and is added in order, so pool
	 * index i matches mCameras[i]. The app is not restarted here.
	 */
	private void addCameras(int n) throws Exception {
		mCameras = new IPCamera[n];
		for (int i = 0; i < n; i++) {
			mCameras[i] = mStandIns.camera("Cam " + i, "admin", "pw" + i);
			Phone.app().getIPCamPool().addIPCam(Phone.site("Cam " + i, mCameras[i].port(), "admin", "pw" + i, 1));
		}
	}

	@Test
	public void quadButtonShowsLiveTilesThatPageOpenTheirCameraAndChangeSplit() throws Exception {
		addCameras(5);
		// Camera 1 is stopped so that its node goes offline.
		mCameras[1].stop();
		final IPCamPool pool = Phone.restartApp().getIPCamPool();
		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup();
		menu.get().findViewById(R.id.button_enter_ipcam).performClick();
		ActivityController<ListIPCamView> list = open(menu, ListIPCamView.class);
		// Camera 1 must have finished loading, not come online, before the quad is opened.
		Phone.waitFor(() -> pool.getIPCam(0).getState().isOnline() && pool.getIPCam(4).getState().isOnline()
				&& !pool.getIPCam(1).getState().isLoading(), 20000);

		list.get().findViewById(R.id.list_ipcam_go_quad_view_button).performClick();
		// Item 1 of the view type dialog is the four-tile split.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		QuadIPCamView quad = open(list, QuadIPCamView.class).get();
		Thread crash = new Thread(() -> { throw new IllegalStateException("crash"); });
		crash.start();
		crash.join();
		// The crash from a plain thread must still reach the handler installed in setUp after the
		// quad view has started.
		assertTrue(sCrashes.stream().anyMatch(e -> "crash".equals(e.getMessage())));
		waitForPicture(quad, 0);
		assertEquals("Cam 0", label(quad, 0, R.id.quad_tile_name));
		assertEquals("127.0.0.1:" + mCameras[0].port(), label(quad, 0, R.id.quad_tile_ip));
		// No stream request was made, so tiles are filled from snapshots.
		assertTrue(mCameras[0].requests("/GetStream.cgi").isEmpty());
		tile(quad, 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping an offline camera's tile only shows a toast and starts nothing.
		assertEquals("IPCam Cam 1 Not Online", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(quad).getNextStartedActivity());

		ViewPager pager = (ViewPager) quad.findViewById(R.id.quad_viewpager_fragment);
		// Five cameras in four-tile pages give 2 pages; camera 4 is alone on the second page.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		waitForPicture(quad, 4);
		tile(quad, 4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent single = shadowOf(quad).getNextStartedActivity();
		assertEquals(SingleIPCamView.class.getName(), single.getComponent().getClassName());
		assertEquals(4, (int) Phone.app().getIPCamSelected());

		viewType(quad, 2);
		// Nine tiles fit all 5 cameras on one page, and in that split the tile hides the camera
		// name.
		assertEquals(1, pager.getAdapter().getCount());
		waitForPicture(quad, 4);
		assertEquals(View.GONE, tile(quad, 4).findViewById(R.id.quad_tile_name).getVisibility());
		viewType(quad, 0);
		// Item 0, the list, leaves the quad and starts the list view.
		assertEquals(ListIPCamView.class.getName(), shadowOf(quad).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuReachesAutoPlayAndEditModeWhereTilesAreEditedAndDeleted() throws Exception {
		IPCamApplication app = Phone.app();
		// Built without the menu, so the camera mode the menu would set is entered here.
		app.enterIPCamMode();
		addCameras(6);
		// Four tiles a page with 6 cameras give 2 pages, so auto play has somewhere to turn to.
		app.setIpcamSplitMode(4);
		Intent start = new Intent(app, QuadIPCamView.class).putExtra("VIEWTYPE", 1).putExtra("isVideoServer", 0);
		QuadIPCamView quad = Robolectric.buildActivity(QuadIPCamView.class, start).setup().get();
		ViewPager pager = (ViewPager) quad.findViewById(R.id.quad_viewpager_fragment);

		select(quad, R.id.menu_slide);
		// Advances the main looper clock by one auto play interval, which turns page 0 to page 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SettingView.duration));
		assertEquals(1, pager.getCurrentItem());
		shadowOf(quad).clickMenuItem(android.R.id.home); // stops auto play

		select(quad, R.id.menu_edit);
		// In edit mode each tile shows its edit bar; tile 5 is on page 1.
		assertTrue(tile(quad, 5).findViewById(R.id.quad_tile_edit_bar).isShown());
		tile(quad, 5).findViewById(R.id.quad_tile_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ListNodeEditView.class.getName(), shadowOf(quad).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, (int) app.getIPCamSelected());

		// Deleting tile 4 asks for confirmation; the positive button confirms it.
		tile(quad, 4).findViewById(R.id.quad_tile_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only camera 4 gets the deregister request; camera 5 gets none.
		Phone.waitFor(() -> !mCameras[4].requests("/deregister_device.cgi").isEmpty(), 5000);
		assertTrue(mCameras[5].requests("/deregister_device.cgi").isEmpty());
		assertEquals(5, (int) app.getIPCamPool().getIpcamSize());
		// The pool shrinks to 5 and "Cam 5" moves up to index 4; 5 cameras in four-tile pages
		// still give 2 pages.
		assertEquals("Cam 5", app.getIPCamPool().getIPCam(4).getSite().getName());
		assertEquals(2, pager.getAdapter().getCount());
	}
}
