package helpers.device;

import activity.download.WriteCommandFeature;
import packets.raw.RawAntPacket;

import com.ralrevio.connector.packets.Packet;

/**
 * Offers an ANT device's raw pages: the RawAnt capability is registered with the first raw page.
 */
public class DeviceHelper extends WriteCommandFeature {

    public DeviceHelper(CommandHandler host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet instanceof RawAntPacket) {
            registerCapability(MessageType.RawAnt);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
