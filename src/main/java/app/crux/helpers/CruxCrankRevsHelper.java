/*
 * Turns crank cadence rate-accum packets into distance readings and posts them to listeners.
 * onPacket passes type-320 packets to a handler that acts only on the CADENCE_BIKE first data
 * type. Under the state lock, the handler registers the capability on the first such packet,
 * builds a record that extends the previous record's totals, stores it and notifies. Each record
 * holds both this packet's values and the sums since the first cadence packet.
 */
package app.crux.helpers;

import app.capability.DistanceSensor;
import app.capability.SensorMessages;

import app.log.LogHelper;

import app.units.Speed;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import qualafen.CruxRateAccumPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public class CruxCrankRevsHelper extends CruxHelperBase implements DistanceSensor {

    /**
     * Per-packet revolution value and period, plus running totals since the first cadence packet.
     */
    private static class CrankRevsData implements DistanceSensor.DistanceReading {

        final long timeMs;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        final double revs;

        final long periodMs;

        final double totalRevs;

        final long totalPeriodMs;

        /**
         * Example: a previous record with a total of 40 revolutions and 3000 ms, followed by a
         * packet with second value 2 and duration 1000 ms, gives totals of 42 and 4000 ms. revs
         * and periodMs hold only this packet's first value and duration.
         */
        CrankRevsData(CruxRateAccumPacket packet, CrankRevsData previous) {
            timeMs = packet.getTimeMs();
            revs = packet.getFirstValue();
            periodMs = packet.getDurationMs();
            if (previous != null) {
                totalRevs = previous.getWeight() + packet.getSecondValue();
                totalPeriodMs = previous.getTotalPeriodMs() + packet.getDurationMs();
            } else {
                totalRevs = packet.getSecondValue();
                totalPeriodMs = packet.getDurationMs();
            }
        }

        @Override
        public Speed getUnit() {
            // The double revs is narrowed to float before it is wrapped, so precision beyond float
            // is lost.
            return Speed.of((float) revs);
        }

        @Override
        public double getWeight() {
            // Returns the cumulative total, which the constructor reads from the previous record
            // to extend the sum.
            return totalRevs;
        }

        public long getTotalPeriodMs() {
            return totalPeriodMs;
        }

    }


    private static class CrankRevsState {

        CrankRevsData data;

    }

    /**
     * Lock object and holder of the latest record. The record is read and replaced only while this
     * lock is held.
     */
    private final CrankRevsState sCrankRevsState = new CrankRevsState();

    private final CopyOnWriteArraySet<DistanceSensor.DistanceListener> listeners = new CopyOnWriteArraySet<DistanceSensor.DistanceListener>();

    public CruxCrankRevsHelper(CruxSensor cruxSensor, HelperHost helperHost) {
        super(cruxSensor, helperHost);
    }

    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 320:
                final CruxRateAccumPacket rateAccumPacket = (CruxRateAccumPacket) packet;
                handleCrankRevsPacket(rateAccumPacket);
                break;
        }
    }

    private void handleCrankRevsPacket(CruxRateAccumPacket packet) {
        switch (packet.getFirstDataType()) {
            case CADENCE_BIKE:
                synchronized (sCrankRevsState) {
                    // A null record means this is the first cadence packet, so the capability is
                    // registered once here.
                    if (sCrankRevsState.data == null) {
                        registerCapability(SensorMessages.MessageType.CrankRevs);
                    }
                    sCrankRevsState.data = new CrankRevsData(packet, sCrankRevsState.data);
                    notifyCrankRevsData(sCrankRevsState.data);
                }
                break;
        }
    }

    void notifyCrankRevsData(final DistanceSensor.DistanceReading data) {
        LogHelper.verbose("notifyCrankRevsData", data);
        if (listeners.isEmpty()) return;
        // Each update posts one Runnable that passes the same immutable record to every listener.
        log.post(new Runnable() {
            @Override
            public void run() {
                for (DistanceSensor.DistanceListener listener : listeners) {
                    listener.onReading(data);
                }
            }
        });
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

	@Override
	public void addListener(DistanceListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(DistanceListener listener) {
		listeners.remove(listener);
	}
}
