/*
 * Builds the request that gives the device the app's name, using the shared encodeText with
 * OP_APP_NAME. It also models the device's reply, whose result and connection id come from the
 * CustomE009Packet base, handed the decoder with code 97.
 */
package wccp.packet;

import com.ralrevio.common.codecs.Decoder;

import custom_e009.CustomE009Packet;

/**
 * Reply to telling the device the app's name.
 */
public class ConnectionAppNamePacket extends CustomE009Packet {

    public ConnectionAppNamePacket(Decoder decoder) {
        super(97, decoder);
    }

    public static byte[] encode(int connectionId, String appName) {
        return encodeText(OP_APP_NAME, connectionId, appName);
    }

    @Override
    public String toString() {
        return "ConnectionAppNamePacket [" + getResult() + " id=" + getConnectionId() + "]";
    }
}
