/*
 * Builds cadence readings from the rpm values carried in packets of type 238. The first sample
 * creates an Integrator and registers the CrankRevs capability; later samples feed that
 * integrator. Each sample yields a CrankRevsData holding the rounded accumulated count and the
 * elapsed time, posted to listeners on the main-looper handler. Sample handling and the latest
 * reading are guarded by the crankSpeedState lock.
 */
package activity.download;

import app.capability.DistanceSensor;
import app.log.LogHelper;
import app.units.Speed;
import com.ralrevio.connector.packets.Packet;
import app.crux.fecpackets.SpinDownAckPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CrankSpeedHelper extends CharacteristicHelper implements DistanceSensor {

    private class CrankSpeedState {
        Integrator revsPerMinute;
        DistanceReading data;
    }

    private final CrankSpeedState crankSpeedState;
    /**
     * Copy-on-write set, so the posted loop iterates a snapshot while listeners are added or
     * removed.
     */
    private final Set listeners;

    public CrankSpeedHelper(HelperHost host) {
        super(host);

        this.crankSpeedState = new CrankSpeedState();
        this.listeners = new CopyOnWriteArraySet();
    }

    private void notifyCrankRevsData(final DistanceReading data) {
        LogHelper.verbose2("CrankSpeedHelper", "notifyCrankRevsData", data);

        if (listeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                for (DistanceSensor.DistanceListener listener : (Set<DistanceSensor.DistanceListener>) listeners) {
                    listener.onReading(data);
                }
            }
        });
    }

    private void onRevsSample(long timeMs, double revsPerMinute) {
        synchronized (crankSpeedState) {
            if (crankSpeedState.revsPerMinute == null) {
                crankSpeedState.revsPerMinute = new Integrator(Integrator.TimeUnit.PER_MINUTE, revsPerMinute, timeMs);
                registerCapability(MessageType.CrankRevs);
            } else {
                crankSpeedState.revsPerMinute.addSample(revsPerMinute, timeMs);
            }
            Speed cadence = Speed.fromRpm(revsPerMinute);
            // The rounded count fills both the device-revs and the revs fields of the reading.
            long val = Math.round(crankSpeedState.revsPerMinute.getAccumEvents());
            long elapsed = crankSpeedState.revsPerMinute.getElapsedMs();
            crankSpeedState.data = new CrankRevsData(timeMs, (int) val, cadence, val, elapsed);
            notifyCrankRevsData(crankSpeedState.data);
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 40: {
                android.support.v4.media.session.UnimplementedTypeCast.cast(packet);
                throw null;
            }
            case 238: {
                SpinDownAckPacket sdp = (SpinDownAckPacket) packet;
                // Packets without an ack value are ignored.
                if (sdp.getAckValue() != null) {
                    onRevsSample(sdp.getTimeMs(), sdp.getAckValue()
                            .intValue());
                }
                break;
            }
        }
    }

    @Override
    public void removeListener(DistanceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(DistanceListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
