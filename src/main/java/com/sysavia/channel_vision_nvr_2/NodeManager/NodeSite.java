/*
 * Builds the HTTP and RTSP request URLs that the app sends to one camera, NVR, DVR or video
 * server, and holds that device's connection details and per-device state. Nearly every URL method
 * starts from the instance getHttpPath, which puts the encoded account and password in front of ip
 * and port, then appends an endpoint and query built from the constants below. Some methods depend
 * on state that other calls must set first: setRtspPath before getRtspApi, setVideoSize before
 * getSnapshotFunctionApi, setStreamHigher before getStream, and a resolution string before the
 * per-channel resolution setter. Methods that log a URL swap in the static getHttpPath first, so
 * the logged text carries no login.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UidUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.Parameters.PushState;

import java.util.Hashtable;

/**
 * Instances are plain state holders; none of the methods below open a connection, they only return
 * URL strings or update fields.
 */
public class NodeSite {
	private static final String TAG = "NodeSite";
	
	// HTTP Operators
    private static final String HTTP_PROTOCOL = "http://";
    /**
     * Used only by getRtspApi, which never adds account or password to the RTSP URL.
     */
    private static final String RTSP_PROTOCOL = "rtsp://";


	// Setting API
	private static final String SETTING_RESOLUTION = "Resolution";
	private static final String SETTING_RTSP_PORT = "Rtsp_Port";
	/**
	 * Indexed by the channel argument of setRtspPath, so only channels 0 and 1 are valid there;
	 * any other index throws ArrayIndexOutOfBoundsException.
	 */
	private static final String SETTING_RTSP_PATH[] = {
			"Path_Live1",
			"Path_Live2"
	};
	
	// HTTP Streaming API
	private static final String STREAM_API = "GetStream.cgi";
	private static final String STREAM_API_I_VIDEO = "Video";
	private static final String STREAM_API_I_AUDIO = "Audio";
	private static final String STREAM_API_I_VIDEO_NVR = "CH_ENABLE";
	/**
	 * Appended whole by getH264Api(int) after "&", so each listed flag goes out as 0 in the same
	 * query.
	 */
	private static final String STREAM_API_I_VIDEO_APPENDIX =
		"EnableMotion=0"
		+ "&EnableSystem=0"
		+ "&EnableAlarm=0"
		+ "&EnableVideoLoss=0"
		+ "&EnableOnline=0"
		+ "&EnableBackupDevice=0";
    
    // Audio Streaming API
    private static final String STREAM_AUDIO_API = "GetAudio.cgi";

	/**
	 * Size used by getSnapshotApi() and by the getMotionJpegApi overloads that take no size.
	 */
	private static final String DEFAULT_IMAGE_SIZE = "cif";

    // Platform Specific API
    private static final String SNAPSHOT_API = "GetImage.cgi";
    private static final String SNAPSHOT_API_CHANNEL = "CH";

    private static final String PTZ_COMMAND_UP = "Up";
    private static final String PTZ_COMMAND_DOWN = "Down";
    private static final String PTZ_COMMAND_RIGHT = "Right";
    private static final String PTZ_COMMAND_LEFT = "Left";
    private static final String PTZ_COMMAND_ZOOM_IN = "ZoomIn";
    private static final String PTZ_COMMAND_ZOOM_OUT = "ZoomOut";
    private static final String PTZ_COMMAND_HOME = "Home";

    /**
     * These codes are indexes into PTZ_COMMAND_ARRAY, so their values must match its order; for
     * example LEFT_CODE 2 picks PTZ_COMMAND_ARRAY[2], which is "Left" even though the string
     * constants above list Right before Left.
     */
    public static final int PTZ_COMMAND_UP_CODE = 0;
    public static final int PTZ_COMMAND_DOWN_CODE = 1;
    public static final int PTZ_COMMAND_LEFT_CODE = 2;
    public static final int PTZ_COMMAND_RIGHT_CODE = 3;
    public static final int PTZ_COMMAND_ZOOM_IN_CODE = 4;
    public static final int PTZ_COMMAND_ZOOM_OUT_CODE = 5;
    public static final int PTZ_COMMAND_HOME_CODE = 6;
    
    private static final String GET_PTZ_API = "GetPTZ.cgi";
    private static final String GET_PTZ_API_CHANNEL = "CH";
    
    private static final String SET_PTZ_API = "SetPTZ.cgi";
    private static final String SET_PTZ_API_COMMAND = "Dir";
    
    private static final String DVR_SNAPSHOT_API = "GetJPG.cgi";

    /**
     * Order must stay Up, Down, Left, Right, ZoomIn, ZoomOut, Home to match the public codes 0 to
     * 6; reordering would send the wrong direction for a code.
     */
    private static final String[] PTZ_COMMAND_ARRAY = {
              PTZ_COMMAND_UP
            , PTZ_COMMAND_DOWN
            , PTZ_COMMAND_LEFT
            , PTZ_COMMAND_RIGHT
            , PTZ_COMMAND_ZOOM_IN
            , PTZ_COMMAND_ZOOM_OUT
            , PTZ_COMMAND_HOME};

    private static final String MOTION_JPEG_API = "GetData.cgi";
    private static final String VIDEO_STREAM_API_CODEC = "Codec";
    private static final String VIDEO_STREAM_API_SIZE = "Size";
    private static final String VIDEO_STREAM_API_CHANNEL = "CH";

    private static final String GET_PLAY_BACK_API = "GetPlayBack.cgi";
    private static final String GET_PLAY_BACK_API_QUERY = "Show=Date";
    private static final String GET_PLAY_BACK_API_MOTION_QUERY = "List";
    private static final String GET_PLAY_BACK_API_DATE = "Time";
    private static final String GET_PLAY_BACK_API_CHANNEL = "CH";
    private static final String GET_PLAY_BACK_API_TIME = "TIME";
    
    public static final String GET_PLAY_BACK_MOTION_API_ERROR = "Format Error,Ex:List=20071212_221012m<br>";
    public static final String GET_PLAY_BACK_API_ERROR = "no sd card";

    private static final String GET_RECORD_TIME_API = "GetRecordTime.cgi";
    private static final String GET_EVENT_API = "GetMobileEvent.cgi";
    private static final String GET_EVENT_API_N1 = "GetMobileEvent_N1.cgi";
    private static final String GET_EVENT_API_EVENT = "EVENT";
    private static final String GET_EVENT_API_HARD_DISK = "DISK_NO";
    private static final String GET_EVENT_API_START = "START";
    private static final String GET_EVENT_API_END = "END";
    private static final String GET_EVENT_API_PAGE = "PAGE";
    private static final String GET_EVENT_API_LIMIT = "limit";
    private static final String GET_EVENT_API_CHANNEL = "CH";

    public static final String VIDEO_STREAM_API_CODEC_MOTION_JPEG = "jpeg";

    public static final String VIDEO_STREAM_API_SIZE_QCIF = "qcif";
    public static final String VIDEO_STREAM_API_SIZE_CIF = "cif";
    public static final String VIDEO_STREAM_API_SIZE_VGA = "vga";
    public static final String VIDEO_STREAM_API_SIZE_D1 = "d1";

    private static final String VIDEO_STREAM_SIZE = "Video_Size";
    private static final String VIDEO_STREAM_RESOLUTION = "Resolution";

    public static final String ERROR_RATE_MSG = "Limited";

    private static final String GET_MAC_API = "GetMAC.cgi";
    
    private static final String GET_NVR_SUPPORT = "GetFunctionSupport.cgi";
    
    private static final String GET_NAME_API = "GetName.cgi";

    private static final String GET_AUDIO_API = "GetIPCamSupport.cgi";
    private static final String GET_AUDIO_API_IPCAM = "Chatting.cgi?Chatting=0";

    private static final String GET_AUDIO_API_CHANNEL = "CH";    
    
    private static final String CAM_MODE_API = "GetCameraMode.cgi";
    
    private static final String CAM_INFO_API = "GetCameraType.cgi";
    private static final String CAM_NETWORK_API = "GetNetwork.cgi";
    
    private static final String CAM_MULTIMEDIA_API = "GetMultimedia.cgi";

    private static final String SET_IPCAM_RECORD = "record_to_sd.cgi";

    /**
     * Ends in "?ch=", so getLiveRecordApi(int) appends the channel number straight after it with
     * no separator.
     */
    private static final String SET_DVR_RECORD = "SetIPCamRecord.cgi?ch=";
    
    /**
     * Ends in "push=", so getPushPathApi appends the caller's code directly as the query value.
     */
    private static final String CAM_PUSH_API = "get_push.cgi?push=";
    /**
     * Ends in "device=", so getPushSetApi appends the device id directly; the deregister constant
     * below follows the same pattern.
     */
    private static final String CAM_PUSH_REGISTER_API = "register_device.cgi?os=android&device=";
    private static final String CAM_CHECK_FW_API = "register_device.cgi?";
    private static final String CAM_PUSH_DEREGISTER_API = "deregister_device.cgi?os=android&device=";
    private static final String NVR_AUDIO_CH_SELECT_API = "SetMobileCHEnable.cgi";
    private static final String GET_IPCAM_ALARM_API = "GetGPIO.cgi?Output=1";
    /**
     * Like SET_DVR_ALARM_API, this ends in "?ch=" and takes the channel number appended directly.
     */
    private static final String GET_DVR_ALARM_API = "GetIPCamGPIO.cgi?ch=";
    private static final String SET_IPCAM_ALARM_API = "SetGPIO.cgi?";
    private static final String SET_ALARM_API_OUT = "Out1STA";
    private static final String SET_DVR_ALARM_API = "SetIPCamGPIO.cgi?ch=";
    
    private static final String CH_SELECT_API = "SetCHEnable.cgi";
    private static final String CH_SELECT_API_I_SESSION = "session";
    private static final String CH_SELECT_API_I_NGROUP = "nGROUP";
    private static final String CH_SELECT_API_I_CH_ENABLE = "CH_ENABLE";
    private static final String CH_SELECT_API_I_AUDIO = "AUDIO_ENABLE";
    private static final String CH_SELECT_API_I_NDISP = "nDISP";
    
    private static final String DVR_PLAYBACK_CONFIG_API = "SetTimePlay.cgi";
    private static final String DVR_PLAYBACK_CONFIG_API_I_SESSION = "session";
    private static final String DVR_PLAYBACK_CONFIG_API_I_TIME = "EVENT";
    
    private static final String DVR_PLAYBACK_CONFIG_API_STATUS = "SetPlayCmd.cgi";
    private static final String DVR_PLAYBACK_CONFIG_API_PLAY_STATE = "PLAYSTATE";    
    private static final String DVR_PLAYBACK_CONFIG_API_PAUSE = "PAUSE";
    private static final String DVR_PLAYBACK_CONFIG_API_FAST_DOUBLE = "FF2";
    private static final String DVR_PLAYBACK_CONFIG_API_FAST_QUADRUPLE = "FF4";
    private static final String DVR_PLAYBACK_CONFIG_API_FAST_OCTUPLE = "FF8";   
    private static final String DVR_PLAYBACK_CONFIG_API_PLAY = "PLAYBACK";
    private static final String DVR_PLAYBACK_CONFIG_API_REVERSE_DOUBLE = "RF2";
    private static final String DVR_PLAYBACK_CONFIG_API_REVERSE_QUADRUPLE = "RF4";
    private static final String DVR_PLAYBACK_CONFIG_API_REVERSE_OCTUPLE = "RF8";
    private static final String DVR_PLAYBACK_CONFIG_API_STOP = "STOP";
    
    private static final String SET_NVR_AUDIO_FIRST_API = "SetAudioFirst.cgi";
    private static final String SET_NVR_AUDIO_FIRST_API_VALUES = "AUDIO_FIRST";
    
    private static final String SET_NVR_IPCAM_INFO = "SetIPCamInfo.cgi";
    private static final String SET_NVR_IPCAM_INFO_VARIABLES = "ch=2&ip=192.168.23.118"
    															+ "&port=8118"
    															+ "&user=admin"
    															+ "&passwd=admin"
    															+ "&mode=0"
    															+ "&path1="
    															+ "&path2=v2"
    															+ "&enable=1";
    
    private static final String GET_NVR_IPCAM_INFO = "GetIPCamConnectStatus.cgi";
    private static final String GET_NVR_CFG = "NVR.cfg";
    private static final String GET_DVR_CFG = "DVR.cfg";
    private static final String SET_NVR_IPCAM_TITLE = "SetCameraAllSetting.cgi";
    private static final String GET_NVR_IPCAM_TITLE = "GetCameraTitle.cgi";
    
    // Instance Fields
    // NodeManager Needed Variables
    private IPCamApplication mApplication;

    // Channel Information
    private Integer mCh = 1;			// Video server channel
    private Integer mSplitMode = IPCamApplication.DEFAULT_SPLIT_MODE;	// Split mode
    /**
     * Starts with room for 25 names; setChannelLength replaces the whole array, and the first call
     * to getNVRchResolution(int) sizes its default string from this array's length.
     */
    private String[] mChannelNames = new String[25];

    // Video Server Information
    private DvrController mDvr;
    /**
     * Both RTSP fields stay null until setRtspPath finds the matching keys, and getRtspApi then
     * writes the text "null" into the URL.
     */
    private String mRtspPort;
    private String mRtspPath;
    /**
     * Set through setVideoServer, where any non-zero int counts as true.
     */
    private boolean mIsVideoServer;

    // IPCam Information
    private boolean mIpcam;

    // Account / Password
    private String mAccount;
    private String mPassword;
    private String mName;

    // Server Information
    private String mIp;
    private String mPort;

    // Push Register Information
    private Parameters.PushState mPush;

    // Resolution setting for device
    private boolean mHighQuality; // quality --> resolution --> stream
    /**
     * Holds 0 or 1, the index of the stream with the wider resolution; it stays 0 until
     * setStreamHigher compares two settings.
     */
    private int mStreamHigher;

    private int mRate;
    
    // Database ID
    private Integer mId;
    
    /**
     * One character per channel, '1' for high resolution and anything else for low; null until set
     * or until the first getNVRchResolution(int) call fills it.
     */
    private String mChResolution;
    /**
     * Raw "Video_Size" value from the last setVideoSize call; used as the Size query value by
     * getSnapshotFunctionApi.
     */
    private String mVideoSize;
    
    // device mac address
    private String mMac = "";
    
    /**
     * Leaves every field unset, including mPush, which is why canPush checks for null.
     */
    public NodeSite(){
    	
    }

    /**
     * Spaces are removed from ip, port, account and password but not from the name; a null
     * argument for any of those four throws NullPointerException.
     */
    public NodeSite(String name, String ip, String port, String account, String password) {
        mName = name;
        mIp = ip.replace( " ", "");
        mPort = port.replace( " ", "");
        mAccount = account.replace( " ", "");
        mPassword = password.replace( " ", "");

        // A node built this way starts with push NOT_SET, so canPush returns false until setPush
        // is called with 0 or 1.
        mPush = PushState.NOT_SET;
		mHighQuality = true;
    }

    public NodeSite(String name, String ip, String port, String account,
                    String password, boolean push, boolean highQuality) {
        mName = name;
        mIp = ip.replace( " ", "");
        mPort = port.replace( " ", "");
        mAccount = account.replace( " ", "");
        mPassword = password.replace( " ", "");

        // The boolean maps only to PUSH or NO_PUSH, so a node built here always reports canPush
        // true.
        mPush = push ? PushState.PUSH : PushState.NO_PUSH;
		mHighQuality = highQuality;
    }

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setVideoServerCH( int ch ) {
        mCh = ch;
    }

    public int getVideoServerCH() {
    	return mCh;
    }

    public String getIp() {
        return mIp;
    }

    /**
     * Unlike the constructors, the setters for ip, port, account and password store the value
     * without removing spaces.
     */
    public void setIp(String ip) {
        mIp = ip;
    }

    public String getPort() {
        return mPort;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public Integer getSplitMode() {
        return mSplitMode;
    }

    public void setSplitMode(Integer splitMode) {
        mSplitMode = splitMode;
    }

    /**
     * Any non-zero value, including negative ones, sets the flag.
     */
    public void setIpcam( int ipcam ){
    	if(ipcam == 0)
    		mIpcam = false;
    	else
    		mIpcam = true;
    }

    public boolean isIpcam(){
        return mIpcam;
    }

    public void setVideoServer( int videoServer ){
        if( videoServer == 0 )
            mIsVideoServer = false;
        else
            mIsVideoServer = true;
    }

    public boolean isVideoServer(){
        return mIsVideoServer;
    }

    /**
     * An empty name becomes the channel index as text, so channel 3 with "" is stored as "3"; a
     * null name throws, and so does a channel outside the array.
     */
    public void setChannelName( int channel, String name ){
    	if(name.equals(""))
    	{
    		String noName = String.valueOf(channel);
    		Log.d(TAG, "noName = "+noName);
    		name = noName;
    	}
        mChannelNames[channel] = name;
    }
    
    public void setChannelLength( int length ){
        // The new array holds only nulls, so earlier names are dropped and must be set again.
        mChannelNames = new String[length];
    }

    public String getChannelName( int channel ){
    	return mChannelNames[channel];
    }

    public String[] getChannelArray(){
        return mChannelNames;
    }

    /**
     * Copies the first videoNum names into a new array; a videoNum larger than the stored array
     * throws ArrayIndexOutOfBoundsException, and a smaller one truncates.
     */
    public String[] getChannelArray( int videoNum ){
        String[] newChannel = new String[videoNum];
        for( int i = 0; i < videoNum; i++ ){
            newChannel[i] = mChannelNames[i];
        }
        return newChannel;
    }
    /**
     * Ignores the stored names and labels channels by position, one-based: videoNum 3 gives "CH
     * 1", "CH 2", "CH 3".
     */
    public String[] getVideoServerChannelArray( int videoNum ){
        String[] newChannel = new String[videoNum];
        String[] mServerChannelNames = new String[videoNum];
        for(int i = 0; i < mServerChannelNames.length; i++){
        	int Num = i + 1;
        	String VideoServerName = "CH " + Num;
            mServerChannelNames[i] = VideoServerName;
        }
        // The second loop copies the labels into the array that is returned, so both arrays hold
        // the same strings.
        for( int i = 0; i < videoNum; i++ ){
        	newChannel[i] = mServerChannelNames[i];
        }
        return newChannel;
    }
    
    public void setHighQuality(boolean highQuality){
        mHighQuality = highQuality;
    }

    public boolean getHighQuality(){
        return mHighQuality;
    }
	
	/**
	 * Returns true when the flag character at index ch is '1'; ch must be less than the string's
	 * length or substring throws.
	 */
	public boolean getNVRchResolution(int ch) {
		// Default every channel to the high resolution flag "1"
		if(mChResolution == null) {
			mChResolution = "";
			// The default string has as many '1' characters as mChannelNames has slots at that
			// moment, 25 unless setChannelLength ran first; later length changes do not resize it.
			for(int i = 0; i < mChannelNames.length; i++){
            	mChResolution += "1";
            }
		}
    	return (mChResolution.substring(ch,ch+1).equals("1"));
    }
	
	public String getNVRchResolution() {  
    	return mChResolution;
    }
	
	/**
	 * Replaces the whole flag string; callers pass one character per channel in the same '1'/'0'
	 * form.
	 */
	public void setNVRchResolution(String chResolution) {
		mChResolution = chResolution;
    }
	
	/**
	 * Rebuilds the string with only index ch changed: "111" with ch 1 and false becomes "1" + "0"
	 * + "1" = "101". Requires mChResolution to be set already, through the String setter or
	 * getNVRchResolution(int).
	 */
	public void setNVRchResolution(int ch, boolean chResolution) {
		String newReso = mChResolution.substring(0, ch);
		if(chResolution) {
			newReso = newReso + '1';
		}else {
			newReso = newReso + '0';
		}
		newReso = newReso + mChResolution.substring(ch+1);
		mChResolution = newReso;
	}
	
	public void setVideoSize(Hashtable<String, String> setting) {
    	// A missing key stores null, which then appears as "Size=null" in getSnapshotFunctionApi.
    	String videoSize = setting.get(VIDEO_STREAM_SIZE);
    	mVideoSize = videoSize;
    }
	
	public String getResolution() {
    	return mVideoSize;
    }
	
	/**
	 * Compares the widths of two stream settings and records which one is larger; both tables must
	 * contain a "Resolution" value, or resolutionCorrect throws on null.
	 */
	public void setStreamHigher(Hashtable<String, String> setting, Hashtable<String, String> setting2) {
		String chResolution0 = setting.get(SETTING_RESOLUTION);
		String chResolution1 = setting2.get(SETTING_RESOLUTION);

		chResolution0 = resolutionCorrect(chResolution0);
		chResolution1 = resolutionCorrect(chResolution1);
		// A name without a size that resolutionCorrect does not know leaves the order as it is.
		if (chResolution0.indexOf("x") < 0 || chResolution1.indexOf("x") < 0)
			return;
		
		// Keeps only the width before the first 'x': "vga" becomes "640x480" and then "640".
		chResolution0 = chResolution0.substring(0, chResolution0.indexOf("x"));
		chResolution1 = chResolution1.substring(0, chResolution1.indexOf("x"));
		
		LogUtil.d("Channel Resolution0" +chResolution0);
		LogUtil.d("Channel Resolution1" +chResolution1);

        // Example: widths 640 and 320 give mStreamHigher 0; equal widths give 1, the same as when
        // the second is wider. A width that is not a plain integer throws NumberFormatException
        // here.
        if(Integer.valueOf(chResolution0) > Integer.valueOf(chResolution1))
        	mStreamHigher = 0;
        else
        	mStreamHigher = 1;
	}
	
	/**
	 * With mStreamHigher 0, high quality returns stream 0 and low quality returns 1 - 0 = 1; the
	 * two answers are always the two different indexes.
	 */
	public int getStream(boolean highQuality) {
		if( highQuality )
			return mStreamHigher;
		else
			return 1-mStreamHigher;
	}
	
	/**
	 * Turns the known size names into "widthxheight"; any other value, such as "1280x720", is
	 * returned unchanged and is parsed as it stands.
	 */
	private String resolutionCorrect(String res) {
		if( res.equals("vga") )
			res = "640x480";
		else if( res.equals("qvga") )
			res = "320x240";
		else if( res.equals("qqvga") )
			res = "160x120";
		else if( res.equals("cif") )
			res = "352x288";
		else if( res.equals("qcif") )
			res = "176x144";
		else if( res.equals(VIDEO_STREAM_API_SIZE_D1) )
			res = "720x480";
		
		return res;
	}
    
    /** The login goes in encoded, so '@', ':', '/' or '#' in it keep the URL whole; readers decode it. */
    private String getHttpPath() {
        // Relies on the account and password already being stripped of spaces by the constructors;
        // the setters do not strip them.
        String httpPath = "";
        boolean accountAvailable =
                (mAccount != null) && (mAccount.length() > 0);
        boolean passwordAvailable =
                (mPassword != null) && (mPassword.length() > 0);

		if(accountAvailable){
            if( passwordAvailable )
                httpPath = HTTP_PROTOCOL + Uri.encode(mAccount) + ":" + Uri.encode(mPassword) + "@" + mIp + ":" + mPort;
            else
                httpPath = HTTP_PROTOCOL + Uri.encode(mAccount) + "@" + mIp + ":" + mPort;
        } else httpPath = HTTP_PROTOCOL + mIp + ":" + mPort;

        return httpPath;
    }
    
    /**
     * Static form with no login; the logging calls below use it to replace the credentialed prefix
     * so the logged URL shows only ip and port.
     */
    private static String getHttpPath(String ip, String port) {
        String httpPath ;


        httpPath = HTTP_PROTOCOL + ip + ":" + port;

        return httpPath;
    }

    public String getNodeInfoApi() {
        String streamAPI;
        
        streamAPI = getHttpPath() + "/" + CAM_INFO_API;
        
        return streamAPI;
    }
    
    /**
     * Static so it can be called with a bare ip and port before a NodeSite exists; the URL carries
     * no credentials.
     */
    public static String getNodeInfoApi(String ip, String port) {
        String streamAPI;

        streamAPI = getHttpPath(ip,port) + "/" + CAM_INFO_API;
        
        return streamAPI;
    }
    
    public String getNetworkApi() {    	
    	String streamAPI;
        
        streamAPI = getHttpPath() + "/" + CAM_NETWORK_API;
        
        return streamAPI;
    }

    
    /**
     * Also static and credential-free, like getNodeInfoApi(String, String).
     */
    public static String getCameraModeApi(String ip, String port) {
        String streamAPI;

        streamAPI = getHttpPath(ip,port) + "/" + CAM_MODE_API;

        return streamAPI;
    }

    /**
     * Always asks for the cif size; getSnapshotFunctionApi and getLiveSnapshotApi are the variants
     * with other sizes.
     */
    public String getSnapshotApi() {
        String snapshotAPI;

        snapshotAPI = getHttpPath() + "/" +
        		SNAPSHOT_API +
        		"?Size=" +
                DEFAULT_IMAGE_SIZE;

        return snapshotAPI;
    }
    
	// Begin get the specific video size for snapshot API
	public String getSnapshotFunctionApi() {
		// Uses whatever setVideoSize stored, so call that first; before it the query reads
		// "Size=null".
		String snapshotAPI;
		
		snapshotAPI = getHttpPath() + "/" + SNAPSHOT_API + "?Size=" + mVideoSize;
		
		return snapshotAPI;
	}
	// Finish get the specific video size for snapshot API
    
    // Begin get the vga video size for snapshot API
	public String getLiveSnapshotApi() {
		String snapshotAPI;
		
		// Fixed vga size, independent of mVideoSize.
		snapshotAPI = getHttpPath() + "/" + SNAPSHOT_API + "?Size=" + VIDEO_STREAM_API_SIZE_VGA;
		
		return snapshotAPI;
	}
	// Finish get the vga video size for snapshot API
    
    public String getSnapshotApi(int channel) {
        String snapshotAPI;

        // Extends the cif snapshot URL, giving "...?Size=cif&CH=2" for channel 2; the channel goes
        // out as given, unlike getDvrSnapshotApi, which adds one.
        snapshotAPI = getSnapshotApi() +
                "&" +
                SNAPSHOT_API_CHANNEL +
                "=" +
                Integer.toString(channel);

        return snapshotAPI;
    }

    public String getPtzApi() {
        String ptzAPI;

        ptzAPI = getHttpPath() + "/" +
                GET_PTZ_API;

        return ptzAPI;
    }

    /**
     * The whole query is fixed inside GET_AUDIO_API_IPCAM, so this form takes no channel.
     */
    public String get2wayAudioApi() {
        String audioAPI;

        audioAPI = getHttpPath() + "/" +
        		GET_AUDIO_API_IPCAM;

        return audioAPI;
    }

    /**
     * Channel form of the two-way audio URL, using a different endpoint and a CH query value.
     */
    public String get2wayAudioApi(int channel) {
        String audioAPI;

        audioAPI = getHttpPath() + "/" +
                GET_AUDIO_API +
                "?" +
                GET_AUDIO_API_CHANNEL +
                "=" +
                Integer.toString(channel);
        return audioAPI;
    }

    // Get the ptz api for the video server
    public String getVideoServerPtzApi(int channel) {
        String ptzAPI;
        // Builds the same URL as getPtzApi(int) below, apart from how the channel number is turned
        // into text.
        ptzAPI = getHttpPath() + "/" +
                GET_PTZ_API +
                "?"+
                GET_PTZ_API_CHANNEL +
                "=" + channel;
        return ptzAPI;
    }

    public String getPtzApi(int channel) {
        String ptzAPI;

        ptzAPI = getHttpPath() + "/" +
        		GET_PTZ_API +
                "?" +
                GET_PTZ_API_CHANNEL +
                "=" +
                Integer.toString(channel);
        return ptzAPI;
    }

    public String getH264Api(int channel, int totalChannel){
        String h264API;
        // Always requests Video=0, whatever channel and totalChannel are passed.
        h264API = getHttpPath() + "/" +
        		STREAM_API +
                "?"+
                STREAM_API_I_VIDEO +
                "=0";
        // Logs with the login swapped for the plain host, so account and password do not reach the
        // log.
        LogUtil.e("H264 API " + h264API.replace(getHttpPath(), getHttpPath(mIp, mPort)));

        return h264API;
    }
    
    public String getH264Api(int mChannel){
        String h264API;

        // Example for channel 2: ".../GetStream.cgi?Video=2&EnableMotion=0&..." with the full
        // appendix after it.
        h264API = getHttpPath() + "/" +
                STREAM_API +
                "?"+
                STREAM_API_I_VIDEO +
                "=" +
                mChannel +
                "&" +
                STREAM_API_I_VIDEO_APPENDIX;

        return h264API;
    }

    public String getMotionJpegApi() {
        return getMotionJpegApi(DEFAULT_IMAGE_SIZE);
    }

    public String getMotionJpegApi(String size) {
        String streamAPI;

        // The size value goes in verbatim, so callers should pass one of the
        // VIDEO_STREAM_API_SIZE_* values.
        streamAPI = getHttpPath() + "/" +
        		MOTION_JPEG_API +
        		"?" +
                VIDEO_STREAM_API_CODEC +
                "=" +
                VIDEO_STREAM_API_CODEC_MOTION_JPEG +
                "&" +
                VIDEO_STREAM_API_SIZE +
                "=" +
                size;

        return streamAPI;
    }

    public String getMotionJpegApi(int channel) {
        
    	return getMotionJpegApi(DEFAULT_IMAGE_SIZE, channel);
    }

    public String getMotionJpegApi(String size, int channel) {
        String streamAPI;

        // Converts a zero-based channel to the one-based CH value: channel 0 becomes CH=1.
        streamAPI = getMotionJpegApi(size) +
                "&" +
                VIDEO_STREAM_API_CHANNEL +
                "=" +
                Integer.toString(channel + 1);

        return streamAPI;
    }

    public String getAudioApi(){
        String streamAPI;

            // Always requests Audio=0; the channel forms further down take a channel.
            streamAPI = getHttpPath() + "/" +
            		STREAM_API +
                    "?"+
                    STREAM_API_I_AUDIO +
                    "=0";

    	return streamAPI;
    }

    // Return the rtsp streaming api
    public String getRtspApi(){
        String streamAPI;

        // Built from ip, mRtspPort and mRtspPath only, with no account or password, so setRtspPath
        // must have run first.
        streamAPI = RTSP_PROTOCOL + mIp + ":" + mRtspPort + "/" + mRtspPath;

        return streamAPI;
    }

    public String getPtzCommandApi( int code ){
        String ptzAPI;

        // The code indexes PTZ_COMMAND_ARRAY: code 4 gives "Dir=ZoomIn"; any code outside 0 to 6
        // throws ArrayIndexOutOfBoundsException.
        ptzAPI = getHttpPath() + "/" +
        		SET_PTZ_API +
                "?" +
                SET_PTZ_API_COMMAND +
                "=" +
                PTZ_COMMAND_ARRAY[code];

        return ptzAPI;
    }

    public String getPtzPointApi( int point ){
        String ptzAPI;

        // Always sends CH=0; point 3 gives "CH=0&Dir=Point3".
        ptzAPI = getHttpPath() + "/" +
        		SET_PTZ_API +
                "?" +
                "CH=0"+
                "&" +
        		SET_PTZ_API_COMMAND+
        		"="+
            	"Point"+point;

        return ptzAPI;
    }

    public String setPtzPointApi( int point ){
        String ptzAPI;

        // Point 3 gives "PointName=3:Point_3&Dir=Preset3", naming and storing the preset in one
        // request.
        ptzAPI = getHttpPath() + "/" +
        		SET_PTZ_API +
                "?" +
                "PointName=" + point + ":Point_" + point + 
                "&" +
        		SET_PTZ_API_COMMAND+
        		"="+
            	"Preset"+point;

        return ptzAPI;
    }

    public void setRtspPath( int channel, Hashtable<String, String> setting ){
        // The port is shared by both paths, while the path key depends on channel; each field is
        // overwritten only when its key exists, so an earlier value survives a table that lacks
        // it.
        String rtspPort = setting.get(SETTING_RTSP_PORT);
        if( rtspPort != null )
            mRtspPort = rtspPort;

        String rtspPath = setting.get(SETTING_RTSP_PATH[channel]);
        if( rtspPath != null )
            mRtspPath = rtspPath;
    }
    
    public String getPlayBackApi( String date ){
        String playBackApi;

        // A null date asks for the list of dates ("Show=Date"); any other value is sent as "Time="
        // plus the date verbatim.
        if( date == null )
            playBackApi = getHttpPath() + "/" +
            		GET_PLAY_BACK_API +
                    "?" +
                    GET_PLAY_BACK_API_QUERY;
        else
            playBackApi = getHttpPath() + "/" +
            		GET_PLAY_BACK_API +
                    "?" +
                    GET_PLAY_BACK_API_DATE +
                    "=" +
                    date;

        return playBackApi;
    }

    public String getPlayBackImageApi( String path ){
        String getPlayBackImage;

        // The path is appended after a slash, so a path that already starts with '/' gives "//" in
        // the URL; getPushVideoApi adds the slash only when it is missing.
        getPlayBackImage = getHttpPath() + "/" +
                path;

        return getPlayBackImage;
    }

    public String getPlayBackMotionImageApi( String date, String path ){
        String getPlayBackMotionImage;

        // Date and path are joined with '_', so date "20071212" and path "221012m" give
        // "List=20071212_221012m".
        getPlayBackMotionImage = getHttpPath() + "/" +
        		GET_PLAY_BACK_API +
                "?" +
                GET_PLAY_BACK_API_MOTION_QUERY +
                "=" +
                date +
                "_" +
                path;

        return getPlayBackMotionImage;
    }

    public String getDvrSnapshotApi( int channel ){
        String getDvrSnapshot;
        // Zero-based channel in, one-based CH out: channel 0 gives CH=1.
        getDvrSnapshot = getHttpPath() + "/" +
        		DVR_SNAPSHOT_API +
                "?" +
                VIDEO_STREAM_API_CHANNEL +
                "=" +
                Integer.toString(channel + 1);
        return getDvrSnapshot;
    }

    // API for the video server snapshot
    public String getVideoServerSnapshotApi( int channel ){
        String snapshotAPI;

        // The channel goes out as given and no Size is sent, unlike getSnapshotApi(int).
        snapshotAPI = getHttpPath() + "/" +
        		SNAPSHOT_API +
                "?" +
                VIDEO_STREAM_API_CHANNEL +
                "=" +
                Integer.toString(channel);

        return snapshotAPI;
    }

    public String getRecordTimeApi(){
        String recordAPI;

        recordAPI = getHttpPath() + "/" +
        		GET_RECORD_TIME_API;

        return recordAPI;
    }

    public String getEventApi(Integer channel, Integer diskNo){
        String eventAPI;

        // The query is always "limit=0", whatever channel and diskNo are passed.
        eventAPI = getHttpPath() + "/" +
        		GET_EVENT_API +
                "?" +
        		GET_EVENT_API_LIMIT +
                "=" +
                Integer.toString(0);
        return eventAPI;
    }
    
    public String getEventApi_N1(Integer channel, Integer diskNo){
        String eventAPI;

        // Same query as getEventApi on the GetMobileEvent_N1.cgi endpoint.
        eventAPI = getHttpPath() + "/" +
        		GET_EVENT_API_N1 +
                "?" +
        		GET_EVENT_API_LIMIT +
                "=" +
                Integer.toString(0);
        return eventAPI;
    }

    public String getPlayBackApi( Integer channel, Integer mPlaybackTime ){
        // The channel becomes a one-bit mask: channel 2 gives 4. Java masks the shift count to
        // five bits, so channel 31 gives a negative number and channel 32 gives 1 again; a null
        // channel or time throws when unboxed.
        Integer channelCode = 1 << channel;
        Log.e( "NodeSite", channel.toString() + " " + channelCode.toString() );
        return getHttpPath() + "/" +
        		GET_PLAY_BACK_API +
                "?" +
                GET_PLAY_BACK_API_CHANNEL +
                "=" +
                channelCode.toString() +
                "&" +
                GET_PLAY_BACK_API_TIME +
                "=" +
                mPlaybackTime.toString();

    }

    
    // Get the video server ptz command api
    public String getVideoServerPtzCommandApi( int code, int channel ){
        String ptzAPI;
        // Direction first, then channel: code 0 and channel 2 give "Dir=Up&CH=2".
        ptzAPI = getHttpPath() + "/" +
        		SET_PTZ_API +
                "?" +
                SET_PTZ_API_COMMAND +
                "=" +
                PTZ_COMMAND_ARRAY[code] + "&"
                + "CH=" + channel;
        return ptzAPI;
    }

    /**
     * Uses the upper-case CMD form rather than Dir; code 4 on channel 1 gives
     * "?CH=1&SPEED=3&CMD=ZOOMIN".
     */
    public String getPtzCommandApi( int code, int channel ){
        String ptzAPI;

        ptzAPI = getHttpPath() + "/" +
        		SET_PTZ_API +
                "?CH=" +
                Integer.toString(channel);

        // The Home command goes out without a SPEED value: code 6 gives "?CH=1&CMD=HOME".
        if( code != PTZ_COMMAND_HOME_CODE )
        	ptzAPI += "&SPEED=" + "3";
        
        ptzAPI += "&CMD=" +
        		PTZ_COMMAND_ARRAY[code].toUpperCase();
        
        return ptzAPI;
    }

    public String getPtzPointApi( int point, int channel ){
        String ptzAPI;

        // Moves to a stored preset; setPtzPointApi(int, int) below stores one with CMD=SETPRESET.
        ptzAPI = getHttpPath() + "/" +
                SET_PTZ_API +
                "?" +
                VIDEO_STREAM_API_CHANNEL +
                "=" +
                channel +
                "&" +
                "CMD=GOPRESET&POINTER="+
            	point;

        return ptzAPI;
    }

    public String setPtzPointApi( int point, int channel ){
        String ptzAPI;

        ptzAPI = getHttpPath() + "/" +
        		SET_PTZ_API +
                "?" +
                VIDEO_STREAM_API_CHANNEL +
                "=" +
                channel +
                "&" +
                "CMD=SETPRESET&POINTER="+
            	point;

        return ptzAPI;
    }

    /**
     * Same URL as getPlayBackImageApi; the path is appended as given.
     */
    public String getAvi( String path ){
        return getPlayBackImageApi( path );
    }
    
    public String getMultimediaApi() {
    	String multimediaAPI;
    	
    	multimediaAPI = getHttpPath() + "/" +
    			CAM_MULTIMEDIA_API;
    	
    	return multimediaAPI;
    }
    
    public String getChannelMultimediaApi( int ch ) {
    	String multimediaAPI;
    	
    	// Channel form of getMultimediaApi with the CH value appended as given.
    	multimediaAPI = getHttpPath() + "/" +
    			CAM_MULTIMEDIA_API + "?CH=" + ch;
    	
    	return multimediaAPI;
    }
    
    public String getPushPathApi(String code)
    {
    	String pushAPI;
    	
    	pushAPI = getHttpPath() + "/" +
    			CAM_PUSH_API + code;
    	
    	return pushAPI;
    }
    public String getPushPathApi(String code, int channel)
    {
    	String pushAPI;
    
    	// The code goes in as the push value and the channel follows as "&ch=".
    	pushAPI = getHttpPath() + "/" +
    			CAM_PUSH_API + code + "&ch=" + channel;

    	return pushAPI;
    }
    public String getPushVideoApi(String path)
    {
    	String pushAPI;
    	
    	// Adds a leading slash only when missing: "rec/a.mp4" and "/rec/a.mp4" both yield
    	// ".../rec/a.mp4".
    	if(!path.startsWith("/"))
    		path = "/" + path;
    	
    	pushAPI = getHttpPath() + path;
    	
    	return pushAPI;
    }

    // Push Register Access
    public boolean canPush(){
        // True for both PUSH and NO_PUSH; only an unset or NOT_SET state hides push controls.
        return mPush != null && mPush != PushState.NOT_SET;
    }

    public boolean isPushOn(){
        return mPush == PushState.PUSH;
    }

    public String getPushState(){
        // Returns the enum constant's name; mPush is null after the no-argument constructor, and
        // this call then throws NullPointerException.
        return mPush.name();
    }

    public String getPushSetApi( boolean setPush ){
        // Hyphens are removed from the id's text before it goes into the device query value.
        String deviceUuid = UidUtil.getDeviceUuid().toString();
        deviceUuid = deviceUuid.replace("-", "");

    	// true builds the register URL and false the deregister URL; both carry the same device
    	// id.
    	if( setPush ){
            return getHttpPath() + "/" +
            		CAM_PUSH_REGISTER_API +
                    deviceUuid;
    	} else {
    	    return getHttpPath() + "/" +
    	    		CAM_PUSH_DEREGISTER_API +
    	            deviceUuid;
    	}
    }

    public void setPush( int pushCode ){
    	LogUtil.e("Set Push: Push Code " + pushCode);

    	// Only 0 and 1 map to a definite state; any other code, such as -1 or 2, sets NOT_SET,
    	// which makes canPush false.
    	if( pushCode == 0) {
            mPush = PushState.NO_PUSH;
            LogUtil.e("Set Push: Push State " + mPush);
    	} else if ( pushCode == 1){
            mPush = PushState.PUSH;
            LogUtil.e("Set Push: Push State " + mPush);
    	} else {
            mPush = PushState.NOT_SET;
            LogUtil.e("Set Push: Push State " + mPush);
    	}
    }

    /**
     * Builds a 16-character mask with '1' at position channel: channel 2 gives "0010000000000000".
     * From channel 16 up the second loop never runs, so channel 20 gives 20 zeros and a '1', 21
     * characters.
     */
    public String getChannelSelect(String session, int channel, int totalChannel){     
        // One-hot mask over 16 channels
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
        	
    	String h264API;

        // Fixes nDISP and AUDIO_ENABLE to 0 and sends the channel itself as nGROUP; totalChannel
        // does not change the URL.
        h264API = getHttpPath() + "/" +
        		CH_SELECT_API +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                CH_SELECT_API_I_NDISP +
                "=0"+                
                "&" +
                CH_SELECT_API_I_NGROUP +
                "=" +
                channel +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=0";
                
        // Logged with the plain host in place of the login.
        LogUtil.e("Channel Select API " + h264API.replace(getHttpPath(), getHttpPath(mIp, mPort)));
        
        return h264API;
    }
    
    public String getMacApi() {    	
    	String getMacApi;
        
    	getMacApi = getHttpPath() + "/" + GET_MAC_API;
        
        return getMacApi;
    }
    
    public String getMac() {    	
    	return mMac;
    }
    
    public void setMac(String mac) {    	
    	mMac = mac;
    }
    
    public String getNVRfunctionSupportApi(){
    	String SupportApi;
    	
    	SupportApi = getHttpPath() + "/" + GET_NVR_SUPPORT;
    	
    	 return SupportApi;
    }
    
    public String getNameApi(){
    	
    	String getNameApi;
    	
    	getNameApi = getHttpPath() + "/" + GET_NAME_API;
    	
    	return getNameApi;
    }

    public String getLiveRecordApi(){
    	
    	String setRecordApi;

    	setRecordApi = getHttpPath() + "/" + SET_IPCAM_RECORD;
    	 
    	return setRecordApi;
    }
    
    public String getLiveRecordApi(int channel){
    	
    	String setRecordApi;

    	setRecordApi = getHttpPath() + "/" + SET_DVR_RECORD + channel;
    	 
    	return setRecordApi;
    }

    public String getAlarmApi(){
    	
    	String getAlarmApi;

    	getAlarmApi = getHttpPath() + "/" + GET_IPCAM_ALARM_API;
    	 
    	return getAlarmApi;
    }
    
    public String getAlarmApi(int channel){
    	
    	String getAlarmApi;
    	
    	getAlarmApi = getHttpPath() + "/" + GET_DVR_ALARM_API + channel;

        return getAlarmApi;
    }
    
    public String setAlarmApi(int num){
    	
    	String setAlarmApi;
    	
    	setAlarmApi = getHttpPath() + "/" + SET_IPCAM_ALARM_API + SET_ALARM_API_OUT + "=" + num;
    	
    	return setAlarmApi;
    }
    
    public String setAlarmApi(int channel, int num){
    	
    	String setAlarmApi;
    	
    	setAlarmApi = getHttpPath() + "/" + SET_DVR_ALARM_API + channel + "&" + SET_ALARM_API_OUT + "=" + num;

        return setAlarmApi;
    }
    
    public String CheckFW(){
        String CheckFW;

        // Ends right after "?", so the request carries no query values.
        CheckFW = getHttpPath() + "/" + CAM_CHECK_FW_API;

        return CheckFW;
    }
    
    public String getStreamApi(int channel) {
        String streamAPI;

        // Asks for the given video channel and Audio=0 together in one request.
        streamAPI = getHttpPath() + "/" +
        		STREAM_API +
                "?"+
                STREAM_API_I_VIDEO +
                "=" +
                channel +
                "&" +
                STREAM_API_I_AUDIO +
                "=0";

        return streamAPI;
    }
    
    public String getNVR_AudioStreamApi() {
        String streamAPI;

        streamAPI = getHttpPath() + "/" + STREAM_AUDIO_API;


        return streamAPI;
    }
    
    // Return the api for control nvr specific channel video stream
    public String getCameraVideoStreamApi(int channel) {
        String streamAPI;

        // Same URL shape as getVideoServer_StreamApi below; only the name differs.
        streamAPI = getHttpPath() + "/" +
                STREAM_API +
                "?"+
                STREAM_API_I_VIDEO +
                "=" + channel;

        return streamAPI;
    }
    
    // Return the api for control nvr specific channel audio stream
    public String getCameraAudioStreamApi() {
        String streamAPI;

        streamAPI = getHttpPath() + "/" +
                STREAM_API +
                "?"+
                STREAM_API_I_AUDIO +
                "=" + 0;

        return streamAPI;
    }
    
    // Return the api that gives audio priority on the nvr
    public String setNVRaudioFirstAPI() {
        String streamAPI;

        streamAPI = getHttpPath() + "/" +
                SET_NVR_AUDIO_FIRST_API +
                "?"+
                SET_NVR_AUDIO_FIRST_API_VALUES +
                "=" + 1;

        return streamAPI;
    }
    
    // Return the api for control video server specific channel video stream    
    public String getVideoServer_StreamApi(int channel) {
        String streamAPI;

        streamAPI = getHttpPath() + "/" +
                STREAM_API +
                "?"+
                STREAM_API_I_VIDEO +
                "=" + channel;

        return streamAPI;
    }
    // Return the api for control video server specific channel audio stream   
    public String getVideoServer_AudioStreamApi(int channel) {
        String streamAPI;

        streamAPI = getHttpPath() + "/" +
                STREAM_API +
                "?"+
                STREAM_API_I_AUDIO +
                "=" + channel;

        return streamAPI;
    }
    
    /**
     * Same mask rule as getChannelSelect. High quality sends nDISP=0 and nGROUP=channel; low
     * quality sends nDISP=1 and nGROUP=0. Example: channel 1, audio on, low quality gives
     * "nDISP=1&nGROUP=0&CH_ENABLE=0100000000000000&AUDIO_ENABLE=1".
     */
    public String getStreamConfigApi(String session, int channel, boolean enableAudio, boolean highQuality){
    	int mStream = 0;
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
        
        if(highQuality)
        	mStream = 0;
        else
        	mStream =1;
        	
    	String streamConfigApi;

        streamConfigApi = getHttpPath() + "/" +
        		CH_SELECT_API +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                CH_SELECT_API_I_NDISP +
                "=" +
                mStream +                  
                "&" +
                CH_SELECT_API_I_NGROUP +
                "=" +
                (highQuality?channel:0) +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=" +
                (enableAudio?1:0);
                
    	LogUtil.e("Stream Config API " + streamConfigApi.replace(getHttpPath(), getHttpPath(mIp, mPort)));
        
        return streamConfigApi;  
    }
    
    public String getNVR_AudioStreamConfigApi(String session, int channel, boolean enableAudio, boolean highQuality){
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
        	
    	String streamConfigApi;

        // Same nDISP and nGROUP rules as getStreamConfigApi but on SetMobileCHEnable.cgi, and
        // AUDIO_ENABLE is always 1 whatever enableAudio says.
        streamConfigApi = getHttpPath() + "/" +
        		NVR_AUDIO_CH_SELECT_API +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                CH_SELECT_API_I_NDISP +
                "=" +
                (highQuality?0:1) +                 
                "&" +
                CH_SELECT_API_I_NGROUP +
                "=" +
                (highQuality?channel:0) +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=1";
                    
        LogUtil.e("Stream Config API " + streamConfigApi.replace(getHttpPath(), getHttpPath(mIp, mPort)));
        
        return streamConfigApi;  
    }
    
    public String getPlaybackConfigApi(String session, int channel, boolean enableAudio, String timeToPlayback){
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
        
    	String playbackConfigApi;

        // The playback time goes into EVENT verbatim with no encoding, so it must already be in
        // the form the device expects.
        playbackConfigApi = getHttpPath() + "/" +
        		DVR_PLAYBACK_CONFIG_API +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                DVR_PLAYBACK_CONFIG_API_I_TIME +
                "=" +
                timeToPlayback +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=" +
                (enableAudio?1:0);
                
    	LogUtil.e("Playback Config API " + playbackConfigApi.replace(getHttpPath(), getHttpPath(mIp, mPort)));
        
        return playbackConfigApi;   
    }
    
    public String getPlayback_Pause_ConfigApi(String session, int channel, boolean enableAudio){
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
    	        	
    	String Playback_pause_ConfigApi;

        // Pause, play and stop share one shape on SetPlayCmd.cgi and differ only in the PLAYSTATE
        // value.
        Playback_pause_ConfigApi = getHttpPath() + "/" +
        		DVR_PLAYBACK_CONFIG_API_STATUS +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                DVR_PLAYBACK_CONFIG_API_PLAY_STATE +
                "=" +
                DVR_PLAYBACK_CONFIG_API_PAUSE +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=" +
                (enableAudio?1:0);
        return Playback_pause_ConfigApi;
    }
    
    public String getPlayback_play_ConfigApi(String session, int channel, boolean enableAudio){
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
    	        	
    	String Playback_play_ConfigApi;

        // PLAYSTATE=PLAYBACK resumes normal-speed play; rate 0 in getPlayback_Rate_ConfigApi sends
        // the same value.
        Playback_play_ConfigApi = getHttpPath() + "/" +
                DVR_PLAYBACK_CONFIG_API_STATUS +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                DVR_PLAYBACK_CONFIG_API_PLAY_STATE +
                "=" +
                DVR_PLAYBACK_CONFIG_API_PLAY +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=" +
                (enableAudio?1:0);
        return Playback_play_ConfigApi;
    }
 
    public String getPlayback_Stop_ConfigApi(String session, int channel, boolean enableAudio){
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
    	        	
    	String Playback_Stop_ConfigApi;

        // Sends PLAYSTATE=STOP with the same session, mask and audio flag as the pause and play
        // forms.
        Playback_Stop_ConfigApi = getHttpPath() + "/" +
                DVR_PLAYBACK_CONFIG_API_STATUS +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                DVR_PLAYBACK_CONFIG_API_PLAY_STATE +
                "=" +
                DVR_PLAYBACK_CONFIG_API_STOP +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=" +
                (enableAudio?1:0);
        return Playback_Stop_ConfigApi;
    }
    
    /**
     * Rate runs from -3 to 3: negative values rewind and positive ones fast-forward at 2x, 4x or
     * 8x, and 0 is normal play. Example: rate -2 sends RF4 and shows "-4x".
     */
    public String getPlayback_Rate_ConfigApi(String session, int channel, boolean enableAudio, int rate, TextView showRate){
        String channelCode = "";
        for(int i=0 ; i<channel ; i++){
        	channelCode +="0";
        }
        channelCode += "1";       
        for(int i=channel+1 ; i<16 ; i++){
        	channelCode += "0";
        }
        
        String rate_API = null;
    	// The label is written before the URL is built, so a valid rate updates showRate even if
    	// the caller never sends the request; as with any view, this must run on the thread that
    	// owns showRate.
    	switch(rate){
    	case -3:
    		rate_API = DVR_PLAYBACK_CONFIG_API_REVERSE_OCTUPLE;
    		showRate.setText("-8x");
    		break;
    	case -2:
    		rate_API = DVR_PLAYBACK_CONFIG_API_REVERSE_QUADRUPLE;
    		showRate.setText("-4x");
    		break;
    	case -1:
    		rate_API = DVR_PLAYBACK_CONFIG_API_REVERSE_DOUBLE;
    		showRate.setText("-2x");
    		break;
    	case 0:
    		rate_API = DVR_PLAYBACK_CONFIG_API_PLAY;
    		showRate.setText("1x");
    		break;
    	case 1:
    		rate_API = DVR_PLAYBACK_CONFIG_API_FAST_DOUBLE;
    		showRate.setText("2x");
    		break;
    	case 2:
    		rate_API = DVR_PLAYBACK_CONFIG_API_FAST_QUADRUPLE;
    		showRate.setText("4x");
    		break;
    	case 3:
    		rate_API = DVR_PLAYBACK_CONFIG_API_FAST_OCTUPLE;
    		showRate.setText("8x");
    		break;
    	default:
    		// Out-of-range rates return null and leave showRate untouched, so callers must check
    		// for null.
    		return null;	
    	}
    	    	
    	String Playback_Rate_ConfigApi;

        Playback_Rate_ConfigApi = getHttpPath() + "/" +
                DVR_PLAYBACK_CONFIG_API_STATUS +
                "?"+
                CH_SELECT_API_I_SESSION +
                "=" +
                session +
                "&" +
                DVR_PLAYBACK_CONFIG_API_PLAY_STATE +
                "=" +
                rate_API +
                "&" +
                CH_SELECT_API_I_CH_ENABLE +
                "=" +
                channelCode +
                "&" +
                CH_SELECT_API_I_AUDIO +
                "=" +
                (enableAudio?1:0);
        return Playback_Rate_ConfigApi;
    }
     
    public String getNVR_Camera_CFG_Info(){
    	
    	String getNVRcfg;
    	
    	getNVRcfg = getHttpPath() + "/" + GET_NVR_CFG;
    	
    	return getNVRcfg;
    }
    
    public String getDVR_Camera_CFG_Info(){
    	
    	String getDVRcfg;
    	
    	getDVRcfg = getHttpPath() + "/" + GET_DVR_CFG;
    	
    	return getDVRcfg;
    }
    
    /**
     * Only account and password are URL-encoded; ip and port go in verbatim, and mode, path1 and
     * path2 are fixed.
     */
    public String setNVR_Camera_Info(int ch,String ip,String port,String account,String password, int enable){
    	
    	String setNVR_Camera_Info_cgi;
    	
    	setNVR_Camera_Info_cgi = getHttpPath() + "/" + SET_NVR_IPCAM_INFO
    						   + "?ch=" + ch + "&ip=" + ip + "&port=" + port
    						   +"&user=" + Uri.encode(account) + "&passwd=" + Uri.encode(password)
    						   + "&mode=0&path1=&path2=v2&enable=" + enable;
    	
    	return setNVR_Camera_Info_cgi;
    }
    
    public String getNVR_Camera_Info(int ch,String ip,String port,String account,String password, int enable){
    	
    	String getNVR_Camera_Info_cgi;
    	
    	// Same query as setNVR_Camera_Info, sent to the connection-status endpoint.
    	getNVR_Camera_Info_cgi = getHttpPath() + "/" + GET_NVR_IPCAM_INFO
    						   + "?ch=" + ch + "&ip=" + ip + "&port=" + port
    						   +"&user=" + Uri.encode(account) + "&passwd=" + Uri.encode(password)
    						   + "&mode=0&path1=&path2=v2&enable=" + enable;
    	return getNVR_Camera_Info_cgi;
    }
    
    public String getNVR_Camera_Title(String ch){

        String getNVR_Camera_Title;

        // The ch string is appended verbatim, without encoding.
        getNVR_Camera_Title = getHttpPath() + "/" + GET_NVR_IPCAM_TITLE
                + "?ch=" + ch;

        return getNVR_Camera_Title;
    }
    
    public String setNVR_Camera_Title(int ch, String name){
    	
    	String setNVR_Camera_Title;
    	
    	// The title is URL-encoded, so a name with spaces or '&' stays a single query value.
    	setNVR_Camera_Title = getHttpPath() + "/" + SET_NVR_IPCAM_TITLE
    						  + "?ch=" + ch + "&title=" + Uri.encode(name);
    	
    	return setNVR_Camera_Title;
    }
}
