package com.obnonor.ffmpeg;

/**
 * Hands out the bitmaps that decoded pictures are drawn into. Called from the decoding thread
 * (native code for H264RawStreamDecoder).
 */
public interface FfmpegDecoderBuffer {

	public Object allocateBitmap(int width, int height);
}
