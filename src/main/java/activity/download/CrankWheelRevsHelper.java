/*
 * Turns crank and wheel packets into cadence and wheel-speed readings; each packet carries a
 * running revolution counter and the tick time of the last event. One RevsCalculator subclass per
 * source shares the update rules and differs in counter width, rpm ceiling and reading type. Crank
 * readings go to DistanceListeners and wheel readings to GradeListeners, posted on the main-looper
 * handler. All calculator state is read and written under the calculators lock. When a counter
 * stalls past its idle time the reading is zeroed, and onAutoZeroDetected lets subclasses react.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.DistanceSensor;
import app.capability.GradeControl;
import app.collections.CodedTimeAccumulator;
import app.collections.CodedValueAccumulator;
import app.log.TagLogger;
import app.units.Speed;
import app.time.TimeUtils;
import com.ralrevio.connector.packets.Packet;
import brareno.CrankPacket;
import brareno.WheelPacket;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements DistanceSensor,
        GradeControl {
    private static final TagLogger LOG = new TagLogger("CrankWheelRevsHelper");

    /**
     * lastState tracks the counter value and when it last changed, and calculator tracks
     * event-time ticks. host.asMs() supplies the idle time after which speed drops to zero. Each
     * subclass keeps its own last reading and decides how it is emitted or re-timed.
     */
    private abstract class RevsCalculator {
        final TagLogger log;
        CodedValueAccumulator lastState;
        TimeUtils host;
        CodedTimeAccumulator calculator;
        final double maxRpm;

        abstract void autoZero(long timeMs, boolean accumulate, boolean zeroSpeed);

        abstract void emit(long timeMs, long rawRevs, Speed speed, long totalRawRevs,
                           long periodMs);

        RevsCalculator(TimeUtils host, double maxRpm, String tag) {
            this.host = host;
            this.maxRpm = maxRpm;
            this.log = new TagLogger("CrankWheelRevsHelper-" + tag);
        }

        /**
         * Hook for subclasses to correct an accepted rpm before it becomes a Speed; returns it
         * unchanged by default.
         */
        double adjustRpm(double d) {
            return d;
        }

        /**
         * currentTime is the device's tick count for the last event and cycleFrequency its ticks
         * per second. maxTotalRevs and maxRollover are the masks for counter and tick wraparound.
         */
        void update(long currentTimeMs, long totalRevs, long maxTotalRevs, int currentTime, int maxRollover,
                    int cycleFrequency) {
            // Both accumulators are created together on the first call, so either being null means
            // there is no baseline yet.
            if (calculator != null && lastState != null) {
                // A new event time means new revolutions; an unchanged one means no event since
                // the last packet.
                if (calculator.getLastRawValue() != currentTime) {
                    long val3 = totalRevs - lastState.getPreviousValue();
                    long deltaRevs = val3;
                    // Masking undoes counter wraparound. Example with a 16-bit counter: going from
                    // 65534 to 1 gives -65533 & 65535 = 3 revolutions.
                    deltaRevs &= maxTotalRevs;
                    val3 = currentTime - calculator.getLastRawValue();
                    long deltaRollover = maxRollover;
                    // Tick deltas are unwrapped the same way with maxRollover.
                    int deltaTimeSec = (int) (val3 & deltaRollover);

                    double deltaTimeSecDouble = deltaTimeSec * 1.0;
                    double deltaTimeSinceDouble = (double) cycleFrequency;
                    deltaTimeSecDouble /= deltaTimeSinceDouble;
                    // Example: 2 revolutions over 1024 ticks at 1024 ticks per second is 1 s, so
                    // 120 rpm.
                    double rpm = (double) deltaRevs / deltaTimeSecDouble * 60.0;
                    // The sample counts only if the tick accumulator accepts it and the
                    // uncorrected rpm is below maxRpm. Otherwise nothing is emitted and the
                    // counter baseline resets to the current value, so the next packet measures
                    // from here.
                    if (calculator.add(currentTime, currentTimeMs) && rpm < maxRpm) {
                        lastState.update(totalRevs, currentTimeMs);
                        rpm = adjustRpm(rpm);
                        Speed cadence = Speed.fromRpm(rpm);
                        long totalRevsCopy = lastState.getAccumulated();
                        long deltaTime = calculator.getLastDeltaMs();
                        // Emits the raw counter, the accumulated count and the accumulator's last
                        // delta as the period.
                        emit(currentTimeMs, totalRevs, cadence, totalRevsCopy, deltaTime);
                    } else {
                        log.warn("add spike rpm=", Double.valueOf(rpm), "deltaRevs=", Long.valueOf(deltaRevs), "deltaTimeSec=", Double.valueOf(deltaTimeSecDouble), "resetting");
                        lastState.reset(totalRevs, currentTimeMs);
                    }
                } else if (currentTimeMs - lastState.getLastChangeValue() >= host.asMs()) {
                    log.verbose("add time-based auto-zero detected");
                    autoZero(currentTimeMs, true, true);
                    CrankWheelRevsHelper.this.onAutoZeroDetected();
                } else {
                    // Within the idle time the last reading is only re-stamped, keeping its speed
                    // and period.
                    autoZero(currentTimeMs, false, false);
                }
            } else {
                lastState = new CodedValueAccumulator(totalRevs, currentTimeMs, maxTotalRevs);

                // Tick rollover in milliseconds, using integer division. Example: mask 65535 at
                // 1024 ticks per second gives 63, so 63000 ms.
                long rollover = maxRollover / cycleFrequency;
                calculator = new CodedTimeAccumulator((int) (rollover * 1000L), cycleFrequency,
                        log.getTag());
                calculator.add(currentTime, currentTimeMs);
                // The first packet only sets the baseline and reports zero speed with zero
                // accumulated revolutions and period.
                emit(currentTimeMs, totalRevs, Speed.ZERO, 0L, 0L);
            }
        }

    }

    private class CrankRevsCalculator extends RevsCalculator {
        private CrankRevsData data;

        CrankRevsCalculator() {
            super(DistanceSensor.DEFAULT_TIME, 255.0, "Crank");
        }

        @Override
        void autoZero(long timeMs, boolean accumulate, boolean zeroSpeed) {
            if (data == null) {
                return;
            }
            data = data.withTime(timeMs, accumulate, zeroSpeed);
            notifyCrankRevsData(data);
        }

        @Override
        void emit(long timeMs, long rawRevs, Speed revsPerSec, long totalRevs, long periodMs) {
            // The period adds onto the previous reading's period, starting from 0 on the first
            // emit.
            long deltaTime = data == null ? 0 : data.getPeriod() + periodMs;
            int devRevs = (int) rawRevs;
            data = new CrankRevsData(timeMs, devRevs, revsPerSec, totalRevs, deltaTime);
            // CrankRevs is registered once a nonzero cadence appears, so the zero-speed seed
            // reading doesn't register it.
            if (revsPerSec.isNonZero()) {
                registerCapability(MessageType.CrankRevs);
            }
            notifyCrankRevsData(data);
        }

        // Kinetic In-Ride units report a cadence that needs a linear correction
        @Override
        double adjustRpm(double rpm) {
            // Example: a measured 100 rpm becomes 100 times 0.8652 plus 5.2617, about 91.78 rpm;
            // other bike models pass through unchanged.
            rpm = getHost().getQuality().equals(BikeModel.KINETIC_IN_RIDE) ?
                    rpm * 0.8652 + 5.2617
                    : rpm;
            return rpm;
        }

        void update(long timeMs, CrankPacket p) {
            // Both the crank counter and its tick time are masked to 16 bits.
            update(timeMs, p.getCrankRevs(), 65535, p.getLastCrankEventTime(),
                    65535, p.getTicksPerSecond());
        }
    }

    private class WheelRevsCalculator extends RevsCalculator {
        private WheelRevsData data;

        WheelRevsCalculator() {
            super(GradeControl.DEFAULT_GRADE, 3000.0, "Wheel");
        }

        @Override
        void autoZero(long timeMs, boolean accumulate, boolean zeroSpeed) {
            if (data == null) {
                return;
            }
            data = data.withTimeUpdate(timeMs, accumulate, zeroSpeed);
            notifyWheelRevsData(data);
        }

        @Override
        void emit(long timeMs, long rawRevs, Speed speed, long totalRevs, long periodMs) {
            long deltaTime = data != null ? data.getAccumPeriodMs() + periodMs : 0;
            data = new WheelRevsData(timeMs, rawRevs, speed, totalRevs, deltaTime);
            if (speed.isNonZero()) {
                registerCapability(MessageType.WheelRevs);
            }
            notifyWheelRevsData(data);
        }

        void update(WheelPacket p, long timeMs) {
            // The wheel counter is masked to 32 bits and its tick time to 16.
            update(timeMs, p.getWheelRevs(), 4294967295L,
                    p.getLastWheelEventTime(), 65535, p.getTicksPerSecond());
        }
    }

    private class RevsCalculators {
        final CrankRevsCalculator crank;
        final WheelRevsCalculator wheel;

        private RevsCalculators() {
            crank = new CrankRevsCalculator();
            wheel = new WheelRevsCalculator();
        }

    }

    private final CopyOnWriteArraySet crankListeners;
    private final CopyOnWriteArraySet wheelListeners;
    private final RevsCalculators calculators;

    public CrankWheelRevsHelper(HelperHost host) {
        super(host);
        crankListeners = new CopyOnWriteArraySet();
        wheelListeners = new CopyOnWriteArraySet();
        calculators = new RevsCalculators();
    }

    @Override
    protected void onConnected() {
        LOG.info("onDeviceConnected");
        super.onConnected();
    }

    @Override
    protected void onNotConnected() {
        LOG.info("onDeviceNotConnected");
        super.onNotConnected();
    }

    @Override
    public void onPacket(Packet p) {

        long timeMs = p.getTimeMs();
        synchronized (calculators) {
            // The two checks are independent, so a packet that is both kinds updates both
            // calculators.
            if (p instanceof CrankPacket) {
                CrankPacket cp = (CrankPacket) p;
                if (cp.hasCrankRevs()) {
                    calculators.crank.update(timeMs, cp);
                }
            }
            if (p instanceof WheelPacket) {
                WheelPacket wheelPacket = (WheelPacket) p;
                if (wheelPacket.hasWheelRevs()) {
                    calculators.wheel.update(wheelPacket, timeMs);
                }
            }
        }
    }

    /**
     * Null until the first crank packet with revolutions arrives, since that packet's seed emit
     * creates the reading.
     */
    public DistanceSensor.DistanceReading getCrankRevsData() {
        DistanceSensor.DistanceReading data;
        synchronized (calculators) {
            data = calculators.crank.data;
        }
        return data;
    }

    protected void notifyCrankRevsData(final DistanceSensor.DistanceReading data) {
        LOG.verbose("notifyCrankRevsData", data);

        if (crankListeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                for (DistanceSensor.DistanceListener listener : (CopyOnWriteArraySet<DistanceSensor.DistanceListener>) crankListeners) {
                    listener.onReading(data);
                }
            }
        });
    }

    protected void notifyWheelRevsData(final GradeControl.GradeState data) {
        LOG.verbose("notifyWheelRevsData", data);

        if (wheelListeners.isEmpty()) {
            return;
        }
        log.post(new Runnable() {
            @Override
            public void run() {
                for (GradeControl.GradeListener listener : (CopyOnWriteArraySet<GradeControl.GradeListener>) wheelListeners) {
                    listener.onGradeUpdate(data);
                }
            }
        });
    }

    @Override
    public void removeListener(DistanceSensor.DistanceListener listener) {
        crankListeners.remove(listener);
    }

    @Override
    public void addListener(DistanceSensor.DistanceListener listener) {
        crankListeners.add(listener);
    }

    @Override
    public void setGradeListener(GradeControl.GradeListener listener) {
        // Adds to the listener set rather than replacing an earlier listener.
        wheelListeners.add(listener);
    }

    @Override
    public void removeGradeListener(GradeControl.GradeListener listener) {
        wheelListeners.remove(listener);

    }

    @Override
    public GradeControl.GradeState getGradeState() {
        // Null until the first wheel packet with revolutions arrives.
        synchronized (calculators) {
            return calculators.wheel.data;
        }
    }

    @Override
    protected void clearListeners() {
        crankListeners.clear();
        wheelListeners.clear();
    }

    /**
     * Called after each time-based crank or wheel auto-zero, while the calculators lock is still
     * held.
     */
    protected abstract void onAutoZeroDetected();
}
