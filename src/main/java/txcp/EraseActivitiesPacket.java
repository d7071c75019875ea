/*
 * Response to request code 33; only the status matters and no payload bytes are read.
 */
package txcp;

import com.ralrevio.common.codecs.Decoder;

public class EraseActivitiesPacket extends ResponsePacket {

    public EraseActivitiesPacket(ResponseCode rspCode, Decoder decoder) {
        super(119, rspCode);
    }

    @Override
    public String toString() {
        return "TXCPR_EraseActivitiesPacket [getRspCode()=" + getResponseCode() + "]";
    }
}
