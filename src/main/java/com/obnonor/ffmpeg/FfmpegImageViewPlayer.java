package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * FfmpegBasePlayer that shows its frames in an ImageView and keeps the last one shown for
 * snapshots.
 */
public class FfmpegImageViewPlayer extends FfmpegBasePlayer {

	private ImageView mView;
	private Bitmap mLastImage;

	public FfmpegImageViewPlayer(boolean enableAudio) {
		super(enableAudio);
	}

	public void setView(ImageView view) {
		mView = view;
	}

	/**
	 * Hands the frame on screen (null before the first one) to cb on the caller's thread.
	 */
	public void GetPlaybackImage(PlaybackImageCallback cb) {
		cb.ImageCallback(mLastImage);
	}

	@Override
	protected void onImage(Bitmap image, double pTimestamp) {
		mLastImage = image;
		if (mView != null) {
			mView.setImageBitmap(image);
		}
	}

	@Override
	protected boolean isViewReady() {
		return mView != null;
	}
}
