/*
 * Drives the IP camera editor's test button against a test camera and checks the snapshot dialog
 * it opens. The dialog shows a 640x480 picture fetched with /GetImage.cgi, and its refresh control
 * fetches a new one. Closing it with discard leaves the camera pool empty, so testing a connection
 * never saves the camera.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.awaitDialog;
import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.fill;
import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.devices.IPCamera;
import stubs.devices.StandIns;

/** The editor's test button shows the camera's snapshot; refresh loads a new one. */
@RunWith(RobolectricTestRunner.class)
public class TestConnectDialogTest {

	/** The camera picture the dialog shows (640x480), or null while it shows none. */
	private static Bitmap shown(Dialog dialog) {
		ImageView image = (ImageView) dialog.findViewById(R.id.snapshot_dialog_snapshot);
		Bitmap b = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
		// Only a 640x480 bitmap counts as the camera's picture. Any other size, or a drawable that
		// is not a bitmap, reads as null, so the waits keep polling.
		return b != null && b.getWidth() == 640 && b.getHeight() == 480 ? b : null;
	}

	@Test
	public void testButtonShowsAndRefreshesTheSnapshot() throws Exception {
		// The try block closes the test devices even when an assertion fails.
		try (StandIns standIns = new StandIns()) {
			IPCamera porch = standIns.camera("Porch", "admin", "secret");
			ListIPCamView list = ListScreen.open(R.id.button_enter_ipcam).get();
			list.findViewById(R.id.list_ipcam_add_ipcam_button).performClick();
			ListNodeEditView editor = started(list);
			fill(editor, "Porch", porch.port(), "admin", "secret");
			editor.findViewById(R.id.site_setting_test_button).performClick();

			final Dialog dialog = awaitDialog(null);
			assertTrue(dialog instanceof TestConnectDialog);
			// The test gives the dialog window focus by hand before it waits for the picture.
			dialog.onWindowFocusChanged(true);
			Phone.waitFor(() -> shown(dialog) != null, 20000);
			final Bitmap first = shown(dialog);
			// Counted before refresh, so the later check proves that refresh sent at least one
			// more snapshot request.
			final int asked = porch.requests("/GetImage.cgi").size();

			dialog.findViewById(R.id.snapshot_dialog_refresh).performClick();
			// Compares references, so the wait ends only when the dialog holds a different bitmap
			// object from the first one.
			Phone.waitFor(() -> shown(dialog) != null && shown(dialog) != first, 20000);
			assertTrue(porch.requests("/GetImage.cgi").size() > asked);
			// The connection test must not add the camera: the pool still holds none.
			assertEquals(0, (int) Phone.app().getIPCamPool().getIpcamSize());
			dialog.findViewById(R.id.snapshot_dialog_discard).performClick();
			assertTrue(!dialog.isShowing());
		}
	}
}
