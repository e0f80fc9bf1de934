/*
 * Turns touch gestures on the live view into pan and tilt messages posted to an IPCamHandler.
 * onTouch feeds every event to a GestureDetector, which calls back into this same object. Only
 * onFling acts: it measures the travel on each axis and posts a direction message when that travel
 * passes a fixed threshold. All other gesture callbacks do nothing.
 */
package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.sysavia.channel_vision_nvr_2.IPCamHandler;

public class SingleIPCamGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener {
	
	private static final String TAG = "mSingleIPCamTouchManager";
	private IPCamHandler mSingleIPCamHandler;
	/**
	 * The minimum travel, in pixels, between the fling's start and end points on each axis before
	 * a message is sent.
	 */
	private static final int PTZ_THRESHOLD_X = 100;
	private static final int PTZ_THRESHOLD_Y = 100;
	private GestureDetector mGestureDetector;
	
	public SingleIPCamGestureDetector(IPCamHandler handler) {
		super();
		mSingleIPCamHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's return value tells the view whether the event was consumed.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Returning true for the down event lets onTouch claim the gesture, so the later move and
		// up events arrive and a fling can be detected.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint, float flingSpeedX, float flingSpeedY) {
		
		Log.d(TAG, "Fling Event");
		float flingStartPointX = flingStartPoint.getX(),
				flingStartPointY = flingStartPoint.getY(),
				flingEndPointX = flingEndPoint.getX(),
				flingEndPointY = flingEndPoint.getY();
		
		float absFlingDistanceX = Math.abs(flingStartPointX - flingEndPointX),
				absFlingDistanceY = Math.abs(flingStartPointY- flingEndPointY),
				flingRatio =  absFlingDistanceX/absFlingDistanceY;
		
		Boolean flingDirectionX;
		// True when the finger moved right, or down for the Y axis, since screen coordinates grow
		// rightward and downward.
		flingDirectionX = (flingStartPointX < flingEndPointX);
		Boolean	flingDirectionY;
		flingDirectionY = (flingStartPointY < flingEndPointY);

		// horizontal fling: right / left PTZ message
		if (absFlingDistanceX > PTZ_THRESHOLD_X) {
			// A rightward drag sends MSG_FLING_LEFT. For example, a drag from (50,300) to
			// (400,100) has X travel 350, above 100, with start < end, so MSG_FLING_LEFT is sent.
			if (flingDirectionX)
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_LEFT);
			else
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_RIGHT);
		}
		
		// vertical fling: down / up PTZ message
		if (absFlingDistanceY > PTZ_THRESHOLD_Y) {
			// The axes are checked separately, so a diagonal fling can post two messages.
			// Continuing the example, Y travel is 200 with start > end, which adds MSG_FLING_UP.
			if (flingDirectionY)
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_DOWN);
			else
				mSingleIPCamHandler.sendEmptyMessage(SingleIPCamView.MSG_FLING_UP);
		}
			
		// The fling counts as handled even when neither threshold is crossed.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent event) {
				
	}

	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX,
			float distanceY) {
		// Scrolls are left unconsumed, so no pan happens while dragging.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// Do nothing
		return false;
	}

	
	
}
