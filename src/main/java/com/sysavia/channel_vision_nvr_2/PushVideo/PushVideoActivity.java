/*
 * Plays a video clip for a push notification, or hands the notification to recorder playback
 * instead. An intent with a "uri" extra goes straight to setUrl. An intent with a "message" extra
 * goes to processMessage, which finds the node by MAC address. For a node that is not an IP
 * camera, it stores the channel and time in IPCamApplication and starts DvrPlaybackView. For an IP
 * camera, a worker thread asks the camera for the clip path, then setUrl builds an
 * FfmpegImageViewPlayer and DownloadAviFile copies the clip into the cache; playLocalFile hands
 * the file to the player. Player callbacks and worker threads reach the views only through
 * mHandler, which shares mPlayer, mFile and mProgressDialog with them.
 */
package com.sysavia.channel_vision_nvr_2.PushVideo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.ffmpeg.PlaybackImageCallback;
import com.obnonor.lib.player.SixMediaPlayerError;
import com.obnonor.lib.player.SixMediaPlayerListener;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.LiveView.NodePlayBackView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SnapshotDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlaybackImageCallback so that a frame requested through GetPlaybackImage comes back
 * to ImageCallback.
 */
public class PushVideoActivity extends SherlockFragmentActivity implements
		PlaybackImageCallback {
	/**
	 * Target that setUrl binds the player to; it is resized after every orientation change.
	 */
	private NodePlayBackView mImageView;
	/**
	 * Created with the activity on the main thread, so every Runnable posted here runs on the UI
	 * thread; worker threads and player callbacks use it to touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Stays null until setUrl runs, so the click listeners and the snapshot thread check it first.
	 */
	private FfmpegImageViewPlayer mPlayer;
	/**
	 * Written by the download thread only after the whole clip is on disk; playLocalFile does
	 * nothing while it is null.
	 */
	private File mFile;
	/**
	 * Non-null means the Loading dialog is showing; whoever dismisses it also sets it to null, so
	 * a later dismiss path does not repeat the call.
	 */
	private ProgressDialog mProgressDialog;
	private SeekBar mPlayerProgressSeekBar;
	private TextView mPlayerProgressTextView;
	private TextView mPlayerDurationTextView;
	private ImageButton mPlayerPlayPauseButton;
	private ImageButton mPlayerPlayPauseLandsButton;
	private ImageButton mPlayerPlayForwardButton;
	private ImageButton mPlayerForwardLandsButton;
	private ImageButton mPlayerPlayRewindButton;
	private ImageButton mPlayerRewindLandsButton;
	private ImageButton mPlayerReplayButton;
	private ImageButton mPlayerReplayLandsButton;
	private ImageButton playback_snapshot;
	private ImageView mPlayerView;
	private TextView mNodeName;
	private TextView mVideoTime;
	/**
	 * Passes the captured frame from the callback thread to the setPlaybackImage runnable.
	 */
	private Bitmap playbackImage;
	private LinearLayout mBottomLayout;
	private String mUrl;

	/**
	 * Static so that setShowActionBar, which has no instance, can read the orientation and toggle
	 * the bar.
	 */
	public static boolean isLandscape = false;
	public static boolean isActionBarShow = false;
	public static ActionBar actionBar;// Orientation跟Actionbar切換用

	/**
	 * Called when the activity's configuration changes, usually due to the user
	 * rotating the screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Local variable that shadows the static field of the same name.
		ActionBar actionBar = getSupportActionBar();

		// Landscape keeps only the video and the landscape play/pause and replay buttons; portrait
		// restores the labels and the bottom control bar.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Hide title bar.
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			actionBar.hide();
			mNodeName.setVisibility(View.GONE);
			mVideoTime.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mPlayerPlayPauseLandsButton.setVisibility(View.VISIBLE);
			mPlayerReplayLandsButton.setVisibility(View.VISIBLE);
			// Gates setShowActionBar: the bar can only be toggled while this is true.
			isLandscape = true;
		} else {
			this.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			actionBar.show();
			mNodeName.setVisibility(View.VISIBLE);
			mVideoTime.setVisibility(View.VISIBLE);
			mBottomLayout.setVisibility(View.VISIBLE);
			mPlayerPlayPauseLandsButton.setVisibility(View.GONE);
			mPlayerReplayLandsButton.setVisibility(View.GONE);
			mPlayerForwardLandsButton.setVisibility(View.GONE);
			mPlayerRewindLandsButton.setVisibility(View.GONE);
			isLandscape = false;
		}

		// Resized after the visibility changes so the view is measured against the area that is
		// now free.
		mImageView.resize();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_video);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The static reference always points at the bar of the most recently created instance.
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		mImageView = (NodePlayBackView) findViewById(R.id.ipcam_single_playback_image);
		if (mPlayer != null) {
			mPlayer.setView(mPlayerView);
			getPlayBackImage();
		}

		mNodeName = (TextView) findViewById(R.id.push_video_label);
		mVideoTime = (TextView) findViewById(R.id.push_video_time);

		// Video player control
		mPlayerProgressSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);
		mPlayerProgressTextView = (TextView) findViewById(R.id.video_progress);
		mPlayerDurationTextView = (TextView) findViewById(R.id.video_duration);
		mPlayerPlayPauseButton = (ImageButton) findViewById(R.id.player_play_pause_button);
		mPlayerPlayPauseLandsButton = (ImageButton) findViewById(R.id.player_play_pause_button_lands);
		mPlayerPlayForwardButton = (ImageButton)findViewById(R.id.player_play_forward_button);
		mPlayerForwardLandsButton = (ImageButton)findViewById(R.id.player_play_forward_button_lands);
		mPlayerPlayRewindButton = (ImageButton)findViewById(R.id.player_play_rewind_button);
		mPlayerRewindLandsButton = (ImageButton)findViewById(R.id.player_play_rewind_button_lands);
		mPlayerPlayPauseButton.setOnClickListener(playPauseListener);
		mPlayerPlayPauseLandsButton.setOnClickListener(playPauseListener);
		mPlayerPlayForwardButton.setOnClickListener(playForwardListener);
		mPlayerForwardLandsButton.setOnClickListener(playForwardListener);
		mPlayerPlayRewindButton.setOnClickListener(playRewindListener);
		mPlayerRewindLandsButton.setOnClickListener(playRewindListener);
		mPlayerReplayButton = (ImageButton) findViewById(R.id.player_replay_button);
		mPlayerReplayLandsButton = (ImageButton) findViewById(R.id.player_replay_button_lands);
		mPlayerReplayButton.setOnClickListener(replayListener);
		mPlayerReplayLandsButton.setOnClickListener(replayListener);

		playback_snapshot = (ImageButton) findViewById(R.id.playback_snapshot);
		playback_snapshot.setOnClickListener(playbackSnapshotListener);

		// Initialize progress dialog.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(PushVideoActivity.this, "",
					"Loading");
		}

		mPlayerProgressSeekBar.setEnabled(true);
		if (mPlayerProgressSeekBar != null) {
			mPlayerProgressSeekBar
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							LogUtil.e("onStartTrackingTouch");
						}

						// Seeks only when the finger is lifted, not on every drag step. The bar's
						// max is the duration and its position is set from onProgress, so the
						// value passed to seekTo is in the same units as that callback.
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							int progress = seekBar.getProgress();
							LogUtil.e("onStopTrackingTouch " + progress);
							if (mPlayer != null)
								mPlayer.seekTo(progress);
						}
					});
		}
		
		//手機是否懸道並設定全螢幕狀態   須設定在setUrl()之前
		onConfigurationChanged(getResources().getConfiguration());
		
		// Check the Intent and if we received triggered by another Activity.
		String uri = getIntent().getStringExtra("uri");
		// A direct URL also carries its label and time text as extras; otherwise the JSON push
		// message is parsed.
		if (uri != null) {
			mNodeName.setText(getIntent().getStringExtra("nodeName"));
			mVideoTime.setText(getIntent().getStringExtra("videoTime"));
			setUrl(uri);
		} else {
			String message = getIntent().getStringExtra("message");
			if (message != null) {
				LogUtil.e("Message " + message);
				processMessage(message);
			}
		}
	}

	private OnClickListener playbackSnapshotListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			getPlayBackImage();
		}

	};

	/**
	 * Runs the capture on a new thread; the result arrives later through ImageCallback, not as a
	 * return value.
	 */
	public void getPlayBackImage() {

		Thread loadImageThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// There is no player until a URL has been set, e.g. after a lookup error.
				if (mPlayer != null)
					mPlayer.GetPlaybackImage(PushVideoActivity.this);
			}

		});

		loadImageThread.start();
	}

	/**
	 * Each call adds one more layout listener, which turns touch zoom on again after every layout
	 * pass. It is called from onPlayerUpdate only when a Loading dialog was still up.
	 */
	public void setDigitZoomOn() {
		if (mImageView != null) {
			mImageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {

				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {

					mImageView.setOnTouch();
				}
			});
		}
	}

	public void setDigitZoomOff() {
		if (mImageView != null)
			mImageView.resetOnTouch();
	}

	/**
	 * Releases the native player, if one was made, before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		// Release media player.
		if (mPlayer != null) {
			mPlayer.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the "message" extra is read here; a "uri" extra on a reused activity is not looked
		// at.
		super.onNewIntent(intent);

		// Check the Intent and if we received triggered by another Activity.
		String message = intent.getStringExtra("message");
		LogUtil.e("Message " + message);
		processMessage(message);
	}

	/**
	 * Expects JSON with "time" and "mac"; if either is missing, getString throws and the outer
	 * catch only logs the error.
	 */
	private void processMessage(String message) {
		try {
			final JSONObject messageInJson = new JSONObject(message);
			String pushTime = messageInJson.getString("time");
			mVideoTime.setText(pushTime);

			LogUtil.e("pushTime = " + pushTime);
			final String mac = messageInJson.getString("mac");

			// Check node exists or not.
			IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
			final NodeController node = ipCamPool.getNodeByMac(mac);
			String noNodeInformation = null;
			if (node != null) {
				/***** 看看是ipcam還是nvr/dvr *****/
				if (!node.getState().isIPCam) {
					int ch = -1;
					// optString gives "" for a missing key, so ch stays -1 and the channel-error
					// dialog is shown; "ch":"3" gives 3.
					String chString = messageInJson.optString("ch");
					if (chString.length() > 0)
						ch = Integer.parseInt(chString);

					if (ch >= 0) {

						IPCamApplication.getInstance().setChannelSelected(ch);
						// The push time must be in the form "yyyy-MM-dd HH:mm:ss". It is parsed as
						// UTC, so the seconds hold the local wall clock that the playback time
						// formatters expect.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date dt = null;
						try {
							dt = sdf.parse(pushTime);
						} catch (ParseException e) {
							e.printStackTrace();
							showWarning(getString(R.string.alert_dialog_no_video));
							return;
						}	
						LogUtil.e("After parse time = " + dt.getTime());
						// Selects the recorder by the id of the node's site.
						IPCamApplication.getInstance().setDvrSelected(ipCamPool.getDvrSnById(node.getSite().getId()));
						// Milliseconds become whole seconds, so 90,500 ms is stored as 90.
						IPCamApplication.getInstance().setDvrPlaybackTime((int)(dt.getTime()/1000));
						IPCamApplication.getInstance().setDvrPlaybackEndTime(0);

						Intent intentToPlayback = new Intent(this, DvrPlaybackView.class);
						intentToPlayback.putExtra("PlayBackType", 1);
						startActivity(intentToPlayback);
						// Closes this screen so that only DvrPlaybackView remains for the user.
						finish();
					} else {
						noNodeInformation = "Channel number is error!";
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setMessage(noNodeInformation);
						// Any key on the dialog, including Back, closes the activity; returning
						// false leaves the key to the dialog's own handling.
						dialog.setOnKeyListener(new OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
								finish();
								return false;
							}
						});
						dialog.show();
					}
				} else {
					// The path lookup below waits for the camera's answer, so it runs off the main
					// thread; view changes inside are posted back to mHandler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								int ch = -1;
								String chString = messageInJson.optString("ch");
								if (chString.length() > 0)
									ch = Integer.parseInt(chString);
								
								String push = messageInJson.getString("push");
								
								String pushPathAccessUrl;
								final String nodeName;
								// With a channel, both the API path and the label are specific to
								// that channel, for example "Site - Channel"; without one, the
								// site-wide API and the bare site name are used.
								if (ch >= 0) {
									pushPathAccessUrl = node.getSite().getPushPathApi(push, ch);
									nodeName = node.getSite().getName() + " - " + node.getSite().getChannelName(ch);
								} else {
									pushPathAccessUrl = node.getSite().getPushPathApi(push);
									nodeName = node.getSite().getName();
								}
								// Views are set on the main thread.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mNodeName.setText(nodeName);
									}
								});
								String pushPath = UrlUtil.getString(pushPathAccessUrl);
								if (pushPath == null) {
									// The camera did not answer.
									showWarning(getString(R.string.alert_dialog_no_video));
									return;
								}
								// The camera's reply uses angle brackets where JSON needs quotes,
								// so {<video>:<a.avi>} becomes {"video":"a.avi"} before it is
								// parsed.
								pushPath = pushPath.replace("<", "\"").replace(">", "\"");
								LogUtil.e("Push Path: " + pushPathAccessUrl + " => " + pushPath);
								String videoPath = new JSONObject(pushPath).getString("video");
								
								// The comparisons ignore case and map each known reply word to its
								// own message; any other value is treated as a clip path on the
								// camera.
								if (videoPath == null || videoPath.equalsIgnoreCase("NONE")) {
									String information = getString(R.string.alert_dialog_no_video);
									showWarning(information);
								} else if (videoPath.equalsIgnoreCase("search fail")) {
									String information = getString(R.string.alert_dialog_push_search_fail);
									showWarning(information);
								} else if (videoPath.equalsIgnoreCase("Invalid video")) {
									String information = getString(R.string.alert_dialog_push_avi_error);
									showWarning(information);
								} else if (videoPath.equalsIgnoreCase("time out")) {
									String information = getString(R.string.alert_dialog_push_time_out);
									showWarning(information);
								} else {
									// setUrl builds dialogs and binds views, so it is posted to
									// the main thread and not called from this worker.
									final String pushUrl = node.getSite().getPushVideoApi(videoPath);
									LogUtil.e("Video Path: " + pushUrl);
									// Play the video.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											setUrl(pushUrl);
										}
									});
								}
							} catch (JSONException e) {
								// A malformed reply gets the same no-video warning as an empty
								// one.
								String information = getString(R.string.alert_dialog_no_video);
								showWarning(information);
								e.printStackTrace();
							}
						}
					}).start();
				}
			} else {
				// The MAC is not in the pool; this dialog closes the activity on any key.
				noNodeInformation = getString(R.string.alert_dialog_no_node);
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(noNodeInformation);
				dialog.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int arg1,
							KeyEvent arg2) {
						finish();
						return false;
					}
				});
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the player and its listener before the download starts, so playLocalFile already
	 * finds a player when the file is ready.
	 */
	private void setUrl(String url) {
		mUrl = url;
		// Initialize progress dialog.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(PushVideoActivity.this, "",
					"Loading");
		}

		// Media player.
		mPlayer = new FfmpegImageViewPlayer(true);

		// Set player event listener.
		mPlayer.addListener(new SixMediaPlayerListener() {
			// Makes sure the dialog dismissal and the zoom setup happen only on the first update
			// that finds the player playing.
			boolean prepared = false;

			@Override
			public void onPlayerUpdate() {
				if (!prepared && mPlayer.isPlaying()) {
					prepared = true;
					// Player is prepared so let's dismiss progress dialog.
					LogUtil.e("Player Prepared");

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
						setDigitZoomOn();
						mProgressDialog = null;
					}
				}

				// Every player update refreshes the buttons and restarts progress polling through
				// updateUi.
				mHandler.post(updateUi);
			}

			@Override
			public void onPlayerDestroy() {

			}

			@Override
			public void onPlayerComplete() {
				LogUtil.e("Player Completed");
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Pins the bar to its max when the clip finishes.
						mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar
								.getMax());
					}
				});
				mHandler.post(updateUi);
			}

			@Override
			public void onVolume(int volume, int maxVolume) {

			}

			@Override
			public void onProgress(final int progress, final int secondary, final int duration) {
				LogUtil.d("Progress " + progress + " " + secondary + " " + duration);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mPlayerProgressSeekBar != null) {
							// Progress and duration are in seconds: a progress of 125 shows
							// "02:05", and a duration of 3725 shows "62:05", because minutes are
							// not folded into hours.
							mPlayerProgressSeekBar.setMax(duration);
							mPlayerProgressSeekBar.setProgress(progress);
						}

						if (mPlayerProgressTextView != null) {
							int min = progress / 60;
							int sec = progress % 60;
							mPlayerProgressTextView.setText(String.format(
									"%02d:%02d", min, sec));
						}

						if (mPlayerDurationTextView != null) {
							int min = duration / 60;
							int sec = duration % 60;
							mPlayerDurationTextView.setText(String.format(
									"%02d:%02d", min, sec));
						}
					}
				});
			}

			@Override
			public void onError(SixMediaPlayerError code, String message) {
				LogUtil.e("Code " + code.ordinal() + " : " + message);
				if (mProgressDialog != null) {
					// There is something wrong here.
					// Let's just dismiss the progress dialog.
					// User needs spare time to check what is going on.
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}

		});

		// Binds the player to the view before the download starts, so the first decoded frame has
		// a target.
		mImageView.setImage(mPlayer);
		
		// Start download file.
		new DownloadAviFile(mUrl).start();
	}

	/**
	 * Posts to the main thread, so the worker threads and the download thread can call it
	 * directly. It dismisses the Loading dialog first, and any key on the warning closes the
	 * activity.
	 */
	private void showWarning(final String information) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						PushVideoActivity.this);
				dialog.setMessage(information);
				dialog.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int arg1,
							KeyEvent arg2) {
						finish();
						return false;
					}
				});
				dialog.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item; only the home button acts, closing with RESULT_CANCELED.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		// Standard back on Action Bar.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}

	/**
	 * Streams the URL to test.avi in the app's private cache, overwriting any earlier file. Playback
	 * is posted only after the whole file has been written. If an IOException occurs, nothing is
	 * played and the no-video warning is shown.
	 */
	private class DownloadAviFile extends Thread {

		/**
		 * Holds the URL passed in; it shadows the activity's field of the same name.
		 */
		private String mUrl;

		public DownloadAviFile(String url) {
			mUrl = url;
		}

		@Override
		public void run() {
			InputStream inputStream = UrlUtil.getInputStream(mUrl);
			// An unreachable URL stops here with the no-video warning, and no file is written.
			if (inputStream == null) {
				showWarning(getString(R.string.alert_dialog_no_video));
				return;
			}

			File file = new File(getCacheDir(), "test" + ".avi");

			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			int downloadedSize = 0;

			try {
				FileOutputStream fileOutput;
				fileOutput = new FileOutputStream(file);

				// read gives -1 at the end of the stream, which ends the loop; each chunk of up to
				// 1024 bytes is written as it arrives.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
				}

				fileOutput.close();

				// Set before the post, so the posted playLocalFile sees the finished file.
				mFile = file;
				mHandler.post(playLocalFile);
			} catch (IOException e) {
				e.printStackTrace();
				showWarning(getString(R.string.alert_dialog_no_video));
			}
			super.run();
		}

	}

	/**
	 * While playing, reschedules itself every 1000 ms and calls getProgress each time; the seek
	 * bar and labels themselves are set in onProgress. Once playback has completed, it pins the
	 * bar to its max instead.
	 */
	private Runnable updateProgress = new Runnable() {

		@Override
		public void run() {
			if (mPlayer != null && mPlayer.isPlaying()) {
				mPlayer.getProgress();
				mHandler.postDelayed(updateProgress, 1000);
			} else if (mPlayer.isCompleted()) {
				mPlayerProgressSeekBar.setProgress(mPlayerProgressSeekBar
						.getMax());
			}
		}
	};

	private Runnable updateUi = new Runnable() {

		@Override
		public void run() {
			// Removing any pending poll first keeps a single polling chain alive, even though
			// updateUi is posted on every player update.
			mHandler.removeCallbacks(updateProgress);

			if (mPlayer != null) {

				if (mPlayer.isPlaying()) {
					mHandler.post(updateProgress);
				}

				// Shows the pause icon while playing and the play icon otherwise, on both the
				// portrait and the landscape button, each with its own pressed state.
				if (mPlayer.isPlaying()) {
					StateListDrawable setPausePlaybackImg = new StateListDrawable();
					setPausePlaybackImg.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.pause_playback_pressed));
					setPausePlaybackImg.addState(new int[] { }, getResources().getDrawable(R.drawable.pause_playback_up));
					mPlayerPlayPauseButton.setImageDrawable(setPausePlaybackImg);
					mPlayerPlayPauseLandsButton.setImageDrawable(setPausePlaybackImg);
				} else {
					StateListDrawable setPlaybackImg = new StateListDrawable();
					setPlaybackImg.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.playback_pressed));
					setPlaybackImg.addState(new int[] { }, getResources().getDrawable(R.drawable.playback_up));
					mPlayerPlayPauseButton.setImageDrawable(setPlaybackImg);
					mPlayerPlayPauseLandsButton.setImageDrawable(setPlaybackImg);
				}

				// Play/pause is disabled while the player is preparing, so a tap cannot act on a
				// half-opened stream.
				if (mPlayer.isPreparing()) {
					mPlayerPlayPauseButton.setEnabled(false);
					mPlayerPlayPauseLandsButton.setEnabled(false);
				} else {
					mPlayerPlayPauseButton.setEnabled(true);
					mPlayerPlayPauseLandsButton.setEnabled(true);
				}

				mPlayerReplayButton.setEnabled(true);
				mPlayerReplayLandsButton.setEnabled(true);

			}
		}
	};

	/**
	 * Hands the cached file's path to the player; it is posted from the download, play/pause and
	 * replay paths.
	 */
	private Runnable playLocalFile = new Runnable() {

		@Override
		public void run() {

			if (mFile != null) {
				mPlayer.setUri(mFile.getAbsolutePath());
			}
		}
	};

	/**
	 * Playing pauses, paused resumes, and any other state (not started, stopped or completed)
	 * reloads the cached file through playLocalFile.
	 */
	private OnClickListener playPauseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// There is no player until a URL has been set, e.g. after a lookup error.
			if (mPlayer == null)
				return;
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			} else if (mPlayer.isPaused()) {
				mPlayer.resume();
			} else {
				mHandler.post(playLocalFile);
			}

			mHandler.post(updateUi);
		}
	};

	private OnClickListener playForwardListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPlayer != null)
				mPlayer.isPlaying();
		}
	};
	
	private OnClickListener playRewindListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPlayer != null)
				mPlayer.isPlaying();
		}
	};

	/**
	 * Stops an active or paused clip, then reloads it from the start. updateUi is posted after
	 * playLocalFile, so it runs after the reload in queue order.
	 */
	private OnClickListener replayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mPlayer == null)
				return;
			if (mPlayer.isPlaying() || mPlayer.isPaused()) {
				mPlayer.stop();
			}

			mHandler.post(playLocalFile);
			mHandler.post(updateUi);
		}
	};

	/*
	 * Receives the captured playback frame and shows it in a snapshot dialog.
	 */
	@Override
	public void ImageCallback(Bitmap image) {
		if (image != null) {
			playbackImage = image;
			mHandler.post(setPlaybackImage);
		}
	}

	private Runnable setPlaybackImage = new Runnable() {

		@Override
		public void run() {
			SnapshotDialog imageDialog = new SnapshotDialog(
					PushVideoActivity.this, null, playbackImage, true);
			imageDialog.show();

			SnapshotDialog.setPlaybackImageRefresh(mPlayer);
		}
	};

	/**
	 * Static toggle of the last stored action bar; it has an effect only in landscape and flips
	 * isActionBarShow on each call.
	 */
	public static void setShowActionBar() {
		if (isLandscape) {
			if (isActionBarShow) {
				actionBar.hide();
				isActionBarShow = false;
			} else {
				actionBar.show();
				isActionBarShow = true;
			}
		}
	}
}
