/*
 * Decodes the response to request code 51: a part number byte, read whatever the status, then on
 * success the remaining bytes as that part's data; on failure data is null.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class GetAppConfigPacket extends ResponsePacket {

    private final int part;
    private final byte[] data;

    public GetAppConfigPacket(ResponseCode rspCode, Decoder decoder) {
        super(125, rspCode);
        this.part = decoder.readUnsignedByte();
        if (isSuccess()) {
            data = decoder.readRemainingBytes();
        } else {
            data = null;
        }
    }

    @Override
    public String toString() {
        return "TXCPR_GetAppConfigPacket [part=" + part + ", data=" + Arrays.toString(data) + ", getRspCode()="
                + getResponseCode() + "]";
    }

}
