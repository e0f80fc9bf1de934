package com.sysavia.channel_vision_nvr_2.SingleIPCamView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.ImageButton;

import com.obnonor.hunt.streaming.chat.HuntChatManager;
import com.sysavia.channel_vision_nvr_2.ConnectionManager.G711ULawDecoder;
import com.sysavia.channel_vision_nvr_2.Phone;
import com.sysavia.channel_vision_nvr_2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.devices.IPCamera;
import stubs.devices.Media;
import stubs.devices.Nvr;
import stubs.devices.StandIns;

/** Listen (device sound to the speaker) and talk (microphone to the device) in SingleIPCamView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenTalkTest.Speaker.class)
public class ListenTalkTest {
	private StandIns mStandIns;
	private ActivityController<SingleIPCamView> mView;
	private final Microphone mMic = new Microphone();

	/** The phone's speaker: keeps the 16-bit samples the app writes to its AudioTrack. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		static final List<Short> sHeard = new CopyOnWriteArrayList<Short>();

		@Implementation
		protected int native_write_short(short[] pcm, int offset, int size, int format, boolean blocking) {
			for (int i = 0; i < size; i++)
				sHeard.add(pcm[offset + i]);
			return size;
		}

		@Implementation
		protected int native_write_byte(byte[] pcm, int offset, int size, int format, boolean blocking) {
			for (int i = 0; i + 1 < size; i += 2)
				sHeard.add((short) ((pcm[offset + i] & 0xFF) | pcm[offset + i + 1] << 8));
			return size;
		}

		/** Root mean square of the last n samples heard. */
		static double loudness(int n) {
			List<Short> all = Arrays.asList(sHeard.toArray(new Short[0]));
			List<Short> last = all.subList(Math.max(0, all.size() - n), all.size());
			double sum = 0;
			for (short s : last)
				sum += s * s;
			return last.isEmpty() ? 0 : Math.sqrt(sum / last.size());
		}
	}

	/** The phone's microphone: a 1 kHz tone at 8 kHz in real time, failing from a chosen read on. */
	static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		private long mSample;
		volatile int reads, failFrom = Integer.MAX_VALUE;

		@Override
		public int readInByteArray(byte[] pcm, int offset, int size, boolean blocking) {
			if (++reads >= failFrom)
				return -3; // AudioRecord.ERROR_INVALID_OPERATION
			try {
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				return 0;
			}
			for (int i = 0; i + 1 < size; i += 2) {
				int v = (int) (8000 * Math.sin(2 * Math.PI * 1000 * mSample++ / 8000.0));
				pcm[offset + i] = (byte) v;
				pcm[offset + i + 1] = (byte) (v >> 8);
			}
			return size;
		}
	}

	@Before
	public void setUp() throws Exception {
		mStandIns = new StandIns();
		Speaker.sHeard.clear();
		ShadowAudioRecord.setSource(mMic);
	}

	@After
	public void tearDown() {
		if (mView != null)
			mView.pause().stop().destroy();
		mStandIns.close();
	}

	private SingleIPCamPageFragment openFromList(boolean dvr, int port) {
		LiveViewTest.startWith(dvr, port);
		mView = Robolectric.buildActivity(SingleIPCamView.class, LiveViewTest.tapInList(dvr, 0)).setup();
		SingleIPCamPageFragment page = LiveViewTest.page(mView.get(), 0);
		LiveViewTest.nextFrame(page.getImageView(), null);
		return page;
	}

	private static ImageButton button(SingleIPCamPageFragment page, int id) {
		return (ImageButton) page.getView().findViewById(id);
	}

	private static int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Waits until the count stays the same for a while. */
	private static void waitForStill(final java.util.concurrent.Callable<Number> count) {
		final long[] last = { -1, 0 };
		Phone.waitFor(() -> {
			long now = count.call().longValue();
			if (now != last[0]) {
				last[0] = now;
				last[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - last[1] > 600;
		}, 10000);
	}

	@Test
	public void listenPlaysTheCameraSoundUntilTurnedOff() throws Exception {
		IPCamera camera = mStandIns.camera("Front", "admin", "1234");
		SingleIPCamPageFragment page = openFromList(false, camera.port());
		ImageButton audio = button(page, R.id.single_audio);
		audio.performClick();
		assertEquals(R.drawable.audio_out, icon(audio));
		Phone.waitFor(() -> Speaker.sHeard.size() > 4000 && Speaker.loudness(4000) > 5000, 10000);
		audio.performClick();
		assertEquals(R.drawable.audio_mute, icon(audio));
		waitForStill(() -> Speaker.sHeard.size());
	}

	@Test
	public void talkSendsTheMicrophoneToTheCameraUntilTurnedOff() throws Exception {
		IPCamera camera = mStandIns.camera("Front", "admin", "1234");
		SingleIPCamPageFragment page = openFromList(false, camera.port());
		ImageButton chat = button(page, R.id.single_chat);
		chat.performClick();
		assertEquals(R.drawable.chatting_on, icon(chat));
		Phone.waitFor(() -> camera.talkBytes() >= 2560, 10000);
		assertArrayEquals(Media.tone(0, 2560), Arrays.copyOf(camera.talkAudio(), 2560));
		assertEquals(1, camera.requests("/Chatting.cgi?Chatting=1").size());
		assertEquals(11, camera.talkHeader()[5]); // the chat header, then the format block, then the packets
		chat.performClick();
		assertEquals(R.drawable.chatting_off, icon(chat));
		Phone.waitFor(() -> camera.talkSockets() == 0, 5000);

		final long sent = camera.talkBytes();
		chat.performClick();
		chat.performClick(); // off again before the camera answers: nothing is sent
		Phone.waitFor(() -> camera.requests("/Chatting.cgi?Chatting=1").size() == 2, 5000);
		final long end = System.currentTimeMillis() + 1500;
		Phone.waitFor(() -> System.currentTimeMillis() > end, 5000);
		assertEquals(0, camera.talkSockets());
		assertEquals(sent, camera.talkBytes());

		chat.performClick(); // a camera that goes away ends the talk and the microphone
		Phone.waitFor(() -> camera.talkBytes() >= sent + 2560, 10000);
		camera.stop();
		waitForStill(() -> mMic.reads);
	}

	@Test
	public void talkStartsOnADeviceThatAnswersAtOnceGoesOnAfterAReconnectAndEndsWhenTheMicrophoneFails() throws Exception {
		final IPCamera camera = mStandIns.camera("Front", "admin", "1234");
		camera.talkReplyDelayMs = 0;
		SingleIPCamPageFragment page = openFromList(false, camera.port());
		button(page, R.id.single_chat).performClick();
		Phone.waitFor(() -> camera.talkBytes() >= 1280, 10000);

		SingleIPCamView.reset(0, 0); // the stream reconnects, and with it the talk socket
		Phone.waitFor(() -> camera.requests("/Chatting.cgi?Chatting=1").size() == 2 && camera.talkSockets() == 1, 10000);
		final long before = camera.talkBytes();
		Phone.waitFor(() -> camera.talkBytes() >= before + 2560, 10000);
		assertEquals(AudioRecord.RECORDSTATE_RECORDING, HuntChatManager.getInstance().mRecorder.getRecordingState());

		mMic.failFrom = mMic.reads + 1;
		Phone.waitFor(() -> camera.talkSockets() == 0, 10000);
	}

	@Test
	public void nvrChannelIsHeardAndTalkedToInItsSession() throws Exception {
		final Nvr nvr = mStandIns.nvr("Shop", 1, "admin", "1234");
		SingleIPCamPageFragment page = openFromList(true, nvr.port());
		button(page, R.id.single_audio).performClick();
		Phone.waitFor(() -> Speaker.sHeard.size() > 4000 && Speaker.loudness(4000) > 5000, 10000);
		button(page, R.id.single_chat).performClick();
		Phone.waitFor(() -> nvr.talkBytes() >= 2560, 10000);
		assertArrayEquals(Media.tone(0, 2560), Arrays.copyOf(nvr.talkAudio(), 2560));
		assertEquals("[/SendChatting.cgi?session=S000000001&CH=0]", nvr.requests("/SendChatting.cgi").toString());
	}

	@Test
	public void g711DecoderPlaysTheCameraSoundAndStartsNoThreadOnAnErrorReply() throws Exception {
		IPCamera camera = mStandIns.camera("Front", "admin", "1234");
		String url = "http://admin:1234@127.0.0.1:" + camera.port() + "/GetStream.cgi?Audio=0";
		G711ULawDecoder listen = new G711ULawDecoder(url, null);
		listen.setRunning(true);
		listen.start();
		Phone.waitFor(() -> Speaker.sHeard.size() > 4000 && Speaker.loudness(4000) > 5000, 10000);
		listen.setRunning(false);
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		G711ULawDecoder off = new G711ULawDecoder(url.replace("?Audio=0", ""), null); // answered 404
		off.setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		off.setRunning(true);
		off.start();
		off.join(5000);
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void aacSoundOfACameraIsDecodedAndPlayed() throws Exception {
		IPCamera camera = mStandIns.camera("Front", "admin", "1234");
		camera.aac = true;
		SingleIPCamPageFragment page = openFromList(false, camera.port());
		button(page, R.id.single_audio).performClick();
		Phone.waitFor(() -> Speaker.sHeard.size() > 8000 && Speaker.loudness(8000) > 2000, 10000);
	}
}
