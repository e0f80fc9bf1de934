/*
 * Plays a Motion JPEG stream by decoding frames on a background thread and showing them on the
 * handler's thread, either in an ImageView or through a HuntStreamParserCallback. start, setUri
 * and startData create a decode thread only when none is held. That thread opens the URL or uses
 * the given stream, reads frames from MJStreamController, decodes each to a Bitmap and posts it to
 * mHandler. The first decoded frame moves the status to PLAYING and notifies listeners, and a run
 * of failures reports an error and ends the thread. stop resets the status, stops the thread and
 * closes the stream, and most other player operations report an unsupported-operation error or
 * return a fixed value.
 */
package com.sysavia.channel_vision_nvr_2.MotionJpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.obnonor.hunt.streaming.HuntStreamParserCallback;
import com.obnonor.lib.connection.decoder.DecoderException;
import com.obnonor.lib.connection.decoder.MJStreamController;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.thread.StopableThread;
import com.obnonor.lib.utils.UrlUtil;

import java.io.EOFException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

public class MotionJpegVideoPlayer implements SixMediaPlayerInterface
{
	/**
	 * Boundary prefix passed to MJStreamController to split the stream into frames.
	 */
	protected String MJ_BOUNDARY_PREFIX = "--";
	/**
	 * Counts failures in a row and is reset by each decoded bitmap.
	 */
	private final static int MAX_SUCCESSIVE_ERROR = 15;
	/**
	 * A concurrent queue, so listeners can be added or removed while the decode thread iterates it
	 * in the notify methods.
	 */
	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners;
	private SixMediaPlayerStatus mStatus;
	private String mUrl;
	private MotionJpegDecodeThread mDecodeThread;
	/**
	 * Created without a Looper, so it posts frames to the thread that built the player.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Each constructor sets only one of these, and the frame runnable picks the ImageView when it
	 * is set and the callback otherwise.
	 */
	private ImageView mImageView = null;
	private HuntStreamParserCallback mCallback = null;
	
	private class MotionJpegDecodeThread extends StopableThread
	{
		private String mUri;
		private int mSuccessiveErrors;
		/**
		 * Volatile so stop(), on another thread, sees the controller that run() creates.
		 */
		private volatile MJStreamController mController;
		private InputStream is;
		
		public MotionJpegDecodeThread(String aUri)
		{
			mUri = aUri;
			mSuccessiveErrors = 0;
		}
		
		public MotionJpegDecodeThread(InputStream aData)
		{
			is = aData;
		}

		@Override
		public void run()
		{
			// For the URL constructor the stream is opened here, off the caller's thread. If no
			// stream is obtained, the controller stays null and the loop never runs.
			if (is == null)
				is = UrlUtil.getInputStream(mUri);
			if (is != null)
				mController = new MJStreamController(is, MJ_BOUNDARY_PREFIX);

			while (threadRunning && mController != null)
			{
				try
				{
					byte[] bytes = mController.getMJSequence();
					if (bytes != null)
					{
						// A frame whose bytes fail to decode to a bitmap neither counts as an
						// error nor resets the count.
						final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

						if (bitmap != null)
						{
							mSuccessiveErrors = 0;
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// threadRunning is checked again because stop() may happen
									// before this runs, so late frames are not shown in the
									// ImageView. The callback path has no such check.
									if(threadRunning && mImageView != null)
										mImageView.setImageBitmap(bitmap);
									else if(mImageView == null)
										mCallback.onHuntVideoImage(1, 0, bitmap);
								}
							});

							// Listeners hear about the change only on the first good frame after
							// INIT or ERROR, not on every frame.
							if (!isPlaying())
							{
								mStatus = SixMediaPlayerStatus.PLAYING;
								notifyPlayerUpdate();
							}
						}
					}
					// The end of the stream counts as a failure, so the thread does not spin on it.
					else
						throw new DecoderException(new EOFException());
				}
				catch (DecoderException ex)
				{
					ex.printStackTrace();
					mSuccessiveErrors += 1;
					// give up after too many consecutive decode failures
					if (mSuccessiveErrors > MAX_SUCCESSIVE_ERROR)
					{
						notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, "Unable to get image");
						break;
					}
				}
			}
			if (mController != null)
				mController.closeMJStream();
			super.run();
		}
	}
	
	public MotionJpegVideoPlayer(ImageView imageView)
	{
		mImageView = imageView;
		mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
		mStatus = SixMediaPlayerStatus.INIT;
	}
	
	public MotionJpegVideoPlayer(HuntStreamParserCallback callback)
	{
		mCallback = callback;
		mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();
		mStatus = SixMediaPlayerStatus.INIT;
	}

	@Override
	public void release()
	{
		stop();
	}

	@Override
	public void setItem(JSONObject item, boolean play)
	{
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "setItem() not Supported");
	}

	@Override
	public void setUri(String aUri)
	{
		mUrl = aUri;
		// start does nothing while a decode thread is held, so a new URL needs stop() or restart()
		// to take effect.
		start();
	}
	
	public void startData(InputStream aData)
	{
		if(mDecodeThread == null)
		{
			mDecodeThread = new MotionJpegDecodeThread(aData);			
			mDecodeThread.start();
		}
	}

	public void start()
	{
		if (mDecodeThread == null)
		{
			mDecodeThread = new MotionJpegDecodeThread(mUrl);			
			mDecodeThread.start();
		}
	}

	@Override
	public void restart()
	{
		stop();
		start();
	}

	@Override
	public void resume()
	{
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "resume() not Supported");
	}

	@Override
	public void pause()
	{
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
	}

	@Override
	public void stop()
	{
		mStatus = SixMediaPlayerStatus.INIT;
		if (mDecodeThread != null && mDecodeThread.isRunning())
		{
			mDecodeThread.stopThread();
			// Closing the stream also ends a read that waits for the next frame.
			if (mDecodeThread.mController != null)
				mDecodeThread.mController.closeMJStream();
			// Cleared so the next start or startData builds a new thread.
			mDecodeThread = null;
		}
	}

	@Override
	public void seekTo(int position)
	{
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "pause() not Supported");
	}

	@Override
	public JSONObject getItem()
	{
		notifyError(SixMediaPlayerError.ERROR_UNSUPPORT_OPERATION, "getItem() not Supported");
		return null;
	}

	@Override
	public boolean isPlaying()
	{
		if (mStatus == SixMediaPlayerStatus.PLAYING)
			return true;
		else
			return false;
	}

	@Override
	public boolean isPaused()
	{
		return false;
	}

	@Override
	public boolean isPreparing()
	{
		return false;
	}

	@Override
	public boolean isCompleted()
	{
		return false;
	}

	@Override
	public void getProgress()
	{

	}

	@Override
	public int getVolume()
	{
		return 0;
	}

	@Override
	public void setVolume(int volume)
	{
		
	}

	@Override
	public boolean isLooping()
	{
		return false;
	}

	@Override
	public void setLooping(boolean flag)
	{
		
	}

	@Override
	public Queue<SixMediaPlayerListener> getListener()
	{
		return mListeners;
	}

	@Override
	public void addListener(SixMediaPlayerListener listener)
	{
		mListeners.add(listener);
	}

	@Override
	public void removeListener(SixMediaPlayerListener listener)
	{
		mListeners.remove(listener);
	}

	protected void notifyPlayerUpdate()
	{
		// Listeners are called on the caller's thread: the decode thread for frame updates and
		// decode errors, and the caller for unsupported-operation errors.
		if (mListeners != null)
		{
			Iterator<SixMediaPlayerListener> listenerIt = mListeners.iterator();
			while (listenerIt.hasNext())
			{
				(listenerIt.next()).onPlayerUpdate();
			}
		}
	}

	protected void notifyComplete()
	{
		mStatus = SixMediaPlayerStatus.COMPLETED;
		if (mListeners != null)
		{
			Iterator<SixMediaPlayerListener> listenerIt = mListeners.iterator();
			while (listenerIt.hasNext())
			{
				(listenerIt.next()).onPlayerComplete();
			}
		}
	}

	protected void notifyError(SixMediaPlayerError code, String message)
	{
		// Status is set before listeners run, so isPlaying() is false inside onError, and the next
		// decoded frame sets PLAYING again.
		mStatus = SixMediaPlayerStatus.ERROR;
		if (mListeners != null)
		{
			Iterator<SixMediaPlayerListener> listenerIt = mListeners.iterator();
			while (listenerIt.hasNext())
			{
				(listenerIt.next()).onError(code, message);
			}
		}
	}

	@Override
	public SixMediaPlayerStatus getStatus()
	{
		return null;
	}

}
