/*
 * Builds the DVR rows by handing the DVR controllers and the edit flag straight to
 * ListIPCamAdapter, with no behaviour of its own.
 */
package com.sysavia.channel_vision_nvr_2.ListDvrView;

import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamAdapter;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;

import java.util.ArrayList;

/**
 * The DVR rows of ListIPCamView: the same rows as for IPCams, with the state icon in place of a
 * snapshot.
 */
public class ListDvrAdapter extends ListIPCamAdapter {

	public ListDvrAdapter(ListIPCamView context, ArrayList<DvrController> list,
			boolean editState) {
		super(context, list, editState);
	}
}
