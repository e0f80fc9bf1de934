package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeLiveView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** Live view of a camera and of a DVR channel in SingleIPCamView. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
	private StandIns mStandIns;
	private ActivityController<SingleIPCamView> mView;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		if (mView != null)
			mView.pause().stop().destroy();
		mStandIns.close();
	}

	/** Starts the app with these devices in camera.db, waits until they are online. */
	static IPCamPool startWith(boolean dvr, int... ports) {
		for (int port : ports)
			if (dvr)
				Phone.app().getIPCamPool().addDvr(Phone.site("NVR " + port, port, "admin", "1234", 0));
			else
				Phone.app().getIPCamPool().addIPCam(Phone.site("Camera " + port, port, "admin", "1234", 1));
		final IPCamPool pool = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> {
			for (int i = 0; i < ports.length; i++)
				if (!(dvr ? pool.getDvr(i) : pool.getIPCam(i)).getState().isOnline())
					return false;
			return true;
		}, 30000);
		return pool;
	}

	/** Main menu -> camera or DVR list -> tap on a row: the screen the list starts. */
	static Intent tapInList(boolean dvr, int row) {
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(dvr ? R.id.button_enter_dvrnvr : R.id.button_enter_ipcam).performClick();
		ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		return ListScreen.openRow(list, row);
	}

	static SingleIPCamPageFragment page(SingleIPCamView view, int page) {
		ViewPager pager = (ViewPager) view.findViewById(R.id.single_viewpager_fragment);
		return (SingleIPCamPageFragment) ((SingleIPCamPagerAdapter) pager.getAdapter()).getItem(page);
	}

	/** Waits for a frame decoded from the stream after the given one and returns it. */
	static Bitmap nextFrame(final NodeLiveView live, final Bitmap after) {
		Phone.waitFor(() -> live.getImage() != null && live.getImage() != after, 20000);
		return live.getImage();
	}

	@Test
	public void cameraTapShowsSnapshotThenLiveFramesAndMovesBetweenCameras() throws Exception {
		IPCamera front = mStandIns.camera("Front", "admin", "1234"), back = mStandIns.camera("Back", "admin", "1234");
		startWith(false, front.port(), back.port());
		mView = Robolectric.buildActivity(SingleIPCamView.class, tapInList(false, 0)).setup();
		SingleIPCamView view = mView.get();
		Bitmap frame = nextFrame(page(view, 0).getImageView(), null);
		assertEquals(640, frame.getWidth());
		assertTrue(frame.getPixel(100, 100) != frame.getPixel(540, 100)); // the clip's test pattern, not a blank
		assertEquals(1, front.requests("/GetImage.cgi?Size=vga").size());
		final TextView time = (TextView) page(view, 0).getView().findViewById(R.id.ipcam_single_ip);
		Phone.waitFor(() -> time.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"), 5000);

		((ViewPager) view.findViewById(R.id.single_viewpager_fragment)).setCurrentItem(1);
		nextFrame(page(view, 1).getImageView(), null);
		assertEquals(1, back.requests("/GetStream.cgi?Video=0").size());

		frame = page(view, 0).getImageView().getImage();
		view.findViewById(R.id.btn_channel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		nextFrame(page(view, 0).getImageView(), frame);
		assertEquals(2, front.requests("/GetStream.cgi?Video=0").size());

		view.findViewById(R.id.btn_stream).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // medium
		Phone.waitFor(() -> front.requests("/GetStream.cgi?Video=1").size() == 1, 10000);
		Phone.waitFor(() -> page(view, 0).getImageView().getImage() != null
				&& page(view, 0).getImageView().getImage().getWidth() == 320, 10000);

		RuntimeEnvironment.setQualifiers("+land");
		mView.configurationChange(Phone.app().getResources().getConfiguration());
		assertEquals(View.GONE, view.findViewById(R.id.tab_button).getVisibility());
		assertFalse(view.getSupportActionBar().isShowing());
	}

	@Test
	public void dvrTapShowsItsChannelAndChannelSwitchRestartsTheStream() throws Exception {
		Nvr one = mStandIns.nvr("One", 1, "admin", "1234"), four = mStandIns.nvr("Four", 4, "admin", "1234");
		startWith(true, one.port(), four.port());
		mView = Robolectric.buildActivity(SingleIPCamView.class, tapInList(true, 0)).setup();
		nextFrame(page(mView.get(), 0).getImageView(), null);
		assertEquals(1, one.requests("/GetStream.cgi?Video=0").size());
		assertEquals("[/SetCHEnable.cgi?session=S000000001&nDISP=0&nGROUP=0&CH_ENABLE=1000000000000000&AUDIO_ENABLE=1]",
				one.requests("/SetCHEnable.cgi").toString());
		mView.pause().stop().destroy();

		// a tile of the quad DVR view: that DVR and channel selected, then the single view
		Phone.app().setDvrSelected(1);
		Phone.app().setChannelSelected(1);
		mView = Robolectric.buildActivity(SingleIPCamView.class, new Intent(Phone.app(), SingleIPCamView.class)).setup();
		nextFrame(page(mView.get(), 1).getImageView(), null);
		((ViewPager) mView.get().findViewById(R.id.single_viewpager_fragment)).setCurrentItem(2);
		nextFrame(page(mView.get(), 2).getImageView(), null);
		assertTrue(four.requests("/SetCHEnable.cgi").get(1).contains("&nGROUP=2&CH_ENABLE=0010000000000000&"));
	}

	@Test
	public void backFromAnotherScreenTheShownPageKeepsTheStream() throws Exception {
		IPCamera front = mStandIns.camera("Front", "admin", "1234"), back = mStandIns.camera("Back", "admin", "1234");
		startWith(false, front.port(), back.port());
		mView = Robolectric.buildActivity(SingleIPCamView.class, tapInList(false, 0)).setup();
		nextFrame(page(mView.get(), 0).getImageView(), null);
		mView.pause().stop();
		Bitmap frame = page(mView.get(), 0).getImageView().getImage();
		front.videoHeld = true;
		mView.restart().start().resume();
		Phone.waitFor(() -> front.requests("/GetStream.cgi?Video=0").size() > 1, 10000);
		assertNull(page(mView.get(), 0).getImageView().getImage()); // no frame of the new stream yet
		front.videoHeld = false;
		nextFrame(page(mView.get(), 0).getImageView(), frame);
		assertEquals(0, back.requests("/GetStream.cgi").size());

		// a start() that a stop() overtakes opens nothing
		HuntStreamManager manager = HuntStreamManager.getInstance();
		manager.stop();
		int opened = front.requests("/GetStream.cgi?Video=0").size();
		manager.start();
		manager.stop();
		final long end = System.currentTimeMillis() + 1500;
		Phone.waitFor(() -> System.currentTimeMillis() > end, 5000);
		assertEquals(opened, front.requests("/GetStream.cgi?Video=0").size());
	}

	@Test
	public void aCameraThatGoesAwayIsToldOnceAndNotCalledOverAndOver() throws Exception {
		IPCamera front = mStandIns.camera("Front", "admin", "1234");
		startWith(false, front.port());
		mView = Robolectric.buildActivity(SingleIPCamView.class, tapInList(false, 0)).setup();
		nextFrame(page(mView.get(), 0).getImageView(), null);
		front.stop();
		Phone.waitFor(() -> ShadowToast.shownToastCount() > 0, 10000);
		assertEquals(Phone.app().getString(R.string.streaming_unavailable), ShadowToast.getTextOfLatestToast());
		final long end = System.currentTimeMillis() + 1000;
		Phone.waitFor(() -> System.currentTimeMillis() > end, 5000);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
