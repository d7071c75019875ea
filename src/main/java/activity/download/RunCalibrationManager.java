/*
 * Runs a state machine that calibrates a running speed curve on the connected device against a
 * reference speed source. Most inputs (user start, stop and reset, disconnects, RSCM speed
 * packets, write confirmations and a polling timer) become a CalibrationEvent, and dispatchEvent
 * routes each one to the handler for the current READY, CALIBRATING or SENDING state. A run first
 * writes a default curve. It then collects residuals between the RSCM speed and the reference
 * speed, and once enough samples exist it writes an offset-adjusted curve and waits in SENDING for
 * the device's confirmation. The run succeeds after the second fitted curve is confirmed, and ends
 * early on cancel, disconnect, write failure or timeout. MAM packets feed a separate path that
 * estimates a calibrated speed from the current fitted curve.
 */
package activity.download;

import android.content.Context;

import app.capability.ActivityType;
import app.capability.CalibrationData;
import app.capability.PairResult;
import app.capability.SensorMessages;
import app.capability.TimedSpeedSource;
import app.collections.CodedValueAccumulator;
import app.collections.FeatureFlags;
import app.collections.PolynomialCurve;
import app.collections.RollingAverage;
import app.link.CalibrationController;
import app.log.TagLogger;
import app.log2.TaskPoller;
import com.ralrevio.connector.packets.Packet;
import app.calibration.CalibrationBroadcaster;
import app.time.DateValue;
import app.units.LinearSpeed;
import txcp.GetActivityCalibrationPacket;
import txcp.ResetActivityCalibrationPacket;
import txcp.SetActivityCalibrationPacket;
import txcp.SetActivityTypePacket;
import app.mam.MamJerkInfo;
import app.mam.MamPacket;
import app.sample.MamSample;
import app.rscm.RscmPacket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class RunCalibrationManager extends ControlPointHelper implements SensorMessages {

    /**
     * Inputs to the state machine. The same event can cause different actions, or be ignored,
     * depending on which state handler receives it.
     */
    private enum CalibrationEvent {
        user_start, user_stop,
        device_disconnected,
        rscm_speed, timer_tick,
        send_calib_success, send_calib_failed,
        user_reset
    }

    /**
     * READY means no run is active, CALIBRATING collects samples, and SENDING waits, with a
     * timeout, for the device to confirm the last curve write.
     */
    private enum CalibrationState {
        READY, CALIBRATING, SENDING
    }

    /**
     * State of one calibration run, created at user_start and dropped by finishCalibration.
     */
    private static class CalibrationRun {

        /**
         * True when the reference is a CalibrationController created by this manager, which
         * finishCalibration must then stop.
         */
        final boolean autoCalibrated;

        final TimedSpeedSource reference;

        PolynomialCurve curve; // last curve sent to the device

        int curveCount = 0; // how many set curves

        final Map<Integer, SpeedBucket> samples = new TreeMap<>(); // residual samples bucketed by rounded speed

        int sampleCount = 0; // how many samples so far

        /**
         * Both are set from the two arguments of the latest addSample call.
         */
        LinearSpeed lastSpeed;
        LinearSpeed prevSpeed;

        /**
         * Speed estimated from MAM packets through fittedCurve and passed to progress listeners.
         * It stays null until a fitted curve exists.
         */
        LinearSpeed calibratedSpeed;
        /**
         * Recomputed after every accepted sample from curve and the current buckets. It is null
         * while no bucket can give an average.
         */
        PolynomialCurve fittedCurve;

        public CalibrationRun(TimedSpeedSource reference, boolean autoCalibrated) {
            this.reference = reference;
            this.autoCalibrated = autoCalibrated;
        }

        /**
         * Buckets the sample by its first argument rounded to whole kph and stores the second
         * argument minus the first, in m/s. For example, a first speed of 10.4 kph goes in bucket
         * 10 and 10.5 kph goes in bucket 11.
         */
        public void addSample(LinearSpeed speed, LinearSpeed refSpeed) {
            int roundedSpeed = (int) Math.round(speed.getKph());
            SpeedBucket bucket = samples.get(roundedSpeed);
            if (bucket == null) {
                bucket = new SpeedBucket(roundedSpeed);
                samples.put(roundedSpeed, bucket);
            }

            bucket.addSample(refSpeed.getMps() - speed.getMps());
            sampleCount++;
            lastSpeed = speed;
            prevSpeed = refSpeed;
        }

        /**
         * Called only after a write of this curve succeeds. Clearing the samples means the next
         * curve is fitted only from residuals measured under this one, and curveCount drives both
         * progress and the two-curve finish rule.
         */
        public void applyCurve(PolynomialCurve curve) {
            sampleCount = 0;
            samples.clear(); // discard existing samples
            this.curve = curve; // update the current curve
            curveCount++;
        }

        /**
         * Example: curveCount 1 with 25 samples gives min(100, 2500/50) = 50 percent, and 1*50 +
         * 50*50/100 = 75. Once the second fitted curve is applied, it reads 100.
         */
        public int getProgress() {
            int samplesProgress = Math.min(100, (100 * sampleCount / CALIB_MIN_SAMPLE_COUNT));
            return (curveCount * CALIB_MIN_SAMPLE_COUNT) + (samplesProgress * CALIB_MIN_SAMPLE_COUNT / 100);
        }

    }

    /**
     * Holds all mutable state of the state machine and also serves as the lock object for state
     * changes.
     */
    private static class CalibrationContext {

        CalibrationState state = CalibrationState.READY;

        CalibrationRun run;

        /**
         * Outcome of the last finished run, cleared when a new run starts.
         */
        PairResult result;

        /**
         * Seeded by the first accepted MAM packet. finishCalibration does not reset them, so their
         * values carry over between runs.
         */
        CodedValueAccumulator primaryAccumulator;
        CodedValueAccumulator secondaryAccumulator;

    }

    /**
     * Residuals for one whole-kph speed, averaged over a rolling window of at most
     * CALIB_MAX_SAMPLE_COUNT values.
     */
    private static class SpeedBucket {

        final int roundedSpeed;
        final double speed;

        final RollingAverage window = new RollingAverage(CALIB_MAX_SAMPLE_COUNT);

        SpeedBucket(int roundedSpeed) {
            this.roundedSpeed = roundedSpeed;
            speed = LinearSpeed.kphToMps(roundedSpeed);
        }

        void addSample(double value) {
            window.add(value);
        }

        /**
         * Returns null when the window cannot give an average, and filterValid uses that null to
         * leave the bucket out of the curve fit.
         */
        Double averageResidual() {
            return window.average(20, 5, 5);
        }
    }

    /**
     * Both the RSCM path and the MAM path reject reference speeds outside MIN_SPEED to MAX_SPEED
     * kph.
     */
    private static final double MIN_SPEED = 7;    // the minimum reference speed to allow, kph
    private static final double MAX_SPEED = 20;   // the maximum reference speed to allow, kph

    /**
     * This value is also the divisor in getProgress, so one applied curve is worth
     * CALIB_MIN_SAMPLE_COUNT progress points.
     */
    private static final int CALIB_MIN_SAMPLE_COUNT = 50; // minimum samples to create a new curve
    private static final int CALIB_MAX_SAMPLE_COUNT = 50; // take at most this many samples

    /**
     * The age is taken with Math.abs, so a reading this far in the future is dropped just like one
     * this far in the past.
     */
    private static final long RSCM_MAX_AGE_MS = 3000; // ms

    /**
     * Only the SENDING state enforces this timeout. The timer restarts on each state change, so it
     * limits how long one curve confirmation may take.
     */
    private static final long DEFAULT_CALIBRATION_TIMEOUT_MS = 10000; // ms

    /**
     * Written to the device at user_start and used as the base curve for the first fitted offset.
     */
    private static final PolynomialCurve defaultCurve = new PolynomialCurve(310.3, -196.1, 33.3, 0);

    private final TagLogger logger = new TagLogger("RunCalib_Helper");

    private final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();

    private final CalibrationContext calibration = new CalibrationContext();

    /**
     * Dispatches timer_tick on each poll. setState stops the timer in READY and restarts it on
     * entering any other state, so getElapsedMillis counts from the latest state change.
     */
    private final TaskPoller timer = TaskPoller.create(1000, "RunCalib_Helper", new Runnable() {
        @Override
        public void run() {
            dispatchEvent(CalibrationEvent.timer_tick);
        }
    });

    private final Context context;

    public RunCalibrationManager(Context context, ControlPointHost host) {
        super(host, 57361);
        this.context = context;
    }

    /**
     * Averages the per-bucket mean residuals, giving each bucket equal weight whatever its sample
     * count, and subtracts the result from the C coefficient while keeping A and B and setting the
     * last term to 0. Example: bucket means of 0.2 and -0.1 average to 0.05, so C of 33.3 becomes
     * 33.25. Returns null if no bucket is valid.
     */
    private static PolynomialCurve computeCurveOffset(PolynomialCurve curve, Collection<SpeedBucket> vals) {
        List<SpeedBucket> buckets = filterValid(vals);
        if (!buckets.isEmpty()) {
            double avgResidual = 0;
            for (SpeedBucket bucket : buckets) {
                avgResidual += bucket.averageResidual();
            }
            avgResidual = avgResidual / buckets.size();
            return new PolynomialCurve(curve.getA(), curve.getB(), curve.getC() - avgResidual, 0);
        }
        return null;
    }

    private void logUnexpectedEvent(CalibrationEvent event) {
        logger.error("Unexpected event", event, "in state", getState());
    }

    private CalibrationState getState() {
        synchronized (calibration) {
            return calibration.state;
        }
    }

    private static List<SpeedBucket> filterValid(Collection<SpeedBucket> vals) {
        List<SpeedBucket> valid = new ArrayList<>();
        for (SpeedBucket val : vals) {
            if (val.averageResidual() != null) {
                valid.add(val);
            }
        }
        return (valid);
    }

    /**
     * Notifies listeners and broadcasts the result before taking the lock. Under the lock it stops
     * an auto-created reference, drops the run and returns to READY, which stops the timer.
     */
    private void finishCalibration(PairResult result) {
        logger.debug("goto_READY", result.name());

        notifyCalibrationStopped(result);

        if (context != null) {
            CalibrationBroadcaster.reportResult(context, result);
        }

        synchronized (calibration) {
            calibration.result = result;
            CalibrationRun run = calibration.run;
            // The cast holds because autoCalibrated is true only for runs built around a newly
            // created CalibrationController.
            if (run != null && run.autoCalibrated) {
                ((CalibrationController) run.reference).stop();
            }
            calibration.run = null;
            setState(CalibrationState.READY);
        }
    }

    /**
     * Reads the state under the lock but calls the handler after releasing it, so a handler may
     * run for a state that has since changed.
     */
    private PairResult dispatchEvent(CalibrationEvent event, Object... args) {
        CalibrationState state = getState();
        switch (state) {
            case CALIBRATING:
                return handleCalibratingEvent(event, args);
            case READY:
                return handleReadyEvent(event, args);
            case SENDING:
                return handleSendingEvent(event, args);
        }
        throw new AssertionError("Unexpected enum constant " + state);
    }

    /**
     * Handles events while samples are collected. This handler does not lock calibration itself.
     */
    private PairResult handleCalibratingEvent(CalibrationEvent event, Object[] args) {
        switch (event) {
            case user_start:
                return PairResult.BUSY;
            case user_stop:
                finishCalibration(PairResult.USER_CANCELLED);
                return null;
            case user_reset:
                logUnexpectedEvent(event);
                return PairResult.BUSY;
            case device_disconnected:
                finishCalibration(PairResult.CONNECTION_ERROR);
                return null;
            case send_calib_success:
                logUnexpectedEvent(event);
                return null;
            case send_calib_failed:
                logUnexpectedEvent(event);
                return null;
            case timer_tick:
                long elapsed = timer.getElapsedMillis();
                // Logs only when elapsed lands exactly on a multiple of 5000.
                if ((elapsed % 5000) == 0) {
                    logger.info("Still", getState());
                }
                return null;
            case rscm_speed: {

                // run is non-null here: CALIBRATING is entered only from SENDING, and
                // finishCalibration clears run together with returning to READY.
                CalibrationRun run = calibration.run;

                TimedSpeedSource.TimedSpeed refSpeedData = run.reference.getTimedSpeed();

                if (refSpeedData == null) {
                    logger.warn("rscm_speed refSpeedData is null");
                    return null;
                }

                long refSpeedDataAged = Math.abs(DateValue.nowMs() - refSpeedData.getTime());
                if (refSpeedDataAged > RSCM_MAX_AGE_MS) {
                    logger.error("rscm_speed refSpeedData is stale ", refSpeedDataAged, "ms");
                    return null;
                }

                LinearSpeed refSpeed = refSpeedData.getSpeed();
                double refSpeedKph = refSpeed.getKph();

                if (refSpeedKph < MIN_SPEED) {
                    logger.error("rscm_speed refSpeedKph too slow", refSpeedKph);
                    return null;
                }

                if (refSpeedKph > MAX_SPEED) {
                    logger.error("rscm_speed refSpeedKph too fast", refSpeedKph);
                    return null;
                }

                // args[0] is the positive LinearSpeed that onPacket built from an RSCM packet.
                LinearSpeed speed = (LinearSpeed) args[0];

                // The reference speed is passed first, so samples are bucketed by reference kph
                // and each residual is the RSCM speed minus the reference speed, in m/s.
                run.addSample(refSpeed, speed);
                notifyCalibrationProgress(
                        run.getProgress(),// Update progress,
                        refSpeed, speed, run.calibratedSpeed);

                // Refitted after every sample so that processMamPacket always uses the latest
                // offset, even before that curve is sent.
                run.fittedCurve = computeCurveOffset(run.curve, run.samples.values());

                // Example: the 50th accepted sample since the last applyCurve triggers the write.
                // If no bucket has an average yet, sampling continues and the next sample tries
                // again.
                if (run.sampleCount >= CALIB_MIN_SAMPLE_COUNT) {
                    if (run.fittedCurve != null) {
                        if (sendCalibration(run.fittedCurve)) {
                            logger.info("rscm_speed sendCalibration OK", run.fittedCurve);
                            // applyCurve runs only after the write succeeds, clearing the samples
                            // and raising curveCount.
                            run.applyCurve(run.fittedCurve);
                            CalibrationBroadcaster.reportOffset(context, run.fittedCurve.getC());
                            notifyAutoCalibrationSent(RunCalibrationData.fromReading(run.fittedCurve));
                            // Waits for the 131 packet, which onPacket turns into
                            // send_calib_success or send_calib_failed.
                            setState(CalibrationState.SENDING);
                        } else {
                            logger.error("rscm_speed sendCalibration FAILED");
                            finishCalibration(PairResult.CONNECTION_ERROR);
                        }
                    } else {
                        logger.error("rscm_speed insufficient data to create curve");
                    }
                }

                return null;
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    /**
     * Holds the lock for all READY handling, so starting a run cannot interleave with
     * processMamPacket.
     */
    private PairResult handleReadyEvent(CalibrationEvent event, Object[] args) {
        synchronized (calibration) {
            switch (event) {
                case user_start: {
                    PolynomialCurve curve = defaultCurve;

                    // Order matters: both the default curve write and the activity type write must
                    // succeed before a run is created. Either failure returns CONNECTION_ERROR and
                    // leaves the state at READY.
                    if (sendCalibration(curve)) {
                        if (sendSetActivityRunning()) {
                            logger.info("user_start sendCalibration(DEFAULT_CURVE) OK");

                            // args[0] is the caller's reference speed source. When it is null, the
                            // manager starts its own CalibrationController as the reference.
                            TimedSpeedSource speedSource = (TimedSpeedSource) args[0];

                            if (speedSource == null) {
                                CalibrationController cs = new CalibrationController();
                                cs.start(context);
                                calibration.run = new CalibrationRun(cs, true);
                            } else {
                                calibration.run = new CalibrationRun(speedSource, false);
                            }

                            notifyCalibrationStarted();

                            calibration.result = null;
                            calibration.run.curve = curve;

                            // SENDING waits for confirmation of the default curve. curveCount is
                            // still 0, so that confirmation moves to CALIBRATING instead of
                            // finishing.
                            setState(CalibrationState.SENDING);
                            return PairResult.SUCCESS;
                        } else {
                            logger.error("user_start sendSetActivityTypeRunning() FAILED");
                            return PairResult.CONNECTION_ERROR;
                        }
                    } else {
                        logger.error("user_start sendCalibration(DEFAULT_CURVE) FAILED");
                        return PairResult.CONNECTION_ERROR;
                    }
                }
                case user_stop:
                    logIgnoredEvent(event);
                    return null;
                case user_reset:
                    // Returns as soon as the write succeeds. The device's answer arrives later as
                    // a 129 packet, which onPacket handles.
                    if (executeWriteCommand(ResetActivityCalibrationPacket.encodeRequest(ActivityType.RUNNING), 129).isSuccess()) {
                        logger.info("user_reset executeWriteCommand OK");
                        return PairResult.SUCCESS;
                    } else {
                        logger.error("user_reset executeWriteCommand FAILED");
                        return PairResult.CONNECTION_ERROR;
                    }
                case device_disconnected:
                    logIgnoredEvent(event);
                    return null;
                case send_calib_success:
                    logIgnoredEvent(event);
                    return null;
                case send_calib_failed:
                    logUnexpectedEvent(event);
                    return null;
                case timer_tick:
                    logUnexpectedEvent(event);
                    return null;
                // Speed samples that arrive outside a run are dropped silently.
                case rscm_speed:
                    return null;
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    private PairResult handleSendingEvent(CalibrationEvent event, Object[] args) {
        synchronized (calibration) {
            switch (event) {
                case user_start:
                    return PairResult.BUSY;
                case user_stop:
                    finishCalibration(PairResult.USER_CANCELLED);
                    return null;
                case user_reset:
                    logUnexpectedEvent(event);
                    return PairResult.BUSY;
                case device_disconnected:
                    finishCalibration(PairResult.CONNECTION_ERROR);
                    return null;
                // Example: the default curve leaves curveCount at 0 and the first fitted curve
                // raises it to 1, and both confirmations return to CALIBRATING. Confirmation of
                // the second fitted curve, with curveCount 2, finishes with SUCCESS.
                case send_calib_success:
                    // dispatchEvent chose this handler before the lock was taken, so the state is
                    // checked again here and a confirmation that arrives after a state change is
                    // ignored.
                    if (calibration.state != CalibrationState.SENDING) {
                        logIgnoredEvent(event);
                    } else if (calibration.run.curveCount >= 2) {
                        finishCalibration(PairResult.SUCCESS);
                    } else {
                        setState(CalibrationState.CALIBRATING);
                    }
                    return null;
                case send_calib_failed:
                    finishCalibration(PairResult.DEVICE_ERROR);
                    return null;
                case timer_tick:
                    long elapsed = timer.getElapsedMillis();
                    if ((elapsed % 5000) == 0) {
                        logger.info("Still", getState());
                    }
                    // elapsed counts from the moment SENDING was entered, because setState
                    // restarted the timer then.
                    if ((elapsed > DEFAULT_CALIBRATION_TIMEOUT_MS)) {
                        finishCalibration(PairResult.TIMEOUT);
                    }
                    return null;
                case rscm_speed:
                    logIgnoredEvent(event);
                    return null;
            }
        }
        throw new AssertionError("Unexpected enum constant " + event);
    }

    private void logIgnoredEvent(CalibrationEvent event) {
        logger.debug("Ignoring event", event, "in state", getState());
    }

    private void notifyAutoCalibrationSent(final CalibrationData data) {
        logger.verbose("notifyAutoCalibrationSent", data);

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyCalibrationProgress(final int percent, final LinearSpeed gpsSpeed, final LinearSpeed icSpeed, final LinearSpeed wfSpeed) {
        logger.verbose("notifyCalibrationProgress", percent, gpsSpeed, icSpeed, wfSpeed);

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyCalibrationStarted() {
        logger.verbose("notifyCalibrationStarted");

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyCalibrationStopped(final PairResult result) {
        logger.verbose("notifyCalibrationStopped", result);

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyGetCalibration(final boolean success, final RunCalibrationData data) {
        logger.verbose("notifyGetCalibration", success, data);

        if (data == null) {
            return;
        }

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyResetCalibration(final boolean success) {
        logger.verbose("notifyResetCalibration", success);

        if (listeners.isEmpty()) {
            return;
        }

        MainHandler.post(new Runnable() {

            @Override
            public void run() {
                Iterator iterator = listeners.iterator();
                if (iterator.hasNext()) {
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    /**
     * Runs under the lock and only during a run. It reads the primary and secondary counts,
     * applies the same reference speed checks as rscm_speed, and turns the count deltas into
     * calibratedSpeed.
     */
    private void processMamPacket(Packet packet) {
        synchronized (calibration) {
            final int primary, secondary;
            final long timeMs;

            CalibrationRun run = calibration.run;

            if (run == null) {
                return;
            }

            // Type 102 carries the counts directly. The other type routed here by onPacket, 103,
            // is used only when it is in running mode.
            if (packet.getType() == 102) {
                MamSample mamSample = (MamSample) packet;

                timeMs = mamSample.getTimeMs();
                primary = mamSample.getPrimaryCount();
                secondary = mamSample.getSecondaryCount();
            } else {
                MamPacket mamPacket = (MamPacket) packet;

                if (mamPacket.getActivityType() != ActivityType.RUNNING) {
                    logger.info("process_MAM_Packet MAM not in running mode", mamPacket.getActivityType());
                    return;
                }
                MamJerkInfo mamJerkInfo = mamPacket.getJerkInfo();

                timeMs = mamPacket.getTimeMs();
                primary = mamJerkInfo.getPrimaryCount();
                secondary = mamPacket.getSecondaryCount();
            }

            TimedSpeedSource.TimedSpeed refSpeedData = run.reference.getTimedSpeed();
            if (refSpeedData == null) {
                logger.warn("process_MAM_Packet refSpeedData is null");
                return;
            }

            // Unlike rscm_speed, the range checks come before the staleness check. A packet that
            // fails any check leaves the accumulators untouched.
            double refSpeedKph = refSpeedData.getSpeed().getKph();
            if (refSpeedKph < MIN_SPEED) {
                logger.error("process_MAM_Packet refSpeedKph too slow", refSpeedKph);
                return;
            }

            if (refSpeedKph > MAX_SPEED) {
                logger.error("process_MAM_Packet refSpeedKph too fast", refSpeedKph);
                return;
            }

            long refSpeedDataAged = Math.abs(DateValue.nowMs() - refSpeedData.getTime());
            if (refSpeedDataAged > RSCM_MAX_AGE_MS) {
                logger.error("process_MAM_Packet refSpeedData is stale ", refSpeedDataAged, "ms");
                return;
            }

            CodedValueAccumulator cva = calibration.primaryAccumulator;

            // The first accepted packet only seeds both accumulators, so no speed is computed
            // until a second packet arrives.
            if (cva == null) {
                calibration.primaryAccumulator = new CodedValueAccumulator(primary, timeMs, 0xFFFFL);
                calibration.secondaryAccumulator = new CodedValueAccumulator(secondary, timeMs, 0xFFL);
            } else {
                cva.update(primary, timeMs);
                calibration.secondaryAccumulator.update(secondary, timeMs);

                double primaryRate = calibration.primaryAccumulator.getLastDelta();
                double secondaryRate = calibration.secondaryAccumulator.getLastDelta();

                // A zero secondary delta would mean dividing by zero, so the update is skipped and
                // the previous calibratedSpeed is kept.
                if (secondaryRate > 0) {
                    if (run.fittedCurve != null) {
                        // The curve's input is the ratio of primary to secondary deltas divided by
                        // 1000. For example, deltas of 600 and 2 give 0.3.
                        double speedMpms = run.fittedCurve.evaluate((primaryRate / secondaryRate) / 1000);
                        run.calibratedSpeed = LinearSpeed.fromMps(speedMpms);
                    }
                }
            }
        }
    }

    /**
     * Sends the curve as calibration slot 0 for running and returns executeWriteCommand's success
     * flag. The device's verdict arrives later as a 131 packet.
     */
    private boolean sendCalibration(PolynomialCurve curve) {
        logger.info("sendCalibration", curve);

        RunCalibrationData calibrationData = RunCalibrationData.fromReading(curve);

        return executeWriteCommand(SetActivityCalibrationPacket
                .encodeRequest(ActivityType.RUNNING, 0, calibrationData.getData(0)), 131).isSuccess();
    }

    private boolean sendSetActivityRunning() {
        logger.info("sendSetActivityTypeRunning");

        return executeWriteCommand(SetActivityTypePacket
                .encodeRequest(ActivityType.RUNNING), 132).isSuccess();
    }

    /**
     * Changes the state only when the new one differs, and returns the previous state. The timer
     * stops on READY and restarts on every other change, which resets the elapsed time for both
     * the SENDING timeout and the periodic log.
     */
    private CalibrationState setState(CalibrationState state) {
        synchronized (calibration) {
            CalibrationState prevState = calibration.state;
            if (prevState != state) {
                calibration.state = state;
                logger.info("setState", prevState, ">>", state);
                logger.withPrefix(state.toString());
                if (state == CalibrationState.READY) {
                    timer.stopPolling();
                } else {
                    timer.restart();
                }
            }
            return prevState;
        }
    }

    @Override//ControlPointHelper
    protected void onConnected() {
        super.onConnected();
        // The capability is registered only when SDK feature flag 3 is enabled.
        if (FeatureFlags.isSdkFeatureEnabled(3)) {
            registerCapability(MessageType.RunCalibration);
        }
    }

    @Override//ControlPointHelper
    protected void onNotConnected() {
        super.onNotConnected();
        // Ends an active run with CONNECTION_ERROR, while READY ignores the event.
        dispatchEvent(CalibrationEvent.device_disconnected);
    }

    /**
     * Routes device packets by type, and any type not listed here is ignored.
     */
    @Override
    public void onPacket(Packet packet) {
        switch (packet.getType()) {
            case 103:
            case 102: {
                processMamPacket(packet);
                break;
            }

            case 95: {
                RscmPacket rscmPacket = (RscmPacket) packet;
                // Zero and negative speeds are dropped. The rscm_speed handler expects a LinearSpeed in
                // args[0].
                if (rscmPacket.hasSpeed()) {
                    double magic = rscmPacket.getSpeed();
                    if (magic > 0) {
                        LinearSpeed speed = LinearSpeed.fromMps(magic);
                        dispatchEvent(CalibrationEvent.rscm_speed, speed);
                    }
                }
                else {
                    logger.warn("processPacket rscmPacket has no speed");
                }
                break;
            }

            case 131: {
                SetActivityCalibrationPacket activityCalibrationPacket = (SetActivityCalibrationPacket) packet;
                if (activityCalibrationPacket.isSuccess()) {
                    dispatchEvent(CalibrationEvent.send_calib_success);
                } else {
                    dispatchEvent(CalibrationEvent.send_calib_failed);
                }
                break;
            }

            // Calibration read responses are forwarded only for running, and notifyGetCalibration
            // drops null data.
            case 123: {
                GetActivityCalibrationPacket activityCalibrationPacket = (GetActivityCalibrationPacket) packet;
                if (activityCalibrationPacket.getActivityType() == ActivityType.RUNNING) {
                    RunCalibrationData calibrationData =
                            RunCalibrationData.fromData(activityCalibrationPacket.getData());
                    notifyGetCalibration(
                            activityCalibrationPacket.isSuccess(),
                            calibrationData);
                }
                break;
            }

            // Reset responses for running are forwarded with their success flag.
            case 129: {
                ResetActivityCalibrationPacket activityCalibrationPacket = (ResetActivityCalibrationPacket) packet;
                if (activityCalibrationPacket.getActivityType() == ActivityType.RUNNING) {
                    notifyResetCalibration(activityCalibrationPacket.isSuccess());
                }
                break;
            }
        }
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

}
