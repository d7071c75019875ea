package workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The head unit's reply (opcode 10) to a workout command the app sent: the command and its
 * result.
 */
public final class RemoteCmdCodec {

    private RemoteCmdCodec() {
    }

    public static class RemoteCmdPacket extends Packet {
        private final int cmd;
        private final int result;

        public RemoteCmdPacket(Decoder decoder) {
            super(329);
            cmd = decoder.readUnsignedByte();
            result = decoder.readUnsignedByte();
        }

        public int getCmd() {
            return cmd;
        }

        public int getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "RemoteCmdPacket [" + cmd + " result=" + result + "]";
        }
    }
}
