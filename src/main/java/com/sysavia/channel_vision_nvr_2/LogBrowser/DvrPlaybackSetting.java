/*
 * Lets the user pick a playback start date and time, a channel and a playback length, then stores
 * the start and the channel in the application singleton and opens DvrPlaybackView. The start is
 * kept in startTime as epoch seconds and defaults to 24 hours before the screen opened. A date
 * picker followed by a time picker updates mCalendar and startTime. On Play, the zone's raw offset
 * plus any DST saving at that start is added before the value is stored. The channel row is shown
 * only when the intent carries no channel.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DvrPlaybackSetting extends SherlockFragmentActivity implements View.OnClickListener{

    private ImageButton mPlayback;
    private TextView        mStartTime;

    private Spinner mSearchChannel;
    private ArrayAdapter mChannelAdapter;
    /**
     * Labels from the "getChannelNames" extra. When it is absent, the adapter falls back to the
     * R.array.channels resource.
     */
    private String[] mChannelArray;

    private Spinner         mSearchTime;
    private ArrayAdapter mTimeAdapter;

    private LinearLayout mChannelLayout;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private Calendar mCalendar;
    /**
     * A static formatter shared by all instances. onCreate resets its zone to the calendar's zone
     * before any start time is shown.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    static {
        // The default zone is read when the class loads and again by each new screen.
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Epoch seconds as an int, updated by the default in onCreate and by each time pick.
     */
    private int startTime ;
    private int searchCH;
    /**
     * Holds the spinner position, not a length in time units. It is passed on as the
     * "setPlaybackTime" extra.
     */
    private int PlayBackTime;
    /**
     * DST saving in ms at the chosen start, set on each Play click.
     */
    private int dstSaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dvr_playback_search);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.actionbar_back);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        // -1 is the default that marks the extra as absent.
        searchCH = getIntent().getIntExtra("logEventChannel", -1);
        getResources().getStringArray(R.array.log_type);
        mChannelArray = getIntent().getStringArrayExtra("getChannelNames");

        mChannelLayout = (LinearLayout) findViewById(R.id.dvr_playback_search_channel_layout);

        mStartTime          = (TextView) findViewById(R.id.dvr_playback_search_starttime);
        mSearchChannel      = (Spinner) findViewById(R.id.dvr_playback_search_channel);
        mSearchTime         = (Spinner) findViewById(R.id.dvr_playback_time);
        mPlayback       = (ImageButton) findViewById(R.id.dvr_playback_play);

        mStartTime.setOnClickListener(this);
        mPlayback.setOnClickListener(this);

        // With no channel passed in, the spinner row is shown and searchCH starts at 0, matching
        // setSelection(0). Otherwise the row is hidden.
        if (searchCH == -1) {
            mChannelLayout.setVisibility(View.VISIBLE);
            searchCH = 0;
        } else {
            mChannelLayout.setVisibility(View.GONE);
        }

        if (mChannelArray != null) {
            mChannelAdapter = new ArrayAdapter<String>(this,
                    R.layout.interval_spinner_item, mChannelArray);
        } else {
            mChannelAdapter = ArrayAdapter.createFromResource(this, R.array.channels, R.layout.interval_spinner_item);
        }

        mSearchChannel.setAdapter(mChannelAdapter);
        mSearchChannel.setSelection(0);
        mSearchChannel.setOnItemSelectedListener(OnChannelSelected);

        mTimeAdapter        = ArrayAdapter.createFromResource(this, R.array.PlayBackTime, R.layout.interval_spinner_item);
        mSearchTime.setAdapter(mTimeAdapter);
        mSearchTime.setSelection(0);
        mSearchTime.setOnItemSelectedListener(OnPlaybackTimeSelected);

        mCalendar = Calendar.getInstance();
        DATE_FORMAT.setTimeZone(mCalendar.getTimeZone());
        // For example, if now is 1,700,000,000 s, the default start is 1,700,000,000 − 86,400 =
        // 1,699,913,600 s.
        startTime = (int)(mCalendar.getTimeInMillis() / 1000) - 24*60*60;
        // Multiplying by 1000L widens to long before converting to milliseconds.
        mStartTime.setText(DATE_FORMAT.format(startTime*1000L));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Reports every item as handled, not only Home.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dvr_playback_search_starttime:
                NewCalendar();
                break;

            case R.id.dvr_playback_play:
                TimeZone timeZone = TimeZone.getDefault();
                // DST is tested at the chosen start, not at the current time, so a start picked in
                // the other season gets that season's saving.
                dstSaving = timeZone.inDaylightTime(new Date(startTime * 1000L)) ? timeZone.getDSTSavings() : 0;
                // Converts the ms offset to seconds, e.g. UTC+8 without DST gives 28,800,000 ms,
                // so 28,800 s. The saving is added only when daylight time is in effect at the
                // chosen start.
                int timeOffset = (timeZone.getRawOffset() + dstSaving)/1000;
                // For example, a start of 1,699,913,600 in a UTC+8 zone with no DST is stored as
                // 1,699,942,400.
                IPCamApplication.getInstance().setDvrPlaybackTime(startTime + timeOffset);
                IPCamApplication.getInstance().setChannelSelected(searchCH);
                Intent intentToPlayback = new Intent(this, DvrPlaybackView.class);
                intentToPlayback.putExtra("PlayBackType", 0);
                intentToPlayback.putExtra("setPlaybackTime", PlayBackTime);
                startActivity(intentToPlayback);
                break;
        }

    }

    private AdapterView.OnItemSelectedListener OnChannelSelected = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
            searchCH = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg) { }
    };

    private AdapterView.OnItemSelectedListener OnPlaybackTimeSelected = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
            PlayBackTime = pos;
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg) { }
    };

    /**
     * The first step of the pick sequence. It sets only the date fields, then opens the time
     * picker with the calendar's current hour and minute.
     */
    private DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
            mCalendar.set(Calendar.YEAR, year);
            mCalendar.set(Calendar.MONTH, month);
            mCalendar.set(Calendar.DAY_OF_MONTH, day);

            timePickerDialog = TimePickerDialog.newInstance(onTimeSet, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), false);
            timePickerDialog.show(getSupportFragmentManager(), "time picker");
        }
    };

    /**
     * The second step. Seconds are zeroed so startTime falls on a whole minute. Both dialogs are
     * dismissed and nulled, which tells onConfigurationChanged that no pick is in progress.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            mCalendar.set(Calendar.SECOND, 0);
            startTime = (int)(mCalendar.getTimeInMillis()/1000);
            mStartTime.setText(DATE_FORMAT.format(mCalendar.getTimeInMillis()));
            datePickerDialog.dismiss();
            timePickerDialog.dismiss();
            datePickerDialog = null;
            timePickerDialog = null;
        }
    };

    /**
     * Builds a fresh calendar each time, so the picker opens on the current date rather than on
     * the previous pick. setYearRange limits which years can be chosen.
     */
    private void NewCalendar() {
        mCalendar           = Calendar.getInstance();
        datePickerDialog    = DatePickerDialog.newInstance(onDateSet, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.show(getSupportFragmentManager(), "datepicker");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A non-null date dialog means a pick is in progress. Both dialogs are closed and only the
        // date picker is reopened on mCalendar's date, so the user restarts from the date step.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            if (timePickerDialog != null) {
                timePickerDialog.dismiss();
            }
            datePickerDialog = DatePickerDialog.newInstance(onDateSet, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setYearRange(1985, 2028);
            datePickerDialog.show(getSupportFragmentManager(),"datepicker");
        }
    }

}
