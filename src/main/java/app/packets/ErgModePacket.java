package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a switch to erg mode: whether it succeeded and, when the trainer echoes it, the target power in watts
 * it applied.
 */
public class ErgModePacket extends Packet {

    private final boolean success;

    private final Integer power;

    /**
     * power is null when the trainer did not echo it.
     */
    public ErgModePacket(boolean success, Integer power) {
        super(58);
        this.success = success;
        this.power = power;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasPower() {
        return power != null;
    }

    public Integer getPower() {
        return power;
    }

    @Override
    public String toString() {
        return "ErgModePacket [success=" + success + " power=" + power + "]";
    }
}
