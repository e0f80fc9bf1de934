package com.obnonor.common;

/**
 * Plain holder for one audio frame; all fields are public and set by callers.
 */
public class AudioFrame {
	public byte[] data;
	public int dataLength;
}
