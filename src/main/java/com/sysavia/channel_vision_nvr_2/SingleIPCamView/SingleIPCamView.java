/*
 * Shows live video from one source at a time, either an IP camera from the camera pool or a
 * channel of the selected DVR, as the pages of a ViewPager whose SingleIPCamPageFragment pages
 * come from SingleIPCamPagerAdapter. onCreate reads the selection from the application object,
 * which a push intent may set first, then builds the pager and four stacked button fragments.
 * onResume and onPause start and stop the current page's video. Three mode flags (edit, PTZ, slide
 * show) decide which button fragment and options menu show, and goNormalState clears all of them.
 * Many fields are static, so the static helpers setTapLandscapeControlBar and changePage work on
 * the views of the most recently created instance.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnonor.hunt.streaming.HuntStreamManager;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.NodeConnection;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.IPCamPool;
import com.sysavia.channel_vision_nvr_2.IPCamService;
import com.sysavia.channel_vision_nvr_2.ListNodeEditView.ListNodeEditView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackSetting;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.LogBrowser;
import com.sysavia.channel_vision_nvr_2.LogBrowser.LogBrowserDvrSetting;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.HuntNetworkCallback;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.LiveNodeEntry;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeSite;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.SingleDvrView.DvrSnapshotDialog;
import com.sysavia.channel_vision_nvr_2.SingleDvrView.SingleDVRButtonFragment;
import com.sysavia.channel_vision_nvr_2.setting.SettingView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleIPCamView extends SherlockFragmentActivity implements
		SingleTabButtonFragment.ButtonListener {

	public static final int MSG_FLING_UP = 0x8051;
	public static final int MSG_FLING_DOWN = 0x8052;
	public static final int MSG_FLING_LEFT = 0x8053;
	public static final int MSG_FLING_RIGHT = 0x8054;

	private static final String TAG = "SingleIPCamView";

	/**
	 * Current page fragment. Almost every method re-fetches it with
	 * mPagerAdapter.getItem(mCurrentPage) before use, so it follows mCurrentPage. It is static so
	 * the static helpers can reach it.
	 */
	private static SingleIPCamPageFragment mFragment;
	private static SingleIPCamPagerAdapter mPagerAdapter;
	/**
	 * True while the slide show runs. When it is set, onPrepareOptionsMenu leaves the menu empty,
	 * and setTapLandscapeControlBar skips re-showing menu items.
	 */
	private static boolean mSlideState = false;
	/**
	 * Page count: the number of cameras in IPCam mode, or the DVR's video channel count in DVR
	 * mode. changePage and slideShow use it to wrap around, so it must match the adapter's page
	 * count.
	 */
	public static int mTotalPage;
	/**
	 * Index of the page being shown: a camera index in IPCam mode, a channel number in DVR mode.
	 * It is kept equal to the application's selection after each page change.
	 */
	private static int mCurrentPage;

	private static ViewPager mViewPager;
	private static Menu mOptionsMenu;
	private static PagerTabStrip mPagerStrip;
	private static LinearLayout mButtonBar;
	private static ActionBar actionBar;
	/**
	 * Starts from the intent extra, but onCreate overwrites it from the selected site in IPCam
	 * mode and sets it to 0 in DVR mode.
	 */
	public static int isVideoServer = -1; // 0 : IPCam , 1 : VideoServer

	public static boolean isLandscape = false;
	/**
	 * Cleared just before detectPlayBack in the MSG_SDCARD branch, which then polls it for up to
	 * four 100 ms sleeps waiting for it to become true.
	 */
	public static boolean recPlaybackMsg = false;

	private SingleTabButtonFragment tabButton;
	/**
	 * Captured once in onCreate from the selected camera's state and passed to the tab bar. Only
	 * IPCam mode fills them.
	 */
	public boolean isSDCard, isAudio;
	private SingleDVRButtonFragment dvrButton;
	private SinglePTZButtonFragment ptzButton;
	private SingleDigitFragment digitFragment;

	private AudioDialog mAudioDialog;

	private FragmentManager mFragmentManager;

	/**
	 * Edit and PTZ mode flags. While either one or mSlideState is set, the home and back keys call
	 * goNormalState instead of finishing the activity.
	 */
	private boolean mEditState = false;
	private boolean mPTZState = false;
	private SharedPreferences settings;

	/**
	 * Runs slideShow on the thread that created the activity, the UI thread. The same Runnable
	 * instance must be used for posting and removeCallbacks.
	 */
	private Handler slideHandler = new Handler();
	/**
	 * Rebuilt on every options item selection. The network callbacks for alarm and record post
	 * their toast through it.
	 */
	private LocalHandler mLocalHandler = null;

	private ArrayList<LiveNodeEntry> mNodeEntries = new ArrayList<LiveNodeEntry>();
	private DvrController mDvrSelected;
	private IPCamController mIPCamSelected;
	private IPCamPool mIPCamPool;
	private static IPCamApplication mIPCamApplication;
	private static Context mContext;
	/**
	 * Pool index of the selected DVR. streamSelected passes it to updateDvr when it writes back a
	 * changed channel resolution.
	 */
	private int mDvrSelectedSN;
	/**
	 * Remembered so that onConfigurationChanged can turn audio and chat back on after a rotation.
	 * A push launch sets both to true before the pager exists.
	 */
	private boolean isAudioPlaying = false;
	private boolean isChatting = false;
	private boolean mFwIsNew;
	/**
	 * Filled only in IPCam mode. In DVR mode it stays null when it is passed to the pager adapter.
	 */
	private String[] mCameraAllName;
	/**
	 * Slide show interval, used directly as the postDelayed delay in milliseconds. It is read from
	 * the "INTERVAL" preference, with SettingView.duration as the default.
	 */
	private long duration;
	protected NodeConnection mConnection;
	private static AlertDialog.Builder dialog = null;
	private Calendar mCalendar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the "SETTING" preferences file, where the settings screen stores the slide
		// interval.
		settings = getSharedPreferences("SETTING", MODE_PRIVATE); // key,
		// mode
		duration = settings.getLong("INTERVAL", SettingView.duration);

		// Kept static for dialogs and toasts built later, including from the static helpers.
		mContext = this;

		// set screen is always on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mIPCamApplication = (IPCamApplication) getApplication();
		mIPCamPool = mIPCamApplication.getIPCamPool();
		isVideoServer = getIntent().getIntExtra("isVideoServer", -1);

		// A push launch names its node by MAC address. The selection and mode are written into the
		// application object here, before the pager is built, so the code below opens the pushed
		// node as the current page.
		boolean from_push = getIntent().getBooleanExtra("FROM_PUSH", false);
		if (from_push) {
			String push_node_mac = getIntent().getStringExtra("PUSH_NODE_MAC");
			// The index comes from a MAC lookup in the pool and is stored as the IPCam selection
			// whatever the device type turns out to be.
			int push_node_index = mIPCamPool.getIndexIPCamByMac(push_node_mac);
			mIPCamApplication.setIPCamSelected(push_node_index);
			mIPCamApplication.enterFwIsNew();

			Parameters.DeviceType device_type = (Parameters.DeviceType) getIntent()
					.getSerializableExtra("EXTRA_TARGET_DEVICE");

			// If the extra is missing, device_type is null and neither branch runs, so the
			// application keeps its previous mode.
			if (device_type == Parameters.DeviceType.IPCam
					|| device_type == Parameters.DeviceType.VideoServer) {
				// IPCam / VideoServer
				mIPCamApplication.enterIPCamMode();
			} else if (device_type == Parameters.DeviceType.NVR) {
				// NVR: the DVR of that MAC and the push's channel
				mIPCamApplication.enterDvrMode();
				// For an NVR, the node found by MAC gives a site id, which maps to the DVR's pool
				// index. The channel is the "ch" field of the JSON in the "message" extra. If
				// parsing fails, the exception is printed and the previous channel selection
				// stays.
				NodeController push_node = mIPCamPool.getNodeByMac(push_node_mac);
				mIPCamApplication.setDvrSelected(mIPCamPool.getDvrSnById(push_node.getSite().getId()));
				try {
					mIPCamApplication.setChannelSelected(new JSONObject(getIntent().getStringExtra("message")).getInt("ch"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Marks audio and chat as on. The onConfigurationChanged call at the end of onCreate
			// then passes true to setAudio and setChat.
			isChatting = true;
			isAudioPlaying = true;

		}

		supportInvalidateOptionsMenu();

		actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

		// The layout must be set before the findViewById calls below, or they would return null.
		setContentView(R.layout.single_view);
		mPagerStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		mPagerStrip.setTabIndicatorColorResource(R.color.white);
		mViewPager = (ViewPager) findViewById(R.id.single_viewpager_fragment);
		mButtonBar = (LinearLayout) findViewById(R.id.tab_button);
		mFragmentManager = getSupportFragmentManager();
		// All four button fragments go into the same tab_button container in one transaction. The
		// hide calls below leave either tabButton or ptz/digit/dvr hidden, depending on the mode.
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();

		// Add Button Fragment
		tabButton = new SingleTabButtonFragment();
		dvrButton = new SingleDVRButtonFragment();
		ptzButton = new SinglePTZButtonFragment();
		digitFragment = new SingleDigitFragment();
		mFragmentTransaction.add(R.id.tab_button, tabButton, "tabButtons");
		mFragmentTransaction.add(R.id.tab_button, dvrButton, "dvrButtons");
		mFragmentTransaction.add(R.id.tab_button, ptzButton, "ptzButtons");
		mFragmentTransaction.add(R.id.tab_button, digitFragment,
				"digitFragment");

		// set pager adapter and page
		if (mIPCamApplication.inIPCamMode()) {
			mFragmentTransaction.hide(dvrButton);
			mCurrentPage = mIPCamApplication.getIPCamSelected();
			mTotalPage = mIPCamPool.getIpcamSize();
			mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
			mCameraAllName = mIPCamPool.getAllIpcamName();
			// The capability flags are read from the camera selected at launch only.
			// onPageSelected refreshes the tab bar on later page changes.
			isSDCard = mIPCamSelected.getState().isSDCard();
			isAudio = mIPCamSelected.getState().isAudio;
			if (tabButton != null) {
				tabButton.SetSDCardTabBar(isSDCard);
				tabButton.SetAudioTabBar(isAudio);
			}
			if (mIPCamSelected.getSite().isVideoServer()) {
				isVideoServer = 1; // VideoServer
			} else {
				isVideoServer = 0; // IPCam
			}
		} else {
			// In DVR mode, a page is a channel of one DVR, so the page count is that DVR's video
			// number and there are no camera names.
			mFragmentTransaction.hide(tabButton);
			mDvrSelectedSN = mIPCamApplication.getDvrSelected();
			mDvrSelected = mIPCamPool.getDvr(mDvrSelectedSN);
			mCurrentPage = mIPCamApplication.getChannelSelected();
			mTotalPage = mDvrSelected.getState().getVideoNumber();
			isVideoServer = 0;
		}
		mFragmentTransaction.hide(ptzButton);
		mFragmentTransaction.hide(digitFragment);
		// commit schedules the transaction rather than applying it at once, so the hidden and
		// shown states take effect on a later main-thread pass.
		mFragmentTransaction.commit();

		mPagerAdapter = new SingleIPCamPagerAdapter(getSupportFragmentManager(),
				mTotalPage, mCameraAllName, mIPCamApplication.inIPCamMode());
		// The adapter receives the mode flag so its pages are built for cameras or for DVR
		// channels.
		mViewPager.setAdapter(mPagerAdapter);

		// The initial page is set before the change listener is attached, so no onPageSelected
		// runs for it. Video for this page starts in onResume.
		mViewPager.setCurrentItem(mCurrentPage);

		for (int i = 0; i < mTotalPage; i++) {
			// Called once for each page index before any page is shown.
			mPagerAdapter.setItem(i);
		}

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Runs when the user swipes, or when code calls setCurrentItem with a different
				// page. The steps are ordered: the old page is stopped while mCurrentPage still
				// holds the old index, then the selection is updated, then the new page is
				// started.
				Log.d("Test", "CH = " + position);
				mFragment = (SingleIPCamPageFragment) mPagerAdapter
						.getItem(mCurrentPage);
				mFragment.stopVideo();
				// setAudio and setChat act on the fragment at mCurrentPage, so this turns off
				// audio and chat on the page being left.
				setAudio(false);
				setChat(false);
				if (mIPCamApplication.inIPCamMode()) {
					// IPCam mode
					mIPCamApplication.setIPCamSelected(position);
					mCurrentPage = mIPCamApplication.getIPCamSelected();
					mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
				} else {
					// DVR mode
					mIPCamApplication.setChannelSelected(position);
					mCurrentPage = mIPCamApplication.getChannelSelected();
				}
				mFragment = (SingleIPCamPageFragment) mPagerAdapter
						.getItem(mCurrentPage);
				mFragment.startVideo();

				// The new page gets the current orientation because its layout was not touched
				// during the last rotation.
				if (isLandscape) {
					mFragment.setLandscape();
				} else {
					mFragment.setPortrait();
				}

				if (mIPCamApplication.inIPCamMode()) {
					// IPCam
					if (mIPCamSelected.getSite().isVideoServer()) {
						// VideoserverVisible
						mFragment.setVideoServerVisible();
						tabButton.SetVideoServerTabBar(true);
					} else {
						tabButton.SetVideoServerTabBar(false);
						// Firmware generation is inferred per camera. An empty MAC, or a push
						// state of "NOT_SET", is treated as old firmware and hides the
						// new-firmware controls. Anything else counts as new firmware.
						if (mIPCamSelected.getSite().getMac().equals("")) {
							// No Mac
							Log.d(TAG, "No Mac!!!");
							mIPCamApplication.enterFwIsOld();
							mFragment.setFwIsOldInvisible();
						} else {
							// Have Mac
							if (!mIPCamSelected.getSite().getPushState()
									.equals("NOT_SET")) {
								// Have Push
								Log.d(TAG, "Have Push!!!");
								mIPCamApplication.enterFwIsNew();
								mFragment.setFwIsNewVisible();
							} else {
								// No Push
								Log.d(TAG, "No Push!!!");
								mIPCamApplication.enterFwIsOld();
								mFragment.setFwIsOldInvisible();
							}
						}

						// The tab bar and the page's PTZ, alarm and SD card controls follow the
						// newly selected camera's reported state.
						tabButton.SetSDCardTabBar(mIPCamSelected.getState()
								.isSDCard());
						tabButton.SetAudioTabBar(mIPCamSelected.getState().isAudio);
						mFragment.setDeviceFunction(mIPCamSelected.getState()
								.isPTZ, mIPCamSelected.getState().isAlarm(),
								mIPCamSelected.getState().isSDCard());
					}
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		// when start this acitivity , it should set orientation first time ,
		// then can switch set screen
		onConfigurationChanged(this.getResources().getConfiguration());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The selection is re-read from the application object, so a selection changed there while
		// this activity was paused becomes the shown page.
		if (mIPCamApplication.inIPCamMode()) {
			// IPCam mode
			mCurrentPage = mIPCamApplication.getIPCamSelected();
			mIPCamSelected = mIPCamPool.getIPCam(mCurrentPage);
		} else {
			// DVR mode
			mCurrentPage = mIPCamApplication.getChannelSelected();
		}
		// If this differs from the pager's page, the page-change listener runs first and starts
		// the new page. The lines below then work on the page at mCurrentPage.
		mViewPager.setCurrentItem(mCurrentPage);
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.startVideo();

		// Restores the PTZ and edit overlays on the page, because the flags outlive the pause
		// while the fragment's view state may not.
		if (mPTZState) {
			mFragment.setPTZon();
		}
		if (mEditState) {
			mFragment.setEditBtnVisible();
		}
		// onPause removed the pending step, so it is posted again with a full interval.
		if (mSlideState) {
			slideHandler.postDelayed(slideShow, duration);
		}
	}

	@Override
	protected void onPause() {
		// The pending step is cancelled so the slide show does not advance pages while the
		// activity is in the background.
		if (mSlideState) {
			slideHandler.removeCallbacks(slideShow);
		}
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.stopVideo();
		// setAudio(false) also clears isAudioPlaying, so audio is not turned back on by a later
		// rotation. The user has to enable it again after resuming.
		setAudio(false);
		setChat(false);

		super.onPause();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Also called directly at the end of onCreate, so the first layout matches the starting
		// orientation.
		super.onConfigurationChanged(newConfig);

		LogUtil.i(TAG, "onConfigurationChanged");
		// Re-applies audio and chat after a rotation, because the page view may have been re-laid
		// out.
		if (isAudioPlaying) {
			setAudio(true);
		}
		if (isChatting) {
			setChat(true);
		}

		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Landscape means full screen video: the window goes full screen and the button bar,
			// tab strip and action bar are hidden. A tap on the video can bring them back through
			// setTapLandscapeControlBar.
			mButtonBar.setVisibility(View.GONE);
			mPagerStrip.setVisibility(ViewPager.GONE);
			actionBar.hide();
			// Edit and PTZ modes are left on rotation to landscape. Coming from portrait,
			// isLandscape is still false here, so the setTapLandscapeControlBar call at the end of
			// goNormalState does nothing.
			if (mEditState || mPTZState) {
				goNormalState();
			}
			isLandscape = true;
			supportInvalidateOptionsMenu();
			// The orientation flag is set before setScreen so the fragment and the menu rebuild
			// read the new value.
			mFragment.setScreen(isLandscape);
			mFragment.setDigitZoomOn();
			tabButton.SetAudioLandscapeState(isAudioPlaying, isLandscape);
		} else {
			// Portrait
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mButtonBar.setVisibility(View.VISIBLE);
			mPagerStrip.setVisibility(ViewPager.VISIBLE);
			actionBar.show();
			isLandscape = false;
			supportInvalidateOptionsMenu();
			mFragment.setScreen(isLandscape);
			mFragment.setDigitZoomOn();
			tabButton.SetAudioLandscapeState(isAudioPlaying, isLandscape);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt from scratch on every invalidate. In edit or slide show state it
		// stays empty, which leaves home as the only action.
		menu.clear();
		if (mPTZState) {

			// PTZ mode shows only the preset load and save menu.
			this.getSupportMenuInflater().inflate(R.menu.menu_ptz_ipcam, menu);

		} else {

			if (!mEditState && !mSlideState) {
				if (mIPCamApplication.inIPCamMode()) {
					this.getSupportMenuInflater().inflate(
							R.menu.menu_single_ipcam, menu);
					// Video servers skip this. Plain cameras push their SD card and audio flags to
					// the tab bar each time the menu is prepared.
					if (!mIPCamSelected.getSite().isVideoServer()) {
						boolean isSDCard = mIPCamSelected.getState()
								.isSDCard();
						boolean isAudio = mIPCamSelected.getState().isAudio;
						tabButton.SetDeviceValue(isSDCard, isAudio);
					}
				} else {
					this.getSupportMenuInflater().inflate(
							R.menu.button_quad_slide, menu);
				}
				// Only a normal-state menu is stored here. The menu handlers and
				// setTapLandscapeControlBar reach its items by position (0 chat, 1 audio, and so
				// on), so they depend on the item order in the menu resources.
				mOptionsMenu = menu;
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		// The handler is built with the current page's activity, which is this activity, so
		// network callbacks can show toasts through it.
		mLocalHandler = new LocalHandler(mFragment.getActivity());
		switch (id) {

		case android.R.id.home:
			// Home leaves any special mode first, and finishes with RESULT_CANCELED only from the
			// normal state.
			if (mEditState || mPTZState || mSlideState) {
				goNormalState();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		case R.id.menu_load:
			showPTZPresetPointDialog(true);
			return true;
		case R.id.menu_save:
			showPTZPresetPointDialog(false);
			return true;
		case R.id.menu_edit:
			if (!mEditState) {
				// Audio and chat are stopped before the node edit list opens on top of this
				// activity.
				setAudio(false);
				setChat(false);

				Intent intentToEditIPCamView = new Intent(this,
						ListNodeEditView.class);
				startActivity(intentToEditIPCamView);
			}
			return true;
		case R.id.menu_slide:

			// A slide show needs at least two pages. With exactly one camera or one DVR channel, a
			// warning dialog appears instead.
			if (mIPCamApplication.inIPCamMode()) {
				int ipcamsize = mIPCamPool.getIpcamSize();
				Log.d(TAG, "IPCamSize = " + ipcamsize);
				if (ipcamsize == 1) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							mContext);
					dialog.setTitle(R.string.title_warning)
							.setMessage(R.string.warning_mesg_AutoPlay_IPCam)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					dialog.show();
				} else {
					startSlideShow();
				}
			} else {
				int DvrCh = mDvrSelected.getState().getVideoNumber();
				Log.d(TAG, "DVRSize = " + DvrCh);
				if (DvrCh == 1) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							mContext);
					dialog.setTitle(R.string.title_warning)
							.setMessage(R.string.warning_mesg_AutoPlay_DVR)
							.setNegativeButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
					dialog.show();
				} else {
					startSlideShow();
				}
			}
			return true;
		case R.id.single_btn_chat:
			// The toggle reads the stream manager's live state rather than isChatting, then flips
			// it. The icon is set on menu item 0.
			if (HuntStreamManager.getInstance().isChatOn()) {
				mOptionsMenu.getItem(0).setIcon(
						getResources().getDrawable(R.drawable.chatting_off));
				setChat(false);
			} else {
				mOptionsMenu.getItem(0).setIcon(
						getResources().getDrawable(R.drawable.chatting_on));
				setChat(true);
			}
			return true;
		case R.id.single_btn_audio:

			// Same toggle for audio, with the icon on menu item 1.
			if (HuntStreamManager.getInstance().isAudioOn()) {
				mOptionsMenu.getItem(1).setIcon(
						getResources().getDrawable(R.drawable.audio_mute));
				setAudio(false);
			} else {
				mOptionsMenu.getItem(1).setIcon(
						getResources().getDrawable(R.drawable.audio_out));
				setAudio(true);
			}
			return true;
		case R.id.single_ptz_control:
			((SingleTabButtonFragment.ButtonListener) mFragment.getActivity())
					.buttonClickListener(MSG_PTZ);
			return true;
		case R.id.single_btn_snapshot:

			// A camera snapshot uses the page's current image view. A DVR snapshot is taken for
			// the current channel.
			if (mIPCamApplication.inIPCamMode()) {

				new SnapshotDialog(mFragment.getActivity(), mIPCamSelected,
						mFragment.getImageView(), false).show();
			} else {
				new DvrSnapshotDialog(mFragment.getActivity(), mDvrSelected,
						mCurrentPage, null, false).show();

			}
			return true;
		case R.id.single_btn_alarm:
			if (mIPCamApplication.inIPCamMode()) {
				// The device reply arrives as a string resource id. showToast posts it through the
				// handler, so the toast is shown from the handler's thread whichever thread calls
				// back.
				mIPCamSelected.setAlarmOut(new HuntNetworkCallback() {

					@Override
					public void onGetResponse(final int stringID) {
						mLocalHandler.showToast(stringID);
					}
				});
			} else {
				mDvrSelected.setAlarmOut(mCurrentPage,
						new HuntNetworkCallback() {

							@Override
							public void onGetResponse(final int stringID) {
								mLocalHandler.showToast(stringID);
							}
						});
			}
			return true;
		case R.id.single_btn_record:

			// Live record follows the same pattern as alarm out. In DVR mode it targets the
			// current channel.
			if (mIPCamApplication.inIPCamMode()) {
				mIPCamSelected.setLiveRecord(new HuntNetworkCallback() {

					@Override
					public void onGetResponse(final int stringID) {
						mLocalHandler.showToast(stringID);
					}
				});
			} else {
				mDvrSelected.setLiveRecord(mCurrentPage,
						new HuntNetworkCallback() {

							@Override
							public void onGetResponse(final int stringID) {
								mLocalHandler.showToast(stringID);
							}
						});
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key behaves like the home item: it leaves special modes first, and
			// otherwise finishes with RESULT_CANCELED.
			if (mEditState || mPTZState || mSlideState) {
				goNormalState();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startSlideShow() {
		// The first page advance happens after one full interval. slideShow then reschedules
		// itself until goNormalState removes it.
		mSlideState = true;
		slideHandler.postDelayed(slideShow, duration);
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		mFragmentTransaction.hide(tabButton);
		mFragmentTransaction.commit();
		supportInvalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		// The title changes to a stop label, because home or back in this state calls
		// goNormalState, which ends the slide show.
		actionBar.setTitle(R.string.actionbar_stop);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
	}

	private void goNormalState() {
		// Clears all three mode flags at once, so it is the single exit path from edit, PTZ and
		// slide show.
		mEditState = false;
		mPTZState = false;
		mSlideState = false;
		slideHandler.removeCallbacks(slideShow);
		// Removes the touch blocker installed by enterPTZ, which lets the pager swipe again.
		mViewPager.setOnTouchListener(null);
		mPagerStrip.setVisibility(ViewPager.VISIBLE);

		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		mFragmentTransaction.hide(ptzButton);
		mFragmentTransaction.hide(digitFragment);
		if (mIPCamApplication.inIPCamMode()) {
			mFragmentTransaction.show(tabButton);
			mFragmentTransaction.hide(dvrButton);
		} else {
			mFragmentTransaction.hide(tabButton);
			mFragmentTransaction.show(dvrButton);
		}
		mFragmentTransaction.commit();
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setPTZoff();
		mFragment.setEditBtnInvisible();
		// The PTZ button on the page depends on the device: the camera's PTZ flag in IPCam mode,
		// or whether the current DVR channel is a PTZ channel in DVR mode.
		if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState()
				.isPTZ)
				|| (mIPCamApplication.inDvrMode() && mDvrSelected.getState()
						.isPTZChannel(mCurrentPage))) {
			mFragment.setPTZBtnVisible();
		} else {
			mFragment.setPTZBtnInvisible();
		}

		supportInvalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.actionbar_back);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);
		// Called directly with the stored menu so the items are restored at once rather than on
		// the next invalidate pass.
		onPrepareOptionsMenu(mOptionsMenu);
		// In landscape, this toggles the overlay bars, which shows or hides them depending on
		// their current visibility.
		setTapLandscapeControlBar();
	}

	@Override
	public void buttonClickListener(int id) {
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		switch (id) {
		case MSG_PTZ:
			// PTZ is refused during a slide show, because the pager keeps changing pages
			// underneath the controls.
			if (!mSlideState) {
				enterPTZ();
			} else {
				Toast.makeText(mContext, "auto play can't use PTZ",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case MSG_PTZ_ZOOM_IN:
			// Zoom and home commands go to a camera only if it reports PTZ. In DVR mode they are
			// sent for any channel.
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				mFragment.initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				mFragment.initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_IN_CODE);
			}
			break;
		case MSG_PTZ_ZOOM_OUT:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				mFragment.initiatePTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				mFragment.initiateDvrPTZService(NodeSite.PTZ_COMMAND_ZOOM_OUT_CODE);
			}
			break;
		case MSG_PTZ_HOME:
			if (mIPCamApplication.inIPCamMode() && mIPCamSelected.getState().isPTZ) {
				mFragment.initiatePTZService(NodeSite.PTZ_COMMAND_HOME_CODE);
			}
			else if(mIPCamApplication.inDvrMode())
			{
				mFragment.initiateDvrPTZService(NodeSite.PTZ_COMMAND_HOME_CODE);
			}
			break;
		case MSG_SWITCH_CHANNEL:
			// The switch dialog appears only when there is more than one page to choose from. Type
			// 1 lists cameras and type 2 lists DVR channels.
			if (mIPCamApplication.inIPCamMode()
					&& mIPCamPool.getIpcamSize() > 1) {
				if (mIPCamSelected.getState().isVideoServer) {
					showSwitchChannelDialog(1);

				} else {
					showSwitchChannelDialog(1);
				}
			} else if (mIPCamApplication.inDvrMode()
					&& mDvrSelected.getState().getVideoNumber() > 1) {
				showSwitchChannelDialog(2);
			}
			break;

		case MSG_SWITCH_PTZ:
			enterPTZ();
			break;

		case MSG_SDCARD:
			// Asks the camera to detect playback, then sleeps on the calling thread in up to four
			// 100 ms steps (about 400 ms) until recPlaybackMsg turns true. The code continues
			// either way, and uses hasPlayBack as it stands at that point.
			recPlaybackMsg = false;
			mIPCamSelected.detectPlayBack();
			// wait briefly for the playback detection reply
			for (int i = 0; i <= 3; i++) {
				if (!recPlaybackMsg) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			// The same gate appears in the search and stream branches below. An empty MAC shows
			// the authentication-unsupported toast. Push state "NOT_SET" shows the
			// firmware-unsupported toast. Any other state opens the feature.
			if (mIPCamSelected.getSite().getMac().equals("")) {
				Toast.makeText(mContext,
						R.string.warning_mesg_AUTH_unsupported,
						Toast.LENGTH_SHORT).show();
				break;
			} else {
				if (!mIPCamSelected.getSite().getPushState()
						.equals("NOT_SET")) {
					if (mIPCamSelected.getState().hasPlayBack) {
						showIPCamSDCard();
					} else {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.sd_card_unable),
								Toast.LENGTH_SHORT).show();
					}

				} else if (mIPCamSelected.getSite().getPushState()
						.equals("NOT_SET")) {
					Toast.makeText(mContext,
							R.string.warning_mesg_FW_unsupported,
							Toast.LENGTH_SHORT).show();
				}

			}
			break;

		case MSG_EVENT_SEARCH:
			// Event search and time search are DVR-only. Both read the selected DVR's site and
			// open a playback settings screen for the current channel.
			if (mDvrSelected.getSite().getMac().equals("")) {
				Toast.makeText(mContext,
						R.string.warning_mesg_AUTH_unsupported,
						Toast.LENGTH_SHORT).show();
				break;
			} else {
				if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
					DvrEventSearch();
				} else if (mDvrSelected.getSite().getPushState()
						.equals("NOT_SET")) {
					Toast.makeText(mContext,
							R.string.warning_mesg_FW_unsupported,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case MSG_TIME_SEARCH:
			if (mDvrSelected.getSite().getMac().equals("")) {
				Toast.makeText(mContext,
						R.string.warning_mesg_AUTH_unsupported,
						Toast.LENGTH_SHORT).show();
				break;
			} else {
				if (!mDvrSelected.getSite().getPushState().equals("NOT_SET")) {
					DvrTimeSearch();
				} else if (mDvrSelected.getSite().getPushState()
						.equals("NOT_SET")) {
					Toast.makeText(mContext,
							R.string.warning_mesg_FW_unsupported,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case MSG_SWITCH_STREAM:
			// Stream switching is gated per device. The selected camera's site is checked in IPCam
			// mode, and the DVR's site in DVR mode.
			if (mIPCamApplication.inIPCamMode()) {
				if (mIPCamSelected.getSite().getMac().equals("")) {
					Toast.makeText(mContext,
							R.string.warning_mesg_AUTH_unsupported,
							Toast.LENGTH_SHORT).show();
					break;
				} else {
					if (!mIPCamSelected.getSite().getPushState()
							.equals("NOT_SET")) {
						showSwitchStreamDialog();
					} else if (mIPCamSelected.getSite().getPushState()
							.equals("NOT_SET")) {
						Toast.makeText(mContext,
								R.string.warning_mesg_FW_unsupported,
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				if (mDvrSelected.getSite().getMac().equals("")) {
					Toast.makeText(mContext,
							R.string.warning_mesg_AUTH_unsupported,
							Toast.LENGTH_SHORT).show();
					break;
				} else {
					if (!mDvrSelected.getSite().getPushState()
							.equals("NOT_SET")) {
						showSwitchStreamDialog();
					} else if (mDvrSelected.getSite().getPushState()
							.equals("NOT_SET")) {
						Toast.makeText(mContext,
								R.string.warning_mesg_FW_unsupported,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a single-choice list with the current selection pre-checked. Type 1 lists camera
	 * names with mCurrentPage checked. Type 2 lists DVR channel labels. Type 3 lists video server
	 * channels with the application's video server channel checked. channelSelected handles every
	 * pick.
	 */
	private void showSwitchChannelDialog(int DeviceType) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

		switch (DeviceType) {

		case 1:
			dialog.setTitle(R.string.select_ipcam).setSingleChoiceItems(
					mIPCamPool.getAllIpcamName(), mCurrentPage,
					channelSelected);
			dialog.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.create().show();
			break;

		case 2:
			// The DVR's video number sets how many channel labels the site builds for the list.
			int videoNum = mDvrSelected.getState().getVideoNumber();
			dialog.setTitle(R.string.select_channel).setSingleChoiceItems(
					(mDvrSelected.getSite().getChannelArray(videoNum)),
					mCurrentPage, channelSelected);
			dialog.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.create().show();
			break;

		case 3:
			int VideoServerNum = mIPCamSelected.getState().getVideoNumber();
			dialog.setTitle("VideoServer CH Select :").setSingleChoiceItems(
					(mIPCamSelected.getSite()
							.getVideoServerChannelArray(VideoServerNum)),
					mIPCamApplication.getVideoServerChannelSelected(),
					channelSelected);
			dialog.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.create().show();
			break;

		}
	}

	private void showSwitchStreamDialog() {
		// The node is the selected camera or the selected DVR, depending on the mode. Only its
		// site is used below.
		NodeController node;
		if (mIPCamApplication.inIPCamMode()) {
			node = mIPCamSelected;
		} else {
			node = mDvrSelected;
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.select_stream);

		if (mIPCamApplication.inIPCamMode()) {
			// Item 0 is medium and item 1 is high. The current setting is pre-checked: the
			// camera-wide high quality flag, or the DVR's per-channel resolution flag for the
			// current channel.
			dialog.setSingleChoiceItems(new CharSequence[] {
					getResources().getString(R.string.select_stream_medium),
					getResources().getString(R.string.select_stream_high) },
					(node.getSite().getHighQuality()) ? 1 : 0, streamSelected);
		} else {
			dialog.setSingleChoiceItems(new CharSequence[] {
					getResources().getString(R.string.select_stream_medium),
					getResources().getString(R.string.select_stream_high) },
					(node.getSite().getNVRchResolution(mCurrentPage)) ? 1 : 0,
					streamSelected);
		}
		dialog.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.create().show();
	}

	DialogInterface.OnClickListener channelSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int position) {
			// The picked position is the new pager page. Moving the pager runs the page-change
			// listener, which stops the old page and starts the new one.
			if (mIPCamApplication.inIPCamMode()) {
				if (mIPCamSelected.getSite().isVideoServer()) {
					mFragment.setVideoServerVisible();
					mViewPager.setCurrentItem(position);
				} else {
					Log.d(TAG, "Switch Channel in IPCamMode!!!");
					mViewPager.setCurrentItem(position);
					// Repeats the firmware check from onPageSelected: an empty MAC or push state
					// "NOT_SET" hides the new-firmware controls, anything else shows them.
					if (mIPCamSelected.getSite().getMac().equals("")) {
						Log.d(TAG, "No Mac!!!");
						mViewPager.setCurrentItem(position);
						mIPCamApplication.enterFwIsOld();
						mFragment.setFwIsOldInvisible();
					} else {
						if (!mIPCamSelected.getSite().getPushState()
								.equals("NOT_SET")) {
							Log.d(TAG, "Have Push!!!");
							mViewPager.setCurrentItem(position);
							mIPCamApplication.enterFwIsNew();
							mFragment.setFwIsNewVisible();
						} else {
							Log.d(TAG,
									"No Push!!! = "
											+ mIPCamSelected.getSite()
													.getPushState());
							mViewPager.setCurrentItem(position);
							mIPCamApplication.enterFwIsOld();
							mFragment.setFwIsOldInvisible();
						}
					}
					// The tab bar and page controls are refreshed from mIPCamSelected after the
					// page switch.
					tabButton.SetSDCardTabBar(mIPCamSelected.getState()
							.isSDCard());
					tabButton.SetAudioTabBar(mIPCamSelected.getState()
							.isAudio);
				mFragment.setDeviceFunction(mIPCamSelected.getState().isPTZ,
						mIPCamSelected.getState().isAlarm(), mIPCamSelected
								.getState().isSDCard());
				}
			} else {
				Log.d(TAG, "Switch Channel in DVRMode!!!");
				mViewPager.setCurrentItem(position);
			}
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener streamSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int position) {
			// Position 1 means high quality. For example, if the stored setting is high (true) and
			// the user picks medium (position 0), the values differ and the change is applied.
			// Picking the current value only dismisses the dialog.
			boolean setToHighQuality = position == 1;

			if (mIPCamApplication.inIPCamMode()
					&& setToHighQuality != mIPCamSelected.getSite()
							.getHighQuality()) {
				// In IPCam mode, audio and chat are stopped before the stream restarts. The new
				// quality is written back to the pool, and the page refreshes its video so it
				// reconnects with the new quality.
				setAudio(false);
				setChat(false);
				mIPCamSelected.getSite().setHighQuality(setToHighQuality);
				mIPCamPool.updateIPCam(mCurrentPage, mIPCamSelected.getSite());
				mFragment = (SingleIPCamPageFragment) mPagerAdapter
						.getItem(mCurrentPage);
				mFragment.refreshVideo();
			} else if (mIPCamApplication.inDvrMode()
					&& setToHighQuality != mDvrSelected.getSite()
							.getNVRchResolution(mCurrentPage)) {
				// In DVR mode the resolution is stored per channel, and the DVR's site is written
				// back under its pool index before the page refreshes.
				mDvrSelected.getSite().setNVRchResolution(mCurrentPage,
						setToHighQuality);
				mIPCamPool.updateDvr(mDvrSelectedSN, mDvrSelected.getSite());
				mFragment = (SingleIPCamPageFragment) mPagerAdapter
						.getItem(mCurrentPage);
				mFragment.refreshVideo();
			}
			dialog.dismiss();
		}
	};

	private void showIPCamSDCard() {
		// stop audio and chat before leaving the live view
		setAudio(false);
		setChat(false);
		// Opens the SD card log browser. It finds the camera through the application selection,
		// since no extras are passed.
		Intent intentToLogBrowser = new Intent(this, LogBrowser.class);
		startActivity(intentToLogBrowser);
	}

	private void DvrEventSearch() {

		Intent intentToLogBrowser = new Intent(this, LogBrowserDvrSetting.class);
		// The event search screen gets the current channel from the application selection, which
		// onPageSelected keeps equal to mCurrentPage.
		intentToLogBrowser.putExtra("logEventChannel",
				mIPCamApplication.getChannelSelected());
		startActivity(intentToLogBrowser);


	}

	private void setAudio(boolean on) {
		// Acts on the page at mCurrentPage. The tab button's audio icon gets the orientation, and
		// the flag is recorded so onConfigurationChanged can restore it.
		boolean isLand = isLandscape;
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setAudio(on);
		tabButton.SetAudioLandscapeState(on, isLand);
		isAudioPlaying = on;
	}

	/**
	 * Same pattern as setAudio for two-way chat. Here only the flag is recorded, with no tab bar
	 * icon.
	 */
	private void setChat(boolean on) {
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setChat(on);
		isChatting = on;
	}

	private void enterPTZ() {
		mPTZState = true;
		// A touch listener that consumes every event keeps the pager from swiping while PTZ
		// controls are on screen. goNormalState removes it.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		mPagerStrip.setVisibility(ViewPager.INVISIBLE);
		FragmentTransaction mFragmentTransaction = mFragmentManager
				.beginTransaction();
		// The mode's own button bar is hidden. A PTZ camera or any DVR channel gets the PTZ pad. A
		// non-PTZ camera gets the digital zoom fragment instead.
		if (mIPCamApplication.inIPCamMode()) {
			mFragmentTransaction.hide(tabButton);
		} else {
			mFragmentTransaction.hide(dvrButton);
		}
		if ((mIPCamApplication.inIPCamMode() && mIPCamSelected.getState()
				.isPTZ)
				|| mIPCamApplication.inDvrMode()) {
			mFragmentTransaction.hide(digitFragment);
			mFragmentTransaction.show(ptzButton);
		} else {
			mFragmentTransaction.hide(ptzButton);
			mFragmentTransaction.show(digitFragment);
		}
		mFragmentTransaction.commit();
		mFragment = (SingleIPCamPageFragment) mPagerAdapter
				.getItem(mCurrentPage);
		mFragment.setPTZon();
		supportInvalidateOptionsMenu();
		ActionBar actionBar = getSupportActionBar();
		// The title changes to a done label, because home in PTZ mode calls goNormalState.
		actionBar.setTitle(R.string.actionbar_done);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_TITLE);

	}

	/**
	 * Static so the page fragment can call it on a tap. It only acts in landscape and toggles
	 * between two states: bars hidden, or bars shown with the menu items made visible again.
	 */
	public static void setTapLandscapeControlBar() {
		if (isLandscape) {
			if (mButtonBar.getVisibility() == View.VISIBLE) {
				actionBar.hide();
				mButtonBar.setVisibility(View.GONE);
				mPagerStrip.setVisibility(ViewPager.GONE);
			} else if (mButtonBar.getVisibility() == View.GONE) {
				actionBar.show();
				mButtonBar.setVisibility(View.VISIBLE);
				mPagerStrip.setVisibility(ViewPager.VISIBLE);
				// Items 0, 1 and 3 are re-shown unconditionally. Items 2, 4 and 5 follow the
				// page's PTZ, alarm and SD card capabilities. The audio and chat icons are
				// re-synced with the stream manager's state.
				if (!mSlideState) {
					mOptionsMenu.getItem(0).setVisible(true);
					mOptionsMenu.getItem(1).setVisible(true);
					mOptionsMenu.getItem(3).setVisible(true);
					if (HuntStreamManager.getInstance().isAudioOn()) {
						mOptionsMenu.getItem(1).setIcon(
								R.drawable.audio_out);
					} else {
						mOptionsMenu.getItem(1).setIcon(
								R.drawable.audio_mute);
					}
					if (HuntStreamManager.getInstance().isChatOn()) {
						mOptionsMenu.getItem(0).setIcon(
								R.drawable.chatting_on);
					} else {
						mOptionsMenu.getItem(0).setIcon(
								R.drawable.chatting_off);
					}

					if (mIPCamApplication.inIPCamMode()) {
						mFragment = (SingleIPCamPageFragment) mPagerAdapter
								.getItem(mCurrentPage);
						if (mFragment.getDeviceisPTZ(true)) {
							mOptionsMenu.getItem(2).setVisible(true);
						}
						if (mFragment.getDeviceisAlarm(true)) {
							mOptionsMenu.getItem(4).setVisible(true);
						}
						if (mFragment.getDeviceisSDCard(true)) {
							mOptionsMenu.getItem(5).setVisible(true);
						}
					} else {
						mFragment = (SingleIPCamPageFragment) mPagerAdapter
								.getItem(mCurrentPage);
						if (mFragment.getDeviceisPTZ(false)) {
							mOptionsMenu.getItem(2).setVisible(true);
						}
						if (mFragment.getDeviceisAlarm(false)) {
							mOptionsMenu.getItem(4).setVisible(true);
						}
						// In DVR mode, item 5 is shown without a capability check.
						mOptionsMenu.getItem(5).setVisible(true);

					}
				}
			}
		}
	}

	/**
	 * true moves to the previous page and false to the next, wrapping at both ends. For example,
	 * with 4 pages, page 0 with true goes to 3, and page 3 with false goes to 0. Nothing happens
	 * if mCurrentPage is -1 or past the last page.
	 */
	public static void changePage(Boolean direction) {
		if (mCurrentPage <= mTotalPage - 1 && mCurrentPage != -1) {
			if (direction) {
				if (mCurrentPage != 0) {
					mViewPager.setCurrentItem(mCurrentPage - 1);
				} else {
					mViewPager.setCurrentItem(mTotalPage - 1);
				}
			} else {
				if (mCurrentPage != mTotalPage - 1) {
					mViewPager.setCurrentItem(mCurrentPage + 1);
				} else {
					mViewPager.setCurrentItem(0);
				}
			}
		}
	}

	private Runnable slideShow = new Runnable() {

		@Override
		public void run() {
			// Advances one page and wraps to the first page. With 3 pages, the sequence is 0, 1,
			// 2, 0. The Runnable then reposts itself, so it runs until removeCallbacks is called.
			if (mCurrentPage < mTotalPage - 1) {
				mViewPager.setCurrentItem(mCurrentPage + 1);
			} else {
				mViewPager.setCurrentItem(0);
			}
			slideHandler.postDelayed(this, duration);
		}
	};

	private void showPTZPresetPointDialog(boolean load) {
		// Ten preset labels with no item pre-checked (-1). The load flag picks which listener
		// receives the choice.
		final CharSequence[] points = { "Point1", "Point2", "Point3",
				"Point4", "Point5", "Point6", "Point7", "Point8", "Point9",
				"Point10" };
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.select_preset_point).setSingleChoiceItems(
				points, -1, (load) ? loadPointSelected : savePointSelected);
		dialog.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.create().show();
	}

	DialogInterface.OnClickListener loadPointSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int position) {
			if (mIPCamApplication.inIPCamMode()) {
				Intent intentLoadPoint = new Intent(mContext,
						IPCamService.class);
				intentLoadPoint.putExtra("Command", IPCamService.COMMAND_IPCAM_LOAD_POINT);
				intentLoadPoint.putExtra("IPCamId", mIPCamSelected.getSite()
						.getId());
				// The list position is 0-based, but the service receives a 1-based preset number,
				// so "Point1" sends 1.
				intentLoadPoint.putExtra("IPCamPTZCommand", position + 1);
				startService(intentLoadPoint);
			} else if (mIPCamApplication.inDvrMode()) {
				Intent intentLoadDvrParameter = new Intent(mContext,
						IPCamService.class);
				intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_LOAD_POINT);
				intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite()
						.getId());
				// In DVR mode, the preset is sent with the DVR's site id and the current channel,
				// because presets are per channel.
				intentLoadDvrParameter.putExtra("DvrPTZCommand", position + 1);
				intentLoadDvrParameter
						.putExtra("DvrChannel", mCurrentPage);
				startService(intentLoadDvrParameter);
			}
			dialog.dismiss();
		}
	};

	DialogInterface.OnClickListener savePointSelected = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int position) {
			if (mIPCamApplication.inIPCamMode()) {
				Intent intentLoadPoint = new Intent(mContext,
						IPCamService.class);
				intentLoadPoint.putExtra("Command", IPCamService.COMMAND_IPCAM_SAVE_POINT);
				intentLoadPoint.putExtra("IPCamId", mIPCamSelected.getSite()
						.getId());
				// Saving uses the same 1-based numbering and extras as loading. Only the service
				// command differs.
				intentLoadPoint.putExtra("IPCamPTZCommand", position + 1);
				startService(intentLoadPoint);
			} else if (mIPCamApplication.inDvrMode()) {
				Intent intentLoadDvrParameter = new Intent(mContext,
						IPCamService.class);
				intentLoadDvrParameter.putExtra("Command", IPCamService.COMMAND_DVR_SAVE_POINT);
				intentLoadDvrParameter.putExtra("DvrId", mDvrSelected.getSite()
						.getId());
				intentLoadDvrParameter.putExtra("DvrPTZCommand", position + 1);
				intentLoadDvrParameter
						.putExtra("DvrChannel", mCurrentPage);
				startService(intentLoadDvrParameter);
			}
			dialog.dismiss();
		}
	};

	private TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			mCalendar.set(Calendar.HOUR_OF_DAY, hour);
			mCalendar.set(Calendar.MINUTE, minute);

			mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

			// The calendar's milliseconds are divided by 1000 to get epoch seconds, narrowed to
			// int, and stored in the application, where the playback view reads its start time.
			int playbackTime = (int) (mCalendar.getTimeInMillis() / 1000);
			IPCamApplication.getInstance().setDvrPlaybackTime(playbackTime);

			Intent intentToPlaybackView = new Intent(SingleIPCamView.this,
					DvrPlaybackView.class);
			startActivity(intentToPlaybackView);
		}
	};

	private void DvrTimeSearch() {
		// Change to Set Dvr Time Choose
		Intent intentToPlaybackView = new Intent(this, DvrPlaybackSetting.class);
		intentToPlaybackView.putExtra("logEventChannel",
				mIPCamApplication.getChannelSelected());
		startActivity(intentToPlaybackView);
	}

	private void open_hybrid_secStreaming(final int channel) {
		// The config file is read on a new background thread to keep file I/O off the UI thread.
		// Results are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				File cfg_file = new File(getFilesDir().getPath()
						+ "/"
						+ getResources().getString(R.string.app_name)
						+ "/NVR.cfg");

				if (!cfg_file.exists()) {
					Log.e(TAG, "NVR.cfg doesn't exist");
					return;
				} else {
					Properties properties = new Properties();
					// If loading fails, the exception is printed and properties stays empty.
					// HYBRID_STATUS is then null and is reported as a non-hybrid device.
					try {
						FileInputStream fileInputStream = new FileInputStream(
								cfg_file);
						properties.load(fileInputStream);
					} catch (Exception e) {
						e.printStackTrace();
					}

					final String HYBRID_STATUS = properties
							.getProperty("HYBRID_STATUS");
					if (HYBRID_STATUS == null) {
						Log.e(TAG, "This is not a hybrid device.");
					} else {

						// The status must be a decimal integer. A non-numeric value makes
						// Integer.valueOf throw NumberFormatException on this thread.
						int iHybrid_status = Integer.valueOf(HYBRID_STATUS);

						// Reads the channel's bit of the status; e.g. status 5 (binary 101) gives 1
						// for channels 0 and 2 and 0 for channel 1.
						int check = (iHybrid_status >> channel) & 1;
						Log.d("Test", " [ " + channel + " ]  byte = "
								+ check);
					}
				}
			}
		}).start();
	}

	/**
	 * Posts toasts through IPCamHandler's post. The page fragment is looked up when the Runnable
	 * runs, so the toast uses whichever page is current at that moment.
	 */
	public class LocalHandler extends IPCamHandler {
		public LocalHandler(Context context) {
			super(context);
		}

		public void showToast(final int str) {
			this.post(new Runnable() {
				@Override
				public void run() {
					mFragment = (SingleIPCamPageFragment) mPagerAdapter
							.getItem(mCurrentPage);
					Toast.makeText(mFragment.getActivity(), str,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Reconnects the stream; the size arguments are not used.
	 * @param width
	 * @param height
	 */
	public static void reset(int width, int height) {
		HuntStreamManager.getInstance().CallStreamReconnect();
	}

}
