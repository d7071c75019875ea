/*
 * Decodes the response to request code 52, reading the echoed part number byte whatever the
 * status.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class SetAppConfigPacket extends ResponsePacket {

    private final int part;

    public SetAppConfigPacket(ResponseCode rspCode, Decoder decoder) {
        super(133, rspCode);
        this.part = decoder.readUnsignedByte();
    }

    @Override
    public String toString() {
        return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getResponseCode() + "]";
    }

}
