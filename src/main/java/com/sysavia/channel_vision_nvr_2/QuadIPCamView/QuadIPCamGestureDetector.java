/*
 * Turns horizontal flings on a touched view into page-change messages for a QuadIPCamHandler.
 * onTouch feeds every event to a GestureDetector that reports back to this object, and onDown
 * returns true so the detector keeps tracking the gesture until it can report a fling.
 */
package com.sysavia.channel_vision_nvr_2.QuadIPCamView;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class QuadIPCamGestureDetector implements View.OnTouchListener, GestureDetector.OnGestureListener{
	private static final String TAG = "QuadIPCamTouchManager";
	private GestureDetector mGestureDetector;
	private QuadIPCamHandler mQuadIPCamHandler;
	
	public QuadIPCamGestureDetector(QuadIPCamHandler handler){
		Log.d(TAG, "Install Gesture Detector");
		mQuadIPCamHandler = handler;
		mGestureDetector = new GestureDetector(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		
		return true;
	}

	@Override
	public boolean onFling(MotionEvent flingStartPoint, MotionEvent flingEndPoint,
			float flingSpeedX, float flingSpeedY) {
		
		Log.d(TAG, "Fling Event");
		
		// Get fling start point
		float flingStartPointX = flingStartPoint.getX();
		float flingStartPointY = flingStartPoint.getY();
		
		// Get fling end point
		float flingEndPointX = flingEndPoint.getX();
		float flingEndPointY = flingEndPoint.getY();
		
		float absFlingDistanceX = Math.abs(flingStartPointX-flingEndPointX);
		float absFlingDistanceY = Math.abs(flingStartPointY-flingEndPointY);
		// With no vertical travel the float division gives Infinity, which still counts as
		// horizontal.
		float flingSlope = absFlingDistanceX / absFlingDistanceY;
		
		Boolean flingDirection = flingStartPointX < flingEndPointX;
		
		// Needs over twice as much horizontal as vertical travel and more than 100 px: 300 across
		// and 100 down gives 3.0 and turns a page, while 150 across and 100 down gives 1.5 and is
		// ignored.
		if(flingSlope > 2.0 && absFlingDistanceX > 100){
			// A rightward swipe goes back a page and a leftward one goes forward.
			if(flingDirection){
				Log.d(TAG, "Fling to Right");
                mQuadIPCamHandler.sendEmptyMessage(
                		QuadIPCamHandler.PREVIOUS_PAGE);
			}else{
				Log.d(TAG, "Fling to Left");
                mQuadIPCamHandler.sendEmptyMessage(
                		QuadIPCamHandler.NEXT_PAGE);
			}
		}
        
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		
		return false;
	}
}
