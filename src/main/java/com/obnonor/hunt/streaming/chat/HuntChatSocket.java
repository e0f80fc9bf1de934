/*
 * Opens a talk channel to a NodeController's device. The constructor connects to the site's IP and
 * port, sends an HTTP GET (Chatting.cgi for ipcam sites, SendChatting.cgi with session and channel
 * otherwise) and starts a reader thread. When a response chunk contains the 200 Ok line, the
 * reader writes the format records (ipcam only) and calls the prepared listener. After that,
 * writePayload sends audio, each packet preceded by a payload header on ipcam sites; a failed
 * write closes the socket through stopChatSocket.
 */
package com.obnonor.hunt.streaming.chat;

import android.util.Log;

import com.obnonor.lib.utils.UrlUtil;
import com.sysavia.channel_vision_nvr_2.NodeManager.NodeController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

public class HuntChatSocket extends Socket {

	private NodeController mNode;
	private int mChannel;
	private String mSessionId;

	/**
	 * Set in writeRequest and used by writeData and stopChatSocket.
	 */
	private OutputStream os;

	private OnChatSocketPreparedListener mOnPreparedListener;
	
	/**
	 * Connects, sends the request and starts the reader; if the connection fails, the listener
	 * never fires. The listener is set before the reader starts, as a device may answer at once.
	 */
	public HuntChatSocket(NodeController node, int channel, String sessionId, OnChatSocketPreparedListener listener) {
		mNode = node;
		mChannel = channel;
		mSessionId = sessionId;
		mOnPreparedListener = listener;
		
		if (connectIpcam()) {
			writeRequest();

			new ReadResponse().start();
		}
	}
	
	private class ReadResponse extends Thread {

		@Override
		public void run() {
			// Reader.
			try {
				InputStream is = getInputStream();

				byte[] buffer = new byte[1024];

				// Each chunk is searched on its own, so a status line split across two reads would
				// not match.
				int count = is.read(buffer);
				Log.e("Count", count + "");
				// At end of stream (-1) the loop ends without calling the listener.
				while (count >= 0) {
					String response = new String(buffer, 0, count);
					Log.e("Response", response);

					// A non-200 answer keeps the loop reading until the device closes the
					// connection.
					if (response.contains("HTTP/1.0 200 Ok")) {
						writeFormat();
						if (mOnPreparedListener != null) {
							mOnPreparedListener.onChatSocketPrepared(HuntChatSocket.this);
						}
						break;
					}
					count = is.read(buffer);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			super.run();
		}
	}

	/**
	 * Closing the socket makes isClosed() true, which ends the recording loop; errors here are
	 * only printed.
	 */
	public void stopChatSocket() {
		try {
			os.close();
			close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean connectIpcam() {

		// The port is parsed outside the try, so a non-numeric port throws out of the constructor
		// instead of returning false.
		int port = Integer.parseInt(mNode.getSite().getPort());
		SocketAddress address = new InetSocketAddress(
				mNode.getSite().getIp(), port);

		try {
			// No timeout is given, so this can block at length; start() therefore builds the
			// socket on its own thread.
			connect(address);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private void writeData(byte[] data) {
		writeData(data, data.length);
	}
	
	private void writeData(byte[] data, int length) {
		try {
			os.write(data, 0, length);
			// Flushed after every write so each header and packet goes out at once.
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// The device has gone: the talk over this socket ends.
			stopChatSocket();
		}
	}

	public void writeDataNIO(ByteBuffer data, int length) {
		try {
			OutputStream os = getOutputStream();
			WritableByteChannel wbc = Channels.newChannel(os);
			wbc.write(data);
		} catch (Exception e) {

		}
	}

	private void writeRequest() {
		String basicAuth = UrlUtil.getBasicAuth(mNode.getSite().getAccount(),
				mNode.getSite().getPassword());
		final String request;
		// Ipcam sites get a request with audio content headers; other sites name the session and
		// channel in the query.
		if (mNode.getSite().isIpcam()) {
			request = String
					.format(Locale.US,
							"GET /Chatting.cgi?Chatting=1 HTTP/1.1\r\n"
									+ "Authorization:Basic %s\r\n"
									+ "Content-Length: 0\r\n"
									+ "Content-Type: audio/ACAS\r\n"
									+ "Connection: Keep-Alive\r\n\r\n",
							basicAuth);
		} else {
			request = String.format(Locale.US,
					"GET /SendChatting.cgi?session=%s&CH=%d HTTP/1.1\r\n"
							+ "Authorization:Basic %s\r\n\r\n", mSessionId,
					mChannel, basicAuth);
		}
		// Log only the request line so the credentials stay out of the log
		Log.d("Chat_Stream", "request = " + request.substring(0, request.indexOf("\r\n")));

		try {
			os = getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeData(request.getBytes());
	}

	private void writeFormat() {
		// Ipcam sites get the HuntChatHeader and HuntChatFormat records, once, before any payload;
		// other sites get none.
		if (mNode.getSite().isIpcam()) {
			HuntChatHeader header = new HuntChatHeader();
			writeData(header.getBytes());

			HuntChatFormat chatFormat = new HuntChatFormat();
			writeData(chatFormat.getBytes());
		}
	}

	public void writePayload(final byte[] data, final int length) {
		// When not connected, this payload is dropped and connectIpcam is called; no request is
		// resent.
		if (isConnected()) { // check socket is alive
			if (mNode.getSite().isIpcam()) {
				// Each packet gets a fresh header carrying its own length.
				HuntChatPayloadHeader payloadHeader = new HuntChatPayloadHeader(length);
				byte[] payloadHeaderBytes = payloadHeader.getBytes();
				writeData(payloadHeaderBytes);
			}
			writeData(data, length);
		} else {
			connectIpcam();
		}

	}

	public void setOnPreparedListener(OnChatSocketPreparedListener listener) {
		mOnPreparedListener = listener;
	}
}
