package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment state name (characteristic 0xE020): the capability stands once a name arrives.
 */
public class SensorCalibrationHelper extends CharacteristicHelper {

    public SensorCalibrationHelper(HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.getType() == 176) {
            registerCapability(SensorMessages.MessageType.FEStateName);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
