package battery;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Battery Power State (0x2A1A): two bits each for present, discharging, charging and level.
 */
public class BatteryPowerStatePacket extends Packet {

    private final int state;

    public BatteryPowerStatePacket(Decoder decoder) {
        super(110);
        state = decoder.readUnsignedByte();
    }

    @Override
    public String toString() {
        return "BatteryPowerStatePacket [present=" + (state & 0x3) + " discharging=" + ((state >> 2) & 0x3)
                + " charging=" + ((state >> 4) & 0x3) + " level=" + ((state >> 6) & 0x3) + "]";
    }
}
