/*
 * Reads a framed camera or recorder stream on worker threads and sorts each packet by its headers.
 * H.264 frames go into a shared CircularFrameBuffer, JPEG images are decoded and handed to the
 * callback, and audio is written to an output stream or queued. run() starts a video parser thread
 * and, when a separate sound stream was given, an audio parser thread, and both loop on the
 * inherited threadRunning flag. System and sub headers set the detected formats, which open
 * decoders through HuntStreamParserCallback, and they also set timeZone and isG711type, which
 * later packets rely on. setCallback must come before start(), since several paths call mCallback
 * without a null check.
 */
package com.obnonor.hunt.streaming;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnonor.lib.thread.StopableThread;
import com.obnonor.common.AudioFrame;
import com.obnonor.common.FormatType;
import com.obnonor.common.VideoFrame;
import com.obnonor.ffmpeg.CircularFrameBuffer;
import com.obnonor.lib.utils.ImageUtil;
import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.Parameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public class HuntStreamParser extends StopableThread {
	/**
	 * Key-frame count at which the next key frame flushes the video queue; see
	 * DetectKeyFrameInQueue.
	 */
	private static final int MAX_IFRAME_IN_QUEUE = 5; 
	private static final int MAX_JPEG_FRAME_SIZE = 1000;
	private HuntStreamParserCallback mCallback;
	private InputStream mHuntInputStream;
	private InputStream mHuntInputAudioStream;
	private OutputStream mAudioOutputStream;
	/**
	 * Set by the first V2 sub header and never cleared, after which V1 sub headers are no longer
	 * parsed.
	 */
	private boolean mIsNvrAndHybrid = false;
	private int mChannel = -1;
	private int mResoChange;
	private boolean mIsIpcam;
	/**
	 * Time from the latest DVR image header, used as the queued frame time and the JPEG callback
	 * time; -1 until one is read.
	 */
	private int mImageTime = -1;
	public CircularFrameBuffer <VideoFrame> arr_video_frames;
	public CircularFrameBuffer <AudioFrame> arr_audio_frames;
	private FormatType.Video_Format videoType = null;
	private FormatType.Audio_Format audioType = null;
	private boolean isPlayback = false;
	/**
	 * Chooses how IP camera audio leaves the audio thread: true writes raw bytes to
	 * mAudioOutputStream, false queues AudioFrames. setAudioType clears it for AAC codes and
	 * nothing sets it back.
	 */
	private boolean isG711type = true;
	/**
	 * Offset subtracted from IP camera frame times, taken from the system header and multiplied by
	 * 60.
	 */
	private int	timeZone = 0;
	/**
	 * When false, audio payloads are read and thrown away, so the stream still stays on packet
	 * boundaries.
	 */
	private boolean mAudioOn = false;
	
	
	/**
	 * Full form with a separate sound stream, an output for raw audio bytes and both frame queues.
	 */
	public HuntStreamParser(InputStream mVideoStream, InputStream mAudioStream, OutputStream mAudioOutputStream,boolean isIPCam,CircularFrameBuffer <VideoFrame> arr_video_frames,CircularFrameBuffer <AudioFrame> arr_audio_frames) {
		super();
		
		this.mIsIpcam = isIPCam;
		this.mHuntInputStream = mVideoStream;
		this.mHuntInputAudioStream = mAudioStream;
		this.mAudioOutputStream=mAudioOutputStream;
		this.arr_video_frames=arr_video_frames;
		this.arr_audio_frames=arr_audio_frames;
		
	}
	
	public HuntStreamParser(InputStream mVideoStream, InputStream mAudioStream,boolean isIPCam,CircularFrameBuffer <VideoFrame> videoframe,CircularFrameBuffer <AudioFrame> audioframe) {
		super();
		
		this.mIsIpcam = isIPCam;
		this.mHuntInputStream = mVideoStream;
		this.mHuntInputAudioStream = mAudioStream;
		this.arr_video_frames=videoframe;
		this.arr_audio_frames=audioframe;
	}
	
	
	/**
	 * Single-stream form: mHuntInputAudioStream stays null, so run() starts only the video parser.
	 * A Playback status makes the DVR path drop packets whose sub header has no playback bits.
	 */
	public HuntStreamParser(InputStream mVideoStream,OutputStream mAudioOutputStream,boolean isIPCam,CircularFrameBuffer <VideoFrame> array_frame, Parameters.StreamStatus mStreamStatus) {
		super();
		this.mIsIpcam = isIPCam;
		this.mHuntInputStream = mVideoStream;
		this.mAudioOutputStream=mAudioOutputStream;
		this.arr_video_frames=array_frame;
		
		if(mStreamStatus == Parameters.StreamStatus.Playback)
		{
			isPlayback=true;
		}
	}
	/**
	 * Selects the one DVR channel whose packets are decoded; packets for any other channel are
	 * skipped, and the value is -1 until this is called.
	 */
	public void setChannel(int Channel)
	{
		this.mChannel=Channel;
	}
	public void setAudioOn(boolean on)
	{
		this.mAudioOn=on;
	}
	
	public void setResolution(int reso)
	{
		this.mResoChange = reso;
	}
	
	/**
	 * Starting the threads does not wait for them, so super.run() follows at once. The audio
	 * thread exists only when a sound stream was given.
	 */
	@Override
	public void run() {
		if (mHuntInputAudioStream != null) {
			AudioStreamThread(mHuntInputAudioStream);
		}
		
		VideoStreamThread(mHuntInputStream);
		super.run();
	}
	
	private void VideoStreamThread(final InputStream video) {
		Thread ParserVideoThread = new Thread(new Runnable() {
			public void run() {
				HeaderParser(video);
			}
		});
		
		ParserVideoThread.setName("Parser video thread");
		ParserVideoThread.start();
	}
	
	private void AudioStreamThread(final InputStream audio) {
		Thread ParserAudioThread = new Thread(new Runnable() {
			public void run() {
				HeaderAudioParser(audio);
			}
		});
		
		ParserAudioThread.setName("Parser audio thread");
		ParserAudioThread.start();
	}
	
	/**
	 * Copies exactly lengthRequired bytes in chunks of up to 2048, e.g. 5000 bytes go as 2048,
	 * 2048 and 904. Returns false as soon as a chunk cannot be read in full or an IOException
	 * occurs; bytes already written stay written.
	 */
	private boolean writeDataToStream(InputStream is, OutputStream os, int lengthRequired) throws IOException {
				
		int byteRead = 0;
		boolean result = false;
		byte[] bodyBuffer = new byte[2048];
		
		while (byteRead < lengthRequired) {
			int byteToRead = lengthRequired - byteRead;
			if (byteToRead > 2048) {
				byteToRead = 2048;
			}
			
			try {
				if (StreamUtil.readStream(is, bodyBuffer, byteToRead)) {
					os.write(bodyBuffer, 0, byteToRead);
					byteRead = byteRead + byteToRead;
					continue;
				}
				
				LogUtil.e("Error Reading Stream");
				return result;
			} catch (IOException e) {
				e.printStackTrace();
				return result;
			}		
		}
		
		result = true;
		return result;
	}
	
	/**
	 * Reads one whole audio payload into a new AudioFrame and puts it in arr_audio_frames;
	 * exceptions are only logged.
	 */
	private void PushAudioFrameInQueue(InputStream mDataStream,int AudioBuffer_Length){
		
		byte[] AudioBody=new byte[AudioBuffer_Length];
		AudioFrame aframe=new AudioFrame();
		
		try{
			StreamUtil.readStream(mDataStream, AudioBody , AudioBuffer_Length);
			aframe.dataLength=AudioBuffer_Length;
			aframe.data=AudioBody;
			arr_audio_frames.put(aframe);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads one video payload into a new VideoFrame and queues it with its key flag and time. For
	 * a key frame the queue may first be flushed, then its key-frame count is raised, so the count
	 * already includes this frame when it is put.
	 */
	private void PushVideoFrameInQueue(InputStream mDataStream,boolean mKeyFrame,int VideoBuffer_Length,int imageTime){
		
		byte[] VideoBody =new byte[VideoBuffer_Length];
		VideoFrame vframe = new VideoFrame();
		
		try{
			StreamUtil.readStream(mDataStream,VideoBody , VideoBuffer_Length);
			if(mKeyFrame){
					DetectKeyFrameInQueue();
					arr_video_frames.incrementIframeCount();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		vframe.keyFrame=mKeyFrame;
		vframe.dataLength = VideoBuffer_Length;
		vframe.videoBuffer=VideoBody;
		vframe.timeStamp = imageTime;
		arr_video_frames.put(vframe);
	}
	/**
	 * With 5 or more key frames counted, a new key frame flushes the queue before it is added,
	 * dropping the frames queued so far.
	 */
	private void DetectKeyFrameInQueue(){
		
		if(arr_video_frames.getIframeCount() >= MAX_IFRAME_IN_QUEUE){
			arr_video_frames.flush();
			Log.d("HuntStreamParser", "The frame buffer has been clear.");
		}
		
	}
	
	public void setCallback(HuntStreamParserCallback callback) {
		this.mCallback = callback;
	}
	
	private void notifyVideoImage(int channel, int dataTime, Bitmap bitmap) {
		if (mCallback != null) {
			mCallback.onHuntVideoImage(channel, dataTime, bitmap);
		}
	}
	
	/**
	 * Video loop: each pass reads one HuntStreamHeader and consumes that packet's payload by
	 * queueing, decoding, copying or skipping it, so the next pass begins at the next header. An
	 * invalid header ends the loop and asks the callback to reconnect.
	 */
	private void HeaderParser(InputStream mHuntInputStream) {
		try {
			// Stays false until the first IP camera I-frame or any JPEG frame, and is never reset.
			// P/B frames before that point are skipped, since a predicted frame needs an earlier
			// key frame to decode.
			boolean isKeyFrame = false;
			byte[] extraBuffer;
			
			while (threadRunning) {
				// Reset on each pass, and only a V2 sub header sets it, so V1 packets always count
				// as non-playback.
				int ucPlayback = 0;
				byte[] pattern = new byte[4];
				
				// The sync pattern handed to HuntStreamHeader depends on the source kind:
				// character bytes for IP cameras, raw byte values otherwise.
				if (mIsIpcam) {
					pattern[0] = (byte)'3';
					pattern[1] = (byte)'2';
					pattern[2] = (byte)'9';
					pattern[3] = (byte)'7';
				}
				else {
					pattern[0] = (byte)0x03;
					pattern[1] = (byte)0x02;
					pattern[2] = (byte)0x09;
					pattern[3] = (byte)0x07;
				}
				HuntStreamHeader header = new HuntStreamHeader(mHuntInputStream, pattern);
				if (header.isValid()) {
					int dataLength = header.getDataLength();
					int frameTime = header.getFrameTime();
					
					if (header.isHuntIpcam()) {
						// A negative length is only logged, and nothing past the header is read.
						if (dataLength < 0) {
							LogUtil.e("Invalid Header Data Length: " + dataLength);
							continue;
						}
						if (header.isHuntIpcamSystemframe()) {
							HuntSystemHeader systemHeader = new HuntSystemHeader(mHuntInputStream);
							setVideoType(systemHeader.getVideoType(),true);
							setAudioType(systemHeader.getAudioType());
							// E.g. a field value of 8 gives 480, which is subtracted from every
							// later IP camera frame time.
							timeZone = systemHeader.getTimeZone()*60;
						}
						else if (header.isHuntIpcamIframe()) {
							if (header.isIpcamH264()) {
								isKeyFrame = true;
								PushVideoFrameInQueue(mHuntInputStream, isKeyFrame, dataLength, frameTime - timeZone);
							} else if (header.isIpcamJpeg()) {
								isKeyFrame = true;
								extraBuffer = new byte[dataLength];
								StreamUtil.readStream(mHuntInputStream, extraBuffer, dataLength);
								
								Bitmap b = ImageUtil.Bytes2Bitmap(extraBuffer, MAX_JPEG_FRAME_SIZE); 
								if (b != null) {
									// IP camera JPEG frames carry no time on this path, so -1 is
									// passed.
									notifyVideoImage(header.getChannel(), -1, b);
								}
							} else {
								StreamUtil.skipStream(mHuntInputStream, dataLength);
							}							
						}
						else if (header.isHuntIpcamPorBframe()) {
							if (isKeyFrame) {								
								PushVideoFrameInQueue(mHuntInputStream, false, dataLength, frameTime - timeZone);
								
							} else {
								StreamUtil.skipStream(mHuntInputStream, dataLength);
							}
						}
						else if (header.isHuntIpcamJpegframe()) {
							StreamUtil.skipStream(mHuntInputStream, dataLength);
						}
						else {
							StreamUtil.skipStream(mHuntInputStream, dataLength);
						}
					}
					else if (header.isHuntDvr() && header.isHuntDvrStream()) {
						
						HuntHeader streamHeader = null;
						// V1 is used only before any V2 header has been seen. After that, such
						// packets leave streamHeader null and are logged as a bad sub header.
						if (header.useSubHeaderV1() && !mIsNvrAndHybrid) {
							streamHeader = new HuntSubHeaderV1(mHuntInputStream);
						}
						else if (header.useSubHeaderV2()) {
							streamHeader = new HuntSubHeaderV2(mHuntInputStream);
							mIsNvrAndHybrid = true;
						
							// Every V2 packet calls the decoder callbacks again: the compression
							// code goes through the DVR table, audio is fixed to code 2 (G711),
							// and the callback time zone is set to 0.
							setVideoType(streamHeader.getucCompress() ,false);
							setAudioType(2);
							ucPlayback = streamHeader.getucPlayback();
							mCallback.setTimeZone(0);
						}
						
						if (streamHeader != null && streamHeader.isValid()) {
							HuntImageHeader imageHeader = null;
							if (header.useImageHeaderV1()) {
								imageHeader = new HuntImageHeaderV1(mHuntInputStream);
							}
							else if (header.useImageHeaderV2()) {
								imageHeader = new HuntImageHeaderV2(mHuntInputStream);
							}
							if (imageHeader != null && imageHeader.isValid()) {
								int imageHeaderDataLength = imageHeader.getDataLength();
								mImageTime = imageHeader.getDataTime();
								
								if (imageHeaderDataLength < 0) {
									LogUtil.e("Invalid Image Header Data Length: " + imageHeaderDataLength);
									continue;
								}
								
								// In playback mode, packets without playback bits are skipped
								// before the channel check.
								if(ucPlayback == 0 && isPlayback)
								{
									StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
									continue;
								}
								
								if(imageHeader.getChannel() == mChannel)
								{ 
									if(imageHeader.isMPEG4())
									{
										LogUtil.e("MPEG4, not supported");
										StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
										continue;
									}
									if(imageHeader.isH264())
									{	
										if(imageHeader.isKeyFrame())
										{
											PushVideoFrameInQueue(mHuntInputStream,true, imageHeaderDataLength, mImageTime);
										}
										else
										{
											PushVideoFrameInQueue(mHuntInputStream,false, imageHeaderDataLength, mImageTime);
										}
									}
									else if (imageHeader.isAudio()) {
										if (mAudioOn){
											// When audio is off, the payload is still skipped so
											// that the next header is read from the right place.
											StreamUtil.copy(mHuntInputStream, mAudioOutputStream, imageHeaderDataLength);
										} else {
											StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
										}
										continue;
									} else if (imageHeader.isJPEG()) {
										isKeyFrame = true;
										byte[] JpegPayload = new byte[imageHeaderDataLength];
										StreamUtil.readStream(mHuntInputStream, JpegPayload, imageHeaderDataLength);
										Bitmap b = ImageUtil.Bytes2Bitmap(JpegPayload, MAX_JPEG_FRAME_SIZE); 
										if (b != null) {
											notifyVideoImage(imageHeader.getChannel(), mImageTime, b);
										}
									} else {
										StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);
									}
								}
								else
								{
									LogUtil.e("Channel #" + imageHeader.getChannel() + " Length " + imageHeaderDataLength);
									StreamUtil.skipStream(mHuntInputStream, imageHeaderDataLength);									
								}
							}
							else {
								LogUtil.e("Bad Image Header");
							}
						}
						else {
							LogUtil.e("Bad Sub Header");
						}
					
					}
					else {
						// Other packet kinds are skipped by the length given in the outer header.
						StreamUtil.skipStream(mHuntInputStream, header.getDataLength());
					}
				}
				else {
					LogUtil.e("Read Header Stream Failed");
					// Clearing the shared flag stops the audio loop as well.
					threadRunning = false;
					mCallback.CallStreamReconnect();
					
				}
			}
		}
		catch (SocketTimeoutException e) {
			// A socket timeout ends the loop without a reconnect request.
			LogUtil.e("SocketTimeoutException");
		}
		catch (IOException e) {
			e.printStackTrace();
			// A broken stream asks for a reconnect like a failed header read, unless stop() ended it.
			HuntStreamParserCallback callback = mCallback;
			if (threadRunning && callback != null) {
				threadRunning = false;
				callback.CallStreamReconnect();
			}
		}
		// Runs after a normal exit and after a caught exception; the field is null from here on.
		arr_video_frames.flush();
		arr_video_frames=null;
	}
	
	/**
	 * Audio loop on the sound stream, which is framed like the video stream. Only IP camera audio
	 * packets are used; anything else is skipped by its header length. It reads isG711type and
	 * mAudioOn, which the video thread and the owner set, and it never clears threadRunning or
	 * asks for a reconnect.
	 */
	private void HeaderAudioParser(InputStream mHuntInputStream) {
		try {
			while (threadRunning) {
				byte[] pattern = new byte[4];
				
				if (mIsIpcam) {
					pattern[0] = (byte)0x33;
					pattern[1] = (byte)0x32;
					pattern[2] = (byte)0x39;
					pattern[3] = (byte)0x37;
				}
				else {
					pattern[0] = (byte)0x03;
					pattern[1] = (byte)0x02;
					pattern[2] = (byte)0x09;
					pattern[3] = (byte)0x07;
				}
				
				HuntStreamHeader header = new HuntStreamHeader(mHuntInputStream, pattern);
				
				if (header.isValid()) {
					int dataLength = header.getDataLength();
	
					if (header.isHuntIpcam()) {
						if (dataLength < 0) {
							LogUtil.e("Invalid Header Data Length: " + dataLength);
							continue;
						}
						if (header.isHuntIpcamAudio()) {
							if (mAudioOn) {
								// G711 bytes go straight to mAudioOutputStream. Other codecs, once
								// setAudioType has cleared isG711type, are queued as AudioFrames.
								if(isG711type){
									if (!writeDataToStream(mHuntInputStream, mAudioOutputStream, dataLength)) {
										LogUtil.e("Write Data To Stream Failed");
									}
								}
								else {
									PushAudioFrameInQueue(mHuntInputAudioStream, dataLength);
								}
							} else {
								StreamUtil.skipStream(mHuntInputStream, dataLength);
								
							}
						}
						else {
							StreamUtil.skipStream(mHuntInputStream, dataLength);
						}
					}
					else {
						StreamUtil.skipStream(mHuntInputStream, dataLength);
					}
				}
				else {
					// The sound stream ended or broke; the video stream goes on.
					LogUtil.e("Read Header Stream Failed");
					break;
				}
			}
		}
		catch (SocketTimeoutException e) {
			// Timeouts and IO errors end only this thread.
			LogUtil.e("SocketTimeoutException");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The code tables differ by source: e.g. code 1 means MPEG4 from an IP camera system header
	 * but H264 from a DVR V2 sub header. A code that matches no case leaves videoType as it was
	 * (null at first), and OpenVideoDecoder is still called with it.
	 */
	private void setVideoType(int type,boolean isIPcam)
	{
		if(isIPcam)
		{
			switch(type){
				case 1:
					videoType = FormatType.Video_Format.MPEG4;
					break;
				case 2:
					videoType = FormatType.Video_Format.JPEG;
					break;
				case 3:
					videoType = FormatType.Video_Format.H264;
					break;
				case 4:
					videoType = FormatType.Video_Format.H265;
					break;
			}	
		}
		else
		{
			switch(type){
				case 0:
					videoType = FormatType.Video_Format.MPEG4;
					break;				
				case 1:
					videoType = FormatType.Video_Format.H264;
					break;
				case 2:
					videoType = FormatType.Video_Format.JPEG;
					break;
				case 3:
					videoType = FormatType.Video_Format.H265;
					break;
			}
		}
		
		mCallback.OpenVideoDecoder(videoType);
		return;
	}

	/**
	 * Maps the audio code: 2 is G711, 6 is G726, 10 or 11 is AAC (which also switches the audio
	 * thread from raw output to queueing), and any other code is UNKNOW. OpenAudioDecoder fires on
	 * every call.
	 */
	private void setAudioType(int type)
	{
		switch(type){
		case 2:
			audioType = FormatType.Audio_Format.G711;
			break;				
		case 6:
			audioType = FormatType.Audio_Format.G726;
			break;
		case 10:
		case 11:
			audioType = FormatType.Audio_Format.AAC;
			isG711type = false;
			break;
		default:
			audioType = FormatType.Audio_Format.UNKNOW;
			break;	
		}
		mCallback.OpenAudioDecoder(audioType);
		return;
	}

 
}
