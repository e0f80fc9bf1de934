/*
 * Talks to a DVR or NVR over its CGI interface, using the connection, site and state that
 * NodeController holds. connect runs the base handshake first. For an online recorder it then adds
 * the MAC and, for each channel, a PTZ flag and a title to the site. Each other method sends one
 * request. Most run on the caller's thread; alarm out and live record run on a new thread and
 * report through HuntNetworkCallback. The event log parser reads the static Event_N1_CGI flag, so
 * getDvrEventLog sets that flag before each request it makes.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

import android.util.Log;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrEventLog;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrRecordTime;
import com.sysavia.channel_vision_nvr_2.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Controller for DVRs and NVRs. Most requests take a channel: the NodeSite builders with a
 * channel argument give the DVR form of the IPCam requests.
 */
public class DvrController extends NodeController {
	private static final String TAG = "DvrController";

	private static final String SETTING_STATUS = "status";
	private static final String SETTING_TITLE = "title";
	/**
	 * Reported when no status came back at all, the same code the NVR gives for its other
	 * failures.
	 */
	private static final String STATE_CONNECTION_FAILED = "-3";

	/**
	 * True when the event log comes from GetMobileEvent_N1.cgi (10-byte records with a length),
	 * false for GetMobileEvent.cgi (6-byte records). DvrEventLog reads it while parsing.
	 */
	public static boolean Event_N1_CGI = false;

	public DvrController(NodeSite site) {
		super(site);
	}

	/**
	 * Base connect, then for an online recorder the MAC (push messages name the node by it), and
	 * per channel its PTZ flag and its title.
	 */
	public String connect() {
		String errorMsg = super.connect();

		if (mState.isOnline()) {
			// A plain camera or video server stops here: it gets no MAC or channel queries.
			if (mState.isIPCam || mState.isVideoServer) {
				mState.setBadPosition();
				return errorMsg;
			}
			connectMac();
			connectChannels();
		}
		return errorMsg;
	}

	/**
	 * GetPTZ.cgi?CH=n gives PTZ_Enable for channel n (0-based); GetCameraTitle.cgi?ch=n+1 gives
	 * "title=<name>", the 1-based channel numbering that SetCameraAllSetting.cgi uses. A channel
	 * without a title is named by its number.
	 */
	private void connectChannels() {
		int videoNumber = mState.getVideoNumber();
		// A count of zero or less leaves the site's channel list as it was.
		if (videoNumber <= 0)
			return;
		mSite.setChannelLength(videoNumber);
		for (int ch = 0; ch < videoNumber; ch++) {
			String title = "";
			try {
				// The PTZ and title requests share one try block. If the PTZ request throws, the
				// title request is skipped and the channel keeps an empty title.
				mState.setNotPtz(mConnection.openXmlUrl(mSite.getPtzApi(ch)), ch);
				title = mConnection.openXmlUrl(mSite.getNVR_Camera_Title(String.valueOf(ch + 1)))
						.get(SETTING_TITLE);
			} catch (Exception e) {
				Log.d(TAG, "Channel " + ch + ": " + e.getMessage());
			}
			// A reply without a "title" key gives null, which is stored as empty, the same as a
			// failed request.
			mSite.setChannelName(ch, title == null ? "" : title);
		}
	}

	public int getDvrSplitMode() {
		return mSite.getSplitMode();
	}

	/**
	 * Same as IPCamController.AlarmThread on the channel's GPIO: the current output "status=1"
	 * sends 0, anything else 1.
	 */
	public void setAlarmOut(final int channel, final HuntNetworkCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String msg = mConnection.getTextFromURL(mSite.getAlarmApi(channel));
					LogUtil.d("setAlarmOut: " + msg);
					if (msg != null && msg.startsWith("status")) {
						// The reply to the set request decides what is reported, not the value
						// written. For example, writing 0 and getting "status=1" back reports
						// alarm_off. A reply that is neither "status=1" nor "status=0" reports
						// nothing.
						int number = msg.startsWith("status=1") ? 0 : 1;
						msg = mConnection.getTextFromURL(mSite.setAlarmApi(channel, number));
						LogUtil.d("setAlarmOut: " + msg);
						if (msg != null && msg.startsWith("status=1"))
							callback.onGetResponse(number == 1 ? R.string.alarm_on : R.string.alarm_off);
						else if (msg != null && msg.startsWith("status=0"))
							callback.onGetResponse(R.string.alarm_fail);
					} else
						callback.onGetResponse(R.string.alarm_unsupport);
				} catch (Exception e) {
					// An exception ends the thread without calling the callback.
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Same as IPCamController.RecordThread on the channel: reports only when the recorder has a
	 * disk.
	 */
	public void setLiveRecord(final int channel, final HuntNetworkCallback callback) {
		new Thread(new Runnable() {
			public void run() {
				String msg = null;
				try {
					msg = mConnection.getTextFromURL(mSite.getLiveRecordApi(channel));
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.d("setLiveRecord" + msg);
				// The request is sent even when there is no disk; only the report is skipped.
				if (!mState.isSDCard())
					return;
				if (msg == null || !msg.startsWith("status"))
					callback.onGetResponse(R.string.live_record_unsupport);
				else if (msg.startsWith("status=1"))
					callback.onGetResponse(R.string.live_record_success);
				else if (msg.startsWith("status=0"))
					callback.onGetResponse(R.string.live_record_fail);
			}
		}).start();
	}

	public boolean setPTZ(int code, int channel) {
		return sendCommand(mSite.getPtzCommandApi(code, channel));
	}

	public boolean setPTZLoadPoint(int point, int channel) {
		return sendCommand(mSite.getPtzPointApi(point, channel));
	}

	public boolean setPTZSavePoint(int point, int channel) {
		return sendCommand(mSite.setPtzPointApi(point, channel));
	}

	/**
	 * True only means openUrl threw nothing; the reply body is not checked here.
	 */
	private boolean sendCommand(String url) {
		try {
			mConnection.openUrl(url);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * GetIPCamConnectStatus.cgi makes the NVR try the camera and answer in the key=value format
	 * with one key: "status=0" connected, "status=-1" IP or port unreachable, "status=-2" bad user
	 * or password, "status=-3" other failure. The result (an answer came) is reported before the
	 * state; no answer reports false and "-3".
	 */
	public void getNVR_Camera_setting(int ch, String ip, String port, String user, String password,
			int enable, NVR_CameraSettingCallback callback) {
		// Runs on the caller's thread, so the call blocks until the NVR answers or the request
		// fails.
		String state = null;
		try {
			state = mConnection.openXmlUrl(
					mSite.getNVR_Camera_Info(ch, ip, port, user, password, enable)).get(SETTING_STATUS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		callback.CameraSettingResult(state != null);
		callback.CameraSettingState(state != null ? state : STATE_CONNECTION_FAILED);
	}

	/**
	 * Called from the callback's CameraSettingState, so it reports nothing back to it: that would
	 * change the result the pending message reads. The outcome is only logged.
	 */
	public void setNVR_Camera_setting(int ch, String ip, String port, String user, String password,
			int enable, NVR_CameraSettingCallback callback) {
		boolean result = sendCommand(mSite.setNVR_Camera_Info(ch, ip, port, user, password, enable));
		LogUtil.d("setNVR_Camera_setting " + ch + ": " + result);
	}

	public void setNVR_Camera_Title(int ch, String name) {
		boolean result = sendCommand(mSite.setNVR_Camera_Title(ch, name));
		LogUtil.d("setNVR_Camera_Title " + ch + ": " + result);
	}

	/**
	 * Loads the whole event log. Recorders that know GetMobileEvent_N1.cgi are asked that first;
	 * when it fails the older GetMobileEvent.cgi is used. Returns null when both fail.
	 */
	public ArrayList<DvrEventLog> getDvrEventLog() {
		try {
			// Set before the request because DvrEventLog reads this static flag while the reply is
			// parsed. Every controller shares the flag.
			Event_N1_CGI = true;
			return mConnection.getDvrLogFromURL(mSite.getEventApi_N1(0, 0));
		} catch (Exception e) {
			Log.d(TAG, "GetMobileEvent_N1: " + e.getMessage());
		}
		try {
			Event_N1_CGI = false;
			// Any exception from the N1 request leads here, including one raised while the reply
			// is parsed.
			return mConnection.getDvrLogFromURL(mSite.getEventApi(0, 0));
		} catch (Exception e) {
			Log.d(TAG, "GetMobileEvent: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Recording span and disks from GetRecordTime.cgi; null on failure.
	 */
	public DvrRecordTime getRecordTime() {
		try {
			// A failure in the request or in the DvrRecordTime constructor both end in null.
			Hashtable<String, String> setting = mConnection.openXmlUrl(mSite.getRecordTimeApi());
			return new DvrRecordTime(setting);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
