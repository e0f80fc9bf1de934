/*
 * Grid adapter that decodes each image path at one eighth size into a padded, centred cell. The
 * list is stored by reference, so deletePhoto also removes the path from the caller's list.
 */
package com.sysavia.channel_vision_nvr_2.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

public class ImageAdapter_grid extends BaseAdapter {

	private String TAG = "ImageAdapter_grid";
	private Context mContext;
	private ImageView imageView;
	private List<String> mImageIds = null;
	private int mWidth;
	private int mHeight;
	private boolean isLandscape;

	public ImageAdapter_grid(Context c, List<String> imageList, int width,
			int height, boolean Landscape) {

		mContext = c;
		mImageIds = imageList;
		mWidth = width;
		mHeight = height;
		isLandscape = Landscape;
	}

	@Override
	public int getCount() {
		return mImageIds.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inSampleSize = 8;

		Bitmap originalImage = BitmapFactory.decodeFile(
				mImageIds.get(position), options);
		if (convertView == null) {
			imageView = new ImageView(mContext);
			// Each cell is a quarter of mWidth by a sixth of mHeight using integer division: 1080
			// by 1920 gives 270 by 320. Reused views keep this size.
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					new ViewGroup.LayoutParams(mWidth / 4, mHeight / 6)));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(8, 8, 8, 8);

		} else {
			imageView = (ImageView) convertView;
		}
		imageView.setImageBitmap(originalImage);
		return imageView;

	}

	public void deletePhoto(int selectedPhoto) {

		Log.d(TAG, "delete ----- " + selectedPhoto);
		// remove(int) drops the path at that index and throws IndexOutOfBoundsException when the
		// index is out of range; notifyDataSetChanged then redraws the grid.
		mImageIds.remove(selectedPhoto);
		notifyDataSetChanged();

	}
}
