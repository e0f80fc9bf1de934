/*
 * Lists a DVR's recorded events and opens playback for the event tapped. onCreate picks the DVR
 * selected in the application and starts a worker thread. That thread fetches the record time span
 * and the event log, filters events by the requested channel, and posts the header text and
 * adapter to the UI thread through HuntHandler. A tap stores the event's start time, length and
 * channel in the application before DvrPlaybackView starts.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.widget.SectionListView;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * DVR event search: lists the recorder's event log by date, for one channel when the caller gives
 * one, and plays the tapped event in DvrPlaybackView.
 */
public class LogBrowserDvrSetting extends SherlockFragmentActivity {

	/**
	 * Looked up once from the application's DVR selection when the screen opens.
	 */
	private DvrController mDvr;
	/**
	 * Zero-based channel from the caller, or -1 for all channels.
	 */
	private int mChannel;

	private TextView mRecordTimeText;
	private SectionListView mLogListView;
	private HuntHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_browser_dvr_setting);

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.actionbar_back);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mChannel = getIntent().getIntExtra("logEventChannel", -1);
		mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(IPCamApplication.getInstance().getDvrSelected());

		mRecordTimeText = (TextView) findViewById(R.id.log_browser_dvr_record_time);
		mLogListView = (SectionListView) findViewById(R.id.log_browser_dvr_list);
		mLogListView.setOnItemClickListener(onItemClickPlayEvent);

		mHandler = new HuntHandler(this);
		// The loading indicator goes up before the thread starts, and the thread ends it with
		// onLoadComplete.
		mHandler.onLoadStart();
		new LoadEventThread().start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Every item counts as handled, not just home.
		return true;
	}

	private class LoadEventThread extends Thread {
		@Override
		public void run() {
			// Both fetches block, which is why they run here and not on the UI thread. A null log
			// list leaves nothing to show and raises the no-record alert.
			final DvrRecordTime recordTime = mDvr.getRecordTime();
			ArrayList<DvrEventLog> logs = mDvr.getDvrEventLog();
			final ArrayList<DvrEventLog> shown = new ArrayList<DvrEventLog>();
			if (logs != null) {
				for (DvrEventLog log : logs) {
					// Log channels start at 1, the caller's channel at 0.
					if (mChannel == -1 || log.getChannel() == mChannel + 1) {
						// For example, channel 2 from the caller keeps only events logged on
						// channel 3.
						shown.add(log);
					}
				}
			}
			LogUtil.d("DVR events " + shown.size());
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (recordTime != null) {
						// Device times are its local wall clock counted as epoch seconds, so they
						// are shown in UTC, like DvrEventLog does.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// A startTime of 3600 therefore shows as 1970-01-01 01:00:00, whatever the
						// phone's zone.
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						mRecordTimeText.setText(getString(R.string.log_dvr_record_time,
								sdf.format(recordTime.startTime * 1000L), sdf.format(recordTime.stopTime * 1000L),
								recordTime.getHardDiskCount()));
					}
					mLogListView.setAdapter(new DvrLogAdapter(shown));
				}
			});
			mHandler.onLoadComplete();
			if (shown.isEmpty()) {
				mHandler.onAlert(getString(R.string.title_warning), getString(R.string.msg_no_record));
			}
		}
	}

	private AdapterView.OnItemClickListener onItemClickPlayEvent = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Section rows are not enabled, so only event rows get here.
			DvrEventLog log = (DvrEventLog) parent.getItemAtPosition(position);
			IPCamApplication app = IPCamApplication.getInstance();
			// Stored before the activity starts, so they are in place when it opens.
			app.setDvrPlaybackTime(log.getTimeInSeconds());
			app.setDvrPlaybackEndTime(log.getEventTimeLength());
			// An event without a channel (0) keeps the channel already selected.
			if (log.getChannel() != 0) {
				// Log channel 3 becomes selected channel 2, the zero-based form the caller's
				// channel also uses.
				app.setChannelSelected(log.getChannel() - 1);
			}
			Intent intentToPlayback = new Intent(LogBrowserDvrSetting.this, DvrPlaybackView.class);
			intentToPlayback.putExtra("PlayBackType", 1);
			startActivity(intentToPlayback);
		}
	};
}
