/*
 * Reuses the schedule touch controller's gestures for live and playback views and routes its click
 * and swipe messages to the screen that holds the view. The context given at construction becomes
 * the ScreenHandler's mContext, and each message is matched against that screen's class. Messages
 * for screens that do not handle them are ignored.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.os.Message;
import android.view.View;

import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.LogBrowser.DvrPlaybackView;
import com.sysavia.channel_vision_nvr_2.LogBrowser.LogBrowser;
import com.sysavia.channel_vision_nvr_2.LogBrowser.TouchController_schedule;
import com.sysavia.channel_vision_nvr_2.PushVideo.PushVideoActivity;
import com.sysavia.channel_vision_nvr_2.SingleIPCamView.SingleIPCamView;

/**
 * Pinch zoom, pan, double-tap zoom and auto-fit for the live and playback views. It is
 * TouchController_schedule with its own handler: a single tap toggles the landscape bars of the
 * screen that shows the view, and a fling at fit size turns the single view's page.
 */
public class TouchController extends TouchController_schedule {

	public TouchController(Context context, View content) {
		super(context, content, new ScreenHandler(context));
	}

	/**
	 * Takes the schedule controller's tap and fling messages and hands them to the static helper
	 * of the screen that is the view's context. Those helpers check the screen's state themselves.
	 */
	private static class ScreenHandler extends IPCamHandler {

		public ScreenHandler(Context context) {
			super(context);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LogBrowser.MSG_SCHEDULE_CLICK:
				// The helpers are static: the call reaches the screen class, not the instance held
				// in mContext.
				if (mContext instanceof SingleIPCamView) {
					SingleIPCamView.setTapLandscapeControlBar();
				} else if (mContext instanceof DvrPlaybackView) {
					DvrPlaybackView.setTapLandscapeControlBar();
				} else if (mContext instanceof PushVideoActivity) {
					PushVideoActivity.setShowActionBar();
				}
				break;
			// Only SingleIPCamView turns pages, and other screens drop swipes; RIGHT passes true
			// to changePage and LEFT false.
			case LogBrowser.MSG_SCHEDULE_LEFT:
			case LogBrowser.MSG_SCHEDULE_RIGHT:
				// A finger moving right brings back the previous page, as in the page strip.
				if (mContext instanceof SingleIPCamView) {
					SingleIPCamView.changePage(msg.what == LogBrowser.MSG_SCHEDULE_RIGHT);
				}
				break;
			}
		}
	}
}
