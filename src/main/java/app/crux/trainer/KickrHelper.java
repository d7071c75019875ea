/*
 * Advertises the Kickr capability when an FEC status packet reports trainer support, and exposes
 * trainer power through ResistanceControl. The power value lives in KickrState, which getPower
 * reads under that object's lock.
 */
package app.crux.trainer;

import activity.download.WriteCommandFeature;
import app.capability.SensorMessages;
import app.capability.ResistanceControl;
import app.crux.fecpackets.FecStatusPacket;

import com.ralrevio.connector.packets.Packet;

import java.util.concurrent.CopyOnWriteArraySet;

public class KickrHelper extends WriteCommandFeature implements ResistanceControl {

    private static class KickrState {
        /**
         * Every field starts at a large negative value rather than zero.
         */
        int lastTimeMs = Integer.MIN_VALUE;
        int lastRevs = Integer.MIN_VALUE;

        float minSpeed = -2.1474836E9F;
        float maxSpeed = -2.1474836E9F;
        float avgSpeed = -2.1474836E9F;

        float minPower = -2.1474836E9F;
        float maxPower = -2.1474836E9F;
        float avgPower = -2.1474836E9F;

        float power = -2.1474836E9F;
    }

    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    private final KickrState state = new KickrState();

    public KickrHelper(WriteCommandFeature.CommandHandler host) {
        super(host);
    }

    @Override
    public void onPacket(Packet p) {

        switch (p.getType()) {
            // Registration is repeated for every status packet that reports trainer support.
            // Packets without that support register nothing.
            case 0xEB: {
                FecStatusPacket fsp = (FecStatusPacket) p;


                if (fsp.getCapabilities().isTrainerSupported()) {
                    registerCapability(SensorMessages.MessageType.Kickr);
                }

            }
            break;
            default:
                break;
        }
    }

    @Override
    public float getPower() {
        // Locks the same KickrState object that holds all the stored values.
        synchronized (state) {
            return state.power;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
