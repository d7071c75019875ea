package app.packets;

import com.ralrevio.connector.packets.Packet;

/**
 * A trainer's answer to a switch to standard mode: whether it succeeded and, when the trainer echoes it, the level
 * it applied.
 */
public class StandardModePacket extends Packet {

    private final boolean success;

    private final Integer level;

    /**
     * level is null when the trainer did not echo it.
     */
    public StandardModePacket(boolean success, Integer level) {
        super(64);
        this.success = success;
        this.level = level;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean hasLevel() {
        return level != null;
    }

    public Integer getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return "StandardModePacket [success=" + success + " level=" + level + "]";
    }
}
