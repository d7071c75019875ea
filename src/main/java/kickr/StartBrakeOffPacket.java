package kickr;

import custom_e005.CustomE005Packet;

/**
 * Starts the brake-off spin-down (opcode 52); the reply is app.packets.ConnectionPacket.
 */
public final class StartBrakeOffPacket {

    private StartBrakeOffPacket() {
    }

    public static byte[] encode() {
        return new byte[]{52};
    }
}
