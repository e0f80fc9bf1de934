/*
 * Decodes a 28-byte image header from the inherited little-endian buffer. Buffer-backed fields
 * return -1 when no buffer was set, while width, height, compression and playback always return 0.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntImageHeaderV1 extends HuntImageHeader {

	public HuntImageHeaderV1(InputStream is) throws IOException {
		super(is);
	}

	public HuntImageHeaderV1(byte[] b) {
		super(b);
	}

	@Override
	protected int getLength() {
		return 28;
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
		// In little-endian order the low byte of getShort(24) is byte 24, so the channel is that
		// byte's low nibble.
		return mByteBuffer != null ? (mByteBuffer.getShort(24) & 0xFF) & 0x0f : -1;
	}

	@Override
	protected int getFrameType() {
		// Byte 25 holds the frame type in bits 0-1 and the key flag in bit 2; for example, 0x06
		// gives type 2 and key 1.
		return mByteBuffer != null ? (mByteBuffer.getShort(25) & 0xFF) & 0x03 : -1;
	}
	@Override
	protected int getKeyFrameByte() {
		return mByteBuffer != null ? ((mByteBuffer.getShort(25) & 0xFF) & 0x04) >> 2 : -1;
	}
}
