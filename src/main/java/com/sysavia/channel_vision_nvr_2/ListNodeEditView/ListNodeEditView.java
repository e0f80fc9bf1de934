/*
 * Edits an existing camera or recorder entry, or creates one, from a form filled either from the
 * node selected in the pool or from intent extras. Each save, save-as-new or test action builds a
 * NodeSite from the fields, checks that none is empty, and starts CheckNodeStatusAsync to probe
 * the device off the UI thread. Depending on the probed state and the app's IPCam or DVR mode, the
 * probe either shows warning dialogs or calls goSaveNode. goSaveNode sets the node's type flags,
 * then shows a test result or starts saveNodeAsync, which adds or updates the pool entry and
 * closes the screen. The tasks share activity fields such as mController, mNodeSerialNumber,
 * saveAsNew, testConnect and the video-server counters, and a non-null mProgressDialog keeps a
 * second probe from starting.
 */
package com.sysavia.channel_vision_nvr_2.ListNodeEditView;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.IPCamService;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeState;
import com.sysavia.channel_vision_nvr_2.R;

public class ListNodeEditView extends SherlockFragmentActivity  {

	/**
	 * Intent extra keys read by initializeNodeData only when no node is selected, to prefill a new
	 * entry.
	 */
	public static final String KEY_NODE_IP 		= "ListNodeEditView.IP";
	public static final String KEY_NODE_PORT 	= "ListNodeEditView.Port";
	public static final String KEY_NODE_NAME 	= "ListNodeEditView.Name";

	public static final int MENU_ITEM_SAVE      = 1;
	public static final int MENU_ITEM_DELETE    = 2;
	public static final int MENU_ITEM_DISCARD   = 3;
	
	public static final String TAG = "ListNodeEditView";

	/**
	 * Base name taken from the first video-server channel saved; each channel entry is then named
	 * from it with a "_CH n" suffix.
	 */
	private String VideoServerName = null;
	/**
	 * Replaced by every probe; onPostExecute, goSaveNode, saveNodeAsync and initNVRchResolution
	 * all read its state, so they depend on a probe having run first.
	 */
	private NodeController mController;
	/**
	 * Strings returned by connect, connectMac and isDVRdevice on the worker thread, compared
	 * against literal markers in onPostExecute.
	 */
	private String errorMessage;
	private String MacErrorMessage;
	private String isDVRdeviceError;

	/**
	 * True only for the test button; goSaveNode then reports the result instead of saving, and the
	 * warning dialogs hide their save buttons.
	 */
	private boolean testConnect = false;
	/**
	 * When set, saveNodeAsync forces mNodeSerialNumber to -1, so the entry is added rather than
	 * updated.
	 */
	private boolean saveAsNew = false;
	/**
	 * Set when an existing IPCam-flagged node is updated, so the video-server close logic treats
	 * it as a single edit.
	 */
	private boolean isEditForVideoServer = false;

	private EditText mEditName;
	private EditText mEditIP;
	private EditText mEditPort;
	private EditText mEditAccount;
	private EditText mEditPassword;
	private ToggleButton mPushCheckBox;
	private ToggleButton mStreamSelector;

	private Button mTestButton;
	private Button mSaveButton;
	private Button mSaveAsNewButton;
	private LinearLayout mStatuslayout;
	private TextView mStatus;

	private IPCamApplication mIPCamApplication;
	private Context mContext;
	private IPCamController mIPCam;
	private DvrController mDvr;
	private ListIPCamView mListIPCamView;
	private IPCamPool mIPCamPool;
	private NodeSite mNodeSite;
	/**
	 * Index of the selected node in the IPCam or DVR list of the pool, depending on mode; -1 means
	 * a new node is being created.
	 */
	private int mNodeSerialNumber;

	/**
	 * Non-null while a probe or save runs; saveNode ignores clicks while it is set, and each path
	 * that stops work dismisses it and sets it back to null.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * VideoServerCount counts the channel entries added so far; VideoServerNum is how many the
	 * current save should add.
	 */
	private int VideoServerCount = 0;
	private int VideoServerNum;
	
	/**
	 * Static, so it outlives this activity; set only after newly added video-server channels are
	 * saved.
	 */
	public static boolean isVideoServerBack = false;

	private String PushVideoAlertTitle;
	private String PushVideoAlertMessage;
	private String PushVideoAlertMessage2;
	private String PushVideoAlertMessage3;
	private String PushVideoAlertMessage4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_setting);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mEditName 		= (EditText)findViewById(R.id.site_setting_name_edit);
		mEditIP 		= (EditText)findViewById(R.id.site_setting_ip_edit);
		mEditPort 		= (EditText)findViewById(R.id.site_setting_port_edit);
		mEditAccount 	= (EditText)findViewById(R.id.site_setting_account_edit);
		mEditPassword 	= (EditText)findViewById(R.id.site_setting_password_edit);
		mPushCheckBox   = (ToggleButton)findViewById(R.id.checkbox_push);
		mPushCheckBox.setOnClickListener(PushVideoListener);
		mStreamSelector = (ToggleButton)findViewById(R.id.site_setting_stream);
		mStatuslayout   = (LinearLayout)findViewById(R.id.site_setting_status_layout);
		mStatus 	    = (TextView)findViewById(R.id.site_setting_status);

		mTestButton 	= (Button)findViewById(R.id.site_setting_test_button);
		mTestButton.setOnClickListener(TestConnectListener);
		mSaveButton 	= (Button)findViewById(R.id.site_setting_Save_button);
		mSaveButton.setOnClickListener(SaveListener);
		mSaveAsNewButton= (Button)findViewById(R.id.site_setting_save_as_new_button);
		mSaveAsNewButton.setOnClickListener(SaveAsNewListener);

		mIPCamApplication = (IPCamApplication)this.getApplicationContext();
		mContext = this;
		mIPCamPool = mIPCamApplication.getIPCamPool();
		// The app mode decides which pool list the selected index refers to, and later whether a
		// device counts as the expected type.
		if ( mIPCamApplication.inIPCamMode()) {
			mNodeSerialNumber = mIPCamApplication.getIPCamSelected();
			if (mNodeSerialNumber != -1){
				mIPCam = mIPCamPool.getIPCam(mNodeSerialNumber);
				mNodeSite = mIPCam.getSite();
			}
		} else {
			mNodeSerialNumber = mIPCamApplication.getDvrSelected();
			if (mNodeSerialNumber != -1){
				mDvr = mIPCamPool.getDvr(mNodeSerialNumber);
				mNodeSite = mDvr.getSite();
			}
		}

		initializeNodeData();

	}

	public void initializeNodeData()
	{
		// A selected node fills the form from its stored site; -1 falls through to the defaults
		// for a new entry.
		if (mNodeSerialNumber != -1){
			mEditName.setText(mNodeSite.getName());
			mEditIP.setText(mNodeSite.getIp());
			mEditPort.setText(mNodeSite.getPort());
			mEditAccount.setText(mNodeSite.getAccount());
			mEditPassword.setText(mNodeSite.getPassword());

			// The push toggle shows as on only when the site both supports push and has it
			// enabled.
			if (mNodeSite.canPush() && mNodeSite.isPushOn()){
				mPushCheckBox.setChecked(true);
			}
			else{
				mPushCheckBox.setChecked(false);
			}
			if (mNodeSite.getHighQuality()){
				mStreamSelector.setChecked(true);
			}
			else{
				mStreamSelector.setChecked(false);
			}
			// The status text takes the first matching state in the order online, loading, bad
			// account, bad position, and falls back to offline.
			if(mIPCamApplication.inIPCamMode()) {
				if(mIPCam.getState().isOnline()){
					mStatus.setText(R.string.ipcam_status_online);
				}
				else if(mIPCam.getState().isLoading()){
					mStatus.setText(R.string.ipcam_status_loading);
				}
				else if(mIPCam.getState().isBadAccount()){
					mStatus.setText(R.string.ipcam_status_bad_account);
				}
				else if(mIPCam.getState().isBadPosition()) {
					mStatus.setText(R.string.ipcam_status_bad_position);
				}
				else {
					mStatus.setText(R.string.ipcam_status_offline);
				}
			}
			else {
				if(mDvr.getState().isOnline()){
					mStatus.setText(R.string.ipcam_status_online);
				}
				else if(mDvr.getState().isLoading()){
					mStatus.setText(R.string.ipcam_status_loading);
				}
				else if(mDvr.getState().isBadAccount()){
					mStatus.setText(R.string.ipcam_status_bad_account);
				}
				else if(mDvr.getState().isBadPosition()) {
					mStatus.setText(R.string.ipcam_status_bad_position);
				}
				else {
					mStatus.setText(R.string.ipcam_status_offline);
				}
			}
			mStatuslayout.setVisibility(View.VISIBLE);
		}
		else{
			String defaultName = getIntent().getStringExtra(KEY_NODE_NAME);
			if(defaultName != null){ mEditName.setText(defaultName); }

			String defaultIP = getIntent().getStringExtra(KEY_NODE_IP);
			if(defaultIP != null){ mEditIP.setText(defaultIP); }

			String defaultPort = getIntent().getStringExtra(KEY_NODE_PORT);
			if(defaultPort != null){ mEditPort.setText(defaultPort); }

			// A new entry starts with default credentials and the high-quality stream toggle on,
			// and the status row is hidden because no device has been probed.
			mEditAccount.setText("admin");
			mEditPassword.setText("admin");
			mStreamSelector.setChecked(true);

			mStatuslayout.setVisibility(View.GONE);

			// When any extra prefilled the form, the home action is titled as cancel; it still
			// calls discardNode.
			if(defaultName != null || defaultIP != null || defaultPort != null){
				final ActionBar actionBar = getSupportActionBar();
				actionBar.setTitle(R.string.actionbar_cancel);
				actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			}
		}
	}

	@Override
	public boolean	onCreateOptionsMenu  (Menu menu){
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.button_item_save, menu);


		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		// Home discards without saving; both menu save items reset testConnect so a previous test
		// click does not turn the save into a test.
		switch (item.getItemId()){
		case android.R.id.home:
			discardNode();
			break;
		case R.id.menu_save:
			testConnect = false;
			saveAsNew = false;
			saveNode();
			break;
		case R.id.menu_save_as_new:
			testConnect = false;
			saveAsNew = true;
			saveNode();
			break;
		}

		return false;
	}

	/**
	 * Acts only when the toggle is switched on and just shows a mode-specific notice of four
	 * message parts joined by newlines; the toggle state itself is read later by saveNode.
	 */
	private View.OnClickListener PushVideoListener 	= new View.OnClickListener() {  //Check Push Notification
		@Override
		public void onClick(View v) {
			if(mPushCheckBox.isChecked()){
				Log.d(TAG,"Push Notification OPEN!!!");
				if(mIPCamApplication.inIPCamMode())
				{
					Log.d(TAG,"is From IPCam!!!");
					PushVideoAlertTitle = mContext.getString(R.string.alert_push_video_tittle);
					PushVideoAlertMessage = mContext.getString(R.string.alert_push_video_message_IPCam_1);
					PushVideoAlertMessage2 = mContext.getString(R.string.alert_push_video_message_IPCam_2);
					PushVideoAlertMessage3 = mContext.getString(R.string.alert_push_video_message_IPCam_3);
					PushVideoAlertMessage4 = mContext.getString(R.string.alert_push_video_message_IPCam_4);

				}else{
					Log.d(TAG,"is From DVR!!!");
					PushVideoAlertTitle = mContext.getString(R.string.alert_push_video_tittle);
					PushVideoAlertMessage = mContext.getString(R.string.alert_push_video_message_NVR_1);
					PushVideoAlertMessage2 = mContext.getString(R.string.alert_push_video_message_NVR_2);
					PushVideoAlertMessage3 = mContext.getString(R.string.alert_push_video_message_NVR_3);
					PushVideoAlertMessage4 = mContext.getString(R.string.alert_push_video_message_NVR_4);
				}

				mIPCamApplication.createDialog(mContext, PushVideoAlertTitle,PushVideoAlertMessage+" \n"+PushVideoAlertMessage2+"\n"+PushVideoAlertMessage3+"\n"+PushVideoAlertMessage4); // create Alert!!!
			}
		}
	};

	/**
	 * Sets only testConnect; saveAsNew keeps whatever the last save action left, which decides how
	 * goSaveNode handles a video server.
	 */
	private View.OnClickListener TestConnectListener 	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			testConnect = true;
			saveNode();

		}
	};


	private View.OnClickListener SaveListener 	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			testConnect = false;
			saveAsNew = false;
			saveNode();

		}
	};


	private View.OnClickListener SaveAsNewListener 	= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			testConnect = false;
			saveAsNew = true;
			saveNode();
		}
	};



	/**
	 * Returns an empty string when all five text fields are non-empty, otherwise the
	 * incomplete-info message; saveNode treats any non-empty result as a failure.
	 */
	private String checkInput(NodeSite node){
		String errorMessage = "";
		if ( (node.getName().length() == 0) ||
				(node.getIp().length() == 0) ||
				(node.getPort().length() == 0) ||
				(node.getAccount().length() == 0) ||
				(node.getPassword().length() == 0) ){         //when some data incomplete
			errorMessage = mContext.getString(R.string.error_info_incomplete);
		}

		return errorMessage;
	}

	public void saveNode() {
		// Constructor arguments follow the form order: name, IP, port, account, password, push
		// toggle, stream toggle.
		NodeSite newNode = new NodeSite(
				mEditName.getText().toString(),
				mEditIP.getText().toString(),
				mEditPort.getText().toString(),
				mEditAccount.getText().toString(),
				mEditPassword.getText().toString(),
				mPushCheckBox.isChecked(),
				mStreamSelector.isChecked());

		String errorMessage = checkInput(newNode);
		if(errorMessage.length() > 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String title = mContext.getString(R.string.title_error);
			builder.setTitle(title);
			builder.setMessage(errorMessage);
			String ok = mContext.getString(R.string.dialog_ok);
			builder.setNegativeButton(ok, nullListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		else{
			// A running probe or save leaves the dialog set, so repeated taps do not start a
			// second probe.
			if(mProgressDialog == null){
				new CheckNodeStatusAsync().execute(newNode);
			}
		}
	}


	/**
	 * Returns RESULT_CANCELED so the caller knows nothing was saved.
	 */
	public void discardNode() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private DialogInterface.OnClickListener nullListener = new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		// Back finishes without calling setResult, then still passes the key to the superclass.
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Probes the entered device and turns the resulting NodeState into either a save or a user
	 * prompt; mNode keeps the probed site for the dialog callbacks.
	 */
	private class CheckNodeStatusAsync extends AsyncTask<NodeSite,Void,NodeState> {

		private NodeSite mNode;

		@Override
		protected void onPreExecute() {
			String connecting = mContext.getString(R.string.ipcam_status_loading);
			// Indeterminate and not cancelable, so the user cannot dismiss it while the probe
			// runs; it also marks the activity as busy.
			mProgressDialog = ProgressDialog.show(mContext, "", connecting, true, false);
			super.onPreExecute();
		}

		@Override
		protected NodeState doInBackground(NodeSite... node) {
			// Runs on the worker thread and writes activity fields that onPostExecute reads after
			// the task completes; the three controller calls run in this order on the same
			// controller.
			mNode = node[0];

			mController = new NodeController(mNode);
			errorMessage = mController.connect();
			MacErrorMessage = mController.connectMac();
			isDVRdeviceError = mController.isDVRdevice();
			Log.d(TAG,"MacErrorMessage = "+MacErrorMessage);
			Log.d(TAG,"PushErrorMessage = "+errorMessage);
			return mController.getState();
		}

		@Override
		protected void onPostExecute(NodeState state) {
			// A save below stores one entry, unless a new video server is split per channel.
			VideoServerNum = 1;
			// Within the online case the branches are tested in order and the first match wins, so
			// type mismatches are reported before push, MAC or DVR markers are checked.
			if(state.isOnline()){
				// IPCam mode, but the device is neither an IPCam nor a video server. The neutral
				// button gets the save-as-DVR caption and calls goSaveNode(true), which in IPCam
				// mode clears both flags so the node is stored as a DVR.
				if ( (!state.isIPCam) && mIPCamApplication.inIPCamMode() && (!state.isVideoServer) ) {
					String errorMsg = mContext.getString(R.string.warning_not_ipcam);
					String operationContinue = mContext.getString(R.string.dialog_save_dvr);
					String operationCancel = mContext.getString(R.string.dialog_save_ipcam);
					TripleOptionAlert(errorMsg,operationCancel,operationContinue);
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				else if(((state.isIPCam) && (!mIPCamApplication.inIPCamMode()))||
						((!state.isIPCam) && (!mIPCamApplication.inIPCamMode()) && (state.isVideoServer)) ){
					String errorMsg = mContext.getString(R.string.warning_not_dvr);
					String operationContinue = mContext.getString(R.string.dialog_save_dvr);
					String operationCancel = mContext.getString(R.string.dialog_save_ipcam);
					if(state.isVideoServer){
						OneOptionAlert(errorMsg);
					}else{
						TripleOptionAlert(errorMsg,operationContinue,operationCancel);
					}
					mProgressDialog.dismiss();
					mProgressDialog = null;

				} else if(errorMessage !=null && errorMessage.equals("device full")) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.err_full_device);
					String ok = mContext.getString(R.string.dialog_ok);
					builder.setNegativeButton(ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!testConnect)
								goSaveNode(false);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();



				}else if(MacErrorMessage != null && errorMessage != null && !state.isVideoServer){ //Check MAC AUTH and Firmware
					// With both markers present the combined warning is chosen; if neither marker
					// matches, warningAlert stays null and the dialog has no message but OK still
					// saves.
					String warningAlert = null;
					if(errorMessage.equals("PushNull") && MacErrorMessage.equals("MacAuthBad")){
						warningAlert = getResources().getString(R.string.warning_mesg_FW_AUTH_unsupported);
					}else if(errorMessage.equals("PushNull")){
						warningAlert = getResources().getString(R.string.warning_mesg_FW_unsupported);
					}else if(MacErrorMessage.equals("MacAuthBad")){
						warningAlert = getResources().getString(R.string.warning_mesg_AUTH_unsupported);
					}

					AlertDialog.Builder d = new AlertDialog.Builder(mContext);
					d.setTitle(R.string.title_warning);
					d.setMessage(warningAlert);
					// Only OK leaves it, so goSaveNode closes the progress dialog still up behind it.
					d.setCancelable(false);

					d.setNegativeButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							goSaveNode(false);
						}
					});
					d.create().show();


				}else if(isDVRdeviceError != null && isDVRdeviceError.equals("isDVRdevice") && !state.isIPCam) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
					String errorMsg = mContext.getString(R.string.warning_is_DVR_Device);
					OneOptionAlert(errorMsg);


				}else if(mController.getState().isIPCam && !mController.getState().isVideoServer){// onlyipcam
					// Plain IPCam: saved directly, keeping the current mode's type.
					goSaveNode(false);

				}else if(!mController.getState().isIPCam && mController.getState().isVideoServer){ //onlyvideoserver
					// A video server that reports no channel is stored as one entry.
					VideoServerNum = Math.max(1, mController.getState().getVideoNumber());
					// Example: a new 4-channel video server calls goSaveNode four times, and each
					// save task names its entry from VideoServerCount, giving "X_CH 1" to "X_CH 4"
					// for base name X. A test or an edit of an existing node calls it once.
					if(testConnect || !(mNodeSerialNumber == -1 || saveAsNew)){ // test or edit existing node
						goSaveNode(false);
					}
					else{ // add VideoServer node, one per channel
						for(int i = 0; i < VideoServerNum; i++ ){
							goSaveNode(false);
						}
					}

				}else{ // ipcam and videoserver true
					// Reached when both flags are set, or when the device has neither flag in DVR
					// mode, so neither the IPCam nor the video-server branch matched.
					goSaveNode(false);
				}
			}
			else if(state.isOffline()){
				// Offline: DualOptionAlert still lets the user save the unreachable node unless
				// testing.
				String errorMsg = mContext.getString(R.string.warning_node_offline);
				DualOptionAlert(errorMsg);
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			else if(state.isBadAccount()) {
				String errorMsg = mContext.getString(R.string.warning_bad_account);
				// A video server with a bad account can only be cancelled; other devices may still
				// be saved via Continue.
				if(state.isVideoServer){
					OneOptionAlert(errorMsg);
				}else{
					DualOptionAlert(errorMsg);
				}
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			else {
				// Any other state only closes the progress dialog, leaving the form open for
				// another try.
				Log.e(TAG, "Unknow State");
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			super.onPostExecute(state);
		}

		/**
		 * createAnother true stores the node as the type opposite to the app mode. In IPCam mode
		 * false sets ipcam 1 and copies the probed video-server flag, and true clears both. In DVR
		 * mode false clears both, and true sets ipcam 1 and copies the flag.
		 */
		private void goSaveNode(boolean createAnother){
			if(createAnother) {
				if(mIPCamApplication.inIPCamMode()) {
					mNode.setIpcam(0);
					mNode.setVideoServer(0);
				} else {
					mNode.setIpcam(1);
					if(mController.getState().isVideoServer) {
						mNode.setVideoServer(1);
					}else {
						mNode.setVideoServer(0);
					}
				}
			}
			else {
				if(mIPCamApplication.inIPCamMode()) {
					mNode.setIpcam(1);
					if(mController.getState().isVideoServer) {
						mNode.setVideoServer(1);
					}else {
						mNode.setVideoServer(0);
					}
				} else {
					mNode.setIpcam(0);
					mNode.setVideoServer(0);
				}
			}

			// The name is fetched on a separate thread and posted back to the field through
			// mEditName.post, since views may only be touched on the UI thread.
			if(mNode.getName().length() == 0){// fetch the device name when none was entered
				new Thread(new Runnable() {

					@Override
					public void run() {
						String getNameApi = mNode.getNameApi();
						String getNameString = UrlUtil.getString(getNameApi);

						if(getNameString != null){

							// The first "<br>" piece is used, keeping the text after its first
							// "="; with no "=" indexOf gives -1 and the whole piece is kept.
							String[] splitString = getNameString.split("<br>");
							String mname = splitString[0].substring(splitString[0].indexOf("=")+1);


							LogUtil.d("getNameString"+mname);
							mNode.setName(mname);

							mEditName.post(new Runnable() {

								@Override
								public void run() {
									mEditName.setText(mNode.getName());
								}

							});
						}
					}
				}).start();
			}




			// A test closes the progress dialog itself, because no save task follows to do it.
			if(testConnect) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
				// A plain IPCam gets a TestConnectDialog from a freshly connected controller;
				// anything else gets a bare success alert.
				if(mNode.isIpcam() && !mNode.isVideoServer()) {
					IPCamController ipcam = new IPCamController(mNode);
					ipcam.connect();
					TestConnectDialog dialog = new TestConnectDialog(mContext, ipcam);
					dialog.show();
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.msg_successful);
					String ok = mContext.getString(R.string.dialog_ok);
					builder.setNegativeButton(ok, nullListener);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
			else {
				new saveNodeAsync().execute(mNode);
			}
		}
		/**
		 * saveNodeListener keeps the mode's type; saveNodeInverseListener saves as the opposite
		 * type via goSaveNode(true).
		 */
		private DialogInterface.OnClickListener saveNodeListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				goSaveNode(false);
			}
		};

		private DialogInterface.OnClickListener saveNodeInverseListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				goSaveNode(true);
			}
		};

		/**
		 * Continue saves the node anyway and appears only outside test mode; Cancel does nothing.
		 */
		private void DualOptionAlert(String errorMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String title = mContext.getString(R.string.title_warning);
			builder.setTitle(title);
			builder.setMessage(errorMsg);
			if(!testConnect) {
				String operationContinue = mContext.getString(R.string.dialog_continue);
				builder.setPositiveButton(operationContinue, saveNodeListener);
			}
			String operationCancel = mContext.getString(R.string.dialog_cancel);
			builder.setNegativeButton(operationCancel, nullListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Shows at most two buttons: caption2 on a neutral button that saves as the opposite type
		 * (only when not testing), and Cancel.
		 */
		private void TripleOptionAlert(String errorMsg, String caption1, String caption2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String title = mContext.getString(R.string.title_warning);
			builder.setTitle(title);
			builder.setMessage(errorMsg);
			if(!testConnect) {
				builder.setNeutralButton(caption2, saveNodeInverseListener);
			}
			String operationCancel = mContext.getString(R.string.dialog_cancel);
			builder.setNegativeButton(operationCancel, nullListener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Offers only Cancel, so the node cannot be saved from this warning.
		 */
		private void OneOptionAlert(String errorMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			String title = mContext.getString(R.string.title_warning);
			builder.setTitle(title);
			builder.setMessage(errorMsg);
			String operationCancel = mContext.getString(R.string.dialog_cancel);
			builder.setNegativeButton(operationCancel, nullListener);
			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}

	private class saveNodeAsync extends AsyncTask<NodeSite,Void,Boolean> {

		/**
		 * Index of the saved entry in the IPCam list, used to look it up after adding; set to -1
		 * for newly added video-server channels.
		 */
		int mSavedNodeSerialNumber;

		@Override
		protected void onPreExecute() {
			// The MAC and firmware warning path leaves the probe's dialog open, so it is reused
			// here instead of stacking a second one.
			if (mProgressDialog == null){
				mProgressDialog = ProgressDialog.show(mContext, "", "Connecting...", true, false);
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(NodeSite... node) {

			NodeSite newSiteInfo = node[0];
			Boolean modifyResult;

			if (saveAsNew) {
				// Writes the activity field, so after a save-as-new this screen no longer refers
				// to the original node.
				mNodeSerialNumber = -1;
			}

			mSavedNodeSerialNumber = mNodeSerialNumber;
			if(mNodeSerialNumber == -1) { // save as new (no node selected)
				if(newSiteInfo.isIpcam() && !newSiteInfo.isVideoServer()) {
					// The list size read before adding is used as the new entry's index for the
					// lookup after the add.
					mSavedNodeSerialNumber = mIPCamPool.getIpcamSize();
					modifyResult = mIPCamPool.addIPCam(newSiteInfo);
				}
				else if(newSiteInfo.isVideoServer()) {
					mSavedNodeSerialNumber = mIPCamPool.getIpcamSize();
					if(VideoServerName == null){
						VideoServerName  = newSiteInfo.getName();
					}

					// Example: base name "Gate" with VideoServerCount 0 gives "Gate_CH 1" and
					// channel 0, then the count becomes 1.
					newSiteInfo.setName(VideoServerName + "_CH " + (VideoServerCount+1));
					newSiteInfo.setVideoServerCH(VideoServerCount);
					VideoServerCount = VideoServerCount + 1;
					modifyResult =  mIPCamPool.addIPCam(newSiteInfo);
				}

				else {
					// The DVR list size before adding becomes mNodeSerialNumber, which getDvr uses
					// below to connect the new recorder.
					mNodeSerialNumber = mIPCamPool.getDvrSize();
					newSiteInfo.setNVRchResolution(initNVRchResolution(mStreamSelector.isChecked()));
					modifyResult = mIPCamPool.addDvr(newSiteInfo);
				}
			}
			else {
				if(newSiteInfo.isIpcam()) {
					// This marks an edit, so onPostExecute closes after one save and leaves
					// isVideoServerBack untouched.
					isEditForVideoServer = true;
					modifyResult =  mIPCamPool.updateIPCam(mNodeSerialNumber, newSiteInfo);
				}
				else{
					// Existing DVR: the per-channel resolution string is rebuilt from the stream
					// toggle and the split mode is set to 4.
					newSiteInfo.setNVRchResolution(initNVRchResolution(mStreamSelector.isChecked()));
					newSiteInfo.setSplitMode(4);
					modifyResult = mIPCamPool.updateDvr(mNodeSerialNumber, newSiteInfo);
				}
			}

			// A new or updated plain IPCam gets the online placeholder snapshot and a load command
			// sent to IPCamService with its site id; a DVR is connected; video-server channels get
			// neither.
			if(modifyResult) {
				if(newSiteInfo.isIpcam() && !newSiteInfo.isVideoServer()) {
					IPCamController ipcam = mIPCamPool.getIPCam(mSavedNodeSerialNumber);

					Resources res = mContext.getResources();
					Drawable onlineImage = res.getDrawable(R.drawable.online_state);
					ipcam.setSnapshot(onlineImage);

					Intent intentLoadIPCamParameter = new Intent(mContext, IPCamService.class);
					intentLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD);
					intentLoadIPCamParameter.putExtra("IPCamId", mIPCamPool.getIPCam(mSavedNodeSerialNumber).getSite().getId());
					startService(intentLoadIPCamParameter);
				}
				else if(!newSiteInfo.isVideoServer()){
					DvrController dvr = mIPCamPool.getDvr(mNodeSerialNumber);

					dvr.connect();
				}
			}
			// newly added video server channels are not tied to a single serial number
			if(mController.getState().isVideoServer && !isEditForVideoServer)
				mSavedNodeSerialNumber=-1;

			return modifyResult;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The result code is set before deciding whether to finish, so only the last task to
			// finish determines what the caller receives.
			if(result) {
				setResult(RESULT_OK);
			}
			else {
				Log.e(TAG, "Modified Error");
				setResult(RESULT_CANCELED);
			}
			// A video server closes the screen only once every channel task has counted in
			// (VideoServerCount equals VideoServerNum) or when an existing node was edited. In
			// that case mSavedNodeSerialNumber was not reset to -1. isVideoServerBack is set only
			// for newly added channels.
			if((VideoServerCount == VideoServerNum && mController.getState().isVideoServer )|| (mSavedNodeSerialNumber != -1 && mController.getState().isVideoServer)) { //edit node or save node
				mProgressDialog.dismiss();
				mProgressDialog = null;
				// Resetting the counter lets a later add on this screen start naming from "_CH 1"
				// again.
				VideoServerCount = 0;
				if(!isEditForVideoServer)
					isVideoServerBack = true; 
				finish();
			}else if((mController.getState().isIPCam && !mController.getState().isVideoServer) || (!mController.getState().isIPCam && !mController.getState().isVideoServer) ){
				mProgressDialog.dismiss();
				mProgressDialog = null;
				finish();
			}
			super.onPostExecute(result);	
		}
	}

	private String initNVRchResolution(boolean resolution) { // one digit per channel: 0 = sub stream, 1 = main stream
		// The channel count comes from the last probe's state, so a device that reports no
		// channels yields an empty string.
		int chSize = mController.getState().getVideoNumber();
		String chReso= "";
		// Example: 4 channels with the toggle on give "1111"; with it off, "0000".
		for(int i =0; i <chSize ;i++){
			chReso = chReso + ((resolution)?("1"):("0"));
		}
		return chReso;
	}
}
