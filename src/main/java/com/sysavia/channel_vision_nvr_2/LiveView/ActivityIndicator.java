/*
 * A large progress spinner whose start and stop post their visibility change through a Handler
 * bound to the constructing thread, so callers on any thread can show or hide it; posts run in
 * order, so the last call wins.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ActivityIndicator extends ProgressBar {
	private Handler mHandler = new Handler();
	
	public ActivityIndicator(Context context) {
		super(context);
		initView();
	}

	public ActivityIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ActivityIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {

	}
	
	public void start() {
		mHandler.post(new Runnable() {
			public void run() {
				setVisibility(VISIBLE);
			}
		});
	}

	public void stop() {
		mHandler.post(new Runnable() {
			public void run() {
				// GONE rather than INVISIBLE, so the spinner also gives up its layout space.
				setVisibility(GONE);
			}
		});
	}
}
