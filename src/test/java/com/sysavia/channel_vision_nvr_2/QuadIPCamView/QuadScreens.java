/*
 * Static helpers for the quad and single screen tests: they locate a tile by its picture's view
 * id, read labels and pictures, poll for snapshots, build a DVR quad, drive the options menu and
 * the view type dialog, and hand over from a screen to the activity it started. They keep no
 * state; each works only on the activity it is given, which must already be built.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeThumbView;
import com.sysavia.channel_vision_nvr_2.QuadDvrView.QuadDvrView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the user touches and sees on the quad screens. */
public final class QuadScreens {

	private QuadScreens() {
	}

	/** The tile showing node (or channel) n: its picture has the id n + QuadIPCamView.ID_QUAD_VIEW (QuadIPCamHandler). */
	public static View tile(Activity quad, int n) {
		// For n = 3 the picture's id is 3 + ID_QUAD_VIEW; the tile must be on a created page, or
		// findViewById gives null and the call throws.
		return (View) quad.findViewById(n + QuadIPCamView.ID_QUAD_VIEW).getParent().getParent();
	}

	public static String label(Activity quad, int n, int id) {
		return ((TextView) tile(quad, n).findViewById(id)).getText().toString();
	}

	/** The picture the tile of node n shows once a snapshot arrived, else null. */
	public static Bitmap picture(Activity quad, int n) {
		NodeThumbView thumb = (NodeThumbView) quad.findViewById(n + QuadIPCamView.ID_QUAD_VIEW);
		// A missing thumb or a drawable that is not a bitmap gives null.
		Drawable d = thumb == null ? null : ((ImageView) thumb.getChildAt(0)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null && b.getWidth() >= 352 ? b : null; // a device picture, not a state drawable
	}

	/** Waits until the tile of node n shows a snapshot and returns it. */
	public static Bitmap waitForPicture(Activity quad, int n) {
		Phone.waitFor(() -> picture(quad, n) != null, 20000);
		return picture(quad, n);
	}

	/** The quad view of DVR n as the list opens it for a DVR with more than one channel. */
	public static ActivityController<QuadDvrView> dvrQuad(int n) {
		// Sets the app state the way the list does: DVR mode, DVR n and channel 0. The intent
		// carries no extras.
		Phone.app().enterDvrMode();
		Phone.app().setDvrSelected(n);
		Phone.app().setChannelSelected(0);
		return Robolectric.buildActivity(QuadDvrView.class, new Intent(Phone.app(), QuadDvrView.class)).setup();
	}

	/** In edit mode: taps the edit button of the tile of node (or channel) n. */
	public static void edit(Activity quad, int n) {
		tile(quad, n).findViewById(R.id.quad_tile_edit).performClick();
	}

	/** The options menu as the action bar would show it now. */
	public static Menu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Calling both panel callbacks runs the activity's create and prepare menu code, so items
		// the current mode hides or changes appear as they would on screen.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks a menu item that the menu shows now. */
	public static void select(Activity activity, int id) {
		// A new menu is built on every call, so the item found reflects the activity's current
		// mode.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(activity).findItem(id));
	}

	/** Taps the view type button and picks item (0 list, 1 four, 2 nine, 3 sixteen). */
	public static void viewType(Activity quad, int item) {
		quad.findViewById(R.id.quad_ipcam_go_list_view_button).performClick();
		// The dialog item is tapped with the same value as position and id.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, item, item);
	}

	/** The activity that the screen started last, built and resumed over the paused screen. */
	public static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		// Fails with the intent that was actually started when it is missing or for another class.
		if (next == null || !next.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("started " + next + ", not " + cls.getSimpleName());
		// The screen is paused first, as it would be when the next activity covers it; setup then
		// creates, starts and resumes the new one.
		from.pause();
		return Robolectric.buildActivity(cls, next).setup();
	}
}
