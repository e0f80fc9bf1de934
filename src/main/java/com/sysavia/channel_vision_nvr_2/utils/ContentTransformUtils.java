/*
 * Pans, zooms and fits a TransformableContent by reading its current matrix into a new Matrix,
 * changing it and writing it back, so each call builds on whatever transform is already set,
 * except scale, which replaces it. getTransformedRegion measures where the content lands in
 * boundary pixels. panWithBoundary clamps a pan with that measure. The fit animation reads the
 * matrix values directly. No state is kept between calls, and every method starts again from the
 * content's matrix.
 */
package com.sysavia.channel_vision_nvr_2.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.sysavia.channel_vision_nvr_2.LiveView.TransformableContent;

/**
 * Pan, zoom and fit for TransformableContent. Every change is made on the content's matrix, with
 * coordinates in the boundary's pixels.
 */
public class ContentTransformUtils {

	/**
	 * The content rectangle after the content matrix, in whole pixels. Rounding makes a side that
	 * fits the boundary exactly as long as the boundary, which the callers compare with ==.
	 */
	public static void getTransformedRegion(TransformableContent content, RectF out) {
		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		out.set(0, 0, content.getContentWidth(), content.getContentHeight());
		matrix.mapRect(out);
		out.set(Math.round(out.left), Math.round(out.top), Math.round(out.right), Math.round(out.bottom));
	}

	public static void panBy(TransformableContent content, float dx, float dy) {
		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		// postTranslate applies after the existing scale, so dx and dy move the content by that
		// many boundary pixels whatever the zoom.
		matrix.postTranslate(dx, dy);
		content.setContentMatrix(matrix);
	}

	/**
	 * Pans only along a side where the content is larger than the boundary, and only as far as
	 * keeps that side covering the boundary.
	 */
	public static void panWithBoundary(TransformableContent content, float dx, float dy) {
		RectF region = new RectF();
		getTransformedRegion(content, region);
		panBy(content, limitPan(dx, region.left, region.right, content.getBoundaryWidth()),
				limitPan(dy, region.top, region.bottom, content.getBoundaryHeight()));
	}

	/**
	 * Clamps d so that afterwards start + d <= 0 and end + d >= boundary. Example: boundary 100
	 * and region -50..150 give d = +80 cut to +50 (region 0..200), and d = -80 cut to -50 (region
	 * -100..100).
	 */
	private static float limitPan(float d, float start, float end, int boundary) {
		// A side no longer than the boundary has nothing hidden to reveal, so it gets no pan.
		if (end - start <= boundary) {
			return 0;
		}
		return Math.max(boundary - end, Math.min(-start, d));
	}

	public static void zoomBy(TransformableContent content, float factor, float pivotX, float pivotY) {
		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		// postScale about the pivot keeps the pivot point fixed on screen while the content grows
		// or shrinks around it.
		matrix.postScale(factor, factor, pivotX, pivotY);
		content.setContentMatrix(matrix);
	}

	/**
	 * Places the content as an ImageView does for the ImageView.ScaleType of native value type:
	 * 1 FIT_XY, 2 FIT_START, 3 FIT_CENTER, 4 FIT_END, which Matrix.ScaleToFit lists in the same
	 * order.
	 */
	public static void scale(TransformableContent content, int type) {
		Matrix matrix = new Matrix();
		// setRectToRect builds the matrix from scratch, so any earlier pan or zoom is dropped. A
		// type outside 1..4 indexes past the ScaleToFit values and throws
		// ArrayIndexOutOfBoundsException.
		matrix.setRectToRect(new RectF(0, 0, content.getContentWidth(), content.getContentHeight()),
				new RectF(0, 0, content.getBoundaryWidth(), content.getBoundaryHeight()),
				Matrix.ScaleToFit.values()[type - 1]);
		content.setContentMatrix(matrix);
	}

	/**
	 * An animation from the current matrix to the nearest one that fits the boundary: not smaller
	 * than FIT_CENTER, centred along a side shorter than the boundary, and with no gap along a
	 * longer side. Its transformation matrix is the content matrix to set. Returns null when there
	 * is no content or no boundary yet.
	 */
	public static Animation createFitBoundaryAnimation(TransformableContent content, long durationMs) {
		int contentWidth = content.getContentWidth();
		int contentHeight = content.getContentHeight();
		int boundaryWidth = content.getBoundaryWidth();
		int boundaryHeight = content.getBoundaryHeight();
		// The zero checks come before the divisions below, which would otherwise divide by a zero
		// content size.
		if (contentWidth == 0 || contentHeight == 0 || boundaryWidth == 0 || boundaryHeight == 0) {
			return null;
		}

		Matrix matrix = new Matrix();
		content.getContentMatrix(matrix);
		final float[] from = new float[9];
		matrix.getValues(from);

		// Keeps the current zoom from MSCALE_X unless it is below the fit-centre scale. Example:
		// content 640x480 and boundary 1280x720 give min(2.0, 1.5) = 1.5. A current zoom of 3
		// stays 3, and a zoom of 1 becomes 1.5.
		float scale = Math.max(from[Matrix.MSCALE_X],
				Math.min((float) boundaryWidth / contentWidth, (float) boundaryHeight / contentHeight));
		matrix.setScale(scale, scale);
		// Each axis is placed on its own by fitStart, starting from the current translation, so a
		// zoomed-in view keeps its position where it still covers the boundary.
		matrix.postTranslate(fitStart(from[Matrix.MTRANS_X], contentWidth * scale, boundaryWidth),
				fitStart(from[Matrix.MTRANS_Y], contentHeight * scale, boundaryHeight));
		final float[] to = new float[9];
		matrix.getValues(to);

		// The matrix is interpolated element by element between the captured from and to arrays.
		// Nothing is applied to the content here, so whoever runs the animation must copy t's
		// matrix into the content on each frame.
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				float[] values = new float[9];
				// Written so that the last frame (time 1) gives exactly the fitted matrix.
				for (int i = 0; i < 9; i++) {
					values[i] = from[i] * (1 - interpolatedTime) + to[i] * interpolatedTime;
				}
				t.getMatrix().setValues(values);
			}
		};
		animation.setDuration(durationMs);
		return animation;
	}

	/**
	 * Returns the translation for one axis. Example with boundary 1280: a length of 960 is centred
	 * at 160. A length of 1920 with start 100 is pulled to 0. With start -800 it is pulled to
	 * -640, so the far edge meets the boundary.
	 */
	private static float fitStart(float start, float length, int boundary) {
		if (length <= boundary) {
			return (boundary - length) / 2;
		}
		return Math.max(boundary - length, Math.min(0, start));
	}
}
