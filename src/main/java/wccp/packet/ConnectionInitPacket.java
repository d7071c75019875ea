package wccp.packet;

import com.ralrevio.common.codecs.Decoder;

import custom_e009.CustomE009Packet;

/**
 * Reply to opening a connection: the id the device gives it.
 */
public class ConnectionInitPacket extends CustomE009Packet {

    public ConnectionInitPacket(Decoder decoder) {
        super(96, decoder);
    }

    public static byte[] encode(app.capability.DeviceConnector.AdminMode mode) {
        return new byte[]{OP_INIT, mode.getCode()};
    }

    @Override
    public String toString() {
        return "ConnectionInitPacket [" + getResult() + " id=" + getConnectionId() + "]";
    }
}
