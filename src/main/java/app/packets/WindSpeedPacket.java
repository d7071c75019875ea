package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a wind speed request: whether it succeeded.
 */
public class WindSpeedPacket extends Packet {

    private final boolean success;

    public WindSpeedPacket(boolean success) {
        super(68);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "WindSpeedPacket [success=" + success + "]";
    }
}
