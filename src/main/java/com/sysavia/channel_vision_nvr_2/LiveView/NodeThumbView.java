/*
 * Fills one quad-view tile with a node's picture by fetching single snapshots in a loop. A set
 * method picks the node and its snapshot URL, and start shows a placeholder for the node's state.
 * The tile thread then calls update over and over; each call blocks on the fetch and the pause and
 * posts the picture to the UI thread. reset empties the tile, which makes the next update return
 * false.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;
import com.sysavia.channel_vision_nvr_2.NodeManager.IPCamController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeState;
import com.sysavia.channel_vision_nvr_2.R;

/**
 * One tile of the quad view. It shows a node's picture by polling single JPEG snapshots, so many
 * tiles can run at once without the shared stream manager. The quad handler's tile thread calls
 * update() in a loop.
 */
public class NodeThumbView extends FrameLayout {
	/**
	 * Pause after each poll, so a tile asks for about two pictures a second.
	 */
	private static final long UPDATE_INTERVAL = 500;
	private ImageView mImageView;
	private ActivityIndicator mLoadingView;
	private Handler mHandler = new Handler();
	/**
	 * Written on the UI thread by the set methods and reset, and read by the tile thread in
	 * update.
	 */
	private NodeController mController;
	private String mUrl;

	public NodeThumbView(Context context) {
		super(context);
		initView(context);
	}

	public NodeThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public NodeThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mImageView = new ImageView(context);
		mImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImageView);

		mLoadingView = new ActivityIndicator(context);
		FrameLayout.LayoutParams loadingLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingLayoutParams.gravity = Gravity.CENTER;
		mLoadingView.setLayoutParams(loadingLayoutParams);
		mLoadingView.setVisibility(GONE);
		addView(mLoadingView);
	}

	/**
	 * GET /GetImage.cgi?Size=cif.
	 */
	public void setIpcam(IPCamController controller) {
		// Clearing first removes the previous node's picture and spinner before the new node is
		// set.
		reset();
		mController = controller;
		mUrl = controller.getSite().getSnapshotApi();
	}

	/**
	 * The snapshot channel counts from 1, as in IPCamController.updateSnapshot.
	 */
	public void setVideoServer(IPCamController controller, int channel) {
		reset();
		mController = controller;
		// Channel 0 asks the camera for snapshot channel 1.
		mUrl = controller.getSite().getSnapshotApi(channel + 1);
	}

	/**
	 * GET /GetJPG.cgi?CH=<channel+1>, the DVR's snapshot of one channel.
	 */
	public void setDvr(DvrController controller, int channel) {
		reset();
		mController = controller;
		mUrl = controller.getSite().getDvrSnapshotApi(channel);
	}

	/**
	 * Empties the tile; update() then returns false.
	 */
	public void reset() {
		mController = null;
		mUrl = null;
		// These calls touch views, so reset belongs on the UI thread.
		mLoadingView.stop();
		mImageView.setImageResource(R.drawable.transparent);
	}

	/**
	 * Shows the node's state until the first picture arrives: the spinner when online, the
	 * loading image while it connects, otherwise the offline image.
	 */
	public void start() {
		// A set method must have been called first; mController is null otherwise.
		NodeState state = mController.getState();
		if (state.isOnline()) {
			// The spinner stays until update posts the first picture.
			mLoadingView.start();
		} else if (state.isLoading()) {
			mImageView.setImageResource(R.drawable.loading);
		} else {
			mImageView.setImageResource(R.drawable.offline);
		}
	}

	/**
	 * Fetches one picture (blocking) and posts it to the tile, then pauses. Returns false only
	 * when the tile has no node. A node that is not online is asked again once it is, and a failed
	 * fetch is retried on the next call.
	 */
	public boolean update() {
		// Both fields are read once, so a reset or a new node set on the UI thread during this
		// call does not mix the old URL with the new node.
		NodeController controller = mController;
		final String url = mUrl;
		if (controller == null) {
			return false;
		}
		// An offline or connecting node is not fetched; the call only pauses, so the loop keeps
		// checking its state.
		if (controller.getState().isOnline()) {
			// Kept at its own size (0 x 0); the image view fits it into the tile.
			final Bitmap bitmap = ImageUtil.ResizeBitmap(url, 0, 0, true);
			if (bitmap != null) {
				// The check on the UI thread compares references: after reset (null) or a set call
				// that stores a different string object, the pending picture is dropped.
				mHandler.post(new Runnable() {
					public void run() {
						// A picture of a node the tile no longer shows is dropped.
						if (url == mUrl) {
							mLoadingView.stop();
							mImageView.setImageBitmap(bitmap);
						}
					}
				});
			} else {
				LogUtil.d("NodeThumbView: no picture from " + url);
			}
		}
		try {
			Thread.sleep(UPDATE_INTERVAL);
		} catch (InterruptedException e) {
			// An interrupt during the pause also returns false, just as an empty tile does.
			return false;
		}
		return true;
	}
}
