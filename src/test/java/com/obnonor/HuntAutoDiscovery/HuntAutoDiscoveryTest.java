/*
 * Drives the device search end to end under Robolectric. Devices from StandIns answer the search.
 * The test clicks through the main menu and a list or quad view into HuntAutoDiscovery, picks a
 * found device and saves it from ListNodeEditView. Each screen is built from the Intent the
 * previous click started, so the steps must run in the order a user would take them. Results are
 * read after Phone.restartApp(), so the assertions check what was stored rather than what was held
 * in memory.
 */
package com.obnonor.HuntAutoDiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.QuadIPCamView.QuadIPCamView;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** The list's "search" finds the devices on this machine, and a picked one is added through the editor. */
@RunWith(RobolectricTestRunner.class)
public class HuntAutoDiscoveryTest {
	/**
	 * A new StandIns is made for each test and closed after it, so one test's devices never answer
	 * another test's search.
	 */
	private StandIns mStandIns;

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
	}

	@After
	public void tearDown() {
		mStandIns.close();
	}

	@Test
	public void searchFindsStandInsAndPickedCameraIsSaved() throws Exception {
		IPCamera camera = mStandIns.camera("Front door", "admin", "admin");
		// The NVR is there only so the search finds two devices, which is why pick below waits for
		// 2 answers.
		mStandIns.nvr("Shop NVR", 4, "admin", "admin");

		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(R.id.button_enter_ipcam).performClick();
		ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, next(menu)).setup().get();
		list.findViewById(R.id.list_ipcam_search_ipcam_button).performClick();
		HuntAutoDiscovery search = Robolectric.buildActivity(HuntAutoDiscovery.class, next(list)).setup().get();
		ListNodeEditView editor = pick(search, 2, "Front door");
		// The devices run on this machine, so the pick fills the editor with the loopback address
		// and the camera's own port.
		assertEquals("127.0.0.1", field(editor, R.id.site_setting_ip_edit));
		assertEquals(String.valueOf(camera.port()), field(editor, R.id.site_setting_port_edit));

		save(editor); // the editor probes the camera before it saves
		// Shows the save went through the probe: the camera must have been asked for its type at
		// least once.
		assertTrue(camera.requests("/GetCameraType.cgi").size() > 0);

		IPCamPool pool = Phone.restartApp().getIPCamPool(); // what camera.db holds
		assertEquals(1, (int) pool.getIpcamSize());
		NodeSite saved = pool.getIPCam(0).getSite();
		assertEquals("Front door", saved.getName());
		assertEquals(String.valueOf(camera.port()), saved.getPort());
	}

	/** The quad view's search: a pick is added as a new camera even with a camera selected, which stays as it was. */
	@Test
	public void quadSearchAddsPickedCameraBesideTheSelectedOne() throws Exception {
		IPCamera first = mStandIns.camera("Front door", "admin", "admin");
		IPCamera second = mStandIns.camera("Back yard", "admin", "admin");
		// One camera is stored and the app restarted so the pool loads it before it is selected.
		// The assertions later check that this entry is still first and unchanged.
		Phone.app().getIPCamPool().addIPCam(Phone.site("Front door", first.port(), "admin", "admin", 1));
		Phone.restartApp().setIPCamSelected(0);

		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(R.id.button_enter_ipcam).performClick();
		ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, next(menu)).setup().get();
		list.findViewById(R.id.list_ipcam_go_quad_view_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 4 tiles
		QuadIPCamView quad = Robolectric.buildActivity(QuadIPCamView.class, next(list)).setup().get();
		quad.findViewById(R.id.quad_ipcam_search_ipcam_button).performClick();
		ListNodeEditView editor = pick(Robolectric.buildActivity(HuntAutoDiscovery.class, next(quad)).setup().get(), 2, "Back yard");
		assertEquals(String.valueOf(second.port()), field(editor, R.id.site_setting_port_edit));
		save(editor);

		IPCamPool pool = Phone.restartApp().getIPCamPool();
		// Two entries, with the old port at index 0 and the new one at 1, show the pick was
		// appended rather than written over the selected camera.
		assertEquals(2, (int) pool.getIpcamSize());
		assertEquals(String.valueOf(first.port()), pool.getIPCam(0).getSite().getPort());
		assertEquals(String.valueOf(second.port()), pool.getIPCam(1).getSite().getPort());
	}

	/** The DVR list's search adds the picked recorder as a DVR, beside the selected one. */
	@Test
	public void dvrListSearchAddsPickedRecorderAsDvr() throws Exception {
		Nvr shop = mStandIns.nvr("Shop NVR", 4, "admin", "admin");
		Nvr office = mStandIns.nvr("Office NVR", 4, "admin", "admin");
		Phone.app().getIPCamPool().addDvr(Phone.site("Shop NVR", shop.port(), "admin", "admin", 0));
		Phone.restartApp().setDvrSelected(0);

		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(R.id.button_enter_dvrnvr).performClick();
		ListIPCamView list = Robolectric.buildActivity(ListIPCamView.class, next(menu)).setup().get();
		list.findViewById(R.id.list_ipcam_search_ipcam_button).performClick();
		save(pick(Robolectric.buildActivity(HuntAutoDiscovery.class, next(list)).setup().get(), 2, "Office NVR"));

		IPCamPool pool = Phone.restartApp().getIPCamPool();
		assertEquals(2, (int) pool.getDvrSize());
		// No IP camera entry appears, because a search started from the DVR list files its pick
		// under DVRs only.
		assertEquals(0, (int) pool.getIpcamSize());
		assertEquals(String.valueOf(office.port()), pool.getDvr(1).getSite().getPort());
	}

	/** With no device answering, the search says so and lists nothing. */
	@Test
	public void noAnswerSaysNoDeviceFound() {
		// The activity is built with no Intent, and no devices were made, so nothing answers.
		HuntAutoDiscovery search = Robolectric.buildActivity(HuntAutoDiscovery.class).setup().get();
		final TextView message = (TextView) search.findViewById(R.id.hunt_auto_discovery_message);
		// Polls up to 10 s for the no-device text before checking that the list is empty.
		Phone.waitFor(() -> message.getText().toString().equals(search.getString(R.string.discovery_no_device)), 10000);
		assertEquals(0, ((ListView) search.findViewById(R.id.hunt_auto_discovery_list)).getCount());
	}

	/** Waits for the answers, picks the named device and opens the editor that the pick starts. */
	private static ListNodeEditView pick(HuntAutoDiscovery search, int answers, String name) {
		final ListView found = (ListView) search.findViewById(R.id.hunt_auto_discovery_list);
		// Waits up to 10 s until the list holds exactly the expected number of rows.
		Phone.waitFor(() -> found.getCount() == answers, 10000);
		int row = 0;
		// Each row is a Map, and the device's label is under the key "name".
		while (!name.equals(((Map<?, ?>) found.getItemAtPosition(row)).get("name")))
			row++;
		// The row number is passed both as position and as id.
		found.performItemClick(found.getChildAt(row), row, row);
		// The item click starts the editor, which is built from that started Intent.
		ListNodeEditView editor = Robolectric.buildActivity(ListNodeEditView.class, next(search)).setup().get();
		assertEquals(name, field(editor, R.id.site_setting_name_edit));
		return editor;
	}

	private static void save(final ListNodeEditView editor) {
		editor.findViewById(R.id.site_setting_Save_button).performClick();
		// Up to 20 s is allowed, because the editor contacts the device before it finishes.
		Phone.waitFor(() -> editor.isFinishing(), 20000);
	}

	private static Intent next(Activity activity) {
		// Robolectric's getNextStartedActivity takes the Intent off the shadow's queue, so each
		// call returns the next started activity only once.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}
}
