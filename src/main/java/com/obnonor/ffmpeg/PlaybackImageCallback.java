package com.obnonor.ffmpeg;

import android.graphics.Bitmap;

public interface PlaybackImageCallback {

	public void ImageCallback(Bitmap image);
}
