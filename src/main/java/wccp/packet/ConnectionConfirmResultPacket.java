/*
 * Decodes the device's report of the user's answer. It reads the connection id byte and then a
 * result byte, which fromCode maps to an outcome.
 */
package wccp.packet;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * What the user answered on the device: the connection id, then the outcome.
 */
public class ConnectionConfirmResultPacket extends Packet {

    public enum ConnectionResult {
        SUCCESS, REJECTED, TIMEOUT, APP_CONNECTED;

        /**
         * Maps a code to the constant at that ordinal, so 0 is SUCCESS and 3 is APP_CONNECTED. Any
         * code from 4 up, such as 9, falls back to REJECTED. Reordering the constants changes the
         * decoding.
         */
        static ConnectionResult fromCode(int code) {
            ConnectionResult[] values = values();
            return code < values.length ? values[code] : REJECTED;
        }
    }

    private final int connectionId;
    private final ConnectionResult result;

    public ConnectionConfirmResultPacket(Decoder decoder) {
        super(101);
        connectionId = decoder.readUnsignedByte();
        result = ConnectionResult.fromCode(decoder.readUnsignedByte());
    }

    public int getConnectionId() {
        return connectionId;
    }

    /** APP_CONNECTED while another app holds the connection. */
    public ConnectionResult getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ConnectionConfirmResultPacket [id=" + connectionId + " " + result + "]";
    }
}
