package kickrbike;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.data_types.CruxBikeGearCfg;

/**
 * Reply to a bike configuration read. After the opcode come the item asked for (1 brake
 * location, 2 shifting type, 3 front gears, 4 rear gears), the result (0 success) and the item's
 * value: one byte, or the encoded gear configuration. Items a reply does not carry read as 0xFF or
 * null.
 */
public class BikeConfigResponsePacket extends Packet {

    public static final int OPCODE = 0x01;

    private final int result;
    private int brakeLocation = 0xFF;
    private int shiftingCfgType = 0xFF;
    private CruxBikeGearCfg gearCfgFirst;
    private CruxBikeGearCfg gearCfgSecond;

    public BikeConfigResponsePacket(Decoder decoder) {
        super(307);
        int item = decoder.readUnsignedByte();
        result = decoder.readUnsignedByte();
        if (result != 0) {
            return;
        }
        switch (item) {
            case 1:
                brakeLocation = decoder.readUnsignedByte();
                break;
            case 2:
                shiftingCfgType = decoder.readUnsignedByte();
                break;
            case 3:
                gearCfgFirst = CruxBikeGearCfg.decode(decoder.readRemainingBytes(), true);
                break;
            case 4:
                gearCfgSecond = CruxBikeGearCfg.decode(decoder.readRemainingBytes(), false);
                break;
            default:
                break;
        }
    }

    public static byte[] encodeGetBrakeLocation() {
        return new byte[]{OPCODE, 1};
    }

    public static byte[] encodeGetShiftingCfgType() {
        return new byte[]{OPCODE, 2};
    }

    public static byte[] encodeGetGearCfgFront() {
        return new byte[]{OPCODE, 3};
    }

    public static byte[] encodeGetGearCfgRear() {
        return new byte[]{OPCODE, 4};
    }

    public int getResult() {
        return result;
    }

    public int getBrakeLocation() {
        return brakeLocation;
    }

    public int getShiftingCfgType() {
        return shiftingCfgType;
    }

    public CruxBikeGearCfg getGearCfgFirst() {
        return gearCfgFirst;
    }

    public CruxBikeGearCfg getGearCfgSecond() {
        return gearCfgSecond;
    }

    @Override
    public String toString() {
        return "BikeConfigResponsePacket [result=" + result + " brake=" + brakeLocation + " shifting="
                + shiftingCfgType + "]";
    }
}
