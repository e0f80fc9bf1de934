/*
 * Starts the app under Robolectric with no saved devices and with a saved camera and NVR. With
 * none saved it checks push registration and that each main-menu button opens its screen. With
 * devices saved it checks that they come online after a restart. Devices and the push service come
 * from StandIns, made fresh for each test and closed after it.
 */
package com.sysavia.channel_vision_nvr_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.image.grid_viewer;
import com.sysavia.channel_vision_nvr_2.setting.SettingView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.devices.IPCamera;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** The app's start, with an empty and with a filled camera.db, and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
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
	public void emptyStartRegistersForPushAndMenuOpensEachScreen() {
		// Runs the services the launch started. Registration must give a non-empty id that the
		// push service from StandIns receives within 5 s.
		Phone.runStartedServices();
		final String regId = GCMRegistrar.getRegistrationId(Phone.app());
		assertFalse(regId.isEmpty());
		Phone.waitFor(() -> mStandIns.push().registrations().containsValue(regId), 5000);
		assertEquals(0, (int) Phone.app().getIPCamPool().getIpcamSize());

		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup();
		int[] buttons = { R.id.button_enter_ipcam, R.id.button_enter_dvrnvr, R.id.button_enter_album, R.id.button_enter_setting };
		Class<?>[] screens = { ListIPCamView.class, ListIPCamView.class, grid_viewer.class, SettingView.class };
		for (int i = 0; i < buttons.length; i++) {
			View button = menu.get().findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			Intent next = shadowOf(menu.get()).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// The camera and DVR buttons open the same ListIPCamView, and only the app's mode
			// tells them apart.
			if (i == 0)
				assertTrue(Phone.app().inIPCamMode());
			if (i == 1)
				assertTrue(Phone.app().inDvrMode());
			// Pausing and resuming brings the menu back to the front before the next button is
			// clicked.
			menu.pause().resume();
		}
	}

	@Test
	public void filledStartConnectsDevicesAndLoadsCameraSnapshot() throws Exception {
		IPCamera camera = mStandIns.camera("Front door", "admin", "secret");
		Nvr nvr = mStandIns.nvr("Shop NVR", 4, "admin", "1234");
		IPCamPool pool = Phone.app().getIPCamPool();
		pool.addIPCam(Phone.site("Front door", camera.port(), "admin", "secret", 1));
		pool.addDvr(Phone.site("Shop NVR", nvr.port(), "admin", "1234", 0));

		// After the restart, the pool is loaded from storage. The test waits up to 20 s for both
		// devices to be online and for the camera snapshot to arrive.
		final IPCamPool started = Phone.restartApp().getIPCamPool();
		Phone.waitFor(() -> started.getIPCam(0).getState().isOnline() && started.getIPCam(0).getSnapshot() != null
				&& started.getDvr(0).getState().isOnline(), 20000);
		// The NVR was made with 4 channels, and the connected state must report all 4.
		assertEquals(4, started.getDvr(0).getState().getVideoNumber());
		assertTrue(camera.requests("/GetImage.cgi").size() > 0);
	}
}
