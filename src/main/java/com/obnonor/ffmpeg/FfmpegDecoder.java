package com.obnonor.ffmpeg;

import com.obnonor.lib.utils.LogUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The shared media file decoder: one file open at a time, decoded on a thread of its own. Each
 * picture is drawn into a bitmap from the buffer and each block of sound is turned into signed
 * 16-bit interleaved PCM; both go to the listeners.
 */
public class FfmpegDecoder {

	static {
		System.loadLibrary("avutil-52");
		System.loadLibrary("avcodec-55");
		System.loadLibrary("avformat-55");
		System.loadLibrary("swresample-0");
		System.loadLibrary("swscale-2");
		System.loadLibrary("ffmpeg");
	}

	/**
	 * What nativeDecodeFrame returns: the end of the file, a picture or a block of sound.
	 */
	private static final int FRAME_END = -1;
	private static final int FRAME_VIDEO = 1;
	private static final int FRAME_AUDIO = 2;

	/**
	 * One native file decoder for the process. The getters read values kept at open and are 0
	 * (or "") when nothing is open.
	 */
	private static native boolean nativeOpen(String path);
	private static native void nativeClose();
	private static native String nativeGetCodec();
	private static native int nativeGetBitRate();
	private static native int nativeGetSampleRate();
	private static native int nativeGetChannels();
	private static native double nativeGetDuration();
	private static native int nativeGetWidth();
	private static native int nativeGetHeight();
	private static native int nativeDecodeFrame();
	private static native double nativeGetPts();
	private static native boolean nativeGetImage(Object bitmap, int width, int height);
	private static native byte[] nativeGetPcm();
	private static native boolean nativeSeek(int seconds);

	private static FfmpegDecoder sInstance;

	public static synchronized FfmpegDecoder getInstance() {
		if (sInstance == null) {
			sInstance = new FfmpegDecoder();
		}
		return sInstance;
	}

	/**
	 * Guards the native decoder, mThread and mPaused.
	 */
	private final Object mLock = new Object();
	/**
	 * Held while a picture goes to the listeners and while seeking, so a seek returns only after
	 * every picture decoded before it has been handed on (and can be flushed).
	 */
	private final Object mPostLock = new Object();
	private int mSeeks = 0;
	private ConcurrentLinkedQueue<FfmpegDecoderListener> mListeners = new ConcurrentLinkedQueue<FfmpegDecoderListener>();
	private volatile FfmpegDecoderBuffer mBuffer;
	private volatile boolean mMute = false;
	private volatile Thread mThread;
	private boolean mPaused = false;
	private boolean mOpened = false;
	private int mWidth;
	private int mHeight;

	private FfmpegDecoder() {
	}

	public void reset() {
		close();
		mListeners.clear();
		mBuffer = null;
		mMute = false;
	}

	public void mute(boolean mute) {
		mMute = mute;
	}

	public void addListener(FfmpegDecoderListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(FfmpegDecoderListener listener) {
		mListeners.remove(listener);
	}

	public void setBuffer(FfmpegDecoderBuffer buffer) {
		mBuffer = buffer;
	}

	/**
	 * Opens the file on the caller's thread and reports the outcome to cb on it.
	 */
	public void open(String uri, FfmpegDecoderOpenCallback cb) {
		synchronized (mLock) {
			mThread = null;
			mPaused = false;
			mOpened = nativeOpen(uri);
			mWidth = nativeGetWidth();
			mHeight = nativeGetHeight();
		}
		if (mOpened) {
			cb.onFfmpegDecoderOpened(this);
		} else {
			LogUtil.e("Unable to open " + uri);
			cb.onFfmpegDecoderOpenFailed(this);
		}
	}

	public boolean haveAudio() {
		return nativeGetSampleRate() > 0;
	}

	public boolean haveVideo() {
		return nativeGetWidth() > 0;
	}

	public String getCodec() {
		return nativeGetCodec();
	}

	public int getBitRate() {
		return nativeGetBitRate();
	}

	public int getSampleRate() {
		return nativeGetSampleRate();
	}

	/**
	 * 1 or 2: sound with more channels is mixed down to stereo.
	 */
	public int getChannels() {
		return nativeGetChannels();
	}

	/**
	 * In seconds.
	 */
	public double getDuration() {
		return nativeGetDuration();
	}

	/**
	 * Pictures are drawn at this size; it is the picture's own size until set.
	 */
	public void setFrameSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void start() {
		synchronized (mLock) {
			mPaused = false;
			mThread = new DecodeThread();
			mThread.start();
		}
	}

	public void pause() {
		synchronized (mLock) {
			mPaused = true;
		}
	}

	/**
	 * Goes on decoding; after the end of the file (for example after a seek) a new decoding
	 * thread starts.
	 */
	public void resume() {
		synchronized (mLock) {
			mPaused = false;
			mLock.notifyAll();
			if (mThread == null && mOpened) {
				start();
			}
		}
	}

	public void close() {
		synchronized (mLock) {
			mThread = null;
			mOpened = false;
			mLock.notifyAll();
			nativeClose();
		}
	}

	public boolean seekTo(int seconds) {
		synchronized (mPostLock) {
			synchronized (mLock) {
				mSeeks++;
				return nativeSeek(seconds);
			}
		}
	}

	/**
	 * True from start() until the end of the file or close().
	 */
	public boolean isDecoding() {
		return mThread != null;
	}

	private class DecodeThread extends Thread {

		@Override
		public void run() {
			while (true) {
				int type;
				double pts;
				int seeks;
				byte[] pcm = null;
				synchronized (mLock) {
					while (mPaused && mThread == this) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A thread that close(), open() or a new start() has replaced just ends.
					if (mThread != this) {
						return;
					}
					type = nativeDecodeFrame();
					if (type == FRAME_END) {
						mThread = null;
						return;
					}
					pts = nativeGetPts();
					seeks = mSeeks;
					if (type == FRAME_AUDIO) {
						pcm = nativeGetPcm();
					}
				}
				if (type == FRAME_VIDEO) {
					postImage(pts, seeks);
				} else if (pcm != null && !mMute) {
					for (FfmpegDecoderListener listener : mListeners) {
						listener.onDecodePCM(pcm, pcm.length);
					}
				}
			}
		}

		/**
		 * The bitmap is asked for outside the locks, since the buffer may wait for room; a seek or
		 * close in between drops the picture.
		 */
		private void postImage(double pts, int seeks) {
			FfmpegDecoderBuffer buffer = mBuffer;
			if (buffer == null) {
				return;
			}
			Object bitmap = buffer.allocateBitmap(mWidth, mHeight);
			synchronized (mPostLock) {
				synchronized (mLock) {
					if (mThread != this || seeks != mSeeks || !nativeGetImage(bitmap, mWidth, mHeight)) {
						return;
					}
				}
				for (FfmpegDecoderListener listener : mListeners) {
					listener.onDecodeImage(bitmap, pts);
				}
			}
		}
	}
}
