/*
 * Plays one live or playback stream from a node and channel. start() opens the HTTP stream on a
 * worker thread; for an NVR it then reads a session id and sends stream and playback settings. It
 * starts a HuntStreamParser that fills the shared circular video and audio buffers and a pipe. The
 * parser calls back into this class to start the decoder threads once it learns the formats, and
 * decoded images go to every registered listener. stop() tears all of this down. The mStops
 * counter, together with locks on this object and on mOpening, makes sure that an open overtaken
 * by a stop() leaves nothing running.
 */
package com.obnonor.hunt.streaming;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.hunt.streaming.chat.HuntChatManager;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;
import com.obnonor.sixffmpeg.H264VideoStreamCallback;
import com.obnonor.sixffmpeg.H264VideoStreamPlayer;
import com.obnonor.sixffmpeg.HuntAudioStreamPlayer;
import com.sysavia.channel_vision_nvr_2.IPCamApplication;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;
import com.sysavia.channel_vision_nvr_2.Parameters;
import com.sysavia.channel_vision_nvr_2.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HuntStreamManager implements H264VideoStreamCallback, HuntStreamParserCallback
{
	/**
	 * openStream calls mNode directly, so setNode must be called before start().
	 */
	private NodeController mNode = null;
	private int mChannel = 0;
	/**
	 * Set only for an NVR after a successful open, and cleared by stop(); configStream,
	 * configPlayback, resetPlayback and the chat manager depend on it.
	 */
	private String mSessionId = null;

	private H264VideoStreamPlayer mVideoThread = null;
	private HuntAudioStreamPlayer mAudioThread = null;
	private HuntStreamParser mHuntStreamParserThread = null;
	private String mPlaybackTime = null;
	private Parameters.StreamStatus mPlaybackStatus = null;
	private boolean mAudioOn = false;
	private boolean mChatOn = false;
	private boolean mHighQuality = true;

	private InputStream mHuntInputStream = null;
	private InputStream mHuntInputAudioStream = null;

	/**
	 * Capacity, in frames, of each of the two circular buffers below.
	 */
	private int MaxFrameSize =90;
	/**
	 * Created once and reused across reconnects: the parser writes frames and the decoder threads
	 * read them. The video buffer is flushed at each open.
	 */
	private CircularFrameBuffer<VideoFrame> m_arrVideoFrame ;
	private CircularFrameBuffer<AudioFrame> m_arrAudioFrame ;
	/**
	 * Read end of a pipe rebuilt on each open; the parser gets the write end, and a G711 audio
	 * player reads from here.
	 */
	private PipedInputStream mAudioInputStream;
	private AbstractHttpClient mClient = null;
	private int m_iTimeZone =0;
	/**
	 * Playback speed step, kept within -3..3 by configRate and reset to 0 by resetPlayback.
	 */
	private int mRate = 0;
	/**
	 * Counts stop() calls. Opens take turns on mOpening, and one that a stop() since its start()
	 * has overtaken leaves nothing open.
	 */
	private volatile int mStops = 0;
	private final Object mOpening = new Object();
	
	
	/**
	 * Holds the last instance built, because the constructor overwrites it; a direct new therefore
	 * replaces the shared instance.
	 */
	private static HuntStreamManager sInstance = null;

	private static String TAG = "HuntStreamManager";
	
	/**
	 * A concurrent queue, so notifyImage can iterate on a decoding thread while other threads add
	 * or remove listeners.
	 */
	ConcurrentLinkedQueue<HuntVideoStreamCallback> mListeners = new ConcurrentLinkedQueue<HuntVideoStreamCallback>();

    public HuntChatManager chatManager = HuntChatManager.getInstance();

	public static HuntStreamManager getInstance()
	{
		if (sInstance == null)
			sInstance = new HuntStreamManager();

		return sInstance;
	}

	public HuntStreamManager()
	{
		sInstance = this;
		m_arrVideoFrame  = new  CircularFrameBuffer<VideoFrame>(MaxFrameSize);
		m_arrAudioFrame  = new  CircularFrameBuffer<AudioFrame>(MaxFrameSize);

	}

	/**
	 * Replaces every current listener with this one.
	 */
	public void setListener(HuntVideoStreamCallback listener)
	{
		mListeners.clear();
		mListeners.add(listener);
	}
	
	public void addListener(HuntVideoStreamCallback listener)
	{
		mListeners.add(listener);
	}
	
	public void removeListener(HuntVideoStreamCallback listener)
	{
		mListeners.remove(listener);
	}
	
	/**
	 * Calls each listener directly on the caller's thread, which here is a decoder or parser
	 * thread.
	 */
	private void notifyImage(int channel, int timestamp, Bitmap image)
	{
		Iterator<HuntVideoStreamCallback> i = mListeners.iterator();
		while (i.hasNext())
		{
			HuntVideoStreamCallback l = i.next();
			l.onHuntVideoImage(channel, timestamp, image);
		}
	}
	
	public boolean isAudioOn()
	{
		return mAudioOn;
	}
	

	public boolean isChatOn()
	{
		return mChatOn;
	}

	
	public void setNode(NodeController node, int channel)
	{
		mNode = node;
		mChannel = channel;
	}
	
	public boolean isHighQuality()
	{
		return mHighQuality;
	}
	
	public synchronized void start()
	{
		// openStream does network I/O, so it runs on its own thread. The lock covers only
		// launching that thread, not the open itself, so stop() can end an open under way.
		final int stops = mStops;
		// A second start() before the first open finishes waits on mOpening. It then fails the
		// guard in openStream, because the fields are already set, unless a stop() came in
		// between.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				synchronized (mOpening) {
					if(HuntStreamManager.this.openStream(stops))
						Log.d(TAG,"Stream Opened");
					else
						Log.d(TAG,"Stream Open Failed");
				}
			}
		}).start();
		
	}
	
	public synchronized void stop()
	{
		// Bumped before teardown, so an open in flight sees a mismatch at its locked check and
		// undoes itself.
		mStops++;
		if (mAudioThread != null)
		{
			mAudioThread.stopThread();
			mAudioThread = null;
		}
		if (mVideoThread != null)
		{
			mVideoThread.stopThread();
			mVideoThread = null;
		}
		if (mHuntStreamParserThread != null)
		{
			mHuntStreamParserThread.setCallback(null);
			mHuntStreamParserThread.stopThread();
			mHuntStreamParserThread = null;
		}
		
		// The audio streams are closed only when the main stream was open. An IOException from one
		// close skips the closes after it.
		if (mHuntInputStream != null)
		{
			try
			{
				mHuntInputStream.close();
				mHuntInputStream = null;

				if (mHuntInputAudioStream != null) 
				{
					mHuntInputAudioStream.close();
					mHuntInputAudioStream = null ;
				}
				
				if ( mAudioInputStream != null)
				{
					mAudioInputStream.close();
					mAudioInputStream = null ;
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		if (mClient != null)
		{
			// Releases the HTTP connection that mHuntInputStream reads from.
			mClient.getConnectionManager().shutdown();
		}

		mClient = null;
		mSessionId =null;
		Log.d("Test","Hunt Streaming manager stop!!!");
	}
	
	/**
	 * The thread launched by start() reads mStops after stop() has bumped it, so this reopen is
	 * not mistaken for a stale one.
	 */
	public void reconnect_streaming()
	{
		stop();
		start();
	}
	
	private boolean openStream(int stops)
	{
		// Gives up if a stop() has come since the matching start(), or if anything from an earlier
		// open is still set.
		if (stops != mStops || mHuntStreamParserThread != null || mHuntInputStream != null || mSessionId != null || mVideoThread != null || mClient != null)
			return false;

		String url = null;
		String audio_url = null;
		// A video server and an IP camera get separate audio URLs; a plain NVR does not, and its
		// parser writes audio to the pipe from the main stream.
		if(mNode.getState().isVideoServer)
		{
			url = mNode.getSite().getVideoServer_StreamApi(mChannel);
			audio_url = mNode.getSite().getVideoServer_AudioStreamApi(mChannel);
		}
		else
		{
			if(mNode.getSite().isIpcam())
			{
				url = mNode.getSite().getCameraVideoStreamApi(mChannel);
                audio_url = mNode.getSite().getCameraAudioStreamApi();
			}
            else
                url = mNode.getSite().getCameraVideoStreamApi(mChannel);

		}	

		// Clears frames from the previous session so they are not decoded after reconnecting.
		m_arrVideoFrame.flush(); 
		
		mClient = new DefaultHttpClient();
		Log.d(TAG, "URL = " + url);
		// A null stream means the connection failed, and the open reports failure.
		mHuntInputStream = UrlUtil.getInputStream(mClient, url);
		if (mHuntInputStream == null)
			return false;

		if(mNode.getSite().isIpcam())
			mHuntInputAudioStream = UrlUtil.getInputStream(audio_url);

		try {
			if(!mNode.getSite().isIpcam())
			{
				// The NVR answers with a 10-byte session id, or "FULL" when no slot is free
				byte[] bytes = new byte[10];
				StreamUtil.readStream(mHuntInputStream, bytes, bytes.length);
				// Built with the platform default charset.
				String sessionId = new String(bytes);
				
				if (sessionId.startsWith("FULL"))
				{
					LogUtil.e("Connection Full");
					return false;
				}
				
				mSessionId = sessionId;
				configStream();
				// Replays a stored playback time, so a reconnect continues playback instead of
				// falling back to live.
				if(mPlaybackTime != null)
					 configPlayback(Parameters.PlaybackStatus.Config ,null);
			}
				
			mAudioInputStream = new PipedInputStream();
			PipedOutputStream audioOutputStream = new PipedOutputStream(mAudioInputStream);
			
			// The same lock as stop(), so no stop() can slip between the counter check and the
			// parser start.
			synchronized (this)
			{
				if (stops != mStops)
				{
					// A stop() during the open closed what it found; what came after goes now,
					// and that stop() stays the only one counted.
					if (mHuntInputAudioStream != null)
						mHuntInputAudioStream.close();
					stop();
					mStops--;
					return false;
				}
				// An IP camera parser gets its own audio stream and the audio buffer; an NVR
				// parser gets the playback status instead.
				if(mNode.getSite().isIpcam())
					mHuntStreamParserThread = new HuntStreamParser(mHuntInputStream,mHuntInputAudioStream, audioOutputStream,mNode.getSite().isIpcam(),m_arrVideoFrame,m_arrAudioFrame);
				else
					mHuntStreamParserThread = new HuntStreamParser(mHuntInputStream,  audioOutputStream,mNode.getSite().isIpcam(),m_arrVideoFrame,mPlaybackStatus);

				// Through this callback the parser starts the decoders, delivers images, asks for
				// reconnects and reports the time zone.
				mHuntStreamParserThread.setCallback(this);
				mHuntStreamParserThread.setChannel(mChannel);
				mHuntStreamParserThread.setName("Parser Thread");
				mHuntStreamParserThread.start();
			}
	
            // Reapplies the stored audio and chat flags to the new parser and session.
            active_two_way_audio(mAudioOn,mChatOn);
			return true;
		} catch (IOException e) {
             Log.d("Test","==========================its a test!");
				e.printStackTrace();
		}
		
		return false;
	}
	private void active_two_way_audio( boolean audio_state,boolean chat_state ){
			setAudio(audio_state);
			setChat(chat_state);
	}
	/**
	 * Can be called before an open; the flag is kept and pushed to the next parser by
	 * active_two_way_audio.
	 */
	public void setAudio(boolean on)
	{
		mAudioOn = on;
		
		if (mHuntStreamParserThread != null)
			mHuntStreamParserThread.setAudioOn(mAudioOn);
	}

	public void setChat(boolean on)
	{
		// The chat gets the current session id, which is still null for an IP camera or before an
		// NVR open.
		if(on&&chatManager!= null) {
                chatManager.setNode(mNode, mChannel, mSessionId);
				chatManager.start();
        }else
            chatManager.stop();

		mChatOn = on;
	}
	public void setResolution()
	{
		LogUtil.e("setupResoluation !!!");
		if (mHuntStreamParserThread != null){
			LogUtil.e("mHuntStreamParserThread!=null");
				// Passes 1 for high quality and 0 for low.
				int reso = mHighQuality ?1:0;
				mHuntStreamParserThread.setResolution(reso);
		}
	}
	
	public boolean toggleHighQuality()
	{
		// This only flips the flag. Call setResolution to pass the new value to the parser.
		mHighQuality = !mHighQuality;
		setHighQuality(mHighQuality);
		 return mHighQuality;
	}

	public void setHighQuality(boolean highQuality)
    {
        mHighQuality =  highQuality;
    }

	/**
	 * Sent on a separate thread whose result is only logged. It first loads the channel's stored
	 * resolution into mHighQuality, replacing any earlier toggle.
	 */
	private void configStream()
	{
		if (mSessionId == null ||mNode.getSite().isIpcam())
			return;

		mHighQuality = mNode.getSite().getNVRchResolution(mChannel);
		final String url = mNode.getSite().getStreamConfigApi(mSessionId, mChannel,true, mHighQuality);

		if (url != null)
		{
			new Thread(new Runnable() {
				public void run()
				{
					String result = UrlUtil.getString(url);
					if (result != null)
						LogUtil.e("ConfigString API: " + url + " Result: " + result);
					else
						LogUtil.e("ConfigString API: " + url + " Result: " + "null");
				}
			}).start();
		}
	}


    public void setPlayback(String time)
	{
	
		// With no session yet, configPlayback returns at once, but the time is kept and sent after
		// the next NVR open.
		mPlaybackTime = time;
		configPlayback(Parameters.PlaybackStatus.Config, null);
	}
	public void setPlaybackStatus(boolean status)
	{
		if(status)
			mPlaybackStatus = Parameters.StreamStatus.Playback;
		else
			mPlaybackStatus = Parameters.StreamStatus.Live ;
	}
	/**
	 * Clears the playback time and rate, then reopens only if an NVR session exists; otherwise
	 * only the fields change.
	 */
	public void resetPlayback()
	{
		mPlaybackTime = null;
		mRate = 0 ;
		if (mSessionId != null)
		{
			stop();
			start();
		}
	}
	public void ForSeekBarResetPlayback()
	{
		if (mSessionId != null)
		{
			stop();
			start();
		}
	}

	/**
	 * Does nothing for an IP camera or without a session. Play, Forward and Reverse all build the
	 * same rate URL from the current mRate; the request is sent on its own thread and its result
	 * is only logged.
	 */
	public void configPlayback(Parameters.PlaybackStatus status,TextView rate_display)
	{
		if (mSessionId == null || mNode.getSite().isIpcam())
			return;
		String playback_Url = null;

		switch(status)
		{
			case Config:
				playback_Url = mNode.getSite().getPlaybackConfigApi(mSessionId, mChannel, mAudioOn, mPlaybackTime);
				break;				
			case Play:				
				playback_Url =mNode.getSite().getPlayback_Rate_ConfigApi(mSessionId, mChannel, mAudioOn,mRate,rate_display);
				break;
			case Pause:
				playback_Url =mNode.getSite().getPlayback_Pause_ConfigApi(mSessionId, mChannel, mAudioOn);
				break;
			case Stop:
				playback_Url =mNode.getSite().getPlayback_Stop_ConfigApi(mSessionId, mChannel, mAudioOn);
				break;
			case Forward:
				playback_Url =mNode.getSite().getPlayback_Rate_ConfigApi(mSessionId, mChannel, mAudioOn,mRate,rate_display);
				break;
			case Reverse:
				playback_Url =mNode.getSite().getPlayback_Rate_ConfigApi(mSessionId, mChannel, mAudioOn,mRate,rate_display);
				break;
			default:
				break;
		}

		if (playback_Url != null)
		{
			final String url = playback_Url ;
			new Thread(new Runnable() {
				public void run()
				{
					String result = UrlUtil.getString(url);
					if (result != null)
						LogUtil.e("ConfigPlayback API: " + url + " Result: " + result);
					else
						LogUtil.e("ConfigPlayback API: " + url + " Result: " + "null");
				}
			}).start();
		}
	}

	 /**
	  * For example, at mRate 2 faster gives 3 and sends Forward, and another faster shows
	  * "Limited". At -3 slower does the same.
	  */
	 public void configRate(Context ctx,TextView display ,boolean faster)
	{
		if(faster&&mRate<3){
			mRate++;
			configPlayback(Parameters.PlaybackStatus.Forward, display);
		}
		else if(!faster&&mRate>-3){
			mRate--;
			configPlayback(Parameters.PlaybackStatus.Reverse, display);
		}
		else
			Toast.makeText(ctx,"Limited", Toast.LENGTH_SHORT).show();
		
	}

	@Override
	public void onH264VideoImage(H264VideoStreamPlayer player, int timestamp, Bitmap bitmap)
	{
		notifyImage(player.id, timestamp, bitmap);
	}
	

	
	@Override
	public void onHuntVideoImage(int ch,int timestamp, Bitmap bitmap) {
		// An IP camera's channel number from the parser is ignored in favour of mChannel.
		if(mNode.getSite().isIpcam())
			notifyImage(mChannel, timestamp,bitmap);
		else
			notifyImage(ch,timestamp,bitmap);
	}
	
	@Override
	public void CallStreamReconnect(){
		
		if(mNode.getSite().isIpcam())
		{
			// Switches between channel 0 and 1: 0 becomes 1, and 1 or any higher channel becomes
			// 0. Channel 0 then selects high quality.
			mChannel = (mChannel - 1 < 0)?1:0;
			mListeners.element().setChannel(mChannel);
			mNode.getSite().setHighQuality(mChannel==0);
			mListeners.element().showMessage(IPCamApplication.getInstance().getResources().getString(R.string.streaming_unavailable));
		}
			
		// Reopens on the new channel for an IP camera, or on the same one otherwise.
		reconnect_streaming();
	}


	@Override
    public void setTimeZone(int time_zone)
	{
        m_iTimeZone = time_zone ;
	}

	@Override
	public void OpenVideoDecoder(FormatType.Video_Format video_type) {

		// Only the first call after an open creates a thread; later calls are ignored until stop()
		// clears mVideoThread.
		if(mVideoThread == null)
		{
			if(video_type ==  FormatType.Video_Format.H264)
			{
				Log.d(TAG,"Video deocder with H264");
				// last argument selects the decoder type
				mVideoThread = new H264VideoStreamPlayer(m_arrVideoFrame,this,3);
				mVideoThread.id = mChannel;
				mVideoThread.setName("Video Thread");
				mVideoThread.start();
			}
			else if(video_type == FormatType.Video_Format.H265)
			{
					Log.d(TAG,"Video deocder with H265");
					mVideoThread = new H264VideoStreamPlayer(m_arrVideoFrame,this,4);
					mVideoThread.id = mChannel;
					mVideoThread.start();
			}
			else
				Log.d(TAG,"Decoder not support!");
		}
	}

	@Override
	public void OpenAudioDecoder(FormatType.Audio_Format audio_type) {
		
		// An AAC player reads the circular audio buffer, which only the IP camera parser receives.
		// A G711 player reads the pipe, and for a new device it also gets the chat recorder's id.
		if (mAudioThread == null)
		{
			if(audio_type == FormatType.Audio_Format.AAC)
			{
				Log.d(TAG,"Audio deocder with AAC");
				mAudioThread = new HuntAudioStreamPlayer(m_arrAudioFrame,audio_type);
				mAudioThread.setName("Audio Thread");
				mAudioThread.start();
			}
			else if(audio_type == FormatType.Audio_Format.G711)
			{
				Log.d(TAG,"Audio deocder with G711");
				if(HuntChatManager.chkNewDev())
				mAudioThread = new HuntAudioStreamPlayer(mAudioInputStream, audio_type, HuntChatManager.getInstance().getAudioRecorderID());
                else
                mAudioThread = new HuntAudioStreamPlayer(mAudioInputStream, audio_type);
                mAudioThread.setName("Audio Thread");
				mAudioThread.start();
			}
			else
				Log.d(TAG,"Still not support this audio format");
		}
	}
}
