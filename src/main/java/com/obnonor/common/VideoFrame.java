/*
 * Plain holder for one encoded video frame, its length, key-frame flag, channel and timestamp.
 */
package com.obnonor.common;

public class VideoFrame {
	public byte[] videoBuffer;
	public int dataLength;
	public boolean keyFrame;
	public int channel;
	public int timeStamp;
}
