/*
 * Encodes the request that sets the device time; the reply to request code 2 carries only the
 * status.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;
import app.time.DateValue;

public class SetDeviceTimePacket extends ResponsePacket {

    public SetDeviceTimePacket(ResponseCode rspCode, Decoder decoder) {
        super(134, rspCode);
    }

    public static byte[] encodeRequest(DateValue deviceTime) {
        final byte[] data = new byte[10];
        long newDeviceTime = deviceTime.getValue();

        // Byte 0 is request code 2; bytes 1 to 4 hold the low 32 bits of the time, least
        // significant first.
        data[0] = 2;
        data[1] = (byte) (newDeviceTime & 0xFF);
        data[2] = (byte) ((newDeviceTime >>= 8) & 0xFF);
        data[3] = (byte) ((newDeviceTime >>= 8) & 0xFF);
        data[4] = (byte) ((newDeviceTime >>= 8) & 0xFF);
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getResponseCode() + "]";
    }

}
