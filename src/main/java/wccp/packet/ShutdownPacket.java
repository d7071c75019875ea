package wccp.packet;

import custom_e009.CustomE009Packet;

/**
 * Tells the device to shut down, before the app disconnects from it.
 */
public final class ShutdownPacket {

    private ShutdownPacket() {
    }

    public static byte[] encode() {
        return new byte[]{CustomE009Packet.OP_SHUTDOWN};
    }
}
