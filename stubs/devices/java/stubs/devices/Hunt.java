// Stands in for the devices' binary stream framing: IP-camera "3297" frames (main header, system
// header, I/P/audio frames) and NVR frames (03 02 09 07 main header, sub header V2, image header
// V2), laid out as the app's HuntStreamParser and its header classes read them.
package stubs.devices;

public final class Hunt {
	static final byte[] IPCAM = {0x33, 0x32, 0x39, 0x37};
	static final byte[] DVR = {0x03, 0x02, 0x09, 0x07};

	/** IP-camera frame types (main header byte 5). */
	public static final int SYSTEM = 0, I_FRAME = 1, P_FRAME = 2, JPEG = 4, AUDIO = 5;
	/** NVR stream type (main header byte 5). */
	static final int NVR_STREAM = 21;
	/** NVR image header frame types (bits 4-5 of byte 22). */
	public static final int NVR_H264 = 1, NVR_AUDIO = 3;

	private Hunt() {
	}

	/**
	 * The 20-byte main header: magic, header length 0x14, type, the time spread over bytes 7-11
	 * (bit 16 in bit 7 of byte 7, bits 17-24 in byte 8, bits 25-31 in byte 9, bits 0-15 in bytes
	 * 10-11) and the 24-bit length packed in bytes 12-15.
	 */
	static byte[] head(byte[] magic, int type, int len, long time) {
		byte[] h = new byte[20];
		System.arraycopy(magic, 0, h, 0, 4);
		h[4] = 0x14;
		h[5] = (byte) type;
		int t = (int) time;
		h[7] = (byte) (((t >> 16) & 1) << 7);
		h[8] = (byte) (t >> 17);
		h[9] = (byte) ((t >> 25) & 0x7F);
		h[10] = (byte) t;
		h[11] = (byte) (t >> 8);
		h[12] = (byte) ((len & 0x7F) << 1);
		h[13] = (byte) (len >> 7);
		h[14] = (byte) (len >> 15);
		h[15] = (byte) ((len >> 23) & 1);
		return h;
	}

	/** An IP-camera frame: main header and payload. */
	public static byte[] ipcam(int type, byte[] payload, long unixTime) {
		return join(head(IPCAM, type, payload.length, unixTime), payload);
	}

	/** The system frame: main header type 0 with length 21, then the 21-byte system header. */
	public static byte[] system(int videoCodec, int audioCodec, int tzMinutes, int w, int h, long unixTime) {
		byte[] s = new byte[21];
		s[6] = (byte) videoCodec;
		s[7] = (byte) tzMinutes;
		s[8] = (byte) (tzMinutes >> 8);
		s[10] = (byte) w;
		s[11] = (byte) (w >> 8);
		s[12] = (byte) h;
		s[13] = (byte) (h >> 8);
		s[18] = (byte) audioCodec;
		return join(head(IPCAM, SYSTEM, s.length, unixTime), s);
	}

	/**
	 * An NVR frame: main header (type 21), sub header V2 (15 bytes: height, width, codec 1 =
	 * H.264, length, playback flag in the high nibble of byte 12) and image header V2 (24 bytes:
	 * time, length, channel, byte 22 = frameType << 4 | key << 6), then the payload.
	 */
	public static byte[] nvr(int ch, long time, int frameType, boolean key, boolean playback, int w, int h, byte[] payload) {
		byte[] sub = new byte[15];
		putShort(sub, 1, h);
		putShort(sub, 3, w);
		sub[5] = 1;
		putInt(sub, 8, payload.length);
		sub[12] = (byte) (playback ? 0x10 : 0x00);
		byte[] img = new byte[24];
		putInt(img, 4, (int) time);
		putInt(img, 12, payload.length);
		putShort(img, 20, ch);
		img[22] = (byte) ((frameType << 4) | (key ? 0x40 : 0));
		return join(head(DVR, NVR_STREAM, sub.length + img.length + payload.length, time), sub, img, payload);
	}

	/** The 24-bit length packed in bytes 12-15 of a main header. */
	static int length(byte[] h) {
		return ((h[15] & 1) << 23) | ((h[14] & 0xFF) << 15) | ((h[13] & 0xFF) << 7) | ((h[12] & 0xFE) >> 1);
	}

	private static void putShort(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
	}

	private static void putInt(byte[] b, int at, int v) {
		putShort(b, at, v);
		putShort(b, at + 2, v >> 16);
	}

	public static byte[] join(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts)
			n += p.length;
		byte[] out = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, out, n, p.length);
			n += p.length;
		}
		return out;
	}
}
