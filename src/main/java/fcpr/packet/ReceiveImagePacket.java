package fcpr.packet;

import app.dfu.DfuPacket;

/**
 * Reply to receiving the firmware image (opcode 3), sent once the whole image arrived.
 */
public class ReceiveImagePacket extends DfuPacket {

    public static final byte OPCODE = 3;

    /** data starts with the opcode, then the response code. */
    public ReceiveImagePacket(byte[] data) {
        super(18, data);
    }

    public static byte create() {
        return OPCODE;
    }

    @Override
    public String toString() {
        return "ReceiveImagePacket [" + getRspCode() + "]";
    }
}
