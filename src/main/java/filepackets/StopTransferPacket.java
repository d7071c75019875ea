package filepackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Ends a file transfer (opcode 4 of 0xE036): the request carries the transfer index; the reply
 * the index and a status (0 the transfer was done, 1 it was cancelled, 2 it failed).
 */
public final class StopTransferPacket {

    public static final int OPCODE = 4;

    private StopTransferPacket() {
    }

    public static byte[] build(int index) {
        return new byte[]{(byte) OPCODE, (byte) index};
    }

    public static class StopTransferRsp extends Packet {
        private final int id;
        private final int status;

        public StopTransferRsp(Decoder decoder) {
            super(226);
            id = decoder.readUnsignedByte();
            status = decoder.readUnsignedByte();
        }

        public int getId() {
            return id;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public String toString() {
            return "StopTransferRsp [index=" + id + " status=" + status + "]";
        }
    }
}
