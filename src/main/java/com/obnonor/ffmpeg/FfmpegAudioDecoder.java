package com.obnonor.ffmpeg;

import android.util.Log;

import com.obnonor.sixffmpeg.HuntAudioStreamCallback;

import java.lang.ref.WeakReference;

/**
 * Java side of a native FFmpeg audio decoder: it forwards encoded frames to native code and passes
 * decoded PCM back to a HuntAudioStreamCallback.
 */
public class FfmpegAudioDecoder extends HuntAudioDecoder implements FfmpegAudioCallback {

  
  private static native boolean createAudioDeocder(int codec_id);
  private static native void decodeAudioBuffer(byte[] data, int length);
  private static native void destoryAudioDeocder();
  
  public native void nativeSetListener(Object audio_decoder_weak_ref);

  static {
    System.loadLibrary("avutil-52");
    System.loadLibrary("avcodec-55");
    System.loadLibrary("avformat-55");
    System.loadLibrary("swresample-0");
    System.loadLibrary("swscale-2");
    System.loadLibrary("ffmpeg");
  }
  
  private final static String TAG = "Hunt Audio Decoder";
  private HuntAudioStreamCallback audio_callback;
  
  public FfmpegAudioDecoder(HuntAudioStreamCallback callback) {
    // A weak reference lets native code find this object without keeping it alive. It is
    // registered before the decoder is created.
    nativeSetListener(new WeakReference<FfmpegAudioDecoder>(this));
    initHuntAudioDecoder();
    audio_callback = callback;
  }
  
  /**
   * Creates the native decoder with codec id 0. It returns true even when that fails; the failure
   * is only logged.
   */
  private boolean initHuntAudioDecoder()
  {
    if (createAudioDeocder(0))
    {
      Log.d(TAG, "The audio decoder is initalize");
    }
    else
    {
      Log.e(TAG, "The audio decoder occured error in initalize");
    }

    return true;
  }
  
  @Override
  public void destroyHuntAudioDecoder() {
    destoryAudioDeocder();
    // After this, any further PCM callback has no listener to reach.
    audio_callback = null;
  }
  
  @Override
  public void onHuntAudioDecodePcm(byte[] pcm_data, int pcm_length) {
    audio_callback.onPcmAudioPlay(pcm_data, pcm_length);
  }
  
  @Override
  public void decode_audio(byte[] audio_frames, int offset, int frame_size) {
    // The offset argument is not passed on; only the array and frame_size reach the native
    // decoder.
    decodeAudioBuffer(audio_frames, frame_size);
  }

}
