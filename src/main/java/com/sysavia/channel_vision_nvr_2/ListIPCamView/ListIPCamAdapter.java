/*
 * Lists NodeController objects in a ListView, one row per node, each showing its name, "ip:port"
 * and a status image and text. getView builds every row from scratch out of the node's current
 * state. The edit and delete buttons call back into the owning ListIPCamView with the row's
 * position. refreshList replaces the list and edit flag, then asks the ListView to rebuild its
 * rows.
 */
package com.sysavia.channel_vision_nvr_2.ListIPCamView;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.R;

import java.util.ArrayList;

/**
 * Shows one row per node (IPCams here, DVRs through ListDvrAdapter). The edit state only decides
 * whether each row's edit and delete buttons are visible.
 */
public class ListIPCamAdapter extends BaseAdapter{
	
/* --------------------------------- Private Variables --------------------------------- */
	
	// for context activity
	private ListIPCamView mContext;
	
	// for ipcam object list
	private ArrayList<? extends NodeController> mIPCamList;
	
	// for edit state
	private boolean mEditState;
	
/* --------------------------------- Constructors --------------------------------- */
	
	public ListIPCamAdapter(ListIPCamView context, ArrayList<? extends NodeController> list,
			boolean editState) {
		mContext = context;
		mIPCamList = list;
		mEditState = editState;
	}
	
	/**
	 * The count, items and ids come from whatever list was passed last, by the constructor or
	 * refreshList; the id is simply the position.
	 */
	public int getCount() { return mIPCamList.size(); }
	public Object getItem(int position) { return mIPCamList.get(position); }
	public long getItemId(int position) { return position; }
	
/* --------------------------------- ListView Handler --------------------------------- */

	/*
	 * Get a View that displays the data at the specified position in the data set.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		NodeController currentCam = mIPCamList.get(position);
		// A new row is inflated on every call and the recycled view passed in is ignored, so no
		// state carries over between rows. With a null parent, the layout's root layout parameters
		// are not applied.
		view = LayoutInflater.from(mContext).inflate(
				R.layout.listview_item_ipcam, null);
		ImageView camImage = (ImageView) view.findViewById(R.id.IPCamImageView);
		TextView camName = (TextView) view.findViewById(R.id.IPCamName);
		TextView camInfo = (TextView) view.findViewById(R.id.IPCamInfo);
		TextView camStatus = (TextView) view.findViewById(R.id.IPCamStatus);
		ImageButton camEdit = (ImageButton) view
				.findViewById(R.id.IPCamEdit);
		ImageButton camDelete = (ImageButton) view
				.findViewById(R.id.IPCamDelete);
		camName.setText(currentCam.getSite().getName());
		camInfo.setText(currentCam.getSite().getIp() + ":"
				+ currentCam.getSite().getPort());
		// States are tested in this order: online, loading, bad account, bad position; anything
		// else shows as offline. A node matching several flags shows the first match.
		if (currentCam.getState().isOnline()) {
			// Only IPCamController nodes can supply a snapshot. Other node types, or a camera
			// without a snapshot, get the generic online image.
			Bitmap mSnapshot = currentCam instanceof IPCamController ? ((IPCamController) currentCam).getSnapshot() : null;
			if (mSnapshot != null)
				camImage.setImageBitmap(mSnapshot);
			else
				camImage.setImageResource(R.drawable.online_state);
			camStatus.setText(R.string.ipcam_status_online);
		} else if (currentCam.getState().isLoading()) {
			camImage.setImageResource(R.drawable.connecting_ipcam_state);
			camStatus.setText(R.string.ipcam_status_loading);	
		} else if (currentCam.getState().isBadAccount()) {
			camImage.setImageResource(R.drawable.error_connecting_state);
			camStatus.setText(R.string.ipcam_status_bad_account);
		} else if (currentCam.getState().isBadPosition()) {
			camImage.setImageResource(R.drawable.error_connecting_state);
			camStatus.setText(R.string.ipcam_status_bad_position);
		} else {
			camImage.setImageResource(R.drawable.offline_state);
			camStatus.setText(R.string.ipcam_status_offline);
		}

		if (mEditState) {
			camEdit.setVisibility(View.VISIBLE);
			camDelete.setVisibility(View.VISIBLE);
		} else {
			camEdit.setVisibility(View.GONE);
			camDelete.setVisibility(View.GONE);
		}
		// Listeners are attached even when the buttons are hidden. Each captures the position at
		// bind time, and both use the same listener class, which tells them apart by view id.
		camEdit.setOnClickListener(new ItemButton_Click(mContext,position));
		camDelete.setOnClickListener(new ItemButton_Click(mContext, position));
		return view;
	}
	

	/*
	 * Update change in current adapter.
	 */
	public void refreshList(ArrayList<? extends NodeController> list, boolean editState) {
		mIPCamList = list;
		mEditState = editState;
		// This makes the ListView call getCount and getView again for the new list.
		notifyDataSetChanged();
	}
	
	/*
	 * Click listener for list item button click
	 */	
	class ItemButton_Click implements View.OnClickListener{
		private ListIPCamView listIPCamView;
		private int position;
		
		ItemButton_Click( ListIPCamView context, int pos){
			listIPCamView = context;
			position = pos;
		}

		public void onClick(View v) {
			// Only the two button ids are handled; a click from any other view does nothing.
			switch (v.getId()) {
				case R.id.IPCamEdit:
					listIPCamView.itemEdit(position);
					break;
				case R.id.IPCamDelete:
					listIPCamView.checkItemDelete(position);
					break;
			}
		}
	}
}
