/*
 * A message handler for one page of the single-camera pager that starts, stops and fills in a
 * NodeLiveView. In its constructor and INITIATE_INFORMATION handling it picks between an IP camera
 * and a channel of the selected DVR, based on the application mode it inherits. The view-control
 * messages start, stop or restart the stream, and INITIATE_INFORMATION writes the name and ip:port
 * into two TextViews before binding the view to its source. Every message is then passed on to the
 * base handler.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeLiveView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;

public class SingleIPCamHandler extends IPCamHandler {

	//customized msg
	public static final int INITIATE_THREAD = 0x8041;
	public static final int DESTROY_THREAD = 0x8042;
	public static final int REFRESH_THREAD = 0x8043;
	public static final int INITIATE_INFORMATION = 0x8044;	
	//fields
	private NodeLiveView mIPCamView;
	/**
	 * In IP camera mode this is the camera's index in the pool. In DVR mode it is the channel
	 * number on the selected DVR.
	 */
	private int mCurrentPage;
	private DvrController mDvrSelected;
	private IPCamController mIPCamSelected;
	private boolean isPtzEnabled = false;
	private int mDvrSelectedSN;
	private TextView mIPCamText, mIPCamIP;
	private static final String TAG = "SingleIPCamHandler";
	
	/**
	 * Only one of the two selection sets is filled, depending on the mode at construction time.
	 */
	public SingleIPCamHandler(Context context, NodeLiveView image, TextView text, TextView ipText, int page) {
		super(context);
		mIPCamView = image;
		mIPCamText = text;
		mIPCamIP = ipText;
		mCurrentPage = page;
		if (mIPCamApplication.inIPCamMode()) {
			mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		} else {
			mDvrSelectedSN = mIPCamApplication.getDvrSelected();
			mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
		}
	}

	/**
	 * The constants here are separate message codes and do not depend on other handlers' values.
	 */
	public void handleMessage(Message msg) {
        switch (msg.what) {
        case INITIATE_THREAD:
        	startIPCamDisplay();
            break;
        case DESTROY_THREAD:
        	stopIPCamDisplay();
        	break;
        // Refresh is a full stop followed by a start, so the view restarts its stream even if it
        // was already running.
        case REFRESH_THREAD:
        	stopIPCamDisplay();
        	startIPCamDisplay();        	
        	break;
        case INITIATE_INFORMATION:
        	// This reads the camera cached by the constructor, which is only set when the handler
        	// was built in IP camera mode.
        	if (mIPCamApplication.inIPCamMode()) {
        		if(mIPCamSelected.getState().isVideoServer)
        			showVideoServerInformation();
        		else
        			showIPCamInformation();
        	}
        	else
        		showDvrInformation();
	       	break;
        default:
            break;
        }
		// The base IPCamHandler also sees every message, including the ones handled above.
		super.handleMessage(msg);
	}

	private void showIPCamInformation() {
		// The camera is fetched from the pool again, so the labels reflect the pool's current
		// entry for this page.
		mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		mIPCamText.setText(mIPCamSelected.getSite().getName());
		mIPCamIP.setText(mIPCamSelected.getSite().getIp() + ":" + mIPCamSelected.getSite().getPort());
		mIPCamView.setIpcam(mIPCamSelected);
		Log.d("Stream",mIPCamSelected.getSite().getIp() + "SingleLiveView " 
				+ mIPCamSelected.getSite().getHighQuality());
	}

	private void showVideoServerInformation(){
		mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		mIPCamText.setText(mIPCamSelected.getSite().getName());
		mIPCamIP.setText(mIPCamSelected.getSite().getIp() + ":" + mIPCamSelected.getSite().getPort());
		// A video server is bound through its configured channel rather than as a plain camera.
		mIPCamView.setVideoServer(mIPCamSelected,mIPCamSelected.getSite().getVideoServerCH());
		Log.d("Stream",mIPCamSelected.getSite().getIp() + "SingleLiveView " 
				+ mIPCamSelected.getSite().getHighQuality());
	}
	private void showDvrInformation() {
		// The selected DVR is read again, so a change of DVR since construction is picked up here.
		mDvrSelectedSN = mIPCamApplication.getDvrSelected();
		mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
		mIPCamText.setText(mDvrSelected.getSite().getName() + " - "
				+ mDvrSelected.getSite().getChannelName(mCurrentPage));
		mIPCamIP.setText(mDvrSelected.getSite().getIp() + ":" + mDvrSelected.getSite().getPort());
		// Stream quality comes from the DVR's per-channel setting for this page.
		boolean highQuality = mDvrSelected.getSite().getNVRchResolution(mCurrentPage);
		mIPCamView.setDvr(mDvrSelected,mCurrentPage,highQuality);
	}
	
	private void startIPCamDisplay(){
		mIPCamView.start();
	}
	
	private void stopIPCamDisplay(){
		mIPCamView.stop();
	}
	
}
