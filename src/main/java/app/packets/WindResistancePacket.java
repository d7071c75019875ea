package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a wind resistance request: whether it succeeded.
 */
public class WindResistancePacket extends Packet {

    private final boolean success;

    public WindResistancePacket(boolean success) {
        super(67);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "WindResistancePacket [success=" + success + "]";
    }
}
