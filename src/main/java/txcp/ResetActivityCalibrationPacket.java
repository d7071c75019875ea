/*
 * Encodes the request that resets calibration for an activity type and decodes its reply. The
 * request is two bytes, code 23 then the type code. The reply echoes the type, which
 * decodeResponse maps back to ActivityType.
 */
package txcp;

import app.capability.ActivityType;
import app.codec.PacketEncoder;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class ResetActivityCalibrationPacket extends ResponsePacket {

    private static final TagLogger log = new TagLogger("TXCPR_ResetActivityCalibrationPacket");

    private final ActivityType activityType;

    private ResetActivityCalibrationPacket(ResponseCode rspCode, ActivityType activityType) {
        super(129, rspCode);
        this.activityType = activityType;
    }

    public static ResetActivityCalibrationPacket decodeResponse(ResponseCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.readUnsignedByte();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        // An unknown echoed code logs an error and returns null, whatever the status.
        if (activityType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        return new ResetActivityCalibrationPacket(rspCode, activityType);
    }

    /**
     * For a type whose code is 5, the output is the two bytes 0x17 0x05.
     */
    public static byte[] encodeRequest(ActivityType activityType) {
        PacketEncoder encoder = new PacketEncoder();
        encoder.writeUint8(23);
        encoder.writeUint8(activityType.getCode());
        return encoder.toByteArray();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public String toString() {
        return "TXCPR_ResetActivityCalibrationPacket [" + activityType + " " + getResponseCode() + "]";
    }

}
