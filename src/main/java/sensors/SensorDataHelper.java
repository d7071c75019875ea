package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment state (characteristic 0xE01E): the capability stands once a state arrives.
 */
public class SensorDataHelper extends CharacteristicHelper {

    public SensorDataHelper(HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.getType() == 175) {
            registerCapability(SensorMessages.MessageType.FEState);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
