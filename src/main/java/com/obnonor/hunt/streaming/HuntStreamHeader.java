/*
 * Interprets a 20-byte stream packet header. Bytes 0-3 are a magic that separates IP-camera
 * sources from DVR sources, and byte 5 is a type code that the is-methods compare with the
 * constants below. Bytes 6-15 pack the video type, frame time and payload length. Type codes 14,
 * 19 and 21 also choose the sub-header and image-header versions. Audio settings are fixed, and
 * createAudioTrack builds a track from them.
 */
package com.obnonor.hunt.streaming;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class HuntStreamHeader extends HuntHeader {
	protected static final byte HUNT_HEADER_TYPE_AUDIO = 5;
	protected static final byte HUNT_HEADER_TYPE_CHAT = 11;
	private static final int HUNT_HEADER_TYPE_DVR_STREAM  = 14;
	private static final int HUNT_HEADER_TYPE_HYBRID_STREAM = 19;
	private static final int HUNT_HEADER_TYPE_NVR_STREAM = 21;

	//ipcam has 0~4
	private static final int HUNT_HEADER_TYPE_SYSTEM_FRAME = 0;
	private static final int HUNT_HEADER_TYPE_I_FRAME = 1;
	private static final int HUNT_HEADER_TYPE_P_FRAME = 2;
	private static final int HUNT_HEADER_TYPE_B_FRAME = 3;
	private static final int HUNT_HEADER_TYPE_JPEG_FRAME = 4;

	public HuntStreamHeader(InputStream is, byte[] pattern) throws IOException {
		super(is, pattern);
	}

	public HuntStreamHeader(InputStream is) throws IOException {
		super(is);
	}

	public HuntStreamHeader(byte[] b) {
		super(b);
	}

	public HuntStreamHeader() {
		super();
	}

	@Override
	protected int getLength() {
		return 20;
	}

	/**
	 * A buffer must also start with one of the two magics. The isHunt methods read the buffer
	 * directly, so call them only when a buffer exists.
	 */
	@Override
	public boolean isValid() {
		//byte header(ucHeader) to check
		return mByteBuffer != null ? isHunt() : false;
	}

	public boolean isHunt() {
		return isHunt(true) || isHunt(false);
	}

	// IPCAM header bytes: 0x33 0x32 0x39 0x37, DVR header bytes: 0x03 0x02 0x09 0x07
	public boolean isHunt(boolean bHuntIPCam) {
		return bHuntIPCam ?
			   mByteBuffer.get(0) == (byte) 0x33 &&
			   mByteBuffer.get(1) == (byte) 0x32 &&
			   mByteBuffer.get(2) == (byte) 0x39 &&
			   mByteBuffer.get(3) == (byte) 0x37
			 :
			 mByteBuffer.get(0) == (byte) 0x03 &&
			 mByteBuffer.get(1) == (byte) 0x02 &&
			 mByteBuffer.get(2) == (byte) 0x09 &&
			 mByteBuffer.get(3) == (byte) 0x07;
	}

	public boolean isHuntIpcam() {
		return isHunt(true);
	}

	public boolean isHuntDvr() {
		return isHunt(false);
	}

	public boolean isModelDvr() {
		return checkUcType(HUNT_HEADER_TYPE_DVR_STREAM);
	}

	public boolean isModelHybrid() {
		return checkUcType(HUNT_HEADER_TYPE_HYBRID_STREAM);
	}

	public boolean isModelNvr() {
		return checkUcType(HUNT_HEADER_TYPE_NVR_STREAM);
	}

	/**
	 * DVR type 14 maps to sub-header V1 and image header V1, hybrid type 19 to V2 and V1, and NVR
	 * type 21 to V2 and V2.
	 */
	public boolean useSubHeaderV1() {
		return isModelDvr();
	}

	public boolean useSubHeaderV2() {
		return isModelHybrid() || isModelNvr();
	}

	public boolean useImageHeaderV1() {
		return isModelDvr() || isModelHybrid();
	}

	public boolean useImageHeaderV2() {
		return isModelNvr();
	}

	public boolean isHuntIpcamIframe() {
		return checkUcType(new int[]{HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_JPEG_FRAME});
	}

	public boolean isHuntIpcamPorBframe() {
		return checkUcType(new int[]{HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME});
	}

	public boolean isHuntIpcamPframe() {
		return checkUcType(HUNT_HEADER_TYPE_P_FRAME);
	}

	public boolean isHuntIpcamBframe() {
		return checkUcType(HUNT_HEADER_TYPE_B_FRAME);
	}

	public boolean isHuntIpcamJpegframe() {
		return checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME);
	}

	public boolean isHuntIpcamSystemframe() {
		return checkUcType(HUNT_HEADER_TYPE_SYSTEM_FRAME);
	}

	public byte getDataHeader_Length() {
		return mByteBuffer.get(4);
	}

	private boolean checkUcType(int iType) {
		return checkUcType(new int[]{iType});
	}

	/**
	 * The signed byte at offset 5 is compared with each code, so bytes of 0x80 or above are
	 * negative and match none of these codes.
	 */
	private boolean checkUcType(int[] iTypeArray) {
		boolean bRet = false;
		byte b = mByteBuffer.get(5);
		for (int i = 0; i < iTypeArray.length; i++) {
			if (b == iTypeArray[i]) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	public byte getUcType() {
		return mByteBuffer.get(5);
	}

	/**
	 * For DVR-family headers, any of the stream types 14, 19 or 21 counts as audio, and the magic
	 * is not checked.
	 */
	public boolean isAudio(boolean bHuntIPCam) {
		return bHuntIPCam ? checkUcType(HUNT_HEADER_TYPE_AUDIO) : isHuntDvrStream();
	}

	public boolean isHuntIpcamAudio() {
		return isAudio(true);
	}
	public boolean isHuntDvrStream() {
		return checkUcType(new int[]{HUNT_HEADER_TYPE_DVR_STREAM, HUNT_HEADER_TYPE_HYBRID_STREAM, HUNT_HEADER_TYPE_NVR_STREAM});
	}

	// 24-bit length spread over bytes 12..15
	@Override
	public int getDataLength() {
		// Value bits 0-6 come from bits 1-7 of byte 12, bits 7-14 from byte 13, bits 15-22 from
		// byte 14, and bit 23 from bit 0 of byte 15. For example, bytes 12-15 = 0x58, 0x02, 0, 0
		// give 44 + 256 = 300.
		int i0 = mByteBuffer.get(15) & 0x01;
		int i1 = mByteBuffer.get(14) & 0xFF;
		int i2 = mByteBuffer.get(13) & 0xFF;
		int i3 = mByteBuffer.get(12) & 0xFE;
		return (i0 << 23) | (i1 << 15) | (i2 << 7) | (i3 >> 1);
	}

	protected void setDataLength(int s) {
		byte b0 = mByteBuffer.get(15);
		byte b3 = mByteBuffer.get(12);

		// For lengths below 2^23 this writes the inverse layout, keeps bit 0 of byte 12 and clears
		// bit 0 of byte 15. For example, 300 sets byte 12 to 0x58 plus its old bit 0, and byte 13
		// to 2. The writes show up in the array that getBytes returns.
		b0 = (byte)(( s & 0x7F800000 ) >> 23 | (b0 & 0xFE));
		byte b1 = (byte)(( s & 0x007F8000 ) >> 15);
		byte b2 = (byte)(( s & 0x00007F80 ) >> 7);
		b3 = (byte)(( s & 0x0000007F ) << 1 | (b3 & 0x01));

		mByteBuffer.put(15, b0);
		mByteBuffer.put(14, b1);
		mByteBuffer.put(13, b2);
		mByteBuffer.put(12, b3);
	}

	/**
	 * getChannel and getSampleBits are passed to AudioTrack as channel config and encoding. This
	 * is not a channel count.
	 */
	public int getChannel() {
		return AudioFormat.CHANNEL_OUT_MONO;
	}

	public int getSampleRate() {
		return 8000;
	}

	public int getSampleBits() {
		return AudioFormat.ENCODING_PCM_16BIT;
	}

	public AudioTrack createAudioTrack() {
		// The minimum buffer size for 8 kHz mono 16-bit PCM sets the size of a MODE_STREAM track,
		// which is fed by writes as data arrives.
		int bufferSize = AudioTrack.getMinBufferSize(getSampleRate(), getChannel(), getSampleBits());
		return new AudioTrack(AudioManager.STREAM_MUSIC,
							  getSampleRate(),
							  getChannel(),
							  getSampleBits(),
							  bufferSize,
							  AudioTrack.MODE_STREAM);
	}

	/**
	 * Only IP-camera headers qualify; types 1-3 count as H.264.
	 */
	public boolean isIpcamH264() {
		return isHuntIpcam() ? checkUcType(new int[] {HUNT_HEADER_TYPE_I_FRAME, HUNT_HEADER_TYPE_P_FRAME, HUNT_HEADER_TYPE_B_FRAME}) : false;
	}

	public boolean isIpcamJpeg() {
		return isHuntIpcam() ? checkUcType(HUNT_HEADER_TYPE_JPEG_FRAME) : false;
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

	public int getVideoType() {
		return mByteBuffer != null ? (mByteBuffer.get(6) & 0xFF) & 0x0F : -1;
	}

	public int getFrameTime() {
		int iFrameTime = -1;
		if (mByteBuffer != null) {
			// high part from bytes 7..9
			int b1 = mByteBuffer.get(7) & 0xF0;
			int b2 = mByteBuffer.get(8) & 0xFF;
			int b3 = mByteBuffer.get(9) & 0x7F;
			int HighTime = ( b3 << 9 ) | ( b2 << 1 ) | ( b1 >> 7);
			// low part from bytes 10..11
			b1 = mByteBuffer.get(10) & 0xFF;
			b2 = mByteBuffer.get(11) & 0xFF;
			int LowTime = (b2 << 8) | b1;
			iFrameTime = (HighTime << 16) | (LowTime);
		}
		return iFrameTime;
	}

	public int getFrameMicroSec() {
		//frame.MicroSec
		int b = mByteBuffer.get(6) & 0xFE;
		b >>= 1;
		int a = mByteBuffer.get(7) & 0x07;
		a <<= 7;
		return a|b;
	}
}
