package wccp.packet;

import com.ralrevio.common.codecs.Decoder;

import custom_e009.CustomE009Packet;

/**
 * Reply to asking the user to confirm the connection on the device.
 */
public class ConnectionConfirmPacket extends CustomE009Packet {

    public ConnectionConfirmPacket(Decoder decoder) {
        super(99, decoder);
    }

    public static byte[] encode(int connectionId) {
        return new byte[]{OP_CONFIRM, (byte) connectionId};
    }

    @Override
    public String toString() {
        return "ConnectionConfirmPacket [" + getResult() + " id=" + getConnectionId() + "]";
    }
}
