/*
 * Plays one audio stream through an Android AudioTrack on its own thread. The format passed in
 * picks the path: G711 bytes are read from an InputStream in 1024-byte chunks and fed to a mu-law
 * decoder, while AAC frames are taken from a circular frame buffer and fed to an FFmpeg decoder.
 * Either decoder gives its PCM to m_audio_callback, which writes it to the track. stopThread()
 * both ends the loop and releases the track, after which the callback drops any further PCM.
 */
package com.obnonor.sixffmpeg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.ffmpeg.FfmpegAudioDecoder;
import com.obnonor.ffmpeg.HuntAudioDecoder;
import com.obnonor.ffmpeg.MuLawDecoder;

import java.io.InputStream;

/**
 * Play Audio Stream from InputStream
 */
public class HuntAudioStreamPlayer extends Thread {
	 
	private String TAG = "Hunt Aduio Stream Player";

    private InputStream audio_inputStream;

    private CircularFrameBuffer<AudioFrame> audio_frames;

    /**
     * Bytes per read in the G711 path; at 8000 Hz with one G.711 byte per sample, a full chunk
     * holds 128 ms of sound.
     */
    private static final int Buffer_size = 1024;

    private boolean threadrunning = true;
    
    private AudioTrack audio_track;

    private FormatType.Audio_Format m_audio_type;

    private HuntAudioDecoder m_AudioDecoder;


    public HuntAudioStreamPlayer( CircularFrameBuffer<AudioFrame> _frames, FormatType.Audio_Format audio_type  ){
    	audio_frames = _frames;
        // 16 kHz mono 16-bit PCM is 32000 bytes per second; the track gets the smallest buffer
        // Android accepts for that format in streaming mode.
        int minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        m_audio_type = audio_type;
    }

    public HuntAudioStreamPlayer( InputStream _inputStream, FormatType.Audio_Format audio_type, int recorder_id ){
        audio_inputStream = _inputStream;
        int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Same as the constructor below, but the track is attached to audio session recorder_id.
        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM, recorder_id);
        m_audio_type = audio_type;
    }

    public HuntAudioStreamPlayer( InputStream _inputStream, FormatType.Audio_Format audio_type  ){
        audio_inputStream = _inputStream;
        // Streaming track for 8 kHz mono 16-bit PCM, 16000 bytes per second, with the minimum
        // buffer size for that format.
        int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audio_track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        m_audio_type = audio_type;
    }

    public void stopThread(){
        threadrunning = false;
        // Releasing here, on the caller's thread, makes the callback's null check skip any PCM the
        // decoder still produces.
        release_audio_track();
    }

    @Override
    public void run(){
        try{
            audio_track.play();
            if( m_audio_type == FormatType.Audio_Format.G711 ) {
                m_AudioDecoder = new MuLawDecoder(m_audio_callback);

                while (true) {
                    if (!threadrunning) {
                        break;
                    }
                    byte[] audio_buf = new byte[Buffer_size];
                    // Reading only when bytes are available keeps the loop out of read() while
                    // nothing has arrived, so the stop flag is rechecked about every 10 ms when
                    // idle.
                    if (audio_inputStream.available() > 0) {
                        int byteLength = audio_inputStream.read(audio_buf);
                        if (byteLength == -1) {
                            break;
                        }
                        // Only the bytes actually read are decoded, since read() can fill less
                        // than the whole buffer.
                        m_AudioDecoder.decode_audio(audio_buf, 0, byteLength);
                    } else {
                        // Nothing to read yet: poll every 10 ms instead of spinning.
                        Thread.sleep(10);
                    }
                }
                // Reached once the flag is cleared or the stream reports its end.
                audio_inputStream.close();
                audio_inputStream = null;
            }else if( m_audio_type == FormatType.Audio_Format.AAC ){
                m_AudioDecoder = new FfmpegAudioDecoder(m_audio_callback);
                while( true ){
                    if (!threadrunning) {
                        break;
                    }
                    AudioFrame audioframe = audio_frames.get();
                    if( audioframe != null ){
                        m_AudioDecoder.decode_audio(audioframe.data, 0, audioframe.dataLength);
                    } else {
                        Thread.sleep(10);
                    }
                }
                // Frames left in the buffer after a stop are discarded.
                audio_frames.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No decoder exists when the player was stopped before it could start its track.
        if (m_AudioDecoder != null)
            m_AudioDecoder.destroyHuntAudioDecoder();
        // Thread.run() does nothing here, as the thread was built without a Runnable.
        super.run();
    }

    private void release_audio_track(){
        if( audio_track != null ){
            // The track is paused and stopped before release; the field is nulled so a second call
            // does nothing.
            audio_track.pause();
            audio_track.stop();
            audio_track.release();

            audio_track = null;
        }
    }

    private HuntAudioStreamCallback m_audio_callback = new HuntAudioStreamCallback() {
        @Override
        public void onPcmAudioPlay(byte[] buf, int buffersize) {
            if( audio_track != null ){
                // For this byte overload buffersize counts bytes; for the short overload below it
                // counts 16-bit samples.
                audio_track.write(buf, 0, buffersize);
            }
        }

        @Override
        public void onPcmAudioPlay(short[] sData, int buffersize) {
            if( audio_track != null ){
                audio_track.write(sData, 0, buffersize);
            }
        }
    };
}
