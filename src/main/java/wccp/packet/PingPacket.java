package wccp.packet;

import custom_e009.CustomE009Packet;

/**
 * The device checking that the app is still there; the app pings back.
 */
public class PingPacket extends CustomE009Packet {

    public PingPacket() {
        super(142, -1);
    }

    public static byte[] encode() {
        return new byte[]{OP_PING};
    }

    @Override
    public String toString() {
        return "PingPacket";
    }
}
