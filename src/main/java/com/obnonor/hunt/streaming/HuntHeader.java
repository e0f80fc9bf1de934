/*
 * Wraps a fixed-size header, whose size each subclass gives through getLength, in a little-endian
 * ByteBuffer that subclasses decode by byte offset. The buffer comes from one of four sources: a
 * stream, a stream scanned for a sync pattern, a caller's array, or a new zeroed array. isValid
 * only reports whether a buffer was set.
 */
package com.obnonor.hunt.streaming;

import com.obnonor.android.util.StreamAccess;
import com.obnonor.lib.utils.ByteArrayUtil;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class HuntHeader {

	// data
	protected ByteBuffer mByteBuffer;

	// Reads from the stream until the header buffer starts with the given pattern
	public HuntHeader(
			InputStream is,
			byte[] pattern)
			throws IOException {
		// getLength is called from the superclass constructor, before subclass fields are set, so
		// overrides must return a value that does not depend on them.
		byte[] b = new byte[getLength()];
		long skipBytes = 0;
		int bLen = 0;
		int nHuntIdx;
		while (StreamAccess.readStream(is, b, bLen, b.length - bLen)) {
			nHuntIdx = ByteArrayUtil.search(b, pattern);
			// With no match, the last pattern.length-1 bytes are kept because they may hold a
			// split pattern. For example, with a length of 20 and a 4-byte pattern, 17 bytes are
			// skipped and 17 are refilled.
			if (nHuntIdx < 0) {
				bLen = pattern.length - 1;
			} else if (nHuntIdx == 0) {
				break;
			} else {
				// A match at n > 0 moves the pattern to the front, and the next read fills the
				// remaining n bytes.
				bLen = b.length - nHuntIdx;
			}
			int offset = b.length - bLen;
			skipBytes += offset;
			System.arraycopy(b, offset, b, 0, bLen);
		}

		if (skipBytes > 0) LogUtil.w("Bytes Skipped: " + skipBytes);

		mByteBuffer = ByteBuffer.wrap(b);
		mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public HuntHeader(InputStream is) throws IOException {
		byte[] b = new byte[getLength()];
		// If this read fails, the buffer stays null and isValid returns false.
		if (StreamAccess.readStream(is, b, b.length)) {
			mByteBuffer = ByteBuffer.wrap(b);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public HuntHeader(byte[] b) {
		if (b != null) {
			mByteBuffer = ByteBuffer.wrap(b);
			mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		}
	}

	public HuntHeader() {
		byte[] b = new byte[getLength()];
		mByteBuffer = ByteBuffer.wrap(b);
		mByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public boolean isValid() {
		return mByteBuffer != null;
	}

	public byte[] getBytes() {
		return mByteBuffer.array();
	}

	protected abstract int getLength();
	protected abstract int getDataLength();
	protected abstract int getWidth();
	protected abstract int getHeight();
	protected abstract int getucCompress(); // 压缩方式
	protected abstract int getucPlayback();
}
