package app.transfer;

import com.ralrevio.connector.packets.Packet;

/**
 * The start of a data transfer to a display: the request carries the opcode and the length of
 * the data (uint32, least significant byte first); the answer whether the display accepts it.
 */
public class InitTransferPacket extends Packet {

    public static final byte OPCODE = 0x04;

    private final boolean success;

    public InitTransferPacket(boolean success) {
        super(85);
        this.success = success;
    }

    public static byte[] buildInitTransfer(byte[] data) {
        int length = data.length;
        return new byte[]{OPCODE, (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24)};
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        return "InitTransferPacket [success=" + success + "]";
    }
}
