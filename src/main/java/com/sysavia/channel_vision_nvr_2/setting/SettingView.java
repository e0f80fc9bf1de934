/*
 * Lets the user pick two intervals from one list of whole seconds and saves them in milliseconds.
 * At start, each stored value is converted back to seconds to find its spinner position, and the
 * static defaults are used when nothing is stored. Save parses the chosen strings, multiplies them
 * by 1000, commits both keys and closes the screen.
 */
package com.sysavia.channel_vision_nvr_2.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.R;

import java.util.Arrays;

/**
 * Edits the auto-play interval ("INTERVAL") and the schedule snapshot interval
 * ("INTERVAL_SCHEDULE"), both in ms, in the SharedPreferences "SETTING".
 */
public class SettingView extends SherlockFragmentActivity {

	/**
	 * Defaults in ms, used by the readers while nothing is saved.
	 */
	public static long duration = 5000;
	/**
	 * The schedule default of 1000 ms shows as "1" in the spinner.
	 */
	public static long duration_schedule = 1000;

	private SharedPreferences settings;
	private String[] mSeconds;
	private Spinner mInterval;
	private Spinner mIntervalSchedule;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_view);

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.actionbar_back);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		settings = getSharedPreferences("SETTING", MODE_PRIVATE);
		// Save parses these entries with Long.parseLong, so each one must be a whole number of
		// seconds.
		mSeconds = getResources().getStringArray(R.array.setting_interval_seconds);

		mInterval = (Spinner) findViewById(R.id.setting_interval);
		mIntervalSchedule = (Spinner) findViewById(R.id.setting_interval_schedule);
		mInterval.setAdapter(ArrayAdapter.createFromResource(this, R.array.setting_interval_seconds, R.layout.interval_spinner_item));
		mIntervalSchedule.setAdapter(ArrayAdapter.createFromResource(this, R.array.setting_interval_seconds, R.layout.interval_spinner_item));
		mInterval.setSelection(positionOf(settings.getLong("INTERVAL", duration)));
		mIntervalSchedule.setSelection(positionOf(settings.getLong("INTERVAL_SCHEDULE", duration_schedule)));

		Button mSave = (Button) findViewById(R.id.setting_save);
		mSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An entry of "10" is stored as 10000 ms.
				long interval = Long.parseLong(mSeconds[mInterval.getSelectedItemPosition()]) * 1000;
				long intervalSchedule = Long.parseLong(mSeconds[mIntervalSchedule.getSelectedItemPosition()]) * 1000;
				LogUtil.d("Setting INTERVAL " + interval + " INTERVAL_SCHEDULE " + intervalSchedule);
				// commit writes synchronously, so the values are on disk before finish.
				settings.edit().putLong("INTERVAL", interval).putLong("INTERVAL_SCHEDULE", intervalSchedule).commit();
				finish();
			}
		});
	}

	/**
	 * Spinner position of a value in ms; 0 when it is not one of the listed seconds.
	 */
	private int positionOf(long ms) {
		// Integer division drops the remainder: 1500 ms becomes "1". A value that is not listed
		// gives index -1, which becomes position 0.
		return Math.max(0, Arrays.asList(mSeconds).indexOf(String.valueOf(ms / 1000)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}
}
