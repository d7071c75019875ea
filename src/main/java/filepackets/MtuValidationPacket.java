package filepackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Checks the packet size the link carries (opcode 13 of 0xE036): the request is itself a packet of
 * the size to check (opcode, the size as uint16, then filler), and the head unit answers with the
 * largest size it received whole.
 */
public final class MtuValidationPacket {

    public static final int OPCODE = 13;

    private MtuValidationPacket() {
    }

    public static byte[] build(int maxPacketSize) {
        byte[] packet = new byte[Math.max(3, maxPacketSize)];
        packet[0] = (byte) OPCODE;
        packet[1] = (byte) maxPacketSize;
        packet[2] = (byte) (maxPacketSize >> 8);
        for (int i = 3; i < packet.length; i++) {
            packet[i] = (byte) i;
        }
        return packet;
    }

    public static class MtuValidationRsp extends Packet {
        private final int validatedMaxPacketSize;

        public MtuValidationRsp(Decoder decoder) {
            super(326);
            validatedMaxPacketSize = decoder.readUShort();
        }

        public int getValidatedMaxPacketSize() {
            return validatedMaxPacketSize;
        }

        @Override
        public String toString() {
            return "MtuValidationRsp [" + validatedMaxPacketSize + "]";
        }
    }
}
