/*
 * Decodes the response to request code 31, which carries a format byte and the summary of the
 * current session.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class GetCurrentSummaryPacket extends ResponsePacket {

    private final int format;

    private final SessionSummary summary;

    public GetCurrentSummaryPacket(ResponseCode rspCode, Decoder decoder) {
        super(126, rspCode);
        if (isSuccess()) {
            this.format = decoder.readUnsignedByte();
            // A successful reply may end after the format byte, leaving summary null; a format
            // other than 0 or 1 also gives null through fromCurrent.
            if (decoder.getRemaining() > 0) {
                summary = SessionSummary.fromCurrent(format, decoder);
            } else {
                summary = null;
            }
        } else {
            this.format = -1;
            this.summary = null;
        }
    }

    public SessionSummary getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "TXCPR_GetCurrentSummaryPacket [format=" + format + ", summary=" + summary + ", getRspCode()="
                + getResponseCode() + "]";
    }

}
