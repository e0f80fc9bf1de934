package com.obnonor.hunt.streaming.chat;

/**
 * Sent once to an IP camera before the HuntChatFormat block: HuntChatPayloadHeader's bytes with
 * the chat type and the length of the format block that follows.
 */
public class HuntChatHeader extends HuntChatPayloadHeader {

    private static final int CHAT_FORMAT_LENGTH = 3;

    public HuntChatHeader() {
        super(CHAT_FORMAT_LENGTH);
        mByteBuffer.put(5, HUNT_HEADER_TYPE_CHAT);
    }
}
