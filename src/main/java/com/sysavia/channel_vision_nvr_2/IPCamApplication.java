/*
 * Application singleton that holds the camera and DVR pool, plus the selection, mode and playback
 * state that screens share through getInstance. On start it marks every pool entry as Loading,
 * starts one staggered connect thread per DVR, asks IPCamService to load each IPCam's parameters
 * and registers for GCM push. Connect threads report back by sending a refresh message, carrying
 * the entry's pool index, to whichever IPCamHandler is registered at that moment. Playback times
 * are kept as whole seconds and turned into UTC-formatted strings, several of them with the month
 * shifted down by one.
 */
package com.sysavia.channel_vision_nvr_2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class IPCamApplication extends Application {

    public static final boolean DEBUG = true;
    public static final boolean DEBUG_PRINT_OUT = true;
    public static final int DEFAULT_SPLIT_MODE = 4;
    public static final String DEBUG_LOG_TAG = "iProSecu2";
    
    public static final String PREF_NAME = "tw.com.hunt";
    public static final String SNAPSHOT_PATH = "snapshot.Path";
    /**
     * Default snapshot folder is the DCIM directory under external storage, resolved once when the
     * class loads.
     */
    public static final String SNAPSHOT_PATH_DEFAULT =
        Environment.getExternalStorageDirectory().getAbsolutePath() +
        File.separator +
        "DCIM";

    /**
     * Assigned first in onCreate; getInstance returns null until then.
     */
    static IPCamApplication mInstance;
    
    private IPCamPool mIPCamPool; // store a list of video channels
    private IPCamHandler mIPCamHandler = null; // currently registered handler
    /**
     * All selection fields start at -1 until a setter stores an index.
     */
    private Integer mIPCamSelected = -1; // Latest selected IPCam
    private Integer mDvrSelected = -1; // Latest selected DVR
    private Integer mChannelSelected = -1; // Latest selected Channel
    private Integer mVideoServerSelected = -1;
    private Integer mVideoServerChannelSelected = -1;
    /**
     * Seconds value read by every playback formatter below. It stays null until setDvrPlaybackTime
     * or setDvrPlaybackTime_pushvideo runs, and the formatters unbox it, so one of those must be
     * called first.
     */
    private Integer mDvrPlaybackTime;
    private Integer mRecordLength;
    /**
     * Daylight saving offset in milliseconds last applied by setDvrPlaybackTime_pushvideo, or 0
     * when DST was not in effect at the parsed time.
     */
    private Integer mDstSavings = 0;
    /**
     * Expected IPCam count, supplied through setRightListSize and compared by setListViewLoading
     * against a freshly built pool.
     */
    private int rightListSize = 0;

    public static final int MODE_UNDEFINED = 0;
    public static final int MODE_IPCAM = 1;
    public static final int MODE_DVR = 2;

    /**
     * Holds one of the MODE_ constants. It is set by enterIPCamMode, enterDvrMode or setEnterMode,
     * and setEnterMode stores any int as given.
     */
    private int mMode = MODE_UNDEFINED;

    private static final int FW_isUNDEFINED = 0;
    private static final int FW_isNEW = 1;
    private static final int FW_isOLD = 2;

    /**
     * Starts undefined, so FwIsNew and FwIsOld both return false until one of the enterFw methods
     * runs.
     */
    private int mFwVersion = FW_isUNDEFINED;

    private int mIPcamSplitMode = DEFAULT_SPLIT_MODE;

    public static IPCamApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
    	// Assigned before the pool is built, so getInstance works for anything created from here
    	// on.
    	mInstance = this;
        mIPCamPool = new IPCamPool(this);

        // Set IPCams' initial state to Loading
        for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
            IPCamController mIPcam = mIPCamPool.getIPCam(mSN); 
            // Done in its own loop ahead of the connect threads, so no entry is still unmarked
            // when a thread begins.
            mIPcam.getState().setLoading();
        }
        // Set DVRs' initial state to Loading
        for (int mSN=0; mSN < mIPCamPool.getDvrSize(); mSN++) {
            DvrController mDvr = mIPCamPool.getDvr(mSN); 
            mDvr.getState().setLoading();
        }
        
        // Asynchronously connect to DVRs
        for (int mSN=0; mSN < mIPCamPool.getDvrSize(); mSN++) {
            // Only DVRs get connect threads here; IPCam connect threads are started by setListView
            // or setListViewLoading.
            new InitiateDvr(mSN).start();
        }        

        // Asynchronously load IPCam Parameters
        for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
            IPCamController mIPcam = mIPCamPool.getIPCam(mSN);
            Intent mLoadIPCamParameter = new Intent(this, IPCamService.class);
            mLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD);
            mLoadIPCamParameter.putExtra("IPCamId", mIPcam.getSite().getId());
            // Each request carries the camera's site id rather than its pool index, and one
            // service start is made per camera.
            startService(mLoadIPCamParameter);
        }

        LogUtil.setup(LogUtil.DebugLevel.VERBOSE, "Example iProSecu v.3");
        UidUtil.setup(this);
        
		// Register for GCM push notifications
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// An empty registration id means the device is not registered yet, so a new registration
		// is requested; otherwise the existing registration is handed to GCMIntentService.
		if (GCMRegistrar.getRegistrationId(this).equals("")) {
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			GCMIntentService.registerDevice(this);
		}        
    }

    /*
     * IPCamPool related
     */
    public IPCamPool getIPCamPool() {
        return mIPCamPool;
    }

    public Integer getIPCamSelected() {
        return mIPCamSelected;
    }
    public void setIPCamSelected(Integer newChannel) {
    	mIPCamSelected = newChannel;
    }
    
    public Integer getDvrSelected() {
        return mDvrSelected;
    }
    public void setDvrSelected(Integer newChannel) {
    	mDvrSelected = newChannel;
    }
    /*
     * IPCam Channel Operation
     */
    public Integer getChannelSelected() {
        return mChannelSelected;
    }
    public void setChannelSelected(Integer newChannel) {
        mChannelSelected = newChannel;
    }
    public void setVideoServerSelected(Integer newChannel) {
    	mVideoServerSelected = newChannel;
    }
    
    public Integer getVideoServerSelected() {
    	return mVideoServerSelected;
    }
    
    public void setVideoServerChannelSelected(Integer newChannel) {
    	mVideoServerChannelSelected = newChannel;
    }
    
    public Integer getVideoServerChannelSelected() {
    	return mVideoServerChannelSelected;
    }
    
    public void registerHandler(IPCamHandler newHandler) {
        mIPCamHandler = newHandler;
    }
    public IPCamHandler getHandler() {
        return mIPCamHandler;
    }

    /*
     * Mode (IPCam or DVR) operation
     */
    public boolean inIPCamMode() {
        return (mMode == MODE_IPCAM);
    }
    public boolean inDvrMode() {
        return (mMode == MODE_DVR);
    }
    public boolean FwIsNew() {
        return (mFwVersion == FW_isNEW);
    }
    public boolean FwIsOld() {
        return (mFwVersion == FW_isOLD);
    }
    public void enterIPCamMode() {
        mMode = MODE_IPCAM;
    }
    public void enterDvrMode() {
        mMode = MODE_DVR;
    }
    public void setEnterMode(int _mode) {
        mMode = _mode;
    }    
    public void enterFwIsNew() {
        mFwVersion = FW_isNEW;
    }
    public void enterFwIsOld() {
        mFwVersion = FW_isOLD;
    }    
    public void resetMode() {
        mMode = MODE_UNDEFINED;
    }

    public Integer getDvrPlaybackTime() {
        return mDvrPlaybackTime;
    }
    public Integer getRecordLength() {
    	return mRecordLength;
    }
    
    public Integer getDvrPlayBackTimeLength(){
    	// Returns start seconds plus record length. Both fields must be non-null, because unboxing
    	// a null Integer throws NullPointerException.
    	return mDvrPlaybackTime + mRecordLength;
    }
    
    // Formats the playback time as yyMMddHHmmss with a zero-based month
    public String getDvrPlaybackTimeString(){
    	SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
    	format.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Calendar mCalendar = Calendar.getInstance();
    	// Multiplying by 1000L widens the result to long, so second counts above about 2.1 million
    	// do not overflow as int milliseconds.
    	mCalendar.setTimeInMillis(mDvrPlaybackTime * 1000L);
    	String dateCheck = format.format(mCalendar.getTime());
    	String Month_sub = dateCheck.substring(2, 4);
    	// Characters 2 to 4 hold the month. For example, 240315120000 gives 3, and the branch
    	// below writes 02 to produce 240215120000.
    	int IntMonth = Integer.valueOf(Month_sub);
    	String real_month="";
    	
    	// Values 0 to 9 get a leading zero so the string stays 12 characters. The values 10 and
    	// 11, from November and December, are already two digits, and January becomes 00.
    	if((IntMonth - 1) < 10){
			real_month = String.valueOf(IntMonth - 1);
			real_month = dateCheck.substring(0, 2) + "0" + real_month + dateCheck.substring(4);
		}
		else {
	    	  real_month = String.valueOf(IntMonth - 1);
	    	  real_month = dateCheck.substring(0, 2) + real_month + dateCheck.substring(4);
		}
    	  
    	return real_month;
    }
    
    public String getDvrPlaybackTimeStringEnd_format(int EventLength){
    	
    	SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");
    	mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	// EventLength is in seconds and is added before the month roll.
    	Integer playBackTimeLength = mDvrPlaybackTime + EventLength;
    	cal.setTimeInMillis(playBackTimeLength * 1000L);
    	// Only HH:mm:ss is printed, so the output is the UTC time of day of the offset playback
    	// time. The calendar is in UTC too, so the month roll keeps that time of day.
    	cal.roll(Calendar.MONTH, -1);
    	
    	return mDateFormat.format(cal.getTime());
    }
    
    public String getDvrPlaybackTimeStringStart_formatText(int playbackTime){
    	
    	SimpleDateFormat mDateFormat = new SimpleDateFormat("HH:mm:ss");
    	mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    	// This calendar uses the default zone, but the formatter's UTC zone decides the printed
    	// time. For example, mDvrPlaybackTime 43200 with playbackTime 90 gives 12:01:30, and no
    	// month shift is applied.
    	Calendar cal = Calendar.getInstance();
    	Integer playBackTimeLength = mDvrPlaybackTime + playbackTime;
    	cal.setTimeInMillis(playBackTimeLength * 1000L);
    	
    	return mDateFormat.format(cal.getTime());
    }
    
    // Formats the offset playback time as yyMMddHHmmss with a zero-based month
    public String getDvrPlaybackTimeStringStart_formatPlayBack(int playbackTime){
    	SimpleDateFormat _dateFormat_start = new SimpleDateFormat("yyMMddHHmmss");
    	_dateFormat_start.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Calendar c_start = Calendar.getInstance();
    	// The offset is added in seconds as in the text variant, and the month digits are then
    	// shifted the same way as in getDvrPlaybackTimeString.
    	Integer playBackTimeLength = mDvrPlaybackTime + playbackTime;
    	c_start.setTimeInMillis(playBackTimeLength * 1000L);
    	
    	String stringTime = _dateFormat_start.format(c_start.getTime());
    	String start_sub = stringTime.substring(2, 4);
    	int start_MonthA = Integer.valueOf(start_sub);
    	String real_start = "";
    	 
    	
    	if((start_MonthA - 1) < 10){
			real_start = String.valueOf((start_MonthA - 1));
			real_start = stringTime.substring(0, 2) + "0" + real_start + stringTime.substring(4);
		}
		else {
	    	  real_start = String.valueOf(start_MonthA - 1);
	    	  real_start = stringTime.substring(0, 2) + real_start + stringTime.substring(4);
		}
    	
    	return real_start;
    }
    
    public void setDvrPlaybackTime(Integer playbackTime) {
        mDvrPlaybackTime = playbackTime;
    }
    
    /**
     * Parses a local wall-clock string in yyyyMMddHHmmss form and stores it as seconds that read
     * back as the same wall-clock time when formatted in UTC.
     */
    public void setDvrPlaybackTime_pushvideo(String current_push_time) {
    	long mDvrPlaybackTime_temp=0;
    	Integer dstTime_temp;
    	TimeZone timeZone = TimeZone.getDefault();
    	try {
			 // The parser uses the default zone, so this is the real epoch time in milliseconds of
			 // that local time. If parsing fails, the value stays 0, which is the epoch.
			 mDvrPlaybackTime_temp = new SimpleDateFormat("yyyyMMddHHmmss").parse(current_push_time).getTime();
    	} catch (ParseException e) {
			 e.printStackTrace();
    	}
    	// The DST saving is added only when daylight time is in effect at the parsed time.
    	mDstSavings = timeZone.inDaylightTime(new Date(mDvrPlaybackTime_temp)) ? timeZone.getDSTSavings() : 0;
    	
    	dstTime_temp = (timeZone.getRawOffset() + mDstSavings)/1000;
    	
    	// Adding raw offset plus DST shifts the epoch seconds forward by the local offset. For
    	// example, 20240315120000 in a UTC+8 zone parses to 04:00 UTC, and adding 28800 gives
    	// seconds that format as 12:00:00 in UTC.
    	mDvrPlaybackTime = (int) (mDvrPlaybackTime_temp/1000) + dstTime_temp;
    }
    
    public void setDvrPlaybackEndTime(Integer Length){
    	// A length of zero falls back to 10; a null argument throws when it is unboxed.
    	if (Length != 0){
    		mRecordLength = Length;
    	}
    	else {
    		mRecordLength = 10;
    	}
    	
    }
    
    /**
     * Thread that connects to a DVR
     */
    private class InitiateDvr extends Thread {
        /**
         * Pool index of the DVR, which also sets the stagger delay and is sent back as arg1.
         */
        int mDvrSn;
        DvrController mDvr;
        public InitiateDvr(int mSN) {
            mDvrSn = mSN;
            mDvr = getIPCamPool().getDvr(mSN);
        }

        @Override
        public void run() {
        	try {
                // Staggers connects by one second per index, so DVR 0 connects at once and DVR 3
                // after three seconds; an interrupt only cuts the wait short before connecting.
                Thread.sleep(mDvrSn * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDvr.connect();
            // The handler field is read after connect returns, so the message goes to whichever
            // handler is registered then, or nowhere if none is.
            if (mIPCamHandler != null) {
               	Message retMsg = new Message();
               	retMsg.what = IPCamHandler.MSG_DVR_DATA_REFRESH;
               	retMsg.arg1 = mDvrSn;
               	mIPCamHandler.sendMessage(retMsg);
            }                   	
            super.run();
        }
    }

    /**
     * Thread that connects to an IPCam
     */
    private class InitiateIpcam extends Thread {
        int mIpcamSn;
        IPCamController mIpcam;
        public InitiateIpcam(int mSN) {
            mIpcamSn = mSN;
            mIpcam = getIPCamPool().getIPCam(mSN);
        }

        @Override
        public void run() {
        	try {
                // Uses the same pattern as InitiateDvr with a 100 ms step per index, so IPCam 5
                // waits half a second.
                Thread.sleep(mIpcamSn * 100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mIpcam.connect();
            if (mIPCamHandler != null) {
               	Message retMsg = new Message();
               	// Reported as an IPCam refresh, with the pool index in arg1.
               	retMsg.what = IPCamHandler.MSG_IPCAM_DATA_REFRESH;
               	retMsg.arg1 = mIpcamSn;
               	mIPCamHandler.sendMessage(retMsg);
            }                   	
            super.run();
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    
    public void setListView(){
    	// Set IPCams' initial state to Loading
    	for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
    	    IPCamController mIPcam = mIPCamPool.getIPCam(mSN); 
    	    mIPcam.getState().setLoading();
    	}
    	// Asynchronously connect to IPCams
    	for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
    	    // Each thread looks up its camera by index in the pool as it stands when the thread is
    	    // constructed.
    	    new InitiateIpcam(mSN).start();
    	}
    	// Asynchronously load IPCam Parameters
    	for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
    	    IPCamController mIPcam = mIPCamPool.getIPCam(mSN);
    	    Intent mLoadIPCamParameter = new Intent(this, IPCamService.class);
    	    mLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD);
    	    mLoadIPCamParameter.putExtra("IPCamId", mIPcam.getSite().getId());
    	    startService(mLoadIPCamParameter);
    	}
    }
    
    public void setRightListSize(int _rightListSize){
    	rightListSize = _rightListSize;
    }
    
    public void setListViewLoading(){
    	
	    LogUtil.d("Test-rightListSize","rightListSize = " + rightListSize);
	    // A fresh pool replaces the current one. If its IPCam count differs from rightListSize,
	    // the pool is emptied with removeAll and built once more.
	    mIPCamPool = new IPCamPool(this);
	    LogUtil.d("Test-rightListSize","AfterListSize = " + mIPCamPool.getIPCamList().size());
	    if(mIPCamPool.getIPCamList().size () != rightListSize){
	    	mIPCamPool.removeAll();
	    	mIPCamPool = new IPCamPool(this);
	    	LogUtil.d("Test-rightListSize","AfterAgainListSize = " + mIPCamPool.getIPCamList().size());
	    }	
    	
    	// Set IPCams' initial state to Loading
    	for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
    	    // From here the steps repeat setListView on the rebuilt pool: mark each entry Loading,
    	    // start staggered connect threads, then request parameter loads.
    	    IPCamController mIPcam = mIPCamPool.getIPCam(mSN); 
    	    mIPcam.getState().setLoading();
    	}
    	// Asynchronously connect to IPCams
    	for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
    	    new InitiateIpcam(mSN).start();
    	}
    	// Asynchronously load IPCam Parameters
    	for (int mSN=0; mSN < mIPCamPool.getIpcamSize(); mSN++) {
    	    IPCamController mIPcam = mIPCamPool.getIPCam(mSN);
    	    Intent mLoadIPCamParameter = new Intent(this, IPCamService.class);
    	    mLoadIPCamParameter.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD);
    	    mLoadIPCamParameter.putExtra("IPCamId", mIPcam.getSite().getId());
    	    startService(mLoadIPCamParameter);
    	}	
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////
    public void createDialog(Context mContext, String title, String msg){
	    // The dialog is built on the caller's context, not on this Application. Its single OK
	    // button has a null listener, so pressing it only closes the dialog.
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setTitle(title);
	    builder.setMessage(msg);
	    builder.setNegativeButton(mContext.getString(R.string.dialog_ok), null);
	    builder.create().show();
    }
    
    /**
     * Split mode starts at DEFAULT_SPLIT_MODE (4) and is stored here for screens to read back
     * through getIpcamSplitMode.
     */
    public void setIpcamSplitMode(int _ipcamSplitMode){
    	mIPcamSplitMode = _ipcamSplitMode;
    }
    
    public int getIpcamSplitMode(){
    	return mIPcamSplitMode;
    }
}
