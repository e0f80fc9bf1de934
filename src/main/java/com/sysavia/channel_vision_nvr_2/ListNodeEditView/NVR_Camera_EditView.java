/*
 * Edits one camera channel on the selected DVR and either saves or disables it. onCreate fills the
 * form from intent extras and looks up the DvrController in the application's pool. Save and
 * Disable set enable to 1 or 0, show a progress dialog with a 10 second timeout, and run a
 * background query that passes the form values and this activity as callback. The controller then
 * reports CameraSettingResult followed by CameraSettingState. The state callback shows a message
 * on the UI thread and, on success or disable, writes the settings and the title.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NVR_CameraSettingCallback;
import com.sysavia.channel_vision_nvr_2.R;

public class NVR_Camera_EditView extends SherlockFragmentActivity implements NVR_CameraSettingCallback
{
	private ProgressDialog mProgressDialog;
	/**
	 * Created with the activity, so it belongs to the main thread; it runs the timeout runnable
	 * there.
	 */
	private Handler ProgressDialogHandler = new Handler();
	
	private Button mDisableButton;
	private Button mSaveButton;
	private EditText mEditName;
	private EditText mEditIP;
	private EditText mEditPort;
	private EditText mEditAccount;
	private EditText mEditPassword;
	
	private String Camera_Name;
	private String Camera_IP;
	private String Camera_Port;
	private String Camera_Account;
	private String Camera_Password;
	/**
	 * 1 for Save, 0 for Disable. It is set before the query starts and read again when the
	 * callbacks arrive.
	 */
	private int enable;
	private int mChannel;	
	
	protected NodeConnection mConnection;
	
	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private DvrController mDvrController;	
	/**
	 * Set by CameraSettingResult and read by CameraSettingState and showMessage, so the result
	 * must arrive before the state.
	 */
	private boolean ConnectResult; //true or false
	private String ConnectState;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nvr_camera_info_edit);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);

		mEditName = (EditText) findViewById(R.id.site_setting_name_edit);
		mEditIP = (EditText) findViewById(R.id.site_setting_ip_edit);
		mEditPort = (EditText) findViewById(R.id.site_setting_port_edit);
		mEditAccount = (EditText) findViewById(R.id.site_setting_account_edit);
		mEditPassword = (EditText) findViewById(R.id.site_setting_password_edit);		
		mDisableButton = (Button) findViewById(R.id.site_setting_disable_button);
		mDisableButton.setOnClickListener(DisableConnectListener);
		mSaveButton = (Button) findViewById(R.id.site_setting_Save_button);
		mSaveButton.setOnClickListener(SaveListener);
		
		mIPCamApplication = (IPCamApplication) getApplicationContext();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		// The controller is null-checked before each use below, so a missing DVR turns the buttons
		// into no-ops apart from the progress dialog.
		mDvrController = mIPCamPool.getDvr(mIPCamApplication.getDvrSelected());
		
		
		Intent intent = getIntent();
		Camera_Name=intent.getStringExtra("Camera_Name");
		Camera_IP=intent.getStringExtra("Camera_IP");
		Camera_Port=intent.getStringExtra("Camera_Port");
		Camera_Account=intent.getStringExtra("Camera_Account");
		Camera_Password=intent.getStringExtra("Camera_Password");
		// Falls back to channel 0 when the extra is absent.
		mChannel=intent.getIntExtra("Camera_CH", 0);
		
		mEditName.setText(Camera_Name);
		mEditIP.setText(Camera_IP);
		mEditPort.setText(Camera_Port);
		mEditAccount.setText(Camera_Account);
		mEditPassword.setText(Camera_Password);	

		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    getSupportMenuInflater().inflate(R.menu.button_item_save, menu);
	    return false;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    super.onOptionsItemSelected(item);
	    switch(item.getItemId()){
	    case android.R.id.home:
	    	// The up button leaves without changes and reports RESULT_CANCELED to the caller.
	    	setResult(RESULT_CANCELED);
	    	finish();
	    	break;
	    }
		return false;		
	}
	
	private View.OnClickListener DisableConnectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			toggleProgressDialog();			
			enable=0;
			getNVR_Camera_setting();
		}
	};
	
	private View.OnClickListener SaveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			toggleProgressDialog();	
			enable=1;
			getNVR_Camera_setting();
		}
	};	
	
	/**
	 * Fires only if no answer has removed it within 10 seconds. It closes the progress dialog and
	 * shows a failure message.
	 */
	private Runnable checkProgressDialog = new Runnable() {
		@Override
		public void run() {
			toggleProgressDialog();
			mIPCamApplication.createDialog(NVR_Camera_EditView.this, "", "connectting failed, please try again.");
		}
	};
	
	/**
	 * A null mProgressDialog means the dialog is hidden. Showing it schedules the timeout and
	 * hiding it cancels the timeout, so calls must alternate show and hide.
	 */
	private void toggleProgressDialog() {
		if(mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "", "Loading");
			ProgressDialogHandler.postDelayed(checkProgressDialog, 10000);
		} else {
			mProgressDialog.dismiss();
			mProgressDialog = null;
			ProgressDialogHandler.removeCallbacks(checkProgressDialog);
		}
	}
	
	
	private void setNVR_Camera_setting()
	{
		String ip = mEditIP.getText().toString();
		String port = mEditPort.getText().toString();
		String account = mEditAccount.getText().toString();
		String password = mEditPassword.getText().toString();
		if (mDvrController != null) {
			mDvrController.setNVR_Camera_setting(mChannel, ip, port, account, password, enable, this);
			// The title is sent after the connection settings and uses the text currently in the
			// name field.
			mDvrController.setNVR_Camera_Title(mChannel+1, mEditName.getText().toString());
		} else {
			Log.d("Test-setNVRCamera", "Fuck!!!");
		}
	}
	
	private void setNVR_Camera_title()
	{
		if (mDvrController != null) {
			mDvrController.setNVR_Camera_Title(mChannel, mEditName.getText().toString());
		} else {
			Log.d("Test-setNVRCamera", "Fuck!!!");
		}
	}		
	
	private void getNVR_Camera_setting()
	{
		// The query runs on its own thread so the DVR call does not block the UI. Its answer comes
		// back through the two callback methods.
		new Thread(new Runnable() {			
			@Override
			public void run() {
				String ip = mEditIP.getText().toString();
				String port = mEditPort.getText().toString();
				String account = mEditAccount.getText().toString();
				String password = mEditPassword.getText().toString();
				if (mDvrController != null) 
				{
					mDvrController.getNVR_Camera_setting(mChannel, ip, port, account, password, enable, NVR_Camera_EditView.this);
				}
			}
		}).start();
	}
	
	private void showMessage()	{
		// Posted to the UI thread because the callbacks may arrive on the worker thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String errorMsg = null;
				// An answer after the timeout finds the dialog already closed.
				if(mProgressDialog != null)
					toggleProgressDialog();
				// Disabling reports a shutdown when the query answered. A false result or an
				// unknown state leaves errorMsg null.
				if(enable==0 && ConnectResult) {
					errorMsg = "The camera was shut down.";
				} else if(ConnectResult) {
					// For example, state "-2" produces the user/password message, and a value not
					// listed leaves errorMsg null.
					switch(ConnectState) {
						case "0":
							errorMsg = "Connection Successful !";
							 break;
						case "-1":
							errorMsg = "Please Check IP or Port.";
							break;
						case "-2":
							errorMsg = "Please Check User or Password.";
							break;
						case "-3":
							errorMsg = "Connection Failed.";
							break;
					}
				} 
				mIPCamApplication.createDialog(NVR_Camera_EditView.this, "", errorMsg);
			}
		});
	}	
	public void CameraSettingResult(boolean result) {
		ConnectResult=result;
	}

	public void CameraSettingState(String state) {
		ConnectState=state;
		showMessage();
		
		Log.d("Test - NVR_Camera_EditView", "This State =" + state);
		
		//ConnectState = “-1” -> 失败
        //ConnectState = “-2” -> 失败
        //ConnectState = “-3” -> 失败
        //ConnectState = “0”  -> 成功
		if ((ConnectResult && ConnectState.equals("0")) || (ConnectResult && enable==0))
		{
			setNVR_Camera_setting();
		}
		
	}		
}
