package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeLiveView;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/**
 * PTZ, snapshot, alarm out, live record and auto play from SingleIPCamView,
 * opened from the list, against the stand-in camera, video server and NVR; then the DVR and video
 * server request forms and the cases without a frame or a second page.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {
	private StandIns mStandIns;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		LiveScreen.close();
		mStandIns.close();
	}

	@Test
	public void ptzModeSendsGesturesButtonsAndPresetsThenGivesTheSwipeBack() throws Exception {
		IPCamera dome = mStandIns.camera("Dome", "admin", "pw");
		IPCamera fixed = mStandIns.camera("Fixed", "admin", "pw");
		// The fixed camera has no PTZ, so on its page the PTZ button shows the digit fragment
		// instead of the PTZ buttons.
		fixed.ptz = false;
		// Index 0 opens the dome camera's page first.
		SingleIPCamView view = LiveScreen.camera(0, dome, fixed);
		ViewPager pager = (ViewPager) view.findViewById(R.id.single_viewpager_fragment);
		LiveScreen.page(pager).findViewById(R.id.single_ptz).performClick();
		idle();
		assertTrue(view.getSupportFragmentManager().findFragmentByTag("ptzButtons").isVisible());
		// In PTZ mode the action bar title becomes Done.
		assertEquals(view.getString(R.string.actionbar_done), view.getSupportActionBar().getTitle());

		View image = LiveScreen.page(pager).findViewById(R.id.ipcam_single_image);
		// A left-to-right swipe on the image is sent as "Dir=Left" and, while in PTZ mode, does
		// not turn the page.
		LiveScreen.swipe(image, 20, 150, 260, 150);
		sent(dome::ptzCommands, 1);
		assertEquals(0, pager.getCurrentItem());
		// A pinch is sent as "Dir=ZoomIn".
		LiveScreen.pinch(image, 40, 200);
		sent(dome::ptzCommands, 2);
		view.findViewById(R.id.single_ptz_home).performClick();
		sent(dome::ptzCommands, 3);
		// Preset index 2 is point 3, sent as "CH=0&Dir=Point3"; saving index 9 sends
		// "PointName=10:Point_10&Dir=Preset10".
		preset(view, R.id.menu_load, 2);
		sent(dome::ptzCommands, 4);
		preset(view, R.id.menu_save, 9);
		sent(dome::ptzCommands, 5);
		assertEquals(List.of("Dir=Left", "Dir=ZoomIn", "Dir=Home", "CH=0&Dir=Point3", "PointName=10:Point_10&Dir=Preset10"),
				dome.ptzCommands());

		// Back leaves PTZ mode, so the next swipe turns to page 1, the fixed camera.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LiveScreen.swipe(pager, 280, 200, 10, 200);
		Phone.waitFor(() -> pager.getCurrentItem() == 1, 5000);
		view.findViewById(R.id.btn_ptz).performClick();
		idle();
		assertTrue(view.getSupportFragmentManager().findFragmentByTag("digitFragment").isVisible());
		assertFalse(view.getSupportFragmentManager().findFragmentByTag("ptzButtons").isVisible());
	}

	@Test
	public void dvrChannelSnapshotIsFetchedAndSavedInTheDefaultAndAPickedFolder() throws Exception {
		Nvr nvr = mStandIns.nvr("Shop", 1, "admin", "1234");
		File dcim = new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT);
		File picked = new File(dcim, "Shop");
		// mkdirs must return true, so the folder is newly made for this test.
		assertTrue(picked.mkdirs());
		SingleIPCamView view = LiveScreen.nvr(nvr);
		ViewPager pager = (ViewPager) view.findViewById(R.id.single_viewpager_fragment);

		Dialog dialog = snapshotDialog(LiveScreen.page(pager));
		// The path starts at the default snapshot folder.
		assertEquals(dcim.getPath(), text(dialog, R.id.snapshot_dialog_path));
		dialog.findViewById(R.id.snapshot_dialog_save).performClick();
		File saved = new File(dcim, text(dialog, R.id.snapshot_dialog_filename));
		assertEquals(view.getString(R.string.snapshot_saved_in) + " " + saved.getPath(), ShadowToast.getTextOfLatestToast());
		// The NVR's snapshot is 640 wide; the file name starts with the site name and CH1, the
		// one-based number of channel 0.
		assertEquals(640, ImageIO.read(saved).getWidth());
		assertTrue(saved.getName().startsWith("Shop_CH1_"));

		dialog = snapshotDialog(LiveScreen.page(pager));
		dialog.findViewById(R.id.snapshot_dialog_path_select).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		picker.onWindowFocusChanged(true);
		ListView folders = (ListView) picker.findViewById(R.id.dialog_directory_list);
		Phone.waitFor(() -> folders.getAdapter() != null && folders.getAdapter().getCount() == 2, 5000);
		// Row 1 of the folder list is the picked folder; the picker's current path then follows
		// the choice.
		folders.performItemClick(null, 1, 1);
		Phone.waitFor(() -> text(picker, R.id.dialog_directory_current).equals(picked.getPath()), 5000);
		picker.findViewById(R.id.dialog_directory_save).performClick();
		// Saving in the picker carries the chosen folder back into the snapshot dialog.
		assertEquals(picked.getPath(), text(dialog, R.id.snapshot_dialog_path));
		dialog.findViewById(R.id.snapshot_dialog_save).performClick();
		assertEquals(480, ImageIO.read(new File(picked, text(dialog, R.id.snapshot_dialog_filename))).getHeight());
		// A successful save closes the dialog, unlike a failed save, which keeps it open.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void alarmOutTogglesAndLiveRecordIsRequestedWithTheirToasts() throws Exception {
		IPCamera camera = mStandIns.camera("Gate", "admin", "pw");
		SingleIPCamView view = LiveScreen.camera(0, camera);
		View page = LiveScreen.page((ViewPager) view.findViewById(R.id.single_viewpager_fragment));

		page.findViewById(R.id.single_alert).performClick();
		// Each tap toggles the camera's alarm output: on first, then off again.
		toast(view, R.string.alarm_on);
		assertTrue(camera.alarmOutput());
		page.findViewById(R.id.single_alert).performClick();
		toast(view, R.string.alarm_off);
		assertFalse(camera.alarmOutput());
		page.findViewById(R.id.single_record).performClick();
		toast(view, R.string.live_record_success);
		// A single tap on record makes one record request.
		assertEquals(1, camera.recordCount());
	}

	@Test
	public void autoPlayTurnsThePagesEveryIntervalUntilStopped() throws Exception {
		// The interval must be stored before the screen opens.
		Phone.app().getSharedPreferences("SETTING", 0).edit().putLong("INTERVAL", 3000).commit();
		IPCamera[] cameras = { mStandIns.camera("A", "admin", "pw"), mStandIns.camera("B", "admin", "pw"),
				mStandIns.camera("C", "admin", "pw") };
		// Opening camera 1 of three puts the pager on its middle page.
		SingleIPCamView view = LiveScreen.camera(1, cameras);
		ViewPager pager = (ViewPager) view.findViewById(R.id.single_viewpager_fragment);
		assertEquals(1, pager.getCurrentItem());

		shadowOf(view).clickMenuItem(R.id.menu_slide);
		assertEquals(view.getString(R.string.actionbar_stop), view.getSupportActionBar().getTitle());
		// At 2900 ms the page has not turned yet; at 3000 it turns to page 2, and after another
		// 3000 it wraps from the last page to page 0.
		idleFor(2900);
		assertEquals(1, pager.getCurrentItem());
		idleFor(100);
		assertEquals(2, pager.getCurrentItem());
		idleFor(3000);
		assertEquals(0, pager.getCurrentItem());
		shadowOf(view).clickMenuItem(android.R.id.home);
		// After stopping, another 6000 ms, two intervals, turn nothing.
		idleFor(6000);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(view.getString(R.string.actionbar_back), view.getSupportActionBar().getTitle());

		// the alarm's reply comes after its page was left two pages behind (and detached)
		LiveScreen.page(pager).findViewById(R.id.single_alert).performClick();
		// Jumps without animation, leaving the alarm's page behind as it waits for the reply.
		pager.setCurrentItem(2, false);
		toast(view, R.string.alarm_on);
	}

	/**
	 * DVR channel forms: SetPTZ.cgi with CH and CMD, presets, GetIPCamGPIO/SetIPCamGPIO and
	 * SetIPCamRecord.cgi; auto play warns with one channel.
	 */
	@Test
	public void dvrChannelSendsItsPtzPresetAlarmAndRecordForms() throws Exception {
		Nvr nvr = mStandIns.nvr("Hall", 1, "admin", "1234");
		SingleIPCamView view = LiveScreen.nvr(nvr);
		View page = LiveScreen.page((ViewPager) view.findViewById(R.id.single_viewpager_fragment));
		// The DVR's PTZ button swaps the DVR buttons for the PTZ buttons.
		view.findViewById(R.id.dvr_btn_ptz).performClick();
		idle();
		assertTrue(view.getSupportFragmentManager().findFragmentByTag("ptzButtons").isVisible());
		assertFalse(view.getSupportFragmentManager().findFragmentByTag("dvrButtons").isVisible());

		// A top-to-bottom swipe is sent as "CMD=UP" with speed 3.
		LiveScreen.swipe(page.findViewById(R.id.ipcam_single_image), 150, 20, 150, 260);
		sent(nvr::ptzCommands, 1);
		view.findViewById(R.id.single_ptz_zoom_out).performClick();
		sent(nvr::ptzCommands, 2);
		view.findViewById(R.id.single_ptz_home).performClick();
		sent(nvr::ptzCommands, 3);
		// Preset index 0 is sent as POINTER=1, and saving index 4 as POINTER=5; HOME carries no
		// speed.
		preset(view, R.id.menu_load, 0);
		sent(nvr::ptzCommands, 4);
		preset(view, R.id.menu_save, 4);
		sent(nvr::ptzCommands, 5);
		assertEquals(List.of("CH=0&SPEED=3&CMD=UP", "CH=0&SPEED=3&CMD=ZOOMOUT", "CH=0&CMD=HOME",
				"CH=0&CMD=GOPRESET&POINTER=1", "CH=0&CMD=SETPRESET&POINTER=5"), nvr.ptzCommands());
		// Back restores the DVR buttons.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(view.getSupportFragmentManager().findFragmentByTag("dvrButtons").isVisible());

		page.findViewById(R.id.single_alert).performClick();
		toast(view, R.string.alarm_on);
		// The alarm and record forms both target channel 0, the NVR's only channel.
		assertEquals(1, nvr.alarm(0));
		page.findViewById(R.id.single_record).performClick();
		toast(view, R.string.live_record_success);
		assertEquals(List.of(0), nvr.recordRequests());

		shadowOf(view).clickMenuItem(R.id.menu_slide);
		// With a single channel, auto play only shows a warning.
		assertEquals(view.getString(R.string.warning_mesg_AutoPlay_DVR),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** A video server channel's camera sends its channel with every PTZ and preset command. */
	@Test
	public void videoServerChannelSendsItsPtzAndPresetForms() throws Exception {
		IPCamera server = mStandIns.camera("Lobby", "admin", "pw").videoServer(4);
		// The site is marked as a video server channel 2, so every command carries CH=2.
		NodeSite channel = LiveScreen.site(server);
		channel.setVideoServer(1);
		channel.setVideoServerCH(2);
		SingleIPCamView view = LiveScreen.camera(0, channel);
		view.findViewById(R.id.btn_ptz).performClick();
		idle();
		view.findViewById(R.id.single_ptz_zoom_in).performClick();
		sent(server::ptzCommands, 1);
		// Preset index 6 is POINTER=7, in the DVR form, while zoom keeps the camera form with CH
		// appended.
		preset(view, R.id.menu_load, 6);
		sent(server::ptzCommands, 2);
		preset(view, R.id.menu_save, 6);
		sent(server::ptzCommands, 3);
		assertEquals(List.of("Dir=ZoomIn&CH=2", "CH=2&CMD=GOPRESET&POINTER=7", "CH=2&CMD=SETPRESET&POINTER=7"),
				server.ptzCommands());
	}

	/**
	 * One camera: auto play only warns. A snapshot taken before any live frame arrived (the camera
	 * sends no frame yet) shows the error when saved and writes nothing.
	 */
	@Test
	public void oneCameraWithoutFrameWarnsOnAutoPlayAndCannotSaveASnapshot() throws Exception {
		IPCamera camera = mStandIns.camera("Porch", "admin", "pw");
		// The default folder exists, so only the missing frame can make the save fail.
		new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT).mkdirs();
		SingleIPCamView view = LiveScreen.camera(0, camera);
		shadowOf(view).clickMenuItem(R.id.menu_slide);
		ShadowAlertDialog warning = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(view.getString(R.string.title_warning), warning.getTitle());
		assertEquals(view.getString(R.string.warning_mesg_AutoPlay_IPCam), warning.getMessage());

		Dialog dialog = snapshotDialog(LiveScreen.page((ViewPager) view.findViewById(R.id.single_viewpager_fragment)));
		dialog.findViewById(R.id.snapshot_dialog_save).performClick();
		// The error toast joins the two strings with ", ". The dialog stays open and no file is
		// written.
		assertEquals(view.getString(R.string.snapshot_save_error) + ", " + view.getString(R.string.io_error),
				ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(new File(text(dialog, R.id.snapshot_dialog_path), text(dialog, R.id.snapshot_dialog_filename)).exists());
	}

	@Test
	public void cameraSnapshotSavesTheLastLiveFrame() throws Exception {
		IPCamera camera = mStandIns.camera("Yard", "admin", "pw");
		new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT).mkdirs();
		SingleIPCamView view = LiveScreen.camera(0, camera);
		// With videoHeld turned off, the camera sends frames, and the wait lasts until the live
		// view has one.
		camera.videoHeld = false;
		View page = LiveScreen.page((ViewPager) view.findViewById(R.id.single_viewpager_fragment));
		NodeLiveView live = (NodeLiveView) page.findViewById(R.id.ipcam_single_image);
		Phone.waitFor(() -> live.getImage() != null, 20000);

		Dialog dialog = snapshotDialog(page);
		dialog.findViewById(R.id.snapshot_dialog_save).performClick();
		File saved = new File(text(dialog, R.id.snapshot_dialog_path), text(dialog, R.id.snapshot_dialog_filename));
		// The saved width equals the live frame's width, so the file comes from the last live
		// frame.
		assertEquals(live.getImage().getWidth(), ImageIO.read(saved).getWidth());
		assertFalse(dialog.isShowing());
	}

	/** Taps the page's snapshot button; the dialog loads its picture once it has the focus. */
	private static Dialog snapshotDialog(View page) {
		page.findViewById(R.id.single_snapshot).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.onWindowFocusChanged(true);
		// Waits until the save button has its listener; a tap before that would do nothing.
		Phone.waitFor(() -> shadowOf((View) dialog.findViewById(R.id.snapshot_dialog_save)).getOnClickListener() != null, 10000);
		return dialog;
	}

	/** PTZ menu "load preset" or "save preset", then point `index` + 1. */
	private static void preset(SingleIPCamView view, int item, int index) {
		shadowOf(view).clickMenuItem(item);
		// The preset list item is tapped with the same value as position and id.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
	}

	/** Waits until the device has n PTZ commands (the service runs one command at a time). */
	private static void sent(Callable<List<String>> commands, int n) {
		Phone.waitFor(() -> commands.call().size() == n, 10000);
	}

	private static void toast(SingleIPCamView view, int text) {
		Phone.waitFor(() -> view.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs all main looper tasks that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		// Advances the main looper clock by ms, running the delayed tasks that fall due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
