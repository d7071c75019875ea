/*
 * Builds the request that gives the device the phone's name, sent through the shared encodeText
 * with OP_DEVICE_NAME. It also models the reply, which the CustomE009Packet base reads with code
 * 100.
 */
package wccp.packet;

import com.ralrevio.common.codecs.Decoder;

import custom_e009.CustomE009Packet;

/**
 * Reply to telling the device the phone's name.
 */
public class ConnectionDeviceNamePacket extends CustomE009Packet {

    public ConnectionDeviceNamePacket(Decoder decoder) {
        super(100, decoder);
    }

    public static byte[] encode(int connectionId, String deviceName) {
        return encodeText(OP_DEVICE_NAME, connectionId, deviceName);
    }

    @Override
    public String toString() {
        return "ConnectionDeviceNamePacket [" + getResult() + " id=" + getConnectionId() + "]";
    }
}
