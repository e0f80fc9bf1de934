/*
 * Lets a player hand each decoded H.264 picture, with its timestamp, to a listener.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

public interface H264VideoStreamCallback {
	/**
	 * Called on the player's thread for each decoded picture.
	 */
	public void onH264VideoImage(H264VideoStreamPlayer player, int timestamp, Bitmap bitmap);
}
