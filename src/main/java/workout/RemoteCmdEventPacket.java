package workout;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * A command the rider gave on the head unit for the app's workout (opcode 9), one byte.
 */
public class RemoteCmdEventPacket extends Packet {

    private final int cmd;

    public RemoteCmdEventPacket(Decoder decoder) {
        super(232);
        cmd = decoder.readUnsignedByte();
    }

    public int getCmd() {
        return cmd;
    }

    @Override
    public String toString() {
        return "RemoteCmdEventPacket [" + cmd + "]";
    }
}
