package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a switch to simulation mode: whether it succeeded.
 */
public class SimModePacket extends Packet {

    private final boolean success;

    public SimModePacket(boolean success) {
        super(62);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "SimModePacket [success=" + success + "]";
    }
}
