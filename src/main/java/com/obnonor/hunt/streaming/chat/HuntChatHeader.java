package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntStreamHeader;

/**
 * Sent once to an IP camera before the HuntChatFormat block. Built like HuntChatPayloadHeader,
 * with the chat type and the length of the format block that follows.
 */
public class HuntChatHeader extends HuntStreamHeader {

    private static final int CHAT_FORMAT_LENGTH = 3;

    public HuntChatHeader() {
        mByteBuffer.put((byte) 0x33);
        mByteBuffer.put((byte) 0x32);
        mByteBuffer.put((byte) 0x39);
        mByteBuffer.put((byte) 0x37);
        mByteBuffer.put((byte) getLength());
        mByteBuffer.put(HUNT_HEADER_TYPE_CHAT);
        mByteBuffer.put((byte) 0x80);
        mByteBuffer.put((byte) 0x1e);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0X01);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x80);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x7f);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x01);
        mByteBuffer.put((byte) 0x00);
        mByteBuffer.put((byte) 0x01);
        setDataLength(CHAT_FORMAT_LENGTH);
    }
}
