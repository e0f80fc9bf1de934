/*
 * Shows push event records from PushServer as a two-level list: first the dates that have events,
 * then the events of one chosen date. mLevel decides how the shared adapter draws rows, which
 * click listener is attached, and what Back or Home does. From the event level those keys reload
 * the dates; from the date level they close the screen. Two AsyncTasks fetch into the shared data
 * field and share one progress dialog. Opened with FROM_PUSH, the screen starts at the event level
 * with the "recent" list. Tapping an event opens PushVideoActivity for online nodes.
 */
package com.sysavia.channel_vision_nvr_2.PushVideo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.PushServer;
import com.sysavia.channel_vision_nvr_2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushListActivity extends SherlockFragmentActivity {
	public static final String EXTRA_TARGET_DEVICE = "EXTRA_TARGET_DEVICE";
	public static final String FROM_PUSH = "FROM_PUSH";
	public static final String PUSH_NODE_MAC = "PUSH_NODE_MAC";
	public static final String PUSH_MODE_TYPE = "PUSH_MODE_TYPE";
	public static final String PUSH_EVENT_TYPE = "PUSH_EVENT_TYPE";
	
	private ListView mListView;
	private TextView mLogCaptionTextView;
	private PushListAdapter mAdapter;
	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler();
	/**
	 * Set once in onCreate from the FROM_PUSH extra; it changes the action bar setup and decides
	 * whether a cancelled event load must reload the dates.
	 */
	private Boolean enterFromPush;
	/**
	 * Holds the date the event list is for: a date string from the date list, "recent", or, after
	 * a push-entry load, the date part of the newest event's time.
	 */
	private String mDateSelected;
	private Boolean inIpcam;
	private enum LogDisplayMode { Date, Log, Display };
	private LogDisplayMode mLevel;
	
	/**
	 * Written on a background thread by whichever load task ran last, and read in onPostExecute;
	 * both tasks pass this field, not their result parameter, to the adapter.
	 */
	private JSONArray data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_list);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mLogCaptionTextView = (TextView)findViewById(R.id.push_list_caption);

		mListView = (ListView)findViewById(R.id.log_browser_list);

		mAdapter = new PushListAdapter();
		mListView.setAdapter(mAdapter);
		
		enterFromPush = getIntent().getBooleanExtra( FROM_PUSH, false);
		
		mLevel = LogDisplayMode.Date;
		if(enterFromPush) {
			mLevel = LogDisplayMode.Log;
			mDateSelected = "recent";
		}
	}

	@Override
	protected void onResume() {
		// Reloads the list for the current level on every resume, so the data is refreshed when
		// the user returns; the Display level loads nothing.
		switch(mLevel){
		case Date:
			new LoadDateListAsync().execute();
			break;
		case Log:
			new LoadLogListAsyncForDate().execute(mDateSelected);
			break;
		}

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home mirrors Back: at the date level it closes the screen, and at the event level it
			// steps back to a fresh date list.
			switch(mLevel){
			case Date:
				finish();
				break;
			case Log:
				new LoadDateListAsync().execute();
				mLevel = LogDisplayMode.Date;
				break;
			
			}
			break;
		}
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = false;
		// Back is always consumed here, so the system never handles it; other keys go to the
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			rs = true;
			switch(mLevel){
			case Date:
				finish();
				break;
			case Log:
				new LoadDateListAsync().execute();
				mLevel = LogDisplayMode.Date;
				break;
			}
		}else
			rs = super.onKeyDown(keyCode, event);
		
		return rs;
	}
	
	private class PushListAdapter extends BaseAdapter {
		private JSONArray mData;

		public void setData(JSONArray data) {
			mData = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData != null ? mData.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			try {
				return mData != null ? mData.get(position) : null;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Rows are inflated fresh on each call. The same data array holds date strings at the
			// date level and event objects at the event level, so mLevel must match what setData
			// last received.
			if(mLevel == LogDisplayMode.Date) {
				view = generateDateItem(position);
			} else if (mLevel == LogDisplayMode.Log) {
				view = generateLogItem(position);
			} else {
				LogUtil.e("Undefined Mode: " + mLevel.toString());
			}
			return view;
		}

		private View generateDateItem(int position) {
			View view = LayoutInflater.from(IPCamApplication.getInstance()).inflate(R.layout.log_browser_date_item, null);
			TextView logContent = (TextView)view.findViewById(R.id.log_content);
			try {
				String mDate = mData.getString(position);
				logContent.setText(mDate);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}

		private View generateLogItem(int position) {
			LayoutInflater inflater = LayoutInflater.from(IPCamApplication.getInstance());
			View view = inflater.inflate(R.layout.push_item, null);

			TextView logTimeText = (TextView) view.findViewById(R.id.log_time);
			TextView logNodeText = (TextView) view.findViewById(R.id.log_node);
			TextView logChText = (TextView) view.findViewById(R.id.log_ch);
			TextView offText = (TextView) view.findViewById(R.id.log_offline);

			try {
				JSONObject push = mData.getJSONObject(position);
				
				String pushTime = push.getString("time");
				String pushNode = push.getString("mac");
				int pushCh = Integer.parseInt(push.getString("ch"));
				// Channels are zero-based in the record, so ch "0" is shown as "CH 1" unless a
				// known node supplies its own channel name.
				String channelName = "CH " + (pushCh+1);
				
				// Keeps the part after the last space; with no space, lastIndexOf gives -1, so the
				// whole string is shown.
				pushTime = pushTime.substring(pushTime.lastIndexOf(' ') + 1, pushTime.length());
				logTimeText.setText(pushTime);
				
				IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
				NodeController node = ipCamPool.getNodeByMac(pushNode);
				
				// An unknown MAC is shown as the raw MAC, and the offline marker appears only for
				// a known node that is not online.
				if(node != null){
					pushNode = node.getSite().getName();
					if(!node.getState().isOnline()){
						offText.setVisibility(View.VISIBLE);
					}
				}
				logNodeText.setText(pushNode);
				
				
				// A negative channel hides the channel label; INVISIBLE keeps its space in the
				// row.
				if(pushCh >= 0){
					logChText.setVisibility(View.VISIBLE);
					if(node!= null){
						channelName = node.getSite().getChannelName(pushCh);
					}
					logChText.setText(channelName);
				}else{
					logChText.setVisibility(View.INVISIBLE);
				}
	
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return view;
		}	
	}
	
	private class LoadDateListAsync extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			// The dialog is created only when none is showing, so overlapping loads share one.
			// Cancelling it during a date load closes the screen.
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(PushListActivity.this, "", "Loading", true, true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mProgressDialog = null;
						finish();
					}
				});
			}			
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(Void... nothing) {
			Parameters.DeviceType device_type = (Parameters.DeviceType) getIntent().getSerializableExtra(EXTRA_TARGET_DEVICE);

			// IP cameras and video servers use one request code; every other type, including a
			// missing extra, uses the other.
			if(device_type == Parameters.DeviceType.IPCam || device_type == Parameters.DeviceType.VideoServer){
				data = PushServer.getPush(2);
			}else{
				data = PushServer.getPush(3);
			}

			return data;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			mAdapter.setData(data);
			mListView.setOnItemClickListener(onItemClickBrowseLogItem);

			// An empty or failed fetch leaves zero rows, so the no-record caption is shown
			// instead.
			if (mAdapter.getCount() > 0) {
				mLogCaptionTextView.setVisibility(View.GONE);
			} else {
				mLogCaptionTextView.setText(R.string.msg_no_record);
				mLogCaptionTextView.setVisibility(View.VISIBLE);
			}
			
			if(enterFromPush){
				PushListActivity.this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
			}

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			super.onPostExecute(result);
		}
	}
	
	private class LoadLogListAsyncForDate extends AsyncTask<String, Void, JSONArray> {

		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {
				mProgressDialog = ProgressDialog.show(PushListActivity.this, "", "Loading", true, true);
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancels the fetch and falls back to the date level. Without FROM_PUSH,
						// the adapter still holds the date list and the date listener, so
						// resetting mLevel is enough. When entered from a push there is no date
						// list yet, so one is loaded.
						cancel(true);
						mProgressDialog = null;
						// back to Date Level
						if(enterFromPush){
							new LoadDateListAsync().execute();
						}
						mLevel = LogDisplayMode.Date;
					}
				});
			}
			super.onPreExecute();
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			String date = params[0];
			// Keeps characters 0-3, 5-6 and 8-9, dropping the separators at positions 4 and 7, so
			// a date entry becomes eight characters; "recent" is sent unchanged.
			if(!date.equals("recent")){
				String year = date.substring(0, 4);
				String month = date.substring(5, 7);
				String day = date.substring(8, 10);
				date = year + month + day;
			}
			Parameters.DeviceType device_type = (Parameters.DeviceType) getIntent().getSerializableExtra(EXTRA_TARGET_DEVICE);

			if(device_type == Parameters.DeviceType.IPCam || device_type == Parameters.DeviceType.VideoServer){
				data = PushServer.getPush(5, date);
			}else{
				data = PushServer.getPush(6, date);
			}
			
			return data;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			// The progress dialog can no longer be cancelled
			if (mProgressDialog != null)
				mProgressDialog.setCancelable(false);
			mAdapter.setData(data);
			mListView.setOnItemClickListener(onItemClickBrowsePushVideo);
			String caption = mDateSelected;
			
			if(enterFromPush){
				// Setup ActionBar
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
				actionBar.setTitle(R.string.actionbar_back);
				
				// Setup push event video caption
				if(mAdapter.getCount() >0){
					// Takes the date part of the first record's time (everything before its last
					// space) as both the caption and mDateSelected, so a later resume reloads that
					// date rather than "recent".
					JSONObject push = (JSONObject) mAdapter.getItem(0);
					try {
						String pushTime = push.getString("time");
						mDateSelected = pushTime.substring(0, pushTime.lastIndexOf(' '));
						caption = mDateSelected;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// Only the caption says so: mDateSelected stays the date asked for, which a
					// resume asks for again.
					caption = getString(R.string.msg_no_record);
				}
			}
			
			mLogCaptionTextView.setText(caption);
			mLogCaptionTextView.setVisibility(View.VISIBLE);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			super.onPostExecute(result);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// At the date level each item is a date string. mLevel switches at once, and the rows
			// are redrawn in the new mode when the task's onPostExecute sets the new data.
			mDateSelected = (String)mAdapter.getItem(position);
			(new LoadLogListAsyncForDate()).execute(mDateSelected);
			mLevel = LogDisplayMode.Log;
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickBrowsePushVideo = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			JSONObject push = (JSONObject) mAdapter.getItem(position);
			
			try {
				String pushMac = push.getString("mac");
				
				IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
				NodeController node = ipCamPool.getNodeByMac(pushMac);

				// Tapping an event for an unknown or offline node does nothing; otherwise the
				// whole record goes to PushVideoActivity as JSON text under "message".
				if((node!=null)&&(node.getState().isOnline())){
					Intent intentToPushVideoActivity = new Intent(PushListActivity.this, PushVideoActivity.class);
					intentToPushVideoActivity.putExtra("message", push.toString());
					startActivity(intentToPushVideoActivity);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
