/*
 * Builds one page of the quad view as rows of tiles and hands the tile views to a
 * QuadIPCamHandler. From then on the page drives the handler only through messages. The split mode
 * is read in onCreateView from the camera settings or from the selected DVR, and it sizes every
 * tile array. isVideoOn keeps register and deregister paired across onResume, onPause and the
 * pager's own start and stop calls. Until the view exists, setScreen only stores the orientation,
 * and the edit methods loop over nothing because mSplitMode is still 0.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.LiveView.NodeThumbView;
import com.sysavia.channel_vision_nvr_2.R;

/**
 * One page of the quad view: a square grid of 4, 9 or 16 tiles run by a QuadIPCamHandler. The
 * tile threads run only between startVideo and stopVideo; onResume starts them on the page the
 * pager shows.
 */
public class QuadIPCamPageFragment extends Fragment {
	/**
	 * Bundle key for the page index that create stores and onCreate reads.
	 */
	public static final String ARG_PAGE = "page_num";
	private int mCurrentPage;
	private int mSplitMode;
	private boolean isLandscape = false;
	/**
	 * Guards register and deregister so that repeated starts or stops do nothing.
	 */
	private boolean isVideoOn = false;
	private IPCamApplication mIPCamApplication;
	private QuadIPCamHandler mQuadIPCamHandler = null;
	private LinearLayout[] mQuadView;
	private NodeThumbView[] mIPCamImage;
	private TextView[] mIPCamText;
	private TextView[] mIPCamIP;
	private LinearLayout[] mEditBar;

	public static QuadIPCamPageFragment create(int pagerNum) {
		QuadIPCamPageFragment quadPageFragment = new QuadIPCamPageFragment();
		Bundle arg = new Bundle();
		arg.putInt(ARG_PAGE, pagerNum);
		quadPageFragment.setArguments(arg);
		return quadPageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Always present, because create sets the arguments and the fragment manager keeps them
		// when it rebuilds the fragment.
		mCurrentPage = getArguments().getInt(ARG_PAGE);
		mIPCamApplication = IPCamApplication.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mIPCamApplication.inIPCamMode()) {
			mSplitMode = mIPCamApplication.getIpcamSplitMode();
		} else {
			mSplitMode = mIPCamApplication.getIPCamPool().getDvr(mIPCamApplication.getDvrSelected()).getDvrSplitMode();
		}
		// All five arrays share one length, so index i names the same tile in each of them.
		mQuadView = new LinearLayout[mSplitMode];
		mIPCamImage = new NodeThumbView[mSplitMode];
		mIPCamText = new TextView[mSplitMode];
		mIPCamIP = new TextView[mSplitMode];
		mEditBar = new LinearLayout[mSplitMode];

		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.quad_page_fragment, container, false);
		// 4, 9 or 16 tiles make 2, 3 or 4 rows of as many tiles.
		int side = (int) Math.sqrt(mSplitMode);
		for (int r = 0; r < side; r++) {
			LinearLayout row = new LinearLayout(getActivity());
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			rootView.addView(row);
			for (int c = 0; c < side; c++) {
				// Row-major index: with 9 tiles, side is 3, so row 1, column 2 gives tile 5.
				final int i = r * side + c;
				mQuadView[i] = (LinearLayout) inflater.inflate(R.layout.quad_page_fragment_tile, row, false);
				row.addView(mQuadView[i]);
				mIPCamImage[i] = (NodeThumbView) mQuadView[i].findViewById(R.id.quad_tile_image);
				mIPCamText[i] = (TextView) mQuadView[i].findViewById(R.id.quad_tile_name);
				mIPCamIP[i] = (TextView) mQuadView[i].findViewById(R.id.quad_tile_ip);
				mEditBar[i] = (LinearLayout) mQuadView[i].findViewById(R.id.quad_tile_edit_bar);
				mQuadView[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The handler is assigned after this loop. Clicks only arrive after
						// onCreateView returns, so it is set by then.
						mQuadIPCamHandler.obtainMessage(QuadIPCamHandler.MSG_GO_SINGLEVIEW, i, 0).sendToTarget();
					}
				});
				// A DVR channel is edited through the NVR's camera settings and cannot be deleted.
				mQuadView[i].findViewById(R.id.quad_tile_edit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mQuadIPCamHandler.obtainMessage(mIPCamApplication.inIPCamMode() ? QuadIPCamHandler.MSG_GO_NODEEDITVIEW
								: QuadIPCamHandler.MSG_EDIT_SINGLEVIEW, i, 0).sendToTarget();
					}
				});
				View deleteButton = mQuadView[i].findViewById(R.id.quad_tile_delete);
				if (mIPCamApplication.inIPCamMode()) {
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mQuadIPCamHandler.obtainMessage(QuadIPCamHandler.MSG_NODEDELETE, i, 0).sendToTarget();
						}
					});
				} else {
					// In DVR mode the delete button is hidden and gets no listener.
					deleteButton.setVisibility(View.GONE);
				}
			}
		}
		// The context must be the QuadIPCamView activity: the handler's delete refreshes it.
		mQuadIPCamHandler = new QuadIPCamHandler(getActivity(), mQuadView, mIPCamImage, mIPCamText, mIPCamIP, mCurrentPage);
		// setScreen may come before the views exist; the flag it stored is applied here.
		setScreen(isLandscape);
		return rootView;
	}

	/**
	 * The page the pager shows starts its tiles; the others only fill in their labels.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The pager marks only the page it shows as visible, so only that page starts video.
		if (getUserVisibleHint()) {
			startVideo();
		} else if (!isVideoOn) {
			// Labels are still filled in when the video is off, so pages next to the visible one
			// show names.
			mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_INFORMATION);
		}
	}

	@Override
	public void onPause() {
		// Stopped before the base onPause, while the handler is still registered.
		stopVideo();
		super.onPause();
	}

	/**
	 * Does nothing before the view exists or while the tiles already run. The tiles get their
	 * nodes before their threads start.
	 */
	public void startVideo() {
		if (mQuadIPCamHandler != null && !isVideoOn) {
			// The flag is set first, so a second call made before the messages run does nothing.
			isVideoOn = true;
			mQuadIPCamHandler.register();
			mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_INFORMATION);
			mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.INITIATE_THREAD);
		}
	}

	public void stopVideo() {
		if (mQuadIPCamHandler != null && isVideoOn) {
			isVideoOn = false;
			mQuadIPCamHandler.sendEmptyMessage(QuadIPCamHandler.DESTROY_THREAD);
			mQuadIPCamHandler.deregister();
		}
	}

	public void setScreen(boolean landscape) {
		isLandscape = landscape;
		// Before onCreateView the flag is only stored, and onCreateView applies it later.
		if (mQuadView != null) {
			if (isLandscape) {
				setLandscape();
			} else {
				setPortrait();
			}
		}
	}

	/**
	 * Full-screen tiles: no labels and no edit buttons.
	 */
	public void setLandscape() {
		for (int i = 0; i < mSplitMode; i++) {
			mIPCamText[i].setVisibility(View.GONE);
			mIPCamIP[i].setVisibility(View.GONE);
			mEditBar[i].setVisibility(View.GONE);
		}
	}

	/**
	 * Leaves edit mode. Labels come back only in the 4-tile layout, as the handler shows them.
	 */
	public void setPortrait() {
		// With 9 or 16 tiles the labels stay hidden; only a split of 4 shows them.
		int labels = (mSplitMode == 4) ? View.VISIBLE : View.GONE;
		for (int i = 0; i < mSplitMode; i++) {
			mIPCamText[i].setVisibility(labels);
			mIPCamIP[i].setVisibility(labels);
			mEditBar[i].setVisibility(View.GONE);
		}
	}

	/**
	 * Before the view exists mSplitMode is 0, so this loop does nothing.
	 */
	public void setEditBtnVisible() {
		for (int i = 0; i < mSplitMode; i++) {
			mEditBar[i].setVisibility(View.VISIBLE);
		}
	}
}
