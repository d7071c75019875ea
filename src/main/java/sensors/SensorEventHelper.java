package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment type (characteristic 0xE01F): the capability stands once the type arrives.
 */
public class SensorEventHelper extends CharacteristicHelper {

    public SensorEventHelper(HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.getType() == 174) {
            registerCapability(SensorMessages.MessageType.FEType);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
