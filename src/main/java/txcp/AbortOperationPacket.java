/*
 * Response to request code 252, holding only the status; the decoder is left unread.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class AbortOperationPacket extends ResponsePacket {

    protected AbortOperationPacket(ResponseCode rspCode, Decoder decoder) {
        super(117, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_AbortOperationPacket [getRspCode()=" + getResponseCode() + "]";
    }

    /**
     * The cast gives the signed byte -4, whose bit pattern 0xFC equals the unsigned 252 that
     * ResponsePacket.decodeResponse matches.
     */
    public static byte getRequestCode() {
        return (byte) 252;
    }
}
