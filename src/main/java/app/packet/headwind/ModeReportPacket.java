package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * A fan's answer to a mode read: whether it succeeded and the mode.
 */
public class ModeReportPacket extends Packet {

    private final boolean success;

    private final Integer mode;

    public ModeReportPacket(boolean success, Integer mode) {
        super(280);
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
        return "ModeReportPacket [success=" + success + " mode=" + mode + "]";
    }
}
