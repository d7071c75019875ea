/*
 * Encodes the request for one stored activity, identified by its start time, and decodes the reply
 * with that activity's format and size.
 */
package txcp;

import app.capability.ActivitySummary;
import com.ralrevio.common.codecs.Decoder;
import app.time.DateValue;

/**
 * Get the specified activity response packet.
 */
public class GetActivityPacket extends ResponsePacket {

    private final DateValue startTime;

    private final int format;

    private final long size;

    public GetActivityPacket(ResponseCode rspCode, Decoder decoder) {
        super(120, rspCode);
        // The echoed start time precedes the status-dependent fields, so it is read even on
        // failure, when format and size become -1.
        this.startTime = DateValue.fromRaw(decoder.readUInt32());
        if (isSuccess()) {
            this.format = decoder.readUnsignedByte();
            this.size = decoder.readUInt32();
        } else {
            this.format = -1;
            this.size = -1;
        }
    }

    public int getFormat() {
        return format;
    }

    public long getSize() {
        return size;
    }

    public DateValue getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityPacket [startTime=" + startTime + ", format=" + format + ", size=" + size
                + ", getRspCode()=" + getResponseCode() + "]";
    }

    public static byte[] encodeRequest(ActivitySummary session) {
        final byte[] data = new byte[5];

        long startTime = session.getStartTime().getValue();

        // Byte 0 is request code 42; bytes 1 to 4 hold the low 32 bits of the start time, least
        // significant first, with each >>= moving to the next byte, so 0x12345678 becomes 2A 78 56
        // 34 12.
        data[0] = 42;
        data[1] = (byte) (startTime & 0xFF);
        data[2] = (byte) ((startTime >>= 8) & 0xFF);
        data[3] = (byte) ((startTime >>= 8) & 0xFF);
        data[4] = (byte) ((startTime >>= 8) & 0xFF);
        return data;
    }
}
