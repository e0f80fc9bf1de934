package com.obnonor.hunt.streaming.chat;

public interface OnChatSocketPreparedListener {
	/**
	 * Called on the socket's reader thread once the device has accepted the request.
	 */
	public void onChatSocketPrepared(HuntChatSocket socket);
}
