/*
 * Reuses the IPCam quad view for the channels of the selected DVR. It overrides only how the split
 * mode and the tile count are read and stored.
 */
package com.sysavia.channel_vision_nvr_2.QuadDvrView;

import android.os.Bundle;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.QuadIPCamView.QuadIPCamView;

/**
 * The quad view of the selected DVR, one tile a channel. QuadIPCamHandler and the page fragments
 * already follow the DVR mode the list set; only the paging and the split differ.
 */
public class QuadDvrView extends QuadIPCamView {

	/**
	 * QuadIPCamView keeps its page in the camera selection, so it starts from the selected channel.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IPCamApplication application = IPCamApplication.getInstance();
		application.setIPCamSelected(application.getChannelSelected());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getSplitMode() {
		// Reads the split mode from the DVR's NodeSite, the same value that setSplitMode writes.
		return getDvr().getDvrSplitMode();
	}

	@Override
	protected int getNodeCount() {
		return getDvr().getState().getVideoNumber();
	}

	@Override
	protected void setSplitMode(int split) {
		getDvr().getSite().setSplitMode(split);
	}

	/**
	 * Looked up again on each call, so a change in the DVR selection takes effect at once.
	 */
	private DvrController getDvr() {
		IPCamApplication application = IPCamApplication.getInstance();
		return application.getIPCamPool().getDvr(application.getDvrSelected());
	}
}
