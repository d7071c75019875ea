/*
 * Turns running packets of type 95 into step rate, speed, stride, distance and step count events.
 * processRunPacket handles each optional field of a packet separately while holding a lock on
 * RscmState. Step rate and speed feed Integrator trackers that yield last, average and accumulated
 * values, and distance and steps feed CodedValueAccumulator totals. The first packet carrying a
 * field creates its tracker and registers the matching capability, and later packets update it.
 * Each result is stored in the state as an immutable event and then handed to a notify method.
 */
package activity.download;

import app.capability.SensorMessages;
import app.capability.TimestampedEvent;
import app.collections.CodedValueAccumulator;
import app.log.LogHelper;
import app.rscm.RscmPacket;
import app.units.CadenceValue;
import app.units.Distance;
import app.units.LinearSpeed;
import app.time.TimeUtils;

import com.ralrevio.connector.packets.Packet;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Handles {@link RscmPacket} processing.
 */
public class RscmHelper extends CharacteristicHelper implements SensorMessages {

    /**
     * One listener set per event kind; each notify method returns early while its set is empty,
     * and clearListeners empties all five.
     */
    private final Set distanceListeners = new CopyOnWriteArraySet<>();

    private final Set speedListeners = new CopyOnWriteArraySet<>();

    private final Set rateListeners = new CopyOnWriteArraySet<>();

    private final Set stepsListeners = new CopyOnWriteArraySet<>();

    private final Set strideListeners = new CopyOnWriteArraySet<>();

    /**
     * Lock and holder for trackers and latest events; it is only touched inside processRunPacket's
     * synchronized block.
     */
    private final RscmState state = new RscmState();

    public RscmHelper(HelperHost host) {
        super(host);
    }

    /**
     * Trackers stay null until the first packet carrying their field, which is how
     * processRunPacket decides to create rather than update them; the latest-event fields are
     * overwritten on each matching packet.
     */
    private class RscmState {

        Integrator rateTracker; // Generated step rate packets come from RSCM packets.

        app.capability.RunStepRateData rate;

        /**
         * Rate tracker for speed, measured per second; its accumulated count is reported as
         * distance in speed events.
         */
        Integrator speedTracker;

        app.capability.RunSpeedData speed;

        /**
         * Totals for the packet's distance counter, created from the first value reported.
         */
        CodedValueAccumulator distanceAccumulator;

        app.capability.RunDistanceData distance;

        CodedValueAccumulator stepsAccumulator;

        app.capability.RunStepsData steps;

        /**
         * Stride has no tracker; each packet's value is passed through as is.
         */
        app.capability.RunStrideData stride;

    }

    /**
     * Immutable step rate event holding the tracker's last and average rates, its accumulated step
     * count as a double and its elapsed time.
     */
    private static class RunStepRateData extends TimestampedEvent implements app.capability.RunStepRateData {

        private final CadenceValue stepRate;

        private final CadenceValue stepRateAverage;

        private final double accumSteps;

        private final TimeUtils period;

        public RunStepRateData(long timeMs, CadenceValue stepRate, CadenceValue stepRateAgerage,
                               double accumSteps, TimeUtils period) {
            super(timeMs);
            this.stepRate = stepRate;
            this.stepRateAverage = stepRateAgerage;
            this.accumSteps = accumSteps;
            this.period = period;
        }

        @Override
        public String toString() {
            return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps=" + decimalFormat.format(accumSteps) + " accumPeriodMs=" + period + " " + getTimeMs() + "]";
        }
    }

    /**
     * Immutable speed event; accumDistance comes from the speed tracker's accumulated events, not
     * from the packet's distance field.
     */
    private static class RunSpeedData extends TimestampedEvent implements app.capability.RunSpeedData {

        private final LinearSpeed speed;

        private final LinearSpeed averageSpeed;

        private final Distance accumDistance;

        private final TimeUtils period;

        public RunSpeedData(long timeMs, LinearSpeed speed, LinearSpeed averageSpeed, Distance accumDistance, TimeUtils period) {
            super(timeMs);
            this.speed = speed;
            this.averageSpeed = averageSpeed;
            this.accumDistance = accumDistance;
            this.period = period;
        }

        @Override
        public String toString() {
            return "Data [speed=" + speed + " avg=" + averageSpeed + ", accumDist=" + accumDistance + ", accumPeriodMs=" + period.getMillis() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Accumulated distance from the distance counter, with the time the accumulator has covered.
     */
    private static class RunDistanceData extends TimestampedEvent implements app.capability.RunDistanceData {

        private final Distance distance;

        private final TimeUtils period;

        public RunDistanceData(long timeMs, Distance distance, TimeUtils period) {
            super(timeMs);
            this.distance = distance;
            this.period = period;
        }

        @Override
        public String toString() {
            return "RunDistanceData [accumDist=" + distance + " accumPeriodMs=" + period.getMillis() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Accumulated step count from the steps counter, with the time the accumulator has covered.
     */
    private static class RunStepsData extends TimestampedEvent implements app.capability.RunStepsData {

        private final long steps;

        private final TimeUtils period;

        public RunStepsData(long timeMs, long steps, TimeUtils period) {
            super(timeMs);
            this.steps = steps;
            this.period = period;
        }

        @Override
        public String toString() {
            return "RunStepsData [accumSteps=" + steps + " accumPeriodMs=" + period.getMillis() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Holds only the latest stride value with its packet time.
     */
    private static class RunStrideData extends TimestampedEvent implements app.capability.RunStrideData {

        private final Distance stride;

        public RunStrideData(long timeMs, Distance stride) {
            super(timeMs);
            this.stride = stride;
        }

        @Override
        public String toString() {
            return "RunStrideData [" + stride + " " + getTimeMs() + "]";
        }
    }

    /**
     * Logs each event at verbose level before the listener check, so events are logged even when
     * no listener is present.
     */
    private void notifyDistance(final app.capability.RunDistanceData data) {
        LogHelper.verbose2("RSCM_Helper", "notifyRunDistanceData", data);

        if (distanceListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = distanceListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Same logging and early return as notifyDistance, for speed events.
     */
    private void notifySpeed(final app.capability.RunSpeedData data) {
        LogHelper.verbose2("RSCM_Helper", "notifyRunSpeedData", data);

        if (speedListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = speedListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Same logging and early return as notifyDistance, for step rate events.
     */
    private void notifyStepRate(final app.capability.RunStepRateData data) {
        LogHelper.verbose2("RSCM_Helper", "notifyRunStepRateData", data);

        if (rateListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = rateListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Same logging and early return as notifyDistance, for step count events.
     */
    private void notifySteps(final app.capability.RunStepsData data) {
        LogHelper.verbose2("RSCM_Helper", "notifyRunStepsData", data);

        if (stepsListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = stepsListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Same logging and early return as notifyDistance, for stride events.
     */
    private void notifyStride(final app.capability.RunStrideData data) {
        LogHelper.verbose2("RSCM_Helper", "notifyRunStrideData", data);

        if (strideListeners.isEmpty()) {
            return;
        }

        log.post(new Runnable() {
            @Override
            public void run() {
                // nothing in this class adds listeners; dispatching to one is unsupported
                Iterator iterator = strideListeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Handles the five optional fields independently and in a fixed order (step rate, speed,
     * stride, distance, steps); a packet with none of them changes nothing. Every derived event is
     * stamped with the packet time.
     */
    private void processRunPacket(RscmPacket packet) {
        synchronized (state) {
            long timeMs = packet.getTimeMs();

            if (packet.hasStepRate()) {
                int stepRate = packet.getStepRate();
                // First step rate: the tracker is seeded with it and the capability registered
                // once; later packets add samples instead.
                if (state.rateTracker == null) {
                    state.rateTracker = new Integrator(Integrator.TimeUnit.PER_MINUTE, stepRate, timeMs);
                    registerCapability(MessageType.RunStepRate);
                } else {
                    state.rateTracker.addSample(stepRate, timeMs);
                }

                // Read after the update, so the event reflects this packet.
                CadenceValue stepRateValue = CadenceValue.of(state.rateTracker.getLastRate());
                CadenceValue stepRateAverage = CadenceValue.of(state.rateTracker.getAverageRate());
                // Step count accumulated by the tracker, kept fractional.
                double accumSteps = state.rateTracker.getAccumEvents();
                TimeUtils period = TimeUtils.of(state.rateTracker.getElapsedMs());

                state.rate = new RunStepRateData(timeMs, stepRateValue, stepRateAverage, accumSteps, period);
                notifyStepRate(state.rate);
            }

            if (packet.hasSpeed()) {
                double speed = packet.getSpeed();
                if (state.speedTracker == null) {
                    // Speed is integrated per second, while step rate above is integrated per
                    // minute.
                    state.speedTracker = new Integrator(Integrator.TimeUnit.PER_SECOND, speed, timeMs);
                    registerCapability(MessageType.RunSpeed);
                } else {
                    state.speedTracker.addSample(speed, timeMs);
                }

                LinearSpeed speedValue = LinearSpeed.of(state.speedTracker.getLastRate());
                LinearSpeed averageSpeed = LinearSpeed.of(state.speedTracker.getAverageRate());
                // The accumulated events of the per-second speed tracker are reported as a
                // Distance.
                Distance accumDistance = Distance.of(state.speedTracker.getAccumEvents());
                TimeUtils period = TimeUtils.of(state.speedTracker.getElapsedMs());

                state.speed = new RunSpeedData(timeMs, speedValue, averageSpeed, accumDistance, period);
                notifySpeed(state.speed);
            }

            // Stride registers its capability on every packet and does so after notifying, unlike
            // the other fields, which register once when their tracker is created.
            if (packet.hasStride()) {
                Distance stride = Distance.of(packet.getStride());
                state.stride = new RunStrideData(timeMs, stride);
                notifyStride(state.stride);
                registerCapability(MessageType.RunStride);
            }

            if (packet.hasDistance()) {
                long distance = packet.getDistance();
                if (state.distanceAccumulator == null) {
                    // The first raw counter value seeds the accumulator; later values go to
                    // update, which keeps the running total.
                    state.distanceAccumulator = new CodedValueAccumulator(distance, timeMs, 0xFFFFFFFFL);
                    registerCapability(MessageType.RunDistance);
                } else {
                    state.distanceAccumulator.update(distance, timeMs);
                }

                // The total is divided by 10.0 before being wrapped in Distance, e.g. an
                // accumulated 1234 becomes Distance.of(123.4).
                Distance accumDistance = Distance.of(state.distanceAccumulator.getAccumulated() / 10.0);
                TimeUtils period = TimeUtils.of(state.distanceAccumulator.elapsed());

                state.distance = new RunDistanceData(timeMs, accumDistance, period);
                notifyDistance(state.distance);
            }

            if (packet.hasSteps()) {
                long steps = packet.getSteps();
                if (state.stepsAccumulator == null) {
                    // Same accumulator setup as for distance, but the step total is reported
                    // without scaling.
                    state.stepsAccumulator = new CodedValueAccumulator(steps, timeMs, 0xFFFFFFFFL);
                    registerCapability(MessageType.RunSteps);
                } else {
                    state.stepsAccumulator.update(steps, timeMs);
                }

                long accumSteps = state.stepsAccumulator.getAccumulated();
                TimeUtils period = TimeUtils.of(state.stepsAccumulator.elapsed());

                state.steps = new RunStepsData(timeMs, accumSteps, period);
                notifySteps(state.steps);
            }
        }
    }

    @Override
    public void onPacket(Packet packet) {
        // Only type 95 is handled, by casting it to RscmPacket; other types are ignored.
        if (packet.isType(95)) {
            processRunPacket((RscmPacket) packet);
        }
    }

    @Override
    protected void clearListeners() {
        // Only the listener sets are cleared; trackers, accumulators and registered capabilities
        // remain, so totals carry on from earlier packets.
        distanceListeners.clear();
        speedListeners.clear();
        rateListeners.clear();
        stepsListeners.clear();
        strideListeners.clear();
    }

}
