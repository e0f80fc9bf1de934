/*
 * Feeds HuntStreamParser hand-built Hunt streams through a pipe. It checks what the parser reports
 * to a recording callback and which video frames land in the CircularFrameBuffer. Each test writes
 * the whole stream first, starts the parser, waits for a known callback and drains the buffer. It
 * then closes the writing end and expects the parser to ask for a reconnect. The last test checks
 * that HuntStreamManager passes one decoded image to each of its listeners.
 */
package com.obnonor.hunt.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.obnonor.common.FormatType;
import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.sixffmpeg.H264VideoStreamPlayer;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.devices.Hunt;
import stubs.devices.Media;

/** The Hunt stream rules the live view rests on: framing, fields, channel filter, codecs. */
@RunWith(RobolectricTestRunner.class)
public class HuntStreamTest {
	/**
	 * A fixed time in seconds, so the expected frame stamps can be written as T plus or minus an
	 * offset.
	 */
	private static final long T = 1760000123L;
	private final byte[] mJpeg = Media.jpeg(320, 240, "cam", "jpeg", LocalDateTime.now());
	private final CircularFrameBuffer<VideoFrame> mFrames = new CircularFrameBuffer<VideoFrame>(90);
	/** What the parser told its manager, in order. */
	private final List<String> mCalls = new CopyOnWriteArrayList<String>();
	/**
	 * Not final, because systemHeaderChoosesTheDecoders needs a fresh pipe for each case: a piped
	 * output end can be connected only once.
	 */
	private PipedOutputStream mOut = new PipedOutputStream();

	private final HuntStreamParserCallback mManager = new HuntStreamParserCallback() {
		public void onHuntVideoImage(int ch, int time, Bitmap b) {
			mCalls.add("image " + ch + " " + time + " " + b.getWidth());
		}
		public void CallStreamReconnect() {
			mCalls.add("reconnect");
		}
		public void OpenAudioDecoder(FormatType.Audio_Format a) {
			mCalls.add("audio " + a);
		}
		public void OpenVideoDecoder(FormatType.Video_Format v) {
			mCalls.add("video " + v);
		}
		public void setTimeZone(int tz) {
			mCalls.add("tz " + tz);
		}
	};

	/** Starts the parser on a stream that holds the bytes and then waits; returns the stream's input end. */
	private PipedInputStream stream(byte[]... frames) throws IOException {
		// A 1 MiB pipe holds the whole stream, so the write does not block the test thread before
		// the parser starts reading.
		PipedInputStream in = new PipedInputStream(mOut, 1 << 20);
		mOut.write(Hunt.join(frames));
		return in;
	}

	private void waitForCall(final String call) {
		Phone.waitFor(() -> mCalls.contains(call), 5000);
	}

	private static String frame(VideoFrame f) {
		// Renders a frame as "length key time" or "length time", or null when the buffer was
		// empty.
		return f == null ? null : f.dataLength + (f.keyFrame ? " key " : " ") + f.timeStamp;
	}

	@Test
	public void cameraStreamIsHuntedFramedAndTimedByItsHeaders() throws Exception {
		byte[] i = new byte[40000], p = new byte[200];
		HuntStreamParser parser = new HuntStreamParser(stream("329x junk".getBytes(), Hunt.ipcam(Hunt.P_FRAME, p, T),
				Hunt.system(3, 2, 60, 640, 480, T), Hunt.ipcam(Hunt.I_FRAME, i, T), Hunt.ipcam(Hunt.P_FRAME, p, T + 1),
				Hunt.ipcam(9, p, T), Hunt.ipcam(Hunt.JPEG, mJpeg, T)), null, mOut, true, mFrames, null);
		parser.setCallback(mManager);
		parser.start();
		waitForCall("image 4 -1 320");
		assertEquals("[video H264, audio G711, image 4 -1 320]", mCalls.toString());
		// Frames from this camera stream come out 3600 s earlier than the times written in their
		// headers.
		assertEquals("40000 key " + (T - 3600), frame(mFrames.get()));
		assertEquals("200 " + (T + 1 - 3600), frame(mFrames.get()));
		assertNull(mFrames.get());
		mOut.close();
		// Closing the writing end ends the stream, which the parser reports as a reconnect
		// request.
		waitForCall("reconnect");
	}

	@Test
	public void systemHeaderChoosesTheDecoders() throws Exception {
		// Each pair is given to Hunt.system as its first two arguments, with the decoders expected
		// at the same index. For example, {3, 0} leaves the audio as UNKNOW.
		int[][] codes = { {1, 6}, {2, 10}, {3, 2}, {4, 11}, {3, 0} };
		String[] decoders = { "video MPEG4, audio G726", "video JPEG, audio AAC", "video H264, audio G711",
				"video H265, audio AAC", "video H264, audio UNKNOW" };
		for (int c = 0; c < codes.length; c++) {
			mCalls.clear();
			mOut = new PipedOutputStream();
			HuntStreamParser parser = new HuntStreamParser(stream(Hunt.system(codes[c][0], codes[c][1], 0, 640, 480, T),
					Hunt.ipcam(Hunt.JPEG, mJpeg, T)), null, mOut, true, mFrames, null);
			parser.setCallback(mManager);
			parser.start();
			waitForCall("image 4 -1 320");
			assertEquals("[" + decoders[c] + ", image 4 -1 320]", mCalls.toString());
			mOut.close();
			waitForCall("reconnect");
		}
	}

	@Test
	public void nvrStreamGivesOnlyTheAskedChannelAndItsSound() throws Exception {
		byte[] i = new byte[3000], p = new byte[300], sound = Media.tone(0, 800);
		PipedInputStream audio = new PipedInputStream(1 << 16);
		PipedOutputStream audioOut = new PipedOutputStream(audio);
		// Channels 1 and 2 are mixed in one NVR stream. With channel 2 chosen, only its two video
		// frames are buffered, at their header times with no shift, and only its tone reaches
		// audioOut.
		HuntStreamParser parser = new HuntStreamParser(stream(Hunt.nvr(1, T, Hunt.NVR_H264, true, false, 640, 480, i),
				Hunt.nvr(2, T, Hunt.NVR_H264, true, false, 640, 480, i), Hunt.nvr(2, T + 1, Hunt.NVR_H264, false, false, 640, 480, p),
				Hunt.nvr(1, T, Hunt.NVR_AUDIO, false, false, 640, 480, Media.tone(0, 400)),
				Hunt.nvr(2, T, Hunt.NVR_AUDIO, false, false, 640, 480, sound), Hunt.nvr(2, T + 2, 2, true, false, 640, 480, mJpeg)),
				audioOut, false, mFrames, Parameters.StreamStatus.Live);
		parser.setCallback(mManager);
		parser.setChannel(2);
		parser.setAudioOn(true);
		parser.start();
		// The JPEG frame on channel 2 is reported as an image with its channel and header time.
		waitForCall("image 2 " + (T + 2) + " 320");
		assertTrue(mCalls.containsAll(List.of("video H264", "audio G711", "tz 0")));
		assertEquals("3000 key " + T, frame(mFrames.get()));
		assertEquals("300 " + (T + 1), frame(mFrames.get()));
		assertNull(mFrames.get());
		byte[] heard = new byte[audio.available()];
		audio.read(heard);
		// The whole pipe must hold exactly channel 2's tone, with none of channel 1's sound.
		assertArrayEquals(sound, heard);
		mOut.close();
		waitForCall("reconnect");
	}

	@Test
	public void aBrokenStreamAsksForAReconnectAndAnEndedSoundStreamIsLeft() throws Exception {
		final AtomicInteger soundReads = new AtomicInteger();
		// A sound stream that ends at once: the parser must read it once and not return to it.
		InputStream sound = new InputStream() {
			public int read() {
				soundReads.incrementAndGet();
				return -1;
			}
		};
		// One JPEG frame, then a connection error, which must turn into a reconnect after the
		// image.
		InputStream video = new SequenceInputStream(new ByteArrayInputStream(Hunt.ipcam(Hunt.JPEG, mJpeg, T)), new InputStream() {
			public int read() throws IOException {
				throw new IOException("Connection reset");
			}
		});
		HuntStreamParser parser = new HuntStreamParser(video, sound, mOut, true, mFrames, null);
		parser.setCallback(mManager);
		parser.start();
		waitForCall("reconnect");
		assertEquals("[image 4 -1 320, reconnect]", mCalls.toString());
		// Gives the parser time to read the sound stream again, so the count of 1 shows it did
		// not.
		Thread.sleep(200);
		assertEquals(1, soundReads.get());
	}

	@Test
	public void managerHandsEachFrameOnceToEachListener() {
		final int[] count = new int[2];
		HuntStreamManager manager = new HuntStreamManager();
		for (int l = 0; l < 2; l++) {
			final int n = l;
			HuntVideoStreamCallback listener = new HuntVideoStreamCallback() {
				public void onHuntVideoImage(int ch, int time, Bitmap b) {
					count[n]++;
				}
				public void setChannel(int ch) {
				}
				public void showMessage(String m) {
				}
			};
			// One listener is set and the other added, and both must be called exactly once for a
			// single image.
			if (l == 0)
				manager.setListener(listener);
			else
				manager.addListener(listener);
		}
		manager.onH264VideoImage(new H264VideoStreamPlayer(null, manager, 3), 5, Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));
		assertArrayEquals(new int[] {1, 1}, count);
	}
}
