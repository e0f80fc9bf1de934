/*
 * Turns touches on a view into pinch zoom, drag panning, double-tap zoom, and tap or swipe
 * messages for the schedule screen's handler. onTouch passes every event to a GestureDetector and
 * a ScaleGestureDetector, whose listeners change the TransformableContent through
 * ContentTransformUtils. The listeners share mScaledRegion as a scratch rectangle and use
 * mIsScaling so that a drag does not pan during a pinch. When a finger lifts, autoFitScreen
 * animates the content back inside its boundary, and mAutoFitRunnable applies one animation step
 * per display frame. While a finger is down the parent may not intercept events, and lifting the
 * finger allows it again.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.sysavia.channel_vision_nvr_2.IPCamHandler;
import com.sysavia.channel_vision_nvr_2.LiveView.TransformableContent;
import com.sysavia.channel_vision_nvr_2.utils.ContentTransformUtils;

//功能：提供 手指手勢放大縮小平移等等
public class TouchController_schedule implements View.OnTouchListener
{
	/**
	 * Set by autoFitScreen and read on each frame by mAutoFitRunnable, so a new fit replaces the
	 * one the runnable is following.
	 */
	private Animation mFitAnimation;
	/**
	 * When true, onScroll drops the vertical part of each drag, and the horizontal lock works the
	 * same way.
	 */
	private boolean mIsVerticalTransformLocked = false;
	private boolean mIsHorizontalTransformLocked = false;
	/**
	 * True from onScaleBegin to onScaleEnd, and onScroll does not pan while it is set.
	 */
	private boolean mIsScaling = false;
	/**
	 * Scratch rectangle for the content's current transformed bounds, refilled before each read by
	 * the pinch, fling, double-tap and pannable checks.
	 */
	private final RectF mScaledRegion = new RectF();
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private IPCamHandler mCamHandler;

	
	/**
	 * This is null when the view is not TransformableContent; scale, scroll, fling, double tap and
	 * auto-fit then do nothing.
	 */
	private TransformableContent mTransformContent;
	private View mContentView;
	
	/**
	 * Caps pinch growth at three times the boundary width and is also the zoom factor of a double
	 * tap.
	 */
	private static final int MAX_SCALE = 3;
	private static final long FIT_ANIM_DURATION = 300;


	

	
	//放大縮小 手勢
	private ScaleGestureDetector.OnScaleGestureListener mOnScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener()
	{
		// Focus point of the previous scale callback, so each step pans by how far the focus moved
		// since then.
		private float mPrevX;
		private float mPrevY;

		@Override
		//多指按下開始縮放時
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			mIsScaling = true;
			mPrevX = detector.getFocusX();		//concept: focal point of the gesture
			mPrevY = detector.getFocusY();		//concept: focal point of the gesture
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (mTransformContent != null)
			{
				float posX = detector.getFocusX();
				float posY = detector.getFocusY();
				// Example: the focus moves from (100,200) to (110,195), so the content pans by
				// (10,-5) before zooming around the new focus.
				float dx = posX - mPrevX;
				float dy = posY - mPrevY;
				ContentTransformUtils.panBy(mTransformContent, dx, dy); // 依焦點移動量平移
				ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);

				float factor = detector.getScaleFactor(); // 兩指間距 相對於 上一次的變化量
				float currentWidth = mScaledRegion.width();
				final float max_width = MAX_SCALE * mTransformContent.getBoundaryWidth();
				// 超過最大倍率時不再放大
				if (!(factor > 1.f && currentWidth > max_width))
				{
					ContentTransformUtils.zoomBy(mTransformContent, factor, posX, posY); // 放大縮小比例
				}

				mPrevX = posX;
				mPrevY = posY;
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			mIsScaling = false;
		}

		
	};

	
	//手指滑動手勢
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener()
	{
		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// While two fingers scale, onScale pans by their focus already.
			if (mTransformContent != null && !mIsScaling)
			{
				// The distances are previous minus current positions, so they are negated below to
				// make the content follow the finger.
				if (mIsHorizontalTransformLocked)
				{
					distanceX = 0;
				}

				if (mIsVerticalTransformLocked)
				{
					distanceY = 0;
				}
				ContentTransformUtils.panWithBoundary(mTransformContent, -distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{					
			if (mTransformContent == null)
			{
				return true;
			}
			final RectF transformedRegion = mScaledRegion;
			final float flingThreshold = 100.0f;
			
			ContentTransformUtils.getTransformedRegion(mTransformContent, transformedRegion);			
			
			float current_width = transformedRegion.width();
			float original_width = mTransformContent.getBoundaryWidth();
			
			float current_height = transformedRegion.height();
			float original_height = mTransformContent.getBoundaryHeight();		
			
			float e1_X = e1.getX();
			float e2_X = e2.getX();
			
			float gap = Math.abs(e1_X - e2_X);												//取得絕對值		
			// True when the finger ended to the right of where it went down. Only horizontal
			// travel picks the direction.
			boolean leftOrRight = (e1_X < e2_X);							//向右為true
																							//僅在內容寬或高與邊界相同(未放大)時切換
			
			if((gap > flingThreshold && (Math.floor(current_width) == original_width)) ||
								(gap > flingThreshold && (Math.floor(current_height) == original_height)))
			{	
				if(leftOrRight)
				{
					Log.d("TestDestrue", "Right !!");
					
					mCamHandler.sendEmptyMessage(LogBrowser.MSG_SCHEDULE_RIGHT); // 向右滑動
				}
				else
				{
					Log.d("TestDestrue", "Left !!");
					
					mCamHandler.sendEmptyMessage(LogBrowser.MSG_SCHEDULE_LEFT); // 向左滑動
				}
			}
		
			Log.d("TestDestrue", "onFling- flingStartPointX = " + e1_X + " flingEndPointX = " + e2_X + " Width = " + Math.floor(current_width));
			
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}
	};

	
	//創建手勢物件並制定各個事件如果發生怎麼動作
	public TouchController_schedule(Context context, View content, IPCamHandler mIpCamHandler)
	{
		super();
		// Field initializers run before this body, so both listener fields already hold their
		// objects here.
		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context, mOnScaleGestureListener);
		mCamHandler = mIpCamHandler;
		//配備各種手勢方法原型
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener()
		{
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Called only after the double-tap timeout passes with no second tap, so a double
				// tap never also sends the click message.
				Log.d("Gesture", "Live SingleTap!!!");
				
				//send single tap message
				mCamHandler.sendEmptyMessage(LogBrowser.MSG_SCHEDULE_CLICK);
				
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e)
			{
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (mTransformContent == null)
				{
					return false;
				}
				ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
				float posX = e.getX();
				float posY = e.getY();				
				
				Log.i("Gesture", "mScaledRegion.width = " + mScaledRegion.width() + " mTransformContent = " + mTransformContent.getBoundaryWidth());
					
				// When the content is wider than its boundary it goes through scale type 2, the
				// same call setContentScaleType makes. Otherwise it zooms by MAX_SCALE around the
				// tap point.
				if(mScaledRegion.width() > mTransformContent.getBoundaryWidth())
				{
					ContentTransformUtils.scale(mTransformContent, 2);
				}
				else
				{
					ContentTransformUtils.zoomBy(mTransformContent, MAX_SCALE, posX, posY); // 放大縮小比例
				}
				
				return false;			
			}
		});

		mContentView = content;
		// For any other view, mTransformContent stays null and the transform gestures do nothing.
		if (content instanceof TransformableContent)
		{
			mTransformContent = (TransformableContent) (content);
		}
		// A zero duration applies the fit at once. This must come after mTransformContent is set,
		// or it does nothing.
		autoFitScreen(true);
	}
	
	//鎖住水平移動 取消使能
	public void lockHorizontalTransformation()
	{
		mIsHorizontalTransformLocked = true;
	}

	//解鎖水平移動
	public void unlockHorizontalTransformation()
	{
		mIsHorizontalTransformLocked = false;
	}

		
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Return values of both detectors are ignored. onTouch always returns true so the view
		// keeps getting the moves and the up of each gesture.
		mGestureDetector.onTouchEvent(event);
		mScaleGestureDetector.onTouchEvent(event);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action)
		{
			// At down or cancel, the parent is told not to intercept so it cannot take over a
			// drag. At the final up, interception is allowed again and the content is eased back
			// into its boundary. Pointer-up events fall through untouched.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_DOWN:
				stopInterceptEvent();
				break;
			case MotionEvent.ACTION_UP:
				startInterceptEvent();
                autoFitScreen(false);
				break;
		}
		return true;
	}

	//讓Content autoFit
	public void autoFitScreen(boolean disableAnimation)
	{
		if (mTransformContent != null)
		{
			// Duration is 0 when called from the constructor and 300 ms after a gesture.
			long duration = disableAnimation ? 0 : FIT_ANIM_DURATION;
			mFitAnimation = ContentTransformUtils.createFitBoundaryAnimation(mTransformContent, duration);
			// When no animation is returned, no frame runnable is posted.
			if (mFitAnimation != null)
			{
				mFitAnimation.start();
				post(mAutoFitRunnable);
			}
		}
	}
	
	
	public boolean isTowardRightPannable()
	{
		
		if(mTransformContent != null)
		{
			ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
			Log.d("TestDestrue", "Right return True");
			// A negative left edge means content is hidden past the left side, so dragging right
			// can show more.
			return mScaledRegion.left < 0;			
		}
		Log.d("TestDestrue", "Right return false");
		return false;		
	}
	
	public boolean isTowardLeftPannable()
	{
		if (mTransformContent != null)
		{
			int boundWidth = mTransformContent.getBoundaryWidth();
			ContentTransformUtils.getTransformedRegion(mTransformContent, mScaledRegion);
			
			Log.d("TestDestrue", "Right return True");
			// Content extending past the boundary's right edge can be dragged left.
			return mScaledRegion.right > boundWidth;
		}
		Log.d("TestDestrue", "Left return false");
		return false;
	}	
	
	

	//設定Content的scale方式
	public void setContentScaleType(int scaleType)
	{
		if (mTransformContent != null)
		{
			ContentTransformUtils.scale(mTransformContent, scaleType);
		}
	}

	//autoFitScreen 使用的逐幀動畫
	private final Runnable mAutoFitRunnable = new Runnable()
	{
		private final Transformation mTransform = new Transformation();
		
		@Override
		public void run()
		{
			// getTransformation returns true while the animation has frames left. Each frame sets
			// the matrix and reposts, and the loop ends once it returns false or either field is
			// null.
			if ((mTransformContent != null) && (mFitAnimation != null) && (mFitAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransform)))
			{
				mTransformContent.setContentMatrix(mTransform.getMatrix());
				post(this);
			}
		}
	};

	private void startInterceptEvent()
	{
		// Passing false lets the parent take touch events again. stopInterceptEvent passes true to
		// block it.
		mContentView.getParent().requestDisallowInterceptTouchEvent(false);
	}

	private void stopInterceptEvent()
	{
		mContentView.getParent().requestDisallowInterceptTouchEvent(true);
	}

	private void post(Runnable runnable)
	{
		// Runs the runnable on the view's next animation frame.
		ViewCompat.postOnAnimation(mContentView, runnable);
	}
}
