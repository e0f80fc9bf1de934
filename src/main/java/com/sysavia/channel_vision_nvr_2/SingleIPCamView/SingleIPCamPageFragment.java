/*
 * Shows one camera page of a swipeable single view: the live picture of an IP camera, or of one
 * DVR channel, with a toolbar for alarm output, live recording, snapshot, PTZ, audio and two-way
 * talk, an edit bar, and PTZ arrows plus swipe and pinch gestures. create() stores the page
 * number. That number is the camera's pool serial in IP camera mode and the channel number in DVR
 * mode. onCreateView binds the views and picks the device; onResume then registers the
 * SingleIPCamHandler and queues its information and stream messages. Each PTZ command goes two
 * ways at once: an intent to IPCamService carries the request, and a message to LocalHandler shows
 * an icon for it in the indicator strip for three seconds. Audio and talk state live in the shared
 * HuntStreamManager, so the buttons read their state from there rather than keeping their own.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.IPCamService;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeLiveView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.HuntNetworkCallback;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleDvrView.DvrSnapshotDialog;

import java.util.ArrayList;

/**
 * Acts as the click listener for the four PTZ arrow buttons; the toolbar buttons use
 * EditButtonsListener instead.
 */
public class SingleIPCamPageFragment extends Fragment implements View.OnClickListener{
	private static final String TAG = "SingleIPCamPageFragment";
	/**
	 * Orientation requested through setScreen; kept here so that onCreateView can apply it when
	 * the call came before the views existed.
	 */
	private boolean isLandscape = false;
	/**
	 * True while PTZ gestures own the live view's touch listener; the layout listener added by
	 * setDigitZoomOn checks it so as not to re-arm digital zoom during PTZ.
	 */
	private boolean isPTZstate = false;
	/**
	 * Set by startVideo: whether this page is the selected one and so may start the stream.
	 */
	private boolean readyForStartVideo = false;
	/**
	 * Count of PTZ arrow buttons and also of indicator slots in the command strip.
	 */
	public static final int ARROW_NUM = 4;
	public static final String ARG_PAGE = "page_num";
	/**
	 * Page index from the arguments: the IPCam pool serial in IP camera mode, the DVR channel in
	 * DVR mode.
	 */
	private int mCurrentPage;
	/**
	 * Static, so shared by every page; stopVideo resets it to false.
	 */
	public static boolean isAudioState = false;
	private NodeLiveView mIPCamImage = null;
	private TextView mIPCamText = null;
	private TextView mIPCamIP = null;
	private LinearLayout mFuncBar = null;
	private LinearLayout mAllToolBar  = null;
	private LinearLayout mEditBar = null;
	private RelativeLayout mPTZButtons = null;
	private ImageButton mAlertButton, mRecordButton, mSnapshotButton, mPTZButton;
	private ImageButton mAudioButton, mChatButton, mEditButton, mDeleteButton, mRotateButton;
	private IPCamApplication mIPCamApplication = null;
	
	private IPCamPool mIPCamPool = null;
	private IPCamController mIPCamSelected = null;
	private SingleTabButtonFragment.ButtonListener mButtonListener;
	
	private DvrController mDvrSelected = null;
	/**
	 * Pool serial of the DVR chosen in the application, read in DVR mode; LocalHandler compares
	 * PTZ messages against it.
	 */
	private int mDvrSelectedSN;
	
	/**
	 * Ordered up, right, down, left, and index-aligned with mPTZArrowButton.
	 */
	private static final int[] PTZ_Arrow_Ids = {
		R.id.single_ptz_up,	R.id.single_ptz_right, R.id.single_ptz_down,	R.id.single_ptz_left
	};
	private static final int[] PTZ_Indicator_Ids = {
		R.id.ipcam_ptz_command0, R.id.ipcam_ptz_command1, R.id.ipcam_ptz_command2, R.id.ipcam_ptz_command3
	};
	private ImageButton[] mPTZArrowButton = new ImageButton[ARROW_NUM];
	private LinearLayout mPtzCommands = null;
	private ImageView[] mPtzIndicator = new ImageView[ARROW_NUM];
	/**
	 * Icons for PTZ commands, looked up by command code: LocalHandler uses the code as an index,
	 * so codes sent must lie within 0 to 6.
	 */
	private int[] mPtzImageIdArray = { R.drawable.single_ptz_up, R.drawable.single_ptz_down, R.drawable.single_ptz_left, R.drawable.single_ptz_right, R.drawable.single_ptz_zoom_in, R.drawable.single_ptz_zoom_out, R.drawable.single_ptz_home };
	/**
	 * Drawable ids of recently sent PTZ commands, oldest first; each entry is added by
	 * LocalHandler and removed by one RemovePtzCommand three seconds later.
	 */
	private ArrayList<Integer> mPtzViewArray = new ArrayList<Integer>(); 
	
	private SingleIPCamHandler mSingleIPCamHandler = null;
	private LocalHandler mLocalHandler = null;
	private SinglePTZGestureDetector mSinglePTZGestureDetector = null;
	
	/**
	 * Factory for pager pages; the page number travels in the arguments bundle, which the
	 * framework keeps when it recreates the fragment.
	 */
	public static SingleIPCamPageFragment create(int pagerNum)
    {
        SingleIPCamPageFragment singlePageFragment = new SingleIPCamPageFragment();
        Bundle arg = new Bundle();
        arg.putInt(ARG_PAGE, pagerNum);
        singlePageFragment.setArguments(arg);
        return singlePageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle put there by create(); there is no default page number.
        mCurrentPage = getArguments().getInt(ARG_PAGE);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Registration comes first so the handler is live for the messages queued just after;
    	// onPause undoes it. The handler is built in onCreateView, which the fragment lifecycle
    	// runs before onResume.
    	mSingleIPCamHandler.register();
    	// Queued before startVideo's INITIATE_THREAD, so the page's information is handled before
    	// the stream thread is asked to start.
    	mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_INFORMATION);
    	startVideo();
    	// Audio and talk may have been toggled on another page, so the icons are read back from
    	// the shared stream manager.
    	detect_functions_statement();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	mSingleIPCamHandler.deregister();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// The host activity must implement ButtonListener, or this cast throws ClassCastException;
    	// the PTZ toolbar button reports to it.
    	mButtonListener = (SingleTabButtonFragment.ButtonListener)getActivity();
    	ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.single_page_fragment, container, false);
    	mIPCamImage = (NodeLiveView) rootView.findViewById(R.id.ipcam_single_image);
    	mIPCamText = (TextView) rootView.findViewById(R.id.ipcam_single_label);
    	mIPCamIP = (TextView) rootView.findViewById(R.id.ipcam_single_ip);
    	mAllToolBar = (LinearLayout) rootView.findViewById(R.id.single_view_tool_bar);
    	mFuncBar = (LinearLayout) rootView.findViewById(R.id.single_func_bar);
    	mAlertButton = (ImageButton) rootView.findViewById(R.id.single_alert);
    	mRecordButton = (ImageButton) rootView.findViewById(R.id.single_record);
    	mSnapshotButton = (ImageButton) rootView.findViewById(R.id.single_snapshot);
    	mPTZButton = (ImageButton) rootView.findViewById(R.id.single_ptz);
    	mAudioButton = (ImageButton) rootView.findViewById(R.id.single_audio);
    	mChatButton = (ImageButton) rootView.findViewById(R.id.single_chat);
    	
    	mEditBar = (LinearLayout) rootView.findViewById(R.id.single_edit_bar);
    	mEditButton = (ImageButton) rootView.findViewById(R.id.ipcam_single_edit);
    	mRotateButton = (ImageButton) rootView.findViewById(R.id.ipcam_single_rotate);
    	mDeleteButton = (ImageButton) rootView.findViewById(R.id.ipcam_single_delete);
    	
    	
    	// All toolbar and edit-bar buttons share EditButtonsListener, which dispatches on view id.
    	mAlertButton.setOnClickListener(EditButtonsListener);
    	mRecordButton.setOnClickListener(EditButtonsListener);
    	mSnapshotButton.setOnClickListener(EditButtonsListener);
    	mPTZButton.setOnClickListener(EditButtonsListener);
    	mAudioButton.setOnClickListener(EditButtonsListener);
    	mChatButton.setOnClickListener(EditButtonsListener);
    	mEditButton.setOnClickListener(EditButtonsListener);
    	mRotateButton.setOnClickListener(EditButtonsListener);
    	mDeleteButton.setOnClickListener(EditButtonsListener);
    	
    	mPTZButtons = (RelativeLayout) rootView.findViewById(R.id.single_ptz_layout);
    	// Arrow buttons are bound in PTZ_Arrow_Ids order and route to this fragment's onClick.
    	for (int i = 0; i < ARROW_NUM; i++) {
    		mPTZArrowButton[i] = (ImageButton) rootView.findViewById(PTZ_Arrow_Ids[i]);
    		mPTZArrowButton[i].setOnClickListener(this);
    	}
    	mPtzCommands = (LinearLayout) rootView.findViewById(R.id.ipcam_ptz_command);
    	for (int i = 0; i < ARROW_NUM; i++) {
    		mPtzIndicator[i] = (ImageView) rootView.findViewById(PTZ_Indicator_Ids[i]);
    	}
    	// Applies an orientation that setScreen may have stored before the views existed.
    	if (isLandscape) {
    		setLandscape();
    	}
    	else {
    		setPortrait();
    	}
    	// The handler takes the views just bound, so it is created only after them; the page
    	// number tells it which device to show.
    	mSingleIPCamHandler = new SingleIPCamHandler(getActivity(), mIPCamImage, mIPCamText, mIPCamIP, mCurrentPage);
    	mLocalHandler = new LocalHandler(getActivity());
    	mSinglePTZGestureDetector = new SinglePTZGestureDetector();
    	
    	mIPCamApplication = (IPCamApplication) getActivity().getApplication();
    	
    	mIPCamPool = mIPCamApplication.getIPCamPool();
    	// Only one of mIPCamSelected and mDvrSelected is set, chosen by the mode at this point;
    	// the other stays null, so later code must read the one that matches the mode.
    	if (mIPCamApplication.inIPCamMode()) {
    		mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
    	} else {
    		mDvrSelectedSN = mIPCamApplication.getDvrSelected();
    		mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
    	}
    	
    	// Newer firmware: a video server shows only the snapshot button; otherwise the four
    	// function buttons are shown and then trimmed to what the device reports. Older firmware
    	// hides all four.
    	if(mIPCamApplication.FwIsNew()){
    		if(SingleIPCamView.isVideoServer == 1){
    			setVideoServerVisible();
    		}else{
    			setFwIsNewVisible();
    			if (mIPCamApplication.inIPCamMode()) {
    	    		setDeviceFunction(mIPCamSelected.getState().isPTZ, mIPCamSelected.getState().isAlarm(), mIPCamSelected.getState().isSDCard());
    			} else {
    				// For a DVR only PTZ depends on the channel; alarm and SD card are passed as
    				// true, so alert and record stay visible.
    				setDeviceFunction(mDvrSelected.getState().isPTZChannel(mCurrentPage), true, true);
    			}
    		}
    		
    	}else{
    		setFwIsOldInvisible();
    	}
    	
    	// Digital zoom is on by default; setPTZon turns it off.
    	setDigitZoomOn();
    	mIPCamImage.setTxtLiveTime(mIPCamIP);
    	
    	return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Resyncs the audio and talk icons after a configuration change.
    	detect_functions_statement();
    }
    
	@Override
	public void onClick(View v) {
		// An arrow in IP camera mode acts only when the camera reports PTZ; in DVR mode it is sent
		// for this page's channel. When neither branch matches, the click is dropped.
		switch (v.getId()) {
		case R.id.single_ptz_up:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(NodeSite.PTZ_COMMAND_UP_CODE);	
			}
			else if (mIPCamApplication.inDvrMode()) {
				initiateDvrPTZService(NodeSite.PTZ_COMMAND_UP_CODE);
			}
			break;
		case R.id.single_ptz_right:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(NodeSite.PTZ_COMMAND_RIGHT_CODE);
			}
			else if (mIPCamApplication.inDvrMode()) {
				initiateDvrPTZService(NodeSite.PTZ_COMMAND_RIGHT_CODE);
			}
			break;
		case R.id.single_ptz_down:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(NodeSite.PTZ_COMMAND_DOWN_CODE);
			}
			else if (mIPCamApplication.inDvrMode()) {
				initiateDvrPTZService(NodeSite.PTZ_COMMAND_DOWN_CODE);
			}
			break;
		case R.id.single_ptz_left:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				initiatePTZService(NodeSite.PTZ_COMMAND_LEFT_CODE);
			}
			else if (mIPCamApplication.inDvrMode()) {
				initiateDvrPTZService(NodeSite.PTZ_COMMAND_LEFT_CODE);
			}
			break;
		}
	}
	
	@SuppressLint("NewApi")
	public void setDigitZoomOn() {
		if (mIPCamImage != null) {
			// Each call adds a layout listener to the live view. On each layout change it calls
			// NodeLiveView's setOnTouch unless PTZ is active, so digital zoom is re-armed after
			// the view is laid out again.
			mIPCamImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (!isPTZstate) {
						mIPCamImage.setOnTouch();
					}
				}
			});
		}
	}
	/**
	 * Undoes digital zoom through NodeLiveView's resetOnTouch; the null check covers calls before
	 * the view is bound.
	 */
	public void setDigitZoomOff() {
		if (mIPCamImage != null) {
			mIPCamImage.resetOnTouch();
		}
	}
	/**
	 * Order matters: digital zoom is turned off and isPTZstate set before the gesture listener
	 * takes the view's touches, so a later layout change does not re-arm zoom.
	 */
	public void setPTZon() {
		setPTZBtnInvisible();
		setDigitZoomOff();
		isPTZstate = true;
		// && binds tighter than ||: gestures are installed for a PTZ-capable IP camera or for any
		// DVR channel. Inside, the arrow pad and indicator strip are hidden, so swipes and pinches
		// on the picture become the controls.
		if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ || mIPCamApplication.inDvrMode()) {
			mIPCamImage.setOnTouchListener(mSinglePTZGestureDetector);
			mPTZButtons.setVisibility(View.INVISIBLE);
			mPtzCommands.setVisibility(View.GONE);
		}
	}
	/**
	 * Clearing the touch listener hands touches back before digital zoom is re-armed; isPTZstate
	 * is cleared so later layout changes re-arm it too.
	 */
	public void setPTZoff() {
		mIPCamImage.setOnTouchListener(null);
		mPTZButtons.setVisibility(View.INVISIBLE);
		mPtzCommands.setVisibility(View.GONE);
		setDigitZoomOn();
		isPTZstate = false;
	}
	
	public void setPTZBtnVisible() {
		mPTZButton.setVisibility(View.VISIBLE);
	}
	public void setPTZBtnInvisible() {
		mPTZButton.setVisibility(View.INVISIBLE);
	}
	/**
	 * Video-server layout: of the four function buttons only snapshot stays visible.
	 */
	public void setVideoServerVisible() {
		mAlertButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.VISIBLE);
		mPTZButton.setVisibility(View.INVISIBLE);
	}
	public void setVideoServerInvisible() {
		mAlertButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.INVISIBLE);
		mPTZButton.setVisibility(View.INVISIBLE);
	}
	public void setFwIsNewVisible() {
		mPTZButton.setVisibility(View.VISIBLE);
		mAlertButton.setVisibility(View.VISIBLE);
		mSnapshotButton.setVisibility(View.VISIBLE);
		mRecordButton.setVisibility(View.VISIBLE);
	}
	
	public void setFwIsOldInvisible() {
		mPTZButton.setVisibility(View.INVISIBLE);
		mAlertButton.setVisibility(View.INVISIBLE);
		mSnapshotButton.setVisibility(View.INVISIBLE);
		mRecordButton.setVisibility(View.INVISIBLE);
	}
	/**
	 * The edit bar and the function bar take turns: one is shown, the other removed from layout.
	 */
	public void setEditBtnVisible() 
	{
		mEditBar.setVisibility(View.VISIBLE);
		mFuncBar.setVisibility(View.GONE);
	}
	
	public void setEditBtnInvisible() 
	{
		mEditBar.setVisibility(View.GONE);
		mFuncBar.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Maps each flag to a visibility by multiplication: View.VISIBLE is 0 and View.INVISIBLE is 4,
	 * so true gives 4*0=0 (visible) and false gives 4*1=4 (invisible). Snapshot is not touched,
	 * and nothing changes on old firmware.
	 */
	public void setDeviceFunction(boolean isPTZ, boolean isAlarm, boolean isSDCard){
		int isAlarmInt = 0; int isPTZInt = 0; int isSDCardInt = 0;
		if(isAlarm) isAlarmInt = 0; else isAlarmInt =1;
		if(isPTZ) isPTZInt = 0; else isPTZInt =1;
		if(isSDCard) isSDCardInt = 0; else isSDCardInt =1;
    	if(mIPCamApplication.FwIsNew()){
    		mAlertButton.setVisibility(View.INVISIBLE*isAlarmInt);
    		mPTZButton.setVisibility(View.INVISIBLE*isPTZInt);
    		mRecordButton.setVisibility(View.INVISIBLE*isSDCardInt);
    	}
	}
	/**
	 * Each getter picks the IP camera or the DVR by the flag; only the one matching the mode at
	 * onCreateView is non-null, so the flag must match that mode.
	 */
	public boolean getDeviceisAlarm(boolean isIPCam){		
		return isIPCam ? mIPCamSelected.getState().isAlarm(): mDvrSelected.getState().isAlarm();
	}
	public boolean getDeviceisPTZ(boolean isIPCam){
		return isIPCam ? mIPCamSelected.getState().isPTZ: mDvrSelected.getState().isPTZChannel(mCurrentPage);
	}
	public boolean getDeviceisSDCard(boolean isIPCam){
		return isIPCam ? mIPCamSelected.getState().isSDCard(): mDvrSelected.getState().isSDCard();
	}
	
	/**
	 * Before onCreateView the views are null, so the value is only stored and applied there.
	 */
	public void setScreen(boolean landscape) {
		isLandscape = landscape;
		if (mIPCamText != null) {
			if (isLandscape) {
				setLandscape();
			}
			else {
				setPortrait();
			}
		}
	}
	/**
	 * Landscape gives the picture the whole page: label, IP, function bar and PTZ strip are
	 * removed from layout.
	 */
	public void setLandscape() {
		mIPCamText.setVisibility(View.GONE);
		mIPCamIP.setVisibility(View.GONE);
		mFuncBar.setVisibility(View.GONE);
		mPtzCommands.setVisibility(View.GONE);
	}
	public void setPortrait() {
		mIPCamText.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the IP text's space in the layout, unlike GONE in landscape.
		mIPCamIP.setVisibility(View.INVISIBLE);
		mFuncBar.setVisibility(View.VISIBLE);
		mPtzCommands.setVisibility(View.VISIBLE);
	}
	/**
	 * All three go through the same handler queue in order, so the old stream thread is destroyed
	 * before information and a new thread are set up. startVideo still skips the restart if this
	 * page is not the selected one.
	 */
	public void refreshVideo() {
		stopVideo();
		mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_INFORMATION);
		startVideo();
	}
	
	public void startVideo() {
		// Only the page on show starts the stream, since all pages share one stream manager; a
		// page without its view (before onCreateView) has no handler yet.
		readyForStartVideo = mIPCamApplication != null && mCurrentPage == (mIPCamApplication.inIPCamMode()
				? mIPCamApplication.getIPCamSelected() : mIPCamApplication.getChannelSelected());
		if (readyForStartVideo) {
			mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.INITIATE_THREAD);
		}
	}
	
	/**
	 * The null check covers calls made before onCreateView has built the handler; the audio flag
	 * is reset either way.
	 */
	public void stopVideo() {
		isAudioState = false;
		if (mSingleIPCamHandler != null) {
			mSingleIPCamHandler.sendEmptyMessage(SingleIPCamHandler.DESTROY_THREAD);
		}
	}
	
	/**
	 * Audio and talk switches go to the process-wide HuntStreamManager singleton rather than to
	 * this page.
	 */
	public void setAudio(boolean on) {
		HuntStreamManager.getInstance().setAudio(on);
	}
	
	public void setChat(boolean on) {
		HuntStreamManager.getInstance().setChat(on);
	}
	
	public NodeLiveView getImageView() {
		return mIPCamImage;
	}
	
	/**
	 * Does two things: posts MSG_PTZ_COMMAND_SENT to LocalHandler with the camera's site id and
	 * the code, for the on-screen indicator, and starts IPCamService with the command, camera id
	 * and code. Needs mIPCamSelected, so it applies to IP camera mode only.
	 */
	public void initiatePTZService(int code) {
		Message msg = new Message();
		msg.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
		msg.arg1 = mIPCamSelected.getSite().getId();
		msg.arg2 = code;
		mLocalHandler.sendMessage(msg);
		Intent intentLoadIPCamParameter = new Intent(getActivity(), IPCamService.class);
		intentLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_PTZ);
		intentLoadIPCamParameter.putExtra("IPCamId", mIPCamSelected.getSite().getId());
		intentLoadIPCamParameter.putExtra("IPCamPTZCommand", code);
		getActivity().startService(intentLoadIPCamParameter);
	}
	
	/**
	 * DVR counterpart: same indicator message, but the intent also carries the channel, which is
	 * this page's number.
	 */
	public void initiateDvrPTZService(int code) {
		Message msg = new Message();
		msg.what = IPCamHandler.MSG_PTZ_COMMAND_SENT;
		msg.arg1 = mDvrSelected.getSite().getId();
		msg.arg2 = code;
		mLocalHandler.sendMessage(msg);
		Intent intentLoadDvrParameter = new Intent(getActivity(), IPCamService.class);
		intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_PTZ);
		intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite().getId());
		intentLoadDvrParameter.putExtra("DvrPTZCommand", code);
		intentLoadDvrParameter.putExtra("DvrChannel", mCurrentPage);
		getActivity().startService(intentLoadDvrParameter);
	}
	
	/**
	 * Shows the oldest entries of mPtzViewArray in the first slots, at most ARROW_NUM of them, and
	 * hides the rest. Example: with 6 queued commands slots 0 to 3 show the first four; with 2,
	 * slots 0 and 1 show and slots 2 and 3 are hidden.
	 */
	private void refreshPtzCommand() {
		int lastCommandShow = 0;
		if (mPtzViewArray.size() > ARROW_NUM) {
			lastCommandShow = ARROW_NUM;
		}
		else {
			lastCommandShow = mPtzViewArray.size();
		}
		for (int i = 0; i < lastCommandShow; i++) {
			mPtzIndicator[i].setVisibility(View.VISIBLE);
			mPtzIndicator[i].setImageResource(mPtzViewArray.get(i));
		}
		for (int i = lastCommandShow; i < ARROW_NUM; i++) {
			mPtzIndicator[i].setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Handles only the PTZ-sent message itself and then passes every message on to IPCamHandler,
	 * so base handling still runs.
	 */
	public class LocalHandler extends IPCamHandler {
		public LocalHandler( Context context) {
			super(context);
		}

        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case MSG_PTZ_COMMAND_SENT:
        		Log.e(TAG, "MSG_PTZ_COMMAND_SENT");
        		int id = msg.arg1;
        		// The site id is mapped back to a pool serial: in IP camera mode it must be this
        		// page's camera, in DVR mode the selected DVR; otherwise the strip is left alone.
        		if((mIPCamApplication.inIPCamMode() && mIPCamPool.getIPCamSnById(id) == mCurrentPage)
        				|| (mIPCamApplication.inDvrMode() && mIPCamPool.getDvrSnById(id) == mDvrSelectedSN)) {
        			Log.e(TAG, "mIPCamPool.getIPCamSnById(id) == mIPCamSelectedSN");
            		// arg2 is the command code used as an index; a code beyond the array's seven
            		// entries throws.
            		int rid = mPtzImageIdArray[msg.arg2];
            		mPtzViewArray.add(rid);
            		// Every entry added gets one delayed removal of equal delay, so entries leave
            		// in the order they came, three seconds after each was added.
            		postDelayed(new RemovePtzCommand(),3000);
            		refreshPtzCommand();
        		}
        		break;
        	}
            super.handleMessage(msg);
        }
        
        public void showToast(final int stringID) {
    		// The toast is posted to the handler so it shows on the handler's thread, whichever
    		// thread calls the network callback, with the handler's context, which stays when the
    		// page is detached before the reply.
    		post(new Runnable() {
    			@Override
    			public void run() {
    				Toast.makeText(mContext, stringID, Toast.LENGTH_SHORT).show();
    			}
        	});
    	}
	}
	
	/**
	 * Removes index 0, the oldest entry, which is the one its matching add put in first since all
	 * delays are equal.
	 */
	private class RemovePtzCommand implements Runnable{
		@Override
		public void run() {
			mPtzViewArray.remove(0);
    		refreshPtzCommand();
		}
	}
	
	public class SinglePTZGestureDetector implements
			View.OnTouchListener, GestureDetector.OnGestureListener {

		/**
		 * Minimum fling travel in pixels, per axis, before a pan or tilt is sent.
		 */
		private static final int PTZ_THRESHOLD_X = 100;
		private static final int PTZ_THRESHOLD_Y = 100;

		private GestureDetector mGestureDetector = new GestureDetector(this);

		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		/**
		 * Set to ZOOM when a second finger lands; a pinch is judged only when a finger lifts in
		 * that mode.
		 */
		int mode = NONE;

		/**
		 * Finger spacing when the second finger landed and when one lifted.
		 */
		float oldDist = 1f;
		float newDist = 1f;

		@Override
		public boolean onDown(MotionEvent e) {
			// onTouch returns the detector's result, and true here on the first touch keeps the
			// view receiving the rest of the gesture, which onFling needs.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		/**
		 * Each axis is judged on its own, so one diagonal fling can send two commands. Rightward
		 * travel sends LEFT and downward travel sends UP: from (100,100) to (260,230) moves 160
		 * right and 130 down, both above 100, and sends LEFT then UP.
		 */
		@Override
		public boolean onFling(MotionEvent flingStartPoint,
				MotionEvent flingEndPoint, float velocityX, float velocityY) {

			float flingStartPointX = flingStartPoint.getX();
			float flingStartPointY = flingStartPoint.getY();
			float flingEndPointX = flingEndPoint.getX();
			float flingEndPointY = flingEndPoint.getY();

			float absFlingDistanceX = Math.abs(flingStartPointX
					- flingEndPointX);
			float absFlingDistanceY = Math.abs(flingStartPointY
					- flingEndPointY);

			Boolean flingDirectionX = flingStartPointX < flingEndPointX;
			Boolean flingDirectionY = flingStartPointY < flingEndPointY;

			if (absFlingDistanceX > PTZ_THRESHOLD_X) {
				if (flingDirectionX) {
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) 
						initiatePTZService(NodeSite.PTZ_COMMAND_LEFT_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_LEFT_CODE);
				} else { // drag from right to left
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) 
						initiatePTZService(NodeSite.PTZ_COMMAND_RIGHT_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_RIGHT_CODE);
				}
			}
			if (absFlingDistanceY > PTZ_THRESHOLD_Y) {
				if (flingDirectionY) {
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) 
						initiatePTZService(NodeSite.PTZ_COMMAND_UP_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_UP_CODE);
				} else {
					if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) 
						initiatePTZService(NodeSite.PTZ_COMMAND_DOWN_CODE);
					else if (mIPCamApplication.inDvrMode())
						initiateDvrPTZService(NodeSite.PTZ_COMMAND_DOWN_CODE);
				}
			}
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// ACTION_MASK strips the pointer index so multi-touch actions match the cases below.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				// While a finger is down the parent may not intercept, so a swipe meant for PTZ is
				// not taken by an enclosing view; lifting the finger lifts the block.
				stopInterceptEvent();
				break;

			case MotionEvent.ACTION_UP:
				startInterceptEvent();
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				this.oldDist = spacing(event);
				mode = ZOOM;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// A pinch is judged once, on lift: wider than at start zooms in, otherwise zooms
				// out, equal spacing included. Example: 120 px at start and 200 px at lift sends
				// zoom in.
				if (mode == ZOOM) {
					newDist = spacing(event);
					if (newDist > oldDist) {// zoom in
						if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) 
							initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
						else if (mIPCamApplication.inDvrMode())
							initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
					} else {// zoom out
						if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) 
							initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
						else if (mIPCamApplication.inDvrMode())
							initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
					}
				}
				mode = NONE;
				break;
			}

			// Every event, pinch ones included, is also fed to the detector, which reports flings.
			return mGestureDetector.onTouchEvent(event);
		}

		private void stopInterceptEvent() {
			mIPCamImage.getParent().requestDisallowInterceptTouchEvent(true);
		}

		private void startInterceptEvent() {
			mIPCamImage.getParent().requestDisallowInterceptTouchEvent(false);
		}

		/**
		 * Straight-line distance between the first two pointers; fingers at (0,0) and (30,40) give
		 * 50. Called only for pointer down and up actions, when at least two pointers are present.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}
	}
	
	/**
	 * Asks for confirmation; OK stops audio and talk before deleting, Cancel only closes the
	 * dialog.
	 */
	private void checkItemDelete(final int selectedIPCamSN){
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String checkMessage= getActivity().getString(R.string.check_delete_dialog);
        builder.setTitle(checkMessage);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog,int id) {
		    	setAudio(false);
		 		setChat(false);
		 		itemDelete(selectedIPCamSN);
		     }
    	});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id){
				
			}
		});
		builder.create().show();
    }
	
	public void itemDelete(final int selectedIPCamSN) {
		// The push API request runs on its own thread, since Android forbids network calls on the
		// main thread. Its result is only logged, and the removal below does not wait for it, so the
		// address is taken before.
		final String api = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getPushSetApi(false);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String outcome = UrlUtil.getString(api);
				LogUtil.d("getPushSetApi"+outcome);
				
			}
		}).start();
		// Removal by pool serial; on success the hosting activity is finished. On failure the
		// camera is still in the pool, so its name can be read for the message.
		Boolean removeResult = mIPCamPool.removeIPCam(selectedIPCamSN);
		
		if (removeResult) {
			// Close the activity
			getActivity().finish();
			
			Log.e(TAG, "Removing IPCam: " + selectedIPCamSN);
		} else {
			String name = mIPCamPool.getIPCam(selectedIPCamSN).getSite().getName();
			String errorMessage = getActivity().getString(R.string.error_remove_ipcam) + " " + name;
			
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Error Removing IPCam: " + name);
		}
	}
	  
	/**
	 * Dispatch for toolbar and edit-bar buttons by view id; ids without a case fall to default and
	 * do nothing.
	 */
	private View.OnClickListener EditButtonsListener = new View.OnClickListener() {
	    	 @Override
	         public void onClick(View v) {
	             switch(v.getId())
	             {
					case R.id.single_chat:
						// Chat and audio toggle from the current state held by the stream manager,
						// not from the icon, so the icon follows that state.
						if(HuntStreamManager.getInstance().isChatOn()) {
							mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_off));
							setChat(false);
						} else {
							mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_on));
							setChat(true);
						}
						break;
					case R.id.single_audio:
						if(HuntStreamManager.getInstance().isAudioOn()) {
							mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_mute));
							setAudio(false);
						} else {
							mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_out));
							setAudio(true);
						}
						break;
					case R.id.single_snapshot:
						// IP camera snapshots get the live view; DVR snapshots get the channel and
						// null in its place.
						if (mIPCamApplication.inIPCamMode()) {
							new SnapshotDialog(getActivity(), mIPCamSelected, mIPCamImage,
				                    false).show();
						} else {
							// DVR mode
							new DvrSnapshotDialog(getActivity(), mDvrSelected, mCurrentPage, null,
				                    false).show();
						}
						
						break;
					case R.id.single_ptz:
					    // PTZ mode is not toggled here; the request goes to the host activity
					    // through ButtonListener.
					    mButtonListener.buttonClickListener(SingleTabButtonFragment.ButtonListener.MSG_PTZ);
						break;
					case R.id.single_alert:
						if (mIPCamApplication.inIPCamMode()) {
							// Replies arrive through HuntNetworkCallback as a string resource id,
							// and LocalHandler shows it as a toast.
							mIPCamSelected.setAlarmOut(new HuntNetworkCallback() {
								@Override
								public void onGetResponse(int stringID) {
									mLocalHandler.showToast(stringID);
								}
							});
						}
						else {
							mDvrSelected.setAlarmOut(mCurrentPage, new HuntNetworkCallback() {
								@Override
								public void onGetResponse(int stringID) {
									mLocalHandler.showToast(stringID);
								}
							});
						}
						break;
					case R.id.single_record:
						if (mIPCamApplication.inIPCamMode()) {
							// Without playback support the request is not sent; a toast explains
							// and the listener returns early.
							if (!mIPCamSelected.getState().hasPlayBack) {
								mLocalHandler.showToast(R.string.live_record_unsupport);
								return;
							}
							mIPCamSelected.setLiveRecord(new HuntNetworkCallback() {
								@Override
								public void onGetResponse(int stringID) {
									mLocalHandler.showToast(stringID);
								}
							});
						}
						else {
							mDvrSelected.setLiveRecord(mCurrentPage, new HuntNetworkCallback() {
								@Override
								public void onGetResponse(int stringID) {
									mLocalHandler.showToast(stringID);
								}
							});
						}
						break;
					case R.id.ipcam_single_edit:
						// Audio and talk are turned off before leaving for the edit screen.
						setAudio(false);
				 		setChat(false);
				 		Intent intentToEditIPCamView = new Intent(getActivity(), ListNodeEditView.class); 
				 		getActivity().startActivity(intentToEditIPCamView); 
				 		break;
					case R.id.ipcam_single_delete:
						// The page number is passed as the pool serial, which it is in IP camera
						// mode.
						checkItemDelete(mCurrentPage);
						break;	
					default:
						break;
	             }
	         }

			
	     };
	     /**
	      * Sets the audio and talk icons from the stream manager's state, using the same drawables
	      * as the toggles in EditButtonsListener.
	      */
	     private void detect_functions_statement(){
				if(HuntStreamManager.getInstance().isAudioOn()) {
					mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_out));
				} else {
					mAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_mute));
				}
				if(HuntStreamManager.getInstance().isChatOn()) {
					mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_on));
				} else {
					mChatButton.setImageDrawable(getResources().getDrawable(R.drawable.chatting_off));
				}
	     	
	     }
	}
