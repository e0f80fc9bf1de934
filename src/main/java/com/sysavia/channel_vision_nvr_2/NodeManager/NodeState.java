/*
 * Holds what the app knows about one node: a connection status and a stream mode, each kept as a
 * small int code, plus capability flags filled from a settings table of strings. Each set method
 * that takes a Hashtable reads one or more keys and overwrites its field. setIPCamOrDvr should run
 * before setVideoNum, because setVideoNum reads isVideoServer and keeps an existing non-negative
 * channel count. Per-channel PTZ and two-way flags live in 25-slot arrays indexed by channel, so
 * channel numbers must lie in 0..24.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

import android.util.Log;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.Parameters;

import java.util.Hashtable;

public class NodeState {
	
	public static final String CAMERA_MODE_BRAND = "Brand";
	public static final String CAMERA_MODE_CAMERA_MODE = "CameraMode";

	private static final String SETTING_AUDIO_NUMBER = "AudioNum";
	private static final String SETTING_SDCARD_NUMBER = "Backup";
	private static final String SETTING_VIDEO_SERVER_VIDEO_NUMBER = "IO_InputNum";
	private static final String SETTING_IS_PTZ = "PTZModel";
	private static final String SETTING_CHANNEL_IS_PTZ = "PTZ_Enable";
	
	private static final String SETTING_CHANNEL_IS_2WAY = "2Way";

	private static final String SETTING_VIDEO_NUMBER = "VideoNum";
	public static final String SETTING_NODE_TYPE = "CameraType";
	private static final String SETTING_VIDEO_MODE = "Mode";
	
	private static final String SETTING_VIDEO_MODE_H264 = "h264";
	
	private static final int STATUS_INIT = 0;
	private static final int STATUS_ONLINE = 1;
	private static final int STATUS_OFFLINE = 2;
	private static final int STATUS_LOADING = 3;
	private static final int STATUS_BAD_ACCOUNT = 5;
	private static final int STATUS_BAD_POSITION = 6; // IPCam fail to move
	
	private static final int MODE_INIT = 0;
	private static final int MODE_H264 = 1;
	private static final int MODE_MJPEG = 2;
	private static final int MODE_JPEG = 3;
	
	private int mStatus = STATUS_INIT;
	private int mMode = MODE_INIT;
	
	/**
	 * Starts at -1, meaning not yet set; setVideoNum decodes the count from the model only while
	 * it is still negative.
	 */
	public int numberVideoChannel = -1;
	
	public Parameters.DeviceType m_DeviceType = Parameters.DeviceType.NVR;
	public boolean isIPCam = false;
	public boolean isVideoServer = false;
	public boolean isPTZ = false;
	public boolean isAudio = false;
    public boolean is2way = false;
    public boolean hasPlayBack = false;
	/**
	 * Slots default to false, so a channel never passed to setNotPtz counts as a PTZ channel in
	 * isPTZChannel.
	 */
	public boolean[] isNotPTZchannel = new boolean[25];
	private boolean[] is2wayChannel = new boolean[25];
	private boolean isAlarm = false;
	private boolean isSDCard = false;

	public NodeState() { }
	
	public boolean isOnline() {
		return mStatus == STATUS_ONLINE;
	}
	
	public boolean isOffline() {
		return mStatus == STATUS_OFFLINE;
	}
	
	public boolean isLoading() {
		return mStatus == STATUS_LOADING;
	}
	
	public boolean isBadAccount() {
		return mStatus == STATUS_BAD_ACCOUNT;
	}
	
	public boolean isBadPosition() {
		return mStatus == STATUS_BAD_POSITION;
	}

    public boolean isAlarm() {
    	return isAlarm;
    }
    
    public boolean isSDCard() {
    	return isSDCard;
    }
	
	public void setOnline() {
		mStatus = STATUS_ONLINE;
	}
	
	public int getState() {
		return mStatus;
	}
	
	public void setOffline() {
		mStatus = STATUS_OFFLINE;
	}
	
	public void setLoading() {
		mStatus = STATUS_LOADING;
	}
	
	public void setBadAccount() {
		mStatus = STATUS_BAD_ACCOUNT;
	}
	
	public void setBadPosition() {
		mStatus = STATUS_BAD_POSITION;
	}
	
	public boolean isH264() {
		return mMode == MODE_H264;
	}
	
	public boolean isMJPEG() {
		return mMode == MODE_MJPEG;
	}
	
	public boolean isJPEG() {
		return mMode == MODE_JPEG;
	}
	
	public void setH264() {
		mMode = MODE_H264;
	}
	
	public void setMJPEG() {
		mMode = MODE_MJPEG;
	}
	
	public void setJPEG() {
		mMode = MODE_JPEG;
	}
	
	public int getVideoNumber() {
		return numberVideoChannel;
	}
	
	/**
	 * The model is a decimal string and only its low byte is tested, so "170" (0xAA) is an IP
	 * camera; a non-numeric string throws NumberFormatException.
	 */
	public static boolean modelIsIPCam(String model) {
		int m = Integer.parseInt(model)&0xFF;
		return m>=0xAA && m<=0xB9;
	}

	public static boolean modelIsVideoServer(String model) {
		int m = Integer.parseInt(model)&0xFF;
		return (m>=0xBA && m<=0xBE) || (m==0x39) || (m==0xba);
	}
	
	/**
	 * Reads bits 16 to 19 as the channel count, but only for low byte 0xBA. For example, model
	 * 131258 (0x200BA) gives 2, while any other low byte gives -1, which leaves setVideoNum free
	 * to decode the count later.
	 */
	private int getChannelCountForVideoServer(String model){
		int m = Integer.parseInt(model)&0xFF;
		int ret = (Integer.parseInt(model)&0xF0000)>>16;
		if(m != 0xba){
			ret = -1;
		}
		return ret;
	}
	
	/**
	 * Some case must ensure that we call setIPCAmOrDvr first
	 * then other setFunctions can works
	 */
	public void setIPCamOrDvr(Hashtable<String, String> setting) {
		// The two model ranges do not overlap, so at most one branch runs; with no CameraType
		// entry the node keeps its NVR defaults.
		String nodeModel = setting.get(SETTING_NODE_TYPE);
		if (nodeModel != null) {
			if (modelIsIPCam(nodeModel)) {
				isIPCam = true;
				m_DeviceType = Parameters.DeviceType.IPCam; 
			}
			if (modelIsVideoServer(nodeModel)) {
				isVideoServer = true;
				m_DeviceType = Parameters.DeviceType.VideoServer;
				Log.d("VideoServer Test", "This device is Video Server !!!");
                this.numberVideoChannel = getChannelCountForVideoServer(nodeModel);
			}
		}
	}
	
	public void setVideoNum(Hashtable<String, String> setting) {
		String nodeModel = setting.get(SETTING_NODE_TYPE);
		String videoNumber = setting.get(SETTING_VIDEO_NUMBER);
		String VideoServerVideoNumber = setting.get(SETTING_VIDEO_SERVER_VIDEO_NUMBER);
		
		// VideoNum wins when present; for a video server, IO_InputNum replaces it if that key is
		// also present, and a value of 2 is stored as 1.
		if (videoNumber != null) {
			numberVideoChannel = Integer.parseInt(videoNumber);
			if (isVideoServer && VideoServerVideoNumber != null) {
				numberVideoChannel = Integer.parseInt(VideoServerVideoNumber);
                if (numberVideoChannel == 2)
                    numberVideoChannel = 1;
            }
		} else if (numberVideoChannel < 0) {
            if (nodeModel != null) {
                // Bits 16 to 19 select the count: model 196608 (0x30000) gives code 3, so 8
                // channels. Codes above 5 give 0 and are logged.
                int byteVideo = (Integer.parseInt(nodeModel) >> 16) & 0xF;
                switch (byteVideo) {
                    case 0x00:
                        numberVideoChannel = 1;
                        break;
                    case 0x01:
                        numberVideoChannel = 2;
                        break;
                    case 0x02:
                        numberVideoChannel = 4;
                        break;
                    case 0x03:
                        numberVideoChannel = 8;
                        break;
                    case 0x04:
                        numberVideoChannel = 16;
                        break;
                    case 0x05:
                        numberVideoChannel = 9;
                        break;
                    default:
                        numberVideoChannel = 0;
                        LogUtil.e("Unknown Video Number: Video Byte " + Integer.toString(byteVideo));
                        break;
                }
            } else{
                numberVideoChannel = 0;
            }
		}
	    LogUtil.d("Set numberVideoChannel " + Integer.toString(numberVideoChannel));
	}
	
	public void setAudio(Hashtable<String, String> setting) {
		String audioSetting = setting.get(SETTING_AUDIO_NUMBER);
		// A missing value or "0" means no audio; any other text, even non-numeric, enables it.
		isAudio = audioSetting != null && !audioSetting.equals("0");
	}

    public void setAlarm(Hashtable<String, String> setting) {
        String alarmString = setting.get(SETTING_VIDEO_SERVER_VIDEO_NUMBER);
        // Reads the same IO_InputNum key as the video server channel count; only an explicit "0"
        // turns alarms off.
        isAlarm = alarmString == null || !alarmString.equals("0"); // default to TRUE
    }
	
	public void setSDCard(Hashtable<String, String> setting) {
		String SDCardString = setting.get(SETTING_SDCARD_NUMBER);
		// Only the exact value "no" clears the flag; a missing key counts as having a card.
		isSDCard = SDCardString==null || !SDCardString.equals("no");
	}

	public void setPtz(Hashtable<String, String> setting) {
		String ptzSetting = setting.get(SETTING_IS_PTZ);
		isPTZ = ptzSetting != null && !ptzSetting.equals("0");
	}

	public void setNotPtz(Hashtable<String, String> setting, int ch) {
		String ptzSetting = setting.get(SETTING_CHANNEL_IS_PTZ);
		// Marks a channel as non-PTZ only when PTZ_Enable is exactly "0"; a ch outside 0..24
		// throws ArrayIndexOutOfBoundsException.
		isNotPTZchannel[ch] = ptzSetting != null && ptzSetting.equals("0");
	}
	
	public boolean isPTZChannel(int ch) {
        return !isNotPTZchannel[ch];
    }

	public void set2wayAudio(String response) {
		// Any reply that does not start with that prefix counts as two-way audio support; a null
		// reply throws NullPointerException.
		is2way =  !response.startsWith("No support audio");
	}
	
	public void set2wayAudio(Hashtable<String, String> setting, int ch){
		String audioSetting = setting.get(SETTING_CHANNEL_IS_2WAY);
		// Only the exact value "1" marks the channel as two-way; a missing or different value
		// clears it.
		is2wayChannel[ch] = audioSetting!=null && audioSetting.equals("1");
	}
	
	public boolean is2wayChannel(int ch){
		return is2wayChannel[ch];
	}
	
	public void setMultimedia(Hashtable<String, String> setting) {
		// The Mode entry must be present, since its value is dereferenced. h264 in any letter case
		// selects H.264 and every other value selects MJPEG, so JPEG is never chosen here.
		if (setting.get(SETTING_VIDEO_MODE).equalsIgnoreCase(SETTING_VIDEO_MODE_H264))
			setH264();
		else
			setMJPEG();
	}
}
