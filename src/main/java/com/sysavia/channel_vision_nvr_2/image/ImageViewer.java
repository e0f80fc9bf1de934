/*
 * Shows the .jpg snapshots from the application's default snapshot folder full screen, one
 * TransformableImageView per file inside a ViewFlipper, in the reverse of the directory listing
 * order, starting at the index passed in the intent. A touch listener on the flipper passes each
 * event to a GestureDetector and a ScaleGestureDetector: scrolls pan, pinches zoom up to a cap,
 * taps reset or zoom, and horizontal flings change the picture only while it sits at fit size.
 * mTransformContent is the single transform target for all of these, and m_bTouch records whether
 * it has been bound to the current child. When a finger lifts, a short fit animation is stepped
 * frame by frame by mAutoFitRunnable. The delete menu item removes the displayed file and rebuilds
 * every child.
 */
package com.sysavia.channel_vision_nvr_2.image;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.LiveView.TransformableContent;
import com.sysavia.channel_vision_nvr_2.LiveView.TransformableImageView;
import com.sysavia.channel_vision_nvr_2.R;
import com.sysavia.channel_vision_nvr_2.utils.ContentTransformUtils;

import java.io.File;

public class ImageViewer extends Activity {
	private ViewFlipper mFlipper = null;
	private File[] mImageFiles = null;
	private TextView mMessage = null;

	private Animation mAnimationRightIn = null;
	private Animation mAnimationLeftOut = null;
	private Animation mAnimationLeftIn = null;
	private Animation mAnimationRightOut = null;

	private GestureDetector mGestureDetector = null;
	private ScaleGestureDetector mScaleGestureDetector = null;
	/**
	 * Scratch rectangle that getTransformedRegion refills with the content's current transformed
	 * bounds; the fling, double-tap, pinch and pannable checks all reuse it.
	 */
	private RectF mScaledRegion = new RectF();
	/**
	 * False means mTransformContent may still point at an earlier child or still be in FIT_CENTER,
	 * so the next touch rebinds it first through setContentScaleType(3).
	 */
	private boolean m_bTouch = false;
	/**
	 * When set, onScroll zeroes the matching pan component so the content moves along one axis
	 * only.
	 */
	private boolean mIsVerticalTransformLocked = false;
	private boolean mIsHorizontalTransformLocked = false;

	/**
	 * Index of the picture to open; init resets it to 0 when it is past the end of a rebuilt list.
	 */
	private int GridPosition;
	private Animation mFitAnimation;
	TransformableImageView imageView;
	private TransformableContent mTransformContent;
	private View mContentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);

		ActionBar mBar = getActionBar();
		mBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = layoutInflater
				.inflate(R.layout.action_bar_title, null);

		ActionBar.LayoutParams mParams = new ActionBar.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		mParams.gravity = Gravity.CENTER;
		customView.setLayoutParams(mParams);

		TextView mTextView_Title = (TextView) customView
				.findViewById(R.id.actionbar_title);
		mTextView_Title.setText(R.string.enter_album_viewer);
		mBar.setCustomView(customView);

		Intent mIntent = this.getIntent();
		// The default is the field's own value, which is 0 on a fresh activity.
		GridPosition = mIntent.getIntExtra("position", GridPosition);
		mAnimationRightIn = AnimationUtils.loadAnimation(this,
				R.anim.push_right_in);
		mAnimationLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);
		mAnimationLeftIn = AnimationUtils
				.loadAnimation(this, R.anim.push_left_in);
		mAnimationRightOut = AnimationUtils.loadAnimation(this,
				R.anim.push_right_out);
		mGestureDetector = new GestureDetector(this, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(this, mOnScaleListener);

		mGestureDetector
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Zoomed in: reset the scale; otherwise zoom in at the tap point
						ContentTransformUtils.getTransformedRegion(
								mTransformContent, mScaledRegion);
						if (mScaledRegion.width() > mTransformContent
								.getBoundaryWidth()) {
							setContentScaleType(3);
						} else {
							// The 3.0 zoom factor equals MAX_SCALE, the same limit that onScale
							// applies to pinches.
							ContentTransformUtils.zoomBy(mTransformContent,
									3.0f, e.getX(), e.getY());
						}
						return false;
					}

					@Override
					public boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// A confirmed single tap also reapplies scale type 3, the same call as the
						// double tap's reset branch.
						setContentScaleType(3);
						return false;
					}

				});

		// autoFitScreen acts only once mTransformContent is bound, which happens on the first
		// touch or after a page change.
		init();
		autoFitScreen(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button reports RESULT_CANCELED to the caller before closing.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.album_delete:
			if (getImageCount() == 0)
				break;
			// Child index and array index match because init adds exactly one view per file, in
			// array order.
			File selectedfile = mImageFiles[mFlipper.getDisplayedChild()];
			selectedfile.delete();
			// init reloads the folder and rebuilds the children, reopening at GridPosition rather
			// than at the deleted child's index.
			init();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void setContentScaleType(int scale) {
		// Binds the flipper's current child as the transform target and switches it to MATRIX, so
		// the content matrix drives drawing; every call site passes scale type 3.
		imageView = ((TransformableImageView) mFlipper.getCurrentView());
		imageView.setScaleType(ScaleType.MATRIX);
		mTransformContent = imageView;
		ContentTransformUtils.scale(mTransformContent, scale);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation the current child falls back to FIT_CENTER, and clearing m_bTouch makes
		// the next touch reapply matrix scaling for the new boundary size.
		reLocateImage();
		m_bTouch = false;
	}

	private void reLocateImage() {
		if (getImageCount() == 0)
			return;
		// Returning to FIT_CENTER discards any matrix zoom on this child; callers also clear
		// m_bTouch so a later touch switches it back to MATRIX.
		imageView = ((TransformableImageView) mFlipper.getCurrentView());
		imageView.setScaleType(ScaleType.FIT_CENTER);
		mTransformContent = imageView;

	}

	private void init() {
		// init runs both at creation and after every delete, so all of its steps must hold up when
		// repeated.
		mFlipper = (ViewFlipper) findViewById(R.id.image_viewer);
		mMessage = (TextView) findViewById(R.id.image_viewer_message);

		mFlipper.setOnTouchListener(mOnTouchListener);

		loadFiles();
		// Old children are cleared first, so a rebuild after a delete does not append
		// duplicates, and no deleted picture stays on screen.
		mFlipper.removeAllViews();
		// The rebuilt children become the transform target on the next touch.
		m_bTouch = false;
		if (getImageCount() > 0) {
			for (int i = 0; i < mImageFiles.length; i++) {
				// Every file is decoded up front at full resolution (inSampleSize 1), one bitmap
				// per child.
				TransformableImageView view = new TransformableImageView(this);
				Bitmap bm = getBitmap(i);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT));
				view.setImageBitmap(bm);
				view.setScaleType(ScaleType.FIT_CENTER);
				mFlipper.addView(view);
			}

			// Past the end (the last picture deleted) the first one is shown, as ViewAnimator does.
			if (GridPosition >= mImageFiles.length)
				GridPosition = 0;
			// ViewFlipper shows this child without playing any fling animation, since none has
			// been set yet.
			mFlipper.setDisplayedChild(GridPosition);
			// For example, GridPosition 2 in a list of 10 files shows "3/10".
			showMessage(GridPosition);
		} else
			mMessage.setText(R.string.album_no_picture);

	}

	private void showMessage(int position) {
		// The counter is 1-based and blank when the album is empty.
		int iCount = getImageCount();

		if (iCount == 0)
			mMessage.setText("");
		else
			mMessage.setText((position + 1) + "/" + iCount);
	}

	private void loadFiles() {
		try {
			String path = IPCamApplication.SNAPSHOT_PATH_DEFAULT;
			File mFiles = new File(path);

			// Only files accepted by ExtensionFileFilter for "jpg" are listed.
			if (mFiles.exists())
				mImageFiles = mFiles.listFiles(new ExtensionFileFilter("jpg"));

			// Reverse the list order
			for (int i = 0; i < mImageFiles.length / 2; i++) {
				// Swaps mirror pairs up to the middle; with 5 files i runs 0..1, swapping 0 with 4
				// and 1 with 3, and index 2 stays in place.
				File swappingTempFile = mImageFiles[i];
				mImageFiles[i] = mImageFiles[mImageFiles.length - 1 - i];
				mImageFiles[mImageFiles.length - 1 - i] = swappingTempFile;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private Bitmap getBitmap(int position) {
		Bitmap bitmap = null;

		// An index out of range, a missing list or a failed decode all return null, and the view
		// then shows no image.
		if (mImageFiles != null && position > -1
				&& position < mImageFiles.length) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				bitmap = BitmapFactory.decodeFile(mImageFiles[position]
						.getAbsolutePath(), options);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return bitmap;
	}

	private int getImageCount() {
		// A null list counts as zero, which is what the empty-album guards test.
		return (mImageFiles == null) ? 0 : mImageFiles.length;
	}

	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			float scaledWidth = mScaledRegion.width();// 圖案目前Zoom後的長
			float boundaryWidth = mTransformContent.getBoundaryWidth();// 螢幕目前的長
			float scaledHeight = mScaledRegion.height();// 圖案目前Zoom後的高
			float boundaryHeight = mTransformContent.getBoundaryHeight();// 螢幕目前的高

			// Paging needs more than 120 px of horizontal travel and the picture at fit size on at
			// least one axis. With a 1080 px boundary a width of 1080.4 floors to 1080 and passes;
			// at 1500 px wide the swipe only pans. A rightward swipe shows the previous picture,
			// and ViewFlipper wraps at both ends.
			if ((e2.getX() - e1.getX() > 120)
					&& (Math.floor(scaledWidth) == boundaryWidth || Math
							.floor(scaledHeight) == boundaryHeight)) {
				mFlipper.setInAnimation(mAnimationLeftIn);
				mFlipper.setOutAnimation(mAnimationRightOut);
				mFlipper.showPrevious();
				showMessage(mFlipper.getDisplayedChild());
				// The new child must become the transform target, so the touch flag is cleared and
				// reLocateImage binds it at FIT_CENTER.
				m_bTouch = false;

				reLocateImage();

			} else if ((e2.getX() - e1.getX() < -120)
					&& (Math.floor(scaledWidth) == boundaryWidth || Math
							.floor(scaledHeight) == boundaryHeight)) {
				mFlipper.setInAnimation(mAnimationRightIn);
				mFlipper.setOutAnimation(mAnimationLeftOut);
				mFlipper.showNext();
				showMessage(mFlipper.getDisplayedChild());
				m_bTouch = false;

				reLocateImage();

			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mTransformContent != null) {
				// distanceX and distanceY are the previous position minus the current one, so
				// negating them moves the content with the finger.
				float dx = mIsHorizontalTransformLocked ? 0 : distanceX;
				float dy = mIsVerticalTransformLocked ? 0 : distanceY;
				ContentTransformUtils
						.panWithBoundary(mTransformContent, -dx, -dy);
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {

		}
	};

	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int iAction;

			// An empty album has no picture to transform.
			if (getImageCount() == 0)
				return true;
			if (!m_bTouch) {// 若第一次觸控
				setContentScaleType(3);
				m_bTouch = true;
			}

			// Both detectors receive every event: the gesture detector handles taps, scrolls and
			// flings, and the scale detector handles pinches.
			mGestureDetector.onTouchEvent(event);
			mScaleGestureDetector.onTouchEvent(event);
			// Masking strips the pointer-index bits, so a second finger's events are not mistaken
			// for the base actions below.
			iAction = (event.getAction() & MotionEvent.ACTION_MASK);

			switch (iAction) {
			case MotionEvent.ACTION_DOWN:

				// While a finger is down, ancestors are asked not to intercept, so pans and
				// pinches reach this listener.
				stopInterceptEvent();
				break;

			case MotionEvent.ACTION_UP:
				// On lift, interception is allowed again and an animated fit eases the content
				// back within bounds.
				startInterceptEvent();
				autoFitScreen(false);
				break;
			case MotionEvent.ACTION_CANCEL:

				stopInterceptEvent();
				break;
			}

			// Every event is consumed, so the flipper gets no other touch handling.
			return true;
		}
	};

	private ScaleGestureDetector.OnScaleGestureListener mOnScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
		// The last pinch focus, so moving both fingers pans by the focus change before each zoom
		// step.
		private float mPivotX;
		private float mPivotY;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPivotX = detector.getFocusX();
			mPivotY = detector.getFocusY();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mTransformContent != null) {
				float fx = detector.getFocusX();
				float fy = detector.getFocusY();
				float dx = fx - mPivotX;
				float dy = fy - mPivotY;
				ContentTransformUtils.panBy(mTransformContent, dx, dy);
				ContentTransformUtils.getTransformedRegion(mTransformContent,
						mScaledRegion);
				float scaleFactor = detector.getScaleFactor();
				// Zooming out is always allowed, but zooming in stops once the scaled width passes
				// boundary width × MAX_SCALE; with a 1080 px boundary that is 3240 px.
				if (scaleFactor <= 1.0f
						|| mScaledRegion.width() <= mTransformContent
								.getBoundaryWidth() * MAX_SCALE) {
					ContentTransformUtils.zoomBy(mTransformContent,
							scaleFactor, fx, fy);
				}
				mPivotX = fx;
				mPivotY = fy;
			}
			return true;
		}
	};

	public void autoFitScreen(boolean immediate) {

		if (mTransformContent != null) {
			// immediate gives a zero-length fit; otherwise the fit lasts FIT_ANIM_DURATION (300
			// ms).
			long duration = immediate ? 0 : FIT_ANIM_DURATION;
			mFitAnimation = ContentTransformUtils.createFitBoundaryAnimation(
					mTransformContent, duration);
			// A null animation leaves the current matrix unchanged.
			if (mFitAnimation != null) {
				mFitAnimation.start();
				// The runnable steps the animation starting on the next frame.
				ViewCompat.postOnAnimation((View) mTransformContent,
						mAutoFitRunnable);
			}
		}
	}

	private void stopInterceptEvent() {
		// The request goes to the current child's parent and travels up the view hierarchy.
		mFlipper.getCurrentView().getParent()
				.requestDisallowInterceptTouchEvent(true);
	}

	private void startInterceptEvent() {
		mFlipper.getCurrentView().getParent()
				.requestDisallowInterceptTouchEvent(false);
	}

	public boolean isTowardRightPannable() {
		if (mTransformContent != null) {
			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			// A left edge beyond the screen's left side means content is hidden there.
			return mScaledRegion.left < 0;
		}
		return false;
	}

	public boolean isTowardLeftPannable() {
		if (mTransformContent != null) {
			int boundaryWidth = mTransformContent.getBoundaryWidth();
			ContentTransformUtils.getTransformedRegion(mTransformContent,
					mScaledRegion);
			// A right edge past the boundary width means content is hidden on the right.
			return mScaledRegion.right > boundaryWidth;
		}
		return false;
	}

	private final Runnable mAutoFitRunnable = new Runnable() {
		private final Transformation mTransform = new Transformation();

		@Override
		public void run() {
			if (mTransformContent != null
					&& mFitAnimation != null
					&& mFitAnimation.getTransformation(
							AnimationUtils.currentAnimationTimeMillis(),
							mTransform)) {
				// Each frame samples the animation at the current animation time and applies the
				// resulting matrix, then reposts itself until getTransformation returns false.
				mTransformContent.setContentMatrix(mTransform.getMatrix());
				ViewCompat.postOnAnimation((View) mTransformContent, this);
			}
		}
	};
	private static final long FIT_ANIM_DURATION = 300;
	private static final int MAX_SCALE = 3;

	private static final int MAX_WIDTH = 250, MAX_HEIGHT = 188;

}
