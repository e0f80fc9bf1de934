/*
 * Plays back recorded DVR video for one channel. The start can be an alarm opened from a push
 * message or a time already stored in the application object. onResume works out the node, channel
 * and start time, points the shared HuntStreamManager at them and starts the stream. Each frame is
 * drawn on the playback view and moves the seek bar one step when its timestamp changes. Buttons
 * send play, pause, rate, replay, audio and snapshot commands to the same manager, and releasing
 * the seek bar restarts playback at the chosen offset. onPause stops the stream and clears the
 * progress counters so the next onResume starts over.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.hunt.streaming.HuntVideoStreamCallback;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeNVR_PlayBackView;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleDvrView.DvrSnapshotDialog;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The screen view, bottom bar, action bar and landscape flag are static so the static helpers at
 * the end can reach them without an instance; a second instance overwrites them.
 */
public class DvrPlaybackView extends SherlockFragmentActivity {	

	
	private DvrController mDvr;
	private Integer mDvrSn;
	private Integer mDvrChannel;
	/**
	 * Last frame drawn, kept for the snapshot dialog and getPlaybackSnapshot; it is null until the
	 * first frame arrives.
	 */
	private static Bitmap mPlaybackSnapshot;

	private static NodeNVR_PlayBackView mScreen;
	private HuntHandler mHandler = null;
	private HuntStreamManager mManager = null;
	/**
	 * Start time handed to setPlayback; replay returns to it.
	 */
	private String mPlaybackTimeString;
	/**
	 * Start time as a number; in the push path it is the 12-digit yyMMddHHmmss string parsed as a
	 * long. Frames are checked against it when posting fails.
	 */
	private long EventStartTime;
	private String mPlaybackTimeStringEnd_format;
	private TextView mShowRate;
	public static boolean isLandscape;
	/**
	 * Timestamp of the latest frame in seconds, since the callback multiplies it by 1000 to build
	 * a Date.
	 */
	private int mImageTime;
	/**
	 * True while playing; decides what the play/pause button sends next.
	 */
	private boolean PlayerStatus=true;
	/**
	 * Seconds of progress shown by the seek bar, moved one step per changed frame timestamp;
	 * playback pauses once it leaves 0..EventTimeLength-1.
	 */
	private int processEventTime = 0 ;
	/**
	 * Seek bar maximum in seconds; it is zero after onPause until the first frame restores it.
	 */
	private int EventTimeLength = 0;
	/**
	 * Previous frame timestamp used to spot a change; zero means no baseline yet, so the next
	 * frame becomes the baseline.
	 */
	private int mImageTimeFirst=0;
	private boolean isPlaybackAudio = false;
	private ImageView mAudioState=null;
	private long curTime;
	/**
	 * From the PlayBackType extra: 1 uses the record length, 0 uses the index in playbackTime, and
	 * any other value leaves the length at zero.
	 */
	private int playBackType;
	/**
	 * Index into the duration table of playbackTimeSelect; -1 when the extra is absent, which
	 * falls to the one-minute default.
	 */
	private int playbackTime;
	private Boolean enterFromPush;
	
	// LAYOUT
	private static LinearLayout mDvr_BottomLayout;
	private LinearLayout mDvr_Audio_BottomLayout;
	private ImageButton mDvr_PlayerPlayPauseButton;
	private ImageButton mDvr_PlayerReplayButton;
	private ImageButton mDvr_PlayerForwardButton;
	private ImageButton mDvr_PlayerRewindButton;
	private ImageButton mDvr_PlayerPlayBackAudioButton;
	private ImageButton mDvr_playerSnapshotButton;
	private ImageButton mDvr_PlayerReplayLandsButton;
	private TextView mEventVideoTimeStart;
	private TextView mEventVideoTimeEnd;
	private SeekBar mDvr_PlayerProgressSeekBar;
	
	public static ActionBar actionBar; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while video plays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
		setContentView(R.layout.dvr_playback_view);
        enterFromPush = getIntent().getBooleanExtra("FROM_PUSH", false);
		playBackType =getIntent().getIntExtra( "PlayBackType", -1);
		playbackTime =getIntent().getIntExtra( "setPlaybackTime", -1);	
		// FRAME
		mScreen = (NodeNVR_PlayBackView) findViewById(R.id.dvr_single_playback_image);

		// LAYOUT
		mDvr_BottomLayout = (LinearLayout)findViewById(R.id.Dvr_bottom_layout);
		mDvr_Audio_BottomLayout = (LinearLayout)findViewById(R.id.Dvr_Audio_bottom_layout);
		
		mDvr_PlayerPlayPauseButton = (ImageButton) findViewById(R.id.Dvr_player_play_pause_button);
		mDvr_PlayerPlayPauseButton.setOnClickListener(Dvr_PlayPauseListener);
				
		mDvr_PlayerReplayButton = (ImageButton) findViewById(R.id.Dvr_player_replay_button);
		mDvr_PlayerReplayButton.setOnClickListener(Dvr_PlayReplayListener);
				
		mDvr_PlayerForwardButton = (ImageButton) findViewById(R.id.Dvr_player_play_forward_button);
		mDvr_PlayerForwardButton.setOnClickListener(Dvr_PlayFastListener);
		
		mDvr_PlayerRewindButton = (ImageButton) findViewById(R.id.Dvr_player_play_rewind_button);
		mDvr_PlayerRewindButton.setOnClickListener(Dvr_PlayReverseListener);
		

		mDvr_PlayerPlayBackAudioButton = (ImageButton) findViewById(R.id.Dvr_player_PlayBackAudio_button_lands);
		mDvr_PlayerPlayBackAudioButton.setOnClickListener(DvrPlaybackAudioListener);
		
		mAudioState = (ImageView) findViewById(R.id.single_Dvr_Playback_audio_state);

		mDvr_playerSnapshotButton = (ImageButton) findViewById(R.id.dvr_playback_snapshot);
		mDvr_playerSnapshotButton.setOnClickListener(DvrPlaybackSnapshotListener);
			
		mEventVideoTimeStart = (TextView) findViewById(R.id.Dvr_video_progress_time);
		mEventVideoTimeEnd = (TextView) findViewById(R.id.Dvr_video_duration_time);
		mShowRate = (TextView) findViewById(R.id.Dvr_show_rate);
		
		mDvr_PlayerProgressSeekBar = (SeekBar) findViewById(R.id.Dvr_log_browser_seek);
		
		// Example: type 0 with setPlaybackTime 5 gives 600 seconds, so the seek bar runs 0..600.
		if(playBackType ==1){
			 if (enterFromPush){
				 EventTimeLength = 10;
			 } else {
				 EventTimeLength = IPCamApplication.getInstance().getRecordLength();
			 } 
		}else if(playBackType == 0){
			EventTimeLength=playbackTimeSelect(playbackTime);
		}
		Log.d("scrollerBar Test", "ON PAUSE EventTimeLength !!!"  + EventTimeLength);
		mDvr_PlayerProgressSeekBar.setMax(EventTimeLength);
		mDvr_PlayerProgressSeekBar.setOnSeekBarChangeListener(DvrPlayBackSeekBarListener);
		
		// STATE
		mHandler = new HuntHandler(this);


		setDigitZoomOn();

		// Applies the full-screen or bar layout for the orientation the activity starts in; this
		// also switches zoom off and on again.
		onConfigurationChanged(getResources().getConfiguration());
	
	}
 
	@Override
	protected void onResume() {	
		// Stays null unless the push message names a MAC the pool knows; the null case ends in
		// finish below.
		NodeController pushNode = null;
		if (enterFromPush) {
		 	 try {
		 			// The message extra is JSON with "push", "mac" and "ch"; the second
		 			// "_"-separated part of "push" is a yyyyMMddHHmmss time.
		 			String message = getIntent().getStringExtra("message");
		 		    JSONObject messageInJson = new JSONObject(message);
		 		    String push = messageInJson.getString("push");
		 			String[] pushInfoStrings = push.split("_");
		 		    String mac =messageInJson.getString("mac");
		 		    
				    IPCamPool ipCamPool = IPCamApplication.getInstance().getIPCamPool();
				    pushNode = ipCamPool.getNodeByMac(mac);

				    String parserString = pushInfoStrings[1];
				    SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMddHHmmss");
				    Date date_time = date_format.parse(parserString, new ParsePosition(0));

				    long push_time_Insec = date_time.getTime() - (5 * 1000L);// start playback 5 seconds before the alarm time
				    Date start_date_time = new Date(push_time_Insec);

					// Formatting the shifted Date again carries any borrow across minute, hour or
					// day.
					String modify_sec = date_format.format(start_date_time);

					// Keeps the two-digit year through the seconds, giving a 12-digit yyMMddHHmmss
					// string. The month field is then written one lower, for example "03" becomes
					// "02", padded back to two digits.
					String year = modify_sec.substring(2, 4);
				    String month = modify_sec.substring(4, 6);
				    String day = modify_sec.substring(6, 8);
				    String hour = modify_sec.substring(8, 10);
				    String min = modify_sec.substring(10, 12);
				    String sec = modify_sec.substring(12, 14);
				    
				    int i_month = Integer.valueOf(month)-1;
				    if(i_month<0) i_month = 12;
				    month = String.valueOf(i_month);
				    if (month.length() < 2){
				    	month ="0" +month;
				    }
				    
				    String parserString_modify = year + month + day + hour + min + sec;
				    
					 // BigDecimal turns the 12 digits into EventStartTime; the same string is the
					 // playback start.
					 BigDecimal push_startTime = new BigDecimal(parserString_modify); 
				
				    mPlaybackTimeString = parserString_modify;
				    EventStartTime =push_startTime.longValue();

					mDvrChannel = messageInJson.getInt("ch");
					// The unshifted alarm time is stored in the application object.
					IPCamApplication.getInstance().setDvrPlaybackTime_pushvideo(parserString);
				
		 	 } catch (Exception e) {
		 		 e.printStackTrace();
		 	 }
		}else{
			// The DVR, channel, start string and start time all come from selections stored in the
			// application object.
			mDvrSn = IPCamApplication.getInstance().getDvrSelected();
			mDvrChannel = IPCamApplication.getInstance().getChannelSelected();
			mDvr = IPCamApplication.getInstance().getIPCamPool().getDvr(mDvrSn);
			mPlaybackTimeString = IPCamApplication.getInstance().getDvrPlaybackTimeString();
			EventStartTime = IPCamApplication.getInstance().getDvrPlaybackTime();
			if(playBackType ==1){
			// The recorded length, as onCreate set it; onPause has zeroed EventTimeLength.
			mPlaybackTimeStringEnd_format = IPCamApplication.getInstance().getDvrPlaybackTimeStringEnd_format(IPCamApplication.getInstance().getRecordLength());
			}else if(playBackType ==0){
			// getDvrPlaybackTimeStringEnd_format takes a length in seconds, here taken from the
			// duration table.
			mPlaybackTimeStringEnd_format = IPCamApplication.getInstance().getDvrPlaybackTimeStringEnd_format(playbackTimeSelect(playbackTime));
			}
		} 
		mEventVideoTimeEnd.setText(mPlaybackTimeStringEnd_format);
		
		mHandler.onLoadStart();

		mManager = HuntStreamManager.getInstance();
		// Stops any earlier stream on the shared manager before the new node, channel and start
		// time are set; start is called only after the listener is in place.
		mManager.stop();

			if (enterFromPush){
				 if (pushNode instanceof DvrController){
					 // The node found by MAC must be a DVR. If there is none, there is nothing to
					 // play and the screen closes.
					 mManager.setNode(pushNode, mDvrChannel);
					 mDvr = (DvrController) pushNode;
				 } else {
					 Log.d("Push","push no pushnode");
					 finish();
					 // super.onResume still runs before returning, because Android requires it on
					 // every path through onResume.
					 super.onResume();
					 return;
				 }
			} else {
				mManager.setNode(mDvr, mDvrChannel);
			}        
		mManager.setPlayback(mPlaybackTimeString);				// NEED TO BE ON !!!!!!
		mManager.setPlaybackStatus(true);
		// LISTENER
		HuntVideoStreamCallback callback = new HuntVideoStreamCallback() {
			@Override
			public void onHuntVideoImage(final int ch, final int timestamp, final Bitmap bitmap) {
				// The callback stores the timestamp and hands drawing and seek-bar work to
				// mHandler through post.
				mImageTime = timestamp;
		        long lt = timestamp * 1000L;
		        Date dt = new Date(lt);
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		        sdf.setTimeZone(TimeZone.getTimeZone("GMT00:00"));
		        Log.e("Time test", "Date = " + sdf.format(dt));
				mHandler.onLoadComplete();
				 mHandler.post(new Runnable() {
					 @Override
                     public void run() {
						 mScreen.setImage(bitmap);
	                        // post returns false only when the handler cannot take the task; then
	                        // the step runs inline, but only once the frame time has reached
	                        // EventStartTime.
	                        if(!mHandler.post(seekBarRunnable)){
	                        	if(mImageTime >=EventStartTime){
	                        		seekBarRunnable.run();
	                        	}
	                        }
	                        mPlaybackSnapshot =  bitmap;
						 
					 }
				 });

				// Each frame cancels the pending timeout. The timeout is posted once per onResume,
				// so only a stream that sends no frame within 5 seconds reaches it.
				mHandler.removeCallbacks(onTimeout);
			}

			@Override
			public void setChannel(int ch) {
			}

			@Override
			public void showMessage(String msg) {
			}
		};
		mManager.setListener(callback);
		mManager.start();
		mHandler.postDelayed(onTimeout, 5 * 1000L);

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d("scrollerBar Test", "ON PAUSE !!!");
		// Cancels the timeout so it cannot raise its dialog after the screen is paused.
		mHandler.removeCallbacks(onTimeout);
		mManager.configPlayback(Parameters.PlaybackStatus.Stop, null);
		mManager.stop();
		mManager.setAudio(false);
		mManager.resetPlayback();
		processEventTime = 0;
		mImageTimeFirst=0;
		// With EventTimeLength at zero, the next seekBarRunnable pass refills it instead of moving
		// the bar.
		EventTimeLength = 0;
        mDvr_PlayerProgressSeekBar.setProgress(0);
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Zoom is switched off before the bars and full-screen flag change and on again after, so
		// touch handling is set up for the new layout.
		setDigitZoomOff();
		// Landscape hides the bottom bar and action bar and goes full screen;
		// setTapLandscapeControlBar can bring the bars back.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mDvr_BottomLayout.setVisibility(View.GONE);
			actionBar.hide();
			isLandscape = true;
			setDigitZoomOn();
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mDvr_BottomLayout.setVisibility(View.VISIBLE);
			actionBar.show();
			isLandscape = false;
			setDigitZoomOn();
		}
		super.onConfigurationChanged(newConfig);	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}

		// Returns true for every item, not only home.
		return true;
	}
	
	private Runnable seekBarRunnable = new Runnable() { 
		public void run() {
			if(mImageTimeFirst ==0){
				mImageTimeFirst = mImageTime;
			}
			
			// Runs while progress is within 0..EventTimeLength-1 or while the length is still
			// zero; past that range it pauses playback.
			if(((processEventTime<EventTimeLength)&&(processEventTime>=0))||(EventTimeLength==0)){

		        // EventTimeLength is zero after onPause, so the first frame restores it as onCreate
		        // set it: 10 for a push, else the recorded length for type 1.
		        if(EventTimeLength == 0){
		        	if(playBackType ==1){
		        		EventTimeLength = enterFromPush ? 10 : IPCamApplication.getInstance().getRecordLength();

		        	}else if(playBackType ==0){
		        		EventTimeLength =playbackTimeSelect(playbackTime);    	

		        	}
				}else{
					// Moves one step per changed timestamp, whatever the size of the change.
					// Frames at t, t, t+3 give one step forward; an earlier timestamp gives one
					// step back.
					if(mImageTimeFirst != mImageTime){	
						if(mImageTimeFirst<mImageTime){
							mImageTimeFirst = mImageTime;
							processEventTime++;
							 mDvr_PlayerProgressSeekBar.incrementProgressBy(1); 
						}else if (mImageTimeFirst>mImageTime){
							mImageTimeFirst = mImageTime;
							processEventTime--;
							 mDvr_PlayerProgressSeekBar.incrementProgressBy(-1); 
						}					
					}
				}
			}else {
				mManager.configPlayback(Parameters.PlaybackStatus.Pause, null);
				Log.d("Scroll Bar Test", "Scroll Run Done !!!");
	        }		
		}
	};
	

	/**
	 * The icon shows the next action: the play image while paused, the pause image while playing.
	 */
	private View.OnClickListener Dvr_PlayPauseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (PlayerStatus){
				PlayerStatus = false;	
				mManager.configPlayback(Parameters.PlaybackStatus.Pause, null);
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.playback_pressed));
				states.addState(new int[] {},
						getResources().getDrawable(R.drawable.playback_up));
				mDvr_PlayerPlayPauseButton.setImageDrawable(states);
			}else {
				PlayerStatus = true;
				// Resuming passes the rate label view mShowRate to configPlayback.
				mManager.configPlayback(Parameters.PlaybackStatus.Play, mShowRate);
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.pause_playback_pressed));
				states.addState(new int[] {},
						getResources().getDrawable(R.drawable.pause_playback_up));
				mDvr_PlayerPlayPauseButton.setImageDrawable(states);
			}
		}
	};
	
	private View.OnClickListener Dvr_PlayReplayListener = new OnClickListener() {
		@Override
		public void onClick(View v) {	
			// Restarts from mPlaybackTimeString, resets the rate label to "1x", and zeroes both
			// counters and the bar so progress counts from the start again.
			mManager.resetPlayback();
			mManager.setPlayback(mPlaybackTimeString);
			mShowRate.setText("1x");
			processEventTime = 0;		// SEEKBAR
			mImageTimeFirst=0;			// IMAGE
			mDvr_PlayerProgressSeekBar.setProgress(0);
			// If playback was paused, the flag and icon switch back to playing.
			if (!PlayerStatus){
			PlayerStatus = true;
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] {android.R.attr.state_pressed},
						getResources().getDrawable(R.drawable.pause_playback_pressed));
				states.addState(new int[] {},
						getResources().getDrawable(R.drawable.pause_playback_up));
				mDvr_PlayerPlayPauseButton.setImageDrawable(states);
			}	
		}
	};
	
	private View.OnClickListener Dvr_PlayFastListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// configRate gets true for forward and false for rewind, and updates the rate label.
			mManager.configRate(DvrPlaybackView.this, mShowRate, true);
		}
	};
	
	private View.OnClickListener Dvr_PlayReverseListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mManager.configRate(DvrPlaybackView.this, mShowRate, false);
		}
	};
	
	private View.OnClickListener DvrPlaybackSnapshotListener = new OnClickListener()  {
		@Override
		public void onClick(View v) {
			// Passes the last frame drawn, which is null before any frame arrives.
			DvrSnapshotDialog dialog = new DvrSnapshotDialog(DvrPlaybackView.this ,mDvr,mDvrChannel,mPlaybackSnapshot,true);
			dialog.show();
		}
	};
	
	private View.OnClickListener DvrPlaybackAudioListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
				// isPlaybackAudio tracks the toggle; onPause turns the manager's audio off but
				// leaves this flag and the icon unchanged.
				if (isPlaybackAudio) {
					isPlaybackAudio = false;
					mManager.setAudio(false);
					mDvr_PlayerPlayBackAudioButton.setImageResource(R.drawable.audio_mute);
				} else {
					isPlaybackAudio = true;
					mManager.setAudio(true);
					mDvr_PlayerPlayBackAudioButton.setImageResource(R.drawable.audio_out);
				}	
			}
	};

	/**
	 * Shown when no frame arrives within 5 seconds of onResume: it stops the stream and opens a
	 * non-cancelable dialog whose button closes the screen.
	 */
	private Runnable onTimeout = new Runnable() {
		@Override
		public void run() {
			mHandler.onLoadComplete();
			mManager.stop();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(DvrPlaybackView.this);
			builder.setCancelable(false);
			builder.setTitle("Connection timeout");
			builder.setMessage("Please try again");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					DvrPlaybackView.this.finish();
				}
			});
			builder.show();
		}
	};
	

    private OnSeekBarChangeListener DvrPlayBackSeekBarListener = new OnSeekBarChangeListener() {
        String processEventTimeString;
        String processEventTimeFormat_String;
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	// On release the baselines clear so the next frame starts a new comparison. The bar's
        	// position becomes processEventTime, and playback restarts at the time string computed
        	// by the last user move.
        	mImageTimeFirst=0;			// IMAGE
       	 	mImageTime = 0; 
        	processEventTime = seekBar.getProgress();
        	
            mManager.ForSeekBarResetPlayback();
			mManager.setPlayback(processEventTimeString);
        	Log.d("ScrollTEST bar Test", "onStopTrackingTouch " + processEventTime);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          	// Clears both timestamps so the next frame sets a new baseline.
          	mImageTimeFirst=0;			// IMAGE
        	mImageTime = 0; 

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,   boolean fromUser) {
        	// A user drag updates the shown time and keeps the playback string for
        	// onStopTrackingTouch; steps from seekBarRunnable only update the shown time.
        	if (fromUser) {
          		processEventTime = progress;
            	processEventTimeFormat_String = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatText(processEventTime);
                mEventVideoTimeStart.setText(processEventTimeFormat_String);  
                processEventTimeString = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatPlayBack(progress);
                
        	} else {
                String progressString = IPCamApplication.getInstance().getDvrPlaybackTimeStringStart_formatText(progress);
                mEventVideoTimeStart.setText(progressString);     
        	}
        }
   };
   
   @SuppressLint("NewApi")
   public static void setDigitZoomOn() {
	   if(mScreen != null){
		   mScreen.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			   public void onLayoutChange(View v, int left, int top, int right,
					   int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) // mScreen.addOnLayoutChangeListener need API 11
			   {
				   mScreen.setOnTouch();
			   }
		   });
	   }
   }

   public static void setDigitZoomOff() {
	   if(mScreen != null){
		   mScreen.resetOnTouch();
	   }
   }

   /**
    * In landscape it shows or hides the bottom bar and action bar together; in portrait it does
    * nothing.
    */
   public static void setTapLandscapeControlBar() {
	   if (isLandscape) {
		   if (mDvr_BottomLayout.getVisibility() == View.VISIBLE) {
			   actionBar.hide();
			   mDvr_BottomLayout.setVisibility(View.GONE);
		   } else {
			   actionBar.show();
			   mDvr_BottomLayout.setVisibility(View.VISIBLE);
		   }
	   }
   }

   public static Bitmap getPlaybackSnapshot(){
	   return mPlaybackSnapshot;
   }

   /**
    * Maps index 0..8 to 1, 2, 3, 4, 5, 10, 15, 30 or 60 minutes in seconds; any other index,
    * including -1, gives 60. For example, 7 gives 1800.
    */
   private int playbackTimeSelect(int playbackTimeType) {
	int seconds =0;
		switch (playbackTimeType) {
		case 0:
			seconds =1*60;
			break;
		case 1:
			seconds =2*60;
			break;
		case 2:
			seconds =3*60;
			break;
		case 3:
			seconds =4*60;
			break;
		case 4:
			seconds =5*60;
			break;
		case 5:
			seconds =10*60;
			break;
		case 6:
			seconds =15*60;
			break;
		case 7:
			seconds =30*60;
			break;
		case 8:
			seconds =60*60;
			break;
		default:
			seconds =1*60;
			break;
		}
	return seconds;
		
	}

}
