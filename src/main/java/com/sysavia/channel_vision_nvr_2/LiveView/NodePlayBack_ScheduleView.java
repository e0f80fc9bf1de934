/*
 * Shows decoded playback frames in a zoomable image view whose touch controller reports to the
 * IPCamHandler given through setTouchhandler. Each setImage replaces the bitmap and attaches a
 * fresh TouchController_schedule. resetOnTouch returns the view to plain fit-centre display
 * without touch handling.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.LogBrowser.TouchController_schedule;

/**
 * Playback view whose zoom controller also receives mIpCamHandler.
 */
public class NodePlayBack_ScheduleView extends FrameLayout {
	private TransformableImageView mImageView;
	private ActivityIndicator mLoadingView;
	private Handler mHandler = new Handler();
	private boolean onTouch = true;
	private boolean firstImage = true;
	private IPCamHandler mIpCamHandler;

	public NodePlayBack_ScheduleView(Context context) {
		super(context);
		initView(context);
	}

	public NodePlayBack_ScheduleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodePlayBack_ScheduleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Starts in FIT_CENTER so the first picture is fitted to the view; the later switch to
		// MATRIX in TransformableImageView keeps that fitted placement.
		mImageView = new TransformableImageView(context);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView);
	}

	/**
	 * Call this before the first setImage; each controller keeps the handler set at the time it is
	 * built.
	 */
	public void setTouchhandler(IPCamHandler mIpCamHandler) {
		this.mIpCamHandler = mIpCamHandler;
	}

	public void setOnTouch() {
		LogUtil.d("LiveView setOnTouch");
		// Acts only while firstImage is false and then sets it, so repeated calls attach at most
		// one controller here.
		if (!firstImage) {
			firstImage = true;
			onTouch = false;
			LogUtil.d("LiveView setOnTouch" + firstImage);
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setOnTouchListener(new TouchController_schedule(
					getContext(), mImageView, mIpCamHandler));
		}
	}

	public void resetOnTouch() {
		onTouch = false;
		// Leaving MATRIX drops any zoom or pan, since the fit scale type computes its own matrix.
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageView.setOnTouchListener(null);
	}

	/**
	 * Every frame forces MATRIX scaling and a new controller, so resetOnTouch lasts only until the
	 * next frame.
	 */
	public void setImage(final Bitmap ffmBitmap) {
		mImageView.setImageBitmap(ffmBitmap);
		// The first frame after a fit-centre state is drawn fitted, and the switch copies that
		// fitted matrix. Once the view is in MATRIX this call changes nothing, so the user's zoom
		// and pan carry over to later frames.
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mImageView.setOnTouchListener(new TouchController_schedule(
				getContext(), mImageView, mIpCamHandler));
	}

	public void setImageThread(final FfmpegImageViewPlayer mPlayer) {
		new Thread(new Runnable() {

			@Override
			public void run() {
			}
		}).start();
	}

}
