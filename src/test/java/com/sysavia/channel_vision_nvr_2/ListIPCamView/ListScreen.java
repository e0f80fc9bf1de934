/*
 * Helpers shared by the list tests. open starts the main menu, clicks one of its buttons and
 * builds ListIPCamView from the intent the menu started. The row helpers run the main looper
 * briefly and then read the ListView's laid-out children, so a row index means a visible child
 * position. openRow instead waits on the pool and asks the adapter for a fresh row view.
 */
package com.sysavia.channel_vision_nvr_2.ListIPCamView;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** What a user does on the device list: opens it from the main menu, reads a row, taps a row. */
public final class ListScreen {

	private ListScreen() {
	}

	/** Main menu button (IPCam or DVR/NVR) -> the list it starts. */
	public static ActivityController<ListIPCamView> open(int menuButton) {
		// The list is built from the menu's own intent, so it gets whatever the IPCam or DVR/NVR
		// button put in it.
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(menuButton).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		// visible() attaches the window, so the ListView lays out the children that row() reads.
		return Robolectric.buildActivity(ListIPCamView.class, started).setup().visible();
	}

	public static int count(ListIPCamView list) {
		// Counts adapter entries, so rows that are not laid out are counted too.
		return ((ListView) list.findViewById(R.id.ipcam_list_view)).getAdapter().getCount();
	}

	/** Row i as the screen shows it now (after the pending layout). */
	public static View row(ListIPCamView list, int i) {
		// Runs 20 ms of main-looper time so pending updates and layout land first. getChildAt
		// counts laid-out children, so i matches the adapter position only while the list is
		// scrolled to its top.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return ((ListView) list.findViewById(R.id.ipcam_list_view)).getChildAt(i);
	}

	public static String text(ListIPCamView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	public static void tap(ListIPCamView list, int i) {
		// Passes i as both position and id, the way ListView reports an item click.
		View row = row(list, i);
		((ListView) list.findViewById(R.id.ipcam_list_view)).performItemClick(row, i, i);
	}

	/**
	 * Taps row i once its device is online again, as a user would (opening the list reloads every
	 * camera and marks it loading), and returns the screen the tap starts.
	 */
	public static Intent openRow(ListIPCamView list, final int i) {
		Phone.waitFor(() -> {
			IPCamApplication app = Phone.app();
			// Reads the camera list or the recorder list depending on the app's mode, so row i
			// must be pool entry i in that list.
			return (app.inIPCamMode() ? app.getIPCamPool().getIPCam(i) : app.getIPCamPool().getDvr(i)).getState().isOnline();
		}, 30000);
		ListView rows = (ListView) list.findViewById(R.id.ipcam_list_view);
		// The row view comes from the adapter, not from the children, so this works even for a row
		// that is not laid out.
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
		Intent started = shadowOf(list).getNextStartedActivity();
		// Fails with the row number when the tap started no activity.
		assertNotNull("row " + i + " started no screen", started);
		return started;
	}
}
