package com.obnonor.hunt.streaming;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image header in front of each DVR/NVR payload. The subclasses read the fields; the frame
 * type is a 2-bit value: 0 MPEG4, 1 H.264, 2 JPEG, 3 audio.
 */
public abstract class HuntImageHeader extends HuntHeader {
	private static final int FRAME_TYPE_MPEG4 = 0;
	private static final int FRAME_TYPE_H264 = 1;
	private static final int FRAME_TYPE_JPEG = 2;
	private static final int FRAME_TYPE_AUDIO = 3;

	public HuntImageHeader(InputStream is) throws IOException {
		super(is);
	}

	public HuntImageHeader(byte[] b) {
		super(b);
	}

	@Override
	public abstract int getDataLength();
	public abstract int getDataTime();
	public abstract int getChannel();
	protected abstract int getFrameType();
	protected abstract int getKeyFrameByte();

	public boolean isMPEG4() {
		return getFrameType() == FRAME_TYPE_MPEG4;
	}

	public boolean isH264() {
		return getFrameType() == FRAME_TYPE_H264;
	}

	public boolean isJPEG() {
		return getFrameType() == FRAME_TYPE_JPEG;
	}

	public boolean isAudio() {
		return getFrameType() == FRAME_TYPE_AUDIO;
	}

	public boolean isKeyFrame() {
		return getKeyFrameByte() == 1;
	}
}
