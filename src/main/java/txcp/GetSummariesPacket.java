/*
 * Decodes the response to request code 41, which gives the format and number of stored session
 * summaries.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class GetSummariesPacket extends ResponsePacket {

    private final int format;

    private final int summaryCount;

    public GetSummariesPacket(ResponseCode rspCode, Decoder decoder) {
        super(121, rspCode);
        // On success the count is an unsigned 16-bit value, 0 to 65535; on failure both fields are
        // -1.
        if (isSuccess()) {
            this.format = decoder.readUnsignedByte();
            this.summaryCount = decoder.readUShort();
        } else {
            this.format = -1;
            this.summaryCount = -1;
        }
    }

    /**
     * Returns 41, the code the dispatcher routes here.
     */
    public static byte getRequestCode() {
        return (byte) 41;
    }

    public int getFormat() {
        return format;
    }

    public int getSummaryCount() {
        return summaryCount;
    }

    @Override
    public String toString() {
        return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()="
                + getResponseCode() + "]";
    }

}
