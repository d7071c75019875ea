/*
 * Decodes the response to request code 11, which echoes an activity type as one byte.
 */
package txcp;

import app.capability.ActivityType;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class GetActivityTypePacket extends ResponsePacket {

    private static final TagLogger log = new TagLogger("TXCPR_GetActivityTypePacket");

    private final ActivityType activityType;

    private GetActivityTypePacket(ResponseCode rspCode, ActivityType activityType) {
        super(124, rspCode);
        this.activityType = activityType;
    }

    public static GetActivityTypePacket decodeResponse(ResponseCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.readUnsignedByte();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        // An unknown type code logs an error and returns null instead of a packet, whatever the
        // status.
        if (activityType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        return new GetActivityTypePacket(rspCode, activityType);
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityTypePacket [" + activityType + " " + getResponseCode() + "]";
    }

    /**
     * This value equals the case that routes responses to decodeResponse here.
     */
    public static byte getRequestCode() {
        return (byte) 11;
    }

}
