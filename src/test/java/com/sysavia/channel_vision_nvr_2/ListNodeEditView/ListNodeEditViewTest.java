/*
 * Tests adding and editing devices through ListNodeEditView. The first test works from the list:
 * it adds a push camera, adds a four-channel video server that becomes four entries, renames one
 * channel entry, saves a camera as a new entry, and checks the pool after a restart. The second
 * builds editors directly and walks through each answer of the editor's probe, from a missing
 * field to a video server with no channels. The tall h1000dp screen keeps all six rows laid out,
 * which ListScreen.row needs.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.count;
import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.row;
import static com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen.text;
import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.awaitDialog;
import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.fill;
import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.message;
import static com.sysavia.channel_vision_nvr_2.ListNodeEditView.EditorScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Consumer;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** Adding and editing devices from the list, and the outcomes of the editor's probe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ListNodeEditViewTest {
	private StandIns mStandIns;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	/** In the editor the list started: types, presses the save button, back in the list once it closes. */
	private static void inEditor(ActivityController<ListIPCamView> screen, int button, Consumer<ListNodeEditView> type) {
		// The editor is built from the intent the list started. The list is then paused, as it
		// would be with the editor on top.
		ListNodeEditView editor = started(screen.get());
		screen.pause();
		type.accept(editor);
		editor.findViewById(button).performClick();
		// Saving may wait on a probe of the device, so the editor finishing is the sign that the
		// save is done.
		Phone.waitFor(() -> editor.isFinishing(), 20000);
		// The list resumes only after the editor closes, as when the editor leaves the screen.
		screen.resume();
	}

	private static void rename(ListNodeEditView editor, String name) {
		((EditText) editor.findViewById(R.id.site_setting_name_edit)).setText(name);
	}

	@Test
	public void addVideoServerEditAndSaveAsNewShowInTheList() throws Exception {
		IPCamera porch = mStandIns.camera("Porch", "admin", "secret");
		IPCamera encoder = mStandIns.camera("Encoder", "admin", "admin").videoServer(4);
		ActivityController<ListIPCamView> screen = ListScreen.open(R.id.button_enter_ipcam);
		final ListIPCamView list = screen.get();

		// "+": a camera with push on (its notice first)
		list.findViewById(R.id.list_ipcam_add_ipcam_button).performClick();
		inEditor(screen, R.id.site_setting_Save_button, editor -> {
			fill(editor, "Porch", porch.port(), "admin", "secret");
			// Ticking push shows a notice first, which is dismissed before Save is pressed.
			editor.findViewById(R.id.checkbox_push).performClick();
			Dialog notice = awaitDialog(null);
			assertEquals(editor.getString(R.string.alert_push_video_tittle), shadowOf((AlertDialog) notice).getTitle());
			notice.dismiss();
		});
		Phone.waitFor(() -> count(list) == 1 && text(list, 0, R.id.IPCamStatus).equals("Online"), 20000);
		// The save registered exactly one push receiver on the camera.
		assertEquals(1, porch.pushDevices().size());

		// "+": a video server becomes one entry a channel
		list.findViewById(R.id.list_ipcam_add_ipcam_button).performClick();
		inEditor(screen, R.id.site_setting_Save_button, editor -> fill(editor, "Encoder", encoder.port(), "admin", "admin"));
		// Porch plus four channel entries makes five rows, with the channels in rows 1 to 4.
		Phone.waitFor(() -> count(list) == 5 && text(list, 1, R.id.IPCamStatus).equals("Online"), 20000);
		// Channel entries are named after the device with "_CH n", counting n from 1.
		assertEquals("Encoder_CH 1", text(list, 1, R.id.IPCamName));
		assertEquals("Encoder_CH 4", text(list, 4, R.id.IPCamName));

		// edit a channel's entry (it keeps its channel and MAC); save the camera as a new entry
		shadowOf(list).clickMenuItem(R.id.menu_edit);
		row(list, 1).findViewById(R.id.IPCamEdit).performClick();
		// Row 1 is the first channel. Renaming it keeps channel 0 and the encoder's MAC, which is
		// checked after the restart.
		inEditor(screen, R.id.site_setting_Save_button, editor -> rename(editor, "Encoder gate"));
		Phone.waitFor(() -> text(list, 1, R.id.IPCamName).equals("Encoder gate"), 20000);
		row(list, 0).findViewById(R.id.IPCamEdit).performClick();
		// Save as new appends "Porch copy" as row 5 and leaves Porch in place, so the count is
		// six.
		inEditor(screen, R.id.site_setting_save_as_new_button, editor -> rename(editor, "Porch copy"));
		Phone.waitFor(() -> count(list) == 6 && text(list, 5, R.id.IPCamName).equals("Porch copy"), 20000);

		IPCamPool saved = Phone.restartApp().getIPCamPool();
		assertEquals(6, (int) saved.getIpcamSize());
		NodeSite gate = saved.getIPCam(1).getSite();
		assertEquals("Encoder gate", gate.getName());
		assertTrue(gate.isVideoServer());
		// Channels are stored from 0: "Encoder_CH 1" holds 0, and "Encoder_CH 4", at index 4,
		// holds 3.
		assertEquals(0, gate.getVideoServerCH());
		assertEquals(encoder.mac(), gate.getMac());
		assertEquals(3, saved.getIPCam(4).getSite().getVideoServerCH());
	}

	/** Types the entries, presses Save and returns the dialog that answers. */
	private static Dialog probe(ListNodeEditView editor, Dialog before, String name, int port, String password) {
		// Runs pending main-looper work first, so the editor has settled before the fields are
		// filled.
		shadowOf(Looper.getMainLooper()).idle();
		fill(editor, name, port, "admin", password);
		editor.findViewById(R.id.site_setting_Save_button).performClick();
		return awaitDialog(before);
	}

	@Test
	public void probeOutcomes() throws Exception {
		IPCamera porch = mStandIns.camera("Porch", "admin", "secret");
		IPCamera dead = mStandIns.camera("Dead", "admin", "admin");
		Nvr shop = mStandIns.nvr("Shop NVR", 4, "admin", "1234");
		dead.stop();
		Phone.app().enterIPCamMode();
		Phone.app().setIPCamSelected(-1);
		IPCamPool pool = Phone.app().getIPCamPool();

		// an empty field; a wrong password; a stopped device (Continue saves it)
		final ListNodeEditView editor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
		// An empty name gets the incomplete-information message.
		Dialog d = probe(editor, null, "", porch.port(), "secret");
		assertEquals(editor.getString(R.string.error_info_incomplete), message(d));
		d = probe(editor, d, "Porch", porch.port(), "wrong");
		assertEquals(editor.getString(R.string.warning_bad_account), message(d));
		// a mistyped address ends the probe in no known state: the editor takes the next save
		fill(editor, "Porch", porch.port(), "admin", "secret");
		((EditText) editor.findViewById(R.id.site_setting_ip_edit)).setText("127.0.0.1^");
		editor.findViewById(R.id.site_setting_Save_button).performClick();
		// A mistyped address gives no answer dialog to wait for, so the test waits until the
		// latest dialog has closed before saving again.
		Phone.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
		d = probe(editor, d, "Dead", dead.port(), "admin");
		assertEquals(editor.getString(R.string.warning_node_offline), message(d));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Continue saves the offline camera, so the pool holds one camera.
		Phone.waitFor(() -> editor.isFinishing() && pool.getIpcamSize() == 1, 20000);

		// an NVR in IPCam mode: saved as a DVR on request
		final ListNodeEditView nvrEditor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
		d = probe(nvrEditor, d, "Shop NVR", shop.port(), "1234");
		assertEquals(editor.getString(R.string.warning_not_ipcam), message(d));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The neutral button saves the NVR as a recorder; the wait also needs it to come online.
		Phone.waitFor(() -> nvrEditor.isFinishing() && pool.getDvrSize() == 1 && pool.getDvr(0).getState().isOnline(), 20000);

		// a device that can take no more push receivers: told, then saved with push off
		porch.maxPushDevices = 0;
		final ListNodeEditView fullEditor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
		fullEditor.findViewById(R.id.checkbox_push).performClick();
		// Ticking push shows its notice, which becomes the dialog the next wait skips.
		d = awaitDialog(d);
		fill(fullEditor, "Porch", porch.port(), "admin", "secret");
		// The test button gets the full-device answer without saving; its negative button leaves
		// the editor open. The real save below gets the same answer, and its negative button saves
		// the camera with push off.
		fullEditor.findViewById(R.id.site_setting_test_button).performClick();
		d = awaitDialog(d);
		assertEquals(editor.getString(R.string.err_full_device), message(d));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		d = probe(fullEditor, d, "Porch", porch.port(), "secret");
		assertEquals(editor.getString(R.string.err_full_device), message(d));
		((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.waitFor(() -> fullEditor.isFinishing() && pool.getIpcamSize() == 2, 20000);
		assertEquals("NO_PUSH", pool.getIPCam(1).getSite().getPushState());

		// a video server that reports no channel is stored as one entry
		IPCamera box = mStandIns.camera("Box", "admin", "admin").videoServer(0);
		final ListNodeEditView boxEditor = Robolectric.buildActivity(ListNodeEditView.class).setup().get();
		fill(boxEditor, "Box", box.port(), "admin", "admin");
		boxEditor.findViewById(R.id.site_setting_Save_button).performClick();
		Phone.waitFor(() -> boxEditor.isFinishing(), 20000);
		// Stored as one entry at index 2, still named with "_CH 1".
		assertEquals("Box_CH 1", pool.getIPCam(2).getSite().getName());
	}
}
