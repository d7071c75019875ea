/*
 * Decodes one sensor configuration record: a code byte, a version, and an optional value whose
 * type depends on the code. The result is a DevicePacket built with 165, or null when the code is
 * unknown or decoding throws.
 */
package brareno;

import app.log.TagLogger;
import app.status.SensorCfgCode;
import com.ralrevio.common.codecs.Decoder;

public class SensorCfgPacket extends DevicePacket {
    private static final TagLogger log = new TagLogger("BSensorCfgPacket");

    private SensorCfgPacket(SensorCfgCode code, int version, Object value) {
        super(165);
        this.code = code;
        this.version = version;
        this.value = value;
    }

    public static SensorCfgPacket decode(Decoder decoder) {
        try {
            int codeInt = decoder.readUnsignedByte();
            SensorCfgCode code = SensorCfgCode.fromCode(codeInt);
            // An unknown code stops decoding before the version is read.
            if (code == null) {
                log.error("decodeReqRspV1 failed to decode sensorCfgCode", codeInt);
                return null;
            }

            // The version is read with readShort and widened to int.
            int version = decoder.readShort();

            Object value = null;

            // When no bytes follow the version, the value stays null for every code.
            if (decoder.getRemaining() > 0) {
                switch (code) {
                case DISPLAY_NAME:
                    value = decoder.readString();
                    break;
                case WHEEL_CIRC_AUTO_CAL:
                    value = decoder.readBoolean();
                    break;
                case WHEEL_CIRC_MM:
                    value = decoder.readShort();
                    break;
                case ODOMETER_M:
                    value = decoder.readUInt32();
                    break;
                case CTF_OFFSET_HZ:
                	value = decoder.readShort();
                    break;
                case CHARGE_COUNT:
                	value = decoder.readShort();
                    break;
                case SENSOR_LOCATION:
                	value = decoder.readUnsignedByte();
                    break;
                case FRONT_GEAR_CFG:
                case REAR_GEAR_CFG:
                    // Gear configurations take every remaining byte as a raw array.
                    value = decoder.readBytes(decoder.getRemaining());
                    break;
                case CRANK_LENGTH_M:
                    value = decoder.readFloat();
                    break;
                // Codes not listed keep a null value and leave their bytes unread.
                default:
                    break;
                }

                return new SensorCfgPacket(code, version, value);

            } else {
                return new SensorCfgPacket(code, version, null);
            }

        } catch (Exception e) {
           log.error("decodeReqRspV1 Exception", e);  
           e.printStackTrace();
           return null;
       }
    }

    private final SensorCfgCode code;
    private final int version;
    private final Object value; // Type depends on code

    public SensorCfgCode getCode() {
        return code;
    }

    public int getVersion() {
        return version;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "BSensorCfgPacket [" + code + " " + value + "]";
    }
}
