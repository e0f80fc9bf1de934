/*
 * Turns repeated snapshot fetches into a video feed. One poll thread downloads the URL, hands each
 * picture to the UI thread through mHandler, and pauses POLL_INTERVAL between tries. start creates
 * that thread only when none exists, and stop tells it to end and forgets it. isPlaying is written
 * by the poll thread and by callers, hence volatile.
 */
package com.sysavia.channel_vision_nvr_2.Jpeg;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.ImageUtil;
import com.sysavia.channel_vision_nvr_2.MotionJpeg.MotionJpegVideoPlayer;

/**
 * Plays a single-JPEG URL as video by fetching it again and again into the ImageView. Listeners
 * and the unsupported operations are MotionJpegVideoPlayer's; only the source differs.
 */
public class JpegVideoPlayer extends MotionJpegVideoPlayer {
	/**
	 * The count must exceed 15, so the thread gives up on the 16th failure in a row, after at
	 * least 3 seconds of pauses (15 x 200 ms) plus fetch time.
	 */
	private final static int MAX_SUCCESSIVE_ERROR = 15;
	private final static long POLL_INTERVAL = 200;
	private Handler mHandler = new Handler();
	private ImageView mImageView;
	private String mUrl;
	private JpegPollThread mPollThread;
	private volatile boolean isPlaying = false;

	private class JpegPollThread extends StopableThread {
		private int mSuccessiveErrors = 0;

		@Override
		public void run() {
			while (threadRunning) {
				// A size of 0 keeps the picture's own size.
				final Bitmap bitmap = ImageUtil.ResizeBitmap(mUrl, 0, 0, true);
				if (bitmap != null) {
					// Any good picture ends the run of failures.
					mSuccessiveErrors = 0;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The flag is read again on the UI thread, so a picture that arrives
							// after the loop flag is cleared is not shown.
							if (threadRunning)
								mImageView.setImageBitmap(bitmap);
						}
					});
					// PLAYING is reported on the first good picture after start.
					if (!isPlaying) {
						isPlaying = true;
						notifyPlayerUpdate();
					}
				} else if (++mSuccessiveErrors > MAX_SUCCESSIVE_ERROR) {
					notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
					break;
				}
				try {
					Thread.sleep(POLL_INTERVAL);
				} catch (InterruptedException e) {
					break;
				}
			}
			super.run();
		}
	}

	public JpegVideoPlayer(ImageView imageView) {
		super(imageView);
		mImageView = imageView;
	}

	@Override
	public void setUri(String aUri) {
		// A running poll thread reads mUrl on every pass, so a new URL is used from its next
		// fetch.
		mUrl = aUri;
		start();
	}

	@Override
	public void start() {
		if (mPollThread == null) {
			mPollThread = new JpegPollThread();
			mPollThread.start();
		}
	}

	@Override
	public void stop() {
		isPlaying = false;
		if (mPollThread != null) {
			mPollThread.stopThread();
			mPollThread = null;
		}
	}

	@Override
	public boolean isPlaying() {
		return isPlaying;
	}
}
