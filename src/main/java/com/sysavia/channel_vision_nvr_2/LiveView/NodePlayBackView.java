/*
 * Hosts a zoomable image view for playback. setImage hands the view to an FfmpegImageViewPlayer to
 * draw into, while setImageFromffmpeg draws one bitmap directly. Touch handling toggles
 * firstImage: setOnTouch attaches a TouchController with MATRIX scaling and sets the flag when it
 * is false, and setImage, with touch mode on and the flag set, attaches a new controller and
 * clears it.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.utils.LogUtil;

public class NodePlayBackView extends FrameLayout {
	private TransformableImageView mImageView;
	private ActivityIndicator mLoadingView;
	private boolean onTouch = false;
	private boolean firstImage = false;
	private Bitmap getImage;

	public NodePlayBackView(Context context) {
		super(context);
		initView(context);
	}

	public NodePlayBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodePlayBackView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mImageView = new TransformableImageView(context);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView);
	}

	public void setOnTouch() {
		LogUtil.d("LiveView setOnTouch");
		onTouch = true;
		if (!firstImage) {
			firstImage = true;
			LogUtil.d("LiveView setOnTouch" + firstImage);
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setOnTouchListener(new TouchController(getContext(),
					mImageView));
		}
	}

	/**
	 * Refits the image with FIT_CENTER but keeps a TouchController attached, and clears firstImage
	 * so the next setOnTouch restores MATRIX scaling.
	 */
	public void resize() {
		firstImage = false;
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setOnTouchListener(new TouchController(getContext(),
				mImageView));
	}

	/**
	 * Clears both flags, so the next setOnTouch attaches at once.
	 */
	public void resetOnTouch() {
		onTouch = false;
		firstImage = false;
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setOnTouchListener(null);
	}

	public void setImageFromffmpeg(final Bitmap ffmBitmap) {
		mImageView.setImageBitmap(ffmBitmap);
	}

	/**
	 * A null player is ignored and touch state stays unchanged.
	 */
	public void setImage(final FfmpegImageViewPlayer mPlayer) {
		if (mPlayer != null) {
			mPlayer.setView(mImageView);
			if (onTouch && firstImage) {
				firstImage = false;
				mImageView.setScaleType(ImageView.ScaleType.MATRIX);
				mImageView.setOnTouchListener(new TouchController(getContext(),
						mImageView));
			}
		}
	}

	public void setImageThread(final FfmpegImageViewPlayer mPlayer) {
		new Thread(new Runnable() {

			@Override
			public void run() {
			}
		}).start();
	}

}
