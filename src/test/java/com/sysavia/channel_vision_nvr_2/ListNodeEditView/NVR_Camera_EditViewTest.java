/*
 * Tests NVR_Camera_EditView, the editor for the camera behind one NVR channel. setUp starts a
 * camera and an eight-channel NVR, points the NVR's channel 1 at that camera with the password
 * "old", and saves the NVR in the pool. The first test reaches the editor from the quad view's
 * edit mode, reads its fields from NVR.cfg and sets the channel camera. The second starts the
 * editor with extras and covers a refused login, disabling, a camera that never answers, and a
 * stopped NVR.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import static com.sysavia.channel_vision_nvr_2.QuadIPCamView.QuadScreens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.QuadDvrView.QuadDvrView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** An NVR channel's camera, tested and set from the DVR quad view's edit mode. */
@RunWith(RobolectricTestRunner.class)
public class NVR_Camera_EditViewTest {
	private StandIns mStandIns;
	private IPCamera mCamera;
	private Nvr mNvr;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
		mCamera = mStandIns.camera("Garden cam", "admin", "pw");
		mNvr = mStandIns.nvr("Shop NVR", 8, "admin", "1234");
		// The port is the camera's real one, but the password "old" is not the one it accepts
		// ("pw").
		mNvr.setChannelCamera(1, "127.0.0.1", String.valueOf(mCamera.port()), "admin", "old");
		// Saved as recorder 0, the NVR both tests work on.
		Phone.app().getIPCamPool().addDvr(Phone.site("Shop NVR", mNvr.port(), "admin", "1234", 0));
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	private static String text(Activity editor, int id) {
		return ((EditText) editor.findViewById(id)).getText().toString();
	}

	private static void type(Activity editor, int id, String text) {
		((EditText) editor.findViewById(id)).setText(text);
	}

	/** Presses the button and waits for the dialog that tells the outcome (after "Loading"). */
	private static String press(Activity editor, int button) {
		// Taken before the click so the outcome is told apart from any earlier dialog; the wait
		// also skips progress dialogs.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		editor.findViewById(button).performClick();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void quadEditOfAnIpChannelReadsNvrCfgAndSavesTheChannelCamera() throws Exception {
		final IPCamPool pool = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> pool.getDvr(0).getState().isOnline(), 20000);
		pool.getDvr(0).getSite().setSplitMode(9); // all 8 channels on one page: no auto play, edit mode still
		ActivityController<QuadDvrView> quad = dvrQuad(0);
		assertFalse(menu(quad.get()).findItem(R.id.menu_slide).isVisible());
		select(quad.get(), R.id.menu_edit);
		edit(quad.get(), 1);
		// The edit tap starts the editor only after work with the NVR, so the test polls for the
		// started intent.
		Phone.waitFor(() -> shadowOf(quad.get()).peekNextStartedActivity() != null, 10000);
		NVR_Camera_EditView editor = open(quad, NVR_Camera_EditView.class).get();
		// The fields came from NVR.cfg fetched from the NVR, and no copy of the file is left in
		// external storage.
		assertTrue(mNvr.requests().contains("/NVR.cfg"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.app_name) + "/NVR.cfg").exists());
		// Channel 1 is shown as "Camera 2": channels count from 0 and names from 1.
		assertEquals("Camera 2", text(editor, R.id.site_setting_name_edit));
		assertEquals(String.valueOf(mCamera.port()), text(editor, R.id.site_setting_port_edit));
		assertEquals("old", text(editor, R.id.site_setting_password_edit));

		type(editor, R.id.site_setting_name_edit, "Spare Door");
		type(editor, R.id.site_setting_password_edit, "pw");
		// With the right password the login check succeeds, and the NVR's channel camera is then
		// set.
		assertEquals("Connection Successful !", press(editor, R.id.site_setting_Save_button));
		Phone.waitFor(() -> "Spare Door".equals(mNvr.title(1)), 5000);
		// The stored entry is address, port, account, password and a last field, "1" here, which
		// disabling turns to "0".
		assertArrayEquals(new String[] { "127.0.0.1", String.valueOf(mCamera.port()), "admin", "pw", "1" }, mNvr.channelCamera(1));
	}

	@Test
	public void aRefusedLoginSetsNothingAndDisableSwitchesTheChannelOff() throws Exception {
		// Selects recorder 0, the NVR saved in setUp, since this editor is not started from the
		// quad view.
		Phone.app().setDvrSelected(0);
		Intent start = new Intent(Phone.app(), NVR_Camera_EditView.class).putExtra("Camera_CH", 1)
				.putExtra("Camera_Name", "Camera 2").putExtra("Camera_IP", "127.0.0.1")
				.putExtra("Camera_Port", String.valueOf(mCamera.port())).putExtra("Camera_Account", "admin")
				.putExtra("Camera_Password", "old");
		NVR_Camera_EditView editor = Robolectric.buildActivity(NVR_Camera_EditView.class, start).setup().get();

		// The extras carry "old", which the camera refuses, so nothing is sent to
		// SetIPCamInfo.cgi.
		assertEquals("Please Check User or Password.", press(editor, R.id.site_setting_Save_button));
		assertTrue(mNvr.requests("/SetIPCamInfo.cgi").isEmpty());

		assertEquals("The camera was shut down.", press(editor, R.id.site_setting_disable_button));
		// Disabling sends SetIPCamInfo.cgi and sets the channel's last field to "0".
		Phone.waitFor(() -> !mNvr.requests("/SetIPCamInfo.cgi").isEmpty() && "0".equals(mNvr.channelCamera(1)[4]), 5000);

		// a camera that keeps the NVR's probe waiting: its answer comes after the timeout's notice and stays
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			type(editor, R.id.site_setting_port_edit, String.valueOf(silent.getLocalPort()));
			editor.findViewById(R.id.site_setting_Save_button).performClick();
			// Ten seconds of main-looper time lets the editor's timeout fire and show its notice.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			AlertDialog timedOut = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("connectting failed, please try again.", shadowOf(timedOut).getMessage().toString());
			// The late answer replaces the notice; after more looper time its message asks to
			// check the IP or port.
			Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != timedOut, 10000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals("Please Check IP or Port.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// the NVR does not answer: disabling is not reported done
		mNvr.stop();
		// With the NVR stopped, the outcome dialog has an empty message.
		assertEquals("", press(editor, R.id.site_setting_disable_button));
	}
}
