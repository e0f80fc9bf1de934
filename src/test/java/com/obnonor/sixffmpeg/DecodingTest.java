/*
 * Checks H264RawStreamDecoder on access units from a generated clip. It also checks that
 * HuntAudioStreamPlayer, stopped before its thread runs, ends without an uncaught exception. Each
 * test makes its own decoders, and the second checks that closing one leaves another still
 * decoding.
 */
package com.obnonor.sixffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obnonor.common.FormatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.util.HashSet;
import java.util.Set;

import stubs.devices.Media;

/** The stream players' decoding: H.264 through the JNI bridge, and the sound player's life. */
@RunWith(RobolectricTestRunner.class)
public class DecodingTest {
	/**
	 * Media.clip gives the clip's access units and a matching list saying which are key frames.
	 */
	private final Media.Clip mClip = Media.clip(false);

	private Bitmap decode(H264RawStreamDecoder decoder, int unit) {
		return decoder.decodeImage(mClip.units.get(unit), mClip.units.get(unit).length);
	}

	@Test
	public void accessUnitsDecodeToThePictureUntilClosed() {
		H264RawStreamDecoder decoder = new H264RawStreamDecoder(3);
		assertTrue(mClip.keys.get(0));
		Bitmap picture = decode(decoder, 0);
		assertEquals(320, picture.getWidth());
		assertEquals(240, picture.getHeight());
		// Sampling a 16 x 12 grid and finding more than 10 colours shows a real picture, not a
		// flat fill.
		Set<Integer> colours = new HashSet<Integer>();
		for (int x = 5; x < 320; x += 20)
			for (int y = 5; y < 240; y += 20)
				colours.add(picture.getPixel(x, y));
		assertTrue(colours.size() > 10);
		assertNotNull(decode(decoder, 1));
		decoder.close();
		// Once closed, the decoder returns null instead of a picture.
		assertNull(decode(decoder, 0));
	}

	@Test
	public void closingTheDecoderOfAnEndedPlayerLeavesTheNewOneDecoding() {
		H264RawStreamDecoder ended = new H264RawStreamDecoder(3);
		H264RawStreamDecoder current = new H264RawStreamDecoder(3);
		ended.close();
		assertNotNull(decode(current, 0));
		current.close();
	}

	@Test
	public void soundPlayerStoppedBeforeItRunsEndsQuietly() throws Exception {
		HuntAudioStreamPlayer player = new HuntAudioStreamPlayer(new PipedInputStream(), FormatType.Audio_Format.G711);
		final boolean[] died = { false };
		// Records any exception that escapes the player's run method.
		player.setUncaughtExceptionHandler((thread, e) -> died[0] = true);
		player.stopThread(); // the stream stops right after the parser opened the player
		player.start();
		// join makes the check read died only after the thread has ended.
		player.join();
		assertFalse(died[0]);
	}
}
