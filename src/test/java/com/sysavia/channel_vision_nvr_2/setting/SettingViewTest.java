/*
 * Opens Setting from the main menu through the Intent the menu recorded, picks spinner positions,
 * saves, and reads both intervals back from the "SETTING" preferences.
 */
package com.sysavia.channel_vision_nvr_2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Spinner;

import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main menu's Setting screen saves both intervals as longs in prefs "SETTING". */
@RunWith(RobolectricTestRunner.class)
public class SettingViewTest {

	@Test
	public void savesIntervalsThatTheScreensRead() {
		iProSecuMainMenu menu = Robolectric.buildActivity(iProSecuMainMenu.class).setup().get();
		menu.findViewById(R.id.button_enter_setting).performClick();
		// The click only records the Intent; building SettingView from it gives the screen the
		// same extras the menu passes.
		Intent started = shadowOf(menu).getNextStartedActivity();

		SettingView setting = Robolectric.buildActivity(SettingView.class, started).setup().get();
		((Spinner) setting.findViewById(R.id.setting_interval)).setSelection(4); // 10 s
		((Spinner) setting.findViewById(R.id.setting_interval_schedule)).setSelection(1); // 2 s
		setting.findViewById(R.id.setting_save).performClick();

		SharedPreferences prefs = setting.getSharedPreferences("SETTING", 0);
		// SharedPreferences.getLong throws ClassCastException when the key holds a non-long, so
		// this also checks the type. Position 4 is stored as 10 s in milliseconds, 10000.
		assertEquals(10000L, prefs.getLong("INTERVAL", SettingView.duration));
		assertEquals(2000L, prefs.getLong("INTERVAL_SCHEDULE", SettingView.duration_schedule));
		// Saving also finishes the screen.
		assertTrue(setting.isFinishing());
	}
}
