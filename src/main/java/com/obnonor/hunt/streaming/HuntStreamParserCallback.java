/*
 * Lets HuntStreamParser deliver JPEG bitmaps, request a reconnect, open decoders for detected
 * formats and reset the time zone.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;

import com.obnonor.common.FormatType;

public interface HuntStreamParserCallback {
	public void onHuntVideoImage(int channel, int timeStamp, Bitmap bitmap);
	public void CallStreamReconnect();
	public void OpenAudioDecoder(FormatType.Audio_Format audioType);
	public void OpenVideoDecoder(FormatType.Video_Format videoType);
	public void setTimeZone(int time);
}
