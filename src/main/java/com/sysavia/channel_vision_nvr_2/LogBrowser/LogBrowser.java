/*
 * Browses a camera's stored playback in three levels kept in mLevel: a list of recording dates,
 * the entries for one date, and a display of one entry. onResume, the back key and the home button
 * load each level with AsyncTasks. These query the IPCamController in the background and refill
 * the shared LogAdapter on the main thread, and clicks in the list move one level down. A JPG
 * entry shows one image and an AVI or MP4 entry opens PushVideoActivity. Any other entry plays as
 * a frame sequence in PlayLogImageThread, which posts each frame back through mHandler. The flags
 * isRun, isPause and isManualStatus steer that thread, and touch messages from the schedule view
 * pause, resume or step it.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.ffmpeg.FfmpegImageViewPlayer;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.LiveView.NodePlayBack_ScheduleView;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.PushVideo.PushVideoActivity;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.setting.SettingView;

import java.util.ArrayList;

public class LogBrowser extends SherlockFragmentActivity {

    /**
     * Static, so shared by all playback threads. The frame loop in PlayLogImageThread.run
     * continues only while this is true, so clearing it stops playback after the frame being
     * fetched. It is cleared on pause, in onPause and when the log list reloads.
     */
    private static boolean isRun = false;
    /**
     * True while a sequence is paused by a touch. Only then do the left and right touch messages
     * step one frame, and the next click resumes.
     */
    private static boolean isPause = false;

    /**
     * The level on screen. The back key, the home button and onResume all switch on it, and it is
     * set right after the task for the new level is started.
     */
    private LogDisplayMode mLevel;

    private IPCamController mIPCam;
    private Integer mIPCamSn;
    private FfmpegImageViewPlayer mPlayer;

    /**
     * Filled by background tasks and read by the click listeners, which map list positions to
     * entries counting from the end.
     */
    private ArrayList<String> mDateList;
    private ArrayList<String> mLogList;

    /**
     * mDateSelected is set by a date click and read by the log-list task, by the caption parsing
     * and by playback threads.
     */
    private String mDateSelected;
    private String mLogSelected;

    private String date;
    private String month;
    private String year;

    private TextView mLogCaptionTextView;
    private ListView mLogListView;
    private LinearLayout mLogInfoArea;
    private NodePlayBack_ScheduleView mLogImageView;
    private SeekBar mLogImageSeekBar;

    private LogAdapter mLogAdapter;
    private ProgressDialog mProgressDialog = null;

    private Context mContext;
    /**
     * The path of the last sequence whose frame loop ended. The start and step methods run a new
     * thread on this same sequence.
     */
    private String playAgainPath;
    /**
     * Holds JPG or SCHEDULE and is set when an entry is picked. Touch messages act only in
     * SCHEDULE mode.
     */
    private String playbackMod;
    private int playAgainTime;

    private IPCamHandler touchHandler;

    /**
     * Message codes acted on by TouchHandler, which is given to the schedule view in onCreate.
     */
    public static final int MSG_SCHEDULE_CLICK = 32769;
    public static final int MSG_SCHEDULE_LEFT = 32770;
    public static final int MSG_SCHEDULE_RIGHT = 32771;

    /**
     * Read in onCreate from the SETTING preferences, defaulting to SettingView.duration_schedule.
     * It is passed to getPlayBackImage for each frame of continuous play, while single frames pass
     * -1L.
     */
    private long duration;

    private SharedPreferences settings;

    /**
     * When true, PlayLogImageThread.run fetches only the frame at its start index instead of
     * looping. The step methods set it, and the start method and the one-argument thread
     * constructor clear it.
     */
    private boolean isManualStatus = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_browser);

        settings = getSharedPreferences("SETTING", MODE_PRIVATE);
        duration = settings.getLong("INTERVAL_SCHEDULE", SettingView.duration_schedule);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setTitle(R.string.actionbar_back);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // The selected camera's serial number is the key into the application's camera pool.
        mIPCamSn = IPCamApplication.getInstance().getIPCamSelected();

        mIPCam = IPCamApplication.getInstance().getIPCamPool().getIPCam(mIPCamSn);

        mLogCaptionTextView = (TextView) findViewById(R.id.log_browser_caption);
        mLogListView = (ListView) findViewById(R.id.log_dialog_list);
        mLogInfoArea = (LinearLayout) findViewById(R.id.log_browser_info);
        mLogImageView = (NodePlayBack_ScheduleView) findViewById(R.id.log_browser_image);
        mLogImageSeekBar = (SeekBar) findViewById(R.id.log_browser_seek);
        mLogAdapter = new LogAdapter();
        mLogListView.setAdapter(mLogAdapter);

        // The activity opens at the date list, which onResume then loads.
        mLevel = LogDisplayMode.Date;

        touchHandler = new TouchHandler(this);
        mLogImageView.setTouchhandler(touchHandler);

    }

    @Override
    protected void onResume() {
        // Reloads the current level each time the activity comes to the front. At Display nothing
        // is reloaded, and playback stays stopped because onPause cleared isRun.
        switch (mLevel) {
        case Date:
            new LoadDateListAsync().execute();
            break;
        case Log:
            new LoadLogListAsyncForDate().execute(mDateSelected);
            break;
        default:
            break;
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clearing isRun ends any running frame loop.
        isRun = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            // Home goes up one level, the same way the back key does in onKeyDown.
            switch (mLevel) {
            case Date:
                finish();
                return true;
            case Log:
                new LoadDateListAsync().execute();
                mLevel = LogDisplayMode.Date;
                return true;
            // Leaving the display resets the seek bar. The log-list task also clears isRun, which
            // stops a running sequence.
            case Display:
                mLogImageView.setOnClickListener(null);
                mLogImageSeekBar.setVisibility(View.GONE);
                mLogImageSeekBar.setEnabled(false);
                mLogImageSeekBar.setOnSeekBarChangeListener(null);
                new LoadLogListAsyncForDate().execute(mDateSelected);
                mLevel = LogDisplayMode.Log;
                return true;
            default:
                return true;
            }
        }
        return true;
    }

    /**
     * Created with the activity on the main thread, so runnables that playback threads post here
     * update the views on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Works as a toggle. The first call marks the sequence paused and clears isRun so the loop
     * stops, and a call while paused resumes through startMotionJpegPlayer.
     */
    public void pauseMotionJpegPlayer() {
        if (!isPause) {
            isPause = true;
            isRun = false;
        } else {
            startMotionJpegPlayer();
        }
    }

    /**
     * Resumes the sequence in playAgainPath from the index held by the seek bar, which
     * postLogImage keeps at the frame last shown. The seek bar stores that index even while it is
     * hidden.
     */
    public void startMotionJpegPlayer() {
        isPause = false;
        isManualStatus = false;
        // Only one loading dialog exists at a time; postLogImage dismisses it and clears the
        // field.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(LogBrowser.this, "", "Loading");
        }
        new PlayLogImageThread(playAgainPath, mLogImageSeekBar.getProgress()).start();
    }

    public void backMotionJpegPlayer() {
        isManualStatus = true;
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(LogBrowser.this, "", "Loading");
        }
        // Steps one frame back from the frame shown, staying on the first frame. isManualStatus
        // makes the thread load just that single frame.
        new PlayLogImageThread(playAgainPath, Math.max(mLogImageSeekBar.getProgress() - 1, 0)).start();
    }

    public void forwardMotionJpegPlayer() {
        isManualStatus = true;
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(LogBrowser.this, "", "Loading");
        }
        // Steps one frame forward from the frame shown, staying on the last frame (the seek bar's
        // max). isManualStatus makes the thread load just that single frame.
        new PlayLogImageThread(playAgainPath, Math.min(mLogImageSeekBar.getProgress() + 1, mLogImageSeekBar.getMax())).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys other than back go to the superclass, and back is always consumed.
        boolean res = true;
        // Back goes up one level: from Display to the entry list, from Log to the date list, and
        // from Date out of the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            switch (mLevel) {
            case Date:
                finish();
                break;
            case Log:
                new LoadDateListAsync().execute();
                mLevel = LogDisplayMode.Date;
                break;
            case Display:
                mLogImageView.setOnClickListener(null);
                mLogImageSeekBar.setVisibility(View.GONE);
                mLogImageSeekBar.setEnabled(false);
                mLogImageSeekBar.setOnSeekBarChangeListener(null);
                new LoadLogListAsyncForDate().execute(mDateSelected);
                mLevel = LogDisplayMode.Log;
                break;
            default:
                break;
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Loads the list of dates that have recordings and shows it in the adapter's date mode.
     */
    private class LoadDateListAsync extends AsyncTask<Void, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            mLogListView.setVisibility(View.VISIBLE);
            mLogInfoArea.setVisibility(View.INVISIBLE);
            mLogAdapter.setDateMode();
            mLogAdapter.notifyDataSetChanged();
            mLogCaptionTextView.setText(mIPCam.getSite().getName());
            mLogCaptionTextView.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... param) {
            // getPlayBack is called with null for the date list and with a date string for that
            // day's entries, as in LoadLogListAsyncForDate.
            mDateList = mIPCam.getPlayBack(null);
            return mDateList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> date) {
            // A null result means there is no data. The warning's OK button acts as the back key,
            // and mLevel is Date by then, so the activity finishes.
            if (date != null) {
                mLogAdapter.setList(mDateList);
                mLogAdapter.notifyDataSetChanged();
                mLogListView.setOnItemClickListener(onItemClickBrowseLogItem);
            } else {
                AlertDialog.Builder adb = new AlertDialog.Builder(LogBrowser.this);
                adb.setTitle(R.string.title_warning);
                adb.setMessage(R.string.warning_mesg_SDCARD_NO_DATA);
                adb.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onKeyDown(KeyEvent.KEYCODE_BACK, null);
                    }
                });
                adb.create().show();
            }
            super.onPostExecute(date);
        }

    }

    /**
     * Loads the entries for the date in mDateSelected. Callers set mDateSelected before executing
     * and also pass it as the parameter.
     */
    private class LoadLogListAsyncForDate extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            // Stops any running frame sequence when returning to the list.
            isRun = false;
            mLogListView.setVisibility(View.VISIBLE);
            mLogInfoArea.setVisibility(View.INVISIBLE);
            mLogAdapter.setListMode();
            mLogAdapter.notifyDataSetChanged();
            // mDateSelected must have at least eight characters. The first four become the year,
            // the next two the month and the next two the day, and these are joined with hyphens
            // in the caption and reused in PlayLogImageThread captions.
            year = mDateSelected.substring(0, 4);
            month = mDateSelected.substring(4, 6);
            date = mDateSelected.substring(6, 8);
            mLogCaptionTextView.setText(year + "-" + month + "-" + date);
            mLogCaptionTextView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            String date = params[0];
            mLogList = mIPCam.getPlayBack(date);
            return mLogList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> log) {
            // No entries (or an error) give an empty list, not the loading row.
            mLogAdapter.setList(mLogList != null ? mLogList : new ArrayList<String>());
            mLogAdapter.notifyDataSetChanged();
            mLogListView.setOnItemClickListener(onItemClickShowLogImage);
            super.onPostExecute(log);
        }

    }

    private AdapterView.OnItemClickListener onItemClickBrowseLogItem = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count from the end of mDateList: with five dates, position 0 picks index 4
            // and position 4 picks index 0.
            mDateSelected = mDateList.get(mDateList.size() - 1 - position);
            new LoadLogListAsyncForDate().execute(mDateSelected);
            mLevel = LogDisplayMode.Log;
        }

    };

    /**
     * Fetches one image by path and shows it. It passes -1L as the duration, as for any single
     * frame.
     */
    private class LoadLogImageAsync extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            mLogListView.setVisibility(View.INVISIBLE);
            mLogInfoArea.setVisibility(View.VISIBLE);
            mLogCaptionTextView.setText(mIPCam.getSite().getName() + " / " + mDateSelected + " / " + mLogSelected);
            mLogCaptionTextView.setVisibility(View.GONE);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            return mIPCam.getPlayBackImage(path, -1L);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mLogImageView.setImage(bitmap);
            super.onPostExecute(bitmap);
        }

    }

    private AdapterView.OnItemClickListener onItemClickShowLogImage = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Entries are indexed from the end, the same as dates.
            mLogSelected = mLogList.get(mLogList.size() - 1 - position);
            LogUtil.v(mLogSelected);

            // ext is the text after the last dot, or the whole string if there is no dot, since
            // lastIndexOf then returns -1 and the substring starts at 0.
            String ext = mLogSelected.substring(mLogSelected.lastIndexOf('.') + 1, mLogSelected.length());

            // Entries without a short file extension carry their type inside the file name
            if (ext.length() > 3) {
                String item = ext.substring(ext.lastIndexOf('/') + 1, ext.length());
                if (item != null && item.length() >= 8) {
                    // Takes six characters from index 2 of the last path segment: a segment such
                    // as 12oclock30 gives oclock.
                    ext = item.substring(2, 8);
                }
            }

            LogUtil.v(ext);

            if (ext.equalsIgnoreCase("jpg")) {
                playbackMod = "JPG";
                new LoadLogImageAsync().execute(mLogSelected);
                mLevel = LogDisplayMode.Display;
            } else if (ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mp4")) {
                // For video, the controller turns the entry into a URI. The first six characters
                // of the last path segment are read as hour, minute and second for the viewer's
                // time label, so that segment needs at least six characters. mLevel stays at Log
                // because the video plays in another activity.
                final String uri = mIPCam.getAvi(mLogSelected);
                LogUtil.e(uri);
                final String time = mLogSelected.substring(mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
                final String hour = time.substring(0, 2);
                final String min = time.substring(2, 4);
                final String sec = time.substring(4, 6);

                Intent intentToAviViewer = new Intent(LogBrowser.this, PushVideoActivity.class);
                intentToAviViewer.putExtra("uri", uri);
                intentToAviViewer.putExtra("nodeName", mIPCam.getSite().getName());
                intentToAviViewer.putExtra("videoTime", mDateSelected + " " + hour + ":" + min + ":" + sec);
                startActivity(intentToAviViewer);

            } else if (ext.equalsIgnoreCase("oclock")) {
                playbackMod = "SCHEDULE";
                final String mJpegPath = mLogSelected.substring(mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
                LogUtil.v("Motion JPEG " + mJpegPath);
                new PlayLogImageThread(mJpegPath).start();
                mLevel = LogDisplayMode.Display;
            } else {
                playbackMod = "SCHEDULE";
                final String mJpegPath = mLogSelected.substring(mLogSelected.lastIndexOf('/') + 1, mLogSelected.length());
                LogUtil.v("Motion JPEG " + mJpegPath);
                new PlayLogImageThread(mJpegPath).start();
                mLevel = LogDisplayMode.Display;

            }

        }
    };

    private enum LogDisplayMode {
        Date,
        Log,
        Display;
    }

    /**
     * Plays a sequence of frames. run fetches the list of frame paths for mDateSelected and mPath,
     * then either loops through the frames from imageSn or, in manual mode, loads only the frame
     * at imageSn. Each frame reaches the main thread when setupSeekBar and postLogImage are posted
     * to mHandler.
     */
    private class PlayLogImageThread extends Thread {

        private Bitmap logImage;
        private ArrayList<String> logImageList;
        private String mPath;
        private int imageSn;
        /** The index of logImage, which postLogImage shows; imageSn may already be the next one. */
        private int shownSn;

        /**
         * Runs on the main thread through mHandler. It dismisses the loading dialog and shows the
         * frame whose index is in shownSn.
         */
        private Runnable postLogImage = new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                mLogImageView.setImage(logImage);
                mLogImageSeekBar.setProgress(shownSn);
            }

        };

        /**
         * Sets the seek bar range to the frame indices: with 10 frames the max is 9.
         */
        private Runnable setupSeekBar = new Runnable() {

            @Override
            public void run() {
                mLogImageSeekBar.setMax(logImageList.size() - 1);
            }

        };
        private Runnable enableClicks = new Runnable() {

            @Override
            public void run() {
                mLogImageSeekBar.setEnabled(true);
                mLogImageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mLogImageView.setOnClickListener(null);
                        new LoadLogImageAsync().execute(logImageList.get(seekBar.getProgress()));
                        mLogImageView.setOnClickListener(restartMotionJpegPlayer);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                });
            }

        };

        private View.OnClickListener restartMotionJpegPlayer = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                new PlayLogImageThread(mPath, mLogImageSeekBar.getProgress()).start();
            }
        };

        public PlayLogImageThread(String path) {
            // The constructor runs on the calling thread, so it sets up the views before start().
            // isRun is set here so the loop in run() can begin; a newly picked sequence plays
            // from its start, not paused or stepping.
            isRun = true;
            isPause = false;
            isManualStatus = false;

            mPath = path;
            imageSn = 0;
            mLogCaptionTextView.setText(year + "-" + month + "-" + date + " Schedule Snapshot : " + path);
            mLogCaptionTextView.setVisibility(View.VISIBLE);
            mLogListView.setVisibility(View.INVISIBLE);
            mLogInfoArea.setVisibility(View.VISIBLE);
            mLogImageSeekBar.setVisibility(View.GONE);
            mLogImageSeekBar.setEnabled(false);
        }

        /**
         * Used to resume or step at a given index. Unlike the one-argument constructor, it leaves
         * isPause and isManualStatus as the caller set them.
         */
        public PlayLogImageThread(String path, int sn) {
            isRun = true;

            mPath = path;
            imageSn = sn;
            mLogCaptionTextView.setText(year + "-" + month + "-" + date + " Schedule Snapshot : " + path);
            mLogCaptionTextView.setVisibility(View.VISIBLE);
            mLogListView.setVisibility(View.INVISIBLE);
            mLogInfoArea.setVisibility(View.VISIBLE);
            mLogImageSeekBar.setVisibility(View.GONE);
            mLogImageSeekBar.setEnabled(false);
        }

        @Override
        public void run() {
            shownSn = imageSn;
            logImageList = mIPCam.getPlayBackMotionImage(mDateSelected, mPath);
            if (logImageList == null) {
                // The camera answered with its format error (or not at all): no frame to show,
                // and the loading dialog goes.
                mHandler.post(postLogImage);
                return;
            }
            if (!isManualStatus) {
                // The loop stops when isRun is cleared or the index passes the last frame. With 10
                // frames and a start at 3, it shows frames 3 to 9 and leaves imageSn at 10.
                while (isRun && imageSn < logImageList.size() && imageSn >= 0) {
                    logImage = mIPCam.getPlayBackImage(logImageList.get(imageSn), duration);
                    shownSn = imageSn;
                    LogUtil.v(logImageList.get(imageSn));
                    mHandler.post(setupSeekBar);
                    mHandler.post(postLogImage);
                    imageSn++;
                }
                // Keeps the path and the index after the last shown frame so a later start can
                // play the same sequence again.
                playAgainPath = mPath;
                playAgainTime = imageSn;
            } else {
                // The step methods clamp the index to between 0 and the seek bar max before
                // starting this thread.
                logImage = mIPCam.getPlayBackImage(logImageList.get(imageSn), -1L);
                LogUtil.v(logImageList.get(imageSn));
                mHandler.post(setupSeekBar);
                mHandler.post(postLogImage);
            }
            super.run();
        }
    }

    /**
     * Turns touch messages from the schedule view into playback control, and every action needs
     * playbackMod to be SCHEDULE.
     */
    private class TouchHandler extends IPCamHandler {

        public TouchHandler(Context context) {
            super(context);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SCHEDULE_CLICK:
                Log.d("Test-Touch", " touch pause pause ~");
                // A click pauses a playing sequence or resumes a paused one.
                if (playbackMod.equals("SCHEDULE")) {
                    pauseMotionJpegPlayer();
                }
                break;
            // A left message steps forward and a right message steps back, and each acts only
            // while paused.
            case MSG_SCHEDULE_LEFT:
                Log.d("Test-Touch", " touch forward forward ~");
                if (playbackMod.equals("SCHEDULE")) {
                    if (isPause) {
                        forwardMotionJpegPlayer();
                    }
                }
                break;
            case MSG_SCHEDULE_RIGHT:
                Log.d("Test-Touch", " touch back back ~");
                if (playbackMod.equals("SCHEDULE")) {
                    if (isPause) {
                        backMotionJpegPlayer();
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }

    }

}
