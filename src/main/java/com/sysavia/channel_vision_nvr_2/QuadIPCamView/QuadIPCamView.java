/*
 * Shows the configured cameras, or a video server, as pages of video tiles in a ViewPager, with 4,
 * 9 or 16 tiles a page. onCreate reads the split and node count from the application and works out
 * the page count and starting page. It then applies the current orientation and decides whether
 * the slide-show menu item may appear. The page listener, the lifecycle methods and the slide
 * runnable all use mCurrentPage to fetch the page fragment whose video is stopped, started or
 * restyled. Normal, edit and slide states change the button bar, options menu and action bar, and
 * goNormalState leaves both edit and slide state.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.HuntAutoDiscovery.HuntAutoDiscovery;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.ListIPCamView.ListIPCamView;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.PushVideo.PushListActivity;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.iProSecuMainMenu;
import com.sysavia.channel_vision_nvr_2.setting.SettingView;

/**
 * Subclasses change what is paged by overriding getSplitMode, getNodeCount and setSplitMode;
 * everything else here works only through those three methods.
 */
public class QuadIPCamView extends
		SherlockFragmentActivity implements View.OnClickListener {

	public static final int ID_QUAD_VIEW = 0x1201;

	public static final int ID_NODE_EDIT = 0x1301;

	public static final int ID_BUTTON_LIST = 0x1101;
	public static final int ID_BUTTON_MATRIX = 0x1103;

	public static final String VIEWTYPE = "VIEWTYPE";

	/**
	 * Static, so the last chosen view type is shared by every instance and preselects the dialog's
	 * choice the next time it opens.
	 */
	private static allViewType viewType = allViewType.QUAD;

	/**
	 * Tiles per page, taken from getSplitMode in onCreate and refreshViewPager; every page and
	 * selection division here divides by it.
	 */
	protected static int IPCAM_PER_PAGE;

	private LinearLayout mAddIPCamButton;
	private LinearLayout mSortIPCamButton;
	private LinearLayout mSearchIPCamButton;
	private LinearLayout mListIPCamButton;
	private LinearLayout mEventButton;

	private LinearLayout mButtonBar;

	private ViewPager mViewPager;
	private QuadIPCamPagerAdapter mPagerAdapter;

	/**
	 * Zero-based index of the shown page, derived from the application's selected node index
	 * divided by IPCAM_PER_PAGE.
	 */
	private int mCurrentPage;
	private int mTotalPage;

	private Context mContext;
	
	/**
	 * Static and set from the "isVideoServer" extra; only the value 1 forces a single page, and
	 * the default -1 for a missing extra keeps paging by node count.
	 */
	public static int DeviceIsVideoServer;		//	check device is videoserver
	public int VideoServerNum;
	
	// main for drawing 4-in-1 IP camera view
	// xml => quad_view

	private static final String TAG = "QuadIPCamView";

	private IPCamApplication mIPCamApplication;
	private IPCamPool mIPCamPool;
	private QuadIPCamPageFragment mFragment;

	/**
	 * Edit state: the page shows its edit buttons, the button bar is hidden and the options menu
	 * is empty.
	 */
	private boolean mEditState = false;
	/**
	 * Slide state: slideShow is scheduled every duration milliseconds and the button bar stays
	 * hidden even in portrait.
	 */
	private boolean mSlideState = false;
	/**
	 * Set by autoOpenSlide when there are more nodes than fit on one page; onPrepareOptionsMenu
	 * shows the slide item only when this is true.
	 */
	private boolean mCanSlideState = false;

	private SharedPreferences settings;
	/**
	 * Slide-show delay in milliseconds, read from the "INTERVAL" preference with
	 * SettingView.duration as the default.
	 */
	private long duration;

	private boolean isLandscape = false;

	/**
	 * The default handler from before this class was first used, so each instance hands crashes on
	 * to it rather than to the handler of an earlier instance.
	 */
	private static final Thread.UncaughtExceptionHandler sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public QuadIPCamView() {
		// Sets the process-wide default handler for every thread. On a crash it logs and broadcasts
		// "finish", then hands the crash to the earlier default handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				Log.e(TAG, "The APP was crash.", e);
				IPCamApplication.getInstance().getApplicationContext().sendBroadcast(new Intent("finish"));
				if (sDefaultHandler != null)
					sDefaultHandler.uncaughtException(t, e);
			}
		});
	}
	

	/**
	 * Handles a choice in the view-type dialog, stores the split for the chosen layout, closes the
	 * dialog and rebuilds the pager.
	 */
	DialogInterface.OnClickListener viewTypeSelected = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int item) {
			// The chosen item index is taken as the enum ordinal, so index 0 means LIST, 1 QUAD, 2
			// NINE and 3 SIXTEEN.
			viewType = allViewType.values()[item];
			switch(viewType){
			case LIST:
				Intent intentToList = new Intent(QuadIPCamView.this, ListIPCamView.class);
				QuadIPCamView.this.startActivity(intentToList);
				break;
			case QUAD:
				// The split is written before refreshViewPager runs below, because
				// refreshViewPager rereads it to recount the pages.
				setSplitMode(4);
				viewType = allViewType.QUAD;
				break;
			case NINE:
				setSplitMode(9);
				viewType = allViewType.NINE;
				break;
			case SIXTEEN:
				setSplitMode(16);
				viewType = allViewType.SIXTEEN;
				break;

			default:
					break;
			}
			
			dialog.dismiss();
			// Runs for LIST as well, after the list activity has been started.
			QuadIPCamView.this.refreshViewPager();
		}
		
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same "SETTING" preferences file holds the slide interval.
		settings = this.getSharedPreferences("SETTING", MODE_PRIVATE);
		duration = settings.getLong("INTERVAL", SettingView.duration);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final int DISPLAY_OPTIONS_AND_TITLE = 0 
			| ActionBar.DISPLAY_SHOW_CUSTOM 
			| ActionBar.DISPLAY_HOME_AS_UP 
			| ActionBar.DISPLAY_SHOW_HOME;
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(DISPLAY_OPTIONS_AND_TITLE);

		// centered custom title view in the action bar
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customActionBarView = inflater.inflate(
				R.layout.action_bar_title, null);

		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		mParams.gravity = Gravity.CENTER;
		customActionBarView.setLayoutParams(mParams);
		
		TextView actionBarTitle = (TextView)customActionBarView.findViewById(R.id.actionbar_title);
		actionBarTitle.setText(IPCamApplication.getInstance().inIPCamMode() ? R.string.title_activity_ipcam : R.string.title_activity_dvr);
		
		actionBar.setCustomView(customActionBarView);
		
		Log.e(TAG, "onCreate");

		Intent intent = getIntent();
		// A missing VIEWTYPE extra gives 1, which is the ordinal of QUAD.
		viewType = allViewType.values()[intent.getIntExtra(VIEWTYPE, 1)];
		DeviceIsVideoServer = getIntent().getIntExtra("isVideoServer", -1);

		setContentView(R.layout.quad_view);

		PagerTabStrip tabStrip = (PagerTabStrip) this
				.findViewById(R.id.pager_tab_strip);
		
		tabStrip.setTabIndicatorColorResource(R.color.white);
		
		mViewPager = (ViewPager) findViewById(R.id.quad_viewpager_fragment);

		mSortIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_sort_ipcam_button);
		mAddIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_add_ipcam_button);
		mSearchIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_search_ipcam_button);
		mListIPCamButton = (LinearLayout) findViewById(R.id.quad_ipcam_go_list_view_button);
		mEventButton = (LinearLayout) findViewById(R.id.quad_ipcam_event_log);

		mButtonBar = (LinearLayout) findViewById(R.id.quad_tab_button);

		mIPCamApplication = IPCamApplication.getInstance();
		mIPCamPool = mIPCamApplication.getIPCamPool();

		// Must be set before the page arithmetic below, which divides by it.
		IPCAM_PER_PAGE = getSplitMode();

		mContext = QuadIPCamView.this;

		// A video server always gets one page, with the management buttons hidden so that only
		// viewing remains.
		if (DeviceIsVideoServer == 1) {
			mTotalPage = 1;
			mCurrentPage = 1;

			mSearchIPCamButton.setVisibility(View.INVISIBLE);
			mSortIPCamButton.setVisibility(View.INVISIBLE);
			mAddIPCamButton.setVisibility(View.INVISIBLE);
			mListIPCamButton.setVisibility(View.INVISIBLE);
			mEventButton.setVisibility(View.INVISIBLE);
		}
		else {
			// Rounds up, so a partly filled last page still counts: 10 nodes at 4 a page give
			// ceil(2.5) = 3 pages.
			mTotalPage = (int) Math.ceil(((float) getNodeCount())
					/ IPCAM_PER_PAGE);
			// Integer division picks the page that holds the selected node: selection 5 at 4 a
			// page is page 1.
			mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
		}

		mPagerAdapter = new QuadIPCamPagerAdapter(getSupportFragmentManager(),
				mTotalPage);

		mViewPager.setAdapter(mPagerAdapter);
		// A video server sets mCurrentPage to 1 while there is only one page, so this request goes
		// past the last page index, 0.
		mViewPager.setCurrentItem(mCurrentPage);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				// mCurrentPage still holds the old page here, so the video stopped here is the one
				// being left.
				mFragment = (QuadIPCamPageFragment) mPagerAdapter
						.getItem(mCurrentPage);
				mFragment.stopVideo();
				// Moves the selection to the first tile of the new page: position 2 at 4 a page
				// selects node 8, and mCurrentPage becomes 8 / 4 = 2.
				mIPCamApplication.setIPCamSelected(position * IPCAM_PER_PAGE);
				mCurrentPage = mIPCamApplication.getIPCamSelected()
						/ IPCAM_PER_PAGE;

				mFragment = (QuadIPCamPageFragment) mPagerAdapter
						.getItem(mCurrentPage);
				mFragment.startVideo();

				// Edit state takes precedence over orientation styling for the newly shown page.
				if (mEditState) {
					mFragment.setEditBtnVisible();
				} else if (isLandscape) {
					mFragment.setLandscape();
				} else {
					mFragment.setPortrait();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		mSortIPCamButton.setOnClickListener(this);
		mAddIPCamButton.setOnClickListener(this);
		mSearchIPCamButton.setOnClickListener(this);
		mListIPCamButton.setOnClickListener(this);
		mEventButton.setOnClickListener(this);

		// Applies the starting orientation's layout; it must come after the adapter is set,
		// because onConfigurationChanged fetches the current page fragment from it.
		onConfigurationChanged(this.getResources().getConfiguration());
		// Decides whether the slide item may show, now that the node count and split are known.
		autoOpenSlide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputes the page from the selection, which other screens may have changed while this
		// one was hidden.
		mCurrentPage = mIPCamApplication.getIPCamSelected() / IPCAM_PER_PAGE;
		
		// If nodes were added or removed elsewhere, the page count no longer matches mTotalPage
		// and the pager is rebuilt before the page is shown.
		int pageNow = (int) Math.ceil(((float) getNodeCount())/ IPCAM_PER_PAGE);
		if(mTotalPage != pageNow){
			refreshViewPager();
		}		
		mViewPager.setCurrentItem(mCurrentPage);
		
		// Starts video for the page about to be shown; onPause stops that same page.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.startVideo();
		
		// Resumes a slide show that onPause had paused, waiting one full interval before the first
		// advance.
		if(mSlideState){
			slideHandler.postDelayed(slideShow, duration);
		}
		Log.e(TAG, "onResume");
	}

	@Override
	protected void onPause() {		
		// Cancels the pending advance so the pager does not move while the activity is paused.
		if(mSlideState){
			slideHandler.removeCallbacks(slideShow);			
		}
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.stopVideo();
		
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		ActionBar actionBar = getSupportActionBar();
		// Sets the action bar to a translucent black background in both orientations.
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#40000000"));
		actionBar.setBackgroundDrawable(colorDrawable);
	
		// Fetches the fragment for the current page, which this method tells about the
		// orientation.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape leaves edit state first, because edit buttons are not shown in the
			// full-screen layout.
			if (mEditState) {
				goNormalState();
			}
			
			isLandscape = true;		
			mFragment.setScreen(isLandscape);
	
			// Landscape goes full screen and hides the button bar, leaving only the tiles and the
			// action bar.
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			actionBar.show();

			mButtonBar.setVisibility(View.GONE);

		} else {			
			isLandscape = false;		
			mFragment.setScreen(isLandscape);
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			actionBar.show();
			// In portrait the button bar returns only outside slide state; it stays INVISIBLE and
			// keeps its space rather than collapsing.
			if (mSlideState) {
				mButtonBar.setVisibility(View.INVISIBLE);
			} else {
				mButtonBar.setVisibility(View.VISIBLE);
			}
		}		
		Log.e(TAG, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quad_ipcam_go_list_view_button:
			AlertDialog.Builder viewTypeBuilder = new AlertDialog.Builder(
					QuadIPCamView.this);
			// The current viewType ordinal preselects the matching dialog item, so the dialog
			// opens on the layout in use.
			viewTypeBuilder.setSingleChoiceItems(R.array.viewtype, viewType.ordinal(),
					viewTypeSelected);
			viewTypeBuilder.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			viewTypeBuilder.create().show();
			break;
		case R.id.quad_ipcam_add_ipcam_button:
			// A selection of -1 tells the node editor to create a new node rather than edit one.
			mIPCamApplication.setIPCamSelected(-1);
			Intent intentAddIPCam = new Intent(QuadIPCamView.this,ListNodeEditView.class);
			QuadIPCamView.this.startActivity(intentAddIPCam);
			break;
		case R.id.quad_ipcam_search_ipcam_button:
			Intent intentToAutoDiscovery = new Intent(QuadIPCamView.this,HuntAutoDiscovery.class);
			// Sends true under "IPCAM_OR_DVR" to the discovery screen.
			intentToAutoDiscovery.putExtra("IPCAM_OR_DVR", true);
			startActivity(intentToAutoDiscovery);
			break;

		case R.id.quad_ipcam_event_log:
			Intent intentToEventLog = new Intent(QuadIPCamView.this,PushListActivity.class);
			if(mIPCamApplication.inIPCamMode()){
				intentToEventLog.putExtra("EXTRA_TARGET_DEVICE",Parameters.DeviceType.IPCam);
			}else{
				intentToEventLog.putExtra("EXTRA_TARGET_DEVICE",Parameters.DeviceType.NVR);
			}
			// Marks that the event list was opened from this screen rather than from a push.
			intentToEventLog.putExtra("FROM_PUSH",false);
			startActivity(intentToEventLog);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt on every invalidate. Its items appear only in normal state, the slide
		// item only when sliding is allowed.
		menu.clear();

		if (!mEditState && !mSlideState) {
			getSupportMenuInflater().inflate(R.menu.button_quad_slide, menu);
			menu.findItem(R.id.menu_slide).setVisible(mCanSlideState);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			// In normal state home goes back and opens the list view; in edit or slide state it
			// only returns to normal state, so the home button acts as the Done or Stop button.
			if (!mEditState && !mSlideState) {
				iProSecuMainMenu.goBack(this);
				Intent it = new Intent(QuadIPCamView.this, ListIPCamView.class);
				QuadIPCamView.this.startActivity(it);
			} else {
				goNormalState();
			}
			break;
		case R.id.menu_edit:
			if (!mEditState) {
				goEditState();
			}
			break;
		case R.id.menu_slide:
			startSlideShow();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Runs slideShow on the thread that created the activity, and goNormalState and onPause remove
	 * pending runs from it.
	 */
	private Handler slideHandler = new Handler();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back in edit or slide state leaves that state instead of leaving the screen.
			if (!mEditState && !mSlideState) {
				iProSecuMainMenu.goBack(this);
			} else {
				goNormalState();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// advances to the next page, wrapping to the first, and reschedules itself
	private Runnable slideShow = new Runnable() {
		@Override
		public void run() {
			// Advances one page and wraps to the first: with 3 pages, page 2 goes to page 0. The
			// page listener then moves the selection and video to the new page.
			if (mCurrentPage < mTotalPage - 1) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			} else {
				mViewPager.setCurrentItem(0);
			}
			// Reschedules itself, so the show runs until goNormalState or onPause removes the
			// callback.
			slideHandler.postDelayed(this, duration);
		}
	};

	private void startSlideShow() {		
		mSlideState = true;
		// The first advance comes after one interval, not at once.
		slideHandler.postDelayed(slideShow, duration);

		mButtonBar.setVisibility(View.INVISIBLE);
		supportInvalidateOptionsMenu();

		ActionBar action = getSupportActionBar();
		// Replaces the custom centered title with a plain title reading stop, so tapping home ends
		// the show.
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);

		action.setTitle(R.string.actionbar_stop);
	}

	private void goEditState() {
		mEditState = true;
		mFragment = (QuadIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setEditBtnVisible();
		mButtonBar.setVisibility(View.INVISIBLE);
		supportInvalidateOptionsMenu();
		
		ActionBar action = getSupportActionBar();
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);

		action.setTitle(R.string.actionbar_done);
	}

	private void goNormalState() {
		mEditState = false;
		mSlideState = false;
		
		// Removes any pending slide advance; this is harmless when no show is running.
		slideHandler.removeCallbacks(slideShow);			
		
		// Restyles the current page in portrait form, which also removes its edit buttons.
		mFragment = (QuadIPCamPageFragment) mPagerAdapter.getItem(mCurrentPage);
		mFragment.setPortrait();
		mButtonBar.setVisibility(View.VISIBLE);
		supportInvalidateOptionsMenu();

		ActionBar actionBar = getSupportActionBar();
		
		final int DISPLAY_OPTIONS_AND_TITLE = 0 
			| ActionBar.DISPLAY_SHOW_CUSTOM 
			| ActionBar.DISPLAY_HOME_AS_UP 
			| ActionBar.DISPLAY_SHOW_HOME;
		actionBar.setDisplayOptions(DISPLAY_OPTIONS_AND_TITLE);

		// centered custom title view in the action bar
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customActionBarView = inflater.inflate(
				R.layout.action_bar_title, null);
		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		mParams.gravity = Gravity.CENTER;
		customActionBarView.setLayoutParams(mParams);
		
		TextView actionBarTitle = (TextView)customActionBarView.findViewById(R.id.actionbar_title);
		actionBarTitle.setText(IPCamApplication.getInstance().inIPCamMode() ? R.string.title_activity_ipcam : R.string.title_activity_dvr);
		
		actionBar.setCustomView(customActionBarView);
	}

	// rebuilds the pager for the current split mode (4/9/16) and camera count
	public void refreshViewPager() {
		
		// Rereads the split, since the view-type dialog may have just changed it.
		IPCAM_PER_PAGE = getSplitMode();
		
		if (DeviceIsVideoServer == 1) {
			mTotalPage = 1;
		}
		else {
			mTotalPage = (int) Math.ceil(((float) getNodeCount()) / IPCAM_PER_PAGE);
		}
				
		// The adapter rebuilds its page fragments for the new page count.
		mPagerAdapter.refreshFragment(mTotalPage);		
		Log.e(TAG, "mTotalPage: " + mTotalPage);
		// Re-evaluates whether the slide item should appear for the new split and count.
		autoOpenSlide();
	}

	/**
	 * Tiles per page and the number of tiles; QuadDvrView pages a DVR's channels instead.
	 */
	protected int getSplitMode() {
		return mIPCamApplication.getIpcamSplitMode();
	}

	protected int getNodeCount() {
		return mIPCamPool.getIpcamSize();
	}

	/**
	 * The view type dialog's choice; QuadDvrView keeps it as the DVR's own split.
	 */
	protected void setSplitMode(int split) {
		mIPCamApplication.setIpcamSplitMode(split);
	}

	private enum allViewType {
		LIST, QUAD, NINE, SIXTEEN
	};

	/**
	 * Sets mCanSlideState when the nodes overflow one page at the current split, then rebuilds the
	 * menu to show or hide the slide item.
	 */
	private void autoOpenSlide() {
		int ipcamsize = getNodeCount();

		Log.d(TAG, "IPCamSize = " + ipcamsize);
		Log.d(TAG, "IPCamSplitMode = " + getSplitMode());
		// Only splits 4, 9 and 16 are handled; any other split leaves mCanSlideState unchanged.
		// The flag is only ever set to true here.
		switch (getSplitMode()) {
		case 4:
			if (ipcamsize > 4) {
				mCanSlideState = true;
			}
			break;
		case 9:
			if (ipcamsize > 9) {
				mCanSlideState = true;
			}
			break;
		case 16:
			if (ipcamsize > 16) {
				mCanSlideState = true;
			}
			break;
		}
		supportInvalidateOptionsMenu();

	}

}
