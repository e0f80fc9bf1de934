/*
 * Exercises the DVR playback screens against a test NVR from StandIns, checking them through the
 * HTTP commands the NVR receives. Event search lists one channel's events grouped by day, and time
 * search starts a player whose rate, seek, replay, snapshot, gestures, timeout and orientation
 * handling are tested. Navigation runs through the real activities, each built from the intent its
 * predecessor queued (see next). Waits use until, which turns the main looper without moving its
 * clock, or Phone.waitFor. Every time stamp is handled as UTC epoch seconds of the wall-clock
 * reading (see wall), and the stream manager singleton is stopped after each test.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import static android.os.Looper.getMainLooper;
import static com.sysavia.channel_vision_nvr_2.Phone.fingers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.LiveView.TransformableContent;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.QuadDvrView.QuadDvrView;
import com.sysavia.channel_vision_nvr_2.SingleDvrView.DvrSnapshotDialog;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;
import com.sysavia.channel_vision_nvr_2.utils.ContentTransformUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.devices.Nvr;
import stubs.devices.StandIns;

/**
 * Event search, and time search with its playback, from the single view's DVR bar against the
 * NVR stand-in, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DvrSearchTest {
	/**
	 * Format of the player's time labels and of the time shown in event rows.
	 */
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
	private StandIns mStandIns;
	private Nvr mNvr;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
		// One channel by default, so openChannel goes from the device list straight to the single
		// view.
		mNvr = mStandIns.nvr("Shop NVR", 1, "admin", "1234");
	}

	@After
	public void tearDown() {
		// The stream manager is a shared singleton; stopping it here keeps one test's stream from
		// running into the next.
		HuntStreamManager.getInstance().stop();
		mStandIns.close();
	}

	@Test
	public void eventSearchListsTheChannelsEventsByDayAndPlaysThePickedOne() throws Exception {
		// Four channels, so openChannel passes through the quad view and taps tile 1.
		mNvr = mStandIns.nvr("Shop NVR", 4, "admin", "1234");
		ActivityController<SingleIPCamView> single = openChannel(1);
		assertTrue(single.get().findViewById(R.id.dvr_btn_event_search).isShown());
		single.get().findViewById(R.id.dvr_btn_event_search).performClick();
		ActivityController<LogBrowserDvrSetting> search = next(single, LogBrowserDvrSetting.class);
		final ListView list = (ListView) search.get().findViewById(R.id.log_browser_dvr_list);
		Phone.waitFor(() -> list.getAdapter() != null, 20000);

		List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
		String day = null;
		long[] motion = null;
		// Builds the rows the list should show from the NVR's own log. Each event is {time in
		// seconds, length, type, channel}, as eventLogIsReadInBothRecordSizes checks. Only channel
		// 2's events are kept, and a date header row is added whenever the day changes, so events
		// on two days give the first date, its rows, then the second date and its rows.
		for (long[] e : mNvr.events()) {
			if (e[3] != 2)
				continue;
			String date = wall(e[0]).toLocalDate().toString();
			if (!date.equals(day))
				expected.add(day = date);
			expected.add(wall(e[0]).format(CLOCK) + " " + (e[2] == Nvr.MOTION ? "Motion" : "Start Rec") + " Camera 2");
			if (e[2] == Nvr.MOTION)
				motion = e;
		}
		int picked = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Date header rows have no log_time view and show only their directory_name text.
			shown.add(row.findViewById(R.id.log_time) == null ? text(row, R.id.directory_name)
					: text(row, R.id.log_time) + " " + text(row, R.id.log_type) + " " + text(row, R.id.log_ext));
			if (shown.get(i).contains("Motion"))
				picked = i;
		}
		assertEquals(expected, shown);

		list.performItemClick(null, picked, 0);
		ActivityController<DvrPlaybackView> player = next(search, DvrPlaybackView.class);
		assertEquals(event(wall(motion[0])), lastEvent());
		// Only the second position of the sixteen-character channel mask is on, so tile 1 plays a
		// single channel.
		assertTrue(mNvr.requests("/SetTimePlay.cgi").toString().contains("CH_ENABLE=0100000000000000&"));
		final SeekBar seek = (SeekBar) player.get().findViewById(R.id.Dvr_log_browser_seek);
		// For an event, the seek bar spans the event's recorded length in seconds, and the end
		// label shows the start plus that length.
		assertEquals(motion[1], seek.getMax());
		assertEquals(wall(motion[0] + motion[1]).format(CLOCK), text(player.get(), R.id.Dvr_video_duration_time));
		until(() -> seek.getProgress() >= 2);
		assertNotNull(picture(player.get()));
	}

	@Test
	public void timeSearchPlaysTheRecordingWithItsControls() throws Exception {
		ActivityController<SingleIPCamView> single = openChannel(0);
		single.get().findViewById(R.id.dvr_btn_time_search).performClick();
		ActivityController<DvrPlaybackSetting> search = next(single, DvrPlaybackSetting.class);
		// Whole minutes only, because the pickers set just the hour and minute.
		LocalDateTime start = LocalDateTime.now().minusHours(1).withSecond(0).withNano(0);
		pick(search.get(), start);
		assertEquals(start.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), text(search.get(), R.id.dvr_playback_search_starttime));
		((Spinner) search.get().findViewById(R.id.dvr_playback_time)).setSelection(1);
		shadowOf(getMainLooper()).idle();
		search.get().findViewById(R.id.dvr_playback_play).performClick();
		ActivityController<DvrPlaybackView> player = next(search, DvrPlaybackView.class);
		final DvrPlaybackView view = player.get();
		final SeekBar seek = (SeekBar) view.findViewById(R.id.Dvr_log_browser_seek);

		assertEquals(event(start), lastEvent());
		assertEquals(120, seek.getMax());
		until(() -> seek.getProgress() >= 2);
		assertNotNull(picture(view));
		// the picture starts fitted to its view, and a double tap zooms it
		View image = ((ViewGroup) view.findViewById(R.id.dvr_single_playback_image)).getChildAt(0);
		// Fitted means the picture's region is exactly as wide as the view.
		assertEquals(image.getWidth(), region(image).width(), 0);
		doubleTap(image);
		assertTrue(region(image).width() > image.getWidth());
		// two fingers that pinch in while moving left keep the picture's point under them
		RectF before = region(image), during = pinch(image, 160, 100, 260, 180);
		// The content point under the fingers' starting centre, 160, must end under their final
		// centre, 100: new left = 100 - (160 - before.left) * during.width / before.width. For
		// example, before.left -200 with the width halving gives 100 - 360 * 0.5 = -80, which must
		// hold within 2 px.
		assertEquals(100 - (160 - before.left) * during.width() / before.width(), during.left, 2);
		// Started here so that later waits can inspect the frames delivered after each step.
		final List<Integer> times = frameTimes();

		clickFor(view, R.id.Dvr_player_play_pause_button, "PAUSE");
		clickFor(view, R.id.Dvr_player_play_pause_button, "PLAYBACK");
		clickFor(view, R.id.Dvr_player_play_forward_button, "FF2");
		assertEquals("2x", text(view, R.id.Dvr_show_rate));
		view.findViewById(R.id.Dvr_player_PlayBackAudio_button_lands).performClick();
		assertTrue(HuntStreamManager.getInstance().isAudioOn());

		// drag the seek bar to its middle: a new session plays from there, recorded frames only
		int timePlays = mNvr.requests("/SetTimePlay.cgi").size();
		// Seeking by touch, not setProgress, so the player sees a real user drag.
		drag(seek, 0.5f);
		final int to = seek.getProgress();
		// More than 30 of the 120 s shows the drag landed near the middle rather than at the
		// start.
		assertTrue(to > 30);
		until(() -> mNvr.requests("/SetTimePlay.cgi").size() > timePlays);
		// The new session's EVENT is the start plus the seek bar's new position in seconds.
		assertEquals(event(start.plusSeconds(to)), lastEvent());
		// Audio was switched on earlier, so the new session asks for it as well.
		assertTrue(mNvr.requests("/SetTimePlay.cgi").get(timePlays).endsWith("AUDIO_ENABLE=1"));
		times.clear();
		until(() -> seek.getProgress() >= to + 2);
		// The frames after the seek must include the one stamped exactly start+to, and none may be
		// 600 s or more past the start.
		assertTrue(times.toString(), times.contains((int) wall(start) + to) && times.stream().allMatch(t -> t < wall(start) + 600));

		// replay: from the start again at 1x
		view.findViewById(R.id.Dvr_player_replay_button).performClick();
		// Replay opens another session, the second since timePlays was counted.
		until(() -> mNvr.requests("/SetTimePlay.cgi").size() > timePlays + 1);
		assertEquals(event(start), lastEvent());
		assertEquals("1x", text(view, R.id.Dvr_show_rate));
		times.clear();
		// Waits for early progress (2 to 9 s) and for the frame one second after the start, which
		// shows playback restarted instead of continuing from the seek point.
		until(() -> seek.getProgress() >= 2 && seek.getProgress() < 10 && times.contains((int) wall(start) + 1));
		assertTrue(times.toString(), times.stream().allMatch(t -> t < wall(start) + 600));

		view.findViewById(R.id.dvr_playback_snapshot).performClick();
		Dialog snapshot = ShadowDialog.getLatestDialog();
		assertTrue(snapshot instanceof DvrSnapshotDialog);
		snapshot.onWindowFocusChanged(true);
		final ImageView shot = (ImageView) snapshot.findViewById(R.id.snapshot_dialog_snapshot);
		// Waits for both the dialog's image and the player's stored snapshot.
		until(() -> shot.getDrawable() != null && DvrPlaybackView.getPlaybackSnapshot() != null);
		snapshot.dismiss();

		// Back stops the recorder's playback
		view.onBackPressed();
		// Pauses the activity as leaving it would; the test then expects a STOP play state to
		// reach the NVR.
		player.pause();
		until(() -> mNvr.requests("/SetPlayCmd.cgi").toString().contains("PLAYSTATE=STOP"));
	}

	@Test
	public void eventLogIsReadInBothRecordSizes() throws Exception {
		DvrController dvr = new DvrController(Phone.site("Shop NVR", mNvr.port(), "admin", "1234", 0));
		// Reads the same log with both of the NVR's record layouts; with eventN1 false, every
		// length reads as 0.
		for (boolean n1 : new boolean[] { true, false }) {
			mNvr.eventN1 = n1;
			List<DvrEventLog> logs = dvr.getDvrEventLog();
			List<long[]> events = mNvr.events();
			assertEquals(events.size(), logs.size());
			for (int i = 0; i < logs.size(); i++) {
				long[] e = events.get(i);
				DvrEventLog log = logs.get(i);
				assertEquals(e[0], (long) log.getTimeInSeconds());
				assertEquals(n1 ? e[1] : 0, (long) log.getEventTimeLength());
				assertEquals(e[2] == Nvr.MOTION ? DvrEventLog.DvrEventType.MOTION : e[2] == Nvr.POWER_ON
						? DvrEventLog.DvrEventType.POWER_UP : DvrEventLog.DvrEventType.START_REC, log.getType());
				assertEquals(e[3], log.getChannel());
			}
		}
	}

	@Test
	public void startTimeIsTheChosenWallClockWithAZeroBasedMonthSummerOrWinter() {
		TimeZone zone = TimeZone.getDefault();
		// New York keeps summer time, so the cases span both offsets, and the sent string must
		// still be the chosen wall-clock reading.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Intent intent = new Intent(Phone.app(), DvrPlaybackSetting.class).putExtra("logEventChannel", 0);
			ActivityController<DvrPlaybackSetting> search = Robolectric.buildActivity(DvrPlaybackSetting.class, intent).setup();
			String[] chosen = { "2025-01-15T10:30", "2025-07-04T23:45", "2025-12-31T23:59" };
			// Traced through event's layout, 2025-01-15T10:30 gives year 25, month 01-1=00, day 15
			// and 10:30:00, so "250015103000", and December becomes month 11. The seek target 120
			// s after 2025-12-31 23:59 is 2026-01-01 00:01:00, which gives "260001000100".
			String[] sent = { "250015103000", "250604234500", "251131235900" };
			for (int i = 0; i < chosen.length; i++) {
				pick(search.get(), LocalDateTime.parse(chosen[i]));
				search.get().findViewById(R.id.dvr_playback_play).performClick();
				assertEquals(sent[i], Phone.app().getDvrPlaybackTimeString());
			}
			Intent play = shadowOf(search.get()).getNextStartedActivity();
			// The time search starts the player with PlayBackType 0, as playFrom does.
			assertEquals(0, play.getIntExtra("PlayBackType", -1));
			// the seek target two minutes on, over the turn of the year
			assertEquals("260001000100", Phone.app().getDvrPlaybackTimeStringStart_formatPlayBack(120));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void rateStepsByTwoUpToEightTimesEachWayThenLimited() {
		// Half an hour back, so there is recording to play.
		ActivityController<DvrPlaybackView> player = playFrom(LocalDateTime.now().minusMinutes(30));
		DvrPlaybackView view = player.get();
		final SeekBar seek = (SeekBar) view.findViewById(R.id.Dvr_log_browser_seek);
		until(() -> seek.getProgress() >= 1);
		// Each forward press doubles the rate up to 8x. Rewind first halves it back through 1x
		// (PLAYBACK), then doubles it backwards to -8x.
		String[] up = { "FF2", "FF4", "FF8" }, down = { "FF4", "FF2", "PLAYBACK", "RF2", "RF4", "RF8" };
		for (String state : up)
			clickFor(view, R.id.Dvr_player_play_forward_button, state);
		assertEquals("8x", text(view, R.id.Dvr_show_rate));
		limited(view, R.id.Dvr_player_play_forward_button);
		for (String state : down)
			clickFor(view, R.id.Dvr_player_play_rewind_button, state);
		assertEquals("-8x", text(view, R.id.Dvr_show_rate));
		limited(view, R.id.Dvr_player_play_rewind_button);
		clickFor(view, R.id.Dvr_player_play_pause_button, "PAUSE");
		// Resuming from pause restores the rate in force before the pause, here -8x.
		clickFor(view, R.id.Dvr_player_play_pause_button, "RF8");
	}

	@Test
	public void noFrameInFiveSecondsTimesOutButNotAfterLeaving() {
		// An hour ahead, so no recorded frame ever arrives.
		ActivityController<DvrPlaybackView> player = playFrom(LocalDateTime.now().plusHours(1));
		// Moves the main looper's clock exactly 5 s, which runs the player's no-frame timer.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(1, timeouts());
		AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(player.get().isFinishing());
		player.pause().destroy();

		// This player is left before its 5 s pass. timeouts counts every dialog shown during the
		// test, so a count still at 1 after 6 s means this player raised none.
		player = playFrom(LocalDateTime.now().plusHours(1));
		player.get().onBackPressed();
		player.pause().destroy();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(1, timeouts());
	}

	/** An event from the event search keeps its recorded length, here 3 s, over a pause and resume. */
	@Test
	public void anEventKeepsItsRecordedLengthOverPauseAndResume() {
		addNvr();
		LocalDateTime start = LocalDateTime.now().minusMinutes(30);
		IPCamApplication app = Phone.app();
		app.setDvrSelected(0);
		app.setChannelSelected(0);
		app.setDvrPlaybackTime((int) wall(start));
		// A 3 s event length, as the event search would pass it.
		app.setDvrPlaybackEndTime(3);
		ActivityController<DvrPlaybackView> player = Robolectric.buildActivity(DvrPlaybackView.class,
				new Intent(app, DvrPlaybackView.class).putExtra("PlayBackType", 1)).setup();
		final SeekBar seek = (SeekBar) player.get().findViewById(R.id.Dvr_log_browser_seek);
		assertEquals(3, seek.getMax());
		until(() -> seek.getProgress() >= 1);
		player.pause().resume();
		// After the resume, the end label still reads the start plus the event's 3 s.
		assertEquals(start.plusSeconds(3).format(CLOCK), text(player.get(), R.id.Dvr_video_duration_time));
		final List<Integer> times = frameTimes();
		final int sent = mNvr.requests("/SetPlayCmd.cgi").size();
		// Only commands sent after the resume count; no button is pressed, so the player must send
		// the pause itself once the event has played.
		until(() -> mNvr.requests("/SetPlayCmd.cgi").stream().skip(sent).anyMatch(r -> r.contains("PLAYSTATE=PAUSE&")));
		// Allows 5 s of slack beyond the event's 3 s.
		assertTrue(times.toString(), times.stream().allMatch(t -> t < wall(start) + 8));
	}

	private static long timeouts() {
		// Counts every AlertDialog shown so far in the test with the retry message, whether or not
		// it was dismissed since.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "Please try again".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count();
	}

	@Test
	public void landscapeTapBringsTheControlsBackAndPortraitShowsThemAll() {
		ActivityController<DvrPlaybackView> player = playFrom(LocalDateTime.now().minusMinutes(30));
		DvrPlaybackView view = player.get();
		View bar = view.findViewById(R.id.Dvr_bottom_layout);
		until(() -> picture(view) != null);
		// Landscape hides both the bottom bar and the action bar until the picture is tapped.
		rotate(player, "+land");
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(view.getSupportActionBar().isShowing());
		View picture = ((ViewGroup) view.findViewById(R.id.dvr_single_playback_image)).getChildAt(0);
		tap(picture);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(view.getSupportActionBar().isShowing());
		tap(picture);
		assertEquals(View.GONE, bar.getVisibility());
		rotate(player, "+port");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertTrue(view.getSupportActionBar().isShowing());
	}

	/**
	 * Main menu -> DVR/NVR -> the NVR's row (-> with more than one channel, the quad view's tile):
	 * the single view in DVR mode.
	 */
	private ActivityController<SingleIPCamView> openChannel(int tile) {
		addNvr();
		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup();
		menu.get().findViewById(R.id.button_enter_dvrnvr).performClick();
		ActivityController<ListIPCamView> list = next(menu, ListIPCamView.class);
		((ListView) list.get().findViewById(R.id.ipcam_list_view)).performItemClick(null, 0, 0);
		// With one channel, the list opens the single view directly. Otherwise the quad view comes
		// first, and the tile is chosen by its order in the view tree.
		if (mNvr.channels == 1)
			return next(list, SingleIPCamView.class);
		ActivityController<QuadDvrView> quad = next(list, QuadDvrView.class);
		List<View> tiles = new ArrayList<>();
		tiles(quad.get().getWindow().getDecorView(), tiles);
		tiles.get(tile).performClick();
		// Runs whatever the tile's click posted before the started activity is read.
		shadowOf(getMainLooper()).idle();
		return next(quad, SingleIPCamView.class);
	}

	/**
	 * Depth-first with parents before children, so tiles are collected in layout order.
	 */
	private static void tiles(View v, List<View> found) {
		if (v.getId() == R.id.quad_tile)
			found.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			tiles(((ViewGroup) v).getChildAt(i), found);
	}

	private void addNvr() {
		Phone.app().getIPCamPool().addDvr(Phone.site("Shop NVR", mNvr.port(), "admin", "1234", 0));
		// The site is saved to the pool, then the app restarts and its fresh pool is polled for up
		// to 20 s until the NVR reports online.
		final IPCamPool pool = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> pool.getDvr(0).getState().isOnline(), 20000);
	}

	/** The player as the time search starts it for channel 1 and a minute from start on. */
	private ActivityController<DvrPlaybackView> playFrom(LocalDateTime start) {
		// Adds the NVR only when the pool holds no DVR yet, so a test may call playFrom twice.
		if (Phone.app().getIPCamPool().getDvrSize() == 0)
			addNvr();
		IPCamApplication app = Phone.app();
		app.setDvrSelected(0);
		app.setChannelSelected(0);
		app.setDvrPlaybackTime((int) wall(start));
		Intent intent = new Intent(app, DvrPlaybackView.class).putExtra("PlayBackType", 0).putExtra("setPlaybackTime", 0);
		return Robolectric.buildActivity(DvrPlaybackView.class, intent).setup();
	}

	/** The activity that from started, as the phone starts it: from pauses first. */
	private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		// Robolectric records started activities instead of launching them; each call consumes the
		// next recorded intent.
		Intent intent = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The predecessor pauses before the new activity is built, in the order a device uses.
		from.pause();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Taps the start time and answers the date picker and then the time picker. */
	private static void pick(DvrPlaybackSetting search, LocalDateTime t) {
		search.findViewById(R.id.dvr_playback_search_starttime).performClick();
		shadowOf(getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) search.getSupportFragmentManager().findFragmentByTag("datepicker");
		// The date picker counts months from 0, so March is 2.
		date.onDayOfMonthSelected(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
		date.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
		shadowOf(getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) search.getSupportFragmentManager().findFragmentByTag("time picker");
		// The time picker's dial is found by class in the dialog's view tree.
		RadialPickerLayout picker = find(time.getDialog().getWindow().getDecorView(), RadialPickerLayout.class);
		picker.setTime(t.getHour(), t.getMinute());
		time.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first view of the class, or null when there is none.
	 */
	private static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks a player button and waits for the play command it sends. */
	private void clickFor(Activity player, int button, String state) {
		// Counted before the click, so the check reads the first command this click sent.
		final int sent = mNvr.requests("/SetPlayCmd.cgi").size();
		player.findViewById(button).performClick();
		until(() -> mNvr.requests("/SetPlayCmd.cgi").size() > sent);
		// The trailing & makes the whole state value match, so for example "FF2" cannot pass for
		// "FF".
		assertTrue(mNvr.requests("/SetPlayCmd.cgi").get(sent).contains("PLAYSTATE=" + state + "&"));
	}

	private void limited(Activity player, int button) {
		int sent = mNvr.requests("/SetPlayCmd.cgi").size();
		player.findViewById(button).performClick();
		assertEquals("Limited", ShadowToast.getTextOfLatestToast());
		// Checked as soon as the click returns: at the limit, a toast appears and no command has
		// been added.
		assertEquals(sent, mNvr.requests("/SetPlayCmd.cgi").size());
	}

	/** A finger pressed on the seek bar, moved to the given share of its width and lifted. */
	private static void drag(SeekBar seek, float share) {
		long t = SystemClock.uptimeMillis();
		// to is measured in pixels along the track; a 1000 px bar with 20 px padding on each side
		// and share 0.5 gives 20 + 0.5 * 960 = 500.
		float y = seek.getHeight() / 2f, to = seek.getPaddingLeft() + share * (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight());
		// The press starts at the left end of the track, at progress 0.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getPaddingLeft(), y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** A single tap, confirmed once the double-tap time has passed. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Moving the looper clock 500 ms on lets the delayed single-tap confirmation run.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static void doubleTap(View v) {
		long t = SystemClock.uptimeMillis();
		// Two presses 100 ms apart, each 30 ms long, both carrying the first press as the
		// gesture's start time.
		for (long down : new long[] { t, t + 100 }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, down + 30, MotionEvent.ACTION_UP, 10, 10, 0));
		}
	}

	/**
	 * Two fingers, span apart around x, pinch to toSpan while they move to around to; the picture's
	 * region before they lift.
	 */
	private static RectF pinch(View v, float x, float to, float span, float toSpan) {
		long t = SystemClock.uptimeMillis() + 1000;
		// Pointer index 1 placed in the action's pointer-index bits marks the second finger going
		// down and up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		v.dispatchTouchEvent(fingers(t, 0, MotionEvent.ACTION_DOWN, 1, x - span / 2, x + span / 2, 10));
		v.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, x - span / 2, x + span / 2, 10));
		for (int i = 0; i <= 3; i++) {
			// Over four steps the centre moves evenly from x to to while the span goes from
			// span-20 to toSpan. With the test's 160, 100, 260 and 180, the fingers go from 40 and
			// 280 to 10 and 190.
			float at = x + (to - x) * i / 3, half = (span - 20 + (toSpan - span + 20) * i / 3) / 2;
			v.dispatchTouchEvent(fingers(t, 20 + 10 * i, MotionEvent.ACTION_MOVE, 2, at - half, at + half, 10));
		}
		// Read while both fingers are still down.
		RectF region = region(v);
		v.dispatchTouchEvent(fingers(t, 70, MotionEvent.ACTION_POINTER_UP | second, 2, to - toSpan / 2, to + toSpan / 2, 10));
		v.dispatchTouchEvent(fingers(t, 80, MotionEvent.ACTION_UP, 1, to - toSpan / 2, to + toSpan / 2, 10));
		return region;
	}

	/** The region the shown picture takes on screen. */
	private static RectF region(View image) {
		RectF region = new RectF();
		ContentTransformUtils.getTransformedRegion((TransformableContent) image, region);
		return region;
	}

	private static void rotate(ActivityController<?> activity, String orientation) {
		RuntimeEnvironment.setQualifiers(orientation);
		// Changes the resource qualifiers, passes the activity the matching configuration, then
		// lets 100 ms of posted work run.
		activity.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static Bitmap picture(Activity player) {
		ImageView image = (ImageView) ((ViewGroup) player.findViewById(R.id.dvr_single_playback_image)).getChildAt(0);
		// Null while the image view has no drawable yet.
		return image.getDrawable() == null ? null : ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private String lastEvent() {
		List<String> plays = mNvr.requests("/SetTimePlay.cgi");
		String last = plays.get(plays.size() - 1);
		// Captures the digits after EVENT=. A request without EVENT comes back whole and so fails
		// any comparison with event().
		return last.replaceAll(".*EVENT=(\\d+).*", "$1");
	}

	/** SetTimePlay's EVENT: yyMMddHHmmss of the wall clock with the month counted from 00. */
	private static String event(LocalDateTime t) {
		// For example, 2025-07-04 23:45:00 gives "250604234500".
		return String.format("%02d%02d%02d%02d%02d%02d", t.getYear() % 100, t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(),
				t.getMinute(), t.getSecond());
	}

	private static long wall(LocalDateTime t) {
		// Reads the date-time as if it were UTC, so the seconds carry the wall clock's own numbers
		// with no zone offset; wall(long) reverses this.
		return t.toEpochSecond(ZoneOffset.UTC);
	}

	private static LocalDateTime wall(long seconds) {
		return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The time stamps of the frames the stream manager hands on from now. */
	private static List<Integer> frameTimes() {
		// Copy-on-write, so the test can read and clear the list while the listener appends to it.
		List<Integer> times = new CopyOnWriteArrayList<>();
		HuntStreamManager.getInstance().addListener(new HuntVideoStreamCallback() {
			public void onHuntVideoImage(int ch, int timestamp, Bitmap bitmap) {
				times.add(timestamp);
			}
			public void setChannel(int ch) {
			}
			public void showMessage(String msg) {
			}
		});
		return times;
	}

	/**
	 * Turns the main thread's queue without moving its clock (the player's 5 s timeout must not
	 * count this machine's load) until the condition holds.
	 */
	private static void until(Callable<Boolean> condition) {
		// The 30 s limit is in real time; each round sleeps 20 ms so that background threads can
		// progress.
		long end = System.currentTimeMillis() + 30000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
				shadowOf(getMainLooper()).idle();
			}
		} catch (Exception e) {
			// Exceptions from the condition or the sleep become test failures; the timeout's own
			// AssertionError is an Error, so it passes through uncaught.
			throw new AssertionError(e);
		}
	}
}
