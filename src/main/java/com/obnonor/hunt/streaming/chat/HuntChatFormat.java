/*
 * Builds the three-byte format record sent once per talk: the constructor writes fixed bytes into
 * the inherited buffer, and the overrides report a length of 3 with zero data length, size,
 * compression and playback.
 */
package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntHeader;

public class HuntChatFormat extends HuntHeader {

	public HuntChatFormat() {
		mByteBuffer.put((byte) 0x02);
		mByteBuffer.put((byte) 0x50);
		mByteBuffer.put((byte) 0x00);
	}
	
	@Override
	protected int getLength() {
		return 3;
	}

	@Override
	protected int getDataLength() {
		return 0;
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

}
