package com.obnonor.ffmpeg;

public interface FfmpegDecoderOpenCallback {

	public void onFfmpegDecoderOpened(FfmpegDecoder decoder);

	public void onFfmpegDecoderOpenFailed(FfmpegDecoder decoder);
}
