package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment measurements (characteristic 0xE01D): the capability stands once a measurement arrives.
 */
public class MultiSensorHelper extends CharacteristicHelper {

    public MultiSensorHelper(HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.getType() == 173) {
            registerCapability(SensorMessages.MessageType.FEMeasurement);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
