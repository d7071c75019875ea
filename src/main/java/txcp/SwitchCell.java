package txcp;

import com.ralrevio.common.codecs.Decoder;

/**
 * Response to request code 61, which carries nothing beyond its response code.
 */
public class SwitchCell extends ResponsePacket {

    public SwitchCell(ResponseCode rspCode, Decoder decoder) {
        super(128, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_SwitchCell [getRspCode()=" + getResponseCode() + "]";
    }
}
