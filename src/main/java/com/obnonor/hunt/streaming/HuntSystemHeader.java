/*
 * IP camera system header reporting a length of 21. It gives the video type (low four bits at
 * offset 6), the time zone (a short at offset 7, which the parser multiplies by 60), width at 10,
 * height at 12 and audio type (low four bits at offset 18). Without a buffer the type getters
 * return 0: in the IP camera video table, 0 matches no code, and as an audio type it maps to
 * UNKNOW.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSystemHeader extends HuntHeader {

	public HuntSystemHeader(InputStream is) throws IOException {
		super(is);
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
	protected int getHeight() {
		return (mByteBuffer != null) ? mByteBuffer.getShort(12) : -1;
	}
	
	@Override
	protected int getWidth() {
		return (mByteBuffer != null) ? mByteBuffer.getShort(10) : -1;
	}
		
	protected int getVideoType() {
		return (mByteBuffer != null) ? (mByteBuffer.getChar(6) & 0x0F) : 0;
	}
	
	protected int getTimeZone(){
		return (mByteBuffer != null) ? mByteBuffer.getShort(7) : 0;
	}
	
	@Override
	protected int getDataLength() {
		return 0;
	}

	@Override
	protected int getLength() {
		return 21;
	}
	
	protected int getAudioType() {
		return (mByteBuffer != null) ? (mByteBuffer.getChar(18) & 0x0F) : 0;
	}
	
}
