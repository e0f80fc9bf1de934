package com.obnonor.ffmpeg;

/**
 * Receives what FfmpegDecoder decodes, on its decoding thread.
 */
public interface FfmpegDecoderListener {

	/**
	 * image is a Bitmap from FfmpegDecoderBuffer.allocateBitmap; pts is in seconds.
	 */
	public void onDecodeImage(Object image, double pts);

	/**
	 * Signed 16-bit interleaved PCM at FfmpegDecoder.getSampleRate() and getChannels().
	 */
	public void onDecodePCM(byte[] pcm, int length);
}
