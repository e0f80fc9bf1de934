/*
 * Shows the main menu, whose four buttons open the camera list, the recorder list, the photo album
 * and the settings screen. onCreate starts push registration in the background and records whether
 * the activity was opened from a notification. onResume then either forwards that notification to
 * a live-view or playback screen, or re-enables the buttons. Each button removes every click
 * listener before it launches an activity, so the buttons stay inert until the next onResume. When
 * a notification is handled, its ID is moved to the front of a recent-ID list kept in
 * SharedPreferences.
 */
package com.sysavia.channel_vision_nvr_2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gcm.GCMRegistrar;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.Parameters.DeviceType;
import com.sysavia.channel_vision_nvr_2.Parameters.PushModeType;
import com.sysavia.channel_vision_nvr_2.PushVideo.PushListActivity;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;
import com.sysavia.channel_vision_nvr_2.image.grid_viewer;
import com.sysavia.channel_vision_nvr_2.setting.SettingView;

import java.util.StringTokenizer;

public class iProSecuMainMenu extends SherlockFragmentActivity {
	private final static String TAG = "iProSecuMainMenu";
	
	private LinearLayout mButtonIpcam;
	private LinearLayout mButtonDvrNvr;
	private LinearLayout mButtonAlbum;
	private LinearLayout mButtonSetting;
	private IPCamApplication mIPCamApplication;
	
	/**
	 * Set from the "FROM_PUSH" extra and cleared once the notification is handled, so later
	 * resumes show the plain menu.
	 */
	private Boolean enterFromPush;
	private SharedPreferences prefs; 
	private int pushID;
	
	// most recent push IDs, newest first
	static int savedIdList[] = new int[GCMIntentService.maxNotificationNum];
	
	private View.OnClickListener GoListIpcam = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			mIPCamApplication.enterIPCamMode();
			
			Intent intentToListIPCam = new Intent(iProSecuMainMenu.this, ListIPCamView.class);
			startActivity(intentToListIPCam);
		}
	};
	
	/**
	 * Opens the same list screen as the camera button; only the application mode set beforehand
	 * differs.
	 */
	private View.OnClickListener GoListDvr = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			mIPCamApplication.enterDvrMode();
			
			Intent intentToListDvr = new Intent(iProSecuMainMenu.this, ListIPCamView.class);
			startActivity(intentToListDvr);
		}
	};
	
	private View.OnClickListener GoAlbum = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			
			Intent intentToAlbum = new Intent(iProSecuMainMenu.this, grid_viewer.class);
			startActivity(intentToAlbum);
		}
	};

	private View.OnClickListener GoSetting = new View.OnClickListener() {
		public void onClick(View v) {
			deactivateButtons();
			
			Intent intentToSetting = new Intent(iProSecuMainMenu.this, SettingView.class);
			startActivity(intentToSetting);
		}
	};
	
	// go back to main menu util  
	public static void goBack(Context context) {
		// Brings the menu to the top, broadcasts "finish" to other listeners, and then ends the
		// process.
		Intent intent = new Intent(context, iProSecuMainMenu.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		IPCamApplication.getInstance().getApplicationContext().sendBroadcast(new Intent("finish"));
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Runs the registration checks off the main thread, and registers only when no registration ID
	 * is stored yet (an empty string).
	 */
	private class GCMTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
		    GCMRegistrar.checkDevice(iProSecuMainMenu.this);
		    GCMRegistrar.checkManifest(iProSecuMainMenu.this);
		    
		    final String regId = GCMRegistrar.getRegistrationId(iProSecuMainMenu.this);
		    if (regId.equals("")) {
		    	GCMRegistrar.register(iProSecuMainMenu.this, "YOUR_GCM_SENDER_ID");
		    }
		
		return null;
		} 
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu);
		
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);

		mButtonIpcam = (LinearLayout) findViewById(R.id.button_enter_ipcam);
		mButtonDvrNvr = (LinearLayout) findViewById(R.id.button_enter_dvrnvr);
		mButtonAlbum = (LinearLayout) findViewById(R.id.button_enter_album);
		mButtonSetting = (LinearLayout) findViewById(R.id.button_enter_setting);
		mIPCamApplication = (IPCamApplication)getApplication();
		
			// Registration runs on every creation; the task itself skips re-registering.
			new GCMTask().execute();
			
		// The flag is read here and again in onNewIntent, because a reused activity does not pass
		// through onCreate.
		enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
		LogUtil.d("enterFromPush:" + enterFromPush);
	}
	
    @Override
    protected void onResume() {
		// The mode is reset on every resume, before any button can set it again.
		mIPCamApplication.resetMode();
		
		// Routing table: LiveView opens SingleIPCamView, passing IPCam or otherwise NVR. Playback
		// opens PushListActivity for IPCam or DvrPlaybackView (PlayBackType 1) for NVR. Any other
		// combination leaves notifyIntent null, which shows the menu.
		if (enterFromPush) {
			// Needed, because this Activity is also used to enter regular, to avoid entering in a loop
			enterFromPush = false;
			// A missing "PUSHID" extra counts as ID 0.
			pushID = getIntent().getIntExtra("PUSHID", 0);
			RefreshNotificationIDs();
			
			Intent notifyIntent = null;
			DeviceType device_type = 
				(DeviceType) getIntent().getSerializableExtra("EXTRA_TARGET_DEVICE");
			PushModeType mode_type = 
				(PushModeType) getIntent().getSerializableExtra("PUSH_MODE_TYPE");
			if (mode_type == PushModeType.LiveView) {
				notifyIntent = new Intent(this, SingleIPCamView.class);
				notifyIntent.putExtra("PUSH_NODE_MAC", getIntent().getStringExtra("PUSH_NODE_MAC"));
				notifyIntent.putExtra("message", getIntent().getStringExtra("message"));
				notifyIntent.putExtra("FROM_PUSH", true);
				if (device_type == DeviceType.IPCam) {
					notifyIntent.putExtra("EXTRA_TARGET_DEVICE", DeviceType.IPCam);				
				} else {
					notifyIntent.putExtra("EXTRA_TARGET_DEVICE", DeviceType.NVR);					
				}
			} else if (mode_type == PushModeType.Playback) {
				if (device_type == DeviceType.IPCam) {
					notifyIntent = new Intent(this, PushListActivity.class);
					notifyIntent.putExtra("EXTRA_TARGET_DEVICE", DeviceType.IPCam);
					notifyIntent.putExtra("FROM_PUSH", true);
				} else if (device_type == DeviceType.NVR) {
					notifyIntent = new Intent(this, DvrPlaybackView.class);
					notifyIntent.putExtra("EXTRA_TARGET_DEVICE", DeviceType.NVR);	
					notifyIntent.putExtra("message", getIntent().getStringExtra("message"));
					notifyIntent.putExtra("PlayBackType", 1);
					notifyIntent.putExtra("FROM_PUSH", true);
				}
			}
			if (notifyIntent != null) {
				startActivity(notifyIntent);
			} else {
				activateButtons();
			}
		} else {
			activateButtons();
		}
		super.onResume();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so that onResume, which follows onNewIntent, reads the new
		// notification's extras.
		setIntent(intent);
		enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
		super.onNewIntent(intent);
	}

	private void activateButtons() {
		mButtonIpcam.setOnClickListener(GoListIpcam);
		mButtonDvrNvr.setOnClickListener(GoListDvr);
		mButtonAlbum.setOnClickListener(GoAlbum);
		mButtonSetting.setOnClickListener(GoSetting);
	}
	
	private void deactivateButtons() {
		mButtonIpcam.setOnClickListener(null);
		mButtonDvrNvr.setOnClickListener(null);
		mButtonAlbum.setOnClickListener(null);
		mButtonSetting.setOnClickListener(null);
	}
	
	/**
	 * Moves pushID to slot 0 and saves the list as comma-separated text. Assuming six slots
	 * holding "7,3,9,2,5,8," with push 9, the match is at index 2 and the result is 9,7,3,2,5,8.
	 * When there is no match, matchIndex stays 0, so only slot 0 is overwritten: push 4 gives
	 * 4,3,9,2,5,8. If an ID appears twice, the later match wins.
	 */
	private void RefreshNotificationIDs() {
		 prefs = getSharedPreferences("NOTIFICATIONS", 0);
		 String pushIDs = prefs.getString("PUSH_IDS", "0,1,2,3,4,5,");
		 StringTokenizer tokenizer = new StringTokenizer(pushIDs, ",");
	     
		 int matchIndex = 0;
		 for (int i=0; i<savedIdList.length; i++) {
			 savedIdList[i] = Integer.parseInt(tokenizer.nextToken());
			 if (pushID==savedIdList[i]) matchIndex = i;
		 }
		 for (int i=matchIndex; i>0; i--) {
			 savedIdList[i]=savedIdList[i-1];
		 }
		 savedIdList[0] = pushID;
		 
		 StringBuilder idList = new StringBuilder();		 
			for (int i=0; i<savedIdList.length; i++) {
				idList.append(savedIdList[i]);
				idList.append(",");
			}
		 prefs = getSharedPreferences("NOTIFICATIONS", 0);
		 // commit() writes the preferences synchronously before returning.
		 prefs.edit().putString("PUSH_IDS", idList.toString()).commit();
		 LogUtil.d("pushIDs " + idList);
	}
}
