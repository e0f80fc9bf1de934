/*
 * Pairs a node controller with a channel number, both set once in the constructor; IPCAM_CHANNEL
 * supplies -1 as a channel value.
 */
package com.sysavia.channel_vision_nvr_2.NodeManager;

public class LiveNodeEntry {

	private NodeController mNodeController;
	private int mChannel;
	public static final int IPCAM_CHANNEL = -1;
	
	public LiveNodeEntry(NodeController controller, int channel){
		mNodeController = controller;
		mChannel = channel;
	}
	
	public NodeController getNode(){
		return mNodeController;
	}
	
	public int getChannel(){
		return mChannel;
	}
}
