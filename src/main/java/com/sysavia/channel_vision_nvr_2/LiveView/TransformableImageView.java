/*
 * Adapts an ImageView to TransformableContent: the view's size is the boundary, the drawable's
 * intrinsic size is the content, and the image matrix is the transform. A switch to MATRIX scaling
 * waits until a picture exists, so the first picture is placed by the old scale type before the
 * matrix takes over.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView whose picture is the transformable content and whose own size is the boundary. The
 * content matrix is the image matrix, so it takes effect in ScaleType.MATRIX.
 */
public class TransformableImageView extends ImageView implements TransformableContent {

	/**
	 * True while a MATRIX request waits for a picture; any other setScaleType call clears it.
	 */
	private boolean mMatrixWaits;

	public TransformableImageView(Context context) {
		super(context);
	}

	/**
	 * Switching to MATRIX keeps the picture where the previous scale type drew it, so a touch
	 * controller attached afterwards starts from what the user sees. Before there is a picture the
	 * switch waits for the first one, which the previous scale type has fitted to the view.
	 */
	@Override
	public void setScaleType(ScaleType scaleType) {
		mMatrixWaits = scaleType == ScaleType.MATRIX && getContentWidth() == 0;
		if (mMatrixWaits) {
			return;
		}
		if (scaleType == ScaleType.MATRIX && getScaleType() != ScaleType.MATRIX) {
			// Copied before the switch, because the view recomputes its draw matrix when the scale
			// type changes.
			Matrix current = new Matrix(getImageMatrix());
			super.setScaleType(scaleType);
			setImageMatrix(current);
		} else {
			super.setScaleType(scaleType);
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mMatrixWaits) {
			// ImageView's setImageBitmap also ends up here, so the first decoded frame triggers
			// the waiting switch.
			setScaleType(ScaleType.MATRIX);
		}
	}

	@Override
	public int getBoundaryWidth() {
		return getWidth();
	}

	@Override
	public int getBoundaryHeight() {
		return getHeight();
	}

	/**
	 * A drawable without a size of its own (a colour) counts as no content.
	 */
	@Override
	public int getContentWidth() {
		Drawable drawable = getDrawable();
		// A colour drawable reports -1, which becomes 0.
		return (drawable == null) ? 0 : Math.max(drawable.getIntrinsicWidth(), 0);
	}

	@Override
	public int getContentHeight() {
		Drawable drawable = getDrawable();
		return (drawable == null) ? 0 : Math.max(drawable.getIntrinsicHeight(), 0);
	}

	@Override
	public void getContentMatrix(Matrix out) {
		out.set(getImageMatrix());
	}

	@Override
	public void setContentMatrix(Matrix matrix) {
		setImageMatrix(matrix);
	}
}
