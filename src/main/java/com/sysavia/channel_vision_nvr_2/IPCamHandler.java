/*
 * Handler that defines the message ids the application's connect threads send and keeps references
 * to the application singleton and its pool. The constructor reads getInstance and the current
 * pool, so it must run after IPCamApplication.onCreate.
 */
package com.sysavia.channel_vision_nvr_2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class IPCamHandler extends Handler {
	//Message ID
	public final static int MSG_IPCAM_DATA_REFRESH = 0xA001 ;
	public final static int MSG_IPCAM_IMAGE_REFRESH = 0xA003 ;
	public static final int MSG_AUDIOPLAYER_ERROR = 0x9102;
	public final static int MSG_DVR_DATA_REFRESH = 0xA002 ;
	public final static int MSG_IPCAM_SNAPSHOT_REFRESH = 0xB101 ;

	public final static int MSG_PTZ_COMMAND_SENT = 0xC001;
	public final static int MSG_PTZ_TEST_DONE = 0xC002;

	protected IPCamApplication mIPCamApplication;
	protected IPCamPool mIPCamPool;
	protected Context mContext;
	protected ProgressDialog mProgressDialog = null;

	public IPCamHandler(Context context) {
		mContext = context ;
		mIPCamApplication = IPCamApplication.getInstance();
		// The pool reference is captured once here; a later setListViewLoading replaces the
		// application's pool without updating this field.
		mIPCamPool = mIPCamApplication.getIPCamPool();
	}
	
	public void register() {
		mIPCamApplication.registerHandler(this);
	}
	public void deregister() {
		// Clears the single handler slot even if another handler registered after this one.
		mIPCamApplication.registerHandler(null);
	}
}
