package com.sysavia.channel_vision_nvr_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.PushVideo.PushListActivity;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** A device's GCM message gives a notification; tapping it routes through the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
	private StandIns mStandIns;
	private IPCamera mCamera;
	private Nvr mNvr;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
		mCamera = mStandIns.camera("Front door", "admin", "secret");
		mNvr = mStandIns.nvr("Shop NVR", 4, "admin", "1234");
		IPCamPool pool = Phone.app().getIPCamPool();
		NodeSite camera = Phone.site("Front door", mCamera.port(), "admin", "secret", 1);
		camera.setPush(1);
		pool.addIPCam(camera);
		pool.addDvr(Phone.site("Shop NVR", mNvr.port(), "admin", "1234", 0));
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> started.getNodeByMac(mCamera.mac()) != null && started.getNodeByMac(mNvr.mac()) != null
				&& started.getDvr(0).getState().getVideoNumber() == 4, 30000);
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	/** Hands the payload to GCMIntentService as GCM does; the notification it posts (under the next id), or null. */
	static Notification deliver(String payload) {
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		int id = Integer.parseInt(ids().split(",")[0]);
		final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("payload", payload)).create().startCommand(0, 1).get();
		Phone.waitFor(() -> shadowOf(service).isStoppedBySelf(), 30000);
		return shadowOf(nm).getNotification(id);
	}

	static String ids() {
		return Phone.app().getSharedPreferences("NOTIFICATIONS", 0).getString("PUSH_IDS", "0,1,2,3,4,5,");
	}

	/** Taps the notification: the menu it opens and the screen the menu starts. */
	static Intent tap(Notification n) {
		Intent toMenu = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(iProSecuMainMenu.class.getName(), toMenu.getComponent().getClassName());
		assertTrue(toMenu.getBooleanExtra("FROM_PUSH", false));
		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class, toMenu).setup();
		return shadowOf(menu.get()).getNextStartedActivity();
	}

	@Test
	public void liveViewPushOfCameraAndNvrChannelOpensTheirLiveView() throws Exception {
		String camPush = mCamera.motion("LiveView");
		Notification n = deliver(camPush);
		assertEquals("Motion from Front door", shadowOf(n).getContentTitle().toString());
		assertEquals("Trigger Time : " + new JSONObject(camPush).getString("time"), shadowOf(n).getContentText().toString());
		Intent live = tap(n);
		assertEquals(SingleIPCamView.class.getName(), live.getComponent().getClassName());
		assertEquals(Parameters.DeviceType.IPCam, live.getSerializableExtra("EXTRA_TARGET_DEVICE"));
		Robolectric.buildActivity(SingleIPCamView.class, live).create();
		assertTrue(Phone.app().inIPCamMode());
		assertEquals(0, (int) Phone.app().getIPCamSelected());

		String nvrPush = mNvr.motion(2, "LiveView");
		n = deliver(nvrPush);
		assertEquals("Motion from Shop NVR - CH 3", shadowOf(n).getContentTitle().toString());
		live = tap(n);
		assertEquals(SingleIPCamView.class.getName(), live.getComponent().getClassName());
		assertEquals(Parameters.DeviceType.NVR, live.getSerializableExtra("EXTRA_TARGET_DEVICE"));
		SingleIPCamView view = Robolectric.buildActivity(SingleIPCamView.class, live).create().get();
		assertTrue(Phone.app().inDvrMode());
		assertEquals(2, ((ViewPager) view.findViewById(R.id.single_viewpager_fragment)).getCurrentItem());
		assertEquals(0, (int) Phone.app().getDvrSelected());
		assertEquals(2, (int) Phone.app().getChannelSelected());
	}

	@Test
	public void playbackPushOpensRecentCameraEventsOrNvrPlayback() throws Exception {
		String camPush = mCamera.motion("Playback");
		Intent list = tap(deliver(camPush));
		assertEquals(PushListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(Parameters.DeviceType.IPCam, list.getSerializableExtra("EXTRA_TARGET_DEVICE"));
		PushListActivity recent = Robolectric.buildActivity(PushListActivity.class, list).setup().get();
		final ListView rows = (ListView) recent.findViewById(R.id.log_browser_list);
		Phone.waitFor(() -> rows.getAdapter().getCount() > 0, 30000);
		String time = new JSONObject(camPush).getString("time");
		assertEquals(time, ((JSONObject) rows.getAdapter().getItem(0)).getString("time"));
		assertEquals(time.substring(0, 10), ((TextView) recent.findViewById(R.id.push_list_caption)).getText().toString());

		String nvrPush = mNvr.motion(1, "Playback");
		Intent playback = tap(deliver(nvrPush));
		assertEquals(DvrPlaybackView.class.getName(), playback.getComponent().getClassName());
		assertEquals(Parameters.DeviceType.NVR, playback.getSerializableExtra("EXTRA_TARGET_DEVICE"));
		assertEquals(1, playback.getIntExtra("PlayBackType", -1));
		assertEquals(new JSONObject(nvrPush).getString("push"), new JSONObject(playback.getStringExtra("message")).getString("push"));
		Phone.app().getIPCamPool().removeDvr(0);
		assertTrue(Robolectric.buildActivity(DvrPlaybackView.class, playback).setup().get().isFinishing());

		// a push time in winter plays at its wall time where the zone has summer time, and so does its end after the spring change
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Phone.app().setDvrPlaybackTime_pushvideo("20250115103000");
			assertEquals("10:30:00", Phone.app().getDvrPlaybackTimeStringStart_formatText(0));
			Phone.app().setDvrPlaybackTime_pushvideo("20250405103000");
			assertEquals("10:31:30", Phone.app().getDvrPlaybackTimeStringEnd_format(90));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The recent events, opened from a push when there are none, are asked for again on resume. */
	@Test
	public void recentEventsAreAskedForAgainOnResume() {
		Intent intent = new Intent(Phone.app(), PushListActivity.class).putExtra("EXTRA_TARGET_DEVICE", Parameters.DeviceType.NVR)
				.putExtra("FROM_PUSH", true);
		ActivityController<PushListActivity> log = Robolectric.buildActivity(PushListActivity.class, intent).setup();
		final TextView caption = (TextView) log.get().findViewById(R.id.push_list_caption);
		Phone.waitFor(() -> Phone.app().getString(R.string.msg_no_record).equals(caption.getText().toString()), 30000);
		log.pause().resume();
		Phone.waitFor(() -> mStandIns.push().requests("/getPush?code=6&date=recent").size() == 2, 30000);
	}

	@Test
	public void oldPayloadsUnknownDevicesAndUnknownPushTypes() throws Exception {
		JSONObject old = new JSONObject(mCamera.motion());
		old.remove("EventType");
		old.remove("PushType");
		old.remove("DeviceType");
		Notification n = deliver(old.toString());
		assertEquals("Push from IPCam ", shadowOf(n).getContentTitle().toString());
		assertEquals(PushListActivity.class.getName(), tap(n).getComponent().getClassName());
		old.put("mac", mNvr.mac()).put("ch", "0");
		assertEquals("Push from DVR/NVR ", shadowOf(deliver(old.toString())).getContentTitle().toString());
		// a recorder event without a channel, such as power on
		JSONObject power = new JSONObject(mNvr.motion(0)).put("EventType", "Power_On");
		power.remove("ch");
		assertEquals("Power_On from Shop NVR", shadowOf(deliver(power.toString())).getContentTitle().toString());

		String before = ids();
		assertNull(deliver(mCamera.motion().replace(mCamera.mac(), "00:0E:53:FF:FF:FF")));
		assertEquals(before, ids());

		Intent toMenu = shadowOf(deliver(mCamera.motion("Snapshot")).contentIntent).getSavedIntent();
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class, toMenu).setup().get();
		assertNull(shadowOf(menu).getNextStartedActivity());
		menu.findViewById(R.id.button_enter_ipcam).performClick();
		assertEquals(ListIPCamView.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void notificationIdsRotateAndATappedOneIsReusedFirst() {
		Notification first = deliver(mCamera.motion());
		assertEquals("1,2,3,4,5,0,", ids());
		assertNotNull(deliver(mCamera.motion()));
		assertEquals("2,3,4,5,0,1,", ids());
		assertEquals(0, shadowOf(first.contentIntent).getSavedIntent().getIntExtra("PUSHID", -1));
		tap(first);
		assertEquals("0,2,3,4,5,1,", ids());
		assertNotNull(deliver(mCamera.motion()));
		assertEquals("2,3,4,5,1,0,", ids());
	}
}
