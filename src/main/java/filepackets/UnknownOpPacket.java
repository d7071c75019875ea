package filepackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The head unit's answer to a request it does not know (opcode 0xFF of 0xE036), naming the
 * request's opcode.
 */
public final class UnknownOpPacket {

    public static final int OPCODE = 0xFF;

    private UnknownOpPacket() {
    }

    public static class UnknownOpRsp extends Packet {
        private final int opCode;

        public UnknownOpRsp(Decoder decoder) {
            super(327);
            opCode = decoder.readUnsignedByte();
        }

        public int getOpCode() {
            return opCode;
        }

        @Override
        public String toString() {
            return "UnknownOpRsp [" + opCode + "]";
        }
    }
}
