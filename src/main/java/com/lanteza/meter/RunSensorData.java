package com.lanteza.meter;

import java.util.Arrays;

final class RunSensorData
extends RunData {
    private static ItemFactory cache;
    private RunSummary[] samples;
    private int count;
    private int capacity;
    private long accumWheelRevsDiff;
    private boolean compact;
    private double startRatio;
    private double endRatio;
    private TrackPoints sourceGen;
    private TrackPoints sourceHr;
    private RunLapData sourceCadence;
    private AltitudeSeries sourcePower;
    private StopSeries sourceSpeed;
    private MovingAverage wheelRpmMeter;
    private MovingAverage powerMeter;
    private double stopOffset;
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
    private int avgAdjustedPowerExp;
    private int maxAdjustedPower20Sec;
    private int maxAdjustedPower1Min;
    private int maxAdjustedPower5Min;
    private int maxAdjustedPower10Min;
    private int maxAdjustedPower20Min;
    private int maxAdjustedPower1Hr;
    private int avgPower3Sec;
    private int avgPower20Sec;
    private int avgPower1Min;
    private int avgPower5Min;
    private int avgPower10Min;
    private int avgPower20Min;
    private int avgPower1Hr;
    private double minSpeed;
    private double maxSpeed;
    private double minSpeedSq;
    private double maxSpeedSq;
    private double minRatio;
    private double maxRatio;
    private double minRatioSq;
    private double maxRatioSq;
    private double minCalorieRate;
    private double totalCalories;
    private double minCadenceRate;
    private double maxCalorieRate;

    private RunSensorData(int n) {
        super(n);
        if (RunDataMaintenance.hasCompactVersion(n)) {
            SensorDataStore store = new SensorDataStore(n);
            store.loadSamples();
            int n2 = store.count;
            if (n2 > 0) {
                this.count = n2;
                this.capacity = n2;
                try {
                    this.samples = new RunSummary[n2];
                    for (int i = 0; i < n2; ++i) {
                        this.samples[i] = new RunSummary();
                    }
                }
                catch (Exception exception) {
                    // On allocation failure count stays 0, so loadRun returns null for this run.
                    this.count = 0;
                    this.capacity = 0;
                    this.samples = null;
                }
                if (this.samples != null) {
                    // The offset and totals are read before processing. endRatio feeds the
                    // revolution-to-distance and rpm-to-speed conversions, and startRatio feeds
                    // the calorie estimate.
                    double d = ActivityStore.getStopOffset(n);
                    ActivityStore.RunTotals runTotals = ActivityStore.getRunTotals(n);
                    this.startRatio = runTotals.getDistanceValue();
                    this.endRatio = runTotals.getDurationValue();
                    // This flag must be set before initRateMeters, which picks the interpolation
                    // sources from it.
                    this.compact = RunSensorData.hasAveragePowerData(n);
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
            int n3 = this.countSensorRows(n);
            if (n3 > 0) {
                this.count = n3;
                this.capacity = n3;
                try {
                    this.samples = new RunSummary[n3];
                    for (int i = 0; i < n3; ++i) {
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

    static boolean hasCrankRpmData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        // False whenever sensors are disabled, without touching the cache.
        int n2 = bl && AppUtils.sensorsEnabled ? 1 : 0;
        if (n2 != 0) {
            RunCache.Run run = RunCache.getRun(n);
            // The run cache holds a tri-state: -1 not yet known, 1 yes, 0 no. The stored run flag
            // is tried first, then a row count, and the result is cached only when the run is in
            // the cache.
            int n4 = run != null ? run.getCachedCrankRpmData() : -1;
            if (n4 == -1) {
                SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT cHaveCrankRPMData FROM run WHERE runID=?");
                sQLStatement.bindInt(n);
                sQLStatement.step();
                n2 = sQLStatement.columnBoolean() ? 1 : 0;
                sQLStatement.deactivate();
                if (n2 == 0) {
                    sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE crankRPM > 0 AND runID=?");
                    sQLStatement.bindInt(n);
                    sQLStatement.step();
                    n2 = sQLStatement.columnInt() > 0 ? 1 : 0;
                    sQLStatement.deactivate();
                }
                if (run != null) {
                    run.setCachedCrankRpmData(n2);
                }
            } else {
                n2 = n4 == 1 ? 1 : 0;
            }
        }
        return n2 != 0;
    }

    static boolean hasPowerData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        // Unlike the wheel and crank checks, this one does not depend on sensorsEnabled.
        int n2 = bl ? 1 : 0;
        if (n2 != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int n4 = run != null ? run.getCachedPowerData() : -1;
            if (n4 == -1) {
                SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT cHavePowerData FROM run WHERE runID=?");
                sQLStatement.bindInt(n);
                sQLStatement.step();
                n2 = sQLStatement.columnBoolean() ? 1 : 0;
                sQLStatement.deactivate();
                if (n2 == 0) {
                    sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE power > 0 AND runID=?");
                    sQLStatement.bindInt(n);
                    sQLStatement.step();
                    n2 = sQLStatement.columnInt() > 0 ? 1 : 0;
                    sQLStatement.deactivate();
                }
                if (run != null) {
                    run.setCachedPowerData(n2);
                }
            } else {
                n2 = n4 == 1 ? 1 : 0;
            }
        }
        return n2 != 0;
    }

    static boolean hasWheelRpmData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        int n2 = bl && AppUtils.sensorsEnabled ? 1 : 0;
        if (n2 != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int n4 = run != null ? run.getCachedWheelRpmData() : -1;
            if (n4 == -1) {
                SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT cHaveWheelRPMData FROM run WHERE runID=?");
                sQLStatement.bindInt(n);
                sQLStatement.step();
                n2 = sQLStatement.columnBoolean() ? 1 : 0;
                sQLStatement.deactivate();
                if (n2 == 0) {
                    sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE wheelRPM > 0 AND runID=?");
                    sQLStatement.bindInt(n);
                    sQLStatement.step();
                    n2 = sQLStatement.columnInt() > 0 ? 1 : 0;
                    sQLStatement.deactivate();
                }
                if (run != null) {
                    run.setCachedWheelRpmData(n2);
                }
            } else {
                n2 = n4 == 1 ? 1 : 0;
            }
        }
        return n2 != 0;
    }

    private void normalizeFlags(int n) {
        int n2 = this.capacity;
        boolean hasCrank = false;
        boolean hasPower = false;
        for (int i = 0; i < n2; ++i) {
            RunSummary runSummary = this.samples[i];
            if (AppUtils.isSensorValue(runSummary.crankRpm)) {
                hasCrank = true;
            }
            if (!AppUtils.isValidSample(runSummary.powerWatts)) continue;
            hasPower = true;
        }
        for (int i = this.capacity - 1; i >= 0; --i) {
            RunSummary runSummary = this.samples[i];
            // Runs after the first pass, so the replacement depends on the whole run. An invalid
            // or over-MAX_CRANK_RPM crank reading becomes 0 when any valid crank sample exists,
            // else -1.
            if (!AppUtils.isSensorValue(runSummary.crankRpm) || runSummary.crankRpm > AppUtils.maxCrankRPM) {
                runSummary.crankRpm = (short)(hasCrank ? 0 : -1);
            }
            // Power is replaced when invalid, or when crank is a sensor value of exactly 0,
            // including cranks just zeroed above. Replacement is 0 if the run had any valid power,
            // else -1.
            if (AppUtils.isValidSample(runSummary.powerWatts) && (!AppUtils.isSensorValue(runSummary.crankRpm) || runSummary.crankRpm != 0)) continue;
            runSummary.powerWatts = (short)(hasPower ? 0 : -1);
        }
        // Bridge a single missing crank reading between two valid ones
        for (int i = 2; i < n2; ++i) {
            RunSummary runSummary = this.samples[i];
            RunSummary runSummary2 = this.samples[i - 1];
            RunSummary runSummary3 = this.samples[i - 2];
            // Only a one-sample gap is filled. Example: 85, 0, 90 becomes 85, 85, 90, but 85, 0,
            // 0, 90 is left unchanged.
            if (runSummary.crankRpm <= 0 || runSummary2.crankRpm > 0 || runSummary3.crankRpm <= 0) continue;
            runSummary2.crankRpm = runSummary3.crankRpm;
        }
    }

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
        this.wheelRpmMeter = new MovingAverage(10.0, 0.0, 2, "runSensorDataWheelRPMRateMeter");
        this.powerMeter = new MovingAverage(30.0, 0.0, 2, "runSensorAveragePower30SecRateMeter");
        // This replays the already loaded samples 1..n-1 into fresh meters. Wheel rpm is weighted
        // by timeSeconds deltas and power by adjustedOffset deltas, matching computeDerived, so resumed averages
        // equal a full rebuild.
        if (n > 0) {
            // Replay samples already loaded so the meters continue where they stopped
            for (int i = 1; i < n; ++i) {
                RunSummary runSummary = this.samples[i];
                RunSummary runSummary2 = this.samples[i - 1];
                double d = runSummary.timeSeconds - runSummary2.timeSeconds;
                double d2 = runSummary.adjustedOffset - runSummary2.adjustedOffset;
                if (AppUtils.hasWheelRpm(runSummary.stepCount) && d > 0.0) {
                    this.wheelRpmMeter.add(d, (double)runSummary.stepCount);
                }
                if (!AppUtils.isValidSample(runSummary.powerWatts) || d2 <= 0.0) continue;
                this.powerMeter.add(d2, (double)runSummary.powerWatts);
            }
        }
    }

    private void computeDerived(int n) {
        int n3 = this.capacity;
        // The anchor starts unset on every call. When refresh resumes at a later index, the first
        // sample cannot add distance until a new plausible pair re-anchors it.
        double anchorTime = -1.0;
        long anchorRevs = -1L;
        for (int n2 = n; n2 < n3; ++n2) {
            double d;
            double d2;
            RunSummary runSummary = this.samples[n2];
            RunSummary runSummary2 = null;
            if (n2 > 0) {
                runSummary2 = this.samples[n2 - 1];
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
            d = 0.0;
            if (runSummary2 != null) {
                d = runSummary.adjustedOffset - runSummary2.adjustedOffset;
            }
            // Negative steps count as zero, so meters and the running integral never move
            // backwards.
            if (d < 0.0) {
                d = 0.0;
            }
            boolean stopped = false;
            if (runSummary2 != null) {
                if (this.sourcePower != null) {
                    stopped = this.sourcePower.hasStoppedBetween(runSummary2.timeSeconds, runSummary.timeSeconds);
                }
                runSummary.stoppedBetween = stopped;
            } else {
                runSummary.stoppedBetween = false;
            }
            // These are cleared here and filled only by computeCalories.
            runSummary.calories = 0.0f;
            runSummary.calorieRate = 0.0f;
            if (this.compact) {
                runSummary.cumulativeDistance = runSummary2 != null ? runSummary2.cumulativeDistance : 0.0f;
                runSummary.acceptedWheelRevs = runSummary2 != null ? runSummary2.acceptedWheelRevs : 0L;
                if (AppUtils.hasAccum(runSummary.accumWheelRevs)) {
                    // Revolutions across a stop between this sample and the previous one are never
                    // added.
                    if (!runSummary.stoppedBetween) {
                        // Only accept revolution counts whose implied rate stays plausible
                        if (runSummary2 != null && AppUtils.hasAccum(runSummary2.accumWheelRevs) && runSummary.accumWheelRevs > runSummary2.accumWheelRevs && runSummary.timeSeconds > runSummary2.timeSeconds && (double)(runSummary.accumWheelRevs - runSummary2.accumWheelRevs) / (double)(runSummary.timeSeconds - runSummary2.timeSeconds) * 60.0 <= AppUtils.maxWheelRPM) {
                            anchorRevs = runSummary2.accumWheelRevs;
                            anchorTime = runSummary2.timeSeconds;
                        }
                        // Distance is measured from the last accepted anchor (anchorRevs, anchorTime), not from
                        // the previous sample. After an outlier the anchor stays put, so the next
                        // sample is checked across the wider gap.
                        if (runSummary2 != null && AppUtils.hasAccum(anchorRevs) && runSummary.accumWheelRevs > anchorRevs && runSummary.timeSeconds > anchorTime) {
                            double impliedRpm = (double)(runSummary.accumWheelRevs - anchorRevs) / (runSummary.timeSeconds - anchorTime) * 60.0;
                            if (impliedRpm <= AppUtils.maxWheelRPM) {
                                double distance = AppUtils.revsToDistance(runSummary.accumWheelRevs - anchorRevs, this.endRatio);
                                runSummary.cumulativeDistance = runSummary2.cumulativeDistance + (float)distance;
                                // acceptedWheelRevs carries the running total of accepted revolutions and
                                // cumulativeDistance the distance derived from them through endRatio. On rejection or
                                // a stop, both keep the values copied from the previous sample.
                                runSummary.acceptedWheelRevs = runSummary2.acceptedWheelRevs + (runSummary.accumWheelRevs - anchorRevs);
                                anchorTime = runSummary.timeSeconds;
                                anchorRevs = runSummary.accumWheelRevs;
                            } else {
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
                if (AppUtils.hasWheelRpm(runSummary.stepCount)) {
                    if (runSummary2 != null && (d2 = runSummary.timeSeconds - runSummary2.timeSeconds) > 0.0) {
                        this.wheelRpmMeter.add(d2, (double)runSummary.stepCount);
                    }
                    Double d6 = this.wheelRpmMeter.average();
                    int n4 = d6 != null ? (int)Math.round(d6) : -1;
                    if (runSummary2 == null || !AppUtils.hasAccum(runSummary.accumWheelRevs) || !AppUtils.hasAccum(runSummary2.accumWheelRevs)) {
                        runSummary.sampleSpeed = (float)AppUtils.rpmToSpeed(n4, this.endRatio);
                    } else if (runSummary.accumWheelRevs < runSummary2.accumWheelRevs) {
                        runSummary.sampleSpeed = (float)this.fallbackWheelRpm(n2);
                    } else {
                        d2 = AppUtils.rpmToSpeed(n4, this.endRatio);
                        // The cross-check only runs when the smoothed speed is at least 18.0.
                        // Example: smoothed 400 rpm against revs implying 180 rpm gives 400 >=
                        // 360, so the sample falls back.
                        if (d2 >= 18.0) {
                            double d7 = 60.0 * (double)(runSummary.accumWheelRevs - runSummary2.accumWheelRevs) / (runSummary.timeSeconds - runSummary2.timeSeconds);
                            if ((double)n4 >= 2.0 * d7) {
                                runSummary.sampleSpeed = (float)this.fallbackWheelRpm(n2);
                                ApplicationLog.logFormatted("RunSensorData loadRunSensorData", "wheelRPM outlier, %.0f, %.0f, %.2fx, %.2f mph, %.1f", (double)n4, d7, (double)n4 / d7, AppUtils.convertSpeed(DistanceUnit.Miles, d2), runSummary.timeSeconds);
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
                // The ratio stays -1 until the raw time reaches 1.0.
                runSummary.ratio = runSummary.timeSeconds >= 1.0 ? (float)AppUtils.divide(runSummary.cumulativeDistance, runSummary.adjustedOffset) : -1.0f;
            } else if (this.sourceCadence != null) {
                runSummary.cumulativeDistance = (float)this.sourceCadence.valueAt(runSummary.timeSeconds);
                Double d8 = this.sourceCadence.speedAt(runSummary.timeSeconds);
                runSummary.sampleSpeed = (float)(d8 != null ? d8 : -1.0);
                Double d9 = this.sourceCadence.rateAt(runSummary.cumulativeDistance);
                runSummary.ratio = (float)(d9 != null ? d9 : -1.0);
            } else if (this.sourceGen != null) {
                runSummary.cumulativeDistance = (float)this.sourceGen.valueAt(runSummary.timeSeconds);
                Double d10 = this.sourceGen.speedAt(runSummary.timeSeconds);
                runSummary.sampleSpeed = (float)(d10 != null ? d10 : -1.0);
                Double d11 = this.sourceGen.rateAt(runSummary.cumulativeDistance);
                runSummary.ratio = (float)(d11 != null ? d11 : -1.0);
            }
            // smoothedPower is the 30-window smoothed power, -1 when this sample has no valid power or
            // no positive step.
            runSummary.smoothedPower = -1;
            if (AppUtils.isValidSample(runSummary.powerWatts) && d > 0.0) {
                this.powerMeter.add(d, (double)runSummary.powerWatts);
                Double smoothedPower = this.powerMeter.average();
                runSummary.smoothedPower = smoothedPower != null ? (short)Math.round(smoothedPower) : -1;
            }
            // avgScore is the running integral of positive power over d. Samples without positive
            // power or without a positive step carry the previous value.
            if (runSummary2 != null && runSummary.powerWatts > 0 && d > 0.0) {
                runSummary.avgScore = (float)((double)runSummary2.avgScore + (double)runSummary.powerWatts * d);
                continue;
            }
            runSummary.avgScore = runSummary2 != null ? runSummary2.avgScore : 0.0f;
        }
    }

    private void releaseSources() {
        // Fill missing speeds backwards from the next valid reading
        float f = -1.0f;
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
        // A negative stop offset means no limit, so this recomputes every aggregate over the whole
        // run once the sources are gone.
        this.setStopOffset(-1.0);
    }

    private void loadCompact(SensorDataStore store) {
        int n = store.count;
        int n2 = 0;
        while (n2 < n) {
            RunSummary runSummary = this.samples[n2];
            SensorDataStore.SensorSample sensorSample = store.getSample(n2);
            runSummary.timeSeconds = (float)sensorSample.timeSeconds;
            runSummary.stepCount = (short)sensorSample.wheelRpm;
            runSummary.accumWheelRevs = sensorSample.accumWheelRevs;
            runSummary.crankRpm = (short)sensorSample.crankRpm;
            runSummary.powerWatts = (short)sensorSample.power;
            runSummary.powerBalancePercent = (short)sensorSample.powerBalance;
            runSummary.smoothedPower = -1;
            runSummary.sampleSpeed = -1.0f;
            ++n2;
        }
        this.normalizeFlags(n2);
    }

    private void loadRunRows(int n) {
        if (ActivityStore.isLightweightRun(this.slot)) {
            return;
        }
        SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance FROM sensorData WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
        sQLStatement.bindInt(this.slot);
        // The sample index is bound as the first sequenceID, so rows are expected to have sequence
        // IDs equal to their array positions, starting at 0.
        sQLStatement.bindInt(n);
        while (sQLStatement.step()) {
            RunSummary runSummary = this.samples[n];
            // These reads follow the column order of the SELECT list; keep the two in step.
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

    static RunSensorData loadRun(int n) {
        // Returns null when nothing was loaded, so callers never see an empty instance.
        RunSensorData runSensorData = new RunSensorData(n);
        if (runSensorData.getCount() == 0) {
            return null;
        }
        return runSensorData;
    }

    private Double computeCalories(boolean ignoreElevation) {
        if (!CadenceSensorCheck.isCalorieRun(this.slot)) {
            return null;
        }
        int n = this.count;
        // Returns null for runs without calories and 0.0 when there are fewer than two samples.
        if (n < 2) {
            return 0.0;
        }
        UserActivity activity2 = ActivityStore.getActivity(this.slot);
        StatsSeries statsSeries = ignoreElevation ? null : StatsSeries.fromIndex(this.slot);
        double d = 1.0 / AppUtils.convert(activity2.getStrideLength(), 1.0);
        // Speeds above limit are treated as 0, and so are grades above that same limit.
        double limit = 999.99 * d;
        RunSummary runSummary = this.samples[0];
        runSummary.calories = 0.0f;
        runSummary.calorieRate = 0.0f;
        MovingAverage movingAverage = new MovingAverage(60.0, 0.0, 2, "runSensorDataCaloriesRateMeter");
        double calories = 0.0;
        double minRate = 0.0;
        double maxRate = 0.0;
        boolean hasRate = false;
        for (int i = 1; i < n; ++i) {
            double d6;
            double d7;
            RunSummary runSummary2 = this.samples[i];
            RunSummary runSummary3 = this.samples[i - 1];
            runSummary2.calories = runSummary3.calories;
            if (runSummary2.sampleSpeed >= 0.0f) {
                d7 = runSummary2.sampleSpeed;
                if (d7 > limit) {
                    d7 = 0.0;
                }
                if (d7 > 0.0) {
                    d6 = runSummary2.adjustedOffset - runSummary3.adjustedOffset;
                    double d10;
                    if (ignoreElevation || statsSeries == null || (d10 = statsSeries.gradeAt(runSummary2.adjustedOffset)) > limit) {
                        d10 = 0.0;
                    }
                    calories += EnergyCalculator.caloriesFromDistance(d7, this.startRatio, activity2.getType(), d10) * d6;
                    runSummary2.calories = (float)calories;
                }
            }
            runSummary2.calorieRate = runSummary3.calorieRate;
            d6 = runSummary2.adjustedOffset - runSummary3.adjustedOffset;
            if (d6 > 0.0) {
                // calories holds the cumulative calories and calorieRate holds 60 times the rolling rate of
                // calorie increase per adjustedOffset, over a 60 window.
                movingAverage.add(d6, (double)(runSummary2.calories - runSummary3.calories));
                Double d11 = movingAverage.averageRate();
                if (d11 != null) {
                    runSummary2.calorieRate = (float)(60.0 * d11);
                }
            }
            if (!AppUtils.isValidRate(runSummary2.calorieRate)) continue;
            // The first valid rate sets both min and max; later ones widen the range.
            if (hasRate) {
                if (runSummary2.calorieRate < minRate) {
                    minRate = runSummary2.calorieRate;
                    continue;
                }
                if (!(runSummary2.calorieRate > maxRate)) continue;
                maxRate = runSummary2.calorieRate;
                continue;
            }
            minRate = runSummary2.calorieRate;
            maxRate = runSummary2.calorieRate;
            hasRate = true;
        }
        this.samples[n - 1].calories = (float)calories;
        this.minCalorieRate = 0.0;
        this.totalCalories = calories;
        this.minCadenceRate = minRate;
        this.maxCalorieRate = maxRate;
        return calories;
    }

    static void notifyUpdated(int n) {
        if (cache != null) {
            // Does nothing until init has run.
            cache.remove(n);
        }
    }

    static boolean hasCalorieData(int n) {
        UserActivity activity2;
        boolean bl = ActivityStore.hasRunRecord(n);
        int n2 = bl ? 1 : 0;
        if (n2 != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int n4 = run != null ? run.getCachedSensorCalorieData() : -1;
            if (n4 == -1) {
                activity2 = ActivityStore.getActivity(n);
                // All conditions must hold, and the combined result is cached.
                n2 = activity2.isTimeBased() && ActivityStore.getRunTotals(n).getDistanceValue() > 0.0 && RunSensorData.hasAveragePowerData(n) && activity2.hasSensorData() && RunSensorData.hasWheelRpmData(n) ? 1 : 0;
                if (run != null) {
                    run.setCachedSensorCalorieData(n2);
                }
            } else {
                n2 = n4 == 1 ? 1 : 0;
            }
        }
        return n2 != 0;
    }

    static boolean hasAveragePowerData(int n) {
        boolean bl = ActivityStore.hasRunRecord(n);
        int n2 = bl && AppUtils.sensorsEnabled ? 1 : 0;
        if (n2 != 0) {
            RunCache.Run run = RunCache.getRun(n);
            int n4 = run != null ? run.getCachedAveragePowerData() : -1;
            if (n4 == -1) {
                // Requires a positive duration total and wheel rpm data, and is cached.
                n2 = ActivityStore.getRunTotals(n).getDurationValue() > 0.0 && RunSensorData.hasWheelRpmData(n) ? 1 : 0;
                if (run != null) {
                    run.setCachedAveragePowerData(n2);
                }
            } else {
                n2 = n4 == 1 ? 1 : 0;
            }
        }
        return n2 != 0;
    }

    private int countSensorRows(int n) {
        // Lightweight runs report no rows, so the constructor leaves samples null.
        if (ActivityStore.isLightweightRun(n)) {
            return 0;
        }
        SQLStatement sQLStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM sensorData WHERE runID=?");
        sQLStatement.bindInt(n);
        sQLStatement.step();
        int n2 = sQLStatement.columnInt();
        sQLStatement.deactivate();
        return n2;
    }

    static void init() {
        ApplicationLog.logDebug("RunSensorData init");
        cache = new RecordTypeAdapter();
    }

    static RunSensorData getCached(int n) {
        // Null before init and after release.
        return cache != null ? (RunSensorData)cache.getEntry(n) : null;
    }

    static void trimCache() {
        if (cache != null) {
            cache.clear();
        }
    }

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
        MovingAverage movingAverage = new MovingAverage(3.0, 0.0, 2, "runSensorAveragePower3SecRateMeter");
        MovingAverage movingAverage2 = new MovingAverage(20.0, 0.0, 2, "runSensorAveragePower20SecRateMeter");
        MovingAverage movingAverage3 = new MovingAverage(60.0, 0.0, 2, "runSensorAveragePower1MinRateMeter");
        MovingAverage movingAverage4 = new MovingAverage(300.0, 0.0, 2, "runSensorAveragePower5MinRateMeter");
        MovingAverage movingAverage5 = new MovingAverage(600.0, 0.0, 2, "runSensorAveragePower10MinRateMeter");
        MovingAverage movingAverage6 = new MovingAverage(1200.0, 0.0, 2, "runSensorAveragePower20MinRateMeter");
        MovingAverage movingAverage7 = new MovingAverage(3600.0, 0.0, 2, "runSensorAveragePower1HrRateMeter");
        MovingAverage movingAverage8 = new MovingAverage(20.0, 0.0, 2, "runSensorDataAdjustedPower20SecRateMeter");
        MovingAverage movingAverage9 = new MovingAverage(60.0, 0.0, 2, "runSensorDataAdjustedPower1MinRateMeter");
        MovingAverage movingAverage10 = new MovingAverage(300.0, 0.0, 2, "runSensorDataAdjustedPower5MinRateMeter");
        MovingAverage movingAverage11 = new MovingAverage(600.0, 0.0, 2, "runSensorDataAdjustedPower10MinRateMeter");
        MovingAverage movingAverage12 = new MovingAverage(1200.0, 0.0, 2, "runSensorDataAdjustedPower20MinRateMeter");
        MovingAverage movingAverage13 = new MovingAverage(3600.0, 0.0, 2, "runSensorDataAdjustedPower1HrRateMeter");
        double d2 = 0.0;
        double d3 = 0.0;
        double d4 = 0.0;
        double d5 = 0.0;
        double d6 = 0.0;
        double d7 = 0.0;
        double d8 = 0.0;
        double d9 = 0.0;
        double d10 = 0.0;
        double d11 = 0.0;
        int i;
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
                timeStep = runSummary.adjustedOffset - runSummary2.adjustedOffset;
            }
            if (AppUtils.hasWheelRpm(runSummary.stepCount)) {
                if (runSummary2 != null && timeStep > 0.0) {
                    // Averages are time-weighted by the adjustedOffset delta, so the first sample only
                    // contributes to min and max. Example: 90 rpm for 2 and 100 rpm for 8 gives
                    // (180 + 800) / 10 = 98.
                    d2 += (double)runSummary.stepCount * timeStep;
                    d3 += timeStep;
                    wheelRpmSummed = true;
                }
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
                // Only increases are added, so a counter restart never subtracts from the total.
                accumWheelRevsDiff += runSummary.accumWheelRevs - runSummary2.accumWheelRevs;
            }
            if (AppUtils.isSensorValue(runSummary.crankRpm)) {
                if (runSummary2 != null && timeStep > 0.0) {
                    d4 += (double)runSummary.crankRpm * timeStep;
                    d5 += timeStep;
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
            if (AppUtils.isValidSample(runSummary.powerWatts)) {
                if (runSummary2 != null && timeStep > 0.0) {
                    d6 += (double)runSummary.powerWatts * timeStep;
                    d7 += timeStep;
                    powerSummed = true;
                    if (AppUtils.isValidSample(runSummary.smoothedPower)) {
                        // The adjusted average is the fourth root of the time-weighted mean of
                        // smoothedPower^4. Example: 200 and 300 over equal time give (1.6e9 + 8.1e9) / 2 =
                        // 4.85e9, and its fourth root is about 264.
                        d8 += Math.pow((double)runSummary.smoothedPower, 4.0) * timeStep;
                        d9 += timeStep;
                        adjustedPowerSummed = true;
                    }
                    if (AppUtils.hasPowerBalance(runSummary.powerBalancePercent)) {
                        d10 += (double)runSummary.powerBalancePercent * timeStep;
                        d11 += timeStep;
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
                if (timeStep > 0.0) {
                    movingAverage.add(timeStep, (double)runSummary.powerWatts);
                    movingAverage2.add(timeStep, (double)runSummary.powerWatts);
                    movingAverage3.add(timeStep, (double)runSummary.powerWatts);
                    movingAverage4.add(timeStep, (double)runSummary.powerWatts);
                    movingAverage5.add(timeStep, (double)runSummary.powerWatts);
                    movingAverage6.add(timeStep, (double)runSummary.powerWatts);
                    movingAverage7.add(timeStep, (double)runSummary.powerWatts);
                    if (AppUtils.isValidSample(runSummary.smoothedPower)) {
                        // Adjusted power: fourth root of the rolling mean of the fourth power
                        double pow4 = Math.pow((double)runSummary.smoothedPower, 4.0);
                        movingAverage8.add(timeStep, pow4);
                        Double d13 = movingAverage8.average();
                        // This is the fourth root of the rolling mean at the current position. The
                        // maximum across all positions is kept, with -1 meaning none yet.
                        int n = d13 != null ? (int)Math.round(Math.pow(d13, 0.25)) : -1;
                        if (AppUtils.isValidSample(n)) {
                            if (AppUtils.isValidSample(maxAdjustedPower20Sec)) {
                                if (n > maxAdjustedPower20Sec) {
                                    maxAdjustedPower20Sec = n;
                                }
                            } else {
                                maxAdjustedPower20Sec = n;
                            }
                        }
                        movingAverage9.add(timeStep, pow4);
                        Double d14 = movingAverage9.average();
                        int n2 = d14 != null ? (int)Math.round(Math.pow(d14, 0.25)) : -1;
                        if (AppUtils.isValidSample(n2)) {
                            if (AppUtils.isValidSample(maxAdjustedPower1Min)) {
                                if (n2 > maxAdjustedPower1Min) {
                                    maxAdjustedPower1Min = n2;
                                }
                            } else {
                                maxAdjustedPower1Min = n2;
                            }
                        }
                        movingAverage10.add(timeStep, pow4);
                        Double d15 = movingAverage10.average();
                        int n3 = d15 != null ? (int)Math.round(Math.pow(d15, 0.25)) : -1;
                        if (AppUtils.isValidSample(n3)) {
                            if (AppUtils.isValidSample(maxAdjustedPower5Min)) {
                                if (n3 > maxAdjustedPower5Min) {
                                    maxAdjustedPower5Min = n3;
                                }
                            } else {
                                maxAdjustedPower5Min = n3;
                            }
                        }
                        movingAverage11.add(timeStep, pow4);
                        Double d16 = movingAverage11.average();
                        int n4 = d16 != null ? (int)Math.round(Math.pow(d16, 0.25)) : -1;
                        if (AppUtils.isValidSample(n4)) {
                            if (AppUtils.isValidSample(maxAdjustedPower10Min)) {
                                if (n4 > maxAdjustedPower10Min) {
                                    maxAdjustedPower10Min = n4;
                                }
                            } else {
                                maxAdjustedPower10Min = n4;
                            }
                        }
                        movingAverage12.add(timeStep, pow4);
                        Double d17 = movingAverage12.average();
                        int n5 = d17 != null ? (int)Math.round(Math.pow(d17, 0.25)) : -1;
                        if (AppUtils.isValidSample(n5)) {
                            if (AppUtils.isValidSample(maxAdjustedPower20Min)) {
                                if (n5 > maxAdjustedPower20Min) {
                                    maxAdjustedPower20Min = n5;
                                }
                            } else {
                                maxAdjustedPower20Min = n5;
                            }
                        }
                        movingAverage13.add(timeStep, pow4);
                        Double d18 = movingAverage13.average();
                        int n6 = d18 != null ? (int)Math.round(Math.pow(d18, 0.25)) : -1;
                        if (AppUtils.isValidSample(n6)) {
                            if (AppUtils.isValidSample(maxAdjustedPower1Hr)) {
                                if (n6 > maxAdjustedPower1Hr) {
                                    maxAdjustedPower1Hr = n6;
                                }
                            } else {
                                maxAdjustedPower1Hr = n6;
                            }
                        }
                    }
                }
            }
            if (AppUtils.isValidReading(runSummary.sampleSpeed)) {
                double speed = runSummary.sampleSpeed;
                double d19 = AppUtils.square(speed);
                if (speedRangeSet) {
                    if (speed < minSpeed) {
                        minSpeed = speed;
                    } else if (speed > maxSpeed) {
                        maxSpeed = speed;
                    }
                    if (d19 < minSpeedSq) {
                        minSpeedSq = d19;
                    } else if (d19 > maxSpeedSq) {
                        maxSpeedSq = d19;
                    }
                } else {
                    minSpeed = speed;
                    maxSpeed = speed;
                    minSpeedSq = d19;
                    maxSpeedSq = d19;
                    speedRangeSet = true;
                }
            }
            if (!AppUtils.isValidReading(runSummary.ratio)) continue;
            double ratio = runSummary.ratio;
            double d20 = AppUtils.square(ratio);
            if (ratioRangeSet) {
                if (ratio < minRatio) {
                    minRatio = ratio;
                } else if (ratio > maxRatio) {
                    maxRatio = ratio;
                }
                if (d20 < minRatioSq) {
                    minRatioSq = d20;
                } else if (d20 > maxRatioSq) {
                    maxRatioSq = d20;
                }
                continue;
            }
            minRatio = ratio;
            maxRatio = ratio;
            minRatioSq = d20;
            maxRatioSq = d20;
            ratioRangeSet = true;
        }
        // The loop breaks at the first sample past the stop offset, so count is the number of
        // samples included. It never exceeds capacity.
        this.count = Math.min(i, this.capacity);
        if (wheelRpmSummed) {
            this.avgWheelRpm = (int)Math.round(d2 / d3);
        }
        if (crankRpmSummed) {
            this.avgCrankRpm = (int)Math.round(d4 / d5);
        }
        if (powerSummed) {
            this.avgPowerAll = (int)Math.round(d6 / d7);
        }
        if (adjustedPowerSummed) {
            this.avgAdjustedPowerExp = (int)Math.round(Math.pow(d8 / d9, 0.25));
        }
        if (powerBalanceSummed) {
            this.avgPowerBalance = (int)Math.round(d10 / d11);
        }
        // These hold the window ending at the last included sample, not a best window. Each is -1
        // when its meter has no average.
        Double average = movingAverage.average();
        this.avgPower3Sec = average != null ? (int)Math.round(average) : -1;
        average = movingAverage2.average();
        this.avgPower20Sec = average != null ? (int)Math.round(average) : -1;
        average = movingAverage3.average();
        this.avgPower1Min = average != null ? (int)Math.round(average) : -1;
        average = movingAverage4.average();
        this.avgPower5Min = average != null ? (int)Math.round(average) : -1;
        average = movingAverage5.average();
        this.avgPower10Min = average != null ? (int)Math.round(average) : -1;
        average = movingAverage6.average();
        this.avgPower20Min = average != null ? (int)Math.round(average) : -1;
        average = movingAverage7.average();
        this.avgPower1Hr = average != null ? (int)Math.round(average) : -1;
    }

    static void release() {
        cache = null;
    }

    static void updateBikeSpeedThreshold() {
        // The en_US locale uses 4828.032 / 3600, about 1.341, and others use 5000 / 3600, about
        // 1.389. The value is also saved to the meter row with key 1.
        AppUtils.bikeSpeedStoppedThreshold = LanguageManager.getLocaleString().equalsIgnoreCase("en_US") ? AppUtils.divide(4828.032, 3600.0) : AppUtils.divide(5000.0, 3600.0);
        SQLStatement sQLStatement = SQLStatement.getCachedStatement("UPDATE meter SET bikeSpeedStoppedThreshold=? WHERE key=1");
        sQLStatement.bindDouble(AppUtils.bikeSpeedStoppedThreshold);
        sQLStatement.step();
        sQLStatement.deactivate();
    }

    /**
     * Returns a speed: the series speed when weather is enabled, else the previous sample's speed,
     * else -1.
     */
    private double fallbackWheelRpm(int n) {
        RunSummary runSummary = this.samples[n];
        RunSummary runSummary2 = null;
        if (n > 0) {
            runSummary2 = this.samples[n - 1];
        }
        double d = -1.0;
        if (AppUtils.weatherEnabled && this.sourceHr != null) {
            Double d2 = this.sourceHr.speedAt(runSummary.timeSeconds);
            if (d2 != null) {
                d = d2;
            }
        }
        if (!AppUtils.isValidReading(d)) {
            d = runSummary2 != null ? (double)runSummary2.sampleSpeed : -1.0;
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

    RunSummary getLastSample() {
        RunSummary runSummary = null;
        // Null when count is 0. Since count can be cut short by the stop offset, this may not be
        // the last loaded sample.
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

    @Override
    boolean refresh() {
        int n;
        boolean hasCompact = RunDataMaintenance.hasCompactVersion(this.slot);
        // Compact runs are not reloaded here; only the base refresh runs.
        if (hasCompact) {
            super.refresh();
            ApplicationLog.logPair("RunSensorData update", "update when compact");
            return true;
        }
        int rowCount = this.countSensorRows(this.slot);
        boolean active = this.isActive(this.slot);
        // While this run is recording, the tail is reloaded on every refresh even when the row
        // count has not grown.
        boolean reloadTail = active && RunModel.getState() == RecordingState.Running;
        if (rowCount > this.capacity || reloadTail) {
            n = this.samples.length;
            if (rowCount > n) {
                // Growth adds 500 spare slots. Example: 1200 rows against a 1000-slot array gives
                // 1700. The copied tail is null, so the new slots are filled before use.
                int newLength = rowCount + 500;
                try {
                    this.samples = Arrays.copyOf(this.samples, newLength);
                    for (int i = n; i < newLength; ++i) {
                        this.samples[i] = new RunSummary();
                    }
                    super.refresh();
                }
                catch (Exception exception) {
                    // Failure to grow clears all samples, and the caller gets false.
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
                this.count = rowCount;
                this.capacity = rowCount;
                this.initRateMeters(n);
                this.loadRunRows(n);
                this.computeDerived(n);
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

    RunSummary[] getSamples() {
        // This is the live array. Its length can exceed capacity by the growth headroom, and slots
        // past count are outside the stop offset.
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
        // Grade is used only when the route chart is enabled, its series exists, and the centre
        // product exceeds 5625. Example: 75 x 75 = 5625 does not qualify.
        return this.computeCalories(!bl);
    }

    int getMaxAdjustedPower5Min() {
        return this.maxAdjustedPower5Min;
    }

    int getCapacity() {
        return this.capacity;
    }

    /**
     * Every call recomputes all aggregates; a negative value means the whole run.
     */
    void setStopOffset(double d) {
        this.stopOffset = d;
        this.resetAccumulators();
    }
}
