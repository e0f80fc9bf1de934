/*
 * Holds a zoomable image view for NVR playback and shows bitmaps a caller pushes in. setOnTouch
 * attaches a TouchController with MATRIX scaling at once when firstImage is false and sets the
 * flag; setImage then draws a frame and, with touch mode on and the flag set, attaches a new
 * controller and clears the flag, so the two calls alternate the flag.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.utils.LogUtil;

public class NodeNVR_PlayBackView extends FrameLayout {
	private TransformableImageView mImageView;
	private ActivityIndicator mLoadingView;
	private boolean onTouch = false;
	private boolean firstImage = false;
	private Bitmap getImage;

	public NodeNVR_PlayBackView(Context context) {
		super(context);
		initView(context);
	}

	public NodeNVR_PlayBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodeNVR_PlayBackView(Context context, AttributeSet attrs,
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
	 * Detaches the listener and restores fit-to-view scaling but leaves firstImage alone, so a
	 * later setOnTouch reattaches only when the flag is false.
	 */
	public void resetOnTouch() {
		onTouch = false;
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(null);
	}
	
	/**
	 * Draws the bitmap only; touch state and scaling are left unchanged.
	 */
	public void setImageFromffmpeg(final Bitmap ffmBitmap){
		mImageView.setImageBitmap(ffmBitmap);
	}
	
	public void setImage(final Bitmap ffmBitmap){
		mImageView.setImageBitmap(ffmBitmap);
		if (onTouch && firstImage) {
			firstImage = false;
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setOnTouchListener(new TouchController(getContext(),
					mImageView));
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
