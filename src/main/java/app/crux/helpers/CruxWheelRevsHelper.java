/*
 * Builds a running wheel-speed series from crux rate-and-accumulator packets and serves it through
 * GradeControl. onPacket passes type 0x140 packets to onSpeedBikePacket. For SPEED_BIKE data, that
 * method finds a wheel circumference, builds a WheelRevsSample chained to the previous one and
 * posts it to listeners. The latest sample lives in SampleHolder, and all reads and writes of it
 * lock that holder. The WheelRevs capability is registered only when the first sample is made.
 */
package app.crux.helpers;

import activity.download.MainHandler;
import activity.download.CharacteristicHelper;
import app.capability.GradeControl;
import app.capability.SensorMessages;
import app.capability.ResistanceControl;
import app.log.LogHelper;
import app.units.Speed;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;
import qualafen.CruxRateAccumPacket;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class CruxWheelRevsHelper extends CruxHelperBase implements GradeControl {

    /**
     * An immutable sample whose cumulative fields extend the previous sample. getGrade returns the
     * cumulative distance, and getResistance returns the speed.
     */
    private static class WheelRevsSample implements GradeControl.GradeState {

        final long timeMs;

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        final double speed;

        final double distance;

        final double cumulativeDistance;
        final long cumulativeRevs;

        /**
         * Worked example: firstValue 4.2 and circumference 2.1 give speed 2.0. With durationMs
         * 500, distance is 2.0 / 1000 * 500 = 1.0. A later sample then adds 1.0 to the previous
         * getGrade value and 500 to the previous getCumulativeRevs.
         */
        WheelRevsSample(CruxRateAccumPacket p, WheelRevsSample last, float circumference) {
            timeMs = p.getTimeMs();

            speed = p.getFirstValue() / circumference;
            distance = (speed / 1000.0) * p.getDurationMs();

            // With no previous sample, the totals start from the packet's second value and its
            // duration instead of from a sum.
            if (last == null) {
                cumulativeDistance = p.getSecondValue();
                cumulativeRevs = p.getDurationMs();
            } else {
                cumulativeDistance = last.getGrade() + distance;
                cumulativeRevs = last.getCumulativeRevs() + p.getDurationMs();
            }

        }

        public long getCumulativeRevs() {
            return cumulativeRevs;
        }

        @Override
        public Speed getResistance() {
            return Speed.of((float) speed);
        }

        @Override
        public double getGrade() {
            return cumulativeDistance;
        }
    }

    private static class SampleHolder {
        WheelRevsSample latest;
    }

    private final SampleHolder lastSample = new SampleHolder();

    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();

    public CruxWheelRevsHelper(CruxSensor cruxSensor,
                               CharacteristicHelper.HelperHost host) {
        super(cruxSensor, host);
    }

    private void onSpeedBikePacket(CruxRateAccumPacket p) {

        switch (p.getFirstDataType()) {
            case SPEED_BIKE:
                synchronized (lastSample) {
                    // The circumference comes from the Kickr helper's getPower divided by 1000
                    // when that helper exists; for example, 2100 gives 2.1. Otherwise it comes
                    // from value 12 of the track config for this sensor id.
                    float wheelCircumference = 0;
                    ResistanceControl tc = (ResistanceControl) getHost().getHelperFor(SensorMessages.MessageType.Kickr);
                    if (tc != null) {
                        wheelCircumference = tc.getPower() / 1000;
                    } else {
                        CruxSensor sensor = getSensor();
                        wheelCircumference = sensor.getCruxTrackCfg().onGetValueNum(sensor.getSensorId(), 12);
                    }

                    // A zero circumference would divide by zero in the speed. The break leaves the
                    // switch and the lock, so no sample is made and no notification is sent.
                    if (wheelCircumference == 0) {
                        break;
                    }

                    // A null previous sample means this is the first usable packet, so the
                    // capability is registered exactly once.
                    if (lastSample.latest == null) {
                        registerCapability(SensorMessages.MessageType.WheelRevs);
                    }

                    lastSample.latest = new WheelRevsSample(p, lastSample.latest, wheelCircumference);

                    // Called inside the lock, but it only posts a runnable, so listener callbacks
                    // run later on the main thread without holding the lock.
                    notifyWheelRevs(lastSample.latest);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Only type 0x140 packets are cast to CruxRateAccumPacket. Other types are ignored.
        if (packet.getType() == 0x140) {
            onSpeedBikePacket((CruxRateAccumPacket) packet);
        }
    }

    void notifyWheelRevs(final GradeControl.GradeState sample) {
        LogHelper.verbose("notifyWheelRevsData", sample);

        // With no listeners nothing is posted, although the sample is still stored.
        if (listeners.isEmpty()) return;

        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The set's iterator is a snapshot, so listeners added or removed during delivery
                // do not disturb this loop.
                Iterator iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    GradeControl.GradeListener gradeListener = (GradeControl.GradeListener) iterator.next();
                    gradeListener.onGradeUpdate(sample);
                }
            }
        });
    }

    @Override
    public void setGradeListener(GradeControl.GradeListener listener) {
        // The set ignores a listener that is already present, so adding the same one twice
        // delivers each update once.
        listeners.add(listener);
    }

    @Override
    public void removeGradeListener(GradeControl.GradeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public GradeControl.GradeState getGradeState() {
        // Returns null until the first sample has been built.
        synchronized (lastSample) {
            return lastSample.latest;
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }
}
