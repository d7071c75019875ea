package fcpr.packet;

import app.dfu.DfuPacket;

/**
 * Reply to a report of the image size received (opcode 7).
 */
public class ReportSizePacket extends DfuPacket {

    public static final byte OPCODE = 7;

    /** data starts with the opcode, then the response code. */
    public ReportSizePacket(byte[] data) {
        super(19, data);
    }

    @Override
    public String toString() {
        return "ReportSizePacket [" + getRspCode() + "]";
    }
}
