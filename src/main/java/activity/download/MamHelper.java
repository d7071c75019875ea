/*
 * Turns motion packets from a sensor link into running motion and smoothness events. onPacket
 * takes ready-made samples (type 102) directly and routes type 103 packets through dispatchPacket,
 * where only the RUNNING activity type is built into a MamSample; both paths end in processSample.
 * processSample keeps the previous sample in the shared MamState and derives per-interval values
 * from wrap-around counter differences, so the first sample only seeds state and emits nothing.
 * Each later sample produces a RunMotionData, and processSmoothness then pairs it with the latest
 * timed speed to produce a RunSmoothnessData. Every read or write of MamState happens while
 * holding a lock on that state object.
 */
package activity.download;

import android.content.Context;

import app.capability.ActivityType;
import app.capability.MotionData;
import app.capability.SensorMessages;
import app.capability.SmoothnessData;
import app.capability.TimedSpeedSource;
import app.capability.TimestampedEvent;
import app.collections.WfTimestampTracker;
import app.link.CalibrationController;
import app.log.LogHelper;
import app.mam.MamJerkInfo;
import app.mam.MamPacket;
import app.sample.MamSample;
import app.units.CadenceValue;
import app.time.DateValue;
import app.units.Distance;
import app.time.TimeUtils;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles {@link MamPacket} processing.
 */
public class MamHelper extends CharacteristicHelper implements SensorMessages {

    /**
     * notifyMotion returns early while this set is empty; clearListeners empties it.
     */
    private final CopyOnWriteArraySet motionListeners = new CopyOnWriteArraySet<>();

    /**
     * Smoothness counterpart of motionListeners, checked by notifySmoothness and emptied by
     * clearListeners.
     */
    private final CopyOnWriteArraySet smoothnessListeners = new CopyOnWriteArraySet<>();

    /**
     * Lock object and holder for all rolling values; processSample, processSmoothness and
     * flushSpeed each synchronize on it, and because Java monitors are reentrant,
     * processSmoothness can run while processSample already holds the lock.
     */
    private final MamState state = new MamState();

    private final Context context;

    public MamHelper(Context context, HelperHost host) {
        super(host);
        this.context = context;
    }

    /**
     * Mutable values that carry over from one sample to the next; fields start null, zero or false
     * and are only touched while a lock on this instance is held.
     */
    private static final class MamState {

        // Derived/Generated SensorNode values
        MamSample lastSample; //  last received sample

        /**
         * Created on the first sample, so it is null until then; later samples read the device
         * time and the elapsed delta from it.
         */
        WfTimestampTracker jerkAverager; // tracks device time from the sample counter

        /**
         * Grows by at most 255 per sample, because each increment comes from diff8.
         */
        int motionCount; // cumulative MAM motion count data from packets

        MotionData motionData; // generated motion data

        /**
         * Replaced only when a computed smoothness is positive, so it can hold an older result.
         */
        SmoothnessData smoothnessData;

        /**
         * When null, processSmoothness returns without logging; flushSpeed casts it to
         * CalibrationController, so a source that flushSpeed resets must implement that type as
         * well.
         */
        TimedSpeedSource speedSource;

        // SpeedSource management

        boolean speedSourceReady;


    }

    // wrap-around differences of unsigned counters
    private static int diff8(int s2, int s1) {
        // Keeps the low 8 bits of the difference, so a counter that rolled over still gives a
        // small positive step: diff8(3, 250) = -247 & 0xFF = 9.
        return (s2 - s1) & 0x000000FF;
    }

    private static int diff16(int s2, int s1) {
        // 16-bit version: diff16(5, 65530) = -65525 & 0xFFFF = 11; results range from 0 to 65535.
        return (s2 - s1) & 0x0000FFFF;
    }

    private static int diff24(int s2, int s1) {
        // 24-bit version used for the jerk values; the result is never negative, so a value that
        // goes backwards reads as a large forward step, e.g. diff24(5, 10) = 16777211.
        return (s2 - s1) & 0x00FFFFFF;
    }

    /**
     * Immutable motion event for one interval between two samples. The MotionData getters map its
     * per-step values as average = x, max = y and min = z, which processSmoothness reads back as
     * motion, velocity and acceleration.
     */
    private static class RunMotionData extends TimestampedEvent implements MotionData {

        private final DateValue devTime;

        private final long motionCount;

        /**
         * Per-step averages of the jerk counter differences, or -1 each when the interval had no
         * motion count increase.
         */
        private final double x;
        private final double y;
        private final double z;

        private final CadenceValue stepRate;

        /**
         * Null unless both samples carried gct and the motion count advanced.
         */
        private final TimeUtils gct;

        /**
         * Null under the same conditions as gct, checked on the vertOcs fields instead.
         */
        private final Distance vertOcs;

        public RunMotionData(long timeMs, DateValue devTime, long motionCount, CadenceValue stepRate,
                             double x, double y, double z,
                             TimeUtils gct, Distance vertOcs) {
            super(timeMs);
            this.devTime = devTime;
            this.motionCount = motionCount;
            this.stepRate = stepRate;
            this.x = x;
            this.y = y;
            this.z = z;
            this.gct = gct;
            this.vertOcs = vertOcs;
        }

        @Override
        public double getAverageValue() {
            return x;
        }

        @Override
        public double getMinValue() {
            return z;
        }

        @Override
        public double getMaxValue() {
            return y;
        }

        @Override
        public String toString() {
            return "RunMotionData [gct=" + gct + " vertOcs=" + vertOcs + " devTime=" + devTime
                    + " motionCount=" + motionCount + " x=" + x + " y=" + y + " z=" + z
                    + " stepRate=" + stepRate + "]";
        }
    }

    /**
     * Immutable smoothness event stamped with the time of the motion data it was computed from,
     * and keeping a reference to that motion data.
     */
    private static class RunSmoothnessData extends TimestampedEvent implements SmoothnessData {

        private final double smoothness;
        private final int color;
        private final MotionData motionData;

        public RunSmoothnessData(long timeMs, double smoothness, int color, MotionData motionData) {
            super(timeMs);
            this.smoothness = smoothness;
            this.color = color;
            this.motionData = motionData;
        }

        @Override
        public String toString() {
            return "RunSmoothnessData [smoothness=" + smoothness + ", color=" + color + "]";
        }
    }

    /**
     * Returns before posting anything when no listener is present, so the empty case costs only
     * the isEmpty check.
     */
    private void notifyMotion(final MotionData data) {
        if (motionListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = motionListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Same empty check and post pattern as notifyMotion, for smoothness events.
     */
    private void notifySmoothness(final SmoothnessData data) {
        if (smoothnessListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = smoothnessListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Only RUNNING packets are processed; every other activity type is dropped without logging.
     */
    private void dispatchPacket(MamPacket packet) {
        ActivityType at = packet.getActivityType();
        switch (at) {
            case RUNNING:
                processRunningPacket(packet);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a MamSample from a running packet, logging an error and dropping the packet when the
     * motion count or the jerk info is absent.
     */
    private void processRunningPacket(MamPacket packet) {
        if (!packet.hasMotionCount()) {
            LogHelper.error("MAM_Helper", "process_MAM_Packet_Running no motion count info");
            return;
        }

        MamJerkInfo jerkInfo = packet.getJerkInfo();

        if (!jerkInfo.hasJerkInfo()) {
            LogHelper.error("MAM_Helper", "process_MAM_Packet_Running no jerk info");
            return;
        }

        // Build MAMSample from packet

        long timeMs = packet.getTimeMs();
        // The packet uptime becomes the sample counter, which the timestamp tracker later turns
        // into device time.
        long counter = packet.getUptime();
        // Jerk fields map to x = average, y = max and z = min, matching the getters of
        // RunMotionData.
        int x = jerkInfo.getAverageJerk();
        int y = jerkInfo.getMaxJerk();
        int z = jerkInfo.getMinJerk();
        int motionCount = packet.getStepCount();
        int length = packet.getSampleCount();

        // Optional jerk fields become null when absent; brakeJerk is always null here.
        Integer peakJerk = jerkInfo.hasPeakJerk() ? Integer.valueOf(jerkInfo.getPeakJerk()) : null;
        Integer brakeJerk = null;
        Integer rateJerk = jerkInfo.hasRateJerk() ? Integer.valueOf(jerkInfo.getRateJerk()) : null;

        MamSample sample = new MamSample(timeMs, counter, x, y, z, motionCount, length,
                peakJerk, brakeJerk, rateJerk);

        processSample(sample);
    }

    /**
     * Derives one motion event from the difference between this sample and the previous one.
     * Example: previous motion count 250, current 3 and a tracker delta of 1000 ms give
     * motionCountDelta 9 and cadence 9 × 60000 / 1000 = 540; a jerk X rise of 90 then gives x =
     * 10.
     */
    private void processSample(MamSample sample) {
        synchronized (state) {
            long timeMs = sample.getTimeMs();

            // First sample: there is nothing to take a difference against, so it is stored, the
            // tracker is created and seeded with its counter, and no event is emitted.
            if (state.lastSample == null) {
                state.lastSample = sample;
                state.jerkAverager = new WfTimestampTracker(64000, 1024, "MAM_Helper");
                state.jerkAverager.update(sample.getCounter(), timeMs);
                return;
            }

            // The tracker is updated before it is read, so the device time and the delta cover
            // this sample.
            state.jerkAverager.update(sample.getCounter(), timeMs);

            long ms = state.jerkAverager.getCurrentDeviceTimeMs();
            DateValue devTime = DateValue.of(ms);

            int motionCountDelta = diff8(sample.getMotionCount(), state.lastSample.getMotionCount());

            int deltaX = diff24(sample.getX(), state.lastSample.getX());
            int deltaY = diff24(sample.getY(), state.lastSample.getY());
            int deltaZ = diff24(sample.getZ(), state.lastSample.getZ());

            // Running total of motion counts across all intervals since the first sample.
            state.motionCount += motionCountDelta;

            // A non-positive delta falls back to zero cadence rather than dividing by zero or
            // producing a negative rate.
            double deltaDbl = state.jerkAverager.getDeltaMs();
            CadenceValue cadence = (deltaDbl > 0) ?
                    CadenceValue.of(motionCountDelta * 60000.0 / deltaDbl) : CadenceValue.ZERO;

            // -1 marks an interval with no counted motion and avoids dividing by a zero delta.
            double x = -1;
            double y = -1;
            double z = -1;
            if (motionCountDelta > 0) {
                x = (double) deltaX / (double) motionCountDelta;
                y = (double) deltaY / (double) motionCountDelta;
                z = (double) deltaZ / (double) motionCountDelta;
            }

            TimeUtils gct = null;
            // Both samples must carry gct for a difference to be taken; the long cast truncates
            // the per-step value to a whole number.
            if (motionCountDelta > 0 && sample.hasGct() && state.lastSample.hasGct()) {
                int deltaGct = diff16(sample.getGct(), state.lastSample.getGct());
                gct = TimeUtils.of((long) ((double) deltaGct / (double) motionCountDelta));
            }

            Distance vertOcs = null;
            // Same rule as gct, but the per-step value keeps its fraction.
            if (motionCountDelta > 0 && sample.hasVertOcs() && state.lastSample.hasVertOcs()) {
                int deltaVertOcs = diff16(sample.getVertOcs(), state.lastSample.getVertOcs());
                vertOcs = Distance.ofSensorUnits((double) deltaVertOcs / (double) motionCountDelta);
            }

            state.motionData = new RunMotionData(timeMs, devTime, state.motionCount, cadence, x, y, z, gct, vertOcs);

            // Both capabilities are registered for every emitted motion event, including before
            // any smoothness has been computed.
            registerCapability(MessageType.RunMotion);
            registerCapability(MessageType.RunSmoothness);

            // Motion is announced before smoothness is attempted, and processSmoothness reads the
            // state.motionData that was set just above.
            notifyMotion(state.motionData);

            processSmoothness();

            // clean up
            state.lastSample = sample;
        }
    }

    /**
     * Combines the latest motion data with the latest timed speed. A missing input, or timestamps
     * more than 10 seconds apart, ends the method without an event; a warning is logged in each of
     * these cases except a missing speed source.
     */
    private void processSmoothness() {
        synchronized (state) {
            if (state.motionData == null) {
                LogHelper.warn("MAM_Helper", "process_smoothness cannot calculate smoothness, no runMotionData");
                return;
            }

            if (state.speedSource  == null) {
                return;
            }
            TimedSpeedSource.TimedSpeed timedSpeed = state.speedSource.getTimedSpeed();
            if (timedSpeed == null) {
                LogHelper.warn("MAM_Helper", "process_smoothness cannot calculate smoothness, no speedData");
                return;
            }

            long timeMs1 = state.motionData.getTimeMs();
            long timeMs2 = timedSpeed.getTime();
            TimeUtils dt = TimeUtils.between(timeMs1, timeMs2);
            // 10 * 1000 ms: speed and motion recorded more than ten seconds apart are not
            // combined.
            if (dt.getMs() > 10 * 1000) {
                LogHelper.warn3("MAM_Helper", "process_smoothness cannot calculate smoothness, runMotionData & speedData are too far apart. run=" + timeMs1, "speedData=" + timeMs2, "delta=" + dt);
                return;
            }

            double motion = state.motionData.getAverageValue();
            double velocity = state.motionData.getMaxValue();
            double acceleration = state.motionData.getMinValue();

            double speed = timedSpeed.getSpeed().getValue();

            double smoothness = SmoothnessCalculator.calculateSmoothness(motion, velocity, acceleration, speed);
            // Only a positive result is kept and announced; zero or negative leaves the previous
            // smoothnessData in place.
            if (smoothness > 0) {
                int color = SmoothnessCalculator.colorForSpeed(smoothness);
                // Stamped with the motion time, not the speed time.
                state.smoothnessData = new RunSmoothnessData(timeMs1, smoothness, color, state.motionData);
                notifySmoothness(state.smoothnessData);
            }
        }
    }

    /**
     * Resets the speed source only when it exists and speedSourceReady is set.
     */
    private void flushSpeed() {
        synchronized (state) {

            if ((state.speedSource != null) && state.speedSourceReady) {
                ((CalibrationController) state.speedSource).reset();
            }
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Other packet types are ignored. Type 102 is cast straight to MamSample and skips the
        // activity-type check that type 103 goes through.
        switch (packet.getType()) {
            case 102:
                processSample((MamSample) packet);
                break;
            case 103:
                dispatchPacket((MamPacket) packet);
                break;
        }
    }

    @Override
    protected void clearListeners() {
        // Empties both sets and then resets the speed source through flushSpeed; the stored sample
        // and totals are kept, so the next sample is still compared against the last one.
        motionListeners.clear();
        smoothnessListeners.clear();

        flushSpeed();

    }

}
