package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Provide the interface of Stream controller
 */
public abstract class H264StreamController{
	
	protected H264RawStreamDecoder mDecoder;
	
	protected InputStream mInputStream;

	public H264StreamController(InputStream is ){
		mInputStream = is;
		// Every controller opens its decoder with video type 3, and close() releases it.
		mDecoder = new H264RawStreamDecoder( 3 );
	}
	
	/**
	 * Get an image, implement in subclass
	 */
	public abstract Bitmap getImage();

	public void close(){
		mDecoder.close();
	}
}
