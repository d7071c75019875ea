/*
 * Encodes a write of calibration data for an activity type and decodes the device's reply. The
 * request is code 22, the type code, a calibration index and 1 to 15 data bytes. The reply echoes
 * the type and index, and decodeResponse returns null if the echoed type is unknown.
 */
package txcp;

import app.capability.ActivityType;
import app.codec.PacketEncoder;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public class SetActivityCalibrationPacket extends ResponsePacket {

    private static final TagLogger log = new TagLogger("TXCPR_SetActivityCalibrationPacket");

    private final ActivityType activityType;
    private final int calibrationIndex;

    private SetActivityCalibrationPacket(ResponseCode rspCode, ActivityType activityType, int calibrationIndex) {
        super(131, rspCode);
        this.activityType = activityType;
        this.calibrationIndex = calibrationIndex;
    }

    public static SetActivityCalibrationPacket decodeResponse(ResponseCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.readUnsignedByte();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        if (activityType == null) {
            log.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        // The index byte is read only after the type has been recognised, and regardless of
        // status.
        final int calibrationIndex = decoder.readUnsignedByte();
        return new SetActivityCalibrationPacket(rspCode, activityType, calibrationIndex);
    }

    public static byte[] encodeRequest(ActivityType activityType, int calibrationIndex, byte[] data) {
        // The length check runs before any encoding, so an empty or overlong array throws
        // IllegalArgumentException; with 4 data bytes the request is 7 bytes long.
        if (data.length < 1 || data.length > 15) {
            throw new IllegalArgumentException(
                    "TXCPR_SetActivityCalibrationPacket.encodeRequest() data must be between 1-15 bytes long (inclusive)");
        }
        PacketEncoder encoder = new PacketEncoder();
        encoder.writeUint8(22);
        encoder.writeUint8(activityType.getCode());
        encoder.writeUint8(calibrationIndex);
        encoder.writeBytes(data);
        return encoder.toByteArray();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getCalibrationIndex() {
        return calibrationIndex;
    }

    @Override
    public String toString() {
        return "TXCPR_SetActivityCalibrationPacket [" + activityType + " " + calibrationIndex + " "
                + getResponseCode() + "]";
    }

}
