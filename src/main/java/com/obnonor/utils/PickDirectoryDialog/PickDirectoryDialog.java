/*
 * Shows a dialog for browsing folders from a starting path and reporting the chosen one. Each
 * listing is built by GetDirectoryAsync: onPreExecute hides the list and disables the save button
 * on the UI thread, the background step collects subdirectories plus a ".." entry, and
 * onPostExecute shows the new list and path and re-enables saving. Clicking a row changes
 * mCurrentDirectory and starts a new load; save hands mCurrentDirectory to the callback and
 * dismisses, while discard only dismisses.
 */
package com.obnonor.utils.PickDirectoryDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PickDirectoryDialog extends Dialog {
	
	private static final String TAG = "PickDirectoryDialog";
	
	private PickDirectoryCallback onSelectedCallback;
	private Context mContext;
	
	private TextView mDirectoryShow;
	private ListView mDirectoryListView;
	private ImageView mDirectoryImageView;
	private ImageButton mButtonSelected;
	private ImageButton mButtonDiscard;
	
	private File mCurrentDirectory;
	private List<File> mSubDirectories = new ArrayList<File>();
	
	public PickDirectoryDialog(Context context,
			String initialPath, PickDirectoryCallback _onSelectedCallback) {
		super(context);
		mContext = context;
		// The path is not checked here; if it is not a directory, the first load shows it with an
		// empty list.
		mCurrentDirectory = new File(initialPath);
		onSelectedCallback = _onSelectedCallback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick_directory_dialog);
		mDirectoryShow = (TextView) findViewById(R.id.dialog_directory_current);
		mDirectoryListView = (ListView) findViewById(R.id.dialog_directory_list);
		mDirectoryListView.setOnItemClickListener(goDirectory);
		mDirectoryImageView = (ImageView) findViewById(R.id.dialog_directory_list_not_ready);
		
		mButtonSelected = (ImageButton) findViewById(R.id.dialog_directory_save);
		mButtonSelected.setOnClickListener(reportPathSelected);
		mButtonDiscard = (ImageButton) findViewById(R.id.dialog_directory_discard);
		mButtonDiscard.setOnClickListener(onDiscard);
		
		mDirectoryImageView.setBackgroundResource(R.drawable.loading);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A load starts on every focus gain, so the listing is rebuilt each time the window
		// regains focus, not only when it is first shown.
		if (hasFocus) {
			new GetDirectoryAsync().execute();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private AdapterView.OnItemClickListener goDirectory = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			File itemSelected = mSubDirectories.get(position);
			// The parent entry is a bare File(".."), recognised by its name; at a root, whose
			// parent is null, the click does nothing.
			if (itemSelected.getName().equals("..")) {
				if (mCurrentDirectory.getParentFile() != null) {
					mCurrentDirectory = mCurrentDirectory.getParentFile();
					new GetDirectoryAsync().execute();
				}
			} else if (itemSelected.isDirectory()) {
				mCurrentDirectory = itemSelected;
				new GetDirectoryAsync().execute();
			}
		}
	};
	
	private View.OnClickListener reportPathSelected = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onSelectedCallback.onSelected(mCurrentDirectory);
			dismiss();
		}
	};
	
	private View.OnClickListener onDiscard = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	private class GetDirectoryAsync extends AsyncTask<Void, Void, Void> {
		private File mCurrentPath;
		/**
		 * This load's own list, shown only once it is full.
		 */
		private List<File> mList = new ArrayList<File>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The directory is captured on the UI thread so the background step lists a fixed path
			// even if a click changes the field meanwhile.
			mCurrentPath = mCurrentDirectory;
			// With no listener, the save button does nothing until onPostExecute restores it.
			mButtonSelected.setOnClickListener(null);
			mDirectoryListView.setVisibility(View.INVISIBLE);
			mDirectoryImageView.setVisibility(View.VISIBLE);
			// The shown list is cleared on the UI thread and kept hidden until this load's list
			// replaces it.
			mSubDirectories.clear();
		}

		@Override
		protected Void doInBackground(Void... files) {
			if (mCurrentPath.isDirectory()) {
				// The ".." entry is added only when a parent exists: for /sdcard/DCIM the parent
				// /sdcard gives one, while for / there is none.
				if(mCurrentPath.getParentFile() != null){
					mList.add(new File(".."));
				}
				File[] fs = mCurrentPath.listFiles();
				// listFiles() returns null for unreadable directories
				if (fs != null) {
					for (File f : fs) {
						// Plain files are skipped, so every row except ".." is a directory.
						if (f.isDirectory()) {
							mList.add(f);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The shown path is this load's captured path, which matches the list set below.
			mDirectoryShow.setText(mCurrentPath.getAbsolutePath());
			
			// Each load gets a new adapter over its own list.
			mSubDirectories = mList;
			mDirectoryListView.setAdapter(new DirectoryAdapter(mContext, mSubDirectories));
			mButtonSelected.setOnClickListener(reportPathSelected);
			
			mDirectoryListView.setVisibility(View.VISIBLE);
			mDirectoryImageView.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}
		
	}
}
