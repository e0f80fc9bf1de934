/*
 * Captures microphone audio and streams it to a device over a HuntChatSocket. start() first calls
 * stop(), then builds a socket on a new thread; once that socket reports readiness, a
 * RecordPlayThread reads 8000 Hz mono 16-bit PCM from the one shared AudioRecord, passes it
 * through UlawEncoderInputStream and sends it in 1280-byte packets. mTalks, guarded by the
 * instance lock, ties each socket callback to the start() that made it, so a stale callback closes
 * its socket. start() opens a socket only once setNode has supplied a node.
 */
package com.obnonor.hunt.streaming.chat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import com.obnonor.android.encoder.UlawEncoderInputStream;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HuntChatManager {

    private int mChannel;
    /**
     * Set by setNode and read later by the socket-building thread that start() creates.
     */
    private NodeController mNode;

    private HuntChatSocket mSocket;
    private RecordPlayThread mRecordThread;

    private String mSessionId;
    /**
     * Counts stop() calls, so a socket that answers after a later stop() or start() records nothing.
     */
    private int mTalks;

    private static final int sampleRate = 8000;
    private static final int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    private static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Minimum buffer size in bytes for these settings; it sizes both the recorder and each read
     * buffer.
     */
    private int recBufSize;
    /**
     * One recorder, built in the constructor, shared by every RecordPlayThread, so successive
     * talks start and stop the same instance.
     */
    public AudioRecord mRecorder;

    //interface for audio effect
    private AcousticEchoCanceler canceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl automaticGainControl;

    private static HuntChatManager sInstance;
    /**
     * Creates the instance on first call, which also builds the recorder through the constructor.
     */
    public static HuntChatManager getInstance() {
        if (sInstance == null) {
            sInstance = new HuntChatManager();
        }
        return sInstance;
    }

    public HuntChatManager() {
        initRecorder();
    }

    /**
     * Sets the target for the next start(); a talk already running keeps the socket it has.
     */
    public void setNode(NodeController node, int ch, String session_id) {
        mNode = node;
        mChannel = ch;
        mSessionId = session_id;
    }

    /**
     * True from KitKat (API 19) on; only then does initRecorder use the voice-communication source
     * and audio effects.
     */
    public static boolean chkNewDev() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Each effect is enabled only if the platform reports it available, and the outcome is only
     * logged, so recording goes ahead without any of them.
     */
    public void initRecorder() {
        recBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfiguration, audioFormat);
        if(chkNewDev()) {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfiguration, audioFormat, recBufSize);
            //check audioefffect
            //echo Cancellation
            if(enable_echo_cancellation(mRecorder.getAudioSessionId())) {
                Log.d("Echo Cancellation", "Echo cancellation start.");
            } else {
                Log.e("Echo Cancellation", "This device has not support echo cancellation.");
            }
            //noise suppressor
            if(enable_noise_suppressor(mRecorder.getAudioSessionId())) {
                Log.d("Noise suppressor", "Noise suppressor start.");
            } else {
                Log.d("Noise suppressor", "This device has not support noise suppressor.");
            }
            //automatic gain control
            if(enable_automatic_gain_control(mRecorder.getAudioSessionId())) {
                Log.d("Automatic gain control", "Automatic gain control start.");
            } else {
                Log.d("Automatic gain control", "This device has not support automatic gain control.");
            }
        } else {
            mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfiguration, audioFormat, recBufSize);
        }
    }

    public int getAudioRecorderID() {
        return mRecorder.getAudioSessionId();
    }

    /**
     * The socket is built off the caller's thread because its constructor connects and writes; the
     * recorder thread starts only from the prepared callback.
     */
    public synchronized void start() {
        stop();
        // stop() has just raised mTalks, so this token belongs to this call alone; e.g. if it is 3
        // here and stop() runs before the socket is ready, mTalks becomes 4 and the callback
        // closes its socket.
        final int talk = mTalks;

        if (mNode != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Assigned from the worker thread outside the lock; recording uses the socket
                    // handed to the callback, not this field.
                    mSocket = new HuntChatSocket(mNode, mChannel, mSessionId, new OnChatSocketPreparedListener() {

                        @Override
                        public void onChatSocketPrepared(HuntChatSocket socket) {
                            // Recording starts only once the socket has seen the 200 response and
                            // written its format headers, and it sends to that socket.
                            synchronized (HuntChatManager.this) {
                                if (talk != mTalks) {
                                    socket.stopChatSocket();
                                    return;
                                }
                                // Replacing mRecordThread tells the older thread, when it exits,
                                // that it is no longer current, so it leaves the recorder running.
                                mRecordThread = new RecordPlayThread(socket);
                                mRecordThread.setName("Record Thread");
                                mRecordThread.start();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Does not wait for the thread to end; the thread closes its own socket after its loop sees
     * the cleared flag.
     */
    public synchronized void stop() {
        mTalks++;
        if (mRecordThread != null) {
            mRecordThread.stopRecording();
        }
    }

    /**
     * Reads, encodes and packetizes audio for one talk until it is stopped or its socket closes.
     */
    class RecordPlayThread extends Thread {
        /**
         * The socket of this recording; a later start() has a socket of its own.
         */
        private final HuntChatSocket mSocket;

        RecordPlayThread(HuntChatSocket socket) {
            mSocket = socket;
        }

        /**
         * Cleared by stopRecording from another thread, even before run starts, and checked once
         * per loop pass.
         */
        private volatile boolean isRecording = true;

        public void stopRecording() {
            isRecording = false;
        }

        public void run() {
            try {
                byte[] buffer = new byte[recBufSize];
                mRecorder.startRecording();
                // send_buff holds the packet being filled and send_index counts its filled bytes;
                // a partial packet still held when the loop ends is not sent.
                byte[] send_buff = new byte[1280];
                int send_index = 0;
                // A failed write closes the socket, which ends the talk too.
                while (isRecording && !mSocket.isClosed()) {
                    // At most one packet's worth (1280 samples) is read at a time, so each read
                    // completes at most one packet below.
                    int bufferReadResult = mRecorder.read(buffer, 0,
                            Math.min(recBufSize, 2 * 1280));
                    // A failed read ends the talk: the socket is closed and the recorder stopped
                    // below.
                    if (bufferReadResult < 0)
                        break;
                    // Only the bytes of this read are wrapped, so leftovers from an earlier,
                    // longer read are never encoded again.
                    InputStream is = new ByteArrayInputStream(buffer, 0, bufferReadResult);
                    UlawEncoderInputStream uis = new UlawEncoderInputStream(is, 0);
                    byte[] buff = new byte[bufferReadResult];
                    // len, the encoded byte count, drives the packet filling below.
                    int len = uis.read(buff);

                    // Collect encoded audio into 1280-byte packets before sending
                    if (send_index + len < 1280) {
                        System.arraycopy(buff, 0, send_buff, send_index, len);
                        send_index += len;
                    } else {
                        int remaining = 1280 - send_index;
                        System.arraycopy(buff, 0, send_buff, send_index, remaining);
                        mSocket.writePayload(send_buff, send_buff.length);

                        send_buff = new byte[1280];
                        send_index = 0;
                        System.arraycopy(buff, remaining, send_buff, send_index, len - remaining);
                        send_index = len - remaining;

                    }
                    // A new encoder stream is made and closed on every pass.
                    uis.close();
                }
                // The socket closes before the recorder stops, so no write follows the close. A
                // newer recording keeps the shared recorder going.
                mSocket.stopChatSocket();
                // Holding the manager lock keeps a prepared callback from swapping mRecordThread
                // between this check and stop().
                synchronized (HuntChatManager.this) {
                    if (mRecordThread == this)
                        mRecorder.stop();
                }
            } catch (Throwable t) {
                // An error raised in the loop is printed and ends this thread without reaching the
                // socket close above.
                t.printStackTrace();
            }
        }
    }

    //setting audio effect
    private boolean enable_echo_cancellation(int audio_session)  {
        boolean status = false;
        if(AcousticEchoCanceler.isAvailable()) {
            canceler = AcousticEchoCanceler.create(audio_session);
            canceler.setEnabled(true);
            status = canceler.getEnabled();
        }
        return status;
    }

    /**
     * Same pattern as enable_echo_cancellation, for noise suppression.
     */
    private boolean enable_noise_suppressor(int audio_session) {
        boolean status = false;
        if(NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audio_session);
            noiseSuppressor.setEnabled(true);
            status = noiseSuppressor.getEnabled();
        }
        return status;
    }

    /**
     * Same pattern as enable_echo_cancellation, for automatic gain control.
     */
    private boolean enable_automatic_gain_control(int audio_session) {
        boolean status = false;
        if(AutomaticGainControl.isAvailable()) {
            automaticGainControl = AutomaticGainControl.create(audio_session);
            automaticGainControl.setEnabled(true);
            status = automaticGainControl.getEnabled();
        }
        return status;
    }

}
