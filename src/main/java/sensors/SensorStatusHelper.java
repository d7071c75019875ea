package sensors;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment program name (characteristic 0xE01B): the capability stands once the equipment reports a name.
 */
public class SensorStatusHelper extends CharacteristicHelper {

    public SensorStatusHelper(HelperHost host) {
        super(host);
    }

    @Override
    public void onPacket(Packet packet) {
        if (packet.getType() == 177) {
            registerCapability(SensorMessages.MessageType.FEProgramName);
        }
    }

    @Override
    protected void clearListeners() {
    }
}
