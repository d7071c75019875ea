package app.device;

import com.ralrevio.connector.packets.Packet;

/**
 * The product type a display reports, as BikeModel.fromValue reads it.
 */
public class DeviceModelPacket extends Packet {

    private final int deviceType;

    public DeviceModelPacket(int deviceType) {
        super(5);
        this.deviceType = deviceType;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public String toString() {
        return "DeviceModelPacket [deviceType=" + deviceType + "]";
    }
}
