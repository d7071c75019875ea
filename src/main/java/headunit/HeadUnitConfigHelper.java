package headunit;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;

import com.ralrevio.connector.packets.Packet;

/**
 * Head unit configuration (characteristic 0xE019).
 */
public class HeadUnitConfigHelper extends CharacteristicHelper {

    public HeadUnitConfigHelper(HelperHost host) {
        super(host);
    }

    /** The characteristic only takes writes, so the capability stands once connected. */
    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(SensorMessages.MessageType.BoltCfg);
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }
}
