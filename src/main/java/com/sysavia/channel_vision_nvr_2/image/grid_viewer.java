/*
 * Shows the saved snapshots as a grid. onResume rereads the snapshot folder into the list that the
 * adapter shares and shows a message when the list is empty. A tap passes the grid position to
 * ImageViewer as it is, because both list the files in the same order. A long press passes the
 * mirrored position to gallery_viewer, which lists the files the other way round.
 */
package com.sysavia.channel_vision_nvr_2.image;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Album grid of the jpg files in SNAPSHOT_PATH_DEFAULT, in ImageViewer's order (the reverse of
 * listFiles). A tap opens ImageViewer at that picture, a long press opens gallery_viewer.
 */
public class grid_viewer extends SherlockFragmentActivity {
	private GridView mGridView;
	private TextView mMessage;
	/**
	 * The same list object is handed to the adapter, so it must be changed in place and never
	 * replaced.
	 */
	private List<String> mImageList = new ArrayList<String>();
	private ImageAdapter_grid mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_viewer);

		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setTitle(R.string.actionbar_back);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

		mGridView = (GridView) findViewById(R.id.grid_viewer);
		mMessage = (TextView) findViewById(R.id.grid_viewer_message);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen size and orientation are read once here, so the adapter keeps the values it got
		// at creation.
		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mAdapter = new ImageAdapter_grid(this, mImageList, dm.widthPixels, dm.heightPixels, isLandscape);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intentToViewer = new Intent(grid_viewer.this, ImageViewer.class);
				intentToViewer.putExtra("position", position);
				startActivity(intentToViewer);
			}
		});
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// gallery_viewer lists the files in listFiles order, the reverse of this grid.
				Intent intentToGallery = new Intent(grid_viewer.this, gallery_viewer.class);
				// With 5 images, grid position 0 becomes gallery position 4.
				intentToGallery.putExtra("position", mImageList.size() - 1 - position);
				intentToGallery.putExtra("firstGridView", "true");
				startActivity(intentToGallery);
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapter holds mImageList itself, so it is refilled in place.
		mImageList.clear();
		// listFiles returns null when the folder is missing or cannot be read; the list then stays
		// empty.
		File[] files = new File(IPCamApplication.SNAPSHOT_PATH_DEFAULT).listFiles(new ExtensionFileFilter("jpg"));
		if (files != null) {
			// Added last file first, which reverses the listFiles order.
			for (int i = files.length - 1; i >= 0; i--) {
				mImageList.add(files[i].getPath());
			}
		}
		mAdapter.notifyDataSetChanged();
		mMessage.setVisibility(mImageList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// Always reports the menu item as handled.
		return true;
	}
}
