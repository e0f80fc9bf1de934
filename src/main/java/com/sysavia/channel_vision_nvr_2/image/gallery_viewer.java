/*
 * Shows the .jpg snapshots from the application's default snapshot folder as a Gallery strip built
 * by ImageAdapter above an ImageSwitcher that fades between pictures. Selecting a gallery item
 * records its path in photoURL and loads it into the switcher; the first selection instead uses
 * the grid position from the intent. The activity is the touch listener for the switcher and its
 * views: one-finger drags and two-finger pinches rebuild a shared matrix from a snapshot taken
 * when the gesture starts, and apply it to the current ImageView. The delete menu item removes the
 * file in photoURL and rebuilds the gallery from a new listing.
 */
package com.sysavia.channel_vision_nvr_2.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher.ViewFactory;

import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class gallery_viewer extends Activity implements OnTouchListener {
	private ImageSwitcher mImageSwitcher;
	private Gallery mGallery;
	private File[] mImageFiles = null;
	private int GridPosition;
	private String photoURL;
	private String firstGridView;
	private List<String> ImageList = null;
	/**
	 * matrix holds the accumulated transform; eventMatrix is its snapshot at gesture start, and
	 * each move rebuilds from that snapshot so changes are not compounded.
	 */
	Matrix matrix = new Matrix();
	Matrix eventMatrix = new Matrix();
	/**
	 * One of NONE, DRAG or ZOOM; only ACTION_MOVE reads it.
	 */
	int touchState = NONE;
	/**
	 * These are static, so every instance of the activity shares them.
	 */
	static float eventDistance = 0;
	static float centerX = 0;
	static float centerY = 0;
	static final int DRAG = 1;
	static final int NONE = 0;
	static final int ZOOM = 2;
	static final float MIN_DIST = 50f;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_viewer);
		setTitle(R.string.main_menu_title);
		Intent mIntent = this.getIntent();
		GridPosition = mIntent.getIntExtra("position", GridPosition);
		// The caller must supply this extra, because onItemSelected calls equals on it.
		firstGridView = mIntent.getStringExtra("firstGridView");

		ImageList = getloadFiles();

		mGallery = (Gallery) findViewById(R.id.gallery_viewer);
		mImageSwitcher = (ImageSwitcher) findViewById(R.id.imageSwitcher_viewer);

		mGallery.setAdapter(new ImageAdapter(this, 100, 50, ImageList));
		mGallery.setSpacing(10);

		mGallery.setOnItemSelectedListener(new MyOnItemSelectedListener());
		mImageSwitcher.setOnTouchListener(this);
		// ImageSwitcher calls makeView for each of its two child views as soon as the factory is
		// set.
		mImageSwitcher.setFactory(new MyViewFactory());
		mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
	}

	private class MyViewFactory implements ViewFactory {
		public View makeView() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 2 halves each dimension; for example, a 1920×1080 file decodes to
			// 960×540.
			options.inSampleSize = 2;
			options.inPurgeable = true;
			Bitmap bitmap = BitmapFactory.decodeFile(photoURL, options);
			ImageView i = new ImageView(gallery_viewer.this);
			// MATRIX lets onTouch's matrix control the image's placement and scale.
			i.setScaleType(ImageView.ScaleType.MATRIX);
			i.setImageBitmap(bitmap);
			i.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			i.setOnTouchListener(gallery_viewer.this);
			return i;
		}
	}

	private class MyOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			int check_position;
			// On the first selection, show the image picked in the grid
			if (firstGridView.equals("true")) {
				check_position = GridPosition;
				firstGridView = "false";
			} else
				check_position = position;

			// photoURL always names the picture on screen, and delete acts on it.
			photoURL = ImageList.get(check_position);
			mImageSwitcher.setImageURI(Uri.parse(ImageList
					.get(check_position)));
			mImageSwitcher.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_album_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = false;

		switch (item.getItemId()) {
		case R.id.album_delete:
			if (ImageList.isEmpty())
				break;
			// Deletes the file on screen (photoURL). The gallery adapter is then rebuilt from a
			// fresh listing.
			File selectedfile = new File(photoURL);
			selectedfile.delete();
			ImageList = getloadFiles();
			// A new adapter replaces the old one, so the strip reflects the files left on disk.
			mGallery.setAdapter(new ImageAdapter(this, 100, 50, ImageList));
			// With the last picture deleted no selection follows, so none is left on screen.
			if (ImageList.isEmpty())
				mImageSwitcher.setImageURI(null);
			bResult = true;
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
		}

		return bResult;
	}

	private List<String> getloadFiles() {
		List<String> imagePathList = new ArrayList<String>();
		try {
			String path = IPCamApplication.SNAPSHOT_PATH_DEFAULT;
			File mFiles = new File(path);
			mImageFiles = mFiles.listFiles(new ExtensionFileFilter("jpg"));
			if (mFiles.exists()) {
				for (int i = 0; i < mImageFiles.length; i++) {
					File photoFile = mImageFiles[i];
					imagePathList.add(photoFile.getPath());
					Log.d("grllary_viewer",
							"file.getPath = " + photoFile.getPath());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return imagePathList;
	}

	public boolean onTouch(View v, MotionEvent event) {
		ImageView i = (ImageView) mImageSwitcher.getCurrentView();
		// The mask strips pointer-index bits so second-finger events match POINTER_DOWN and
		// POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchState = DRAG;
			centerX = event.getX();
			centerY = event.getY();
			// The drag start point and the matrix snapshot are taken together, and each move
			// translates from both.
			eventMatrix.set(matrix);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			eventDistance = calcDistance(event);
			// A pinch starts only when the two fingers are more than MIN_DIST (50 px) apart, which
			// keeps near-touching points from producing extreme ratios. It zooms about the
			// midpoint of the fingers; a drag that goes on keeps its own start point.
			if (eventDistance > MIN_DIST) {
				calcMidpoint(centerX, centerY, event);
				eventMatrix.set(matrix);
				touchState = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; a finger still down does not drag again until a
			// new ACTION_DOWN.
			touchState = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchState == DRAG) {
				matrix.set(eventMatrix);
				matrix.postTranslate(event.getX() - centerX, event.getY()
						- centerY);
			} else if (touchState == ZOOM) {
				float distance = calcDistance(event);
				if (distance > MIN_DIST) {
					matrix.set(eventMatrix);
					// The scale is the current spread over the starting spread; fingers going from
					// 100 px to 150 px apart give 1.5, about the midpoint.
					float scale = distance / eventDistance;
					matrix.postScale(scale, scale, centerX, centerY);
				}
			}
			// The matrix is reapplied on every move, including in NONE, where it is unchanged.
			i.setImageMatrix(matrix);
			break;
		}
		return true;
	}

	private float calcDistance(MotionEvent event) {
		// Distance between the first two pointers; getX(1) requires a second pointer to be down.
		float dx = event.getX() - event.getX(1);
		float dy = event.getY() - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The midpoint is written to the static centerX and centerY rather than returned.
	 */
	private void calcMidpoint(float x, float y, MotionEvent event) {
		float midX = (event.getX() + event.getX(1)) / 2.0f;
		float midY = (event.getY() + event.getY(1)) / 2.0f;
		centerX = midX;
		centerY = midY;
	}
}
