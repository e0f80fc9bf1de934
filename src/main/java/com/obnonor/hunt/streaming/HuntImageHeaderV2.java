/*
 * Decodes a 24-byte image header. Data length and time use the same offsets as the 28-byte layout,
 * but channel and frame flags move to bytes 20-22.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV2 extends HuntImageHeader {

	public HuntImageHeaderV2(InputStream is) throws IOException {
		super(is);
	}

	public HuntImageHeaderV2(byte[] b) {
		super(b);
	}

	@Override
	protected int getLength() {
		return 24;
	}

	@Override
	public int getDataLength() {
		return mByteBuffer != null ? mByteBuffer.getInt(12) : -1;
	}

	@Override
	public int getDataTime() {
		return mByteBuffer != null ? mByteBuffer.getInt(4) : -1;
	}

	@Override
	protected int getWidth() {
		return 0;
	}

	@Override
	protected int getHeight() {
		return 0;
	}

	@Override
	protected int getucCompress() {
		return 0;
	}

	@Override
	protected int getucPlayback() {
		return 0;
	}

	@Override
	public int getChannel() {
		// The channel is the whole signed 16-bit value of bytes 20-21.
		return mByteBuffer != null ? mByteBuffer.getShort(20) : -1;
	}

	@Override
	protected int getFrameType() {
		// Byte 22 holds the frame type in bits 4-5 and the key flag in bit 6; for example, 0x50
		// gives type 1 and key 1.
		return mByteBuffer != null ? (mByteBuffer.getShort(22) & 0xFF & 0x30) >> 4 : -1;
	}

	@Override
	protected int getKeyFrameByte() {
		return mByteBuffer != null ? (mByteBuffer.getShort(22) & 0xFF & 0x40) >> 6 : -1;
	}
}
