package com.obnonor.ffmpeg;

import com.obnonor.sixffmpeg.HuntAudioStreamCallback;

/**
 * G.711 mu-law to 16-bit PCM (8 kHz mono in, 8 kHz mono out), by the table decoder of the
 * ConnectionManager.
 */
public class MuLawDecoder extends HuntAudioDecoder {

	private HuntAudioStreamCallback mCallback;

	public MuLawDecoder(HuntAudioStreamCallback callback) {
		mCallback = callback;
	}

	@Override
	public void decode_audio(byte[] data, int offset, int length) {
		short[] pcm = com.sysavia.channel_vision_nvr_2.ConnectionManager.MuLawDecoder
				.decode(data, offset, length);
		if (pcm != null && mCallback != null) {
			mCallback.onPcmAudioPlay(pcm, pcm.length);
		}
	}

	@Override
	public void destroyHuntAudioDecoder() {
		mCallback = null;
	}
}
