package battery;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Level State (0x2A1B): the charge in percent, followed by the power state byte.
 */
public class BatteryLevelStatePacket extends Packet {

    private final int percent;

    public BatteryLevelStatePacket(Decoder decoder) {
        super(41);
        final int level = decoder.readUnsignedByte();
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
        return "BatteryLevelStatePacket [" + percent + "%]";
    }
}
