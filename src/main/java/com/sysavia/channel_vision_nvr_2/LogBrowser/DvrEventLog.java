/*
 * Parses one little-endian event record from the DVR into a start time, an optional duration, an
 * event type and a channel, and formats these for the log list. The record layout depends on the
 * static flag DvrController.Event_N1_CGI, which is read when each record is built, so it must be
 * set before records are parsed. Type codes with no mapping become UNKNOWN, and their raw code is
 * kept for getTypeString. Times are treated as epoch seconds and printed in UTC.
 */
package com.sysavia.channel_vision_nvr_2.LogBrowser;

import com.sysavia.channel_vision_nvr_2.NodeManager.DvrController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DvrEventLog {

    /**
     * Each instance has its own formatter, and the constructor fixes it to UTC. The pattern puts
     * the date in characters 0–9 and the time from index 11 onward, which is how the adapter
     * slices it.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Integer mTime;
    /**
     * Stays 0 when the short layout without a duration field is parsed.
     */
    private Integer mTimeLength;
    /**
     * 0: DVR_LOG_MOTION
     * 3: DVR_LOG_ALARM
     * 6: DVR_LOG_VIDEOLOSS
     * 9: DVR_LOG_PWRON
     * 16: DVR_LOG_PWROFF
     * 17: DVR_LOG_STARTREC
     * 18: DVR_LOG_STOPREC
     * 19: DVR_LOG_DIGITALINPUT
     * 21: DVR_LOG_Site_TAMPERING
     * 22: DVR_LOG_FACEDETECTION
     * 23: DVR_LOG_PIRDETECTION
     * */
    private byte typeCode;
    private Byte mChannel;
    /**
     * Set from typeCode in the constructor and never null afterwards.
     */
    private DvrEventType mType;
    // Just in case we have other event types.
    private Byte mUnknownTypeCode;

    public enum DvrEventType {
        MOTION,
        ALARM,
        VIDEO_LOSS,
        POWER_UP,
        POWER_DOWN,
        START_REC,
        STOP_REC,
        DIGITAL_INPUT,
        TAMPERING,
        FACEDETECTION,
        PIRDETECTION,
        UNKNOWN,
    }

    /**
     * Needs at least 10 bytes in the long layout or 6 in the short one, or the absolute get calls
     * throw IndexOutOfBoundsException. Absolute reads leave the buffer position untouched.
     */
    public DvrEventLog(byte[] input) {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        ByteBuffer bb = ByteBuffer.wrap(input);
        /** The DVR is little endian. */
        bb.order(ByteOrder.LITTLE_ENDIAN);
        /**
         * With N1_CGI:
         * <uint32_t: Log time start>
         * <uint32_t: Log live time>
         * <uint8_t: Log type code>
         * <uint8_t: Channel Number>
         * Without N1_CGI:
         * <uint32_t: Log time start>
         * <uint8_t: Log type code>
         * <uint8_t: Channel Number>
         * */
        mTime = bb.getInt(0);
        // With the flag set, bytes 4–7 hold the duration and the type and channel move from bytes
        // 4 and 5 to bytes 8 and 9.
        mTimeLength = DvrController.Event_N1_CGI ? bb.getInt(4) : 0;
        typeCode = DvrController.Event_N1_CGI ? bb.get(8) : bb.get(4);

        mChannel = DvrController.Event_N1_CGI ? bb.get(9) : bb.get(5);

        // For example, a type byte of 0x10 is 16 and maps to POWER_DOWN. Any code not listed,
        // including the negative values from bytes above 0x7F, falls to default.
        switch (typeCode) {
            case 0:
                mType = DvrEventType.MOTION;
                break;
            case 3:
                mType = DvrEventType.ALARM;
                break;
            case 6:
                mType = DvrEventType.VIDEO_LOSS;
                break;
            case 9:
                mType = DvrEventType.POWER_UP;
                break;
            case 16:
                mType = DvrEventType.POWER_DOWN;
                break;
            case 17:
                mType = DvrEventType.START_REC;
                break;
            case 18:
                mType = DvrEventType.STOP_REC;
                break;
            case 19:
                mType = DvrEventType.DIGITAL_INPUT;
                break;
            case 21:
                mType = DvrEventType.TAMPERING;
                break;
            case 22:
                mType = DvrEventType.FACEDETECTION;
                break;
            case 23:
                mType = DvrEventType.PIRDETECTION;
                break;
            default:
                mType = DvrEventType.UNKNOWN;
                mUnknownTypeCode = typeCode;
                break;
        }
    }

    public Long getTime() {
        // The 1000L literal makes the multiply run in long arithmetic, so large second counts do
        // not overflow int. For example, 1,000,000,000 s becomes 1,000,000,000,000 ms.
        return mTime * 1000L;
    }

    public Integer getTimeInSeconds() {
        return mTime;
    }

    public Integer getEventTimeLength() {
        return mTimeLength;
    }

    public Date getTimeInDate() {
        return new Date(mTime * 1000L);
    }

    public String getTimeString() {
        return sdf.format(getTime());
    }

    public String getChannelString() {
        // Channel 0 means no channel and yields null. For example, channel 3 yields "CH 3".
        return mChannel != 0 ? "CH " + mChannel.toString() : null;
    }

    public int getChannel(){
        return mChannel;
    }

    public DvrEventType getType() {
        return mType;
    }

    public String getTypeString() {
        String message;
        switch (mType) {
            case MOTION:
                message = "Motion";
                break;
            case ALARM:
                message = "Alarm";
                break;
            case VIDEO_LOSS:
                message = "Video Loss";
                break;
            case POWER_UP:
                message = "Power On";
                break;
            case POWER_DOWN:
                message = "Power Off";
                break;
            case START_REC:
                message = "Start Rec";
                break;
            case STOP_REC:
                message = "Stop Rec";
                break;
            case DIGITAL_INPUT:
                message = "Digital Input";
                break;
            case TAMPERING:
                message = "Tampering";
                break;
            case FACEDETECTION:
                message = "Face Detection";
                break;
            case PIRDETECTION:
                message = "PIR Detection";
                break;
            default:
                // Only this branch reads mUnknownTypeCode, which the constructor sets exactly when
                // mType is UNKNOWN.
                message = "UNKNOWN " + mUnknownTypeCode.toString();
                break;
        }
        return message;
    }

}
