package com.sysavia.channel_vision_nvr_2.PushVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.LiveView.NodePlayBackView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Parameters.DeviceType;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SnapshotDialog;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** The event log of the push back-end, and the clip of an event. */
@RunWith(RobolectricTestRunner.class)
public class PushEventLogTest {
	private StandIns mStandIns;
	private IPCamera mCamera;
	private Nvr mNvr;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
		mCamera = mStandIns.camera("Front door", "admin", "secret");
		mNvr = mStandIns.nvr("Shop NVR", 4, "admin", "1234");
		IPCamPool pool = Phone.app().getIPCamPool();
		pool.addIPCam(pushSite("Front door", mCamera.port(), "admin", "secret", 1));
		pool.addDvr(pushSite("Shop NVR", mNvr.port(), "admin", "1234", 0));
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> !mCamera.pushDevices().isEmpty() && !mNvr.pushDevices().isEmpty()
				&& started.getNodeByMac(mCamera.mac()) != null && started.getNodeByMac(mNvr.mac()) != null, 30000);
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	/** A device as the editor saves it with push notice on. */
	static NodeSite pushSite(String name, int port, String account, String password, int ipcam) {
		NodeSite site = Phone.site(name, port, account, password, ipcam);
		site.setPush(1);
		return site;
	}

	/** The event log as the list's "event log" button opens it. */
	static PushListActivity openLog(DeviceType type) {
		Intent intent = new Intent(Phone.app(), PushListActivity.class).putExtra("EXTRA_TARGET_DEVICE", type).putExtra("FROM_PUSH", false);
		return Robolectric.buildActivity(PushListActivity.class, intent).setup().get();
	}

	/** Waits for the dates, taps the first (newest) and waits for its events. */
	static ListView openNewestDate(PushListActivity log) {
		final ListView rows = (ListView) log.findViewById(R.id.log_browser_list);
		Phone.waitFor(() -> rows.getAdapter().getCount() > 0 && rows.getAdapter().getItem(0) instanceof String, 30000);
		rows.performItemClick(null, 0, 0);
		Phone.waitFor(() -> rows.getAdapter().getCount() > 0 && rows.getAdapter().getItem(0) instanceof JSONObject, 30000);
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void eventLogButtonListsEventsAndPlaysTheCameraClip() throws Exception {
		JSONObject event = new JSONObject(mCamera.motion());
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(R.id.button_enter_ipcam).performClick();
		ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.list_ipcam_event_log).performClick();
		PushListActivity log = Robolectric.buildActivity(PushListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

		ListView rows = (ListView) log.findViewById(R.id.log_browser_list);
		Phone.waitFor(() -> rows.getAdapter().getCount() > 0, 30000);
		assertEquals(event.getString("time").substring(0, 10), rows.getAdapter().getItem(0));
		openNewestDate(log);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(event.getString("time").substring(11), text(row, R.id.log_time));
		assertEquals("Front door", text(row, R.id.log_node));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.log_ch).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.log_offline).getVisibility());

		rows.performItemClick(null, 0, 0);
		final PushVideoActivity clip = Robolectric.buildActivity(PushVideoActivity.class, shadowOf(log).getNextStartedActivity()).setup().get();
		Phone.waitFor(() -> player(clip) != null && player(clip).isPlaying(), 30000);
		assertEquals("/get_push.cgi?push=" + event.getString("push"), mCamera.requests("/get_push.cgi").get(0));
		assertEquals("Front door", text(clip.getWindow().getDecorView(), R.id.push_video_label));
		ImageView screen = (ImageView) ((NodePlayBackView) clip.findViewById(R.id.ipcam_single_playback_image)).getChildAt(0);
		Phone.waitFor(() -> screen.getDrawable() != null, 30000);

		FfmpegImageViewPlayer player = player(clip);
		View playPause = clip.findViewById(R.id.player_play_pause_button);
		playPause.performClick();
		assertTrue(player.isPaused());
		SeekBar seek = (SeekBar) clip.findViewById(R.id.log_browser_seek);
		seek.setProgress(2);
		long seekAt = SystemClock.uptimeMillis();
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		Phone.waitFor(() -> player.isPlaying() && text(clip.getWindow().getDecorView(), R.id.video_progress).equals("00:02"), 30000);
		assertTrue(SystemClock.uptimeMillis() - seekAt < 1000);
		playPause.performClick();
		assertTrue(player.isPaused());
		playPause.performClick();
		assertTrue(player.isPlaying());
		assertEquals("00:03", text(clip.getWindow().getDecorView(), R.id.video_duration));

		Phone.waitFor(player::isCompleted, 30000);
		clip.findViewById(R.id.player_replay_button).performClick();
		Phone.waitFor(player::isPlaying, 30000);

		clip.findViewById(R.id.playback_snapshot).performClick();
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SnapshotDialog, 30000);
	}

	@Test
	public void nvrEventOpensDvrPlaybackOfItsChannelAtItsLocalTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			Phone.waitFor(() -> "Camera 4".equals(Phone.app().getIPCamPool().getDvr(0).getSite().getChannelName(3)), 30000);
			JSONObject event = new JSONObject(mNvr.motion(2));
			PushListActivity log = openLog(DeviceType.NVR);
			ListView rows = openNewestDate(log);
			View row = rows.getAdapter().getView(0, null, rows);
			assertEquals("Shop NVR", text(row, R.id.log_node));
			assertEquals("Camera 3", text(row, R.id.log_ch));

			rows.performItemClick(null, 0, 0);
			PushVideoActivity clip = Robolectric.buildActivity(PushVideoActivity.class, shadowOf(log).getNextStartedActivity()).setup().get();
			Intent playback = shadowOf(clip).getNextStartedActivity();
			assertEquals(DvrPlaybackView.class.getName(), playback.getComponent().getClassName());
			assertEquals(1, playback.getIntExtra("PlayBackType", -1));
			assertTrue(clip.isFinishing());
			assertEquals(0, (int) Phone.app().getDvrSelected());
			assertEquals(2, (int) Phone.app().getChannelSelected());
			assertEquals(event.getString("time").substring(11), Phone.app().getDvrPlaybackTimeStringStart_formatText(0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void eachClipErrorShowsItsDialog() throws Exception {
		String[] faults = { "NONE", "search fail", "Invalid video", "time out", "sd/20000101/000000D.avi" };
		int[] messages = { R.string.alert_dialog_no_video, R.string.alert_dialog_push_search_fail,
				R.string.alert_dialog_push_avi_error, R.string.alert_dialog_push_time_out, R.string.alert_dialog_no_video };
		String payload = mCamera.motion();
		for (int i = 0; i < faults.length; i++) {
			mCamera.pushFault = faults[i];
			openClip(payload);
			final String expected = Phone.app().getString(messages[i]);
			Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000);
		}
		openClip(payload.replace(mCamera.mac(), "00:0E:53:FF:FF:FF"));
		assertEquals(Phone.app().getString(R.string.alert_dialog_no_node), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		JSONObject nvrEvent = new JSONObject(mNvr.motion(1));
		PushVideoActivity clip = openClip(nvrEvent.put("time", nvrEvent.getString("time").replace('-', '/')).toString());
		Phone.waitFor(() -> Phone.app().getString(R.string.alert_dialog_no_video).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000);
		assertNull(shadowOf(clip).getNextStartedActivity());

		// a clip that cannot be stored, a camera that does not answer; then the controls, with no clip
		mCamera.pushFault = null;
		new File(Phone.app().getCacheDir(), "test.avi").mkdirs();
		warned(openClip(payload));
		mCamera.stop();
		clip = warned(openClip(payload));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		for (int id : new int[] { R.id.playback_snapshot, R.id.player_play_pause_button, R.id.player_replay_button, R.id.player_play_forward_button })
			clip.findViewById(id).performClick();
		long at = SystemClock.uptimeMillis();
		Phone.waitFor(() -> SystemClock.uptimeMillis() > at + 500, 5000);
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	private static PushVideoActivity warned(PushVideoActivity clip) {
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Phone.app().getString(R.string.alert_dialog_no_video)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 30000);
		return clip;
	}

	@Test
	public void rowsNameUnknownDevicesByMacAndMarkOfflineOnesThatDoNotOpen() throws Exception {
		IPCamera garage = mStandIns.camera("Garage", "admin", "g");
		IPCamera yard = mStandIns.camera("Yard", "admin", "y");
		Phone.app().getIPCamPool().addIPCam(pushSite("Garage", garage.port(), "admin", "g", 1));
		Phone.app().getIPCamPool().addIPCam(pushSite("Yard", yard.port(), "admin", "y", 1));
		final IPCamPool pool = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> !garage.pushDevices().isEmpty() && !yard.pushDevices().isEmpty()
				&& pool.getIndexIPCamByMac(garage.mac()) >= 0 && pool.getIndexIPCamByMac(yard.mac()) >= 0, 30000);
		garage.motion();
		yard.motion();
		pool.removeIPCam(pool.getIndexIPCamByMac(garage.mac()));
		yard.stop();
		pool.getIPCam(pool.getIndexIPCamByMac(yard.mac())).connect();

		PushListActivity log = openLog(DeviceType.IPCam);
		ListView rows = openNewestDate(log);
		int yardRow = -1;
		boolean garageByMac = false;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			garageByMac |= text(row, R.id.log_node).equals(garage.mac());
			if (text(row, R.id.log_node).equals("Yard")) {
				yardRow = i;
				assertEquals(View.VISIBLE, row.findViewById(R.id.log_offline).getVisibility());
			}
		}
		assertTrue(garageByMac);
		rows.performItemClick(null, yardRow, yardRow);
		assertNull(shadowOf(log).getNextStartedActivity());
	}

	static PushVideoActivity openClip(String message) {
		ShadowAlertDialog.reset();
		Intent intent = new Intent(Phone.app(), PushVideoActivity.class).putExtra("message", message);
		return Robolectric.buildActivity(PushVideoActivity.class, intent).setup().get();
	}

	static FfmpegImageViewPlayer player(PushVideoActivity clip) {
		return ReflectionHelpers.getField(clip, "mPlayer");
	}
}
