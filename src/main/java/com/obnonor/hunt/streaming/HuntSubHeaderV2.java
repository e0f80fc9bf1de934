/*
 * Sub header reporting a length of 15, whose fields are read at fixed offsets of mByteBuffer, or
 * -1 when there is none. The low four bits of the char at offset 5 feed the DVR video table; the
 * upper four bits of the char at offset 12 decide whether playback mode keeps a packet.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV2 extends HuntHeader {

	public HuntSubHeaderV2(byte[] b) {
		super(b);
	}

	public HuntSubHeaderV2(InputStream is) throws IOException {
		super(is);
	}
	
	
	@Override
	public int getHeight() {
		return (mByteBuffer != null) ? mByteBuffer.getShort(1) : -1;
	}
	
	@Override
	public int getWidth() {
		return (mByteBuffer != null) ? mByteBuffer.getShort(3) : -1;
	}
	
	@Override
	public int getDataLength() {
		return (mByteBuffer != null) ? mByteBuffer.getInt(8) : -1;
	}

	@Override
	public int getucCompress() {
		return (mByteBuffer != null) ? (mByteBuffer.getChar(5) & 0x0F) : -1;
	}

	@Override
	public int getucPlayback() {
		return (mByteBuffer != null) ? (mByteBuffer.getChar(12) & 0xF0) : -1;
	}

	
	@Override
	protected int getLength() {
		return 15;
	}

}
