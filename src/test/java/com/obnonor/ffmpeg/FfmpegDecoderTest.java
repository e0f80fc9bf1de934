/*
 * Checks FfmpegDecoder and FfmpegImageViewPlayer against media made by Media: an AVI with pictures
 * and sound, an AAC-only file, and a clip whose sound outlasts its pictures. The decoder is one
 * shared instance from getInstance, so the first test resets it before and after use. Frames and
 * sound arrive through a listener on decoder threads, which is why the fields are concurrent and
 * the helpers poll until decoding stops.
 */
package com.obnonor.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.obnonor.lib.player.SixMediaPlayerStatus;
import com.sysavia.channel_vision_nvr_2.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.devices.Hunt;
import stubs.devices.Media;

/** The file decoder under the clip player: open, streams, duration, decoding to the end, seek. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegDecoderTest {
	/**
	 * Copy-on-write lists let the decoding thread append while the test thread reads and clears
	 * them.
	 */
	private final List<Double> mPts = new CopyOnWriteArrayList<>();
	private final List<Bitmap> mImages = new CopyOnWriteArrayList<>();
	private final AtomicInteger mPcmBytes = new AtomicInteger();
	/**
	 * The assertion straight after open expects the callback to have set this by then.
	 */
	private String mOutcome;

	@Test
	public void opensAClipDecodesItToTheEndAndSeeks() throws Exception {
		File clip = File.createTempFile("clip", ".avi");
		Files.write(clip.toPath(), Media.avi());
		FfmpegDecoder decoder = FfmpegDecoder.getInstance();
		decoder.reset();
		// The decoder asks this supplier for each picture's bitmap at the frame size set below.
		decoder.setBuffer((w, h) -> Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565));
		decoder.addListener(new FfmpegDecoderListener() {
			@Override
			public void onDecodeImage(Object image, double pts) {
				mImages.add((Bitmap) image);
				mPts.add(pts);
			}

			@Override
			public void onDecodePCM(byte[] pcm, int length) {
				mPcmBytes.addAndGet(length);
			}
		});

		open(decoder, clip);
		assertEquals("opened", mOutcome);
		assertTrue(decoder.haveVideo() && decoder.haveAudio());
		assertEquals(3, Math.round(decoder.getDuration()));
		assertEquals(8000, decoder.getSampleRate());
		assertEquals(1, decoder.getChannels());
		decoder.setFrameSize(640, 480);
		decoder.start();
		untilDecoded(decoder);
		// Three seconds at Media.FPS frames each, running from pts 0.0 to 2.9.
		assertEquals(3 * Media.FPS, mPts.size());
		assertEquals(0.0, mPts.get(0), 0.001);
		assertEquals(2.9, mPts.get(mPts.size() - 1), 0.001);
		assertEquals(640, mImages.get(0).getWidth());
		// A non-zero pixel shows the bitmap was really drawn into, not just allocated.
		assertNotEquals(0, mImages.get(0).getPixel(40, 240));
		// 3 s x 8000 Hz x 2 bytes (16-bit mono) = 48000 bytes, allowed to be off by 3200 bytes
		// (0.2 s of sound).
		assertEquals(3 * 8000 * 2, mPcmBytes.get(), 2 * 8000 * 2 / 10);

		mPts.clear();
		// After seeking to 2 s only the last second is decoded again: FPS frames, the first at pts
		// 2.0.
		assertTrue(decoder.seekTo(2));
		decoder.resume();
		untilDecoded(decoder);
		assertEquals(Media.FPS, mPts.size());
		assertEquals(2.0, mPts.get(0), 0.001);

		File text = File.createTempFile("clip", ".avi");
		Files.write(text.toPath(), "no video".getBytes(StandardCharsets.US_ASCII));
		// A text file with an .avi name must fail to open, and then report no streams and refuse
		// to seek.
		open(decoder, text);
		assertEquals("failed", mOutcome);
		assertFalse(decoder.haveVideo() || decoder.haveAudio());
		assertFalse(decoder.seekTo(1));
		decoder.reset();
	}

	@Test
	public void thePlayerPlaysASoundOnlyFileAndAgainAfterStop() throws Exception {
		File sound = File.createTempFile("sound", ".aac");
		Files.write(sound.toPath(), Hunt.join(Media.aac().toArray(new byte[0][])));
		FfmpegImageViewPlayer player = new FfmpegImageViewPlayer(true);
		player.setUri(sound.getPath());
		untilPlaying(player);
		player.stop();
		// resume after stop must bring the same player back to playing.
		player.resume();
		untilPlaying(player);
		player.release();
	}

	@Test
	public void thePlayerEndsAClipWhoseSoundOutlastsItsPictures() throws Exception {
		// a phone's track takes sound no faster than it plays it
		ShadowAudioTrack.OnAudioDataWrittenListener playing = (track, pcm, format) -> {
			try {
				// pcm.length / 16 ms means 16 bytes per millisecond (16000 bytes a second, the
				// rate of 8 kHz 16-bit mono), so each write takes as long as the sound would play.
				Thread.sleep(pcm.length / 16);
			} catch (InterruptedException e) {
			}
		};
		ShadowAudioTrack.addAudioDataListener(playing);
		FfmpegImageViewPlayer player = new FfmpegImageViewPlayer(true);
		player.setView(new ImageView(RuntimeEnvironment.getApplication()));
		player.setUri(Media.aviSoundPastPictures().getPath());
		try {
			Phone.waitFor(() -> player.isCompleted(), 20000);
		} finally {
			// The listener is registered through a static method, so it is removed in finally to
			// keep later tests from being slowed.
			ShadowAudioTrack.removeAudioDataListener(playing);
			player.release();
		}
	}

	private static void untilPlaying(FfmpegBasePlayer player) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms for up to 20 s. The final assertEquals then fails with the actual
		// status if playing never started.
		while (!player.isPlaying() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(SixMediaPlayerStatus.PLAYING, player.getStatus());
	}

	private void open(FfmpegDecoder decoder, File file) {
		decoder.open(file.getPath(), new FfmpegDecoderOpenCallback() {
			@Override
			public void onFfmpegDecoderOpened(FfmpegDecoder d) {
				mOutcome = "opened";
			}

			@Override
			public void onFfmpegDecoderOpenFailed(FfmpegDecoder d) {
				mOutcome = "failed";
			}
		});
	}

	private static void untilDecoded(FfmpegDecoder decoder) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (decoder.isDecoding() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(decoder.isDecoding());
	}
}
