/*
 * Checks the talk path's G.711 mu-law coding and the headers the chat sends. Samples are encoded
 * through UlawEncoderInputStream and decoded through MuLawDecoder. The chat headers are read back
 * with HuntStreamHeader to confirm their type and length. It runs as plain JUnit, with no
 * Robolectric.
 */
package com.obnonor.hunt.streaming.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obnonor.android.encoder.UlawEncoderInputStream;
import com.obnonor.ffmpeg.MuLawDecoder;
import com.obnonor.hunt.streaming.HuntStreamHeader;
import com.obnonor.sixffmpeg.HuntAudioStreamCallback;

import org.junit.Test;

import java.io.ByteArrayInputStream;

/** The sound the talk socket carries: G.711 mu-law both ways, and the camera's chat framing. */
public class TalkAudioTest {

	/**
	 * Writes each sample low byte first, the order the encoder reads. Each sample gives one mu-law
	 * byte, so read must return pcm.length.
	 */
	private static byte[] encode(short... pcm) throws Exception {
		byte[] le = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			le[2 * i] = (byte) pcm[i];
			le[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		byte[] ulaw = new byte[pcm.length];
		assertEquals(pcm.length, new UlawEncoderInputStream(new ByteArrayInputStream(le), 0).read(ulaw));
		return ulaw;
	}

	@Test
	public void muLawEncodesEverySampleAndDecodesBack() throws Exception {
		assertArrayEquals(new byte[] {(byte) 0xFF, 0x7F, (byte) 0x80, 0x00, (byte) 0xCE, 0x4E},
				encode((short) 0, (short) -1, Short.MAX_VALUE, Short.MIN_VALUE, (short) 1000, (short) -1000));
		// A 3000-sample input checks that the encoder still codes the last sample of a long input.
		byte[] silence = encode(new short[3000]);
		assertEquals((byte) 0xFF, silence[2999]);

		final short[][] heard = new short[1][];
		// All 256 codes are decoded and encoded again, and every code except the second zero must
		// come back unchanged.
		byte[] codes = new byte[256];
		for (int c = 0; c < 256; c++)
			codes[c] = (byte) c;
		new MuLawDecoder(new HuntAudioStreamCallback() {
			public void onPcmAudioPlay(byte[] pcm, int size) {
			}
			public void onPcmAudioPlay(short[] pcm, int size) {
				heard[0] = pcm;
			}
		}).decode_audio(codes, 0, 256);
		byte[] again = encode(heard[0]);
		codes[0x7F] = (byte) 0xFF; // -0 and +0 are one sample
		assertArrayEquals(codes, again);
	}

	@Test
	public void cameraChatFramingCarriesTypeAndLength() {
		assertArrayEquals(new byte[] {0x33, 0x32, 0x39, 0x37, 0x14, 0x05, (byte) 0x80, 0x1e, 0x00, 0x01, 0x00, 0x00, 0x00, 0x0a,
				0x00, 0x7e, 0x00, 0x01, 0x00, 0x01}, new HuntChatPayloadHeader(1280).getBytes());
		// Lengths up to (1 << 23) + 5 must survive the round trip, so the length field holds more
		// than 23 bits.
		for (int length : new int[] {1, 160, 40000, (1 << 23) + 5})
			assertEquals(length, new HuntStreamHeader(new HuntChatPayloadHeader(length).getBytes()).getDataLength());
		HuntStreamHeader chat = new HuntStreamHeader(new HuntChatHeader().getBytes());
		assertEquals(11, chat.getUcType());
		assertEquals(3, chat.getDataLength());
		assertArrayEquals(new byte[] {0x02, 0x50, 0x00}, new HuntChatFormat().getBytes());
	}
}
