/*
 * Loads one run's per-sample sensor readings into an array of RunSummary objects, turns them into
 * derived series, and computes run-wide averages, ranges and peak powers. The readings are wheel
 * rpm, accumulated wheel revolutions, crank rpm, power and power balance, and they come from a
 * SensorDataStore when RunDataMaintenance reports a compact version, otherwise from sensorData
 * rows. Each load runs in a fixed order. First a loader fills the raw fields and normalizeFlags
 * rewrites sentinel values. Then initRateMeters opens series and meters, and computeDerived fills
 * time offsets, distance, speed, ratio, smoothed power and a power integral. Last, releaseSources
 * back-fills speed, drops the series and recomputes the aggregates through setStopOffset and
 * resetAccumulators. Static has*Data checks memoize their answers in RunCache.Run entries, and
 * getCached reads instances from a static ItemFactory that exists only between init and release.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class RunSensorData
extends RunData {
    /**
     * Static store read by getCached, notifyUpdated and trimCache; it is null until init and after
     * release, and every static accessor here checks for that before use.
     */
    private static ItemFactory cache;
    /**
     * Backing array whose length can exceed capacity after refresh grows it with spare entries;
     * every slot holds a RunSummary object allocated ahead of use.
     */
    private RunSummary[] samples;
    /**
     * Number of samples exposed to callers; resetAccumulators sets it to the samples inside
     * stopOffset, so it never exceeds capacity.
     */
    private int count;
    /**
     * Number of loaded samples; normalizeFlags, computeDerived, releaseSources and
     * resetAccumulators all loop up to this bound, not up to count or the array length.
     */
    private int capacity;
    /**
     * Sum of positive increases in accumWheelRevs between consecutive samples inside the stop
     * offset; decreases and pairs missing an accumulated count add nothing.
     */
    private long accumWheelRevsDiff;
    /**
     * Set from hasAveragePowerData; when true, computeDerived derives distance and speed from
     * wheel data rather than from a lap or track series.
     */
    private boolean compact;
    /**
     * Copied from the run's distance total and passed to EnergyCalculator in computeCalories.
     */
    private double startRatio;
    /**
     * Copied from the run's duration total and used as the conversion factor for revsToDistance
     * and rpmToSpeed, so wheel distance and wheel speed scale with it.
     */
    private double endRatio;
    /**
     * Series opened by initRateMeters and dropped by releaseSources; each pass sets exactly one of
     * sourceHr, sourceCadence or sourceGen, chosen by compact and hasStepDistance.
     */
    private TrackPoints sourceGen;
    private TrackPoints sourceHr;
    private RunLapData sourceCadence;
    /**
     * sourcePower answers hasStoppedBetween and sourceSpeed maps timeSeconds to adjustedOffset
     * inside computeDerived; both are null again once releaseSources runs.
     */
    private AltitudeSeries sourcePower;
    private StopSeries sourceSpeed;
    /**
     * Rolling meters carried through computeDerived; initRateMeters rebuilds them and replays
     * earlier samples so a partial reload continues the same averages.
     */
    private MovingAverage wheelRpmMeter;
    private MovingAverage powerMeter;
    /**
     * Upper bound on adjustedOffset for the aggregates and count; any negative value disables
     * truncation.
     */
    private double stopOffset;
    /**
     * A Summed flag means a time-weighted sum received at least one positive step, and a RangeSet
     * flag means min and max were seeded; the matching averages and ranges only carry new values
     * when the flag is set.
     */
    private boolean wheelRpmSummed;
    private boolean wheelRpmRangeSet;
    private boolean crankRpmSummed;
    private boolean crankRpmRangeSet;
    private boolean powerSummed;
    private boolean powerBalanceSummed;
    private boolean powerRangeSet;
    private boolean powerBalanceRangeSet;
    private boolean adjustedPowerSummed;
    private boolean speedRangeSet;
    private boolean ratioRangeSet;
    /**
     * Run-wide aggregates written by resetAccumulators; each avg field keeps its earlier value
     * when its Summed flag stays false on a pass.
     */
    private int minWheelRpm;
    private int avgWheelRpm;
    private int maxWheelRpm;
    private int minCrankRpm;
    private int avgCrankRpm;
    private int maxCrankRpm;
    private int minPower;
    private int avgPowerAll;
    private int maxPower;
    private int minPowerBalance;
    private int avgPowerBalance;
    private int maxPowerBalance;
    /**
     * Average and peaks of the fourth-root power measure; the peaks restart at -1 on each pass and
     * stay -1 until their window yields a valid value.
     */
    private int avgAdjustedPowerExp;
    private int maxAdjustedPower20Sec;
    private int maxAdjustedPower1Min;
    private int maxAdjustedPower5Min;
    private int maxAdjustedPower10Min;
    private int maxAdjustedPower20Min;
    private int maxAdjustedPower1Hr;
    /**
     * Averages the raw power meters hold at the last scanned sample, for windows from 3 to 3600
     * adjustedOffset units, or -1 when a meter returns no average.
     */
    private int avgPower3Sec;
    private int avgPower20Sec;
    private int avgPower1Min;
    private int avgPower5Min;
    private int avgPower10Min;
    private int avgPower20Min;
    private int avgPower1Hr;
    /**
     * Ranges of sampleSpeed and ratio, each kept together with the range of its square.
     */
    private double minSpeed;
    private double maxSpeed;
    private double minSpeedSq;
    private double maxSpeedSq;
    private double minRatio;
    private double maxRatio;
    private double minRatioSq;
    private double maxRatioSq;
    /**
     * Written by computeCalories; they hold earlier values until that method runs.
     */
    private double minCalorieRate;
    private double totalCalories;
    private double minCadenceRate;
    private double maxCalorieRate;

    private RunSensorData(int n) {
        super(n);
        // Both branches allocate one RunSummary per stored sample and then run the same sequence
        // of steps; only the loader call differs.
        if (RunDataMaintenance.hasCompactVersion(n)) {
            SensorDataStore store = new SensorDataStore(n);
            store.loadSamples();
            // The sample count is read after loadSamples, and a count of zero leaves the object
            // empty so loadRun returns null.
            int sampleCount = store.count;
            if (sampleCount > 0) {
                this.count = sampleCount;
                this.capacity = sampleCount;
                // If allocation throws, count, capacity and samples are cleared, and the null
                // check below skips all further processing.
                try {
                    this.samples = new RunSummary[sampleCount];
                    for (int i = 0; i < sampleCount; ++i) {
                        this.samples[i] = new RunSummary();
                    }
                }
                catch (Exception exception) {
                    this.count = 0;
                    this.capacity = 0;
                    this.samples = null;
                }
                if (this.samples != null) {
                    // The stop offset is read here, but applying it has to wait until aggregates
                    // exist.
                    double d = ActivityStore.getStopOffset(n);
                    ActivityStore.RunTotals runTotals = ActivityStore.getRunTotals(n);
                    this.startRatio = runTotals.getDistanceValue();
                    this.endRatio = runTotals.getDurationValue();
                    // compact is decided before initRateMeters because it selects which series get
                    // opened and which branch computeDerived takes.
                    this.compact = RunSensorData.hasAveragePowerData(n);
                    // Passing 0 opens the series and fresh meters with nothing to replay.
                    this.initRateMeters(0);
                    this.loadCompact(store);
                    this.computeDerived(0);
                    this.releaseSources();
                    // The stored stop offset is applied only after releaseSources, which resets it
                    // to -1. It truncates count and the aggregates to samples whose adjustedOffset is within
                    // the offset.
                    if (AppUtils.isUsableValue(d)) {
                        this.setStopOffset(d);
                    }
                }
            }
        } else {
            // countSensorRows returns 0 for lightweight runs, so such runs end up with an empty
            // object.
            int rowCount = this.countSensorRows(n);
            if (rowCount > 0) {
                this.count = rowCount;
                this.capacity = rowCount;
                try {
                    this.samples = new RunSummary[rowCount];
                    for (int i = 0; i < rowCount; ++i) {
                        this.samples[i] = new RunSummary();
                    }
                }
                catch (Exception exception) {
                    this.count = 0;
                    this.capacity = 0;
                    this.samples = null;
                }
                if (this.samples != null) {
                    double d = ActivityStore.getStopOffset(n);
                    ActivityStore.RunTotals runTotals = ActivityStore.getRunTotals(n);
                    this.startRatio = runTotals.getDistanceValue();
                    this.endRatio = runTotals.getDurationValue();
                    this.compact = RunSensorData.hasAveragePowerData(n);
                    this.initRateMeters(0);
                    // Loads rows from sequenceID 0 into index 0 onward, then normalizes their
                    // sentinels.
                    this.loadRunRows(0);
                    this.computeDerived(0);
                    this.releaseSources();
                    if (AppUtils.isUsableValue(d)) {
                        this.setStopOffset(d);
                    }
                }
            }
        }
    }

    /**
     * Answers whether the run has crank rpm data, using the Run cache slot as a tri-state value:
     * -1 unknown, 1 yes, 0 no. When the value is unknown, it trusts the run row's flag, falls back
     * to counting sensorData rows with positive crankRPM, and stores the answer only if RunCache
     * returned a Run. It returns false with no query when there is no run record or sensors are
     * disabled.
     */
    static boolean hasCrankRpmData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        int result = bl && AppUtils.sensorsEnabled ? 1 : 0;
        if (result != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int cached = run != null ? run.getCachedCrankRpmData() : -1;
            if (cached == -1) {
                // The run row's flag is checked first; the row count below runs only when that
                // flag is false.
                SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT cHaveCrankRPMData FROM run WHERE runID=?");
                sQLStatement.bindInt(n);
                sQLStatement.step();
                result = sQLStatement.columnBoolean() ? 1 : 0;
                sQLStatement.deactivate();
                if (result == 0) {
                    sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE crankRPM > 0 AND runID=?");
                    sQLStatement.bindInt(n);
                    sQLStatement.step();
                    result = sQLStatement.columnInt() > 0 ? 1 : 0;
                    sQLStatement.deactivate();
                }
                if (run != null) {
                    run.setCachedCrankRpmData(result);
                }
            } else {
                result = cached == 1 ? 1 : 0;
            }
        }
        return result != 0;
    }

    /**
     * Same lookup pattern as hasCrankRpmData, applied to the power column and the power cache
     * slot, but it does not depend on sensorsEnabled.
     */
    static boolean hasPowerData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        int result = bl ? 1 : 0;
        if (result != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int cached = run != null ? run.getCachedPowerData() : -1;
            if (cached == -1) {
                SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT cHavePowerData FROM run WHERE runID=?");
                sQLStatement.bindInt(n);
                sQLStatement.step();
                result = sQLStatement.columnBoolean() ? 1 : 0;
                sQLStatement.deactivate();
                if (result == 0) {
                    sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE power > 0 AND runID=?");
                    sQLStatement.bindInt(n);
                    sQLStatement.step();
                    result = sQLStatement.columnInt() > 0 ? 1 : 0;
                    sQLStatement.deactivate();
                }
                if (run != null) {
                    run.setCachedPowerData(result);
                }
            } else {
                result = cached == 1 ? 1 : 0;
            }
        }
        return result != 0;
    }

    /**
     * Same lookup pattern as hasCrankRpmData, applied to wheel rpm; hasAveragePowerData and
     * hasCalorieData both depend on it.
     */
    static boolean hasWheelRpmData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        int result = bl && AppUtils.sensorsEnabled ? 1 : 0;
        if (result != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int cached = run != null ? run.getCachedWheelRpmData() : -1;
            if (cached == -1) {
                SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT cHaveWheelRPMData FROM run WHERE runID=?");
                sQLStatement.bindInt(n);
                sQLStatement.step();
                result = sQLStatement.columnBoolean() ? 1 : 0;
                sQLStatement.deactivate();
                if (result == 0) {
                    sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE wheelRPM > 0 AND runID=?");
                    sQLStatement.bindInt(n);
                    sQLStatement.step();
                    result = sQLStatement.columnInt() > 0 ? 1 : 0;
                    sQLStatement.deactivate();
                }
                if (run != null) {
                    run.setCachedWheelRpmData(result);
                }
            } else {
                result = cached == 1 ? 1 : 0;
            }
        }
        return result != 0;
    }

    /**
     * Rewrites sentinel values in place over the first capacity samples in three passes: it
     * detects which kinds of data exist, replaces bad readings with 0 or -1, and bridges single
     * crank gaps.
     */
    private void normalizeFlags(int n) {
        int n2 = this.capacity;
        boolean hasCrank = false;
        boolean hasPower = false;
        // This first pass only learns whether any sample has a usable crank or power value, which
        // decides between 0 and -1 as the replacement below.
        for (int i = 0; i < n2; ++i) {
            RunSummary runSummary = this.samples[i];
            if (AppUtils.isSensorValue(runSummary.crankRpm)) {
                hasCrank = true;
            }
            if (!AppUtils.isValidSample(runSummary.powerWatts)) continue;
            hasPower = true;
        }
        // A missing crank reading, or one above maxCrankRPM, becomes 0 when the run has some crank
        // data and -1 otherwise. Power becomes 0 or -1 the same way when it is invalid, or when
        // isSensorValue accepts the crank value just written and that value is exactly 0.
        for (int i = this.capacity - 1; i >= 0; --i) {
            RunSummary runSummary = this.samples[i];
            if (!AppUtils.isSensorValue(runSummary.crankRpm) || runSummary.crankRpm > AppUtils.maxCrankRPM) {
                runSummary.crankRpm = (short)(hasCrank ? 0 : -1);
            }
            if (AppUtils.isValidSample(runSummary.powerWatts) && (!AppUtils.isSensorValue(runSummary.crankRpm) || runSummary.crankRpm != 0)) continue;
            runSummary.powerWatts = (short)(hasPower ? 0 : -1);
        }
        // Bridge a single missing crank reading between two valid ones
        for (int i = 2; i < n2; ++i) {
            RunSummary runSummary = this.samples[i];
            RunSummary previous = this.samples[i - 1];
            RunSummary beforePrevious = this.samples[i - 2];
            // Example: crank 80, 0, 85 becomes 80, 80, 85. A run of two zeros between readings is
            // left as is, because the sample two back is then also non-positive.
            if (runSummary.crankRpm <= 0 || previous.crankRpm > 0 || beforePrevious.crankRpm <= 0) continue;
            previous.crankRpm = beforePrevious.crankRpm;
        }
    }

    /**
     * Opens the series that computeDerived reads. A compact run uses a TrackPoints opened with the
     * mode flag set, a run with step distance uses its lap data, and any other run uses plain
     * TrackPoints. The altitude and stop series are opened in every case. Calls to this method
     * have to precede computeDerived and be followed by releaseSources.
     */
    private void initRateMeters(int n) {
        if (this.compact) {
            this.sourceHr = TrackPoints.forIndexWithMode(this.slot, true);
        } else if (RunStepData.hasStepDistance(this.slot)) {
            this.sourceCadence = RunLapData.forRunOrNull(this.slot);
        } else {
            this.sourceGen = TrackPoints.forIndex(this.slot);
        }
        this.sourcePower = AltitudeSeries.create(this.slot);
        this.sourceSpeed = StopSeries.createSeries(this.slot);
        // The meters are always recreated, so nothing from an earlier pass carries over except
        // what the replay loop below feeds back in.
        this.wheelRpmMeter = new MovingAverage(10.0, 0.0, 2, "runSensorDataWheelRPMRateMeter");
        this.powerMeter = new MovingAverage(30.0, 0.0, 2, "runSensorAveragePower30SecRateMeter");
        // This replays the already loaded samples 1..n-1 into fresh meters. Wheel rpm is weighted
        // by timeSeconds deltas and power by adjustedOffset deltas, matching computeDerived, so resumed averages
        // equal a full rebuild.
        if (n > 0) {
            // Replay samples already loaded so the meters continue where they stopped
            for (int i = 1; i < n; ++i) {
                RunSummary runSummary = this.samples[i];
                RunSummary previous = this.samples[i - 1];
                double d = runSummary.timeSeconds - previous.timeSeconds;
                double d2 = runSummary.adjustedOffset - previous.adjustedOffset;
                // Steps of zero or less are skipped, so no weight of zero or less reaches the
                // meters.
                if (AppUtils.hasWheelRpm(runSummary.stepCount) && d > 0.0) {
                    this.wheelRpmMeter.add(d, (double)runSummary.stepCount);
                }
                if (!AppUtils.isValidSample(runSummary.powerWatts) || d2 <= 0.0) continue;
                this.powerMeter.add(d2, (double)runSummary.powerWatts);
            }
        }
    }

    /**
     * Fills derived fields for samples n through capacity-1; each sample reads only itself and its
     * predecessor, so samples before n must already hold their derived values. anchorTime and
     * anchorRevs start unset on every call, so after a partial reload the first plausible pair of
     * revolution counts re-anchors from that pair's earlier sample.
     */
    private void computeDerived(int n) {
        int n3 = this.capacity;
        double anchorTime = -1.0;
        long anchorRevs = -1L;
        for (int n2 = n; n2 < n3; ++n2) {
            double d;
            double d2;
            RunSummary runSummary = this.samples[n2];
            RunSummary previous = null;
            if (n2 > 0) {
                previous = this.samples[n2 - 1];
            }
            // adjustedOffset is the time offset corrected through the stop series and clamped at 0.
            // Without that series it equals timeSeconds.
            if (this.sourceSpeed == null) {
                runSummary.adjustedOffset = runSummary.timeSeconds;
            } else {
                d2 = this.sourceSpeed.offsetAt(runSummary.timeSeconds);
                if (d2 < 0.0) {
                    d2 = 0.0;
                }
                runSummary.adjustedOffset = (float)d2;
            }
            // d is the adjustedOffset step clamped at 0, and it weights both the smoothed power
            // and avgScore.
            d = 0.0;
            if (previous != null) {
                d = runSummary.adjustedOffset - previous.adjustedOffset;
            }
            if (d < 0.0) {
                d = 0.0;
            }
            boolean stopped = false;
            // A stop between the two timestamps blocks revolution-based distance for this sample
            // in the compact branch; the first sample is never marked stopped.
            if (previous != null) {
                if (this.sourcePower != null) {
                    stopped = this.sourcePower.hasStoppedBetween(previous.timeSeconds, runSummary.timeSeconds);
                }
                runSummary.stoppedBetween = stopped;
            } else {
                runSummary.stoppedBetween = false;
            }
            // Calories are cleared here and filled again only by computeCalories.
            runSummary.calories = 0.0f;
            runSummary.calorieRate = 0.0f;
            if (this.compact) {
                // Starting from the previous totals means a rejected, missing or stopped
                // revolution count leaves distance flat for this sample.
                runSummary.cumulativeDistance = previous != null ? previous.cumulativeDistance : 0.0f;
                runSummary.acceptedWheelRevs = previous != null ? previous.acceptedWheelRevs : 0L;
                if (AppUtils.hasAccum(runSummary.accumWheelRevs)) {
                    if (!runSummary.stoppedBetween) {
                        // Only accept revolution counts whose implied rate stays plausible
                        if (previous != null && AppUtils.hasAccum(previous.accumWheelRevs) && runSummary.accumWheelRevs > previous.accumWheelRevs && runSummary.timeSeconds > previous.timeSeconds && (double)(runSummary.accumWheelRevs - previous.accumWheelRevs) / (double)(runSummary.timeSeconds - previous.timeSeconds) * 60.0 <= AppUtils.maxWheelRPM) {
                            anchorRevs = previous.accumWheelRevs;
                            anchorTime = previous.timeSeconds;
                        }
                        // Distance is measured from the last accepted anchor (anchorRevs, anchorTime), not from
                        // the previous sample. After an outlier the anchor stays put, so the next
                        // sample is checked across the wider gap.
                        if (previous != null && AppUtils.hasAccum(anchorRevs) && runSummary.accumWheelRevs > anchorRevs && runSummary.timeSeconds > anchorTime) {
                            // Example: 50 revolutions over 20 time units gives 50 / 20 * 60 = 150
                            // rpm, and the sample is accepted only if 150 is at most maxWheelRPM.
                            double impliedRpm = (double)(runSummary.accumWheelRevs - anchorRevs) / (runSummary.timeSeconds - anchorTime) * 60.0;
                            if (impliedRpm <= AppUtils.maxWheelRPM) {
                                double distance = AppUtils.revsToDistance(runSummary.accumWheelRevs - anchorRevs, this.endRatio);
                                runSummary.cumulativeDistance = previous.cumulativeDistance + (float)distance;
                                // acceptedWheelRevs carries the running total of accepted revolutions and
                                // cumulativeDistance the distance derived from them through endRatio. On rejection or
                                // a stop, both keep the values copied from the previous sample.
                                runSummary.acceptedWheelRevs = previous.acceptedWheelRevs + (runSummary.accumWheelRevs - anchorRevs);
                                anchorTime = runSummary.timeSeconds;
                                anchorRevs = runSummary.accumWheelRevs;
                            } else {
                                // On rejection the anchor stays where it was, and only a log line
                                // records the implied rpm and both endpoints.
                                ApplicationLog.logFormatted("RunSensorData loadRunSensorData", "accumWheelRevs outlier, %.1f, %d => %d, %.1f => %.1f", impliedRpm, anchorRevs, runSummary.accumWheelRevs, anchorTime, runSummary.timeSeconds);
                            }
                        }
                    }
                } else if (AppUtils.weatherEnabled && this.sourceHr != null) {
                    // Without accumulated revolutions, cumulativeDistance follows the series only upward, so it
                    // never decreases within the run.
                    d2 = this.sourceHr.valueAt(runSummary.timeSeconds);
                    if (AppUtils.isFiniteDouble(d2) && d2 > (double)runSummary.cumulativeDistance) {
                        runSummary.cumulativeDistance = (float)d2;
                    }
                }
                // Speed comes from the smoothed wheel rpm when this sample has wheel rpm, and from
                // fallbackWheelRpm otherwise.
                if (AppUtils.hasWheelRpm(runSummary.stepCount)) {
                    if (previous != null && (d2 = runSummary.timeSeconds - previous.timeSeconds) > 0.0) {
                        this.wheelRpmMeter.add(d2, (double)runSummary.stepCount);
                    }
                    Double averageWheelRpm = this.wheelRpmMeter.average();
                    // A meter with no average yields -1, which is passed on to rpmToSpeed
                    // unchanged.
                    int wheelRpm = averageWheelRpm != null ? (int)Math.round(averageWheelRpm) : -1;
                    // Without accumulated counts on both this sample and its predecessor there is
                    // nothing to cross-check, so the meter-based speed is used directly.
                    if (previous == null || !AppUtils.hasAccum(runSummary.accumWheelRevs) || !AppUtils.hasAccum(previous.accumWheelRevs)) {
                        runSummary.sampleSpeed = (float)AppUtils.rpmToSpeed(wheelRpm, this.endRatio);
                    } else if (runSummary.accumWheelRevs < previous.accumWheelRevs) {
                        runSummary.sampleSpeed = (float)this.fallbackWheelRpm(n2);
                    } else {
                        d2 = AppUtils.rpmToSpeed(wheelRpm, this.endRatio);
                        // The cross-check runs only at speeds of 18 or more. The meter rpm counts
                        // as an outlier when it is at least twice the rpm implied by the
                        // revolution counts. Example: meter 200 rpm against 60 revolutions over 30
                        // gives 120 rpm, and since 200 < 240 the meter speed stands.
                        if (d2 >= 18.0) {
                            double revsRpm = 60.0 * (double)(runSummary.accumWheelRevs - previous.accumWheelRevs) / (runSummary.timeSeconds - previous.timeSeconds);
                            if ((double)wheelRpm >= 2.0 * revsRpm) {
                                runSummary.sampleSpeed = (float)this.fallbackWheelRpm(n2);
                                ApplicationLog.logFormatted("RunSensorData loadRunSensorData", "wheelRPM outlier, %.0f, %.0f, %.2fx, %.2f mph, %.1f", (double)wheelRpm, revsRpm, (double)wheelRpm / revsRpm, AppUtils.convertSpeed(DistanceUnit.Miles, d2), runSummary.timeSeconds);
                            } else {
                                runSummary.sampleSpeed = (float)d2;
                            }
                        } else {
                            runSummary.sampleSpeed = (float)d2;
                        }
                    }
                } else {
                    runSummary.sampleSpeed = (float)this.fallbackWheelRpm(n2);
                }
                // Example: cumulativeDistance 500 at adjustedOffset 100 gives a ratio of 5.
                runSummary.ratio = runSummary.timeSeconds >= 1.0 ? (float)AppUtils.divide(runSummary.cumulativeDistance, runSummary.adjustedOffset) : -1.0f;
            } else if (this.sourceCadence != null) {
                runSummary.cumulativeDistance = (float)this.sourceCadence.valueAt(runSummary.timeSeconds);
                Double speed = this.sourceCadence.speedAt(runSummary.timeSeconds);
                runSummary.sampleSpeed = (float)(speed != null ? speed : -1.0);
                Double rate = this.sourceCadence.rateAt(runSummary.cumulativeDistance);
                runSummary.ratio = (float)(rate != null ? rate : -1.0);
            } else if (this.sourceGen != null) {
                runSummary.cumulativeDistance = (float)this.sourceGen.valueAt(runSummary.timeSeconds);
                Double speed = this.sourceGen.speedAt(runSummary.timeSeconds);
                runSummary.sampleSpeed = (float)(speed != null ? speed : -1.0);
                Double rate = this.sourceGen.rateAt(runSummary.cumulativeDistance);
                runSummary.ratio = (float)(rate != null ? rate : -1.0);
            }
            // smoothedPower is the 30-window smoothed power, -1 when this sample has no valid power or
            // no positive step.
            runSummary.smoothedPower = -1;
            // The power meter is weighted by adjustedOffset steps, so a sample with a zero or
            // backward step adds nothing and keeps smoothedPower at -1.
            if (AppUtils.isValidSample(runSummary.powerWatts) && d > 0.0) {
                this.powerMeter.add(d, (double)runSummary.powerWatts);
                Double smoothedPower = this.powerMeter.average();
                runSummary.smoothedPower = smoothedPower != null ? (short)Math.round(smoothedPower) : -1;
            }
            // avgScore is the running integral of positive power over d. Samples without positive
            // power or without a positive step carry the previous value.
            if (previous != null && runSummary.powerWatts > 0 && d > 0.0) {
                // Example: a previous avgScore of 1000 plus 200 power over a step of 2 gives 1400.
                runSummary.avgScore = (float)((double)previous.avgScore + (double)runSummary.powerWatts * d);
                continue;
            }
            runSummary.avgScore = previous != null ? previous.avgScore : 0.0f;
        }
    }

    /**
     * Finishes a load pass: invalid speeds take the next valid speed later in the run, the series
     * references are dropped, and setStopOffset(-1) recomputes every aggregate over all samples.
     * Any stop offset that should apply has to be set again afterwards.
     */
    private void releaseSources() {
        // Fill missing speeds backwards from the next valid reading
        float f = -1.0f;
        // Example, where isValidReading rejects -1: speeds -1, 5, -1, 7, -1 become 5, 5, 7, 7, -1,
        // because trailing samples have no later value to copy.
        for (int i = this.capacity - 1; i >= 0; --i) {
            RunSummary runSummary = this.samples[i];
            if (AppUtils.isValidReading(runSummary.sampleSpeed)) {
                f = runSummary.sampleSpeed;
                continue;
            }
            runSummary.sampleSpeed = f;
        }
        this.sourceGen = null;
        this.sourceHr = null;
        this.sourceCadence = null;
        this.sourcePower = null;
        this.sourceSpeed = null;
        this.setStopOffset(-1.0);
    }

    /**
     * Copies store samples into the preallocated entries in index order and then normalizes
     * sentinels over them.
     */
    private void loadCompact(SensorDataStore store) {
        int n = store.count;
        int n2 = 0;
        while (n2 < n) {
            RunSummary runSummary = this.samples[n2];
            SensorDataStore.SensorSample sensorSample = store.getSample(n2);
            runSummary.timeSeconds = (float)sensorSample.timeSeconds;
            // Wheel rpm is kept in stepCount, which the rest of this class reads as wheel rpm; the
            // casts to short keep only the low 16 bits of larger values.
            runSummary.stepCount = (short)sensorSample.wheelRpm;
            runSummary.accumWheelRevs = sensorSample.accumWheelRevs;
            runSummary.crankRpm = (short)sensorSample.crankRpm;
            runSummary.powerWatts = (short)sensorSample.power;
            runSummary.powerBalancePercent = (short)sensorSample.powerBalance;
            // smoothedPower and sampleSpeed are reset to -1 so that values from a previous load
            // never survive into computeDerived.
            runSummary.smoothedPower = -1;
            runSummary.sampleSpeed = -1.0f;
            ++n2;
        }
        this.normalizeFlags(n2);
    }

    /**
     * Writes the k-th returned row into index n + k, so the array must already hold at least as
     * many entries as there are rows; the callers size it from countSensorRows first. Lightweight
     * runs return before normalizeFlags runs.
     */
    private void loadRunRows(int n) {
        if (ActivityStore.isLightweightRun(this.slot)) {
            return;
        }
        // Columns are read by position, so the select list order must match the sequence of column
        // calls below.
        SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance FROM sensorData WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
        sQLStatement.bindInt(this.slot);
        sQLStatement.bindInt(n);
        while (sQLStatement.step()) {
            RunSummary runSummary = this.samples[n];
            runSummary.timeSeconds = sQLStatement.columnFloat();
            runSummary.stepCount = sQLStatement.columnShort();
            runSummary.accumWheelRevs = sQLStatement.columnLong();
            runSummary.crankRpm = sQLStatement.columnShort();
            runSummary.powerWatts = sQLStatement.columnShort();
            runSummary.powerBalancePercent = sQLStatement.columnShort();
            runSummary.smoothedPower = -1;
            runSummary.sampleSpeed = -1.0f;
            ++n;
        }
        sQLStatement.deactivate();
        this.normalizeFlags(n);
    }

    /**
     * Returns null whenever count ends at 0, whether because there were no rows, the run is
     * lightweight, allocation failed, or the stop offset excluded every sample.
     */
    static RunSensorData loadRun(int n) {
        RunSensorData runSensorData = new RunSensorData(n);
        if (runSensorData.getCount() == 0) {
            return null;
        }
        return runSensorData;
    }

    /**
     * Returns null for runs CadenceSensorCheck does not accept, and 0 when fewer than two samples
     * are inside count. Otherwise it returns the total calories and writes cumulative calories and
     * calorie rate into each sample, plus the run totals into the fields. Only samples inside
     * count are visited, so a stop offset shortens the total.
     */
    private Double computeCalories(boolean ignoreElevation) {
        if (!CadenceSensorCheck.isCalorieRun(this.slot)) {
            return null;
        }
        int n = this.count;
        if (n < 2) {
            return 0.0;
        }
        UserActivity activity = ActivityStore.getActivity(this.slot);
        StatsSeries statsSeries = ignoreElevation ? null : StatsSeries.fromIndex(this.slot);
        double d = 1.0 / AppUtils.convert(activity.getStrideLength(), 1.0);
        // Speeds above limit are treated as 0, and so are grades above that same limit.
        double limit = 999.99 * d;
        RunSummary runSummary = this.samples[0];
        runSummary.calories = 0.0f;
        runSummary.calorieRate = 0.0f;
        // A fresh meter is used on every call, so repeated calls give the same result for the same
        // samples.
        MovingAverage movingAverage = new MovingAverage(60.0, 0.0, 2, "runSensorDataCaloriesRateMeter");
        double calories = 0.0;
        double minRate = 0.0;
        double maxRate = 0.0;
        boolean hasRate = false;
        for (int i = 1; i < n; ++i) {
            double timeStep;
            double speed;
            RunSummary sample = this.samples[i];
            RunSummary previous = this.samples[i - 1];
            sample.calories = previous.calories;
            // Negative speeds, and speeds above the limit, add nothing, so calories carry forward
            // from the previous sample.
            if (sample.sampleSpeed >= 0.0f) {
                speed = sample.sampleSpeed;
                if (speed > limit) {
                    speed = 0.0;
                }
                if (speed > 0.0) {
                    timeStep = sample.adjustedOffset - previous.adjustedOffset;
                    double grade;
                    // Grade is 0 when elevation is ignored, when no stats series exists, or when
                    // gradeAt exceeds the limit.
                    if (ignoreElevation || statsSeries == null || (grade = statsSeries.gradeAt(sample.adjustedOffset)) > limit) {
                        grade = 0.0;
                    }
                    // Energy is the rate from EnergyCalculator multiplied by the adjustedOffset
                    // step, added to a running double total to avoid float accumulation.
                    calories += EnergyCalculator.caloriesFromDistance(speed, this.startRatio, activity.getType(), grade) * timeStep;
                    sample.calories = (float)calories;
                }
            }
            sample.calorieRate = previous.calorieRate;
            timeStep = sample.adjustedOffset - previous.adjustedOffset;
            if (timeStep > 0.0) {
                // calories holds the cumulative calories and calorieRate holds 60 times the rolling rate of
                // calorie increase per adjustedOffset, over a 60 window.
                movingAverage.add(timeStep, (double)(sample.calories - previous.calories));
                Double rate = movingAverage.averageRate();
                if (rate != null) {
                    sample.calorieRate = (float)(60.0 * rate);
                }
            }
            // The first valid rate seeds both min and max, and later ones extend them. Example:
            // rates 3, 1, 5 give min 1 and max 5.
            if (!AppUtils.isValidRate(sample.calorieRate)) continue;
            if (hasRate) {
                if (sample.calorieRate < minRate) {
                    minRate = sample.calorieRate;
                    continue;
                }
                if (!(sample.calorieRate > maxRate)) continue;
                maxRate = sample.calorieRate;
                continue;
            }
            minRate = sample.calorieRate;
            maxRate = sample.calorieRate;
            hasRate = true;
        }
        this.samples[n - 1].calories = (float)calories;
        this.minCalorieRate = 0.0;
        this.totalCalories = calories;
        this.minCadenceRate = minRate;
        this.maxCalorieRate = maxRate;
        return calories;
    }

    /**
     * Asks the cache to remove run n so the next getCached call for that run does not return stale
     * data.
     */
    static void notifyUpdated(int n) {
        if (cache != null) {
            // Does nothing until init has run.
            cache.remove(n);
        }
    }

    /**
     * Returns false when there is no run record; otherwise it uses the same -1/0/1 cache pattern
     * as the other checks, in the sensor-calorie slot.
     */
    static boolean hasCalorieData(int n) {
        UserActivity activity;
        boolean bl = ActivityStore.hasRunRecord(n);
        int result = bl ? 1 : 0;
        if (result != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int cached = run != null ? run.getCachedSensorCalorieData() : -1;
            if (cached == -1) {
                activity = ActivityStore.getActivity(n);
                // All conditions must hold, and the combined result is cached.
                result = activity.isTimeBased() && ActivityStore.getRunTotals(n).getDistanceValue() > 0.0 && RunSensorData.hasAveragePowerData(n) && activity.hasSensorData() && RunSensorData.hasWheelRpmData(n) ? 1 : 0;
                if (run != null) {
                    run.setCachedSensorCalorieData(result);
                }
            } else {
                result = cached == 1 ? 1 : 0;
            }
        }
        return result != 0;
    }

    /**
     * Depends on sensorsEnabled like the crank and wheel checks; hasWheelRpmData is queried only
     * when the duration total is positive.
     */
    static boolean hasAveragePowerData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        int result = bl && AppUtils.sensorsEnabled ? 1 : 0;
        if (result != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int cached = run != null ? run.getCachedAveragePowerData() : -1;
            if (cached == -1) {
                // Requires a positive duration total and wheel rpm data, and is cached.
                result = ActivityStore.getRunTotals(n).getDurationValue() > 0.0 && RunSensorData.hasWheelRpmData(n) ? 1 : 0;
                if (run != null) {
                    run.setCachedAveragePowerData(result);
                }
            } else {
                result = cached == 1 ? 1 : 0;
            }
        }
        return result != 0;
    }

    /**
     * Returns 0 for lightweight runs without touching the database, which keeps both load paths
     * consistent with loadRunRows.
     */
    private int countSensorRows(int n) {
        if (ActivityStore.isLightweightRun(n)) {
            return 0;
        }
        SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE runID=?");
        sQLStatement.bindInt(n);
        sQLStatement.step();
        int rowCount = sQLStatement.columnInt();
        sQLStatement.deactivate();
        return rowCount;
    }

    /**
     * Creates a fresh RecordTypeAdapter and replaces any earlier cache together with its entries.
     */
    static void init() {
        ApplicationLog.logDebug("RunSensorData init");
        cache = new RecordTypeAdapter();
    }

    static RunSensorData getCached(int n) {
        // Null before init and after release.
        return cache != null ? (RunSensorData)cache.getEntry(n) : null;
    }

    /**
     * Clears every entry but keeps the cache object, unlike release.
     */
    static void trimCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Recomputes every run-wide aggregate from samples[0] until the first sample whose
     * adjustedOffset exceeds a non-negative stopOffset, then sets count to the number scanned. All
     * meters are created fresh here, so the result depends only on the samples and stopOffset.
     */
    private void resetAccumulators() {
        this.wheelRpmSummed = false;
        this.wheelRpmRangeSet = false;
        this.crankRpmSummed = false;
        this.crankRpmRangeSet = false;
        this.powerSummed = false;
        this.powerRangeSet = false;
        this.powerBalanceRangeSet = false;
        this.adjustedPowerSummed = false;
        this.powerBalanceSummed = false;
        this.maxAdjustedPower20Sec = -1;
        this.maxAdjustedPower1Min = -1;
        this.maxAdjustedPower5Min = -1;
        this.maxAdjustedPower10Min = -1;
        this.maxAdjustedPower20Min = -1;
        this.maxAdjustedPower1Hr = -1;
        this.speedRangeSet = false;
        this.ratioRangeSet = false;
        this.accumWheelRevsDiff = 0L;
        MovingAverage power3SecMeter = new MovingAverage(3.0, 0.0, 2, "runSensorAveragePower3SecRateMeter");
        MovingAverage power20SecMeter = new MovingAverage(20.0, 0.0, 2, "runSensorAveragePower20SecRateMeter");
        MovingAverage power1MinMeter = new MovingAverage(60.0, 0.0, 2, "runSensorAveragePower1MinRateMeter");
        MovingAverage power5MinMeter = new MovingAverage(300.0, 0.0, 2, "runSensorAveragePower5MinRateMeter");
        MovingAverage power10MinMeter = new MovingAverage(600.0, 0.0, 2, "runSensorAveragePower10MinRateMeter");
        MovingAverage power20MinMeter = new MovingAverage(1200.0, 0.0, 2, "runSensorAveragePower20MinRateMeter");
        MovingAverage power1HrMeter = new MovingAverage(3600.0, 0.0, 2, "runSensorAveragePower1HrRateMeter");
        MovingAverage adjustedPower20SecMeter = new MovingAverage(20.0, 0.0, 2, "runSensorDataAdjustedPower20SecRateMeter");
        MovingAverage adjustedPower1MinMeter = new MovingAverage(60.0, 0.0, 2, "runSensorDataAdjustedPower1MinRateMeter");
        MovingAverage adjustedPower5MinMeter = new MovingAverage(300.0, 0.0, 2, "runSensorDataAdjustedPower5MinRateMeter");
        MovingAverage adjustedPower10MinMeter = new MovingAverage(600.0, 0.0, 2, "runSensorDataAdjustedPower10MinRateMeter");
        MovingAverage adjustedPower20MinMeter = new MovingAverage(1200.0, 0.0, 2, "runSensorDataAdjustedPower20MinRateMeter");
        MovingAverage adjustedPower1HrMeter = new MovingAverage(3600.0, 0.0, 2, "runSensorDataAdjustedPower1HrRateMeter");
        double wheelRpmSum = 0.0;
        double wheelRpmTime = 0.0;
        double crankRpmSum = 0.0;
        double crankRpmTime = 0.0;
        double powerSum = 0.0;
        double powerTime = 0.0;
        double adjustedPowerSum = 0.0;
        double adjustedPowerTime = 0.0;
        double powerBalanceSum = 0.0;
        double powerBalanceTime = 0.0;
        int i;
        // i outlives the loop and becomes the new count.
        for (i = 0; i < this.capacity; ++i) {
            // Stop accumulating past the requested offset
            if (this.stopOffset >= 0.0 && this.samples[i].adjustedOffset > this.stopOffset) {
                break;
            }
            RunSummary runSummary = this.samples[i];
            RunSummary runSummary2 = null;
            double timeStep = 0.0;
            if (i > 0) {
                runSummary2 = this.samples[i - 1];
            }
            if (runSummary2 != null) {
                // Zero or negative steps still update min and max but add no weight to any
                // average.
                timeStep = runSummary.adjustedOffset - runSummary2.adjustedOffset;
            }
            if (AppUtils.hasWheelRpm(runSummary.stepCount)) {
                if (runSummary2 != null && timeStep > 0.0) {
                    // Averages are time-weighted by the adjustedOffset delta, so the first sample only
                    // contributes to min and max. Example: 90 rpm for 2 and 100 rpm for 8 gives
                    // (180 + 800) / 10 = 98.
                    wheelRpmSum += (double)runSummary.stepCount * timeStep;
                    wheelRpmTime += timeStep;
                    wheelRpmSummed = true;
                }
                // Each sample can move only one bound; this is enough because both bounds are
                // seeded from the same first value.
                if (wheelRpmRangeSet) {
                    if (runSummary.stepCount < minWheelRpm) {
                        minWheelRpm = runSummary.stepCount;
                    } else if (runSummary.stepCount > maxWheelRpm) {
                        maxWheelRpm = runSummary.stepCount;
                    }
                } else {
                    minWheelRpm = runSummary.stepCount;
                    maxWheelRpm = runSummary.stepCount;
                    wheelRpmRangeSet = true;
                }
            }
            if (runSummary2 != null && AppUtils.hasAccum(runSummary2.accumWheelRevs) && AppUtils.hasAccum(runSummary.accumWheelRevs) && runSummary.accumWheelRevs > runSummary2.accumWheelRevs) {
                accumWheelRevsDiff += runSummary.accumWheelRevs - runSummary2.accumWheelRevs;
            }
            if (AppUtils.isSensorValue(runSummary.crankRpm)) {
                if (runSummary2 != null && timeStep > 0.0) {
                    crankRpmSum += (double)runSummary.crankRpm * timeStep;
                    crankRpmTime += timeStep;
                    crankRpmSummed = true;
                }
                if (crankRpmRangeSet) {
                    if (runSummary.crankRpm < minCrankRpm) {
                        minCrankRpm = runSummary.crankRpm;
                    } else if (runSummary.crankRpm > maxCrankRpm) {
                        maxCrankRpm = runSummary.crankRpm;
                    }
                } else {
                    minCrankRpm = runSummary.crankRpm;
                    maxCrankRpm = runSummary.crankRpm;
                    crankRpmRangeSet = true;
                }
            }
            // Power balance is summed only for samples with valid power, and its range follows
            // power validity rather than hasPowerBalance, so it takes every balance value that
            // arrives with valid power.
            if (AppUtils.isValidSample(runSummary.powerWatts)) {
                if (runSummary2 != null && timeStep > 0.0) {
                    powerSum += (double)runSummary.powerWatts * timeStep;
                    powerTime += timeStep;
                    powerSummed = true;
                    if (AppUtils.isValidSample(runSummary.smoothedPower)) {
                        // The adjusted average is the fourth root of the time-weighted mean of
                        // smoothedPower^4. Example: 200 and 300 over equal time give (1.6e9 + 8.1e9) / 2 =
                        // 4.85e9, and its fourth root is about 264.
                        adjustedPowerSum += Math.pow((double)runSummary.smoothedPower, 4.0) * timeStep;
                        adjustedPowerTime += timeStep;
                        adjustedPowerSummed = true;
                    }
                    if (AppUtils.hasPowerBalance(runSummary.powerBalancePercent)) {
                        powerBalanceSum += (double)runSummary.powerBalancePercent * timeStep;
                        powerBalanceTime += timeStep;
                        powerBalanceSummed = true;
                    }
                }
                if (powerRangeSet) {
                    if (runSummary.powerWatts < minPower) {
                        minPower = runSummary.powerWatts;
                    } else if (runSummary.powerWatts > maxPower) {
                        maxPower = runSummary.powerWatts;
                    }
                } else {
                    minPower = runSummary.powerWatts;
                    maxPower = runSummary.powerWatts;
                    powerRangeSet = true;
                }
                if (powerBalanceRangeSet) {
                    if (runSummary.powerBalancePercent < minPowerBalance) {
                        minPowerBalance = runSummary.powerBalancePercent;
                    } else if (runSummary.powerBalancePercent > maxPowerBalance) {
                        maxPowerBalance = runSummary.powerBalancePercent;
                    }
                } else {
                    minPowerBalance = runSummary.powerBalancePercent;
                    maxPowerBalance = runSummary.powerBalancePercent;
                    powerBalanceRangeSet = true;
                }
                // Raw power feeds seven trailing windows, and only their values at the last
                // scanned sample are kept below.
                if (timeStep > 0.0) {
                    power3SecMeter.add(timeStep, (double)runSummary.powerWatts);
                    power20SecMeter.add(timeStep, (double)runSummary.powerWatts);
                    power1MinMeter.add(timeStep, (double)runSummary.powerWatts);
                    power5MinMeter.add(timeStep, (double)runSummary.powerWatts);
                    power10MinMeter.add(timeStep, (double)runSummary.powerWatts);
                    power20MinMeter.add(timeStep, (double)runSummary.powerWatts);
                    power1HrMeter.add(timeStep, (double)runSummary.powerWatts);
                    if (AppUtils.isValidSample(runSummary.smoothedPower)) {
                        // Adjusted power: fourth root of the rolling mean of the fourth power
                        double pow4 = Math.pow((double)runSummary.smoothedPower, 4.0);
                        adjustedPower20SecMeter.add(timeStep, pow4);
                        Double mean20Sec = adjustedPower20SecMeter.average();
                        // Example: a 20 window mean of 1.6e9 gives 1.6e9^0.25 = 200.
                        int adjustedPower20Sec = mean20Sec != null ? (int)Math.round(Math.pow(mean20Sec, 0.25)) : -1;
                        if (AppUtils.isValidSample(adjustedPower20Sec)) {
                            // A peak still at -1 takes the first valid value, and after that only
                            // a larger value replaces it.
                            if (AppUtils.isValidSample(maxAdjustedPower20Sec)) {
                                if (adjustedPower20Sec > maxAdjustedPower20Sec) {
                                    maxAdjustedPower20Sec = adjustedPower20Sec;
                                }
                            } else {
                                maxAdjustedPower20Sec = adjustedPower20Sec;
                            }
                        }
                        // The same update repeats for each longer window; the meters are
                        // independent, so each peak reflects only its own window length.
                        adjustedPower1MinMeter.add(timeStep, pow4);
                        Double mean1Min = adjustedPower1MinMeter.average();
                        int adjustedPower1Min = mean1Min != null ? (int)Math.round(Math.pow(mean1Min, 0.25)) : -1;
                        if (AppUtils.isValidSample(adjustedPower1Min)) {
                            if (AppUtils.isValidSample(maxAdjustedPower1Min)) {
                                if (adjustedPower1Min > maxAdjustedPower1Min) {
                                    maxAdjustedPower1Min = adjustedPower1Min;
                                }
                            } else {
                                maxAdjustedPower1Min = adjustedPower1Min;
                            }
                        }
                        adjustedPower5MinMeter.add(timeStep, pow4);
                        Double mean5Min = adjustedPower5MinMeter.average();
                        int adjustedPower5Min = mean5Min != null ? (int)Math.round(Math.pow(mean5Min, 0.25)) : -1;
                        if (AppUtils.isValidSample(adjustedPower5Min)) {
                            if (AppUtils.isValidSample(maxAdjustedPower5Min)) {
                                if (adjustedPower5Min > maxAdjustedPower5Min) {
                                    maxAdjustedPower5Min = adjustedPower5Min;
                                }
                            } else {
                                maxAdjustedPower5Min = adjustedPower5Min;
                            }
                        }
                        adjustedPower10MinMeter.add(timeStep, pow4);
                        Double mean10Min = adjustedPower10MinMeter.average();
                        int adjustedPower10Min = mean10Min != null ? (int)Math.round(Math.pow(mean10Min, 0.25)) : -1;
                        if (AppUtils.isValidSample(adjustedPower10Min)) {
                            if (AppUtils.isValidSample(maxAdjustedPower10Min)) {
                                if (adjustedPower10Min > maxAdjustedPower10Min) {
                                    maxAdjustedPower10Min = adjustedPower10Min;
                                }
                            } else {
                                maxAdjustedPower10Min = adjustedPower10Min;
                            }
                        }
                        adjustedPower20MinMeter.add(timeStep, pow4);
                        Double mean20Min = adjustedPower20MinMeter.average();
                        int adjustedPower20Min = mean20Min != null ? (int)Math.round(Math.pow(mean20Min, 0.25)) : -1;
                        if (AppUtils.isValidSample(adjustedPower20Min)) {
                            if (AppUtils.isValidSample(maxAdjustedPower20Min)) {
                                if (adjustedPower20Min > maxAdjustedPower20Min) {
                                    maxAdjustedPower20Min = adjustedPower20Min;
                                }
                            } else {
                                maxAdjustedPower20Min = adjustedPower20Min;
                            }
                        }
                        adjustedPower1HrMeter.add(timeStep, pow4);
                        Double mean1Hr = adjustedPower1HrMeter.average();
                        int adjustedPower1Hr = mean1Hr != null ? (int)Math.round(Math.pow(mean1Hr, 0.25)) : -1;
                        if (AppUtils.isValidSample(adjustedPower1Hr)) {
                            if (AppUtils.isValidSample(maxAdjustedPower1Hr)) {
                                if (adjustedPower1Hr > maxAdjustedPower1Hr) {
                                    maxAdjustedPower1Hr = adjustedPower1Hr;
                                }
                            } else {
                                maxAdjustedPower1Hr = adjustedPower1Hr;
                            }
                        }
                    }
                }
            }
            // The speed and its square use separate else-if chains, so the two are kept as
            // independent ranges.
            if (AppUtils.isValidReading(runSummary.sampleSpeed)) {
                double speed = runSummary.sampleSpeed;
                double speedSq = AppUtils.square(speed);
                if (speedRangeSet) {
                    if (speed < minSpeed) {
                        minSpeed = speed;
                    } else if (speed > maxSpeed) {
                        maxSpeed = speed;
                    }
                    if (speedSq < minSpeedSq) {
                        minSpeedSq = speedSq;
                    } else if (speedSq > maxSpeedSq) {
                        maxSpeedSq = speedSq;
                    }
                } else {
                    minSpeed = speed;
                    maxSpeed = speed;
                    minSpeedSq = speedSq;
                    maxSpeedSq = speedSq;
                    speedRangeSet = true;
                }
            }
            // Ratio follows the same seeding and else-if pattern as speed.
            if (!AppUtils.isValidReading(runSummary.ratio)) continue;
            double ratio = runSummary.ratio;
            double ratioSq = AppUtils.square(ratio);
            if (ratioRangeSet) {
                if (ratio < minRatio) {
                    minRatio = ratio;
                } else if (ratio > maxRatio) {
                    maxRatio = ratio;
                }
                if (ratioSq < minRatioSq) {
                    minRatioSq = ratioSq;
                } else if (ratioSq > maxRatioSq) {
                    maxRatioSq = ratioSq;
                }
                continue;
            }
            minRatio = ratio;
            maxRatio = ratio;
            minRatioSq = ratioSq;
            maxRatioSq = ratioSq;
            ratioRangeSet = true;
        }
        // i is the index of the first sample past stopOffset, or capacity when none is past it, so
        // count covers only the scanned samples.
        this.count = Math.min(i, this.capacity);
        if (wheelRpmSummed) {
            this.avgWheelRpm = (int)Math.round(wheelRpmSum / wheelRpmTime);
        }
        if (crankRpmSummed) {
            this.avgCrankRpm = (int)Math.round(crankRpmSum / crankRpmTime);
        }
        if (powerSummed) {
            this.avgPowerAll = (int)Math.round(powerSum / powerTime);
        }
        if (adjustedPowerSummed) {
            this.avgAdjustedPowerExp = (int)Math.round(Math.pow(adjustedPowerSum / adjustedPowerTime, 0.25));
        }
        if (powerBalanceSummed) {
            this.avgPowerBalance = (int)Math.round(powerBalanceSum / powerBalanceTime);
        }
        // A meter whose average() returns null gives -1 for that window.
        Double average = power3SecMeter.average();
        this.avgPower3Sec = average != null ? (int)Math.round(average) : -1;
        average = power20SecMeter.average();
        this.avgPower20Sec = average != null ? (int)Math.round(average) : -1;
        average = power1MinMeter.average();
        this.avgPower1Min = average != null ? (int)Math.round(average) : -1;
        average = power5MinMeter.average();
        this.avgPower5Min = average != null ? (int)Math.round(average) : -1;
        average = power10MinMeter.average();
        this.avgPower10Min = average != null ? (int)Math.round(average) : -1;
        average = power20MinMeter.average();
        this.avgPower20Min = average != null ? (int)Math.round(average) : -1;
        average = power1HrMeter.average();
        this.avgPower1Hr = average != null ? (int)Math.round(average) : -1;
    }

    /**
     * Drops the cache, after which getCached returns null and notifyUpdated and trimCache do
     * nothing until init runs again.
     */
    static void release() {
        cache = null;
    }

    /**
     * Sets the shared stopped-speed threshold from the locale string, with one value for en_US
     * compared case-insensitively and another for any other locale, each a distance divided by
     * 3600. It then writes the value to the meter row with key 1.
     */
    static void updateBikeSpeedThreshold() {
        AppUtils.bikeSpeedStoppedThreshold = LanguageManager.getLocaleString().equalsIgnoreCase("en_US") ? AppUtils.divide(4828.032, 3600.0) : AppUtils.divide(5000.0, 3600.0);
        SQLStatement sQLStatement = SQLStatement.getCachedStatement("UPDATE meter SET bikeSpeedStoppedThreshold=? WHERE key=1");
        sQLStatement.bindDouble(AppUtils.bikeSpeedStoppedThreshold);
        sQLStatement.step();
        sQLStatement.deactivate();
    }

    /**
     * Returns the series speed at this sample's time when weather is enabled, sourceHr is open and
     * the value is valid. Otherwise it returns the previous sample's speed, or -1 for the first
     * sample. Because it reads sourceHr, it only uses the series before releaseSources runs.
     */
    private double fallbackWheelRpm(int n) {
        RunSummary runSummary = this.samples[n];
        RunSummary previous = null;
        if (n > 0) {
            previous = this.samples[n - 1];
        }
        double d = -1.0;
        if (AppUtils.weatherEnabled && this.sourceHr != null) {
            Double seriesSpeed = this.sourceHr.speedAt(runSummary.timeSeconds);
            if (seriesSpeed != null) {
                d = seriesSpeed;
            }
        }
        if (!AppUtils.isValidReading(d)) {
            d = previous != null ? (double)previous.sampleSpeed : -1.0;
        }
        return d;
    }

    int getCount() {
        return this.count;
    }

    long getAccumWheelRevsDiff() {
        return this.accumWheelRevsDiff;
    }

    boolean hasAdjustedPower() {
        return this.adjustedPowerSummed;
    }

    boolean hasPowerSum() {
        return this.powerSummed;
    }

    boolean hasCadenceSum() {
        return this.crankRpmSummed;
    }

    boolean hasPowerBalanceSum() {
        return this.powerBalanceSummed;
    }

    boolean hasCrankRpmSamples() {
        return this.crankRpmRangeSet;
    }

    boolean hasPowerRangeSet() {
        return this.powerRangeSet;
    }

    boolean hasSpeedRangeSet() {
        return this.speedRangeSet;
    }

    /**
     * Returns the last sample within count, so after a stop offset it is the last sample inside
     * that offset; it returns null when count is 0.
     */
    RunSummary getLastSample() {
        RunSummary runSummary = null;
        if (this.count > 0) {
            runSummary = this.samples[this.count - 1];
        }
        return runSummary;
    }

    double getMaxRatioSq() {
        return this.maxRatioSq;
    }

    double getMaxRatio() {
        return this.maxRatio;
    }

    double getTotalCalories() {
        return this.totalCalories;
    }

    double getMaxCalorieRate() {
        return this.maxCalorieRate;
    }

    int getMaxCrankRpm() {
        return this.maxCrankRpm;
    }

    double getMaxSpeedSq() {
        return this.maxSpeedSq;
    }

    int getMaxPower() {
        return this.maxPower;
    }

    int getMaxPowerBalance() {
        return this.maxPowerBalance;
    }

    double getMaxSpeed() {
        return this.maxSpeed;
    }

    int getMinWheelRpm() {
        return this.maxWheelRpm;
    }

    double getMinRatioSq() {
        return this.minRatioSq;
    }

    /**
     * Compact runs only delegate to the base refresh. Otherwise, when rows were added or this run
     * is the active recording, the array grows if needed and samples are reloaded and recomputed
     * from two before the old capacity; if neither holds, only the base refresh runs. Returns
     * false only when growing the array fails, which leaves the object empty.
     */
    @Override
    boolean refresh() {
        int n;
        boolean hasCompact = RunDataMaintenance.hasCompactVersion(this.slot);
        if (hasCompact) {
            super.refresh();
            ApplicationLog.logPair("RunSensorData update", "update when compact");
            return true;
        }
        int rowCount = this.countSensorRows(this.slot);
        boolean active = this.isActive(this.slot);
        boolean reloadTail = active && RunModel.getState() == RecordingState.Running;
        if (rowCount > this.capacity || reloadTail) {
            n = this.samples.length;
            if (rowCount > n) {
                // The 500 spare entries let later row growth within that margin skip the copy.
                // Arrays.copyOf keeps the existing RunSummary objects, and the loop fills only the
                // new slots. Example: 1200 rows over a length of 1000 gives 1700.
                int newLength = rowCount + 500;
                try {
                    this.samples = Arrays.copyOf(this.samples, newLength);
                    for (int i = n; i < newLength; ++i) {
                        this.samples[i] = new RunSummary();
                    }
                    super.refresh();
                }
                catch (Exception exception) {
                    this.count = 0;
                    this.capacity = 0;
                    this.samples = null;
                    return false;
                }
            } else {
                super.refresh();
            }
            if (this.samples != null) {
                // Reload from two samples back so rate meters and flags see a little overlap
                n = Math.max(this.capacity - 2, 0);
                // Example: capacity 100 and 130 rows reload from index 98, after replaying samples
                // 1 to 97 into the meters.
                this.count = rowCount;
                this.capacity = rowCount;
                this.initRateMeters(n);
                this.loadRunRows(n);
                this.computeDerived(n);
                // releaseSources resets stopOffset to -1, so a refresh drops any stop offset set
                // earlier and count again covers every row.
                this.releaseSources();
            }
            return true;
        }
        super.refresh();
        return true;
    }

    double getMinRatio() {
        return this.minRatio;
    }

    double getMinCalorieRate() {
        return this.minCalorieRate;
    }

    int getAvgAdjustedPowerExp() {
        return this.avgAdjustedPowerExp;
    }

    double getMinCadenceRate() {
        return this.minCadenceRate;
    }

    /**
     * Exposes the backing array itself; its length can exceed count and capacity, so loops over it
     * should be bounded by getCount.
     */
    RunSummary[] getSamples() {
        return this.samples;
    }

    int getMinCrankRpm() {
        return this.minCrankRpm;
    }

    int getAvgPower10Min() {
        return this.avgPower10Min;
    }

    double getMinSpeedSq() {
        return this.minSpeedSq;
    }

    int getAvgPower1Hr() {
        return this.avgPower1Hr;
    }

    int getMinPowerAll() {
        return this.minPower;
    }

    int getAvgPower1Min() {
        return this.avgPower1Min;
    }

    int getMinPowerBalance() {
        return this.minPowerBalance;
    }

    int getAvgPower20Min() {
        return this.avgPower20Min;
    }

    double getMinSpeed() {
        return this.minSpeed;
    }

    int getAvgPower20Sec() {
        return this.avgPower20Sec;
    }

    int getMinWheelRpmAll() {
        return this.minWheelRpm;
    }

    int getAvgPower3Sec() {
        return this.avgPower3Sec;
    }

    int getMaxAdjustedPower10Min() {
        return this.maxAdjustedPower10Min;
    }

    int getAvgPower5Min() {
        return this.avgPower5Min;
    }

    int getMaxAdjustedPower1Hr() {
        return this.maxAdjustedPower1Hr;
    }

    int getAvgCrankRpm() {
        return this.avgCrankRpm;
    }

    int getMaxAdjustedPower1Min() {
        return this.maxAdjustedPower1Min;
    }

    int getAvgPower() {
        return this.avgPowerAll;
    }

    int getMaxAdjustedPower20Min() {
        return this.maxAdjustedPower20Min;
    }

    int getAvgPowerBalance() {
        return this.avgPowerBalance;
    }

    int getMaxAdjustedPower20Sec() {
        return this.maxAdjustedPower20Sec;
    }

    /**
     * Returns null when the run lacks calorie data. Elevation grade is used only when route
     * charting is enabled, a route chart series exists, and the product of its bounds center
     * coordinates exceeds 5625; otherwise computeCalories ignores elevation. Each call recomputes
     * the calories and overwrites the per-sample and total calorie fields.
     */
    Double getCalories() {
        if (!RunSensorData.hasCalorieData(this.slot)) {
            return null;
        }
        boolean bl = AppUtils.routeChartEnabled;
        if (bl) {
            RouteChartSeries routeChartSeries = RouteChartSeries.create(AppUtils.chartRouteId);
            if (routeChartSeries != null) {
                ViewportUtils.Center center = new ViewportUtils.Center();
                ViewportUtils.computeCenter(routeChartSeries.getBounds(), center);
                if (!(center.getX() * center.getY() > 5625.0)) {
                    bl = false;
                }
            } else {
                bl = false;
            }
        }
        return this.computeCalories(!bl);
    }

    int getMaxAdjustedPower5Min() {
        return this.maxAdjustedPower5Min;
    }

    int getCapacity() {
        return this.capacity;
    }

    /**
     * Any negative offset includes all samples. resetAccumulators runs only through this method,
     * so outside of refresh this is where count and the aggregates are recomputed.
     */
    void setStopOffset(double d) {
        this.stopOffset = d;
        this.resetAccumulators();
    }
}
