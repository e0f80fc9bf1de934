/*
 * Sub header reporting a length of 9 and 0 for every field, so it gives the parser no compression,
 * size or playback data, and ucPlayback stays 0 for V1 packets.
 */
package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

public class HuntSubHeaderV1 extends HuntHeader {

	public HuntSubHeaderV1(byte[] b) {
		super(b);
	}

	public HuntSubHeaderV1(InputStream is) throws IOException {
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
	protected int getWidth() {
		return 0;
	}
	
	@Override
	protected int getHeight() {
		return 0;
	}

	@Override
	protected int getDataLength() {
		return 0;
	}

	@Override
	protected int getLength() {
		return 9;
	}
}
