package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a grade (bike trainer) request: whether it succeeded.
 */
public class SetBikeTrainerPacket extends Packet {

    private final boolean success;

    public SetBikeTrainerPacket(boolean success) {
        super(59);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "SetBikeTrainerPacket [success=" + success + "]";
    }
}
