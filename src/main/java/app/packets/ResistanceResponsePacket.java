package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a rolling resistance request: whether it succeeded.
 */
public class ResistanceResponsePacket extends Packet {

    private final boolean success;

    public ResistanceResponsePacket(boolean success) {
        super(61);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "ResistanceResponsePacket [success=" + success + "]";
    }
}
