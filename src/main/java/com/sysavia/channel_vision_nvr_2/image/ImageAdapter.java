/*
 * Gallery adapter that turns each file path in the list into a fixed-size, stretched thumbnail on
 * a white background; the item count is the list size.
 */
package com.sysavia.channel_vision_nvr_2.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.List;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private int itemBackground;
	private List<String> mImageIds;
	private Integer Swidth;
	private Integer Sheight;

	public ImageAdapter(Context c, Integer width, Integer height,
			List<String> myImageList) {
		mContext = c;
		mImageIds = myImageList;
		Swidth = width;
		Sheight = height;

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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// A sample size of 15 decodes about one pixel in 15 per side, and the decoder may round it
		// down to a power of two, such as 8.
		options.inSampleSize = 15;
		options.inPurgeable = true;

		// Each call decodes the file again and builds a new ImageView, ignoring convertView. If
		// the file cannot be decoded, the view shows no bitmap.
		Bitmap originalImage = BitmapFactory.decodeFile(
				mImageIds.get(position), options);
		ImageView imageView = new ImageView(mContext);
		imageView.setImageBitmap(originalImage);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new Gallery.LayoutParams(Swidth, Sheight));
		imageView.setBackgroundColor(Color.WHITE);
		return imageView;
	}

}
