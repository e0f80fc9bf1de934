/*
 * Builds the header placed before each audio payload on ipcam sites: a fixed four-byte marker, the
 * header's own length as one byte, the audio type constant and fixed field bytes, then the payload
 * byte count through setDataLength.
 */
package com.obnonor.hunt.streaming.chat;

import com.obnonor.hunt.streaming.HuntStreamHeader;

public class HuntChatPayloadHeader extends HuntStreamHeader {

    public HuntChatPayloadHeader(int payloadLength) {
        mByteBuffer.put((byte) 0x33);
        mByteBuffer.put((byte) 0x32);
        mByteBuffer.put((byte) 0x39);
        mByteBuffer.put((byte) 0x37);
        // Cast to one byte, so only the low eight bits of getLength() are written.
        mByteBuffer.put((byte) getLength());
        mByteBuffer.put(HUNT_HEADER_TYPE_AUDIO);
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
        // writePayload passes the packet length here, 1280 for packets from HuntChatManager.
        setDataLength(payloadLength);
    }
}
