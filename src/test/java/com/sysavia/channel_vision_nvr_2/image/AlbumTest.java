/*
 * Drives the album screens under Robolectric against real files. Before each test, three JPEGs
 * that differ only in width are written into the snapshot directory. Each test builds grid_viewer,
 * either from the main menu or directly, then opens ImageViewer or gallery_viewer from the Intent
 * that the grid recorded as started. The helpers find the viewer's ViewFlipper, dispatch
 * MotionEvents timed from SystemClock.uptimeMillis and then idle the main looper, so that posted
 * work such as gesture timeouts runs before the assertions. A shown picture is identified by its
 * drawable's intrinsic width, which also names its file, snap<width>.jpg.
 */
package com.sysavia.channel_vision_nvr_2.image;

import static com.sysavia.channel_vision_nvr_2.Phone.fingers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.LiveView.TransformableContent;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.utils.ContentTransformUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The album of saved snapshots, from the main menu's "Album" button, in the start command's graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {
	private final File mDir = new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT);

	/** Three snapshots told apart by their width, and a file the album must not list. */
	@Before
	public void saveSnapshots() throws Exception {
		mDir.mkdirs();
		for (int width : new int[] { 64, 128, 192 }) {
			try (FileOutputStream out = new FileOutputStream(new File(mDir, "snap" + width + ".jpg"))) {
				// The height is the same for all three pictures (48) so that width alone tells
				// them apart; 64, 128 and 192 are all multiples of 8, which cellWidth relies on.
				Bitmap.createBitmap(width, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// An empty non-JPEG file: the grid count of 3 and the ExtensionFileFilter("jpg") counts
		// show that it is ignored.
		new FileOutputStream(new File(mDir, "notes.txt")).close();
	}

	@Test
	public void gridOpensViewerAtTappedPictureWhichSwipesAndDeletes() {
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		// In Robolectric the click only records the Intent the menu started. Building grid_viewer
		// from that Intent makes the grid see exactly the extras the menu sets.
		menu.findViewById(R.id.button_enter_album).performClick();
		ActivityController<grid_viewer> gridScreen = Robolectric.buildActivity(grid_viewer.class, shadowOf(menu).getNextStartedActivity()).setup();
		GridView cells = (GridView) gridScreen.get().findViewById(R.id.grid_viewer);
		assertEquals(3, cells.getCount());

		// Position 2 is the last of the three cells, hence the counter 3/3.
		ImageViewer viewer = openViewer(gridScreen.get(), 2);
		// The grid's file order is not assumed: the viewer's width is compared with the width
		// decoded for that cell.
		assertEquals(cellWidth(cells, 2), shownWidth(viewer));
		assertEquals("3/3", counter(viewer));

		swipe(viewer, 200); // rightward: the previous picture
		assertEquals("2/3", counter(viewer));
		// Kept so that the deleted file can be named: a shown width of 128, for example, means
		// snap128.jpg.
		int shown = shownWidth(viewer);
		assertEquals(cellWidth(cells, 1), shown);

		// clickMenuItem runs the activity's menu handler as a tap on the Delete item would.
		shadowOf(viewer).clickMenuItem(R.id.album_delete);
		assertFalse(new File(mDir, "snap" + shown + ".jpg").exists());
		assertEquals(2, mDir.listFiles(new ExtensionFileFilter("jpg")).length);
		assertEquals(2, flipper(viewer).getChildCount());
		assertTrue(shownWidth(viewer) != shown);
		// After the delete the counter follows the flipper's displayed index: child 0 reads "1/2".
		assertEquals((flipper(viewer).getDisplayedChild() + 1) + "/2", counter(viewer));

		// Pausing and resuming the grid is how the test models coming back from the viewer; the
		// count drops to 2 only if the grid lists the folder again.
		gridScreen.pause().resume(); // back from the viewer
		assertEquals(2, cells.getCount());
	}

	/** Zoom: a double tap zooms in 3x, a zoomed picture pans instead of flipping, a second double tap fits it again, two fingers zoom. */
	@Test
	public void doubleTapZoomsTheShownPictureAndStopsSwipes() {
		// Built without an Intent, and then opened at position 0, so the counter starts at 1/3.
		grid_viewer grid = Robolectric.buildActivity(grid_viewer.class).setup().get();
		ImageViewer viewer = openViewer(grid, 0);
		int fit = shownRegion(viewer);
		// At rest the picture is fitted to the flipper's full width.
		assertEquals(flipper(viewer).getWidth(), fit);

		doubleTap(viewer);
		assertEquals(3 * fit, shownRegion(viewer));
		// A leftward drag that would flip to the next picture when not zoomed; the counter must
		// stay at 1/3 because the zoomed picture pans instead.
		swipe(viewer, -200);
		assertEquals("1/3", counter(viewer));
		doubleTap(viewer);
		assertEquals(fit, shownRegion(viewer));
		// Fingers move from 200 to 300 px apart, so the region grows by an amount that is only
		// checked to be larger.
		pinch(viewer, 200, 300);
		assertTrue(shownRegion(viewer) > fit);
		// This double tap returns the picture to the fitted size before the delete, so the final
		// 3x is measured from the fitted width.
		doubleTap(viewer);

		shadowOf(viewer).clickMenuItem(R.id.album_delete); // the rebuilt pictures take the zoom too
		// Gives the rebuilt pictures 100 ms of main-looper time before the next gesture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		doubleTap(viewer);
		assertEquals(3 * fit, shownRegion(viewer));
	}

	/** An empty album (the last picture deleted): no picture left on screen, touches, rotation and delete do nothing, the grid says so. */
	@Test
	public void deletingTheLastPictureLeavesAnEmptyViewer() {
		ActivityController<grid_viewer> gridScreen = Robolectric.buildActivity(grid_viewer.class).setup();
		// Starts on the last picture. Each of the three deletes removes whichever picture is
		// shown, so all three files go.
		ActivityController<ImageViewer> viewerScreen = Robolectric.buildActivity(ImageViewer.class, startedFromGrid(gridScreen.get(), 2)).setup();
		ImageViewer viewer = viewerScreen.get();
		for (int i = 0; i < 3; i++)
			shadowOf(viewer).clickMenuItem(R.id.album_delete);
		assertEquals(0, mDir.listFiles(new ExtensionFileFilter("jpg")).length);
		assertEquals(0, flipper(viewer).getChildCount());
		assertEquals(viewer.getString(R.string.album_no_picture), counter(viewer));

		// With no picture left, the double tap, swipe, configuration change and extra delete below
		// must neither throw nor change the counter.
		doubleTap(viewer);
		swipe(viewer, 200);
		viewerScreen.configurationChange(viewer.getResources().getConfiguration());
		shadowOf(viewer).clickMenuItem(R.id.album_delete);
		assertEquals(viewer.getString(R.string.album_no_picture), counter(viewer));
		// A gallery_viewer opened on the empty album, with the extra given as the string "true";
		// its delete must not throw either.
		gallery_viewer gallery = Robolectric.buildActivity(gallery_viewer.class, new Intent().putExtra("firstGridView", "true")).setup().get();
		shadowOf(gallery).clickMenuItem(R.id.album_delete);

		gridScreen.pause().resume();
		// The resumed grid finds no JPEGs and shows its message view.
		assertEquals(View.VISIBLE, gridScreen.get().findViewById(R.id.grid_viewer_message).getVisibility());
	}

	/** gallery_viewer from a long press shows the grid's picture, which two fingers zoom about their midpoint and one then drags, and its delete removes the picture on screen, to the last. */
	@Test
	@Config(shadows = RealViewAnimator.class)
	public void galleryShowsLongPressedPictureAndDeletesTheShownOne() {
		// RealViewAnimator from @Config replaces the default shadow for this test only.
		grid_viewer grid = Robolectric.buildActivity(grid_viewer.class).setup().get();
		GridView cells = (GridView) grid.findViewById(R.id.grid_viewer);
		int pressedWidth = cellWidth(cells, 0);
		// Calls the long-click listener directly, with position 0 and id 0, instead of simulating
		// a long press.
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(0), 0, 0);
		gallery_viewer gallery = Robolectric.buildActivity(gallery_viewer.class, shadowOf(grid).getNextStartedActivity()).setup().get();
		// Runs the work the gallery posts before the switcher shows the pressed picture.
		shadowOf(Looper.getMainLooper()).idle();
		ImageSwitcher switcher = (ImageSwitcher) gallery.findViewById(R.id.imageSwitcher_viewer);
		assertEquals(pressedWidth, width(switcher.getCurrentView()));

		Gallery thumbnails = (Gallery) gallery.findViewById(R.id.gallery_viewer);
		// Takes whichever thumbnail is not selected, so that the delete below removes a picture
		// other than the pressed one.
		int other = thumbnails.getSelectedItemPosition() == 0 ? 1 : 0;
		thumbnails.setSelection(other);
		shadowOf(Looper.getMainLooper()).idle();
		int shown = width(switcher.getCurrentView());
		assertTrue(shown != pressedWidth);
		ImageView picture = (ImageView) switcher.getCurrentView();
		// Two fingers start at x 100 and 300 on y 100, so the span is 200 and the midpoint is x
		// 200. They then move to 50 and 350 (span 300, scale 1.5 about x 200) and lift. One finger
		// then drags from (200,100) to (210,120), a shift of (10,20). Events go straight to the
		// gallery's onTouch, not through dispatch.
		for (MotionEvent e : new MotionEvent[] { fingers(0, 0, MotionEvent.ACTION_DOWN, 1, 100, 0, 100), fingers(0, 0, MotionEvent.ACTION_POINTER_DOWN, 2, 100, 300, 100),
				fingers(0, 0, MotionEvent.ACTION_MOVE, 2, 50, 350, 100), fingers(0, 0, MotionEvent.ACTION_POINTER_UP, 2, 50, 350, 100), fingers(0, 0, MotionEvent.ACTION_UP, 1, 50, 0, 100),
				fingers(0, 0, MotionEvent.ACTION_DOWN, 1, 200, 0, 100), fingers(0, 0, MotionEvent.ACTION_MOVE, 1, 210, 0, 120) })
			gallery.onTouch(picture, e);
		float[] points = { 200, 100, 300, 100 };
		picture.getImageMatrix().mapPoints(points);
		// Worked through the matrix: x 200 is the midpoint and stays at 200, and the drag moves it
		// to 210. x 300 becomes 200 + 100 * 1.5 = 350, and the drag moves it to 360. y 100 becomes
		// 120 for both.
		assertArrayEquals(new float[] { 210, 120, 360, 120 }, points, 0.01f);

		// Deletes the picture on screen, not the long-pressed one, which must still exist
		// afterwards.
		shadowOf(gallery).clickMenuItem(R.id.album_delete);
		assertFalse(new File(mDir, "snap" + shown + ".jpg").exists());
		assertTrue(new File(mDir, "snap" + pressedWidth + ".jpg").exists());
		assertEquals(2, thumbnails.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// After the delete the switcher shows one of the files that remain.
		assertTrue(new File(mDir, "snap" + width(switcher.getCurrentView()) + ".jpg").exists());
		for (int n = 0; n < 3; n++) { // the last two, then once more with none left
			shadowOf(gallery).clickMenuItem(R.id.album_delete);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, mDir.listFiles(new ExtensionFileFilter("jpg")).length);
		// With none left, the switcher's current ImageView is cleared rather than keeping the
		// deleted picture.
		assertEquals(null, ((ImageView) switcher.getCurrentView()).getDrawable());
	}

	private static Intent startedFromGrid(grid_viewer grid, int position) {
		GridView cells = (GridView) grid.findViewById(R.id.grid_viewer);
		// getChildAt(position) matches the adapter position only while the grid shows its first
		// cell at the top, as it does right after setup.
		cells.performItemClick(cells.getChildAt(position), position, 0);
		return shadowOf(grid).getNextStartedActivity();
	}

	private static ImageViewer openViewer(grid_viewer grid, int position) {
		return Robolectric.buildActivity(ImageViewer.class, startedFromGrid(grid, position)).setup().get();
	}

	private static int cellWidth(GridView cells, int position) {
		// Asks the adapter for a new cell (convertView null), so the result does not depend on
		// which cells are on screen.
		ImageView cell = (ImageView) cells.getAdapter().getView(position, null, cells);
		// Example: snap192.jpg decodes to 24 px wide in the cell, and 24 * 8 = 192. This is exact
		// only because every test width is a multiple of 8.
		return cell.getDrawable().getIntrinsicWidth() * 8; // the grid decodes at 1/8
	}

	private static ViewFlipper flipper(Activity viewer) {
		return (ViewFlipper) viewer.findViewById(R.id.image_viewer);
	}

	private static int shownWidth(Activity viewer) {
		return width(flipper(viewer).getCurrentView());
	}

	private static int width(View picture) {
		// In the viewer the intrinsic width equals the file's width, which the assertions compare
		// against cellWidth.
		return ((ImageView) picture).getDrawable().getIntrinsicWidth();
	}

	private static String counter(Activity viewer) {
		return ((TextView) viewer.findViewById(R.id.image_viewer_message)).getText().toString();
	}

	/** The width the shown picture takes on screen. */
	private static int shownRegion(Activity viewer) {
		RectF region = new RectF();
		// The flipper's current child must implement TransformableContent, or the cast throws. The
		// float width is truncated to an int.
		ContentTransformUtils.getTransformedRegion((TransformableContent) flipper(viewer).getCurrentView(), region);
		return (int) region.width();
	}

	private static void doubleTap(Activity viewer) {
		View view = flipper(viewer);
		long t = SystemClock.uptimeMillis();
		// getWidth() / 2 is integer division, so a 481 px view gives x 240.
		float x = view.getWidth() / 2, y = view.getHeight() / 2;
		// Two down/up pairs 100 ms apart, each 30 ms long, at the same point and sharing down time
		// t; this is well inside Android's 300 ms double-tap timeout.
		for (long down : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, down, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, down + 30, MotionEvent.ACTION_UP, x, y, 0));
		}
		// 500 ms of looper time lets the detector's pending single-tap check and any zoom
		// animation finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Two fingers moved apart horizontally from one span to another, in steps. */
	private static void pinch(Activity viewer, int fromSpan, int toSpan) {
		View view = flipper(viewer);
		long t = SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2, cy = view.getHeight() / 2;
		view.dispatchTouchEvent(fingers(t, 0, MotionEvent.ACTION_DOWN, 1, cx - fromSpan / 2, cx + fromSpan / 2, cy));
		// The pointer index shift marks pointer 1, the second finger, as the one going down; the
		// same shift at the pointer-up marks it lifting.
		view.dispatchTouchEvent(fingers(t, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - fromSpan / 2, cx + fromSpan / 2, cy));
		for (int i = 1; i <= 5; i++) {
			// Integer arithmetic before the float: for 200 to 300, step 1 gives (200 + 100 * 1 /
			// 5) / 2 = 110 and step 5 gives 150.
			float half = (fromSpan + (toSpan - fromSpan) * i / 5) / 2;
			view.dispatchTouchEvent(fingers(t, 10 + 10 * i, MotionEvent.ACTION_MOVE, 2, cx - half, cx + half, cy));
		}
		view.dispatchTouchEvent(fingers(t, 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx - toSpan / 2, cx + toSpan / 2, cy));
		view.dispatchTouchEvent(fingers(t, 90, MotionEvent.ACTION_UP, 1, cx - toSpan / 2, cx + toSpan / 2, cy));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A quick horizontal drag of dx pixels across the picture, as a finger flings it. */
	static void swipe(Activity viewer, int dx) {
		View view = flipper(viewer);
		long t = SystemClock.uptimeMillis();
		// Starts dx/2 before the centre so the drag straddles it. For dx 200 the finger goes from
		// centre-100 to centre+100 in four 50 px moves 10 ms apart.
		float x = view.getWidth() / 2 - dx / 2, y = view.getHeight() / 2;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
		// idle() runs only the tasks that are already due, with no extra time passing, unlike the
		// idleFor calls above.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
