/*
 * Two overloads deliver the same decoded PCM, one sized in bytes and one in 16-bit samples.
 */
package com.obnonor.sixffmpeg;

/**
 * Receives decoded 16-bit PCM, either as little-endian bytes or as samples.
 */
public interface HuntAudioStreamCallback {
	public void onPcmAudioPlay(byte[] buf, int sizeBytes);
	public void onPcmAudioPlay(short[] data, int sizeShorts);
}
