/*
 * Holds the altitude samples of one run together with derived values (moving time, distance,
 * ascent, descent, climb speed, grade) and min/max ranges limited by an optional time limit. The
 * constructor fills the samples from a compact AltitudeStore or from the altitude table. During a
 * running recording of this run it adds one live sample from the current location. Every load
 * follows the same order: loadSeries fetches helper series, samples are filled, computeDerived
 * derives values, and resetSeries drops the helpers and recomputes the ranges. refresh grows the
 * array and reloads from two rows back. Instances come from the static factory that init creates
 * and release drops.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class RunAltitude extends RunData {

    /**
     * Holds at least capacity entries; refresh can allocate 500 spare entries beyond capacity.
     */
    private AltitudeSample[] samples;
    /**
     * Number of filled samples; computeDerived and updateRanges iterate up to this index.
     */
    private int capacity;
    /**
     * Number of samples within the time limit, set by updateRanges; it never exceeds capacity.
     */
    private int count;

    /**
     * True when the last filled slot holds the live location rather than a stored row.
     */
    private boolean isLive;
    /**
     * Run flags read from the run row; climb speed and grade are kept as stored when their flag is
     * set, and distance is summed from deltas when hasDistanceDelta is set.
     */
    private boolean hasDistanceDelta;
    private boolean hasClimbSpeed;
    private boolean hasGrade;
    private boolean hasLongAltitude;

    private boolean fromAltimeter;
    /**
     * Only YesWithAdjustment makes computeDerived add altitudeAdjustment to altitude and
     * longAltitude.
     */
    private AdjustmentChoice adjustment;
    private double altitudeAdjustment;

    /**
     * A negative value means no limit; otherwise samples whose moving time exceeds it are left out
     * of count and the ranges.
     */
    private double timeLimit;

    /**
     * Written by updateRanges; a pair keeps its previous values when no sample in range has a
     * valid value for it.
     */
    private double minAltitude;
    private double maxAltitude;
    private double minClimb;
    private double maxClimb;
    private double minDescent;
    private double maxDescent;
    private double minGrade;
    private double maxGrade;
    private double minLongAltitude;
    private double maxLongAltitude;

    /**
     * Set by loadSeries before computeDerived reads them; resetSeries clears trackPoints,
     * altitudeSeries and stopSeries afterwards.
     */
    private TrackPoints trackPoints;
    private StopSeries stopSeries;
    private DistanceSeries distanceSeries;
    private AltitudeSeries altitudeSeries;
    private CompactRunData compactData;
    private RunLapData cadenceSeries;

    /**
     * Shared cache of instances; it is null before init and after release.
     */
    private static ItemFactory factory;

    /**
     * Each branch allocates one sample object per row up front; an exception during allocation, or
     * zero rows, leaves count at 0 so create returns null.
     */
    private RunAltitude(int id) {
        super(id);
        CoordinateConverter coordinate;
        int total;
        SQLStatement statement;
        double time;
        // Compact runs are read from AltitudeStore; the others are read from the altitude table.
        if (RunDataMaintenance.hasCompactVersion(id)) {
            AltitudeStore store = new AltitudeStore(id);
            store.loadAltitudes();
            total = store.count;
            if (total > 0) {
                count = total;
                capacity = total;
                try {
                    samples = new AltitudeSample[total];
                    for (int index = 0; index < total; index++) {
                        samples[index] = new AltitudeSample();
                    }
                } catch (Exception e) {
                    samples = null;
                    capacity = 0;
                    count = 0;
                }
                if (samples != null) {
                    // The columnX calls must follow the order of the SELECT list exactly.
                    statement = SQLStatement.getCachedStatement("SELECT altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, runTimeEnd FROM run WHERE runID=?");
                    statement.bindInt(id);
                    statement.step();
                    hasDistanceDelta = statement.columnBoolean();
                    hasClimbSpeed = statement.columnBoolean();
                    hasLongAltitude = statement.columnBoolean();
                    hasGrade = statement.columnBoolean();
                    fromAltimeter = statement.columnBoolean();
                    adjustment = AdjustmentChoice.fromCode(statement.columnInt());
                    altitudeAdjustment = statement.columnDouble();
                    time = statement.columnDouble();
                    statement.deactivate();
                    // loadSeries must come before computeDerived, because the stop, altitude and
                    // distance series feed moving time, the stopped flag and distance.
                    loadSeries(0);
                    fillFromStore(store);
                    computeDerived(0);
                    // resetSeries clears the limit to -1, so the ranges first span all samples; a
                    // valid run end time then narrows them.
                    resetSeries();
                    if (AppUtils.isValidTime(time))
                        setTimeLimit(time);
                }
            }
        } else {
            total = countRows(id);
            // During a running recording of this run, one extra slot is reserved for a valid
            // current location; otherwise coordinate stays null and appendLive writes nothing.
            if (isActive(id) && RunModel.getState() == RecordingState.Running) {
                coordinate = RunModel.getLocation();
                if (AppUtils.isValidCoordinate(coordinate))
                    total++;
                else
                    coordinate = null;
            } else {
                coordinate = null;
            }
            if (total > 0) {
                count = total;
                capacity = total;
                try {
                    samples = new AltitudeSample[total];
                    for (int index = 0; index < total; index++) {
                        samples[index] = new AltitudeSample();
                    }
                } catch (Exception e) {
                    samples = null;
                    capacity = 0;
                    count = 0;
                }
                if (samples != null) {
                    statement = SQLStatement.getCachedStatement("SELECT altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeFromAltimeter, altitudeAdjust, altitudeAdjustment, runTimeEnd FROM run WHERE runID=?");
                    statement.bindInt(id);
                    statement.step();
                    hasDistanceDelta = statement.columnBoolean();
                    hasClimbSpeed = statement.columnBoolean();
                    hasLongAltitude = statement.columnBoolean();
                    hasGrade = statement.columnBoolean();
                    fromAltimeter = statement.columnBoolean();
                    adjustment = AdjustmentChoice.fromCode(statement.columnInt());
                    altitudeAdjustment = statement.columnDouble();
                    time = statement.columnDouble();
                    statement.deactivate();
                    loadSeries(0);
                    loadFromDatabase(0, coordinate);
                    computeDerived(0);
                    resetSeries();
                    if (AppUtils.isValidTime(time))
                        setTimeLimit(time);
                }
            }
        }
    }

    /**
     * Returns null when init has not been called.
     */
    static RunAltitude forRun(final int id) {
        return factory != null ? (RunAltitude) factory.getEntry(id) : null;
    }

    // Recomputes the value ranges over the samples that lie within the time limit.
    private void updateRanges() {
        // This local hasGrade shadows the field; it only records whether the grade range has been
        // seeded.
        boolean hasAltitude = false;
        boolean hasClimb = false;
        boolean hasDescent = false;
        boolean hasGrade = false;
        boolean hasLong = false;
        int index = 0;
        for (; index < capacity; index++) {
            // The loop stops at the first sample whose moving time exceeds the limit, and count
            // becomes its index; for example, moving times 0, 10, 20 and 30 with a limit of 15
            // give a count of 2.
            if (timeLimit >= 0.0 && samples[index].movingTime > timeLimit)
                break;
            AltitudeSample sample = samples[index];
            if (AppUtils.isValidAltitude(sample.altitude)) {
                // The first valid value seeds both min and max; after that an else-if is enough,
                // because a value below min cannot also exceed max.
                if (hasAltitude) {
                    if (sample.altitude < minAltitude)
                        minAltitude = sample.altitude;
                    else if (sample.altitude > maxAltitude)
                        maxAltitude = sample.altitude;
                } else {
                    minAltitude = sample.altitude;
                    maxAltitude = sample.altitude;
                    hasAltitude = true;
                }
            }
            if (AppUtils.isValidClimb(sample.ascent)) {
                if (hasClimb) {
                    if (sample.ascent < minClimb)
                        minClimb = sample.ascent;
                    else if (sample.ascent > maxClimb)
                        maxClimb = sample.ascent;
                } else {
                    minClimb = sample.ascent;
                    maxClimb = sample.ascent;
                    hasClimb = true;
                }
            }
            if (AppUtils.isValidDescent(sample.descent)) {
                if (hasDescent) {
                    if (sample.descent < minDescent)
                        minDescent = sample.descent;
                    else if (sample.descent > maxDescent)
                        maxDescent = sample.descent;
                } else {
                    minDescent = sample.descent;
                    maxDescent = sample.descent;
                    hasDescent = true;
                }
            }
            if (AppUtils.isValidAltitude(sample.longAltitude)) {
                if (hasLong) {
                    if (sample.longAltitude < minLongAltitude)
                        minLongAltitude = sample.longAltitude;
                    else if (sample.longAltitude > maxLongAltitude)
                        maxLongAltitude = sample.longAltitude;
                } else {
                    minLongAltitude = sample.longAltitude;
                    maxLongAltitude = sample.longAltitude;
                    hasLong = true;
                }
            }
            // Grade has no validity check, so every sample in range counts toward its range.
            if (hasGrade) {
                if (sample.grade < minGrade)
                    minGrade = sample.grade;
                else if (sample.grade > maxGrade)
                    maxGrade = sample.grade;
            } else {
                minGrade = sample.grade;
                maxGrade = sample.grade;
                hasGrade = true;
            }
        }
        count = Math.min(index, capacity);
    }

    static void init() {
        ApplicationLog.logDebug("RunAltitude init");
        // Must run before forRun can return anything.
        factory = new RecordItemSource();
    }

    /**
     * Returns 0 without querying for runs that ActivityStore reports as unstored.
     */
    private int countRows(final int id) {
        int total = 0;
        if (!ActivityStore.isUnstored(id)) {
            final SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM altitude WHERE runID=?");
            statement.bindInt(id);
            statement.step();
            total = statement.columnInt();
            statement.deactivate();
        }
        return total;
    }

    static void release() {
        factory = null;
    }

    private void loadSeries(int index) {
        // Every series is fetched for this run's slot.
        trackPoints = TrackPoints.forIndex(slot);
        distanceSeries = ActivityStore.getDistanceSeries(slot);
        altitudeSeries = AltitudeSeries.create(slot);
        stopSeries = StopSeries.createSeries(slot);
    }

    static void clearCache() {
        if (factory != null)
            factory.clear();
    }

    /**
     * Derives each row from the row before it, so rows before startRow must already hold correct
     * derived values.
     */
    private void computeDerived(int startRow) {
        for (int index = startRow; index < capacity; index++) {
            AltitudeSample sample = getSamples()[index];
            AltitudeSample previous = null;
            if (index > 0)
                previous = getSamples()[index - 1];
            // Moving time is the stop series offset at the sample time, clamped at 0; without a
            // stop series it equals the raw time offset.
            if (stopSeries == null) {
                sample.movingTime = sample.timeOffset;
            } else {
                double distance = stopSeries.offsetAt(sample.timeOffset);
                if (distance < 0.0)
                    distance = 0.0;
                sample.movingTime = (float) distance;
            }
            if (previous != null) {
                // The stopped flag is set when the altitude series reports a stop between the two
                // sample times; the first sample is never stopped.
                sample.stopped = altitudeSeries != null && altitudeSeries.hasStoppedBetween(previous.timeOffset, sample.timeOffset);
            } else
                sample.stopped = false;
            // With stored deltas, distance is a running sum; deltas 0, 5 and 7 give distances 0, 5
            // and 12, and the first sample always starts at 0.
            if (hasDistanceDelta) {
                if (previous != null)
                    sample.distance = previous.distance + sample.distanceDelta;
                else
                    sample.distance = 0.0F;
            } else if (previous != null) {
                // Without deltas, distance is looked up at the moving time and held at the
                // previous value across a stop.
                if (sample.stopped) {
                    sample.distance = previous.distance;
                } else {
                    sample.distance = distanceSeries == null ? previous.distance : (float) distanceSeries.distanceAt(sample.movingTime);
                }
            } else {
                sample.distance = distanceSeries == null ? 0.0F : (float) distanceSeries.distanceAt(sample.movingTime);
            }
            // The adjustment changes the sample in place, so rows must be freshly loaded before
            // each pass or it would be added again.
            if (adjustment == AdjustmentChoice.YesWithAdjustment) {
                if (AppUtils.isValidAltitude(sample.altitude))
                    sample.altitude += (float) altitudeAdjustment;
                if (AppUtils.isValidAltitude(sample.longAltitude))
                    sample.longAltitude += (float) altitudeAdjustment;
            }
            double altitude = sample.altitude;
            // Ascent and descent follow longAltitude instead when the preference is on and the run
            // has it.
            if (AppUtils.preferLongAltitude && hasLongAltitude)
                altitude = sample.longAltitude;
            // Ascent and descent only grow once the altitude has moved past the threshold
            // from the last level; -11000 marks the level as unknown after a stop.
            if (previous != null) {
                sample.ascent = previous.ascent;
                sample.descent = previous.descent;
                sample.levelAltitude = previous.levelAltitude;
                if (sample.stopped) {
                    sample.levelAltitude = -11000.0F;
                } else if (AppUtils.isValidAltitude(altitude)) {
                    if (AppUtils.isValidAltitude(previous.levelAltitude)) {
                        final double delta = altitude - previous.levelAltitude;
                        // For example, with a threshold of 3 and level 100, altitude 102 changes
                        // nothing, while 104 adds 4 to ascent and moves the level to 104.
                        if (delta >= AppUtils.minAltitudeMove) {
                            sample.ascent = (float) (previous.ascent + delta);
                            sample.descent = previous.descent;
                            sample.levelAltitude = (float) altitude;
                        } else if (delta <= -AppUtils.minAltitudeMove) {
                            sample.ascent = previous.ascent;
                            sample.descent = (float) (previous.descent - delta);
                            sample.levelAltitude = (float) altitude;
                        }
                    } else
                        sample.levelAltitude = (float) altitude;
                }
            } else {
                sample.ascent = 0.0F;
                sample.descent = 0.0F;
                sample.levelAltitude = (float) altitude;
            }
            // Without stored climb speed, it is altitude change over moving-time change, and 0
            // across a stop.
            if (!hasClimbSpeed) {
                if (previous != null) {
                    if (sample.stopped)
                        sample.climbSpeed = 0.0F;
                    else
                        sample.climbSpeed = (float) AppUtils.safeDivide(sample.altitude - previous.altitude, sample.movingTime - previous.movingTime);
                } else
                    sample.climbSpeed = 0.0F;
            }
            if (!hasGrade) {
                if (previous != null) {
                    if (sample.stopped) {
                        sample.grade = 0.0F;
                    } else {
                        // Grade is rise over run in percent; a rise of 2 over 40 gives 5. Only
                        // values above 100 are replaced with 0.
                        double grade = AppUtils.safeDivide(sample.altitude - previous.altitude, sample.distance - previous.distance) * 100.0;
                        if (grade > 100.0)
                            grade = 0.0;
                        sample.grade = (float) grade;
                    }
                } else
                    sample.grade = 0.0F;
            }
        }
    }

    double getMinAltitude() {
        return minAltitude;
    }

    /**
     * Removing the limit immediately recomputes count and the ranges over all samples.
     */
    private void resetSeries() {
        trackPoints = null;
        altitudeSeries = null;
        stopSeries = null;
        compactData = null;
        cadenceSeries = null;
        setTimeLimit(-1.0);
    }

    /**
     * Copies the compact samples into the preallocated objects; distanceDelta is zeroed because
     * the store supplies none.
     */
    private void fillFromStore(final AltitudeStore store) {
        int index = 0;
        for (int count = store.count; index < count; index++) {
            AltitudeSample sample = samples[index];
            AltitudeSample entry = store.getSample(index);
            sample.timeOffset = (float) entry.timeOffset;
            sample.altitude = (float) entry.altitude;
            sample.distanceDelta = 0;
            sample.climbSpeed = (float) entry.climbSpeed;
            sample.longAltitude = (float) entry.longAltitude;
            sample.grade = (float) entry.grade;
            // A missing long altitude falls back to the plain altitude when the run is flagged as
            // having long altitude.
            if (hasLongAltitude && !AppUtils.isValidAltitude(sample.longAltitude) && AppUtils.isValidAltitude(sample.altitude))
                sample.longAltitude = sample.altitude;
        }
        // Passing null marks the data as not live and writes no extra sample.
        appendLive(null, index);
    }

    double getMinClimb() {
        return minClimb;
    }

    private void loadFromDatabase(int startRow, CoordinateConverter coordinate) {
        // Unstored runs have no rows, so only the live sample is written, at startRow.
        if (ActivityStore.isUnstored(slot)) {
            appendLive(coordinate, startRow);
            return;
        }
        // Rows with sequenceID from startRow onward land at array positions from startRow onward,
        // so sequence ids must match array positions.
        SQLStatement statement = SQLStatement.getCachedStatement("SELECT timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade FROM altitude WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
        statement.bindInt(slot);
        statement.bindInt(startRow);
        while (statement.step()) {
            AltitudeSample sample = getSamples()[startRow++];
            sample.timeOffset = statement.columnFloat();
            sample.altitude = statement.columnFloat();
            sample.distanceDelta = statement.columnFloat();
            sample.climbSpeed = statement.columnFloat();
            sample.longAltitude = statement.columnFloat();
            sample.grade = statement.columnFloat();
            if (hasLongAltitude && !AppUtils.isValidAltitude(sample.longAltitude) && AppUtils.isValidAltitude(sample.altitude))
                sample.longAltitude = sample.altitude;
        }
        statement.deactivate();
        // startRow now points just past the last loaded row, which is where the live sample goes.
        appendLive(coordinate, startRow);
    }

    int getCapacity() {
        return capacity;
    }

    private void appendLive(CoordinateConverter coordinate, int nextIndex) {
        isLive = coordinate != null;
        if (coordinate != null) {
            // The live slot takes the elapsed time and the location altitude; climbSpeed,
            // longAltitude and grade come from RunModel's sensor, average and instant speed
            // values, defaulting to 0, -11000 and 0 when those are null.
            double time = RunModel.getElapsedTime();
            double altitude = coordinate.getAltitude();
            Double temp = RunModel.getSensorSpeed();
            double climbSpeed = temp != null ? temp : 0.0;
            temp = RunModel.getAverageSpeed();
            double longAltitude = temp != null ? temp : -11000.0;
            temp = RunModel.getInstantSpeed();
            double grade = temp != null ? temp : 0.0;

            // Writes nothing when no slot is left, although isLive has already been set.
            if (nextIndex < getSamples().length) {
                AltitudeSample sample = getSamples()[nextIndex];
                sample.timeOffset = (float) time;
                sample.altitude = (float) altitude;
                sample.distanceDelta = 0.0F;
                sample.climbSpeed = (float) climbSpeed;
                sample.longAltitude = (float) longAltitude;
                sample.grade = (float) grade;
                if (hasLongAltitude && !AppUtils.isValidAltitude(sample.longAltitude) && AppUtils.isValidAltitude(sample.altitude))
                    sample.longAltitude = sample.altitude;
            }
        }
    }

    void setTimeLimit(final double timeLimit) {
        // Any change immediately recomputes count and the ranges.
        this.timeLimit = timeLimit;
        updateRanges();
    }

    static void remove(final int id) {
        if (factory != null)
            factory.remove(id);
    }

    static RunAltitude create(final int id) {
        RunAltitude item = new RunAltitude(id);
        // Runs without samples yield null, so callers never receive an empty instance.
        return item.getCount() != 0 ? item : null;
    }

    AdjustmentChoice getAdjustment() {
        return adjustment;
    }

    AltitudeSample[] getSamples() {
        return samples;
    }

    double getMaxGrade() {
        return maxGrade;
    }

    AltitudeSample getPreviousSample() {
        AltitudeSample sample = null;
        // When live, the last slot is the current location, so the previous stored sample is the
        // second from the end.
        if (isLive) {
            if (count > 1)
                sample = getSamples()[count - 2];
        } else {
            if (count > 0)
                sample = getSamples()[count - 1];
        }
        return sample;
    }

    AltitudeSample getLastSample() {
        return count > 0 ? getSamples()[count - 1] : null;
    }

    int getCount() {
        return count;
    }

    double getMaxDescent() {
        return maxDescent;
    }

    @Override
    boolean refresh() {
        // Compact runs are never reloaded here and always report true.
        if (RunDataMaintenance.hasCompactVersion(slot)) {
            super.refresh();
            ApplicationLog.logPair("RunAltitude update", "update when compact");
            return true;
        }
        boolean updated;
        int total = countRows(slot);
        // Counts rows and the live slot the same way the constructor does.
        final boolean live = isActive(slot) ;
        boolean running = live;
        if (running) {
            running = RunModel.getState() == RecordingState.Running;
        }
        CoordinateConverter coordinate = null;
        if (running) {
            coordinate = RunModel.getLocation();
            if (AppUtils.isValidCoordinate(coordinate))
                total++;
            else
                coordinate = null;
        }
        // Reloads when new rows appeared or the recording is running; otherwise only the base
        // refresh runs.
        if ((total > capacity) || running) {
            updated = true;
            int oldCount = samples.length;
            if (total > oldCount) {
                // Grows with 500 spare slots so that not every refresh reallocates; 1200 rows over
                // a 1000-entry array give 1700 entries.
                int newCount = total + 500;
                try {
                    samples = Arrays.copyOf(samples, newCount);
                    for (int index = oldCount; index < newCount; index++)
                        samples[index] = new AltitudeSample();
                    super.refresh();
                } catch (Exception e) {
                    // After an exception all samples are dropped, count becomes 0 and false is
                    // returned.
                    updated = false;
                    samples = null;
                    capacity = 0;
                    count = 0;
                }
            } else
                super.refresh();
            if (samples != null) {
                // Reload from two rows back so the derived values join up with the earlier ones.
                int startRow = capacity - 2;
                if (startRow < 0)
                    startRow = 0;
                // Both must be set before loading because computeDerived runs up to capacity.
                // setTimeLimit then recomputes count against the time limit.
                count = total;
                capacity = total;
                // Saved here because resetSeries clears the limit to -1.
                double limit = timeLimit;
                loadSeries(startRow);
                loadFromDatabase(startRow, coordinate);
                computeDerived(startRow);
                resetSeries();
                setTimeLimit(limit);
            }
        } else {
            updated = true;
            super.refresh();
        }
        return updated;
    }

    double getMaxLongAltitude() {
        return maxLongAltitude;
    }

    double getMaxClimb() {
        return maxClimb;
    }

    double getMaxAltitude() {
        return maxAltitude;
    }

    boolean hasLongAltitude() {
        return hasLongAltitude;
    }

    double getMinGrade() {
        return minGrade;
    }

    double getMinDescent() {
        return minDescent;
    }

    double getMinLongAltitude() {
        return minLongAltitude;
    }
}
