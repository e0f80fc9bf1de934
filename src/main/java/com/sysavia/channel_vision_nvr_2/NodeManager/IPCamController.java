/*
 * Drives a single IP camera or video server over its HTTP APIs. connect() runs the base handshake,
 * then probes MAC, PTZ, two-way audio, recorded playback and multimedia settings into the shared
 * NodeState and NodeSite. Later calls use the same state: snapshot methods and the playMJ,
 * updateMJ and stopMJ trio write frames into mSnapshot, and playAudio and stopAudio manage a u-law
 * decoder thread. PTZ, live record, alarm and playback methods send one request each; record and
 * alarm run on their own threads and answer through a callback with a string resource id. Methods
 * here that use the connection need connect() to have created it first.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.G711ULawDecoder;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class IPCamController extends NodeController {
	private static final String TAG = "IPCamController";

	/**
	 * Passed to openImageUrlWithConstraint when playback images are loaded.
	 */
	private static final int IMAGE_CONSTRAINT_LOG = 200;
	/**
	 * Target size for resized snapshots in updateSnapshot and in the video-server branch of
	 * updateSnapshotFunction.
	 */
	private static final int IMAGE_WIDTH_VGA = 640;
	private static final int IMAGE_HEIGHT_VGA = 480;

	/**
	 * Created by playMJ; updateMJ and stopMJ need it to be non-null.
	 */
	private MJStreamController mController = null;

	private G711ULawDecoder mULawDecoder = null;

	/**
	 * Hides the inherited mConnection. Code in this class uses this field, which stays null until
	 * connect() reaches the camera branch, while super.connect() and the inherited methods use
	 * NodeController's own connection.
	 */
	private NodeConnection mConnection = null;

	/**
	 * Latest frame from snapshots or the MJ stream; snapshot fetches that fail leave it unchanged.
	 */
	private Bitmap mSnapshot = null;
	/**
	 * Last MJ frame that decoded; it is put back into mSnapshot when a later frame fails to
	 * decode.
	 */
	private Bitmap mLastDecodedSnapshot = null;

	public IPCamController(NodeSite siteInfo) {
		super(siteInfo);
	}

	public Bitmap getSnapshot() {
		return mSnapshot;
	}

	public void setSnapshot(Bitmap bitmap) {
		mSnapshot = bitmap;
	}

	public void setSnapshot(Drawable drawable) {
		// Throws ClassCastException if the drawable is not a BitmapDrawable.
		mSnapshot = ((BitmapDrawable) drawable).getBitmap();
	}

	public String connect() {
		String errorMsg = super.connect();

		// The extra probing runs whenever the base handshake left the node online, even if it
		// returned an error, and that base error is what this method returns.
		if (mState.isOnline()) {
			// Online nodes that are neither camera nor video server are marked bad position and
			// skip all probing.
			if (!(mState.isIPCam || mState.isVideoServer)) {
				mState.setBadPosition();
			} else {
				Hashtable<String, String> setting;
				// Creates the connection that every later method of this class uses.
				mConnection = new NodeConnection();

				// get MacAddress

				String getMacApi = mSite.getMacApi();
				String macString = null;
				try {

					macString = mConnection.getTextFromURL(getMacApi);
				} catch (Exception e1) {
					// Only a bad-auth failure ends connect() here, returning MacAuthBad instead of
					// the base error; other failures leave macString null and skip MAC parsing.
					if (e1.getMessage() == "ExceptionConnectionBadAuth") {
						// isUserPasswordError
						Log.d(TAG, "ConnectStatus = " + e1);
						return "MacAuthBad";
					}
				}
				if (macString != null) {
					String mac = "";
					// The reply is key=value pairs separated by <br>. The first key equal to
					// LMAC_address, ignoring case, supplies the text after its first '='; for
					// example LMAC_address=AB<br>x=1 stores AB. With no match an empty string is
					// stored.
					String[] macSubString = macString.split("<br>");
					for (int i = 0; i < macSubString.length; i++) {
						String macEqualString = macSubString[i];
						String[] macEqualSubString = macEqualString.split("=");
						if (macEqualSubString.length >= 2) {
							String parameter = macEqualSubString[0];
							String value = macEqualSubString[1];
							if (parameter.equalsIgnoreCase("LMAC_address")) {
								mac = value;
								break;
							}
						}
					}
					mSite.setMac(mac);
				}

				// Get PTZ
				try {
					// Each probe below has its own try block, so a failure skips only that probe;
					// video servers ask for the PTZ settings of the selected channel.
					if (mSite.isVideoServer()) {
						int videoserverSelect = mSite.getVideoServerCH();
						setting = mConnection.openXmlUrl(mSite
								.getPtzApi(videoserverSelect));
					} else {
						setting = mConnection.openXmlUrl(mSite.getPtzApi());
					}
					mState.setPtz(setting);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Get 2-way
				try {
					String response = UrlUtil.getString(mSite.get2wayAudioApi());
					LogUtil.e("IPCam 2way: " + response);
					mState.set2wayAudio(response);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Recorded Video
				try {
					ArrayList<String> playbackResult = getPlayBack(null);
					if (playbackResult == null) {
						mState.hasPlayBack = false;
					} else {
						LogUtil.d(playbackResult.get(0));
						mState.hasPlayBack = true;
					}
				} catch (Exception e) {
					// Failures here go through setNodeModeByErrorMessage, so a timeout or
					// connection failure can turn the node offline after the base handshake.
					setNodeModeByErrorMessage(mState, e.getMessage());
				}

				// Get Multimedia
				try {
					setting = mConnection.openXmlUrl(mSite.getMultimediaApi());
					mState.setMultimedia(setting);

					// Multimedia settings for channels 0 and 1 are both fetched before either is
					// used, and setStreamHigher gets them together.
					setting = mConnection.openXmlUrl(mSite
							.getChannelMultimediaApi(0));
					Hashtable<String, String> setting2 = mConnection
							.openXmlUrl(mSite.getChannelMultimediaApi(1));
					mSite.setStreamHigher(setting, setting2);
				} catch (Exception e) {
					setNodeModeByErrorMessage(mState, e.getMessage());
				}
			}
		}

		return errorMsg;
	}

	/**
	 * Repeats the playback probe from connect() on a new thread; callers get no completion signal,
	 * and hasPlayBack changes only when that thread finishes.
	 */
	public void detectPlayBack() {
		new Thread(new Runnable() {
			public void run() {
				try {
					ArrayList<String> playbackResult = getPlayBack(null);
					if (playbackResult == null) {
						mState.hasPlayBack = false;
					} else {
						LogUtil.d(playbackResult.get(0));
						mState.hasPlayBack = true;
					}
				} catch (Exception e) {
					setNodeModeByErrorMessage(mState, e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Keeps the old mSnapshot when every fetch fails and returns whether a new frame was stored.
	 * Video servers try the general snapshot API first, then the channel API with the index
	 * shifted by one, so channel 0 requests 1.
	 */
	public boolean updateSnapshot() {
		Bitmap mNewSnapshot;
		if (mSite.isVideoServer()) {
			int VideoServerSelect;
			VideoServerSelect = mSite.getVideoServerCH() + 1;
			mNewSnapshot = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(),
					IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			// fall back to the channel-specific snapshot
			if (mNewSnapshot == null) {
				mNewSnapshot = ImageUtil.ResizeBitmap(
						mSite.getSnapshotApi(VideoServerSelect),
						IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			}
		} else {
			mNewSnapshot = ImageUtil.ResizeBitmap(mSite.getSnapshotApi(),
					IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			LogUtil.e("Snapshot: " + mSite.getSnapshotFunctionApi());
		}

		if (mNewSnapshot != null)
			mSnapshot = mNewSnapshot;

		return (mNewSnapshot != null);
	}

	/**
	 * Returns null on failure even though mSnapshot still holds the older frame.
	 */
	public Bitmap updateAndGetSnapShot() {
		boolean result = updateSnapshot();
		if (result)
			return mSnapshot;
		else
			return null;
	}

	public boolean updateSnapshotFunction() {
		int VideoServerSelect;
		Bitmap mNewSnapshot = null;
		if (mSite.isVideoServer()) {
			// A single-channel video server uses the live snapshot API; other video servers use
			// the channel API with the same +1 shift as updateSnapshot.
			if (this.mState.numberVideoChannel == 1) {
				mNewSnapshot = ImageUtil.ResizeBitmap(mSite.getLiveSnapshotApi(),
						IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			} else {
				VideoServerSelect = mSite.getVideoServerCH() + 1;
				mNewSnapshot = ImageUtil.ResizeBitmap(
						mSite.getSnapshotApi(VideoServerSelect),
						IMAGE_WIDTH_VGA, IMAGE_HEIGHT_VGA, true);
			}
		} else {

			String width, height;
			// Named resolutions map to fixed sizes; any other value must have the form
			// WIDTHxHEIGHT, so 1280x720 gives width 1280 and height 720.
			if (mSite.getResolution().equals("vga")) {
				width = "640";
				height = "480";
			} else if (mSite.getResolution().equals("qvga")) {
				width = "320";
				height = "240";
			} else if (mSite.getResolution().equals("qqvga")) {
				width = "176";
				height = "144";
			} else {
				width = mSite.getResolution().substring(0,
						mSite.getResolution().indexOf("x"));
				height = mSite.getResolution().substring(
						mSite.getResolution().indexOf("x") + 1,
						mSite.getResolution().length());
			}

			// Parsed before the stream is opened, so a size that is no number leaves nothing open.
			int snapshotWidth = Integer.valueOf(width), snapshotHeight = Integer.valueOf(height);
			InputStream is = UrlUtil.getInputStream(mSite
					.getSnapshotFunctionApi());

			if (is != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				ImageUtil.ResizeBitmap(mSite.getSnapshotApi(),
						snapshotWidth, snapshotHeight, true);
				// The stored frame is the stream decoded at its own size; the stream is then
				// closed whether or not decoding produced a bitmap.
				mNewSnapshot = BitmapFactory.decodeStream(is, null, options);
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			LogUtil.e("Snapshot: " + mSite.getSnapshotFunctionApi());
		}

		if (mNewSnapshot != null)
			mSnapshot = mNewSnapshot;

		return (mNewSnapshot != null);
	}

	public Bitmap updateAndGetSnapShotFunction() {
		boolean result = updateSnapshotFunction();
		if (result)
			return mSnapshot;
		else
			return null;
	}

	/**
	 * Opens the stream at the size from getMjSize, which is cif here, and wraps it in a controller
	 * that splits parts on the boundary prefix; this must run before updateMJ or stopMJ.
	 */
	public void playMJ() throws Exception {
		InputStream is = mConnection.getInputStreamFromUrl(mSite
				.getMotionJpegApi(getMjSize()));
		mController = new MJStreamController(is, MJ_BOUNDARY_PREFIX);
	}

	/**
	 * Pulls one frame. Returns true whenever bytes arrived, even if decoding failed and the
	 * previous good frame was put back, and false when no frame came. Until some frame has
	 * decoded, a failed decode leaves mSnapshot null.
	 */
	public boolean updateMJ() throws DecoderException {
		boolean updateResult = false;
		byte[] rawImage = mController.getMJSequence();

		if (rawImage != null) {
			mSnapshot = BitmapFactory.decodeByteArray(rawImage, 0,
					rawImage.length);
			if (mSnapshot != null)
				mLastDecodedSnapshot = mSnapshot;
			else
				mSnapshot = mLastDecodedSnapshot;

			updateResult = true;
		}

		return updateResult;
	}

	public void stopMJ() {
		mController.closeMJStream();
	}

	/**
	 * Overrides the base qcif size, so playMJ asks the camera for cif.
	 */
	public String getMjSize() {
		return "cif";
	}

	/**
	 * Stops any current decoder first so at most one is held, then starts a new decoder thread on
	 * the audio API that reports through the handler.
	 */
	public void playAudio(IPCamHandler handler) {
		// audio
		stopAudio();

		mULawDecoder = new G711ULawDecoder(mSite.getAudioApi(), handler);
		mULawDecoder.setRunning(true);
		mULawDecoder.start();
	}

	public void stopAudio() {
		// Only signals the decoder to stop and drops the reference; it does not wait for the
		// thread to end.
		if (mULawDecoder != null) {
			mULawDecoder.setRunning(false);
			mULawDecoder = null;
		}
	}

	/**
	 * Returns true once the request finished without an exception and false otherwise; video
	 * servers address the selected channel.
	 */
	public boolean setPTZ(int code) {
		try {
			if (mSite.isVideoServer()) {
				int videoServerSelect = mSite.getVideoServerCH();
				mConnection.openUrl(mSite.getVideoServerPtzCommandApi(code,
						videoServerSelect));
			} else {
				mConnection.openUrl(mSite.getPtzCommandApi(code));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// setPTZLoadPoint
	public boolean setPTZLoadPoint(int point) {
		// Recalls a stored preset through getPtzPointApi, with the same true or false result as
		// setPTZ.
		try {
			if (mSite.isVideoServer()) {
				int channel = mSite.getVideoServerCH();
				mConnection.openUrl(mSite.getPtzPointApi(point, channel));
			} else {
				mConnection.openUrl(mSite.getPtzPointApi(point));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// setPTZSavePoint
	public boolean setPTZSavePoint(int point) {
		// Stores a preset through setPtzPointApi, with the same true or false result as setPTZ.
		try {
			if (mSite.isVideoServer()) {
				int channel = mSite.getVideoServerCH();
				mConnection.openUrl(mSite.setPtzPointApi(point, channel));
			} else {
				mConnection.openUrl(mSite.setPtzPointApi(point));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setLiveRecord(HuntNetworkCallback callback) {
		new Thread(new RecordThread(callback)).start();
	}

	/**
	 * Sends the live record request off the calling thread. With an SD card, the callback gets
	 * success for status=1, failure for status=0, and unsupported for any reply not starting with
	 * status, a failed request included. Other status values and the no-card case send no
	 * callback.
	 */
	class RecordThread implements Runnable {
		HuntNetworkCallback callback;

		RecordThread(HuntNetworkCallback callback) {
			this.callback = callback;
		}

		public void run() {
			String msg = null;
			try {
				msg = mConnection.getTextFromURL(mSite.getLiveRecordApi());
			} catch (Exception e) {
				e.printStackTrace();
			}

			LogUtil.d("setLiveRecord" + msg);

			//----- Check if camera has SDcard -----
			if(mState.isSDCard()){

				if (msg != null && msg.startsWith("status")) {

					if (msg.startsWith("status=1")) {
						callback.onGetResponse(R.string.live_record_success);

					} else if (msg.startsWith("status=0")) {
						callback.onGetResponse(R.string.live_record_fail);
					}
				} else
					callback.onGetResponse(R.string.live_record_unsupport);

			}else{
				Log.d(TAG, "No SDCard~~~~!!!");
			}


		}
	}

	public void setAlarmOut(HuntNetworkCallback callback) {
		new Thread(new AlarmThread(callback)).start();
	}

	/**
	 * Toggles the alarm output: it reads the current status and requests the opposite, so status=1
	 * leads to setAlarmApi(0) and any other status to setAlarmApi(1). If the set reply is
	 * status=1, the callback reports alarm_on or alarm_off according to the value sent. Status=0
	 * gives alarm_fail, a first reply without a status gives unsupported, and exceptions send
	 * nothing.
	 */
	class AlarmThread implements Runnable {
		HuntNetworkCallback callback;

		AlarmThread(HuntNetworkCallback callback) {
			this.callback = callback;
		}

		public void run() {
			try {
				String msg = mConnection.getTextFromURL(mSite.getAlarmApi());
				LogUtil.d("setAlarmOut: " + msg);
				int number = -1;

				if (msg != null && msg.startsWith("status")) {

					if (msg.startsWith("status=1"))
						number = 0;
					else
						number = 1;

					msg = mConnection.getTextFromURL(mSite.setAlarmApi(number));
					LogUtil.d("setAlarmOut: " + msg);

					if (msg != null && msg.startsWith("status")) {
						if (msg.startsWith("status=1")) {
							callback.onGetResponse(number == 1 ? R.string.alarm_on
									: R.string.alarm_off);

						} else if (msg.startsWith("status=0")) {
							callback.onGetResponse(R.string.alarm_fail);
						}
					}
				} else
					callback.onGetResponse(R.string.alarm_unsupport);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the <br>-separated entries, or null when the reply is empty, starts with no sd card
	 * in any letter case, or the request throws, a null reply included. A non-empty reply sets the
	 * shared SingleIPCamView.recPlaybackMsg flag before the SD card check.
	 */
	public ArrayList<String> getPlayBack(String date) {
		ArrayList<String> list = new ArrayList<String>();
		try {

			String playBackRecord = mConnection
					.getTextFromURL(mSite.getPlayBackApi(date));
			String response = playBackRecord.toLowerCase();

			if (playBackRecord.equals(""))
				return null;

			SingleIPCamView.recPlaybackMsg = true;

			if (response.startsWith("no sd card"))
				return null;
			else {
				String[] item = playBackRecord.split("<br>");
				for (int i = 0; i < item.length; i++)
					list.add(item[i]);

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public ArrayList<String> getPlayBackMotionImage(String date, String path) {
		ArrayList<String> list = new ArrayList<String>();
		try {

			String playBackMotion = mConnection.getTextFromURL(mSite
					.getPlayBackMotionImageApi(date, path));
			// Only this exact format-error reply maps to null; any other text is split on <br>.
			if (playBackMotion.equals("Format Error,Ex:List=20071212_221012m<br>"))
				return null;
			else {
				String[] item = playBackMotion.split("<br>");
				for (int i = 0; i < item.length; i++)
					list.add(item[i]);

				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public Bitmap getPlayBackImage(String path, long sleep) {
		Bitmap image = null;
		try {
			// A sleep of -1 skips the delay; an interrupt during the sleep ends in the catch, and
			// the method returns null.
			if (sleep != -1)
				Thread.sleep(sleep);

			image = mConnection.openImageUrlWithConstraint(
					mSite.getPlayBackImageApi(path), IMAGE_CONSTRAINT_LOG);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return image;
	}

	public String getAvi(String path) {
		return mSite.getAvi(path);
	}

	/**
	 * Re-reads PTZ settings into the state the same way connect() does; failures only print a
	 * stack trace.
	 */
	public void getPTZState(IPCamApplication mApplication) {
		Hashtable<String, String> setting;
		try {
			if (mSite.isVideoServer()) {
				int videoserverSelect = mSite.getVideoServerCH();
				setting = mConnection.openXmlUrl(mSite
						.getPtzApi(videoserverSelect));
			} else {
				setting = mConnection.openXmlUrl(mSite.getPtzApi());
			}
			mState.setPtz(setting);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
