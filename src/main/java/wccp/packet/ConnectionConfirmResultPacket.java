package wccp.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * What the user answered on the device: the connection id, then the outcome.
 */
public class ConnectionConfirmResultPacket extends Packet {

    public enum ConnectionResult2 {
        SUCCESS, REJECTED, TIMEOUT, APP_CONNECTED;

        static ConnectionResult2 fromCode(int code) {
            ConnectionResult2[] values = values();
            return code < values.length ? values[code] : REJECTED;
        }
    }

    private final int connectionId;
    private final ConnectionResult2 result;

    public ConnectionConfirmResultPacket(Decoder decoder) {
        super(101);
        connectionId = decoder.readUnsignedByte();
        result = ConnectionResult2.fromCode(decoder.readUnsignedByte());
    }

    public int getConnectionId() {
        return connectionId;
    }

    /** APP_CONNECTED while another app holds the connection. */
    public ConnectionResult2 getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ConnectionConfirmResultPacket [id=" + connectionId + " " + result + "]";
    }
}
