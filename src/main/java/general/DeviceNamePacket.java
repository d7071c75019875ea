package general;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Device Name (0x2A00): the UTF-8 name of the device, the whole value.
 */
public class DeviceNamePacket extends Packet {

    private final String deviceName;

    public DeviceNamePacket(Decoder decoder) {
        super(5);
        deviceName = decoder.asString();
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String toString() {
        return "DeviceNamePacket [" + deviceName + "]";
    }
}
