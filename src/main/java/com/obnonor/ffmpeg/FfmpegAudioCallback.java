package com.obnonor.ffmpeg;

/**
 * Called from native code with signed 16-bit PCM, on the thread that decodes.
 */
public interface FfmpegAudioCallback {

	public void onHuntAudioDecodePcm(byte[] pcm, int length);
}
