/*
 * Builds the request naming the app by its UUID and models the device's reply, which is read
 * through the CustomE009Packet base with code 98.
 */
package wccp.packet;

import com.ralrevio.common.codecs.Decoder;

import custom_e009.CustomE009Packet;

import java.util.UUID;

/**
 * Reply to naming the app by its UUID.
 */
public class ConnectionAppUuidPacket extends CustomE009Packet {

    public ConnectionAppUuidPacket(Decoder decoder) {
        super(98, decoder);
    }

    public static byte[] encode(int connectionId, UUID appUuid) {
        if (appUuid == null) {
            return null;
        }
        // The request is eighteen bytes: the opcode, the connection id cast to one byte, then the
        // 16 UUID bytes. The most significant half comes first because ByteBuffer is big-endian by
        // default.
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(18);
        data.put((byte) OP_APP_UUID).put((byte) connectionId);
        data.putLong(appUuid.getMostSignificantBits()).putLong(appUuid.getLeastSignificantBits());
        return data.array();
    }

    @Override
    public String toString() {
        return "ConnectionAppUuidPacket [" + getResult() + " id=" + getConnectionId() + "]";
    }
}
