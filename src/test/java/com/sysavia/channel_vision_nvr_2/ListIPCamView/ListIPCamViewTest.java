/*
 * Runs the camera list end to end against two cameras served by StandIns: one online with push on,
 * and one stopped. It checks each row's status, address and snapshot, that a tap opens the single
 * view, both ways of sorting, reconnecting on tap, the edit-mode row buttons, and the long-press
 * delete. The delete must remove the row, the camera.db entry and the camera's push registration.
 * Every check reads rows through ListScreen and waits, because the list updates after background
 * work.
 */
package com.sysavia.channel_vision_nvr_2.ListIPCamView;

import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.count;
import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.row;
import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.tap;
import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.devices.IPCamera;
import stubs.devices.StandIns;

/** The camera list, from the main menu's IPCam button. */
@RunWith(RobolectricTestRunner.class)
public class ListIPCamViewTest {
	private StandIns mStandIns;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	/**
	 * Runs pending main-looper work first, so a dialog that a click asked for exists before the
	 * latest one is fetched.
	 */
	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void rowsSortTapEditAndDeleteWithDeregistration() throws Exception {
		final IPCamera front = mStandIns.camera("Front door", "admin", "secret");
		IPCamera back = mStandIns.camera("Back yard", "admin", "admin");
		IPCamPool pool = Phone.app().getIPCamPool();
		NodeSite site = Phone.site("Front door", front.port(), "admin", "secret", 1);
		// Push is on so the delete at the end has a registration to remove.
		site.setPush(1);
		pool.addIPCam(site);
		pool.addIPCam(Phone.site("Back yard", back.port(), "admin", "admin", 1));
		// Stopped before the restart, so the first probe marks Back yard Offline.
		back.stop();
		Phone.restartApp();

		final ListIPCamView list = ListScreen.open(R.id.button_enter_ipcam).get();
		// Also waits for a bitmap in the image view, which only appears once the camera's snapshot
		// has been fetched.
		Phone.waitFor(() -> text(list, 0, R.id.IPCamStatus).equals("Online") && text(list, 1, R.id.IPCamStatus).equals("Offline")
				&& ((ImageView) row(list, 0).findViewById(R.id.IPCamImageView)).getDrawable() instanceof BitmapDrawable, 20000);
		assertEquals("Front door", text(list, 0, R.id.IPCamName));
		assertEquals("127.0.0.1:" + front.port(), text(list, 0, R.id.IPCamInfo));
		Drawable snapshot = ((ImageView) row(list, 0).findViewById(R.id.IPCamImageView)).getDrawable();
		// A width of 640 shows the drawable was decoded from the camera's image, not a
		// placeholder.
		assertEquals(640, ((BitmapDrawable) snapshot).getBitmap().getWidth());
		// The snapshot was fetched through the camera's /GetImage.cgi.
		assertTrue(front.requests("/GetImage.cgi").size() > 0);
		assertTrue(list.checkFw(0));

		tap(list, 0);
		assertEquals(SingleIPCamView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, (int) Phone.app().getIPCamSelected());

		// sort tab (title), then the sort menu (status)
		list.findViewById(R.id.list_sort_by_ip).performClick();
		list.findViewById(R.id.list_sort_by_title).performClick();
		// The title sort puts "Back yard" before "Front door".
		Phone.waitFor(() -> text(list, 0, R.id.IPCamName).equals("Back yard"), 5000);
		shadowOf(list).clickMenuItem(R.id.menu_sort);
		// Item 2 of the sort dialog is the status sort. Back yard is still offline, so the online
		// Front door moves to the top.
		shadowOf(dialog()).clickOnItem(2);
		Phone.waitFor(() -> text(list, 0, R.id.IPCamName).equals("Front door"), 5000);

		// tap offline: reconnected by IPCamService, the row follows
		back.restart();
		// After the status sort Back yard is row 1.
		tap(list, 1);
		Phone.waitFor(() -> text(list, 1, R.id.IPCamStatus).equals("Online"), 20000);

		// edit mode: row buttons
		shadowOf(list).clickMenuItem(R.id.menu_edit);
		Phone.waitFor(() -> row(list, 1).findViewById(R.id.IPCamEdit).getVisibility() == View.VISIBLE, 5000);
		// Row 1 is Back yard. Its edit button starts the editor and selects camera 1 in the pool's
		// current order.
		row(list, 1).findViewById(R.id.IPCamEdit).performClick();
		assertEquals(ListNodeEditView.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, (int) Phone.app().getIPCamSelected());

		// long-press menu: delete asks, then removes the row and camera.db row and deregisters push
		((ListView) list.findViewById(R.id.ipcam_list_view)).getChildAt(0).performLongClick();
		assertEquals("Front door", shadowOf(dialog()).getTitle());
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row removal and the single /deregister_device.cgi request both come after the
		// confirm returns, so the test polls for them together.
		Phone.waitFor(() -> count(list) == 1 && front.requests("/deregister_device.cgi").size() == 1, 10000);
		assertTrue(front.pushDevices().isEmpty());
		assertEquals("Back yard", text(list, 0, R.id.IPCamName));
		// A restart reloads from camera.db, so one camera left shows the delete reached the
		// database.
		assertEquals(1, (int) Phone.restartApp().getIPCamPool().getIpcamSize());
	}
}
