package packets.battery;

import com.ralrevio.connector.packets.Packet;

/**
 * Battery level in percent, as a Shimano Di2 system reports it.
 */
public class BatteryLevelPacket extends Packet {

    public static final int TYPE = 207;

    private final int percent;

    public BatteryLevelPacket(int percent) {
        super(TYPE);
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    @Override
    public String toString() {
        return "BatteryLevelPacket [" + percent + "%]";
    }
}
