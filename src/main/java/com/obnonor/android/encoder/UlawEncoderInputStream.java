package com.obnonor.android.encoder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit little-endian PCM from another stream and gives G.711 mu-law, one byte per sample.
 */
public class UlawEncoderInputStream extends InputStream {
	private static final int BIAS = 0x84;
	private static final int CLIP = 32635;

	private InputStream mIn;
	private int mMax;

	/**
	 * max is the loudest sample the input is expected to hold; it is scaled to full range. 0 or
	 * less takes the input as it is.
	 */
	public UlawEncoderInputStream(InputStream in, int max) {
		mIn = in;
		mMax = max;
	}

	/**
	 * Fills buf with one byte per input sample, reading two input bytes for each until buf is full
	 * or the input ends. Returns the number of bytes given, or -1 when the input has no sample
	 * left.
	 */
	@Override
	public int read(byte[] buf, int offset, int length) throws IOException {
		if (length == 0) {
			return 0;
		}
		byte[] pcm = new byte[length * 2];
		int n = 0;
		while (n < pcm.length) {
			int r = mIn.read(pcm, n, pcm.length - n);
			if (r < 0) {
				break;
			}
			n += r;
		}
		int samples = n / 2;
		if (samples == 0) {
			return -1;
		}
		for (int i = 0; i < samples; i++) {
			int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
			if (mMax > 0) {
				sample = sample * 32767 / mMax;
			}
			buf[offset + i] = encode(sample);
		}
		return samples;
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}

	private static byte encode(int sample) {
		int sign = sample < 0 ? 0x80 : 0;
		if (sign != 0) {
			sample = -sample;
		}
		if (sample > CLIP) {
			sample = CLIP;
		}
		sample += BIAS;
		int exponent = 7;
		for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
			exponent--;
		}
		int mantissa = (sample >> (exponent + 3)) & 0x0F;
		return (byte) ~(sign | (exponent << 4) | mantissa);
	}
}
