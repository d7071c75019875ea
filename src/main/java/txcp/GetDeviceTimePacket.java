/*
 * Decodes the response to request code 1; on success a 32-bit raw time becomes the device time,
 * and on failure the time stays null.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;
import app.time.DateValue;

public class GetDeviceTimePacket extends ResponsePacket {

    private final DateValue deviceTime;

    public GetDeviceTimePacket(ResponseCode rspCode, Decoder decoder) {
        super(127, rspCode);
        if (isSuccess()) {
            deviceTime = DateValue.fromRaw(decoder.readUInt32());
        } else {
            deviceTime = null;
        }
    }

    @Override
    public String toString() {
        return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getResponseCode()
                + "]";
    }

}
