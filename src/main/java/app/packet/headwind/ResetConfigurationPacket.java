package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * A fan's answer to a configuration reset: whether it succeeded.
 */
public class ResetConfigurationPacket extends Packet {

    private final boolean success;

    public ResetConfigurationPacket(boolean success) {
        super(279);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ResetConfigurationPacket [success=" + success + "]";
    }
}
