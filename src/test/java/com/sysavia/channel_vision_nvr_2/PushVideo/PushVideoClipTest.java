package com.sysavia.channel_vision_nvr_2.PushVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.LogBrowser.LogBrowser;
import com.sysavia.channel_vision_nvr_2.LogBrowser.SdCardTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import stubs.devices.IPCamera;
import stubs.devices.StandIns;

/** A clip on a camera's SD card, picked in the browser and played by the clip player. */
@RunWith(RobolectricTestRunner.class)
public class PushVideoClipTest {
	private StandIns mStandIns;
	private IPCamera mCamera;
	private ActivityController<PushVideoActivity> mPlayer;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
		mCamera = mStandIns.camera("Front door", "admin", "secret");
		IPCamPool pool = Phone.app().getIPCamPool();
		// The site must be in the pool before the restart, because only the restarted pool is used
		// afterwards.
		pool.addIPCam(Phone.site("Front door", mCamera.port(), "admin", "secret", 1));
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> started.getIPCam(0).getSnapshot() != null, 20000);
	}

	@After
	public void tearDown() {
		if (mPlayer != null)
			mPlayer.pause().stop().destroy();
		mStandIns.close();
	}

	@Test
	public void aClipPlaysPausesSeeksAndReplaysToItsEnd() {
		LogBrowser browser = Robolectric.buildActivity(LogBrowser.class, SdCardTab.open()).setup().visible().get();
		final ListView rows = (ListView) browser.findViewById(R.id.log_dialog_list);
		// The first row has text only once the list of days has arrived.
		Phone.waitFor(() -> text(rows, 0, R.id.log_content) != null, 10000);
		// The dashes are stripped so the day matches the key that sdEntries and the videoTime
		// extra use.
		String day = text(rows, 0, R.id.log_content).replace("-", "");
		rows.performItemClick(rows, 0, 0);
		final List<String> entries = mCamera.sdEntries(day);
		// Tapping a day replaces the rows with that day's entries, so this waits until the row
		// count equals the camera's entry count.
		Phone.waitFor(() -> rows.getCount() == entries.size() && text(rows, 0, R.id.log_ext) != null, 10000);
		// Scans for the first row whose extension text is the AVI string; the day must hold at
		// least one AVI entry.
		int avi = 0;
		while (!Phone.app().getString(R.string.log_ext_avi).equals(text(rows, avi, R.id.log_ext)))
			avi++;
		// The rows list the entries in reverse order: with 5 entries, row 0 is entries[4] and row
		// 2 is entries[2].
		String entry = entries.get(entries.size() - 1 - avi);
		// The last path segment starts with the time as six digits, HHMMSS.
		String hms = entry.substring(entry.lastIndexOf('/') + 1);
		rows.performItemClick(rows, avi, 0);
		Intent clip = shadowOf(browser).getNextStartedActivity();
		assertEquals(PushVideoActivity.class.getName(), clip.getComponent().getClassName());
		assertTrue(clip.getStringExtra("uri").endsWith(":" + mCamera.port() + "/" + entry));
		// For example, an hms starting "123456" must give the day, a space, then "12:34:56".
		assertEquals(day + " " + hms.substring(0, 2) + ":" + hms.substring(2, 4) + ":" + hms.substring(4, 6),
				clip.getStringExtra("videoTime"));

		// Assigned to the field so that find, showsPlay and tearDown can reach the player.
		mPlayer = Robolectric.buildActivity(PushVideoActivity.class, clip).setup().visible();
		// The decoded frames are drawn into the first child of the playback image container.
		final ImageView view = (ImageView) ((ViewGroup) find(R.id.ipcam_single_playback_image)).getChildAt(0);
		final TextView progress = (TextView) find(R.id.video_progress);
		final SeekBar seek = (SeekBar) find(R.id.log_browser_seek);
		Phone.waitFor(() -> frame(view) != null, 20000);
		assertTrue(mCamera.requests().contains("/" + entry));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "test.avi").exists());
		// A non-zero pixel shows the frame holds decoded picture data, not an empty bitmap.
		assertNotEquals(0, frame(view).getPixel(40, 240));
		// A duration of 00:03 with progress already at 00:01 shows the clip is playing.
		Phone.waitFor(() -> "00:03".equals(((TextView) find(R.id.video_duration)).getText().toString())
				&& "00:01".equals(progress.getText().toString()), 10000);

		find(R.id.player_play_pause_button).performClick();
		Phone.waitFor(() -> showsPlay(), 5000);
		final Bitmap paused = frame(view);
		// Waits at least 500 ms of uptime, so a running player would have replaced the frame by
		// then.
		long at = SystemClock.uptimeMillis();
		Phone.waitFor(() -> SystemClock.uptimeMillis() > at + 500, 5000);
		// Compared by identity: while paused, the view must still show the very same Bitmap
		// object.
		assertTrue(paused == frame(view));
		find(R.id.player_play_pause_button).performClick();
		// After resuming, the frame must change and the button must stop showing play.
		Phone.waitFor(() -> frame(view) != paused && !showsPlay(), 5000);

		Phone.waitFor(() -> "00:02".equals(progress.getText().toString()), 10000);
		seek.setProgress(0);
		// setProgress alone does not end a drag, so the listener is called directly, as it would
		// be when a finger lifts.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// Progress 0 or 1 means the seek went back to the start.
		Phone.waitFor(() -> seek.getProgress() <= 1 && frame(view) != null, 5000);
		// Playback then runs to the end: progress 3 matches the 00:03 duration and the button
		// shows play.
		Phone.waitFor(() -> showsPlay() && seek.getProgress() == 3, 10000);

		final long replayed = SystemClock.uptimeMillis();
		find(R.id.player_replay_button).performClick();
		Phone.waitFor(() -> !showsPlay(), 10000);
		Phone.waitFor(() -> showsPlay() && seek.getProgress() == 3, 10000);
		// At least 2500 ms must pass between replay and the end, so replay must play the clip
		// again rather than jump to its end.
		assertTrue(SystemClock.uptimeMillis() - replayed >= 2500);
	}

	/** The play/pause button shows "play": paused, completed or stopped. */
	private boolean showsPlay() {
		Drawable icon = ((ImageButton) find(R.id.player_play_pause_button)).getDrawable();
		// getCurrent resolves a state or level drawable to the image shown now; a missing drawable
		// counts as not showing play.
		return icon != null && shadowOf(icon.getCurrent()).getCreatedFromResId() == R.drawable.playback_up;
	}

	private android.view.View find(int id) {
		return mPlayer.get().findViewById(id);
	}

	private static Bitmap frame(ImageView view) {
		// Gives null while no drawable is set; otherwise the drawable must be a BitmapDrawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String text(ListView rows, int row, int id) {
		// Gives null past the last row, so callers can poll before the rows arrive.
		if (row >= rows.getCount())
			return null;
		// Builds a fresh row view from the adapter, so rows that are not laid out on screen can
		// still be read.
		TextView text = (TextView) rows.getAdapter().getView(row, null, rows).findViewById(id);
		return text == null ? null : text.getText().toString();
	}
}
