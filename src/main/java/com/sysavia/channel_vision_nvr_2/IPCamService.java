/*
 * Turns device commands carried by intents into blocking calls on the pooled controllers. Each
 * intent names its node by database id, and the id is resolved to the current pool index when
 * handled. Sorting or removal between sending and handling therefore does not hit the wrong entry,
 * and an id with no entry drops the command. After a connect, the new state and any fresh snapshot
 * are announced through the application's handler.
 */
package com.sysavia.channel_vision_nvr_2;

import android.app.IntentService;
import android.content.Intent;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;

/**
 * Runs the one-shot device commands that the screens hand over, one at a time on the service's
 * worker thread. Extras: "Command"; "IPCamId" or "DvrId" (database id); "IPCamPTZCommand",
 * "DvrPTZCommand" (PTZ code 0-6 or preset number) and "DvrChannel". Connect and snapshot results
 * are posted to the handler registered in the application, with the pool index in arg1.
 */
public class IPCamService extends IntentService {

	/**
	 * Codes for the Command extra; they only need to match what the senders put there.
	 */
	public static final int COMMAND_IPCAM_PTZ = 0x3003;
	public static final int COMMAND_DVR_CONNECT = 0x3004;
	public static final int COMMAND_IPCAM_LOAD = 0x3006;
	public static final int COMMAND_IPCAM_CONNECT = 0x3007;
	public static final int COMMAND_DVR_PTZ = 0x3009;
	public static final int COMMAND_IPCAM_LOAD_POINT = 0x3010;
	public static final int COMMAND_IPCAM_SAVE_POINT = 0x3011;
	public static final int COMMAND_DVR_LOAD_POINT = 0x3012;
	public static final int COMMAND_DVR_SAVE_POINT = 0x3013;

	public IPCamService() {
		super("IPCamService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		IPCamPool pool = IPCamApplication.getInstance().getIPCamPool();
		int command = intent.getIntExtra("Command", 0);
		int ipcamSn = pool.getIPCamSnById(intent.getIntExtra("IPCamId", -1));
		int dvrSn = pool.getDvrSnById(intent.getIntExtra("DvrId", -1));
		IPCamController ipcam = pool.getIPCam(ipcamSn);
		DvrController dvr = pool.getDvr(dvrSn);
		// The point commands reuse the PTZ extras to carry the preset number.
		int ptzCommand = intent.getIntExtra("IPCamPTZCommand", 0);
		int dvrPtzCommand = intent.getIntExtra("DvrPTZCommand", 0);
		int dvrChannel = intent.getIntExtra("DvrChannel", 0);

		LogUtil.d("IPCamService command " + command + " ipcam " + ipcamSn + " dvr " + dvrSn);
		if (ipcam == null && dvr == null) {
			LogUtil.e("IPCamService: no node for command " + command);
			return;
		}

		switch (command) {
		case COMMAND_IPCAM_LOAD:
		case COMMAND_IPCAM_CONNECT:
			// A camera that another thread already brought online is not connected again.
			if (!ipcam.getState().isOnline())
				ipcam.connect();
			// The data refresh goes out before the snapshot fetch, so the list shows the new state
			// without waiting for the picture, and the picture is fetched only while the camera is
			// online.
			sendMessage(IPCamHandler.MSG_IPCAM_DATA_REFRESH, ipcamSn);
			if (ipcam.getState().isOnline() && ipcam.updateSnapshot())
				sendMessage(IPCamHandler.MSG_IPCAM_IMAGE_REFRESH, ipcamSn);
			break;
		case COMMAND_IPCAM_PTZ:
			ipcam.setPTZ(ptzCommand);
			break;
		case COMMAND_IPCAM_LOAD_POINT:
			ipcam.setPTZLoadPoint(ptzCommand);
			break;
		case COMMAND_IPCAM_SAVE_POINT:
			ipcam.setPTZSavePoint(ptzCommand);
			break;
		case COMMAND_DVR_CONNECT:
			// DVRs are connected on every request, with no online check as for cameras.
			dvr.connect();
			sendMessage(IPCamHandler.MSG_DVR_DATA_REFRESH, dvrSn);
			break;
		case COMMAND_DVR_PTZ:
			dvr.setPTZ(dvrPtzCommand, dvrChannel);
			break;
		case COMMAND_DVR_LOAD_POINT:
			dvr.setPTZLoadPoint(dvrPtzCommand, dvrChannel);
			break;
		case COMMAND_DVR_SAVE_POINT:
			dvr.setPTZSavePoint(dvrPtzCommand, dvrChannel);
			break;
		default:
			LogUtil.e("IPCamService: unknown command " + command);
			break;
		}
	}

	private void sendMessage(int what, int sn) {
		// No handler is registered when no screen listens, and the result is then dropped; arg1
		// carries the pool index and arg2 is unused.
		IPCamHandler handler = IPCamApplication.getInstance().getHandler();
		if (handler != null)
			handler.obtainMessage(what, sn, 0).sendToTarget();
	}
}
