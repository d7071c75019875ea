package battery;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level (0x2A19): one byte, the charge in percent.
 */
public class BatteryLevelPacket extends Packet {

    private final int percent;

    public BatteryLevelPacket(Decoder decoder) {
        super(1);
        final int level = decoder.readUnsignedByte();
        // Values above 100 are not a level.
        percent = level <= 100 ? level : -1;
    }

    /**
     * @return the charge in percent, -1 when unknown
     */
    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [" + percent + "%]";
    }
}
