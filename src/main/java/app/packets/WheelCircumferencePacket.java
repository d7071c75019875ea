package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a wheel circumference request: whether it succeeded.
 */
public class WheelCircumferencePacket extends Packet {

    private final boolean success;

    public WheelCircumferencePacket(boolean success) {
        super(66);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "WheelCircumferencePacket [success=" + success + "]";
    }
}
