package com.sysavia.channel_vision_nvr_2.QuadDvrView;

import static com.sysavia.channel_vision_nvr_2.QuadIPCamView.QuadScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.NVR_Camera_EditView;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** The quad view of a DVR's channels; the channel its edit mode opens (where the NVR channel camera edit starts). */
@RunWith(RobolectricTestRunner.class)
public class QuadDvrViewTest {
	private StandIns mStandIns;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	private Nvr startWithNvr(int channels) throws Exception {
		Nvr nvr = mStandIns.nvr("Shop NVR", channels, "admin", "1234");
		Phone.app().getIPCamPool().addDvr(Phone.site("Shop NVR", nvr.port(), "admin", "1234", 0));
		// The wait uses the pool of the restarted app, since the pool from before the restart is
		// no longer the one used.
		final IPCamPool pool = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> pool.getDvr(0).getState().isOnline(), 20000);
		return nvr;
	}

	@Test
	public void dvrRowOpensOneTileAChannelInTheDvrsOwnSplit() throws Exception {
		Nvr nvr = startWithNvr(8);
		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup();
		menu.get().findViewById(R.id.button_enter_dvrnvr).performClick();
		ActivityController<ListIPCamView> list = open(menu, ListIPCamView.class);
		ListView rows = (ListView) list.get().findViewById(R.id.ipcam_list_view);
		// Row 0 is the only site in the list, the DVR.
		shadowOf(rows).performItemClick(0);
		QuadDvrView quad = open(list, QuadDvrView.class).get();

		waitForPicture(quad, 3);
		TextView title = (TextView) quad.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
		assertEquals(quad.getString(R.string.title_activity_dvr), title.getText().toString());
		// Tiles are numbered from 0 and names from 1, so tile 3 is "Camera 4".
		assertEquals("Shop NVR - Camera 4", label(quad, 3, R.id.quad_tile_name));
		assertEquals("127.0.0.1:" + nvr.port(), label(quad, 3, R.id.quad_tile_ip));
		ViewPager pager = (ViewPager) quad.findViewById(R.id.quad_viewpager_fragment);
		// Eight channels in four-tile pages give 2 pages; channel 5 is on the second page.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		waitForPicture(quad, 5);
		tile(quad, 5).performClick();
		// Runs the work the click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SingleIPCamView.class.getName(), shadowOf(quad).getNextStartedActivity().getComponent().getClassName());
		// The tapped channel is recorded in the app for the single view.
		assertEquals(5, (int) Phone.app().getChannelSelected());

		viewType(quad, 2);
		// The nine-tile choice is stored as the DVR's own split mode; all 8 channels then fit on
		// one page, and tile 7 is the last channel.
		assertEquals(9, Phone.app().getIPCamPool().getDvr(0).getDvrSplitMode());
		assertEquals(1, pager.getAdapter().getCount());
		waitForPicture(quad, 7);
	}

	@Test
	public void editOpensTheChannelOfTheDvrSplitAndRefusesAnalogOnes() throws Exception {
		Nvr nvr = startWithNvr(16);
		nvr.analogChannels = 1; // HYBRID_STATUS=1: channel 0 analog
		nvr.setChannelCamera(9, "127.0.0.9", "8009", "user9", "pass9");
		Phone.app().setIpcamSplitMode(9); // left from a camera quad view
		// Built directly, the quad uses the DVR's split rather than the app's 9: with four tiles a
		// page, page 2 holds channels 8 to 11, so channel 9 is on it.
		QuadDvrView quad = dvrQuad(0).get();
		select(quad, R.id.menu_edit);

		// Channel 0 is analog, so its edit button shows a warning and starts nothing.
		edit(quad, 0);
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals("unable edit that the analog cam!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(quad).getNextStartedActivity());

		((ViewPager) quad.findViewById(R.id.quad_viewpager_fragment)).setCurrentItem(2);
		// Lets the pager create the tiles of page 2 before channel 9's tile is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		edit(quad, 9);
		Phone.waitFor(() -> shadowOf(quad).peekNextStartedActivity() != null, 10000);
		Intent editor = shadowOf(quad).getNextStartedActivity();
		assertEquals(NVR_Camera_EditView.class.getName(), editor.getComponent().getClassName());
		// Camera_CH is zero-based while the name counts from one; IP, port, account and password
		// come from setChannelCamera.
		assertEquals(9, editor.getIntExtra("Camera_CH", -1));
		assertEquals("Camera 10", editor.getStringExtra("Camera_Name"));
		assertEquals("127.0.0.9", editor.getStringExtra("Camera_IP"));
		assertEquals("8009", editor.getStringExtra("Camera_Port"));
		assertEquals("user9", editor.getStringExtra("Camera_Account"));
		assertEquals("pass9", editor.getStringExtra("Camera_Password"));
	}
}
