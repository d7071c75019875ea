/*
 * Encodes the request that sets the activity type and decodes the reply, which reports both a
 * requested and an actual type. The request is two bytes: code 12, then the type code.
 */
package txcp;

import app.capability.ActivityType;
import app.codec.PacketEncoder;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class SetActivityTypePacket extends ResponsePacket {

    private static final TagLogger log = new TagLogger("TXCPR_SetActivityTypePacket");

    private final ActivityType requestedActivityType;
    private final ActivityType actualActivityType;

    private SetActivityTypePacket(ResponseCode rspCode, ActivityType requestedActivityType,
            ActivityType actualActivityType) {
        super(132, rspCode);
        this.requestedActivityType = requestedActivityType;
        this.actualActivityType = actualActivityType;
    }

    /**
     * Both echoed bytes are read in order, requested then actual. If either is not a known
     * ActivityType, the error is logged and null is returned, so the result alone does not tell
     * the two failures apart.
     */
    public static SetActivityTypePacket decodeResponse(ResponseCode rspCode, Decoder decoder) {
        final int requestedActivityTypeCode = decoder.readUnsignedByte();
        final ActivityType requestedActivityType = ActivityType.fromCode(requestedActivityTypeCode);
        if (requestedActivityType == null) {
            log.error("decodeRsp invalid requestedActivityTypeCode", requestedActivityTypeCode);
            return null;
        }
        final int actualActivityTypeCode = decoder.readUnsignedByte();
        final ActivityType actualActivityType = ActivityType.fromCode(actualActivityTypeCode);
        if (actualActivityType == null) {
            log.error("decodeRsp invalid actualActivityTypeCode", actualActivityTypeCode);
            return null;
        }
        return new SetActivityTypePacket(rspCode, requestedActivityType, actualActivityType);
    }

    public static byte[] encodeRequest(ActivityType activityType) {
        PacketEncoder encoder = new PacketEncoder();
        encoder.writeUint8(12);
        encoder.writeUint8(activityType.getCode());
        return encoder.toByteArray();
    }

    public ActivityType getActualActivityType() {
        return actualActivityType;
    }

    public ActivityType getRequestedActivityType() {
        return requestedActivityType;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityTypePacket [req=" + requestedActivityType + " act=" + actualActivityType + " "
                + getResponseCode() + "]";
    }

}
