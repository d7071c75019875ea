package fcpr.packet;

import app.dfu.DfuPacket;

/**
 * Reply to the init parameters of an update (opcode 2); the request carries 0 to start and 1 to end them.
 */
public class InitDfuParamsPacket extends DfuPacket {

    public static final byte OPCODE = 2;

    /** data starts with the opcode, then the response code. */
    public InitDfuParamsPacket(byte[] data) {
        super(16, data);
    }

    public static byte[] create(byte control) {
        return new byte[]{OPCODE, control};
    }

    @Override
    public String toString() {
        return "InitDfuParamsPacket [" + getRspCode() + "]";
    }
}
