package app.transfer;

import com.ralrevio.connector.packets.Packet;

/**
 * The end of a data transfer to a display: the request carries the opcode and the id of the
 * configuration sent (uint32, least significant byte first); the answer whether the display took
 * it.
 */
public class EndTransferPacket extends Packet {

    public static final byte OPCODE = 0x06;

    private final boolean success;

    public EndTransferPacket(boolean success) {
        super(86);
        this.success = success;
    }

    public static byte[] buildEndTransfer(int configId) {
        return new byte[]{OPCODE, (byte) configId, (byte) (configId >> 8), (byte) (configId >> 16), (byte) (configId >> 24)};
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "EndTransferPacket [success=" + success + "]";
    }
}
