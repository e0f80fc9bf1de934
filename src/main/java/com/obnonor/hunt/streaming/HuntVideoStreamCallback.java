/*
 * Declares hooks for channel images with their time, channel selection and messages.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

public interface HuntVideoStreamCallback {
	public void onHuntVideoImage(int channel, int timeStamp, Bitmap bitmap);
	public void setChannel(int Channel);
	public void showMessage(String message);
}
