package com.sysavia.channel_vision_nvr_2.LogBrowser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListScreen;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The way a user reaches a camera's SD card: main menu, IPCam list, tap the camera, "SD card" tab. */
public final class SdCardTab {

	private SdCardTab() {
	}

	/** Taps the tab of the first camera in the list; returns the screen it starts (null: none). */
	public static Intent open() {
		ActivityController<iProSecuMainMenu> menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup();
		menu.get().findViewById(R.id.button_enter_ipcam).performClick();
		ActivityController<ListIPCamView> list = Robolectric.buildActivity(ListIPCamView.class,
				shadowOf(menu.get()).getNextStartedActivity()).setup();
		ActivityController<SingleIPCamView> single = Robolectric.buildActivity(SingleIPCamView.class,
				ListScreen.openRow(list.get(), 0)).setup();
		single.get().findViewById(R.id.btn_sdcard).performClick();
		Intent next = shadowOf(single.get()).getNextStartedActivity();
		// The live view goes to the background behind the screen it started.
		single.pause().stop();
		return next;
	}
}
