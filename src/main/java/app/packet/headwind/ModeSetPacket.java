package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * A fan's answer to a mode change: whether it succeeded and the mode.
 */
public class ModeSetPacket extends Packet {

    private final boolean success;

    private final Integer mode;

    public ModeSetPacket(boolean success, Integer mode) {
        super(281);
        this.success = success;
        this.mode = mode;
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "ModeSetPacket [success=" + success + " mode=" + mode + "]";
    }
}
