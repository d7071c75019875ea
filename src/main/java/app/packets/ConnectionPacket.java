package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a spin down connection request: whether it succeeded.
 */
public class ConnectionPacket extends Packet {

    private final boolean success;

    public ConnectionPacket(boolean success) {
        super(52);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ConnectionPacket [success=" + success + "]";
    }
}
