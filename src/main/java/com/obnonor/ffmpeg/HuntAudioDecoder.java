package com.obnonor.ffmpeg;

/**
 * An audio decoder of HuntAudioStreamPlayer: it turns one block of coded audio into PCM and
 * hands it to its callback.
 */
public abstract class HuntAudioDecoder {

	public abstract void decode_audio(byte[] data, int offset, int length);

	public abstract void destroyHuntAudioDecoder();
}
