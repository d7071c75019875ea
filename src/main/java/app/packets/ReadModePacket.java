package app.packets;

import com.ralrevio.connector.packets.Packet;

import app.capability.ResistanceControl.ResistanceMode;

/**
 * A trainer's answer to a mode read: whether it succeeded and the mode it is in.
 */
public class ReadModePacket extends Packet {

    private final boolean success;

    private final ResistanceMode mode;

    public ReadModePacket(boolean success, ResistanceMode mode) {
        super(55);
        this.success = success;
        this.mode = mode;
    }

    public boolean isSuccess() {
        return success;
    }

    public ResistanceMode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "ReadModePacket [success=" + success + " mode=" + mode + "]";
    }
}
