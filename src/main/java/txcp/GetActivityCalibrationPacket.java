/*
 * Builds the request for, and decodes the response to, reading calibration data for an activity
 * type. encodeRequest emits three bytes: request code 21, the type code and a format byte.
 * ResponsePacket routes code 21 to decodeResponse, which reads the echoed type and format and,
 * only on success, the calibration bytes.
 */
package txcp;

import app.capability.ActivityType;
import app.codec.PacketEncoder;
import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

import java.util.Arrays;

public class GetActivityCalibrationPacket extends ResponsePacket {

    private static final TagLogger log = new TagLogger("TXCPR_GetActivityCalibrationPacket");

    private final ActivityType activityType;
    private final int format;
    private final byte[] data;

    private GetActivityCalibrationPacket(ResponseCode rspCode, ActivityType activityType, int format, byte[] data) {
        super(123, rspCode);
        this.activityType = activityType;
        this.format = format;
        this.data = data;
    }

    /**
     * The type byte is read even for failed responses; an unknown type logs an error and returns
     * null, so the dispatcher yields null as well.
     */
    public static GetActivityCalibrationPacket decodeResponse(ResponseCode rspCode, Decoder decoder) {
        final int activityTypeCode = decoder.readUnsignedByte();
        final ActivityType activityType = ActivityType.fromCode(activityTypeCode);
        if (activityType == null) {
            log.error("decode invalid activityTypeCode", activityTypeCode);
            return null;
        }
        final int format = decoder.readUnsignedByte();
        byte[] data = null;
        // On failure data stays null rather than empty, and any trailing bytes are left unread.
        if (rspCode.isSuccess()) {
            data = decoder.readRemainingBytes();
        }
        return new GetActivityCalibrationPacket(rspCode, activityType, format, data);
    }

    public static byte[] encodeRequest(ActivityType activityType, int format) {
        PacketEncoder encoder = new PacketEncoder();
        encoder.writeUint8(21);
        encoder.writeUint8(activityType.getCode());
        encoder.writeUint8(format);
        return encoder.toByteArray();
    }

    public ActivityType getActivityType() {
        return activityType;
    }

    public int getFormat() {
        return format;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + format + " " + Arrays.toString(data)
                + " " + getResponseCode() + "]";
    }

}
