/*
 * Response to request code 53; it carries only the status, and no payload bytes are read.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class ResetAppConfigPacket extends ResponsePacket {

    public ResetAppConfigPacket(ResponseCode rspCode, Decoder decoder) {
        super(130, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_ResetAppConfigPacket [getRspCode()=" + getResponseCode() + "]";
    }
}
