/*
 * Splits one run's samples into zone buckets and gathers per-bucket statistics in SessionData
 * objects. create checks ActivityStore.isEnabled, then load fetches up to seven sample streams for
 * the run, sets flags that decide which stream supplies speed, time and calorie values, reads the
 * threshold power, and calls dispatchByActivity, which picks one builder from the zone type and
 * those flags. Each builder walks one primary stream interval by interval, assigns each interval
 * to the bucket zoneIndexFor returns, and advances forward-only cursors over the other streams so
 * that their samples land in the bucket of the current primary sample. A final pass turns the sums
 * into averages and ratios, trims empty outer buckets and stores the list that getResults returns.
 */
package com.lanteza.meter;

import java.util.ArrayList;

// Aggregates a run's sample streams into per-zone session statistics.
final class SeriesBuilder {

    /**
     * lapSpeedEnabled, powerEnabled and cadenceEnabled come from a single else-if chain in load,
     * so at most one of them is true. The true one names the stream (distance, power or step
     * samples respectively) whose speed and time values feed totalTime, speedTime, speedDistance
     * and maxPower when that stream is read; when all three are false, only the primary stream of
     * buildSpeedSeries supplies those values.
     */
    private boolean lapSpeedEnabled;
    private boolean powerEnabled;
    private boolean cadenceEnabled;
    /**
     * gradientEnabled, altitudeEnabled, temperatureEnabled and strokeEnabled mark the one stream
     * chosen in load for elapsed time: calories differences of distance samples, maxY differences
     * of heart-rate samples, calories differences of power samples and calories differences of
     * step samples respectively. load sets at most one of them, so elapsedTime never sums two
     * streams for the same interval.
     */
    private boolean gradientEnabled;
    private boolean altitudeEnabled;
    private boolean temperatureEnabled;
    private boolean strokeEnabled;

    /**
     * Each stream field is filled by load from the same run index and is checked for null before a
     * builder reads it; in the builders a null stream leaves its cursor at -1, which turns its
     * merge loop off.
     */
    private TrackPoints distanceStream;
    private StatsSeries elevationStream;
    private CadenceRepo heartRateStream;
    private CompactRunData powerStream;
    private RunLapData runningStream;
    private AltitudeGraphBase auxStream;
    /**
     * weightCurve is sampled with altitudeAt at the positions of consecutive primary samples, and
     * the rise between them, clamped at zero, goes into lapMaxSpeed. When it is null both ends
     * read as 0.0, so nothing is added.
     */
    private StopSeries weightCurve;

    /**
     * Each filter flag switches a group of statistics off when it is true: isShowHeartRate the
     * speed and pace values, isShowAltitude totalTime and bodyWeight, isShowTime every elapsedTime
     * addition, isShowDistance the ascent and descent sums, and isShowLabels the label-stream
     * values.
     */
    private ViewFlags filter;
    /**
     * Only isUsingSteps is read from options; it decides, together with the distance data, whether
     * distance-stream speeds are capped when stored as maxPower.
     */
    private UserActivity options;
    /**
     * activity supplies the zone layout: getType selects the builder and the value to bucket,
     * zoneIndexFor maps a value to a bucket index, and getZoneCount fixes the number of buckets at
     * zoneCount + 2.
     */
    private ZoneSet activity;

    /**
     * thresholdPower stays 0 unless the ThresholdPower setting exists; only a positive value lets
     * finalisation compute intensity and training load.
     */
    private int thresholdPower;
    /**
     * results stays null until a builder reaches its end, so it is null when the zone type has no
     * builder, when speed and pace zones are switched off by isShowHeartRate, or when the chosen
     * builder finds its primary stream null.
     */
    private ArrayList results;

    /**
     * The constructor does no work; create pairs it with load, which fills every field and
     * computes results in one go, so an instance returned by create is already finished.
     */
    private SeriesBuilder() {
    }

    /**
     * Runs once per instance, before getResults can return anything. It fills the stream and
     * setting fields, sets the flags, and ends by building the results; the flags are decided
     * before dispatch because every builder reads them.
     */
    private void load(ZoneSet zoneSet, int index) {
        activity = zoneSet;
        // Every factory receives the same index, so all seven streams describe one run.
        // heartRateStream and runningStream come from the OrNull factories, and every later use
        // checks the fields for null before reading them.
        distanceStream = TrackPoints.forIndex(index);
        elevationStream = StatsSeries.fromIndex(index);
        heartRateStream = CadenceRepo.forRunOrNull(index);
        powerStream = CompactRunData.create(index);
        runningStream = RunLapData.forRunOrNull(index);
        auxStream = AltitudeGraphBase.forRun(index);
        weightCurve = StopSeries.createSeries(index);
        // The chain tests step distance first, then average power, then coordinates, so a run with
        // step distance gets cadenceEnabled even when it also has power data. When none of the
        // three checks passes, all three flags stay false and dispatch falls back to the distance
        // samples for speed zones.
        if (RunStepData.hasStepDistance(index)) {
            cadenceEnabled = true;
        } else if (RunSensorData.hasAveragePowerData(index)) {
            powerEnabled = true;
        } else if (CadenceSensorCheck.hasCoordinates(index)) {
            lapSpeedEnabled = true;
        }

        // Only the first stream with calorie data is used for elapsed-time accumulation.
        boolean calorieDataFound = false;

        // The heart-rate stream is tried first and each later block runs only while
        // calorieDataFound is false. A source is taken only when its data object is non-null, so a
        // stream that reports calorie data but returns no data object falls through to the next
        // source.
        if (heartRateStream != null && RunHeartRateData.hasCalorieData(index)) {
            RunHeartRateData runData = heartRateStream.getHeartRateData();
            if (runData != null) {
                runData.getCalories();
                altitudeEnabled = true;
                calorieDataFound = true;
            }
        }
        // Power-stream calories are used only when the heart-rate stream did not take the role; a
        // successful match sets temperatureEnabled.
        if (!calorieDataFound && powerStream != null && RunSensorData.hasCalorieData(index)) {
            RunSensorData runData = powerStream.getRawRun();
            if (runData != null) {
                runData.getCalories();
                temperatureEnabled = true;
                calorieDataFound = true;
            }
        }
        // Step-stream calories come third; calculateCalories is called on the lap set before
        // strokeEnabled marks this stream as the elapsed-time source.
        if (!calorieDataFound && runningStream != null && RunStepData.hasCalorieData(index)) {
            RunStepData runData = runningStream.getLapSet();
            if (runData != null) {
                runData.calculateCalories();
                strokeEnabled = true;
                calorieDataFound = true;
            }
        }
        // The distance stream is the last source. Besides calorie data it needs the
        // CaloriesUseElevation setting and a data object; if either is missing, no calorie flag is
        // set and no builder adds anything to elapsedTime.
        if (!calorieDataFound && distanceStream != null && CadenceSensorCheck.isCalorieRun(index)) {
            ActivityStore settings = ActivityStore.getSetting(index, ItemSet.of(FieldKey.CaloriesUseElevation));
            if (settings != null) {
                CadenceSensorCheck dataModel = distanceStream.getData();
                if (dataModel != null) {
                    // computeCalories receives the inverse of the setting, so a setting that is on
                    // passes false.
                    dataModel.computeCalories(!settings.isOn());
                    gradientEnabled = true;
                }
            }
        }

        // options and filter are read before dispatch because every builder calls methods on both
        // without a null check.
        options = ActivityStore.getActivity(index);
        filter = ActivityStore.getViewFlags(index);
        // Without a ThresholdPower setting, thresholdPower keeps its default 0, which later skips
        // intensity and training load.
        ActivityStore store = ActivityStore.getSetting(index, ItemSet.of(FieldKey.ThresholdPower));
        if (store != null) {
            thresholdPower = store.getValue();
        }
        // Dispatching last means the builder sees every stream, flag and setting already in place.
        dispatchByActivity();
    }

    /**
     * Runs at most one builder, chosen from the zone type; the builder it runs is what writes
     * results.
     */
    private void dispatchByActivity() {
        switch (activity.getType()) {
        case Speed:
        case RunSpeed:
        case WalkSpeed:
        case CycleSpeed:
        case RunPace:
        case WalkPace:
            // For speed and pace zones nothing is built while isShowHeartRate is true. Otherwise
            // the primary stream follows the flag load set: step samples when cadenceEnabled,
            // power samples when powerEnabled, and the distance samples in every other case,
            // including when lapSpeedEnabled is set.
            if (!filter.isShowHeartRate()) {
                if (cadenceEnabled) {
                    buildCadenceSeries();
                } else if (powerEnabled) {
                    buildPowerSeries();
                } else {
                    buildSpeedSeries();
                }
            }
            break;
        // Power and crank-cadence zones always use the power samples as primary, whatever flag
        // load set; with powerEnabled false, speed and time values then come only from the merged
        // distance or step stream.
        case Power:
        case CycleCadence:
            buildPowerSeries();
            break;
        // Step-cadence zones always use the step samples as primary, even when cadenceEnabled is
        // false.
        case StepCadence:
            buildCadenceSeries();
            break;
        // Heart-rate zones use the heart-rate samples as primary.
        case HeartRate:
            buildHeartRateSeries();
            break;
        // Any other zone type builds nothing and leaves results null.
        default:
            break;
        }
    }

    /**
     * Builds buckets for speed and pace zones with the distance samples as primary: timeOffset is
     * the position, adjustedOffset differences are the interval weight, and speed is the bucketed
     * value. dispatch reaches it only when cadenceEnabled and powerEnabled are both false.
     */
    private void buildSpeedSeries() {
        // Without distance samples nothing is built and results stays null.
        if (distanceStream == null) {
            return;
        }
        int zoneCount = activity.getZoneCount();
        // Two extra buckets surround the zones: only indices 1 to zoneCount receive a display
        // number and colour, taken from zone i - 1. Example: with 3 zones, buckets 0 to 4 exist
        // and bucket 2 shows the number and colour of zone 1.
        int totalBuckets = zoneCount + 2;
        ArrayList sessions = new ArrayList();

        // Buckets are added in index order, so a bucket's list position equals the index
        // zoneIndexFor returns until the trim at the end removes outer buckets.
        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = new SessionData();
            session.setName(activity.formatLabel(i, true));
            session.setSport(activity.rangeKind(i));
            session.setOffset(activity.lowerBoundaryAt(i));
            session.setCalibration(activity.boundaryAt(i));
            // Pace zones store both boundaries as reciprocals, so a boundary of 4.0 becomes 0.25.
            if (activity.isPaceBased()) {
                session.setOffset(AppUtils.reciprocal(session.getOffset()));
                session.setCalibration(AppUtils.reciprocal(session.getCalibration()));
            }
            session.setLabel(activity.zoneNameAt(i));
            // Bucket 0 and bucket zoneCount + 1 are left out here and keep the status and activity
            // type SessionData starts with.
            if (i > 0 && i < 1 + zoneCount) {
                session.setStatus(activity.getDisplayNumber(i - 1));
                session.setActivityType(activity.getZoneColor(i - 1));
            }
            sessions.add(session);
        }

        // rawRunCount comes from the data's getSize, while each secondary stream's count below
        // comes from size() - 1 and means its last index.
        RunStatsSnapshot[] rawRun = null;
        int rawRunCount = 0;
        TrackPoints trackPoints = distanceStream;
        if (trackPoints != null) {
            rawRun = distanceStream.getData().getSamples();
            rawRunCount = distanceStream.getData().getSize();
        }
        // Each secondary stream gets a sample array, a count holding its last index and a cursor
        // at its current sample; the cursor starts at 0 when the stream exists and stays at -1
        // otherwise, and -1 keeps its merge loop off.
        AltitudeSample[] altitudeRun = null;
        int altitudeCount = -1;
        int altitudeCursor = -1;
        StatsSeries statsSeries = elevationStream;
        if (statsSeries != null) {
            altitudeRun = statsSeries.getData().getSamples();
            // A cursor equal to the count means the stream is used up. With a single sample the
            // count is 0, equal to the starting cursor, so that stream never contributes.
            altitudeCount = elevationStream.size() - 1;
            altitudeCursor = 0;
        }
        SampleRecord[] heartRateRun = null;
        int heartRateCount = -1;
        int heartRateCursor = -1;
        CadenceRepo cadenceRepo = heartRateStream;
        if (cadenceRepo != null) {
            heartRateRun = cadenceRepo.getHeartRateData().getSamples();
            heartRateCount = heartRateStream.size() - 1;
            heartRateCursor = 0;
        }
        RunSummary[] powerRun = null;
        int powerCount = -1;
        int powerCursor = -1;
        CompactRunData compactRunData = powerStream;
        if (compactRunData != null) {
            powerRun = compactRunData.getRawRun().getSamples();
            powerCount = powerStream.size() - 1;
            powerCursor = 0;
        }
        ElevationSample[] elevationRun = null;
        int elevationCount = -1;
        int elevationCursor = -1;
        RunLapData runLapData = runningStream;
        if (runLapData != null) {
            elevationRun = runningStream.getLapSet().getSamples();
            elevationCount = runningStream.size() - 1;
            elevationCursor = 0;
        }
        LabelBounds[] labelRun = null;
        int labelCount = -1;
        int labelCursor = -1;
        AltitudeGraphBase graphBase = auxStream;
        if (graphBase != null) {
            labelRun = auxStream.getSeries().getSamples();
            labelCount = auxStream.size() - 1;
            labelCursor = 0;
        }
        // Distance-stream speeds are capped only when the options ask for steps and the distance
        // data reports a long speed range; the cap is then getMaxLongSpeed.
        boolean runUsesSteps = options.isUsingSteps() && distanceStream != null
                && distanceStream.getData().hasLongSpeedRange();
        double maxPowerThreshold = 0.0;
        if (runUsesSteps && distanceStream != null) {
            maxPowerThreshold = distanceStream.getData().getMaxLongSpeed();
        }
        // lapDistance sums the weight of every bucketed interval and totalElevation the primary
        // distanceDelta values added to totalTime; finalisation divides each bucket's sums by
        // these totals.
        double lapDistance = 0.0;
        double totalElevation = 0.0;
        // firstSession is the bucket zoneIndexFor assigns to 0.0; it is looked up once and
        // receives the weight rises of buckets whose offset is positive.
        SessionData firstSession = (SessionData) sessions.get(activity.zoneIndexFor(0.0));

        // The loop starts at 1 because each interval needs the sample before it; sample 0 only
        // serves as the first previous sample.
        for (int i = 1; i < rawRunCount; i++) {
            int bucketIndex = -1;
            // The speed and pace cases both pass the raw speed to zoneIndexFor unchanged; any
            // other type leaves bucketIndex at -1.
            switch (activity.getType()) {
            case Speed:
            case RunSpeed:
            case WalkSpeed:
            case CycleSpeed:
                if (AppUtils.isValidValue(rawRun[i].speed)) {
                    bucketIndex = activity.zoneIndexFor(rawRun[i].speed);
                }
                break;
            case RunPace:
            case WalkPace:
                if (AppUtils.isValidValue(rawRun[i].speed)) {
                    bucketIndex = activity.zoneIndexFor(rawRun[i].speed);
                }
                break;
            default:
                break;
            }
            // An interval with no valid bucket is skipped whole: its weight is not counted and the
            // secondary cursors do not move, so secondary samples before it are taken by the next
            // bucketed primary sample instead.
            if (bucketIndex < 0) {
                continue;
            }
            SessionData session = (SessionData) sessions.get(bucketIndex);
            // Negative differences are clamped to zero so a backward step cannot lower any total.
            // Example: adjustedOffset 120 then 118 adds 0, not -2.
            double deltaDistance = rawRun[i].adjustedOffset - rawRun[i - 1].adjustedOffset;
            if (deltaDistance < 0.0) {
                deltaDistance = 0.0;
            }
            session.addLapMinSpeed(deltaDistance);
            lapDistance += deltaDistance;

            // altitudeAt is read at both ends of the interval and only a rise is kept.
            double weightBefore = 0.0;
            if (weightCurve != null) {
                weightBefore = weightCurve.altitudeAt(rawRun[i - 1].timeOffset);
            }
            double weightAfter = 0.0;
            if (weightCurve != null) {
                weightAfter = weightCurve.altitudeAt(rawRun[i].timeOffset);
            }
            double weightDelta = weightAfter - weightBefore;
            if (weightDelta < 0.0) {
                weightDelta = 0.0;
            }
            // A rise in a bucket whose offset is positive is moved to firstSession; a rise in any
            // other bucket, and every zero, stays in the current bucket. Example: a rise of 3 in a
            // bucket with offset 2.5 is added to the bucket for 0.0.
            if (weightDelta > 0.0 && session.getOffset() > 0.0) {
                if (firstSession != null) {
                    firstSession.addLapMaxSpeed(weightDelta);
                }
            } else {
                session.addLapMaxSpeed(weightDelta);
            }

            // Each distanceDelta goes into both the bucket's totalTime and totalElevation, so the
            // bodyWeight share computed later compares like with like.
            if (!filter.isShowAltitude()) {
                session.addTotalTime(rawRun[i].distanceDelta);
                totalElevation += rawRun[i].distanceDelta;
            }

            // speedTime sums interval weights and speedDistance sums speed times weight;
            // computeSpeedRatio may divide them into a weighted mean speed.
            if (!filter.isShowHeartRate()) {
                session.addSpeedTime(deltaDistance);
                session.addSpeedDistance(rawRun[i].speed * deltaDistance);
                if (AppUtils.isValidValue(rawRun[i].speed) && rawRun[i].speed > session.getMaxPower()) {
                    // With runUsesSteps the stored maximum is capped: a speed of 6.2 with a cap of
                    // 5.5 is stored as 5.5. The comparison still uses the uncapped speed, so later
                    // samples above the cap keep writing 5.5.
                    if (runUsesSteps) {
                        float candidate = rawRun[i].speed;
                        session.setMaxPower(candidate > maxPowerThreshold ? maxPowerThreshold : candidate);
                    } else {
                        session.setMaxPower(rawRun[i].speed);
                    }
                }
            }

            // The primary stream supplies elapsed time only when load chose the distance samples
            // as the calorie source.
            if (!filter.isShowTime() && gradientEnabled) {
                double elapsedDelta = rawRun[i].calories - rawRun[i - 1].calories;
                if (elapsedDelta < 0.0) {
                    elapsedDelta = 0.0;
                }
                session.addElapsedTime(elapsedDelta);
            }

            // The secondary loops work as a merge: each primary sample moves every cursor forward
            // past all secondary samples positioned before it, and those samples are added to the
            // current bucket. Cursors never move back, so the merge assumes every stream is
            // ordered by position. Example: primary samples at 0, 10 and 20 and altitude samples
            // at 5, 12, 15 and 22: at 10 nothing moves; at 20 the samples at 12 and 15 are added,
            // each as its difference from the sample before, and 22 waits.
            if (altitudeCursor >= 0 && altitudeCursor != altitudeCount) {
                // The guard above keeps cursor + 1 inside the array on entry, and the break at the
                // last index ends the loop before it could read past the end.
                while (altitudeRun[altitudeCursor + 1].timeOffset < rawRun[i].timeOffset) {
                    int previous = altitudeCursor++;
                    if (!filter.isShowDistance()) {
                        // ascent and descent differences are clamped and summed into totalRecovery
                        // and totalCalories, which no finalisation step uses here; with
                        // isShowDistance true the cursor still advances but nothing is added.
                        double step = altitudeRun[altitudeCursor].ascent - altitudeRun[previous].ascent;
                        if (step < 0.0) {
                            step = 0.0;
                        }
                        session.addTotalRecovery(step);
                        double energyStep = altitudeRun[altitudeCursor].descent - altitudeRun[previous].descent;
                        if (energyStep < 0.0) {
                            energyStep = 0.0;
                        }
                        session.addTotalCalories(energyStep);
                    }
                    // Stopping at the last sample leaves the cursor equal to the count, so the
                    // outer guard keeps this loop off for all later primary samples.
                    if (altitudeCursor == altitudeCount) {
                        break;
                    }
                }
            }

            // Heart-rate samples use minX as position, minY differences as weight and index as the
            // value. This loop reads the pair at cursor and cursor + 1 and advances at the end,
            // which visits the same samples as the loops that advance first.
            if (heartRateCursor >= 0 && heartRateCursor != heartRateCount) {
                while (heartRateRun[heartRateCursor + 1].minX < rawRun[i].timeOffset) {
                    double energyDelta = heartRateRun[heartRateCursor + 1].minY - heartRateRun[heartRateCursor].minY;
                    if (energyDelta < 0.0) {
                        energyDelta = 0.0;
                    }
                    // maxY differences count as elapsed time only when load chose the heart-rate
                    // stream for calories.
                    if (!filter.isShowTime() && altitudeEnabled) {
                        double timeDelta = heartRateRun[heartRateCursor + 1].maxY - heartRateRun[heartRateCursor].maxY;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    // pauseCount keeps the largest valid index in the bucket, while
                    // totalAltitudeGain and totalDescent hold the weight sum and the weighted
                    // index sum that finalisation divides into endIndex. Example: 140 over 60 and
                    // 160 over 30 give 13200 / 90, about 146.7, stored as 146.
                    if (AppUtils.isValidIndex(heartRateRun[heartRateCursor + 1].index)) {
                        if (heartRateRun[heartRateCursor + 1].index > session.getPauseCount()) {
                            session.setPauseCount(heartRateRun[heartRateCursor + 1].index);
                        }
                        session.addTotalAltitudeGain(energyDelta);
                        session.addTotalDescent(heartRateRun[heartRateCursor + 1].index * energyDelta);
                    }
                    heartRateCursor++;
                    if (heartRateCursor == heartRateCount) {
                        break;
                    }
                }
            }

            if (powerCursor >= 0 && powerCursor != powerCount) {
                // Power samples use timeSeconds as their position and adjustedOffset differences as
                // the interval weight.
                while (powerRun[powerCursor + 1].timeSeconds < rawRun[i].timeOffset) {
                    // This weight is an adjustedOffset difference within the power stream, not a
                    // primary-stream difference, so the power averages of a bucket are weighted by
                    // power-stream intervals alone.
                    double elevationDelta = powerRun[powerCursor + 1].adjustedOffset - powerRun[powerCursor].adjustedOffset;
                    if (elevationDelta < 0.0) {
                        elevationDelta = 0.0;
                    }
                    // Power-sample calories count as elapsed time only when load chose the power
                    // stream for calories.
                    if (!filter.isShowTime() && temperatureEnabled) {
                        double timeDelta = powerRun[powerCursor + 1].calories - powerRun[powerCursor].calories;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    // For crankRpm, the largest value is kept and a distance-weighted sum
                    // builds the average later stored as heartRateZone. Example: 80 over 100 and
                    // 90 over 300 give 35000 / 400 = 87.5, which is stored as 87.
                    if (AppUtils.isValidFloat(powerRun[powerCursor + 1].crankRpm)) {
                        if (powerRun[powerCursor + 1].crankRpm > session.getStartIndex()) {
                            session.setStartIndex(powerRun[powerCursor + 1].crankRpm);
                        }
                        session.addLapAscent(elevationDelta);
                        session.addLapAvgCadence(powerRun[powerCursor + 1].crankRpm * elevationDelta);
                    }
                    // cadenceZone keeps the largest valid powerWatts in the bucket; finalisation
                    // derives averagePower, normalizedPower and averageBalance only when it is
                    // valid.
                    if (AppUtils.isValidPositive(powerRun[powerCursor + 1].powerWatts)) {
                        if (powerRun[powerCursor + 1].powerWatts > session.getCadenceZone()) {
                            session.setCadenceZone(powerRun[powerCursor + 1].powerWatts);
                        }
                        // powerWatts builds averagePower in the same weighted way. smoothedPower and
                        // avgScore are weighted only over intervals where they are valid, each
                        // with its own weight sum, so numerator and denominator cover the same
                        // intervals.
                        session.addTotalSpeed(elevationDelta);
                        session.addTotalPower(powerRun[powerCursor + 1].powerWatts * elevationDelta);
                        // smoothedPower enters as its fourth power times the weight, the numerator
                        // of the normalized power derived in finalisation.
                        if (AppUtils.isValidPositive(powerRun[powerCursor + 1].smoothedPower)) {
                            session.addTotalCadence(elevationDelta);
                            session.addPowerToFourth(Math.pow(powerRun[powerCursor + 1].smoothedPower, 4.0) * elevationDelta);
                        }
                        // avgScore counts only when isValidBalance passes and only inside
                        // intervals with valid powerWatts.
                        if (AppUtils.isValidBalance(powerRun[powerCursor + 1].avgScore)) {
                            session.addBalanceTime(elevationDelta);
                            session.addTotalHeartRate(powerRun[powerCursor + 1].avgScore * elevationDelta);
                        }
                    }
                    // The stepCount difference is added as is, without the zero clamp used for the
                    // other differences, so a drop lowers the counter. Example: 410 then 402 adds
                    // -8.
                    session.addCounter(powerRun[powerCursor + 1].stepCount - powerRun[powerCursor].stepCount);
                    powerCursor++;
                    if (powerCursor == powerCount) {
                        break;
                    }
                }
            }

            // Step samples use time as position and distance differences as weight. cadenceEnabled
            // is false whenever this builder runs, so here only the lapIndex, powerZone and
            // elapsed-time parts of this loop add anything.
            if (elevationCursor >= 0 && elevationCursor != elevationCount) {
                while (elevationRun[elevationCursor + 1].time < rawRun[i].timeOffset) {
                    double routeDelta = elevationRun[elevationCursor + 1].distance - elevationRun[elevationCursor].distance;
                    if (routeDelta < 0.0) {
                        routeDelta = 0.0;
                    }
                    // lapIndex ends as the sum of valid steps values: while the bucket's lapIndex
                    // fails isValidAltitude the value replaces it, and afterwards each value is
                    // added.
                    if (AppUtils.isValidAltitude(elevationRun[elevationCursor + 1].steps)) {
                        if (AppUtils.isValidAltitude(session.getLapIndex())) {
                            session.addLapIndex(elevationRun[elevationCursor + 1].steps);
                        } else {
                            session.setLapIndex(elevationRun[elevationCursor + 1].steps);
                        }
                    }
                    // powerZone keeps the highest valid stepsPerMinute; finalisation may still
                    // raise it to cadenceFloor.
                    if (AppUtils.isValidCadence(elevationRun[elevationCursor + 1].stepsPerMinute)
                            && elevationRun[elevationCursor + 1].stepsPerMinute > session.getPowerZone()) {
                        session.setPowerZone(elevationRun[elevationCursor + 1].stepsPerMinute);
                    }
                    if (cadenceEnabled) {
                        if (!filter.isShowAltitude()) {
                            double timeStep = elevationRun[elevationCursor + 1].time - elevationRun[elevationCursor].time;
                            if (timeStep < 0.0) {
                                timeStep = 0.0;
                            }
                            session.addTotalTime(timeStep);
                        }
                        if (!filter.isShowHeartRate()) {
                            if (AppUtils.isValidValue(elevationRun[elevationCursor + 1].speed)) {
                                session.addSpeedTime(routeDelta);
                                session.addSpeedDistance(elevationRun[elevationCursor + 1].speed * routeDelta);
                            }
                            if (AppUtils.isValidValue(elevationRun[elevationCursor + 1].speed)
                                    && elevationRun[elevationCursor + 1].speed > session.getMaxPower()) {
                                session.setMaxPower(elevationRun[elevationCursor + 1].speed);
                            }
                        }
                    }
                    // Step-sample calories count as elapsed time only when load chose the step
                    // stream for calories.
                    if (!filter.isShowTime() && strokeEnabled) {
                        double calorieStep = elevationRun[elevationCursor + 1].calories - elevationRun[elevationCursor].calories;
                        if (calorieStep < 0.0) {
                            calorieStep = 0.0;
                        }
                        session.addElapsedTime(calorieStep);
                    }
                    elevationCursor++;
                    if (elevationCursor == elevationCount) {
                        break;
                    }
                }
            }

            // Label samples use left as position, top differences as weight and bottom as the
            // value; their weighted sum and weight sum later give averageElevation.
            if (labelCursor >= 0 && labelCursor != labelCount) {
                while (labelRun[labelCursor + 1].left < rawRun[i].timeOffset) {
                    double labelWeight = labelRun[labelCursor + 1].top - labelRun[labelCursor].top;
                    if (labelWeight < 0.0) {
                        labelWeight = 0.0;
                    }
                    // The sample is ignored when isShowLabels is true or bottom fails
                    // isValidElevation; the cursor advances either way.
                    if (!filter.isShowLabels() && AppUtils.isValidElevation(labelRun[labelCursor + 1].bottom)) {
                        if (labelRun[labelCursor + 1].bottom < session.getMinAltitude()) {
                            session.setLastAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        if (labelRun[labelCursor + 1].bottom > session.getLastAltitude()) {
                            session.setMinAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        // totalDistance collects the weights and totalWork the weighted bottoms,
                        // so both sums cover the same samples.
                        session.addTotalDistance(labelWeight);
                        session.addTotalWork(labelRun[labelCursor + 1].bottom * labelWeight);
                    }
                    labelCursor++;
                    if (labelCursor == labelCount) {
                        break;
                    }
                }
            }
        }

        // The final pass visits every bucket, empty ones included, in index order; most values are
        // derived only for buckets with a positive lapMinSpeed, while the speed and pace
        // adjustments after that block apply to all buckets.
        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = (SessionData) sessions.get(i);
            if (session.getLapMinSpeed() > 0.0) {
                // lapTime is the bucket's share of all bucketed weight. Example: 300 of 1200 gives
                // 0.25. Each bucket's sum is part of lapDistance, so the cap at 1.0 only absorbs
                // rounding.
                double ratio = session.getLapMinSpeed() / lapDistance;
                if (ratio > 1.0) {
                    ratio = 1.0;
                }
                session.setLapTime(ratio);
                if (!filter.isShowAltitude()) {
                    if (session.getTotalTime() > 0.0) {
                        // bodyWeight is the bucket's share of totalElevation; in this builder only
                        // primary distanceDelta values reach totalTime and each also enters
                        // totalElevation, so the cap only absorbs rounding. Example: 150 of 600
                        // gives 0.25.
                        double weightRatio = session.getTotalTime() / totalElevation;
                        if (weightRatio > 1.0) {
                            weightRatio = 1.0;
                        }
                        session.setBodyWeight(weightRatio);
                    }
                    // computeSpeedRatio receives the bucket index i, which it compares with
                    // zoneIndexFor; in this builder it runs only while isShowAltitude is false.
                    computeSpeedRatio(session, i);
                }
                // The int casts truncate: endIndex and markerIndex drop the fraction, while
                // averagePower, normalizedPower and averageBalance are rounded with Math.round.
                if (AppUtils.isValidIndex(session.getPauseCount())) {
                    session.setEndIndex((int) (session.getTotalDescent() / session.getTotalAltitudeGain()));
                }
                if (AppUtils.isValidFloat(session.getStartIndex())) {
                    session.setMarkerIndex((int) (session.getLapAvgCadence() / session.getLapAscent()));
                }
                // averagePower is totalPower over totalSpeed. Example: 200 over 60 and 260 over 40
                // give 22400 / 100 = 224.
                if (AppUtils.isValidPositive(session.getCadenceZone())) {
                    session.setAveragePower((int) Math.round(session.getTotalPower() / session.getTotalSpeed()));
                    if (session.getTotalCadence() > 0.0) {
                        session.setNormalizedPower((int) Math.round(Math.pow(session.getPowerToFourth() / session.getTotalCadence(), 0.25)));
                    }
                    // averageBalance is the weighted mean avgScore over balanceTime. Example: 48
                    // over 100 and 52 over 100 give 50.
                    if (session.getBalanceTime() > 0.0) {
                        session.setAverageBalance((int) Math.round(session.getTotalHeartRate() / session.getBalanceTime()));
                    }
                }
                // The values built on normalized power need a valid normalizedPower; intensity and
                // training load also need a positive thresholdPower, and training load takes
                // lapMinSpeed as the bucket's weight sum.
                if (AppUtils.isValidPositive(session.getNormalizedPower())) {
                    if (AppUtils.isValidPositive(session.getAveragePower())) {
                        session.setPowerRatio(AppUtils.computePowerRatio(session.getNormalizedPower(), session.getAveragePower()));
                    }
                    if (thresholdPower > 0) {
                        session.setIntensity(AppUtils.computeIntensity(session.getNormalizedPower(), thresholdPower));
                        if (session.getLapMinSpeed() > 0.0) {
                            session.setTrainingLoad(AppUtils.computeTrainingLoad(session.getLapMinSpeed(), session.getNormalizedPower(), thresholdPower));
                        }
                    }
                }
                // lapRate is computed by computeRate from the step sum and the bucket's weight
                // sum, only when lapIndex is valid.
                if (AppUtils.isValidAltitude(session.getLapIndex())) {
                    session.setLapRate(AppUtils.computeRate(session.getLapIndex(), session.getLapMinSpeed()));
                }
                // powerZone is raised to the session's cadenceFloor when both are valid and the
                // maximum lies below it. Example: 162 with a floor of 170 becomes 170.
                if (AppUtils.isValidCadence(session.getPowerZone()) && AppUtils.isValidCadence(session.getCadenceFloor())
                        && session.getPowerZone() < session.getCadenceFloor()) {
                    session.setPowerZone(session.getCadenceFloor());
                }
                // averageElevation is the weighted mean of label bottoms. Example: 100 over 2 and
                // 130 over 1 give 330 / 3 = 110.
                if (AppUtils.isValidElevation(session.getLastAltitude())) {
                    session.setAverageElevation(session.getTotalWork() / session.getTotalDistance());
                }
            }
            // These speed and pace adjustments run for every bucket, empty ones included, unless
            // isShowHeartRate is true.
            if (!filter.isShowHeartRate()) {
                if (session.getMaxPower() > 0.0) {
                    // minPace starts as the reciprocal of the bucket's maximum speed, so 4.0 gives
                    // 0.25.
                    session.setMinPace(AppUtils.reciprocal(session.getMaxPower()));
                }
                // minPace was taken from the unraised maximum. Example: maxPower 3.0 with
                // zoneMaxSpeed 3.5 first gives minPace about 0.333, then maxPower becomes 3.5, and
                // minPace is lowered only if it exceeds zoneMinPace.
                if (AppUtils.isValidValue(session.getMaxPower()) && session.getMaxPower() < session.getZoneMaxSpeed()) {
                    session.setMaxPower(session.getZoneMaxSpeed());
                }
                if (AppUtils.isValidPace(session.getMinPace()) && session.getMinPace() > session.getZoneMinPace()) {
                    session.setMinPace(session.getZoneMinPace());
                }
            }
        }

        // Only the outer buckets are trimmed, first then last; an empty inner bucket stays in the
        // list. Example: with 3 zones and both outer buckets empty, 5 buckets become 3.
        if (((SessionData) sessions.get(0)).getLapMinSpeed() == 0.0) {
            sessions.remove(0);
        }
        // After the first removal, sessions.size() - 1 still points at the original last bucket;
        // with two buckets that are both empty the list ends empty.
        if (((SessionData) sessions.get(sessions.size() - 1)).getLapMinSpeed() == 0.0) {
            sessions.remove(sessions.size() - 1);
        }
        // results is assigned only here, after the list is complete.
        results = sessions;
    }

    /**
     * Builds buckets for heart-rate zones with the heart-rate samples as primary: minX is the
     * position, minY differences are the weight and index is the bucketed value. No totalElevation
     * is kept, so bodyWeight is never set here.
     */
    private void buildHeartRateSeries() {
        // Without heart-rate samples nothing is built and results stays null.
        if (heartRateStream == null) {
            return;
        }
        int zoneCount = activity.getZoneCount();
        // The bucket layout is built exactly as in the other builders, so list positions match the
        // indices zoneIndexFor returns.
        int totalBuckets = zoneCount + 2;
        ArrayList sessions = new ArrayList();

        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = new SessionData();
            session.setName(activity.formatLabel(i, true));
            session.setSport(activity.rangeKind(i));
            session.setOffset(activity.lowerBoundaryAt(i));
            session.setCalibration(activity.boundaryAt(i));
            if (activity.isPaceBased()) {
                session.setOffset(AppUtils.reciprocal(session.getOffset()));
                session.setCalibration(AppUtils.reciprocal(session.getCalibration()));
            }
            session.setLabel(activity.zoneNameAt(i));
            if (i > 0 && i < 1 + zoneCount) {
                session.setStatus(activity.getDisplayNumber(i - 1));
                session.setActivityType(activity.getZoneColor(i - 1));
            }
            sessions.add(session);
        }

        // The primary count comes from getSampleCount, not from the stream's size.
        SampleRecord[] rawRun = null;
        int rawRunCount = 0;
        if (heartRateStream != null) {
            rawRun = heartRateStream.getHeartRateData().getSamples();
            rawRunCount = heartRateStream.getHeartRateData().getSampleCount();
        }
        // The distance stream becomes a secondary stream here, with the same cursor and last-index
        // convention as the others.
        RunStatsSnapshot[] speedRun = null;
        int speedCursor = -1;
        int speedCount = -1;
        TrackPoints trackPoints = distanceStream;
        if (trackPoints != null) {
            speedRun = distanceStream.getData().getSamples();
            speedCursor = 0;
            speedCount = distanceStream.size() - 1;
        }
        AltitudeSample[] altitudeRun = null;
        int altitudeCount = -1;
        int altitudeCursor = -1;
        StatsSeries statsSeries = elevationStream;
        if (statsSeries != null) {
            altitudeRun = statsSeries.getData().getSamples();
            altitudeCount = elevationStream.size() - 1;
            altitudeCursor = 0;
        }
        RunSummary[] powerRun = null;
        int powerCount = -1;
        int powerCursor = -1;
        CompactRunData compactRunData = powerStream;
        if (compactRunData != null) {
            powerRun = compactRunData.getRawRun().getSamples();
            powerCount = powerStream.size() - 1;
            powerCursor = 0;
        }
        ElevationSample[] elevationRun = null;
        int elevationCount = -1;
        int elevationCursor = -1;
        RunLapData runLapData = runningStream;
        if (runLapData != null) {
            elevationRun = runningStream.getLapSet().getSamples();
            elevationCount = runningStream.size() - 1;
            elevationCursor = 0;
        }
        LabelBounds[] labelRun = null;
        int labelCount = -1;
        int labelCursor = -1;
        AltitudeGraphBase graphBase = auxStream;
        if (graphBase != null) {
            labelRun = auxStream.getSeries().getSamples();
            labelCount = auxStream.size() - 1;
            labelCursor = 0;
        }
        // The cap applies to distance-stream speeds only, which here arrive through the merge
        // loop.
        boolean runUsesSteps = options.isUsingSteps() && distanceStream != null
                && distanceStream.getData().hasLongSpeedRange();
        double maxPowerThreshold = 0.0;
        if (runUsesSteps && distanceStream != null) {
            maxPowerThreshold = distanceStream.getData().getMaxLongSpeed();
        }
        // Only lapDistance is kept; nothing here plays the role of totalElevation.
        double lapDistance = 0.0;

        for (int i = 1; i < rawRunCount; i++) {
            int bucketIndex = -1;
            switch (activity.getType()) {
            // Only the HeartRate case buckets anything, and dispatch calls this builder only for
            // that type.
            case HeartRate:
                if (AppUtils.isValidIndex(rawRun[i].index)) {
                    bucketIndex = activity.zoneIndexFor(rawRun[i].index);
                }
                break;
            default:
                break;
            }
            if (bucketIndex < 0) {
                continue;
            }
            SessionData session = (SessionData) sessions.get(bucketIndex);
            // The interval weight is the clamped minY difference of consecutive heart-rate
            // samples.
            double deltaDistance = rawRun[i].minY - rawRun[i - 1].minY;
            if (deltaDistance < 0.0) {
                deltaDistance = 0.0;
            }
            session.addLapMinSpeed(deltaDistance);
            lapDistance += deltaDistance;

            double weightBefore = 0.0;
            if (weightCurve != null) {
                weightBefore = weightCurve.altitudeAt(rawRun[i - 1].minX);
            }
            double weightAfter = 0.0;
            if (weightCurve != null) {
                weightAfter = weightCurve.altitudeAt(rawRun[i].minX);
            }
            double weightDelta = weightAfter - weightBefore;
            if (weightDelta < 0.0) {
                weightDelta = 0.0;
            }
            // Every weight rise stays in the current bucket here; there is no routing to the
            // bucket for 0.0.
            session.addLapMaxSpeed(weightDelta);

            // The primary sample's own index feeds pauseCount and the weighted sums that
            // finalisation turns into endIndex.
            if (AppUtils.isValidIndex(rawRun[i].index)) {
                if (rawRun[i].index > session.getPauseCount()) {
                    session.setPauseCount(rawRun[i].index);
                }
                session.addTotalAltitudeGain(deltaDistance);
                session.addTotalDescent(rawRun[i].index * deltaDistance);
            }

            // maxY differences of the primary count as elapsed time only when load chose the
            // heart-rate stream for calories.
            if (!filter.isShowTime() && altitudeEnabled) {
                double elapsedDelta = rawRun[i].maxY - rawRun[i - 1].maxY;
                if (elapsedDelta < 0.0) {
                    elapsedDelta = 0.0;
                }
                session.addElapsedTime(elapsedDelta);
            }

            // The distance stream adds to totalTime and to the speed values only when
            // lapSpeedEnabled is set; its calories count only when gradientEnabled is set.
            if (speedCursor >= 0 && speedCursor != speedCount) {
                while (speedRun[speedCursor + 1].timeOffset < rawRun[i].minX) {
                    int previous = speedCursor++;
                    double stepDelta = speedRun[speedCursor].adjustedOffset - speedRun[previous].adjustedOffset;
                    if (stepDelta < 0.0) {
                        stepDelta = 0.0;
                    }
                    if (lapSpeedEnabled) {
                        if (!filter.isShowAltitude()) {
                            // distanceDelta goes into totalTime with no matching total, which fits
                            // the absence of bodyWeight in this builder.
                            session.addTotalTime(speedRun[speedCursor].distanceDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            session.addSpeedTime(stepDelta);
                            session.addSpeedDistance(speedRun[speedCursor].speed * stepDelta);
                            if (AppUtils.isValidValue(speedRun[speedCursor].speed)
                                    && speedRun[speedCursor].speed > session.getMaxPower()) {
                                if (runUsesSteps) {
                                    float candidate = speedRun[speedCursor].speed;
                                    session.setMaxPower(candidate > maxPowerThreshold ? maxPowerThreshold : candidate);
                                } else {
                                    session.setMaxPower(speedRun[speedCursor].speed);
                                }
                            }
                        }
                    }
                    // Distance-sample calories count as elapsed time only when load chose that
                    // stream for calories.
                    if (!filter.isShowTime() && gradientEnabled) {
                        double timeDelta = speedRun[speedCursor].calories - speedRun[previous].calories;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    if (speedCursor == speedCount) {
                        break;
                    }
                }
            }

            // Altitude samples go to the current bucket's ascent and descent sums, as in
            // buildSpeedSeries.
            if (altitudeCursor >= 0 && altitudeCursor != altitudeCount) {
                while (altitudeRun[altitudeCursor + 1].timeOffset < rawRun[i].minX) {
                    int previous = altitudeCursor++;
                    if (!filter.isShowDistance()) {
                        double recoveryDelta = altitudeRun[altitudeCursor].ascent - altitudeRun[previous].ascent;
                        if (recoveryDelta < 0.0) {
                            recoveryDelta = 0.0;
                        }
                        session.addTotalRecovery(recoveryDelta);
                        double energyDelta = altitudeRun[altitudeCursor].descent - altitudeRun[previous].descent;
                        if (energyDelta < 0.0) {
                            energyDelta = 0.0;
                        }
                        session.addTotalCalories(energyDelta);
                    }
                    if (altitudeCursor == altitudeCount) {
                        break;
                    }
                }
            }

            // Power samples are merged here. When powerEnabled is set, cumulativeDistance
            // differences feed totalTime and sampleSpeed feeds the speed values, and every valid
            // power field feeds the power sums.
            if (powerCursor >= 0 && powerCursor != powerCount) {
                while (powerRun[powerCursor + 1].timeSeconds < rawRun[i].minX) {
                    int previous = powerCursor++;
                    double elevationDelta = powerRun[powerCursor].adjustedOffset - powerRun[previous].adjustedOffset;
                    if (elevationDelta < 0.0) {
                        elevationDelta = 0.0;
                    }
                    if (powerEnabled) {
                        if (!filter.isShowAltitude()) {
                            double speedDelta = powerRun[powerCursor].cumulativeDistance - powerRun[previous].cumulativeDistance;
                            if (speedDelta < 0.0) {
                                speedDelta = 0.0;
                            }
                            session.addTotalTime(speedDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            if (AppUtils.isValidValue(powerRun[powerCursor].sampleSpeed)) {
                                session.addSpeedTime(elevationDelta);
                                session.addSpeedDistance(powerRun[powerCursor].sampleSpeed * elevationDelta);
                            }
                            if (AppUtils.isValidValue(powerRun[powerCursor].sampleSpeed)
                                    && powerRun[powerCursor].sampleSpeed > session.getMaxPower()) {
                                session.setMaxPower(powerRun[powerCursor].sampleSpeed);
                            }
                        }
                    }
                    if (!filter.isShowTime() && temperatureEnabled) {
                        double timeDelta = powerRun[powerCursor].calories - powerRun[previous].calories;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    // Power fields use the sample at the new cursor and the weight from the sample
                    // before it, the same pairing as the primary loop.
                    if (AppUtils.isValidFloat(powerRun[powerCursor].crankRpm)) {
                        if (powerRun[powerCursor].crankRpm > session.getStartIndex()) {
                            session.setStartIndex(powerRun[powerCursor].crankRpm);
                        }
                        session.addLapAscent(elevationDelta);
                        session.addLapAvgCadence(powerRun[powerCursor].crankRpm * elevationDelta);
                    }
                    if (AppUtils.isValidPositive(powerRun[powerCursor].powerWatts)) {
                        if (powerRun[powerCursor].powerWatts > session.getCadenceZone()) {
                            session.setCadenceZone(powerRun[powerCursor].powerWatts);
                        }
                        session.addTotalSpeed(elevationDelta);
                        session.addTotalPower(powerRun[powerCursor].powerWatts * elevationDelta);
                        if (AppUtils.isValidPositive(powerRun[powerCursor].smoothedPower)) {
                            session.addTotalCadence(elevationDelta);
                            session.addPowerToFourth(Math.pow(powerRun[powerCursor].smoothedPower, 4.0) * elevationDelta);
                        }
                        if (AppUtils.isValidBalance(powerRun[powerCursor].avgScore)) {
                            session.addBalanceTime(elevationDelta);
                            session.addTotalHeartRate(powerRun[powerCursor].avgScore * elevationDelta);
                        }
                    }
                    // The stepCount difference is added unclamped, as in the other builders.
                    session.addCounter(powerRun[powerCursor].stepCount - powerRun[previous].stepCount);
                    if (powerCursor == powerCount) {
                        break;
                    }
                }
            }

            // Step samples are merged here; their time and speed values count only when
            // cadenceEnabled is set.
            if (elevationCursor >= 0 && elevationCursor != elevationCount) {
                while (elevationRun[elevationCursor + 1].time < rawRun[i].minX) {
                    double routeDelta = elevationRun[elevationCursor + 1].distance - elevationRun[elevationCursor].distance;
                    if (routeDelta < 0.0) {
                        routeDelta = 0.0;
                    }
                    if (AppUtils.isValidAltitude(elevationRun[elevationCursor + 1].steps)) {
                        if (AppUtils.isValidAltitude(session.getLapIndex())) {
                            session.addLapIndex(elevationRun[elevationCursor + 1].steps);
                        } else {
                            session.setLapIndex(elevationRun[elevationCursor + 1].steps);
                        }
                    }
                    if (AppUtils.isValidCadence(elevationRun[elevationCursor + 1].stepsPerMinute)
                            && elevationRun[elevationCursor + 1].stepsPerMinute > session.getPowerZone()) {
                        session.setPowerZone(elevationRun[elevationCursor + 1].stepsPerMinute);
                    }
                    if (cadenceEnabled) {
                        if (!filter.isShowAltitude()) {
                            double timeDelta = elevationRun[elevationCursor + 1].time - elevationRun[elevationCursor].time;
                            if (timeDelta < 0.0) {
                                timeDelta = 0.0;
                            }
                            session.addTotalTime(timeDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            if (AppUtils.isValidValue(elevationRun[elevationCursor + 1].speed)) {
                                session.addSpeedTime(routeDelta);
                                session.addSpeedDistance(elevationRun[elevationCursor + 1].speed * routeDelta);
                            }
                            if (AppUtils.isValidValue(elevationRun[elevationCursor + 1].speed)
                                    && elevationRun[elevationCursor + 1].speed > session.getMaxPower()) {
                                session.setMaxPower(elevationRun[elevationCursor + 1].speed);
                            }
                        }
                    }
                    // Step-sample calories count as elapsed time only when load chose the step
                    // stream for calories.
                    if (!filter.isShowTime() && strokeEnabled) {
                        double calorieStep = elevationRun[elevationCursor + 1].calories - elevationRun[elevationCursor].calories;
                        if (calorieStep < 0.0) {
                            calorieStep = 0.0;
                        }
                        session.addElapsedTime(calorieStep);
                    }
                    elevationCursor++;
                    if (elevationCursor == elevationCount) {
                        break;
                    }
                }
            }

            // Label samples feed the elevation sums of the current bucket, as in buildSpeedSeries.
            if (labelCursor >= 0 && labelCursor != labelCount) {
                while (labelRun[labelCursor + 1].left < rawRun[i].minX) {
                    double labelWeight = labelRun[labelCursor + 1].top - labelRun[labelCursor].top;
                    if (labelWeight < 0.0) {
                        labelWeight = 0.0;
                    }
                    if (!filter.isShowLabels() && AppUtils.isValidElevation(labelRun[labelCursor + 1].bottom)) {
                        if (labelRun[labelCursor + 1].bottom < session.getMinAltitude()) {
                            session.setLastAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        if (labelRun[labelCursor + 1].bottom > session.getLastAltitude()) {
                            session.setMinAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        session.addTotalDistance(labelWeight);
                        session.addTotalWork(labelRun[labelCursor + 1].bottom * labelWeight);
                    }
                    labelCursor++;
                    if (labelCursor == labelCount) {
                        break;
                    }
                }
            }
        }

        // Finalisation matches buildSpeedSeries, except for the time share.
        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = (SessionData) sessions.get(i);
            // Unlike the other builders, computeSpeedRatio runs here even when isShowAltitude is
            // true.
            if (session.getLapMinSpeed() > 0.0) {
                double ratio = session.getLapMinSpeed() / lapDistance;
                if (ratio > 1.0) {
                    ratio = 1.0;
                }
                session.setLapTime(ratio);
                computeSpeedRatio(session, i);
                // endIndex is the truncated weighted mean index, the same rule as in the other
                // builders.
                if (AppUtils.isValidIndex(session.getPauseCount())) {
                    session.setEndIndex((int) (session.getTotalDescent() / session.getTotalAltitudeGain()));
                }
                if (AppUtils.isValidFloat(session.getStartIndex())) {
                    session.setMarkerIndex((int) (session.getLapAvgCadence() / session.getLapAscent()));
                }
                // The power values come only from the merged power stream in this builder.
                if (AppUtils.isValidPositive(session.getCadenceZone())) {
                    session.setAveragePower((int) Math.round(session.getTotalPower() / session.getTotalSpeed()));
                    if (session.getTotalCadence() > 0.0) {
                        session.setNormalizedPower((int) Math.round(Math.pow(session.getPowerToFourth() / session.getTotalCadence(), 0.25)));
                    }
                    if (session.getBalanceTime() > 0.0) {
                        session.setAverageBalance((int) Math.round(session.getTotalHeartRate() / session.getBalanceTime()));
                    }
                }
                if (AppUtils.isValidPositive(session.getNormalizedPower())) {
                    if (AppUtils.isValidPositive(session.getAveragePower())) {
                        session.setPowerRatio(AppUtils.computePowerRatio(session.getNormalizedPower(), session.getAveragePower()));
                    }
                    if (thresholdPower > 0) {
                        session.setIntensity(AppUtils.computeIntensity(session.getNormalizedPower(), thresholdPower));
                        if (session.getLapMinSpeed() > 0.0) {
                            session.setTrainingLoad(AppUtils.computeTrainingLoad(session.getLapMinSpeed(), session.getNormalizedPower(), thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidAltitude(session.getLapIndex())) {
                    session.setLapRate(AppUtils.computeRate(session.getLapIndex(), session.getLapMinSpeed()));
                }
                if (AppUtils.isValidCadence(session.getPowerZone()) && AppUtils.isValidCadence(session.getCadenceFloor())
                        && session.getPowerZone() < session.getCadenceFloor()) {
                    session.setPowerZone(session.getCadenceFloor());
                }
                if (AppUtils.isValidElevation(session.getLastAltitude())) {
                    session.setAverageElevation(session.getTotalWork() / session.getTotalDistance());
                }
            }
            // As elsewhere, these adjustments reach empty buckets too unless isShowHeartRate is
            // true.
            if (!filter.isShowHeartRate()) {
                if (session.getMaxPower() > 0.0) {
                    session.setMinPace(AppUtils.reciprocal(session.getMaxPower()));
                }
                if (AppUtils.isValidValue(session.getMaxPower()) && session.getMaxPower() < session.getZoneMaxSpeed()) {
                    session.setMaxPower(session.getZoneMaxSpeed());
                }
                if (AppUtils.isValidPace(session.getMinPace()) && session.getMinPace() > session.getZoneMinPace()) {
                    session.setMinPace(session.getZoneMinPace());
                }
            }
        }

        // The outer-bucket trim matches the other builders.
        if (((SessionData) sessions.get(0)).getLapMinSpeed() == 0.0) {
            sessions.remove(0);
        }
        if (((SessionData) sessions.get(sessions.size() - 1)).getLapMinSpeed() == 0.0) {
            sessions.remove(sessions.size() - 1);
        }
        // results is assigned only after the list is complete.
        results = sessions;
    }

    /**
     * Power samples are the primary stream here. timeSeconds is the position, adjustedOffset
     * differences are the interval weights, and the bucketed value depends on the zone type.
     */
    private void buildPowerSeries() {
        // Without power samples nothing is built and results stays null.
        if (powerStream == null) {
            return;
        }
        int zoneCount = activity.getZoneCount();
        // Buckets are laid out as in the other builders.
        int totalBuckets = zoneCount + 2;
        ArrayList sessions = new ArrayList();

        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = new SessionData();
            session.setName(activity.formatLabel(i, true));
            session.setSport(activity.rangeKind(i));
            session.setOffset(activity.lowerBoundaryAt(i));
            session.setCalibration(activity.boundaryAt(i));
            if (activity.isPaceBased()) {
                session.setOffset(AppUtils.reciprocal(session.getOffset()));
                session.setCalibration(AppUtils.reciprocal(session.getCalibration()));
            }
            session.setLabel(activity.zoneNameAt(i));
            if (i > 0 && i < 1 + zoneCount) {
                session.setStatus(activity.getDisplayNumber(i - 1));
                session.setActivityType(activity.getZoneColor(i - 1));
            }
            sessions.add(session);
        }

        // The primary count comes from getRawRun().getCount(), not from the stream's size.
        RunSummary[] powerRun = null;
        int powerCount = 0;
        if (powerStream != null) {
            powerRun = powerStream.getRawRun().getSamples();
            powerCount = powerStream.getRawRun().getCount();
        }
        // The distance stream becomes a secondary stream here.
        RunStatsSnapshot[] speedRun = null;
        int speedCursor = -1;
        int speedCount = -1;
        TrackPoints trackPoints = distanceStream;
        if (trackPoints != null) {
            speedRun = distanceStream.getData().getSamples();
            speedCursor = 0;
            speedCount = distanceStream.size() - 1;
        }
        AltitudeSample[] altitudeRun = null;
        int altitudeCount = -1;
        int altitudeCursor = -1;
        StatsSeries statsSeries = elevationStream;
        if (statsSeries != null) {
            altitudeRun = statsSeries.getData().getSamples();
            altitudeCount = elevationStream.size() - 1;
            altitudeCursor = 0;
        }
        SampleRecord[] heartRateRun = null;
        int heartRateCount = -1;
        int heartRateCursor = -1;
        CadenceRepo cadenceRepo = heartRateStream;
        if (cadenceRepo != null) {
            heartRateRun = cadenceRepo.getHeartRateData().getSamples();
            heartRateCursor = 0;
            heartRateCount = heartRateStream.size() - 1;
        }
        ElevationSample[] elevationRun = null;
        int elevationCount = -1;
        int elevationCursor = -1;
        RunLapData runLapData = runningStream;
        if (runLapData != null) {
            elevationRun = runningStream.getLapSet().getSamples();
            elevationCursor = 0;
            elevationCount = runningStream.size() - 1;
        }
        LabelBounds[] labelRun = null;
        int labelCount = -1;
        int labelCursor = -1;
        AltitudeGraphBase graphBase = auxStream;
        if (graphBase != null) {
            labelRun = auxStream.getSeries().getSamples();
            labelCount = auxStream.size() - 1;
            labelCursor = 0;
        }
        // The cap applies only to distance-stream speeds arriving through the merge loop, not to
        // sampleSpeed.
        boolean runUsesSteps = options.isUsingSteps() && distanceStream != null
                && distanceStream.getData().hasLongSpeedRange();
        double maxPowerThreshold = 0.0;
        if (runUsesSteps && distanceStream != null) {
            maxPowerThreshold = distanceStream.getData().getMaxLongSpeed();
        }
        // totalElevation grows only from primary cumulativeDistance differences, and only when
        // powerEnabled is set and isShowAltitude is false.
        double lapDistance = 0.0;
        double totalElevation = 0.0;

        for (int i = 1; i < powerCount; i++) {
            int bucketIndex = -1;
            switch (activity.getType()) {
            case Speed:
            case RunSpeed:
            case WalkSpeed:
            case CycleSpeed:
                // Speed and pace types bucket by sampleSpeed, Power by powerWatts, and CycleCadence by
                // crankRpm.
                if (AppUtils.isValidValue(powerRun[i].sampleSpeed)) {
                    bucketIndex = activity.zoneIndexFor(powerRun[i].sampleSpeed);
                }
                break;
            case RunPace:
            case WalkPace:
                if (AppUtils.isValidValue(powerRun[i].sampleSpeed)) {
                    bucketIndex = activity.zoneIndexFor(powerRun[i].sampleSpeed);
                }
                break;
            // Power zones accept only values that pass isValidPositive.
            case Power:
                if (AppUtils.isValidPositive(powerRun[i].powerWatts)) {
                    bucketIndex = activity.zoneIndexFor(powerRun[i].powerWatts);
                }
                break;
            // Crank-cadence zones accept only values that pass isValidFloat.
            case CycleCadence:
                if (AppUtils.isValidFloat(powerRun[i].crankRpm)) {
                    bucketIndex = activity.zoneIndexFor(powerRun[i].crankRpm);
                }
                break;
            default:
                break;
            }
            if (bucketIndex < 0) {
                continue;
            }
            SessionData session = (SessionData) sessions.get(bucketIndex);
            // Clamped adjustedOffset differences are the weight for lapMinSpeed and for every
            // power sum below.
            double deltaDistance = powerRun[i].adjustedOffset - powerRun[i - 1].adjustedOffset;
            if (deltaDistance < 0.0) {
                deltaDistance = 0.0;
            }
            session.addLapMinSpeed(deltaDistance);
            lapDistance += deltaDistance;

            double weightBefore = 0.0;
            if (weightCurve != null) {
                weightBefore = weightCurve.altitudeAt(powerRun[i - 1].timeSeconds);
            }
            double weightAfter = 0.0;
            if (weightCurve != null) {
                weightAfter = weightCurve.altitudeAt(powerRun[i].timeSeconds);
            }
            double weightDelta = weightAfter - weightBefore;
            if (weightDelta < 0.0) {
                weightDelta = 0.0;
            }
            session.addLapMaxSpeed(weightDelta);

            // For speed and pace zones powerEnabled is true whenever this builder runs; for Power
            // and CycleCadence zones it may be false, and then the primary adds nothing to
            // totalTime or the speed values.
            if (powerEnabled) {
                if (!filter.isShowAltitude()) {
                    // cumulativeDistance differences, clamped, go into both totalTime and
                    // totalElevation.
                    double timeDelta = powerRun[i].cumulativeDistance - powerRun[i - 1].cumulativeDistance;
                    if (timeDelta < 0.0) {
                        timeDelta = 0.0;
                    }
                    session.addTotalTime(timeDelta);
                    totalElevation += timeDelta;
                }
                // A sampleSpeed that fails isValidValue adds neither weight nor speed, so
                // speedTime and speedDistance stay in step.
                if (!filter.isShowHeartRate()) {
                    if (AppUtils.isValidValue(powerRun[i].sampleSpeed)) {
                        session.addSpeedTime(deltaDistance);
                        session.addSpeedDistance(powerRun[i].sampleSpeed * deltaDistance);
                    }
                    if (AppUtils.isValidValue(powerRun[i].sampleSpeed) && powerRun[i].sampleSpeed > session.getMaxPower()) {
                        session.setMaxPower(powerRun[i].sampleSpeed);
                    }
                }
            }

            // Power-sample calories count as elapsed time only when load chose the power stream
            // for calories.
            if (!filter.isShowTime() && temperatureEnabled) {
                double elapsedDelta = powerRun[i].calories - powerRun[i - 1].calories;
                if (elapsedDelta < 0.0) {
                    elapsedDelta = 0.0;
                }
                session.addElapsedTime(elapsedDelta);
            }

            // Distance samples are merged here; they feed totalTime and the speed values only when
            // lapSpeedEnabled is set.
            if (speedCursor >= 0 && speedCursor != speedCount) {
                while (speedRun[speedCursor + 1].timeOffset < powerRun[i].timeSeconds) {
                    int previous = speedCursor++;
                    double distanceDelta = speedRun[speedCursor].adjustedOffset - speedRun[previous].adjustedOffset;
                    if (distanceDelta < 0.0) {
                        distanceDelta = 0.0;
                    }
                    if (lapSpeedEnabled) {
                        if (!filter.isShowAltitude()) {
                            // This adds to totalTime without adding to totalElevation, one reason
                            // the bodyWeight share is capped.
                            session.addTotalTime(speedRun[speedCursor].distanceDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            if (AppUtils.isValidValue(speedRun[speedCursor].speed)) {
                                session.addSpeedTime(distanceDelta);
                                session.addSpeedDistance(speedRun[speedCursor].speed * distanceDelta);
                            }
                            if (AppUtils.isValidValue(speedRun[speedCursor].speed)
                                    && speedRun[speedCursor].speed > session.getMaxPower()) {
                                if (runUsesSteps) {
                                    float candidate = speedRun[speedCursor].speed;
                                    session.setMaxPower(candidate > maxPowerThreshold ? maxPowerThreshold : candidate);
                                } else {
                                    session.setMaxPower(speedRun[speedCursor].speed);
                                }
                            }
                        }
                    }
                    if (!filter.isShowTime() && gradientEnabled) {
                        double timeDelta = speedRun[speedCursor].calories - speedRun[previous].calories;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    if (speedCursor == speedCount) {
                        break;
                    }
                }
            }

            // Altitude samples go to the ascent and descent sums of the current bucket.
            if (altitudeCursor >= 0 && altitudeCursor != altitudeCount) {
                while (altitudeRun[altitudeCursor + 1].timeOffset < powerRun[i].timeSeconds) {
                    int previous = altitudeCursor++;
                    if (!filter.isShowDistance()) {
                        double recoveryDelta = altitudeRun[altitudeCursor].ascent - altitudeRun[previous].ascent;
                        if (recoveryDelta < 0.0) {
                            recoveryDelta = 0.0;
                        }
                        session.addTotalRecovery(recoveryDelta);
                        double energyDelta = altitudeRun[altitudeCursor].descent - altitudeRun[previous].descent;
                        if (energyDelta < 0.0) {
                            energyDelta = 0.0;
                        }
                        session.addTotalCalories(energyDelta);
                    }
                    if (altitudeCursor == altitudeCount) {
                        break;
                    }
                }
            }

            // Heart-rate samples are merged here; each adds its index, weighted by its minY
            // difference, to the current bucket.
            if (heartRateCursor >= 0 && heartRateCursor != heartRateCount) {
                while (heartRateRun[heartRateCursor + 1].minX < powerRun[i].timeSeconds) {
                    int previous = heartRateCursor++;
                    double elevationDelta = heartRateRun[heartRateCursor].minY - heartRateRun[previous].minY;
                    if (elevationDelta < 0.0) {
                        elevationDelta = 0.0;
                    }
                    if (!filter.isShowTime() && altitudeEnabled) {
                        double timeDelta = heartRateRun[heartRateCursor].maxY - heartRateRun[previous].maxY;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    if (AppUtils.isValidIndex(heartRateRun[heartRateCursor].index)) {
                        if (heartRateRun[heartRateCursor].index > session.getPauseCount()) {
                            session.setPauseCount(heartRateRun[heartRateCursor].index);
                        }
                        session.addTotalAltitudeGain(elevationDelta);
                        session.addTotalDescent(heartRateRun[heartRateCursor].index * elevationDelta);
                    }
                    if (heartRateCursor == heartRateCount) {
                        break;
                    }
                }
            }

            // Here the power fields come from the primary sample itself and are weighted by
            // deltaDistance, so they follow the bucket assignment exactly instead of arriving
            // through a merge.
            if (AppUtils.isValidFloat(powerRun[i].crankRpm)) {
                if (powerRun[i].crankRpm > session.getStartIndex()) {
                    session.setStartIndex(powerRun[i].crankRpm);
                }
                session.addLapAscent(deltaDistance);
                session.addLapAvgCadence(powerRun[i].crankRpm * deltaDistance);
            }

            // The largest valid powerWatts goes into cadenceZone, which later gates averagePower,
            // normalizedPower and averageBalance.
            if (AppUtils.isValidPositive(powerRun[i].powerWatts)) {
                if (powerRun[i].powerWatts > session.getCadenceZone()) {
                    session.setCadenceZone(powerRun[i].powerWatts);
                }
                session.addTotalSpeed(deltaDistance);
                session.addTotalPower(powerRun[i].powerWatts * deltaDistance);
                // totalCadence collects only the weights of intervals with a valid smoothedPower,
                // matching the powerToFourth sum it later divides.
                if (AppUtils.isValidPositive(powerRun[i].smoothedPower)) {
                    session.addTotalCadence(deltaDistance);
                    session.addPowerToFourth(Math.pow(powerRun[i].smoothedPower, 4.0) * deltaDistance);
                }
                // avgScore counts only inside intervals with valid powerWatts, with its own weight
                // sum in balanceTime.
                if (AppUtils.isValidBalance(powerRun[i].avgScore)) {
                    session.addBalanceTime(deltaDistance);
                    session.addTotalHeartRate(powerRun[i].avgScore * deltaDistance);
                }
            }

            // The stepCount difference is added unclamped, so a drop lowers the counter.
            session.addCounter(powerRun[i].stepCount - powerRun[i - 1].stepCount);

            // Step samples are merged here. For Power and CycleCadence zones cadenceEnabled may be
            // true, and then their time differences and speeds also feed totalTime and the speed
            // values.
            if (elevationCursor >= 0 && elevationCursor != elevationCount) {
                while (elevationRun[elevationCursor + 1].time < powerRun[i].timeSeconds) {
                    int previous = elevationCursor++;
                    double routeDelta = elevationRun[elevationCursor].distance - elevationRun[previous].distance;
                    if (routeDelta < 0.0) {
                        routeDelta = 0.0;
                    }
                    if (AppUtils.isValidAltitude(elevationRun[elevationCursor].steps)) {
                        if (AppUtils.isValidAltitude(session.getLapIndex())) {
                            session.addLapIndex(elevationRun[elevationCursor].steps);
                        } else {
                            session.setLapIndex(elevationRun[elevationCursor].steps);
                        }
                    }
                    if (AppUtils.isValidCadence(elevationRun[elevationCursor].stepsPerMinute)
                            && elevationRun[elevationCursor].stepsPerMinute > session.getPowerZone()) {
                        session.setPowerZone(elevationRun[elevationCursor].stepsPerMinute);
                    }
                    // Step time differences enter totalTime without entering totalElevation.
                    if (cadenceEnabled) {
                        if (!filter.isShowAltitude()) {
                            double timeDelta = elevationRun[elevationCursor].time - elevationRun[previous].time;
                            if (timeDelta < 0.0) {
                                timeDelta = 0.0;
                            }
                            session.addTotalTime(timeDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            if (AppUtils.isValidValue(elevationRun[elevationCursor].speed)) {
                                session.addSpeedTime(routeDelta);
                                session.addSpeedDistance(elevationRun[elevationCursor].speed * routeDelta);
                            }
                            if (AppUtils.isValidValue(elevationRun[elevationCursor].speed)
                                    && elevationRun[elevationCursor].speed > session.getMaxPower()) {
                                session.setMaxPower(elevationRun[elevationCursor].speed);
                            }
                        }
                    }
                    // Step-sample calories count as elapsed time only when load chose the step
                    // stream for calories.
                    if (!filter.isShowTime() && strokeEnabled) {
                        double calorieStep = elevationRun[elevationCursor].calories - elevationRun[previous].calories;
                        if (calorieStep < 0.0) {
                            calorieStep = 0.0;
                        }
                        session.addElapsedTime(calorieStep);
                    }
                    if (elevationCursor == elevationCount) {
                        break;
                    }
                }
            }

            // Label samples feed the elevation sums of the current bucket.
            if (labelCursor >= 0 && labelCursor != labelCount) {
                while (labelRun[labelCursor + 1].left < powerRun[i].timeSeconds) {
                    double labelWeight = labelRun[labelCursor + 1].top - labelRun[labelCursor].top;
                    if (labelWeight < 0.0) {
                        labelWeight = 0.0;
                    }
                    if (!filter.isShowLabels() && AppUtils.isValidElevation(labelRun[labelCursor + 1].bottom)) {
                        if (labelRun[labelCursor + 1].bottom < session.getMinAltitude()) {
                            session.setLastAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        if (labelRun[labelCursor + 1].bottom > session.getLastAltitude()) {
                            session.setMinAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        session.addTotalDistance(labelWeight);
                        session.addTotalWork(labelRun[labelCursor + 1].bottom * labelWeight);
                    }
                    labelCursor++;
                    if (labelCursor == labelCount) {
                        break;
                    }
                }
            }
        }

        // Finalisation runs the same steps as in buildSpeedSeries.
        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = (SessionData) sessions.get(i);
            if (session.getLapMinSpeed() > 0.0) {
                double ratio = session.getLapMinSpeed() / lapDistance;
                if (ratio > 1.0) {
                    ratio = 1.0;
                }
                session.setLapTime(ratio);
                if (!filter.isShowAltitude()) {
                    if (session.getTotalTime() > 0.0) {
                        // Merged distance or step samples can add to totalTime without adding to
                        // totalElevation, so the share can exceed 1 before the cap. Example:
                        // totalTime 500 against totalElevation 400 gives 1.25, stored as 1.0.
                        double weightRatio = session.getTotalTime() / totalElevation;
                        if (weightRatio > 1.0) {
                            weightRatio = 1.0;
                        }
                        session.setBodyWeight(weightRatio);
                    }
                    // computeSpeedRatio runs only while isShowAltitude is false in this builder.
                    computeSpeedRatio(session, i);
                }
                // endIndex comes from the merged heart-rate samples here.
                if (AppUtils.isValidIndex(session.getPauseCount())) {
                    session.setEndIndex((int) (session.getTotalDescent() / session.getTotalAltitudeGain()));
                }
                if (AppUtils.isValidFloat(session.getStartIndex())) {
                    session.setMarkerIndex((int) (session.getLapAvgCadence() / session.getLapAscent()));
                }
                // averagePower, normalizedPower and averageBalance here come from the primary
                // power samples.
                if (AppUtils.isValidPositive(session.getCadenceZone())) {
                    session.setAveragePower((int) Math.round(session.getTotalPower() / session.getTotalSpeed()));
                    if (session.getTotalCadence() > 0.0) {
                        // Normalized power is the fourth root of the weighted mean of smoothedPower^4.
                        // Example: equal weights with 100 and 200 give (1e8 + 1.6e9) / 2 = 8.5e8,
                        // whose fourth root, about 170.75, rounds to 171.
                        session.setNormalizedPower((int) Math.round(Math.pow(session.getPowerToFourth() / session.getTotalCadence(), 0.25)));
                    }
                    if (session.getBalanceTime() > 0.0) {
                        session.setAverageBalance((int) Math.round(session.getTotalHeartRate() / session.getBalanceTime()));
                    }
                }
                if (AppUtils.isValidPositive(session.getNormalizedPower())) {
                    if (AppUtils.isValidPositive(session.getAveragePower())) {
                        session.setPowerRatio(AppUtils.computePowerRatio(session.getNormalizedPower(), session.getAveragePower()));
                    }
                    // Intensity and training load are skipped whenever thresholdPower is 0.
                    if (thresholdPower > 0) {
                        session.setIntensity(AppUtils.computeIntensity(session.getNormalizedPower(), thresholdPower));
                        if (session.getLapMinSpeed() > 0.0) {
                            session.setTrainingLoad(AppUtils.computeTrainingLoad(session.getLapMinSpeed(), session.getNormalizedPower(), thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidAltitude(session.getLapIndex())) {
                    session.setLapRate(AppUtils.computeRate(session.getLapIndex(), session.getLapMinSpeed()));
                }
                if (AppUtils.isValidCadence(session.getPowerZone()) && AppUtils.isValidCadence(session.getCadenceFloor())
                        && session.getPowerZone() < session.getCadenceFloor()) {
                    session.setPowerZone(session.getCadenceFloor());
                }
                if (AppUtils.isValidElevation(session.getLastAltitude())) {
                    session.setAverageElevation(session.getTotalWork() / session.getTotalDistance());
                }
            }
            // These adjustments reach empty buckets too unless isShowHeartRate is true.
            if (!filter.isShowHeartRate()) {
                if (session.getMaxPower() > 0.0) {
                    session.setMinPace(AppUtils.reciprocal(session.getMaxPower()));
                }
                if (AppUtils.isValidValue(session.getMaxPower()) && session.getMaxPower() < session.getZoneMaxSpeed()) {
                    session.setMaxPower(session.getZoneMaxSpeed());
                }
                if (AppUtils.isValidPace(session.getMinPace()) && session.getMinPace() > session.getZoneMinPace()) {
                    session.setMinPace(session.getZoneMinPace());
                }
            }
        }

        // Only the outer buckets can be removed, first then last.
        if (((SessionData) sessions.get(0)).getLapMinSpeed() == 0.0) {
            sessions.remove(0);
        }
        if (((SessionData) sessions.get(sessions.size() - 1)).getLapMinSpeed() == 0.0) {
            sessions.remove(sessions.size() - 1);
        }
        // results is assigned only after the list is complete.
        results = sessions;
    }

    /**
     * Builds buckets with the step samples as primary: time is the position, distance differences
     * are the weight, and the value is speed for speed and pace zones or stepsPerMinute for
     * step-cadence zones.
     */
    private void buildCadenceSeries() {
        // Without step samples nothing is built and results stays null.
        if (runningStream == null) {
            return;
        }
        int zoneCount = activity.getZoneCount();
        int totalBuckets = zoneCount + 2;
        ArrayList sessions = new ArrayList();

        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = new SessionData();
            session.setName(activity.formatLabel(i, true));
            session.setSport(activity.rangeKind(i));
            session.setOffset(activity.lowerBoundaryAt(i));
            session.setCalibration(activity.boundaryAt(i));
            if (activity.isPaceBased()) {
                session.setOffset(AppUtils.reciprocal(session.getOffset()));
                session.setCalibration(AppUtils.reciprocal(session.getCalibration()));
            }
            session.setLabel(activity.zoneNameAt(i));
            if (i > 0 && i < 1 + zoneCount) {
                session.setStatus(activity.getDisplayNumber(i - 1));
                session.setActivityType(activity.getZoneColor(i - 1));
            }
            sessions.add(session);
        }

        ElevationSample[] rawRun = null;
        int rawRunCount = 0;
        RunLapData runLapData = runningStream;
        if (runLapData != null) {
            rawRun = runningStream.getLapSet().getSamples();
            // The primary count comes from getValidCount, not from the stream's size.
            rawRunCount = runningStream.getLapSet().getValidCount();
        }
        // The distance stream becomes a secondary stream here.
        RunStatsSnapshot[] speedRun = null;
        int speedCursor = -1;
        int speedCount = -1;
        TrackPoints trackPoints = distanceStream;
        if (trackPoints != null) {
            speedRun = distanceStream.getData().getSamples();
            speedCursor = 0;
            speedCount = distanceStream.size() - 1;
        }
        AltitudeSample[] altitudeRun = null;
        int altitudeCount = -1;
        int altitudeCursor = -1;
        StatsSeries statsSeries = elevationStream;
        if (statsSeries != null) {
            altitudeRun = statsSeries.getData().getSamples();
            altitudeCursor = 0;
            altitudeCount = elevationStream.size() - 1;
        }
        SampleRecord[] heartRateRun = null;
        int heartRateCount = -1;
        int heartRateCursor = -1;
        CadenceRepo cadenceRepo = heartRateStream;
        if (cadenceRepo != null) {
            heartRateRun = cadenceRepo.getHeartRateData().getSamples();
            heartRateCount = heartRateStream.size() - 1;
            heartRateCursor = 0;
        }
        RunSummary[] powerRun = null;
        int powerCount = -1;
        int powerCursor = -1;
        CompactRunData compactRunData = powerStream;
        if (compactRunData != null) {
            powerRun = powerStream.getRawRun().getSamples();
            powerCount = powerStream.size() - 1;
            powerCursor = 0;
        }
        LabelBounds[] labelRun = null;
        int labelCount = -1;
        int labelCursor = -1;
        AltitudeGraphBase graphBase = auxStream;
        if (graphBase != null) {
            labelRun = auxStream.getSeries().getSamples();
            labelCount = auxStream.size() - 1;
            labelCursor = 0;
        }
        // The cap applies only to distance-stream speeds arriving through the merge loop.
        boolean runUsesSteps = options.isUsingSteps() && distanceStream != null
                && distanceStream.getData().hasLongSpeedRange();
        double maxPowerThreshold = 0.0;
        if (runUsesSteps && distanceStream != null) {
            maxPowerThreshold = distanceStream.getData().getMaxLongSpeed();
        }
        // totalElevation grows only from primary time differences, and only when cadenceEnabled is
        // set and isShowAltitude is false.
        double lapDistance = 0.0;
        double totalElevation = 0.0;

        // The loop starts at 1 because each interval needs the sample before it.
        for (int i = 1; i < rawRunCount; i++) {
            int bucketIndex = -1;
            switch (activity.getType()) {
            case Speed:
            case RunSpeed:
            case WalkSpeed:
            case CycleSpeed:
                if (AppUtils.isValidValue(rawRun[i].speed)) {
                    bucketIndex = activity.zoneIndexFor(rawRun[i].speed);
                }
                break;
            case RunPace:
            case WalkPace:
                if (AppUtils.isValidValue(rawRun[i].speed)) {
                    bucketIndex = activity.zoneIndexFor(rawRun[i].speed);
                }
                break;
            // Step-cadence zones use isValidStepCadence, a different check from the isValidCadence
            // used for powerZone below.
            case StepCadence:
                if (AppUtils.isValidStepCadence(rawRun[i].stepsPerMinute)) {
                    bucketIndex = activity.zoneIndexFor(rawRun[i].stepsPerMinute);
                }
                break;
            default:
                break;
            }
            if (bucketIndex < 0) {
                continue;
            }
            SessionData session = (SessionData) sessions.get(bucketIndex);
            // Clamped distance differences are the weight for lapMinSpeed and the primary speed
            // sums.
            double deltaDistance = rawRun[i].distance - rawRun[i - 1].distance;
            if (deltaDistance < 0.0) {
                deltaDistance = 0.0;
            }
            session.addLapMinSpeed(deltaDistance);
            lapDistance += deltaDistance;

            // altitudeAt is read at the primary times of both interval ends and only a rise is
            // kept.
            double weightBefore = 0.0;
            if (weightCurve != null) {
                weightBefore = weightCurve.altitudeAt(rawRun[i - 1].time);
            }
            double weightAfter = 0.0;
            if (weightCurve != null) {
                weightAfter = weightCurve.altitudeAt(rawRun[i].time);
            }
            double weightDelta = weightAfter - weightBefore;
            if (weightDelta < 0.0) {
                weightDelta = 0.0;
            }
            session.addLapMaxSpeed(weightDelta);

            // For speed and pace zones cadenceEnabled is true whenever this builder runs; for
            // step-cadence zones it may be false, and then the primary adds nothing to totalTime
            // or the speed values.
            if (cadenceEnabled) {
                if (!filter.isShowAltitude()) {
                    // Clamped time differences go into both totalTime and totalElevation.
                    double timeDelta = rawRun[i].time - rawRun[i - 1].time;
                    if (timeDelta < 0.0) {
                        timeDelta = 0.0;
                    }
                    session.addTotalTime(timeDelta);
                    totalElevation += timeDelta;
                }
                if (!filter.isShowHeartRate()) {
                    if (AppUtils.isValidValue(rawRun[i].speed)) {
                        session.addSpeedTime(deltaDistance);
                        session.addSpeedDistance(rawRun[i].speed * deltaDistance);
                    }
                    if (AppUtils.isValidValue(rawRun[i].speed) && rawRun[i].speed > session.getMaxPower()) {
                        session.setMaxPower(rawRun[i].speed);
                    }
                }
            }

            // Primary calories count as elapsed time only when load chose the step stream for
            // calories.
            if (!filter.isShowTime() && strokeEnabled) {
                double elapsedDelta = rawRun[i].calories - rawRun[i - 1].calories;
                if (elapsedDelta < 0.0) {
                    elapsedDelta = 0.0;
                }
                session.addElapsedTime(elapsedDelta);
            }

            // The primary's own steps value builds lapIndex: the first valid value replaces the
            // bucket's lapIndex and later values are added.
            if (AppUtils.isValidAltitude(rawRun[i].steps)) {
                if (AppUtils.isValidAltitude(session.getLapIndex())) {
                    session.addLapIndex(rawRun[i].steps);
                } else {
                    session.setLapIndex(rawRun[i].steps);
                }
            }

            // powerZone keeps the highest valid stepsPerMinute of the primary samples in the
            // bucket.
            if (AppUtils.isValidCadence(rawRun[i].stepsPerMinute) && rawRun[i].stepsPerMinute > session.getPowerZone()) {
                session.setPowerZone(rawRun[i].stepsPerMinute);
            }

            // Distance samples are merged here; they feed totalTime and the speed values only when
            // lapSpeedEnabled is set, and those additions skip totalElevation.
            if (speedCursor >= 0 && speedCursor != speedCount) {
                while (speedRun[speedCursor + 1].timeOffset < rawRun[i].time) {
                    int previous = speedCursor++;
                    double stepDelta = speedRun[speedCursor].adjustedOffset - speedRun[previous].adjustedOffset;
                    if (stepDelta < 0.0) {
                        stepDelta = 0.0;
                    }
                    if (lapSpeedEnabled) {
                        if (!filter.isShowAltitude()) {
                            session.addTotalTime(speedRun[speedCursor].distanceDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            session.addSpeedTime(stepDelta);
                            session.addSpeedDistance(speedRun[speedCursor].speed * stepDelta);
                            if (AppUtils.isValidValue(speedRun[speedCursor].speed)
                                    && speedRun[speedCursor].speed > session.getMaxPower()) {
                                if (runUsesSteps) {
                                    float candidate = speedRun[speedCursor].speed;
                                    session.setMaxPower(candidate > maxPowerThreshold ? maxPowerThreshold : candidate);
                                } else {
                                    session.setMaxPower(speedRun[speedCursor].speed);
                                }
                            }
                        }
                    }
                    if (!filter.isShowTime() && gradientEnabled) {
                        double timeDelta = speedRun[speedCursor].calories - speedRun[previous].calories;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    if (speedCursor == speedCount) {
                        break;
                    }
                }
            }

            // Altitude samples go to the ascent and descent sums of the current bucket.
            if (altitudeCursor >= 0 && altitudeCursor != altitudeCount) {
                while (altitudeRun[altitudeCursor + 1].timeOffset < rawRun[i].time) {
                    int previous = altitudeCursor++;
                    if (!filter.isShowDistance()) {
                        double recoveryDelta = altitudeRun[altitudeCursor].ascent - altitudeRun[previous].ascent;
                        if (recoveryDelta < 0.0) {
                            recoveryDelta = 0.0;
                        }
                        session.addTotalRecovery(recoveryDelta);
                        double energyDelta = altitudeRun[altitudeCursor].descent - altitudeRun[previous].descent;
                        if (energyDelta < 0.0) {
                            energyDelta = 0.0;
                        }
                        session.addTotalCalories(energyDelta);
                    }
                    if (altitudeCursor == altitudeCount) {
                        break;
                    }
                }
            }

            // Heart-rate samples are merged here; each adds its index, weighted by its minY
            // difference.
            if (heartRateCursor >= 0 && heartRateCursor != heartRateCount) {
                while (heartRateRun[heartRateCursor + 1].minX < rawRun[i].time) {
                    int previous = heartRateCursor++;
                    double energyDelta = heartRateRun[heartRateCursor].minY - heartRateRun[previous].minY;
                    if (energyDelta < 0.0) {
                        energyDelta = 0.0;
                    }
                    if (!filter.isShowTime() && altitudeEnabled) {
                        double timeDelta = heartRateRun[heartRateCursor].maxY - heartRateRun[previous].maxY;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    if (AppUtils.isValidIndex(heartRateRun[heartRateCursor].index)) {
                        if (heartRateRun[heartRateCursor].index > session.getPauseCount()) {
                            session.setPauseCount(heartRateRun[heartRateCursor].index);
                        }
                        session.addTotalAltitudeGain(energyDelta);
                        session.addTotalDescent(heartRateRun[heartRateCursor].index * energyDelta);
                    }
                    if (heartRateCursor == heartRateCount) {
                        break;
                    }
                }
            }

            // Power samples are merged here; with powerEnabled set, their cumulativeDistance
            // differences reach totalTime without reaching totalElevation.
            if (powerCursor >= 0 && powerCursor != powerCount) {
                while (powerRun[powerCursor + 1].timeSeconds < rawRun[i].time) {
                    int previous = powerCursor++;
                    double elevationDelta = powerRun[powerCursor].adjustedOffset - powerRun[previous].adjustedOffset;
                    if (elevationDelta < 0.0) {
                        elevationDelta = 0.0;
                    }
                    if (powerEnabled) {
                        if (!filter.isShowAltitude()) {
                            double speedDelta = powerRun[powerCursor].cumulativeDistance - powerRun[previous].cumulativeDistance;
                            if (speedDelta < 0.0) {
                                speedDelta = 0.0;
                            }
                            session.addTotalTime(speedDelta);
                        }
                        if (!filter.isShowHeartRate()) {
                            if (AppUtils.isValidValue(powerRun[powerCursor].sampleSpeed)) {
                                session.addSpeedTime(elevationDelta);
                                session.addSpeedDistance(powerRun[powerCursor].sampleSpeed * elevationDelta);
                            }
                            if (AppUtils.isValidValue(powerRun[powerCursor].sampleSpeed)
                                    && powerRun[powerCursor].sampleSpeed > session.getMaxPower()) {
                                session.setMaxPower(powerRun[powerCursor].sampleSpeed);
                            }
                        }
                    }
                    if (!filter.isShowTime() && temperatureEnabled) {
                        double timeDelta = powerRun[powerCursor].calories - powerRun[previous].calories;
                        if (timeDelta < 0.0) {
                            timeDelta = 0.0;
                        }
                        session.addElapsedTime(timeDelta);
                    }
                    if (AppUtils.isValidFloat(powerRun[powerCursor].crankRpm)) {
                        if (powerRun[powerCursor].crankRpm > session.getStartIndex()) {
                            session.setStartIndex(powerRun[powerCursor].crankRpm);
                        }
                        session.addLapAscent(elevationDelta);
                        session.addLapAvgCadence(powerRun[powerCursor].crankRpm * elevationDelta);
                    }
                    if (AppUtils.isValidPositive(powerRun[powerCursor].powerWatts)) {
                        if (powerRun[powerCursor].powerWatts > session.getCadenceZone()) {
                            session.setCadenceZone(powerRun[powerCursor].powerWatts);
                        }
                        session.addTotalSpeed(elevationDelta);
                        session.addTotalPower(powerRun[powerCursor].powerWatts * elevationDelta);
                        if (AppUtils.isValidPositive(powerRun[powerCursor].smoothedPower)) {
                            session.addTotalCadence(elevationDelta);
                            session.addPowerToFourth(Math.pow(powerRun[powerCursor].smoothedPower, 4.0) * elevationDelta);
                        }
                        if (AppUtils.isValidBalance(powerRun[powerCursor].avgScore)) {
                            session.addBalanceTime(elevationDelta);
                            session.addTotalHeartRate(powerRun[powerCursor].avgScore * elevationDelta);
                        }
                    }
                    session.addCounter(powerRun[powerCursor].stepCount - powerRun[previous].stepCount);
                    if (powerCursor == powerCount) {
                        break;
                    }
                }
            }

            // Label samples feed the elevation sums of the current bucket.
            if (labelCursor >= 0 && labelCursor != labelCount) {
                while (labelRun[labelCursor + 1].left < rawRun[i].time) {
                    double labelWeight = labelRun[labelCursor + 1].top - labelRun[labelCursor].top;
                    if (labelWeight < 0.0) {
                        labelWeight = 0.0;
                    }
                    if (!filter.isShowLabels() && AppUtils.isValidElevation(labelRun[labelCursor + 1].bottom)) {
                        if (labelRun[labelCursor + 1].bottom < session.getMinAltitude()) {
                            session.setLastAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        if (labelRun[labelCursor + 1].bottom > session.getLastAltitude()) {
                            session.setMinAltitude(labelRun[labelCursor + 1].bottom);
                        }
                        session.addTotalDistance(labelWeight);
                        session.addTotalWork(labelRun[labelCursor + 1].bottom * labelWeight);
                    }
                    labelCursor++;
                    if (labelCursor == labelCount) {
                        break;
                    }
                }
            }
        }

        // Finalisation runs the same steps as in buildSpeedSeries.
        for (int i = 0; i < totalBuckets; i++) {
            SessionData session = (SessionData) sessions.get(i);
            if (session.getLapMinSpeed() > 0.0) {
                double ratio = session.getLapMinSpeed() / lapDistance;
                if (ratio > 1.0) {
                    ratio = 1.0;
                }
                session.setLapTime(ratio);
                if (!filter.isShowAltitude()) {
                    if (session.getTotalTime() > 0.0) {
                        // Merged distance or power samples may add to totalTime without adding to
                        // totalElevation, so the share is capped at 1.0.
                        double weightRatio = session.getTotalTime() / totalElevation;
                        if (weightRatio > 1.0) {
                            weightRatio = 1.0;
                        }
                        session.setBodyWeight(weightRatio);
                    }
                    // computeSpeedRatio runs only while isShowAltitude is false in this builder.
                    computeSpeedRatio(session, i);
                }
                if (AppUtils.isValidIndex(session.getPauseCount())) {
                    session.setEndIndex((int) (session.getTotalDescent() / session.getTotalAltitudeGain()));
                }
                if (AppUtils.isValidFloat(session.getStartIndex())) {
                    session.setMarkerIndex((int) (session.getLapAvgCadence() / session.getLapAscent()));
                }
                if (AppUtils.isValidPositive(session.getCadenceZone())) {
                    session.setAveragePower((int) Math.round(session.getTotalPower() / session.getTotalSpeed()));
                    if (session.getTotalCadence() > 0.0) {
                        session.setNormalizedPower((int) Math.round(Math.pow(session.getPowerToFourth() / session.getTotalCadence(), 0.25)));
                    }
                    if (session.getBalanceTime() > 0.0) {
                        session.setAverageBalance((int) Math.round(session.getTotalHeartRate() / session.getBalanceTime()));
                    }
                }
                if (AppUtils.isValidPositive(session.getNormalizedPower())) {
                    if (AppUtils.isValidPositive(session.getAveragePower())) {
                        session.setPowerRatio(AppUtils.computePowerRatio(session.getNormalizedPower(), session.getAveragePower()));
                    }
                    if (thresholdPower > 0) {
                        session.setIntensity(AppUtils.computeIntensity(session.getNormalizedPower(), thresholdPower));
                        if (session.getLapMinSpeed() > 0.0) {
                            session.setTrainingLoad(AppUtils.computeTrainingLoad(session.getLapMinSpeed(), session.getNormalizedPower(), thresholdPower));
                        }
                    }
                }
                if (AppUtils.isValidAltitude(session.getLapIndex())) {
                    session.setLapRate(AppUtils.computeRate(session.getLapIndex(), session.getLapMinSpeed()));
                }
                if (AppUtils.isValidCadence(session.getPowerZone()) && AppUtils.isValidCadence(session.getCadenceFloor())
                        && session.getPowerZone() < session.getCadenceFloor()) {
                    session.setPowerZone(session.getCadenceFloor());
                }
                if (AppUtils.isValidElevation(session.getLastAltitude())) {
                    session.setAverageElevation(session.getTotalWork() / session.getTotalDistance());
                }
            }
            // These adjustments reach empty buckets too unless isShowHeartRate is true.
            if (!filter.isShowHeartRate()) {
                if (session.getMaxPower() > 0.0) {
                    session.setMinPace(AppUtils.reciprocal(session.getMaxPower()));
                }
                if (AppUtils.isValidValue(session.getMaxPower()) && session.getMaxPower() < session.getZoneMaxSpeed()) {
                    session.setMaxPower(session.getZoneMaxSpeed());
                }
                if (AppUtils.isValidPace(session.getMinPace()) && session.getMinPace() > session.getZoneMinPace()) {
                    session.setMinPace(session.getZoneMinPace());
                }
            }
        }

        // Only the outer buckets can be removed, first then last.
        if (((SessionData) sessions.get(0)).getLapMinSpeed() == 0.0) {
            sessions.remove(0);
        }
        if (((SessionData) sessions.get(sessions.size() - 1)).getLapMinSpeed() == 0.0) {
            sessions.remove(sessions.size() - 1);
        }
        // results is assigned only after the list is complete.
        results = sessions;
    }

    /**
     * Sets minSpeed and averageSpeed for one bucket from totalTime over lapMinSpeed, falling back
     * to the weighted mean speedDistance over speedTime. lapIndex is the bucket's position in the
     * untrimmed list, which is what zoneIndexFor returns.
     */
    private void computeSpeedRatio(SessionData session, int lapIndex) {
        boolean speedMode;
        // The speed and pace zone types both select speedMode; every other type divides without
        // the bucket check.
        switch (activity.getType()) {
        case CycleSpeed:
        case RunSpeed:
        case WalkSpeed:
        case Speed:
            speedMode = true;
            break;
        case RunPace:
        case WalkPace:
            speedMode = true;
            break;
        default:
            speedMode = false;
            break;
        }

        // ratio starts at -1.0, the same value a bucket mismatch resets it to, and the
        // isValidValue checks below decide whether the fallback runs and whether anything is
        // stored.
        double ratio = -1.0;
        if (speedMode) {
            if (session.getLapMinSpeed() > 0.0) {
                // Example: a totalTime (distance) of 2000 over a lapMinSpeed (time) of 600 gives a
                // speed of about 3.33 and an averageSpeed of 0.3. In speed mode this value is kept
                // only if zoneIndexFor places it in this same bucket. Otherwise the time-weighted
                // mean speedDistance / speedTime is used.
                ratio = session.getTotalTime() / session.getLapMinSpeed();
                if (activity.zoneIndexFor(ratio) != lapIndex) {
                    ratio = -1.0;
                }
            }
            // The fallback runs only when speedTime is positive; otherwise the bucket keeps its
            // earlier minSpeed and averageSpeed.
            if (!AppUtils.isValidValue(ratio) && session.getSpeedTime() > 0.0) {
                ratio = session.getSpeedDistance() / session.getSpeedTime();
            }
        } else {
            // Outside speed mode the quotient is kept whatever bucket it falls in.
            if (session.getLapMinSpeed() > 0.0) {
                ratio = session.getTotalTime() / session.getLapMinSpeed();
            } else if (session.getSpeedTime() > 0.0) {
                ratio = session.getSpeedDistance() / session.getSpeedTime();
            }
        }

        // Nothing is stored when neither quotient gives a valid value.
        if (AppUtils.isValidValue(ratio)) {
            session.setMinSpeed(ratio);
            // averageSpeed is the reciprocal of the stored ratio, so a ratio of 3.33 gives about
            // 0.3.
            session.setAverageSpeed(AppUtils.reciprocal(ratio));
        }
    }

    /**
     * Returns null when ActivityStore.isEnabled is false for the run. Otherwise the builder comes
     * back with load finished and results already built, so no further call is needed before
     * getResults.
     */
    static SeriesBuilder create(ZoneSet zoneSet, int runId) {
        if (ActivityStore.isEnabled(runId)) {
            SeriesBuilder builder = new SeriesBuilder();
            builder.load(zoneSet, runId);
            return builder;
        }
        return null;
    }

    /**
     * Returns the list built during create, with empty outer buckets removed, or null when no
     * builder ran or the chosen primary stream was missing.
     */
    ArrayList getResults() {
        return results;
    }

}
