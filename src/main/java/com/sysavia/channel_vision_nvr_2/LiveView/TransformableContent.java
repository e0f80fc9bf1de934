/*
 * Describes anything shown through a pan-and-zoom matrix, so the transform code needs only sizes
 * and the matrix, not a view type.
 */
package com.sysavia.channel_vision_nvr_2.LiveView;

import android.graphics.Matrix;

/**
 * Content that can be panned and zoomed by a matrix inside a fixed boundary, in the boundary's
 * pixels. ContentTransformUtils works on it; the touch controllers and ImageViewer drive it.
 */
public interface TransformableContent {

	/**
	 * The size in pixels of the area the content is panned and zoomed within.
	 */
	int getBoundaryWidth();

	// The spelling is the one its callers use.
	int getBoundaryHeight();

	/**
	 * The untransformed size of the content, 0 when there is none.
	 */
	int getContentWidth();

	int getContentHeight();

	/**
	 * Copies the current content matrix into out.
	 */
	void getContentMatrix(Matrix out);

	void setContentMatrix(Matrix matrix);
}
