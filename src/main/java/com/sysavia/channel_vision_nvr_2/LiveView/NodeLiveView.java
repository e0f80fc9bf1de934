/*
 * Shows a live camera, video server or DVR channel in a frame that stacks a zoomable image view
 * under a centred spinner. A setter first calls reset to stop any running stream, then records
 * controller, channel and quality; start then fetches a snapshot on a background thread and, when
 * the node is online, hands the channel to the HuntStreamManager instance, whose callback delivers
 * frames. Frames, snapshots and UI changes are all posted through mHandler. In touch mode a
 * TouchController with MATRIX scaling is attached once per stream, after the first frame, as
 * tracked by firstImage.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerInterface;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.Jpeg.JpegVideoPlayer;
import com.sysavia.channel_vision_nvr_2.MotionJpeg.MotionJpegVideoPlayer;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeState;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NodeLiveView extends FrameLayout {
	private TransformableImageView mImageView;
	private ActivityIndicator mLoadingView;
	private NodeController mController;
	private int mChannel;
	/**
	 * Defaults to true; setIpcam(controller) takes it from the site and setDvr from its argument,
	 * and it reaches the stream manager only for DVRs.
	 */
	private boolean mHighQuality = true;
	/**
	 * While true, the first displayed frame switches the image to MATRIX scaling and attaches a
	 * TouchController.
	 */
	private boolean onTouch = false;
	private SixMediaPlayerInterface mVideoPlayer;
	private Handler mHandler = new Handler();
	private boolean isDvr;
	/**
	 * True until the touch handler has been attached for the current stream; goH264 and
	 * goMotionJpeg set it back to true.
	 */
	private boolean firstImage;
	private boolean isVideoServer;
	private TextView txtLiveTime;
	HuntStreamManager manager;

	public NodeLiveView(Context context) {
		super(context);
		firstImage = true;
		initView(context);
	}

	public NodeLiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		firstImage = true;
		initView(context);
	}

	public NodeLiveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		firstImage = true;
		initView(context);
	}

	private void initView(Context context) {
		mImageView = new TransformableImageView(context);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView);

		mLoadingView = new ActivityIndicator(context, null, android.R.attr.progressBarStyleLarge);
		FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingLayoutParams.gravity = Gravity.CENTER;
		mLoadingView.setLayoutParams(loadingLayoutParams);
		addView(mLoadingView);
	}

	/**
	 * If a frame has already been shown (firstImage false), the touch handler is attached now;
	 * otherwise the frame callbacks attach it when the first frame lands.
	 */
	public void setOnTouch() {
		LogUtil.d("LiveView setOnTouch");
		onTouch = true;
		if (!firstImage) {
			LogUtil.d("LiveView setOnTouch" + firstImage);
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
		}
	}
	
	/**
	 * Restores fit-to-view scaling and removes the touch listener; firstImage keeps its value.
	 */
	public void resetOnTouch() {
		onTouch = false;
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setOnTouchListener(null);
	}

	/**
	 * Every setter calls this first, so the old stream stops and its last frame is dropped before
	 * the controller and channel change.
	 */
	private void reset() {
		stop();
		// Clearing the stored frame lets PostFirstImage show the next snapshot, since it only does
		// so while no stream frame is stored.
		imageBitmap = null;
		mImageView.setImageResource(R.drawable.transparent);
	}
	

	/**
	 * The channel here is the site's stream number for the chosen quality, not a camera channel;
	 * isVideoServer keeps its previous value.
	 */
	public void setIpcam(IPCamController controller) {
		reset();
		this.isDvr = false;
		this.mController = controller;
		this.mHighQuality = controller.getSite().getHighQuality();
		this.mChannel = mController.getSite().getStream(mHighQuality);
	}

	public void setIpcam(IPCamController controller, int channel) {
		reset();
		this.isDvr = false;
		this.isVideoServer = false;
		this.mController = controller;
		this.mChannel = channel;
	}

	public void setVideoServer(IPCamController controller, int channel) {
		reset();
		this.isDvr = false;
		this.isVideoServer = true;
		this.mController = controller;
		this.mChannel = channel;
	}

	public void setDvr(DvrController controller, int channel, boolean high) {
		reset();
		this.isDvr = true;
		this.mController = controller;
		this.mChannel = channel;
		this.mHighQuality = high;
	}

	/**
	 * Posted, so start can be called from any thread. The snapshot fetch begins whatever the
	 * state: online shows the spinner and opens the H.264 stream, loading shows the loading
	 * drawable, and any other state shows the offline image.
	 */
	public void start() {
		mHandler.post(new Runnable() {
			public void run() {
				GetFirstImage();
				NodeState state = mController.getState();
				if (state.isOnline()) {
					mLoadingView.start();
					goH264();
				} else if (state.isLoading()) {
					mImageView.setImageResource(R.drawable.loading);
				} else {
					notifyError.run();
				}
			}
		});
	}

	/**
	 * Stops whatever stream the shared manager instance is running, even one this view never
	 * started. The player is nulled after release, so a second stop skips it.
	 */
	public void stop() {
		manager = HuntStreamManager.getInstance();
		manager.stop();
		if (mVideoPlayer != null) {
			mVideoPlayer.stop();
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
	}

	private void goH264() {
		mHandler.post(new Runnable() {
			public void run() {
				firstImage = true;
				mVideoPlayer = null;
				LogUtil.e("LiveView H.264");
				
				// The manager is stopped before setNode so the previous node's stream ends first;
				// playback status false selects live video.
				manager = HuntStreamManager.getInstance();
				manager.stop();
				manager.setNode(mController, mChannel);
				manager.setPlaybackStatus(false);
				if (isDvr) {
					manager.setHighQuality(mHighQuality);
				}
				manager.setListener(new HuntVideoStreamCallback() {
					@Override
					public void onHuntVideoImage(int ch, final int timestamp, Bitmap bitmap) {
						// A frame from a channel other than the expected one is not shown;
						// SingleIPCamView.reset gets both numbers to reconnect.
						if (ch != mChannel) {
							// The stream delivered another channel than the one shown; reconnect
							Log.e("Test", "streaming ch = "+ch);
							Log.e("Test", "UI ch = "+mChannel);
							Log.e("Test", "Reconnect with wrong channel!");
							SingleIPCamView.reset(ch, mChannel);
						}
						else {
						// Stored before posting, so getImage and PostFirstImage see the newest
						// frame; the posted runnable reads the field, so it draws the latest frame
						// stored when it runs.
						imageBitmap = bitmap;
						mHandler.post(new Runnable() {
							public void run() {
								mLoadingView.stop();
								mImageView.setImageBitmap(imageBitmap);
								    
								// The stamp is in seconds and is widened to long before scaling:
								// 1,700,000,000 × 1000 would overflow an int. The zone resolves to
								// GMT, so no local offset is applied.
								long unixTime = (long) timestamp * 1000;
								Date dt = new Date(unixTime);
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								sdf.setTimeZone(TimeZone.getTimeZone("GMT00:00"));  
								// txtLiveTime must have been set through setTxtLiveTime before
								// frames arrive.
								txtLiveTime.setVisibility(View.VISIBLE);
								txtLiveTime.setText(sdf.format(dt));
								// Runs once per stream: clearing firstImage stops later frames
								// from creating another TouchController.
								if (onTouch && firstImage) {
								firstImage = false;
								mImageView.setScaleType(ImageView.ScaleType.MATRIX);
								mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
								}
							}
						});
						}
					}

					@Override
					public void showMessage(String msg) {
						// The toast is posted so it is shown on the handler's thread, whatever
						// thread the callback came from.
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
							}
						});
					}

					@Override
					public void setChannel(int channel) {
						mChannel = channel;
					}});
				manager.start();
			}
		});
	}

	/**
	 * Builds a motion JPEG player that draws straight into the image view; DVRs get a per-channel
	 * "vga" URL. Its errors fall back to goJpeg.
	 */
	private void goMotionJpeg() {
		mHandler.post(new Runnable() {
			public void run() {
				firstImage = true;
				LogUtil.e("Motion JPEG");
				mVideoPlayer = new MotionJpegVideoPlayer(mImageView);
				mVideoPlayer.addListener(motionJpegLiveVideoPlayerListener);
				if (isDvr) {
					mVideoPlayer.setUri(mController.getSite().getMotionJpegApi("vga", mChannel));
				} else {
					mVideoPlayer.setUri(mController.getSite().getMotionJpegApi("vga"));
				}
			}
		});
	}

	/**
	 * Polls the snapshot API through a JPEG player; firstImage is not reset here, and its errors
	 * end in the offline image.
	 */
	private void goJpeg() {
		mHandler.post(new Runnable() {
			public void run() {
				LogUtil.e("JPEG");
				mVideoPlayer = new JpegVideoPlayer(mImageView);
				mVideoPlayer.addListener(jpegLiveVideoPlayerListener);
				if (isDvr) {
					mVideoPlayer.setUri(mController.getSite().getSnapshotApi(mChannel));
				} else {
					mVideoPlayer.setUri(mController.getSite().getSnapshotApi());
				}
			}
		});
	}
		
	/**
	 * Last stream frame, null after reset or before the first frame; this is what getImage
	 * returns.
	 */
	private Bitmap imageBitmap;
	/**
	 * Fetches one snapshot, per channel for DVRs and the live snapshot otherwise, sized to the
	 * image view's current width and height, and hands the result to PostFirstImage.
	 */
	private void GetFirstImage(){
		Thread GetFirstImageThread = new Thread(new Runnable() {
			Bitmap FirstImage = null;
			String ImageURL;
 
			@Override
			public void run() {
				if (isDvr) {
					ImageURL = mController.getSite().getDvrSnapshotApi(mChannel);
					FirstImage = ImageUtil.ResizeBitmap(ImageURL, mImageView.getWidth(), mImageView.getHeight(), true);
					PostFirstImage(FirstImage);
				} else {
					ImageURL = mController.getSite().getLiveSnapshotApi();
					FirstImage = ImageUtil.ResizeBitmap(ImageURL, mImageView.getWidth(), mImageView.getHeight(), true);
					PostFirstImage(FirstImage);
				}
			}
		});
		GetFirstImageThread.start();
	}
	
	private void PostFirstImage(final Bitmap FirstImage){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Both branches reset to FIT_CENTER, which undoes any MATRIX scaling from touch
				// mode; a null snapshot shows the loading drawable.
				if(FirstImage != null){
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					if(imageBitmap == null){
						mImageView.setImageBitmap(FirstImage);
					}
				} else {
					mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mImageView.setImageResource(R.drawable.loading);
				}
			}
		});
	}
	
	/**
	 * On each update while playing, hides the spinner and, in touch mode, attaches the touch
	 * handler once per stream.
	 */
	private SixMediaPlayerListener motionJpegLiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onPlayerUpdate() {
			if (mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if (onTouch && firstImage) {
					firstImage = false;
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setScaleType(ImageView.ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
						}});
				}
			}
		}
		@Override
		public void onPlayerComplete() {
			
		}
		@Override
		public void onProgress(int current, int buffer, int duration) {
			
		}
		@Override
		public void onVolume(int volume, int maxVolume) {
			
		}
		@Override
		public void onError(SixMediaPlayerError error, String message) {
			LogUtil.e("Motion JPEG Player Error: Code " + error.name() + " Message " + message);
			// The first fallback step: motion JPEG failure switches to single snapshots.
			goJpeg();
		}
		@Override
		public void onPlayerDestroy() {
			
		}
	};

	/**
	 * Same update handling as the motion JPEG listener, but an error is the last step and shows
	 * the offline image.
	 */
	private SixMediaPlayerListener jpegLiveVideoPlayerListener = new SixMediaPlayerListener() {

		@Override
		public void onPlayerUpdate() {
			if (mVideoPlayer.isPlaying()) {
				mLoadingView.stop();
				if (onTouch && firstImage) {
					firstImage = false;
					mImageView.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setScaleType(ImageView.ScaleType.MATRIX);
							mImageView.setOnTouchListener(new TouchController(getContext(), mImageView));
						}});
				}
			}
		}
		@Override
		public void onPlayerComplete() {
			
		}
		@Override
		public void onProgress(int current, int buffer, int duration) {
			
		}
		@Override
		public void onVolume(int volume, int maxVolume) {
			
		}
		@Override
		public void onError(SixMediaPlayerError error, String message) {
			LogUtil.e("Motion JPEG Player Error: Code " + error.name() + " Message " + message);
			mHandler.post(notifyError);
		}
		@Override
		public void onPlayerDestroy() {
			
		}
	};

	/**
	 * Shared by start, for nodes that are neither online nor loading, and by the JPEG player's
	 * error path.
	 */
	private Runnable notifyError = new Runnable() {
		public void run() {
			mLoadingView.stop();
			mImageView.setImageResource(R.drawable.offline);
		}
	};

	public TextView getTxtLiveTime() {
		return txtLiveTime;
	}

	public void setTxtLiveTime(TextView txtLiveTime) {
		this.txtLiveTime = txtLiveTime;
	}
	
	/**
	 * Returns the last stream frame, never the startup snapshot.
	 */
	public Bitmap getImage(){
		return imageBitmap;
	}
}
