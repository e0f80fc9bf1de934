/*
 * Plays a media URI through the shared FfmpegDecoder. play() opens the decoder on a background
 * thread, sets up audio and the frame size, then starts decoding. Decoded PCM goes straight to an
 * AudioTrack. Decoded bitmaps wait in a bounded queue, and a Handler chain hands each one to the
 * subclass's onImage when its timestamp falls due. The first decoded image starts output, and an
 * empty queue after decoding ends marks completion. mStatus, mProgress and the frame queue are
 * shared between decoder callbacks, the Handler thread and worker threads, and every status change
 * is broadcast to the registered listeners.
 */
package com.obnonor.ffmpeg;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.obnonor.lib.utils.LogUtil;

import java.util.Iterator;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FfmpegBasePlayer implements SixMediaPlayerInterface,
		FfmpegDecoderListener, FfmpegDecoderBuffer {

	/**
	 * Sample rate, channel count, channel mask and encoding are filled by initAudio from the open
	 * decoder and later used by startAudio to build the AudioTrack.
	 */
	private int mSampleRate;
	private int mChannels;
	private int mChannelFormat;
	private int mDataFormat;
	/**
	 * Set to 2 in initAudio, which selects 16-bit PCM.
	 */
	private int mPcmUnitSizeInBytes;
	/**
	 * Comes from AudioTrack.getMinBufferSize and serves both as the track's buffer size and as the
	 * chunk size AudioUpdate reads.
	 */
	private int mAudioBufferMinLength;
	/**
	 * Timestamp of the last shown frame, or the seek target. scheduleNextFrame measures each
	 * frame's delay from it, and getProgress rounds it.
	 */
	private double mProgress;

	private JSONObject mItem;
	private AudioTrack mAudioTrack;
	/**
	 * False until a decoded image arrives after initVideo or after a stall; onDecodeImage sets it
	 * and starts output.
	 */
	private boolean mVideoReady = false;
	/**
	 * False with the no-argument constructor, so decoded PCM is dropped until setAudioOn(true).
	 */
	private boolean m_bPlayAudio = false;

	private FfmpegDecoder mDecoder;
	private Timer mAudioUpdate;
	/**
	 * Reset in initAudio and increased by the byte count of each chunk AudioUpdate reads.
	 */
	private double mPcmBytesOut;
	private int mAirPlayPeriod;
	private boolean mAfterSeek = false;
	boolean released = false;
	long curTime;
	/**
	 * Caps the frame queue; allocateBitmap blocks while this many frames wait.
	 */
	int MAX_BITMAP_COUNT = 10;
	int currentBitmap = 0;

	/**
	 * Every bitmap is allocated at this size whatever the decoder asks for, and initVideo passes
	 * the same size to the decoder.
	 */
	protected static final int targetImageWidth = 640;
	protected static final int targetImageHeight = 480;

	/**
	 * A 1 MiB PCM ring that AudioUpdate drains in chunks of mAudioBufferMinLength.
	 */
	private CircularByteBuffer pcmBuffer = new CircularByteBuffer<Byte>(
			1024 * 1024);

	/*************************************************
	 * Player Main Process
	 ************************************************/
	public void play() {

		// Needs mItem from setUri or setItem. A missing "uri" key is only printed, and nothing
		// starts.
		try {
			String uri = mItem.getString("uri");
			// Opening runs on its own thread because opening and initVideo can block for a long
			// time.
			new PlayAsync(uri).start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private class PlayAsync extends Thread {

		private String tUri;

		public PlayAsync(String uri) {
			super();
			tUri = uri;
		}

		@Override
		public void run() {
			// Listeners see PREPARING before the decoder is opened.
			mStatus = SixMediaPlayerStatus.PREPARING;
			notifyPlayerUpdate();

			// Points mDecoder at the shared instance and registers this player as its listener and
			// bitmap buffer, so decode callbacks reach this object.
			initDecoder();
			mDecoder.open(tUri, new FfmpegDecoderOpenCallback() {
				@Override
				public void onFfmpegDecoderOpened(FfmpegDecoder decoder) {
					// stop() or an error may have cleared mDecoder while the open was in progress.
					if (mDecoder != null) {
						// Audio is set up first, so a stream with both tracks fails on audio
						// before video is tried. Each failure path tears everything down through
						// notifyMediaPlayerError.
						if (mDecoder.haveAudio() && !initAudio()) {
							notifyMediaPlayerError("Unable to Initiate Audio");
						} else if (mDecoder.haveVideo() && !initVideo()) {
							notifyMediaPlayerError("Unable to Initiate Video");
						} else {
							if (mDecoder.haveVideo() || mDecoder.haveAudio()) {
								// Without video no decoded image starts the output, so sound
								// starts here.
								if (!mDecoder.haveVideo()) {
									if (startAudio()) {
										mStatus = SixMediaPlayerStatus.PLAYING;
										notifyPlayerUpdate();
									} else
										notifyMediaPlayerError("Unable to Start Audio/Video");
								}
								// With video, output starts later in onDecodeImage once the first
								// frame is queued.
								startDecoder();
							} else {
								notifyMediaPlayerError("Audio/Video not Found");
							}
						}
					}
				}

				@Override
				public void onFfmpegDecoderOpenFailed(FfmpegDecoder decoder) {
					notifyMediaPlayerError("Unable to Open Decoder");
				}

			});
			super.run();
		}
	}

	public void stop() {
		// The decoder stops first, so it hands no more PCM to the track released below.
		stopDecoder();
		stopAudio();
		stopVideo();
		// LOADED counts as stopped, so a later resume() starts over through play().
		mStatus = SixMediaPlayerStatus.LOADED;
		notifyPlayerUpdate();
	}

	public void pause() {
		// Only a playing player pauses. Sound stops first, pending frame callbacks are cleared
		// next, and the decoder pauses last.
		if (isPlaying()) {
			pauseAudio();
			pauseVideo();
			pauseDecoder();
			mStatus = SixMediaPlayerStatus.PAUSED;
			notifyPlayerUpdate();
		} else {
			LogUtil.e("Error!! Pause when Player not Playing");
		}
	}

	public void resume() {
		if (isPaused()) {
			// The decoder resumes before output so frames are flowing when the Handler chain
			// restarts.
			resumeDecoder();
			if (resumeAudio() && resumeVideo()) {
				mStatus = SixMediaPlayerStatus.PLAYING;
				notifyPlayerUpdate();
			} else
				notifyMediaPlayerError("Unable to Resume Audio/Video");
		} else if (isStopped() || isCompleted()) {
			play();
		} else {
			LogUtil.e("Error!! Resume when Player not Stopped, Paused, or Completed");
		}
	}

	public void seekTo(final int target) {
		if (isPrepared()) {
			new Thread() {
				@Override
				public void run() {
					// Seeking blocks, so it runs on a new thread. Decoding pauses and pending
					// frame callbacks are dropped first, so no old frame is shown during the jump.
					pauseDecoder();
					mHandler.removeCallbacks(postFrame);
					mHandler.removeCallbacks(removeFrame);
					// Frame delays are measured from the target: seeking to 30 with a next frame
					// at 30.04 gives a 40 ms delay.
					mProgress = target;
					mAfterSeek = true;

					if (mDecoder.seekTo(target)) {
						LogUtil.e("Seek Success");
						// Drops frames decoded before the jump. Playback then resumes even if the
						// player was paused before the seek.
						flushBuffer();
						resumeDecoder();
						if (resumeAudio() && resumeVideo()) {
							mStatus = SixMediaPlayerStatus.PLAYING;
							notifyPlayerUpdate();
						} else
							notifyMediaPlayerError("Unable to Resume Audio/Video");
					} else {
						LogUtil.e("Unable to Seek");
					}
					super.run();
				}
			}.start();

		} else {
			LogUtil.e("Error!! Seek when Player not Prepared");
		}
	}

	public void setUri(String uri) {
		stop();
		try {
			JSONObject item = new JSONObject();
			// The URI doubles as the item's name, and the item is played at once after the current
			// playback stops.
			item.put("name", uri);
			item.put("uri", uri);
			mItem = item;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		play();
	}

	public void setItem(JSONObject item) {
		stop();
		mItem = item;
		play();
	}

	/*************************************************
	 * Player Status
	 ************************************************/
	private SixMediaPlayerStatus mStatus = SixMediaPlayerStatus.INIT;

	public SixMediaPlayerStatus getStatus() {
		return mStatus;
	}

	public boolean isPreparing() {
		return mStatus == SixMediaPlayerStatus.PREPARING;
	}

	public boolean isPlaying() {
		return mStatus == SixMediaPlayerStatus.PLAYING;
	}

	public boolean isPaused() {
		return mStatus == SixMediaPlayerStatus.PAUSED;
	}

	public boolean isStopped() {
		return mStatus == SixMediaPlayerStatus.INIT || mStatus == SixMediaPlayerStatus.LOADED;
	}

	public boolean isCompleted() {
		return mStatus == SixMediaPlayerStatus.COMPLETED;
	}

	/**
	 * PREPARING, ERROR, INIT and LOADED do not count as prepared, so seekTo and restart do nothing
	 * in those states.
	 */
	public boolean isPrepared() {
		return (mStatus == SixMediaPlayerStatus.PREPARED
				|| mStatus == SixMediaPlayerStatus.PLAYING
				|| mStatus == SixMediaPlayerStatus.PAUSED || mStatus == SixMediaPlayerStatus.COMPLETED);
	}

	/**
	 * Codec and stream values come from the open decoder, so these need mDecoder, which exists
	 * only between opening and stopping.
	 */
	public String getCodec() {
		return mDecoder.getCodec();
	}

	public int getBitRate() {
		return mDecoder.getBitRate();

	}

	public int getSampleRate() {
		return mDecoder.getSampleRate();
	}

	public int getChannels() {
		return mDecoder.getChannels();
	}

	public FfmpegBasePlayer() {
	}

	public FfmpegBasePlayer(boolean enableAudio) {
		m_bPlayAudio = enableAudio;
	}

	public void setAudioOn(boolean enable) {
		m_bPlayAudio = enable;
	}

	public boolean getAudioState() {
		return m_bPlayAudio;
	}

	/*************************************************
	 * Destroy
	 ************************************************/

	public void release() {
		// Tears down like stop() but notifies no listener and leaves the status at INIT.
		stopDecoder();
		stopAudio();
		stopVideo();
		released = true;
		mStatus = SixMediaPlayerStatus.INIT;
	}

	/*************************************************
	 * Other Functions (overwrite)
	 ************************************************/

	public void restart() {
		if (isPrepared()) {
			// Restarting is a seek to the start, so it keeps the current decoder.
			seekTo(0);
		} else {
			LogUtil.e("Restart when not prepared");
		}
	}

	public JSONObject getItem() {
		return mItem;
	}

	public int getVolume() {
		return 0;
	}

	public void setVolume(int volume) {
	}

	public boolean isLooping() {
		return false;
	}

	public void setLooping(boolean looping) {
	}

	public void getProgress() {
		// The result goes to listeners through onProgress from a new thread, not through a return
		// value. Position is passed as both progress and secondary progress, and 12.6 rounds to
		// 13.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mDecoder != null) {
					int duration = (int) Math
							.round(mDecoder.getDuration());
					int progress = (int) Math
							.round(mProgress);
					notifyProgress(progress, progress, duration);
				}
			}
		}).start();
	}

	public int getDuration() {
		// Returns 0 when no decoder is open and -1 when the decoder call throws.
		int duration = 0;
		try {
			if (mDecoder == null) {
				duration = 0;
			} else
				duration = (int)Math.round(mDecoder.getDuration());
		} catch (Exception e) {
			e.printStackTrace();
			duration = -1;
		}
		return duration;
	}

	/*************************************************
	 * Decoder Callback
	 ************************************************/
	@Override
	public void onDecodeImage(Object image, double pts) {

		// Frames that arrive after decoding has stopped are dropped.
		if (!isDecoding()) {
			LogUtil.e("!isDecoding");
			return;
		}

		Frame newFrame = new Frame();
		newFrame.bitmap = (Bitmap) image;
		newFrame.timestamp = pts;

		// Under the queue lock, the first frame after initVideo or a stall starts output. While
		// still preparing, listeners get PREPARED and then PLAYING. After a stall the status is
		// already PLAYING, so only the track and the frame chain restart.
		synchronized (frameBuffer) {
			frameBuffer.add(newFrame);
			if (!mVideoReady) {
				mVideoReady = true;
				if (!isPlaying()) {
					mStatus = SixMediaPlayerStatus.PREPARED;
					notifyPlayerUpdate();
				}
				if (startAudio() && startVideo()) {
					mStatus = SixMediaPlayerStatus.PLAYING;
					notifyPlayerUpdate();
				} else
					notifyMediaPlayerError("Unable to Start Audio/Video");
			}
		}

	}

	@Override
	public void onDecodePCM(byte[] pcm, int length) {
		// The field is read once because stopAudio on another thread can null it between the check
		// and the write.
		AudioTrack track = mAudioTrack;
		if (isDecoding() && track != null && m_bPlayAudio) {
			// In stream mode write blocks until the track has room, which paces the decoder to the
			// playback rate.
			track.write(pcm, 0, length);
		}
	}

	@Override
	public Object allocateBitmap(int width, int height) {
		// waits until the frame queue has room for another bitmap
		while (true) {
			LogUtil.v("AllocateBitmap");
			synchronized (frameBuffer) {
				if (frameBuffer.size() < MAX_BITMAP_COUNT) {
					return Bitmap.createBitmap(targetImageWidth,
							targetImageHeight, Bitmap.Config.RGB_565);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/*************************************************
	 * Private Audio Functions
	 ************************************************/
	private boolean initAudio() {
		boolean result = true;

		mPcmBytesOut = 0;
		mSampleRate = mDecoder.getSampleRate();
		mChannels = mDecoder.getChannels();
		mPcmUnitSizeInBytes = 2;

		mChannelFormat = -1;
		// Only mono and stereo are accepted; any other channel count fails setup and ends in an
		// error.
		if (mChannels == 1) {
			mChannelFormat = AudioFormat.CHANNEL_OUT_MONO;
		} else if (mChannels == 2) {
			mChannelFormat = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			result = false;
			LogUtil.e("Not MONO or STERIO");
			return result;
		}

		mDataFormat = -1;
		if (mPcmUnitSizeInBytes == 2) {
			mDataFormat = AudioFormat.ENCODING_PCM_16BIT;
			mAudioBufferMinLength = AudioTrack.getMinBufferSize(mSampleRate,
					mChannelFormat, mDataFormat);
			return result;
		} else {
			result = false;
			LogUtil.e("Not 16-bit PCM");
			return result;
		}

	}

	/**
	 * Returns true when the stream has no audio. Otherwise it creates the track once, in stream
	 * mode with the minimum buffer size, and starts it through resumeAudio.
	 */
	private boolean startAudio() {
		boolean result = true;
		if (mDecoder.haveAudio()) {
			// create an AudioTrack if necessary
			if (mAudioTrack == null) {
				mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						mSampleRate, mChannelFormat, mDataFormat,
						mAudioBufferMinLength, AudioTrack.MODE_STREAM);
			}
			result = resumeAudio();
		}
		return result;
	}

	/**
	 * Returns false when no track exists or when play() throws, for example on a track that failed
	 * to initialise.
	 */
	private boolean resumeAudio() {
		boolean result = true;
		if (mDecoder.haveAudio()) {
			try {
				if (mAudioTrack != null) {
					mAudioTrack.play();
				} else {
					LogUtil.e("Null AudioTrack");
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}

	private void pauseAudio() {
		if (mAudioTrack != null) {
			mAudioTrack.pause();
		}
	}

	private void stopAudio() {
		pauseAudio();
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			// Clearing the field makes the next startAudio build a fresh track.
			mAudioTrack = null;
		}
	}

	/*************************************************
	 * Private Video Functions
	 ************************************************/

	private boolean initVideo() {
		// Blocks the opening thread, polling every 100 ms, until the subclass reports its view
		// ready.
		flushBuffer();
		while (!isViewReady()) {
			try {
				LogUtil.w("initVideo sleep ");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Cleared so the first decoded image starts audio and video together.
		mVideoReady = false;
		mDecoder.setFrameSize(targetImageWidth, targetImageHeight);
		return true;
	}

	private boolean startVideo() {
		return mDecoder.haveVideo() ? resumeVideo() : true;
	}

	private boolean resumeVideo() {
		if (mDecoder.haveVideo()) {
			scheduleNextFrame();
		}
		return true;
	}

	private void pauseVideo() {
		// Removes every pending runnable, which stops the frame chain and any waitEnd retry.
		if (mHandler != null)
			mHandler.removeCallbacksAndMessages(null);
	}

	private void stopVideo() {
		pauseVideo();
		flushBuffer();
	}

	/*************************************************
	 * Handle Frame for Rendering
	 ************************************************/
	private class Frame {
		public Bitmap bitmap;
		public double timestamp;
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the player, so all
	 * frame runnables and onImage run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Shows the queue head, records its timestamp as the new position and schedules the next
	 * frame, which keeps the chain going.
	 */
	private Runnable postFrame = new Runnable() {
		@Override
		public void run() {

			synchronized (frameBuffer) {
				Frame frameToDisplay = frameBuffer.poll();

				if (frameToDisplay != null) {
					onImage(frameToDisplay.bitmap, frameToDisplay.timestamp);
					mProgress = frameToDisplay.timestamp;
					curTime = System.currentTimeMillis();
					scheduleNextFrame();
				}
			}
		}
	};
	/**
	 * Drops the queue head without showing it, then keeps the chain going.
	 */
	private Runnable removeFrame = new Runnable() {
		@Override
		public void run() {
			synchronized (frameBuffer) {
				Frame frameToRemove = frameBuffer.poll();
				LogUtil.w("Skip frame with timestamp "
						+ frameToRemove.timestamp + "( current progress: "
						+ mProgress + " )");
				// remove next frame (do NOT display)
				scheduleNextFrame();
			}
		}
	};

	/**
	 * After a stall, looks at the queue again unless a decoded frame has restarted output.
	 */
	private Runnable waitEnd = new Runnable() {
		@Override
		public void run() {
			synchronized (frameBuffer) {
				// Checked under the queue lock so this does not race with onDecodeImage restarting
				// output.
				if (!mVideoReady)
					scheduleNextFrame();
			}
		}
	};

	private Queue<Frame> frameBuffer = new ConcurrentLinkedQueue<Frame>();

	private void scheduleNextFrame() {

		synchronized (frameBuffer) {
			Frame nextFrame = frameBuffer.peek();

			long curTime = System.currentTimeMillis();
			if (nextFrame != null) {
				// A frame at 2.04 after one shown at 2.00 is posted 40 ms later. A late frame
				// gives a negative delay, which Handler treats as zero.
				double diff = (nextFrame.timestamp - mProgress);
				// The next frame is shown when its timestamp is due.
				mHandler.postDelayed(postFrame, (long) (diff * 1000));
			} else {
				// An empty queue while still decoding is a stall: clearing the flag lets the next
				// decoded frame restart output, and the sound may go on past the last picture, so
				// the queue is looked at again until decoding ends. An empty queue after decoding
				// ends is the end of the stream.
				if (isDecoding()) {
					mVideoReady = false;
					mHandler.removeCallbacks(waitEnd);
					mHandler.postDelayed(waitEnd, 100);
				} else {
					// Decoding is over and the queue is empty, so video output ends and listeners
					// are told playback is complete.
					stopVideo();
					mStatus = SixMediaPlayerStatus.COMPLETED;
					notifyPlayerComplete();
				}
			}
		}
	}

	/*************************************************
	 * Private Decoder Functions
	 ************************************************/
	private void initDecoder() {
		// The decoder is a shared instance, so reset clears what a previous open left behind.
		mDecoder = FfmpegDecoder.getInstance();
		mDecoder.reset();
		mDecoder.mute(false);
		mDecoder.addListener(this);
		mDecoder.setBuffer(this);
	}

	private void startDecoder() {
		if (mDecoder != null)
			mDecoder.start();
	}

	private void resumeDecoder() {
		if (mDecoder != null)
			mDecoder.resume();
	}

	private void pauseDecoder() {
		if (mDecoder != null)
			mDecoder.pause();
	}

	private void stopDecoder() {
		if (mDecoder != null) {
			// The decoder is detached before it is closed so late callbacks cannot reach this
			// player. Nulling the field makes isDecoding false.
			mDecoder.removeListener(this);
			mDecoder.setBuffer(null);
			mDecoder.close();
			mDecoder = null;
		}
	}

	private void flushBuffer() {
		synchronized (frameBuffer) {
			frameBuffer.clear();
		}
		// Requests a collection so the dropped bitmaps can be reclaimed sooner.
		System.gc();
	}

	/*************************************************
	 * Private Other Functions
	 ************************************************/
	private void notifyMediaPlayerError(String error) {
		// Audio, video and the decoder are torn down before listeners hear of the error, so a
		// listener may call play() again at once.
		stopAudio();
		stopVideo();
		stopDecoder();
		mStatus = SixMediaPlayerStatus.ERROR;
		notifyError(SixMediaPlayerError.ERROR_MEDIA_PLAYER, error);
	}

	private boolean isDecoding() {
		return (mDecoder != null && mDecoder.isDecoding());
	}

	@Override
	public void setItem(JSONObject item, boolean play) {
		setItem(item);
	}

	/*************************************************
	 * Listener
	 ************************************************/
	ConcurrentLinkedQueue<SixMediaPlayerListener> mListeners = new ConcurrentLinkedQueue<SixMediaPlayerListener>();

	public Queue<SixMediaPlayerListener> getListener() {
		return mListeners;
	}

	public void addListener(SixMediaPlayerListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(SixMediaPlayerListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Listener callbacks run on whatever thread changed the status: the open thread, a decoder
	 * callback, the Handler or the caller.
	 */
	private void notifyPlayerUpdate() {
		Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			SixMediaPlayerListener listener = iter.next();
			listener.onPlayerUpdate();
		}
	}

	private void notifyPlayerComplete() {
		Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			SixMediaPlayerListener listener = iter.next();
			listener.onPlayerComplete();
		}
	}

	private void notifyProgress(int progress, int secondaryProgress,
			int duration) {
		Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			SixMediaPlayerListener listener = iter.next();
			listener.onProgress(progress, secondaryProgress, duration);
		}
	}

	private void notifyError(SixMediaPlayerError code, String message) {
		Iterator<SixMediaPlayerListener> iter = mListeners.iterator();
		while (iter.hasNext()) {
			SixMediaPlayerListener listener = iter.next();
			listener.onError(code, message);
		}
	}

	private class AudioUpdate extends TimerTask {

		@Override
		public void run() {
			// Reads up to one minimum-buffer chunk. An empty read after decoding has ended
			// releases the track and reports completion.
			byte[] audioInput = new byte[mAudioBufferMinLength];
			int audioLength = pcmBuffer.read(audioInput, 0,
					mAudioBufferMinLength);
			if (audioLength > 0) {
				mPcmBytesOut += audioLength;
				if (mAudioTrack != null && m_bPlayAudio)
					mAudioTrack.write(audioInput, 0, audioLength);
			} else {
				if (!isDecoding()) {
					stopAudio();
					mStatus = SixMediaPlayerStatus.COMPLETED;
					notifyPlayerComplete();
				}
			}
		}
	}

	/**
	 * Called on the Handler's thread with each frame when its timestamp falls due.
	 */
	protected abstract void onImage(Bitmap image, double pTimestamp);

	/**
	 * initVideo polls this every 100 ms until it returns true.
	 */
	protected abstract boolean isViewReady();
}
