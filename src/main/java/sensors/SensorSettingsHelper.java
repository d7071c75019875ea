package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment control point (characteristic 0xE028).
 */
public class SensorSettingsHelper extends CharacteristicHelper {

    public SensorSettingsHelper(HelperHost host) {
        super(host);
    }

    /** The characteristic only takes writes, so the capability stands once connected. */
    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(SensorMessages.MessageType.FEControl);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }
}
