package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment sensor input (characteristic 0xE016), which the equipment reads from the app.
 */
public class SensorConfigHelper extends CharacteristicHelper {

    public SensorConfigHelper(HelperHost host) {
        super(host);
    }

    /** The characteristic only takes writes, so the capability stands once connected. */
    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(SensorMessages.MessageType.FESensorInput);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }
}
