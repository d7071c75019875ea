package bfile;

import activity.download.CharacteristicHelper;
import app.capability.SensorMessages;
import app.collections.FeatureFlags;
import app.log.LogHelper;

import com.ralrevio.connector.packets.Packet;

/**
 * Crash alerts of a head unit, which share the notification characteristic (0xE022) with
 * NotifHelper. The head unit may cancel an emergency call that a crash started; NotifHelper
 * hands that on here.
 */
public class AngiHelper extends CharacteristicHelper {

    private boolean emergencyCallCancelled;

    public AngiHelper(HelperHost host) {
        super(host);
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        if (FeatureFlags.isSdkFeatureEnabled(16)) {
            registerCapability(SensorMessages.MessageType.BoltAngi);
        }
    }

    public synchronized void cancelEmergencyCall() {
        LogHelper.info("BAngiHelper", "cancelEmergencyCall");
        emergencyCallCancelled = true;
    }

    public synchronized boolean isEmergencyCallCancelled() {
        return emergencyCallCancelled;
    }

    @Override
    public void onPacket(Packet packet) {
    }

    @Override
    protected void clearListeners() {
    }
}
