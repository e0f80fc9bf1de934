/*
 * Drives the recorder list as a user would. Two NVRs served by StandIns are saved in the pool, one
 * is stopped, and after an app restart the list opens from the main menu's DVR/NVR button. The
 * test waits for each row's status, taps the offline row so it reconnects, then taps each row to
 * check which screen starts and which recorder and channel the app records as selected.
 */
package com.sysavia.channel_vision_nvr_2.ListDvrView;

import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.tap;
import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.QuadDvrView.QuadDvrView;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** The DVR/NVR list, from the main menu's DVR/NVR button. */
@RunWith(RobolectricTestRunner.class)
public class ListDvrViewTest {
	/**
	 * Owns the device servers a test starts; tearDown closes it so none outlive the test.
	 */
	private StandIns mStandIns;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	@Test
	public void recordersTurnOnlineAndOpenTheirViews() throws Exception {
		Nvr shop = mStandIns.nvr("Shop NVR", 4, "admin", "1234");
		Nvr gate = mStandIns.nvr("Gate DVR", 1, "admin", "admin");
		IPCamPool pool = Phone.app().getIPCamPool();
		// Both recorders are saved before the restart, so the restarted app loads them from the
		// pool and probes them itself.
		pool.addDvr(Phone.site("Shop NVR", shop.port(), "admin", "1234", 0));
		pool.addDvr(Phone.site("Gate DVR", gate.port(), "admin", "admin", 0));
		// Gate is stopped before the restart, so its first probe fails and its row shows Offline.
		gate.stop();
		Phone.restartApp();

		final ListIPCamView list = ListScreen.open(R.id.button_enter_dvrnvr).get();
		// Row status is filled in after the list opens, so the test polls for up to 20 seconds
		// rather than reading it once.
		Phone.waitFor(() -> text(list, 0, R.id.IPCamStatus).equals("Online")
				&& text(list, 1, R.id.IPCamStatus).equals("Offline"), 20000);
		assertEquals("Shop NVR", text(list, 0, R.id.IPCamName));
		assertEquals("127.0.0.1:" + gate.port(), text(list, 1, R.id.IPCamInfo));

		// an offline recorder is connected again by IPCamService when tapped, and its row follows
		gate.restart();
		// Gate is restarted before the tap, so the reconnect the tap starts finds it answering.
		tap(list, 1);
		// The row shows the connecting state as soon as the tap returns, before any answer
		// arrives.
		assertEquals("Connecting\u2026", text(list, 1, R.id.IPCamStatus));
		Phone.waitFor(() -> text(list, 1, R.id.IPCamStatus).equals("Online"), 20000);

		tap(list, 0);
		// Shop, with four channels, starts QuadDvrView; Gate, with one, starts SingleIPCamView.
		assertEquals(QuadDvrView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		tap(list, 1);
		assertEquals(SingleIPCamView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// Opening Gate records recorder 1 and channel 0 as the app's selection.
		assertEquals(1, (int) Phone.app().getDvrSelected());
		assertEquals(0, (int) Phone.app().getChannelSelected());
	}
}
