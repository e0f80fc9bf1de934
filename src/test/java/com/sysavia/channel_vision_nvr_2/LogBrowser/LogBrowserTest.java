/*
 * Tests a camera's SD card browser against a test camera. It covers the day list, a day's entries,
 * a single image, a scheduled-snapshot slideshow, the no-recording warning, a sequence overwritten
 * while browsing, and the row labels. Each test starts with the camera saved and the app restarted
 * until its snapshot arrives. Rows are read by building the adapter's view for each one. Any
 * exception that escapes a thread during a test is collected and fails that test in tearDown.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.devices.IPCamera;
import stubs.devices.StandIns;

/** The SD card browser of a camera, reached from the live view's "SD card" tab. */
@RunWith(RobolectricTestRunner.class)
public class LogBrowserTest {
	private StandIns mStandIns;
	private IPCamera mCamera;
	private ActivityController<LogBrowser> mBrowser;
	private ListView mRows;
	/**
	 * Filled by the default uncaught-exception handler set in setUp; copy-on-write because any
	 * thread may add to it.
	 */
	private final List<Throwable> mCrashes = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> mCrashes.add(e));
		mStandIns = new StandIns();
		mCamera = mStandIns.camera("Front door", "admin", "secret");
		IPCamPool pool = Phone.app().getIPCamPool();
		pool.addIPCam(Phone.site("Front door", mCamera.port(), "admin", "secret", 1));
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		// A non-null snapshot shows that the restarted app reached the camera.
		Phone.waitFor(() -> started.getIPCam(0).getSnapshot() != null, 20000);
	}

	@After
	public void tearDown() {
		mStandIns.close();
		// Compared by list equality, so any recorded crash fails the test and shows up in the
		// message.
		assertEquals(new ArrayList<Throwable>(), mCrashes);
	}

	@Test
	public void dateThenEntryThenImageAndBackClimbs() {
		openBrowser();
		String day = day(0);
		tap(0);
		List<String> entries = loadEntries(day);
		// Entries are listed last first, so row 0 shows the last entry, whose name begins with
		// HHmmss; for example, "170809C.mov" shows as "17:08:09".
		String last = name(entries.get(entries.size() - 1));
		assertEquals(last.substring(0, 2) + ":" + last.substring(2, 4) + ":" + last.substring(4, 6), text(0, R.id.log_time));
		int jpg = row(R.id.log_ext, R.string.log_ext_jpg);
		assertEquals(string(R.string.log_type_d), text(jpg, R.id.log_type));
		tap(jpg);
		Phone.waitFor(() -> frame() != null, 10000);
		assertEquals(640, frame().getWidth());
		// Because the rows are reversed, row jpg is entry size-1-jpg, and the camera must have
		// been asked for that path.
		assertTrue(mCamera.requests().contains("/" + entries.get(entries.size() - 1 - jpg)));

		// Each Back climbs one level: from the image to the entries, from the entries to the days,
		// and then the browser finishes.
		back();
		Phone.waitFor(() -> mRows.getVisibility() == View.VISIBLE && text(0, R.id.log_ext) != null, 10000);
		back();
		Phone.waitFor(() -> text(0, R.id.log_content) != null, 10000);
		back();
		assertTrue(mBrowser.get().isFinishing());
	}

	/** Frames every INTERVAL_SCHEDULE ms; tap pauses, flings step (not past either end), tap resumes. */
	@Test
	public void scheduleSlideshowPausesStepsWithinBoundsAndResumes() {
		// Sets the slideshow interval to 1200 ms before the browser reads it.
		Phone.app().getSharedPreferences("SETTING", 0).edit().putLong("INTERVAL_SCHEDULE", 1200).commit();
		openBrowser();
		final String entry = openSchedule();
		final SeekBar seek = (SeekBar) mBrowser.get().findViewById(R.id.log_browser_seek);
		long tapped = System.currentTimeMillis();
		tap(row(R.id.log_ext, R.string.log_ext_schedule_snapshot));
		Phone.waitFor(() -> frames(entry) == 2 && seek.getProgress() == 1, 10000);
		// Two frames shown means at least two intervals have passed since the tap.
		assertTrue(System.currentTimeMillis() - tapped >= 2 * 1200);

		touch(image(), 100, 100);
		settle();
		for (int i = 0; i < 4; i++) {
			// A leftward fling steps forward; four of them from 1 stop at 3, the last image,
			// instead of going past it.
			touch(image(), 250, 150, 50);
			settle();
		}
		assertEquals(3, seek.getProgress());
		for (int i = 0; i < 4; i++) {
			// Rightward flings step back and stop at 0.
			touch(image(), 50, 150, 250);
			settle();
		}
		assertEquals(0, seek.getProgress());

		back();
		Phone.waitFor(() -> text(0, R.id.log_ext) != null, 10000);
		final int before = mCamera.requests("/" + entry + "/").size();
		tap(row(R.id.log_ext, R.string.log_ext_schedule_snapshot));
		// Playing again asks for four more images. A tap then pauses, and the second tap resumes,
		// which asks for at least two more.
		Phone.waitFor(() -> mCamera.requests("/" + entry + "/").size() >= before + 4, 10000);
		touch(image(), 100, 100);
		settle();
		final int paused = mCamera.requests("/" + entry + "/").size();
		touch(image(), 100, 100);
		Phone.waitFor(() -> mCamera.requests("/" + entry + "/").size() >= paused + 2, 10000);
	}

	@Test
	public void withoutRecordingsTheTabToastsAndTheBrowserWarns() {
		mCamera.sdCard = false;
		// With no SD card, the tab gives no intent and shows a toast instead.
		assertNull(SdCardTab.open());
		assertEquals(string(R.string.sd_card_unable), ShadowToast.getTextOfLatestToast());

		mBrowser = Robolectric.buildActivity(LogBrowser.class, new Intent(Phone.app(), LogBrowser.class)).setup();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& string(R.string.warning_mesg_SDCARD_NO_DATA).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mBrowser.get().isFinishing());
	}

	/** The camera's error reply for the sequence, then no entries for the day: nothing to show, no crash. */
	@Test
	public void aSequenceOverwrittenWhileBrowsingShowsNothing() {
		openBrowser();
		int days = mRows.getCount();
		String entry = openSchedule();
		// Entries look like "sd/20140312/12oclock", so the day here is "20140312".
		final String day = entry.split("/")[1];
		mCamera.overwrite(day);
		tap(row(R.id.log_ext, R.string.log_ext_schedule_snapshot));
		Phone.waitFor(() -> mCamera.requests("/GetPlayBack.cgi?List=" + day).size() == 1, 10000);
		settle();
		assertNull(frame());
		back();
		// Back reloads the day (its second Time request) and finds it empty; the next Back shows
		// the day list with that day gone.
		Phone.waitFor(() -> mCamera.requests("/GetPlayBack.cgi?Time=" + day).size() == 2 && mRows.getCount() == 0, 10000);
		back();
		Phone.waitFor(() -> mRows.getCount() == days - 1 && text(0, R.id.log_content) != null, 10000);
	}

	/** A failed image fetch gives its connection back, so the camera's next request works. */
	@Test
	public void aMissingImageLeavesTheCameraConnectionUsable() {
		IPCamController camera = Phone.app().getIPCamPool().getIPCam(0);
		// A path the camera does not have yields null, and the following list calls must still
		// succeed on the same controller.
		assertNull(camera.getPlayBackImage("sd/20140312/120304D.jpg", -1L));
		String day = camera.getPlayBack(null).get(0);
		assertEquals(mCamera.sdEntries(day), camera.getPlayBack(day));
	}

	/** Rows: dates as yyyy-MM-dd, entries as time, type and kind from the file name; last first. */
	@Test
	public void rowsReadDatesAndEntryNamesLastFirst() {
		LogAdapter adapter = new LogAdapter();
		adapter.setDateMode();
		// A fresh adapter in date mode already reports one row.
		assertEquals(1, adapter.getCount());
		adapter.setList(new ArrayList<>(Arrays.asList("20140312", "20140313")));
		// Dates come out reversed and formatted: "20140313" shows first, as "2014-03-13".
		assertEquals("2014-03-13", label(adapter, 0, R.id.log_content));
		assertEquals("2014-03-12", label(adapter, 1, R.id.log_content));

		// A name reads as HHmmss, then a type letter in either case (log_type_ plus the lower-case
		// letter), then the extension. .jpg maps to log_ext_jpg, .avi and .mp4 to log_ext_avi, and
		// .mov to log_ext_none. A name ending in "oclock" is a schedule sequence, shown as is with
		// no type, and a bare name without a directory works too.
		String[][] rows = { { "sd/20140312/170809C.mov", "17:08:09", "log_type_c", "log_ext_none" },
				{ "sd/20140312/12oclock", "12oclock", null, "log_ext_schedule_snapshot" },
				{ "sd/20140312/160708n.jpg", "16:07:08", "log_type_n", "log_ext_jpg" },
				{ "sd/20140312/150607f.jpg", "15:06:07", "log_type_f", "log_ext_jpg" },
				{ "sd/20140312/140506a.mp4", "14:05:06", "log_type_a", "log_ext_avi" },
				{ "sd/20140312/130405D.avi", "13:04:05", "log_type_d", "log_ext_avi" },
				{ "120304C.jpg", "12:03:04", "log_type_c", "log_ext_jpg" } };
		ArrayList<String> entries = new ArrayList<>();
		// Added in reverse, so the adapter's last-first order gives the rows in table order.
		for (int i = rows.length - 1; i >= 0; i--)
			entries.add(rows[i][0]);
		adapter.setListMode();
		adapter.setList(entries);
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i][1], label(adapter, i, R.id.log_time));
			assertEquals(rows[i][2] == null ? "" : string(res(rows[i][2])), label(adapter, i, R.id.log_type));
			assertEquals(string(res(rows[i][3])), label(adapter, i, R.id.log_ext));
		}
	}

	private static String label(LogAdapter adapter, int row, int id) {
		return ((TextView) adapter.getView(row, null, null).findViewById(id)).getText().toString();
	}

	private static int res(String name) {
		// Looks up a string resource by its name, so the table above can list resources by name.
		return Phone.app().getResources().getIdentifier(name, "string", Phone.app().getPackageName());
	}

	private void openBrowser() {
		Intent intent = SdCardTab.open();
		assertEquals(LogBrowser.class.getName(), intent.getComponent().getClassName());
		// visible() attaches the window so that views get sizes for the touch events.
		mBrowser = Robolectric.buildActivity(LogBrowser.class, intent).setup().visible();
		mRows = (ListView) mBrowser.get().findViewById(R.id.log_dialog_list);
		Phone.waitFor(() -> text(0, R.id.log_content) != null, 10000);
	}

	/** Taps the date whose day holds a schedule sequence; returns that sequence's entry. */
	private String openSchedule() {
		for (int i = 0; i < mRows.getCount(); i++) {
			// Asks the camera for each shown day's entries and takes the first one ending in
			// "oclock".
			for (String entry : mCamera.sdEntries(day(i))) {
				if (entry.endsWith("oclock")) {
					String day = day(i);
					tap(i);
					loadEntries(day);
					return entry;
				}
			}
		}
		throw new AssertionError("no schedule sequence");
	}

	private List<String> loadEntries(String day) {
		final List<String> entries = mCamera.sdEntries(day);
		// Row 0 having a log_ext view means the list has switched from days to entries.
		Phone.waitFor(() -> mRows.getCount() == entries.size() && text(0, R.id.log_ext) != null, 10000);
		return entries;
	}

	/** How many different images of the sequence the camera has served. */
	private int frames(String entry) {
		// Counts distinct paths, so repeated requests for one image count once.
		return (int) mCamera.requests("/" + entry + "/").stream().distinct().count();
	}

	/** Waits until no slideshow thread runs and the main thread has shown what it posted. */
	private void settle() {
		Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("PlayLogImageThread")), 10000);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No dialog may still be showing once things settle.
		assertTrue(dialog == null || !dialog.isShowing());
	}

	/** A finger down at the first x, moving through the others, up at the last (one x: a tap). */
	private static void touch(View view, float... xs) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 100, 0));
		for (int i = 1; i < xs.length - 1; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xs[i], 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], 100, 0));
		// Returns only after the clock is 400 ms past the press, so successive touches start well
		// apart.
		Phone.waitFor(() -> SystemClock.uptimeMillis() > t + 400, 5000);
	}

	private void back() {
		// Only a key-down is sent; the tests expect the browser to climb on it.
		mBrowser.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private ImageView image() {
		return (ImageView) ((ViewGroup) mBrowser.get().findViewById(R.id.log_browser_image)).getChildAt(0);
	}

	/** The picture on the image view, null when none. */
	private Bitmap frame() {
		BitmapDrawable drawable = (BitmapDrawable) image().getDrawable();
		return drawable == null ? null : drawable.getBitmap();
	}

	private void tap(int row) {
		// Passes a freshly built row view as the clicked view.
		mRows.performItemClick(mRows.getAdapter().getView(row, null, mRows), row, 0);
	}

	/** The first row whose view id shows the string res. */
	private int row(int id, int res) {
		for (int i = 0; i < mRows.getCount(); i++)
			if (string(res).equals(text(i, id)))
				return i;
		throw new AssertionError("no row " + string(res));
	}

	private String text(int row, int id) {
		// Rows out of range, and rows without that view, give null, which lets the waits tell day
		// rows from entry rows.
		if (row >= mRows.getCount())
			return null;
		TextView view = (TextView) mRows.getAdapter().getView(row, null, mRows).findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private String day(int row) {
		// "2014-03-12" becomes "20140312".
		return text(row, R.id.log_content).replace("-", "");
	}

	private static String name(String entry) {
		// With no slash, lastIndexOf gives -1 and the whole name is returned.
		return entry.substring(entry.lastIndexOf('/') + 1);
	}

	private static String string(int res) {
		return Phone.app().getString(res);
	}
}
