package fcpr.packet;

import app.dfu.DfuPacket;

/**
 * Reply to starting a firmware update (opcode 1), which names the image type.
 */
public class StartDfuPacket extends DfuPacket {

    public static final byte OPCODE = 1;

    /** data starts with the opcode, then the response code. */
    public StartDfuPacket(byte[] data) {
        super(20, data);
    }

    public static byte[] create(fcpr.codes.DfuCodes.RequestOpCode imageType) {
        return new byte[]{OPCODE, imageType.getValue()};
    }

    @Override
    public String toString() {
        return "StartDfuPacket [" + getRspCode() + "]";
    }
}
