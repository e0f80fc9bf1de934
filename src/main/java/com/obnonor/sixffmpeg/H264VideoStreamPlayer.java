/*
 * Runs a decode loop on its own thread: it polls the frame buffer, decodes each frame with its own
 * H.264 decoder and passes each non-null image, with the frame's timestamp, to the callback until
 * stopThread() clears the flag or an exception ends the loop.
 */
package com.obnonor.sixffmpeg;

import android.graphics.Bitmap;

import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;

/**
 * Decode H264 video frames from a frame buffer and report the images
 */
public class H264VideoStreamPlayer extends Thread {
    private static final String TAG = "H264VideoStreamPlayer";
    public int id;

    public CircularFrameBuffer<VideoFrame> mBuffer;

    private H264RawStreamDecoder mDecoder;

    private boolean mThreadRunning = true;
    
    private H264VideoStreamCallback mCallback;
    
    public int m_ucVideoType;

    public H264VideoStreamPlayer( CircularFrameBuffer<VideoFrame> buffer, H264VideoStreamCallback _callback, int ucVideoType ){
    	mBuffer = buffer;
    	mCallback = _callback;
    	m_ucVideoType = ucVideoType;
    }

    public void stopThread(){
        mThreadRunning = false;
    }
    
    @Override
    public void run(){
    	// Created here, on the player thread, so the native decoder is opened when the thread
    	// starts rather than when the player is built.
    	mDecoder = new H264RawStreamDecoder( m_ucVideoType );
    	while( true ){
            if( !mThreadRunning )
                break;
            VideoFrame frame = mBuffer.get();
    		try {
				if(  frame == null){
					Thread.sleep( 10 );
					continue;
				}
				Bitmap image = mDecoder.decodeImage(frame.videoBuffer, frame.dataLength );

				// The flag is checked again because stopThread() may have been called while this
				// frame was decoding.
				if( image != null && mCallback != null && mThreadRunning ){
					mCallback.onH264VideoImage(this, frame.timeStamp, image );
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
    	}
    	// Frames still queued are dropped before the decoder is released.
    	mBuffer.flush();
        mDecoder.close();
        super.run();
    }
}
