/*
 * Supplies a ListView with one row per File in a caller's list, each row showing the file's name.
 */
package com.obnonor.utils.PickDirectoryDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.R;

import java.io.File;
import java.util.List;

public class DirectoryAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<File> mDirectoryList;
	
	/**
	 * The list is kept by reference, not copied, so the count and rows follow whatever the
	 * caller's list holds.
	 */
	public DirectoryAdapter(Context context, List<File> directories) {
		mContext = context;
		mDirectoryList = directories;
	}
	
	@Override
	public int getCount() {
		return mDirectoryList.size();
	}
	
	@Override
	public File getItem(int position) {
		return mDirectoryList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		// A new row is inflated on every call and labelled with getName(), the last path segment,
		// so the ".." entry shows as "..".
		convertView = layoutInflater.inflate(R.layout.pick_directory_dialog_item, null);
		TextView directoryName = (TextView) convertView.findViewById(R.id.directory_name);
		directoryName.setText(mDirectoryList.get(position).getName());
		return convertView;
	}
	
}
