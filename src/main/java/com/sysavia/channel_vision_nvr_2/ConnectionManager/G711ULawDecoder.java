/*
 * Plays a live audio stream fetched over HTTP: start() must be called first, and it opens the
 * connection, installs login details taken from the URL, and creates and starts an 8 kHz mono
 * 16-bit AudioTrack before the thread itself runs. run() reads the stream into one shared buffer,
 * taking a 20-byte header and then the frame body. It tracks progress in the iFirstRecvLen,
 * iWaitToRecv and iOffset counters, so that short reads simply continue on the next pass. Only
 * frames of data type 5 are mu-law decoded and handed to post(), which writes them to the track in
 * bursts. Calling setRunning(false) ends the loop quietly, while any other exit sends
 * MSG_AUDIOPLAYER_ERROR to the error handler.
 */
package com.sysavia.channel_vision_nvr_2.ConnectionManager;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;

import com.obnonor.lib.utils.LogUtil;
import com.sysavia.channel_vision_nvr_2.IPCamHandler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class G711ULawDecoder extends Thread {
	/**
	 * Number of decoded frames post() holds back; the list is flushed once it holds more than
	 * this, so on the 11th frame.
	 */
	private static final int FRAME_BUFFER = 10;
	private String mAccount;
	private String mPassword;
	private DataInputStream mDataInputStream = null;
	private AudioTrack mAudioTrack = null;

	private URLConnection mConnection;
	private URL mURL;
	private Handler mErrorHandler;
	/**
	 * Loop flag checked before every read; the loop only runs after setRunning(true).
	 */
	private boolean threadRunning;
	public void setRunning(boolean run){
		threadRunning = run;
	}
	public boolean isRunning(){
		return threadRunning;
	}
	private final int BUF_SIZE = 2048;
	private byte[] buf = new byte[BUF_SIZE];
	private static final int FIRST_RECV_LEN = 20;
	/**
	 * Header bytes still to read for the current frame; it drops toward 0 as reads arrive and is
	 * set back to 20 once a header is parsed.
	 */
	private int iFirstRecvLen = FIRST_RECV_LEN;
	private int iDataType = 0;
	/**
	 * Shared read counters. iOffset is the next write position in buf, iDataLength is the payload
	 * length (0 or -1 means no frame is pending), iDataStart is the payload offset in buf, and
	 * iWaitToRecv is the number of body bytes still unread.
	 */
	private int iRecv = 0;
	private int iOffset = 0;
	private int iDataLength = 0;
	private int iDataStart = 0;
	private int iWaitToRecv = 0;
	
	
	/**
	 * Splits "user:password" from the URL's user info and percent-decodes both parts; with no
	 * colon, the password becomes "".
	 */
	public G711ULawDecoder(String url, Handler aErrorHandler){
		
		try {
			LogUtil.v("Creating AudioStream: " + url );			
			mURL = new URL (url);
		} catch (MalformedURLException e) {
			LogUtil.e("Invalid URL: " + url );
			e.printStackTrace();
		}
		mErrorHandler = aErrorHandler;//The handler to attach to the audio producer thread
		
		String userInfo = mURL.getUserInfo();
		if (userInfo != null){
			String[] userAndPass = userInfo.split(":");
			mAccount = Uri.decode(userAndPass[0]);
			mPassword = userAndPass.length > 1 ? Uri.decode(userAndPass[1]) : "";
		}		
		LogUtil.v("UserInfo: " + mURL.getUserInfo() );
	}


	@Override
	synchronized public void start(){
		//Create the socket connection
		try {
			mConnection = mURL.openConnection();
		} 
		catch (IOException e) {
			LogUtil.e("openConnection Failed");
			e.printStackTrace();
			return;
		}

		mConnection.setRequestProperty("Host", mURL.getHost() );
		
		// Authenticator.setDefault is process-wide, so this replaces any authenticator installed
		// earlier by any other connection.
		Authenticator.setDefault(new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				// Only the device this stream comes from is given its login.
				if (mAccount == null || !mURL.getHost().equalsIgnoreCase(getRequestingHost())
						|| getRequestingPort() != (mURL.getPort() == -1 ? mURL.getDefaultPort() : mURL.getPort()))
					return null;
				return new PasswordAuthentication(mAccount, mPassword.toCharArray() );
			}
		});
		try {
			mDataInputStream = new DataInputStream (new BufferedInputStream (mConnection.getInputStream() ) );
			LogUtil.v("Input Stream Constructed");	
		} catch (IOException e1) {
			LogUtil.e("getInputStream Failed");
			e1.printStackTrace();
			return;
		}
		
		// Releases a track left over from an earlier start before a new one is built.
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
		
		// The buffer size must match the track built below: 8000 Hz, mono, 16-bit PCM.
		int iMinBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );		
		if (iMinBufSize == AudioTrack.ERROR_BAD_VALUE || iMinBufSize == AudioTrack.ERROR){
			LogUtil.e("Unable to get minimum buffer size");
			return;
		}
		
		if (mAudioTrack == null)
		try {
			mAudioTrack = new AudioTrack (AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, iMinBufSize, AudioTrack.MODE_STREAM);
			if (mAudioTrack != null){
				mAudioTrack.play();
			}

		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
		}
		// This is reached only when every setup step above returned normally.
		super.start();
	}
	/*
	 * iDataType 0,1,2,3,4
	 * Audio iDataType 5
	 */
	@Override
	public void run() {
		super.run();
		
		do {
			// only read a header while no frame is pending
			if( threadRunning && iDataLength <= 0 ){
			//read the 20-byte frame header
			if (threadRunning && iFirstRecvLen > 0) {
		        try {
		            // read() may deliver fewer bytes than asked for; the remainder is requested on
		            // the next pass, starting from iOffset.
		            iRecv = mDataInputStream.read(buf, iOffset, iFirstRecvLen);
		        } catch (IOException e) { 
		        	e.printStackTrace();
		        	break; 
		        }
		        if (iRecv < 0) 
		        {
		          if (iOffset == 0) {
		            LogUtil.e("HTTP No Input Data");
		          } else {
		            LogUtil.e("HTTP Invalid Data");
		          }
		          break; // The stream was closed.
		        }
		        LogUtil.v( iRecv + "Bytes Read");
		        iOffset += iRecv;
		        iFirstRecvLen -= iRecv;
		      }		
			if( threadRunning && iFirstRecvLen == 0 ){
				// The header must begin with the ASCII characters '3','2','9','7'; any other
				// stream ends playback.
				if ((buf[0] != '3') || (buf[1] != '2') || (buf[2] != '9') || (buf[3] != '7')) 
				{
					LogUtil.e("ERR_DATA_UNSUPPORT_AUDIO_FORMAT");
					break;
				}
				
				// Byte 4 gives the offset in buf where the payload begins, and byte 5 gives the
				// frame type.
				int iEnd = buf[4] & 0xFF;
				iDataType = buf[5];				
				iDataLength = 0;
				// Bytes 12–14 form a little-endian 24-bit count, which is then halved. For
				// example, 0x40,0x01,0x00 gives 320, so iDataLength is 160.
				iDataLength += ((buf[14] & 0xFF) << 16); // bits 23~16
				iDataLength += ((buf[13] & 0xFF) << 8);  // bits 15~8
				iDataLength += ((buf[12] & 0xFF) << 0);  // bits 7~0		        
				iDataLength = iDataLength >> 1; // divide by 2
				iDataLength = iDataLength & 0xFFFFFF;
				
				iOffset = FIRST_RECV_LEN;
				iDataStart = iEnd;
				
				// Body still to read covers the bytes past the 20-byte header up to iEnd, plus the
				// payload. For example, iEnd 32 with a 160-byte payload gives 172, which must
				// satisfy 172 + 20 <= 2048.
				iWaitToRecv = iDataLength + (iEnd - FIRST_RECV_LEN);
		        iFirstRecvLen = FIRST_RECV_LEN;
		        if( BUF_SIZE < iWaitToRecv + FIRST_RECV_LEN ){
		        	LogUtil.e("ERR_DATA_INVALID_AUDIO_SIZE");
		        	break;
		        }else if (iWaitToRecv < 1){
		        	LogUtil.e("ERR_DATA_INVALID_AUDIO_LENGTH");
		        	break;
		        }
			}
			}
			
			//For Audio only
			if( threadRunning && iWaitToRecv > 0 ){
				try {
		            // Body bytes are appended right after the header, so the payload lands at
		            // buf[iEnd].
		            iRecv = mDataInputStream.read(buf, iOffset, iWaitToRecv);
		        } catch (IOException e) {
		        	e.printStackTrace();
		        	break;
				}
		        if (iRecv < 0) {
		        	LogUtil.e("HTTP_STREAM_CLOSED");
			    	break;
		        }
		        
		        LogUtil.v( iRecv + "Bytes Read");		        
				   iOffset += iRecv;
				   iWaitToRecv -= iRecv;
		        // The frame is complete. Setting iDataLength to -1 makes the next pass read a new
		        // header from offset 0.
		        if( iWaitToRecv == 0 ){
		        	if(iDataType == 5)
						post(buf, iDataStart, iDataLength);
		        	iDataLength = -1;
		        	iWaitToRecv = -1;
		        	iOffset = 0;
		        }
			}
		} while (threadRunning && iRecv >= 0);

        // An error is reported only when the loop ended while the running flag was still set.
        if(threadRunning){
	      	if( mErrorHandler!= null )
	      		mErrorHandler.sendEmptyMessage(IPCamHandler.MSG_AUDIOPLAYER_ERROR);
        }
        
	      // The track and stream are released on every exit path of the loop.
	      if(mAudioTrack != null){
	      	mAudioTrack.release();
	      	mAudioTrack = null;
	      }
	      try {
	      	mDataInputStream.close();
	      } catch (IOException e) {
	      	e.printStackTrace();
	      }
	}

	/**
	 * Holds decoded frames until a burst is written.
	 */
	private List<short[]> list = new ArrayList<short[]>();

	/**
	 * Decodes one payload, queues it, and when more than FRAME_BUFFER frames are waiting, writes
	 * them all to the track oldest first, leaving the list empty.
	 */
	protected void post(byte[] buf, int _iDataStart, int iDataLength) {
		short[] raw = MuLawDecoder.decode(buf, iDataStart, iDataLength);
		list.add(raw);
		if (list.size() > FRAME_BUFFER) {
			while (list.size() > 0) {
				raw = list.get(0);
				list.remove(0);
				LogUtil.v("Get Audio Data " + raw.length);
				mAudioTrack.write(raw, 0, raw.length);
			}
		}
		
	}
}
