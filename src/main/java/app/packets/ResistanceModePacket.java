package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a switch to resistance mode: whether it succeeded and, when the trainer echoes it, the resistance level
 * it applied.
 */
public class ResistanceModePacket extends Packet {

    private final boolean success;

    private final Integer resistance;

    /**
     * resistance is null when the trainer did not echo it.
     */
    public ResistanceModePacket(boolean success, Integer resistance) {
        super(60);
        this.success = success;
        this.resistance = resistance;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasResistance() {
        return resistance != null;
    }

    public Integer getResistance() {
        return resistance;
    }

    @Override
    public String toString() {
        return "ResistanceModePacket [success=" + success + " resistance=" + resistance + "]";
    }
}
