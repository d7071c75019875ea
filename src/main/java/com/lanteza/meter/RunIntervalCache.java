/*
 * Loads one run's interval summaries from the runInterval table into SummaryRecord objects,
 * numbered from 1 in sequenceID order. The constructor counts rows, allocates the array, then
 * fills it; an exception while reading leaves zero counts and no array, which load turns into
 * null. A static cache, created by init, cleared by flush and dropped by reset, backs get and
 * invalidate, so init must run before either. setDistanceLimit narrows visibleCount to the
 * intervals that start within a distance.
 */
package com.lanteza.meter;

final class RunIntervalCache extends RunData {
    private static ItemFactory cache;

    /**
     * Holds exactly totalCount records; null when the run has none or loading failed.
     */
    private SummaryRecord[] intervals;
    private int totalCount;
    /**
     * Equals totalCount until setDistanceLimit trims it.
     */
    private int visibleCount;
    /**
     * Stays 0.0 unless the stored limit is a valid number or setDistanceLimit sets it.
     */
    private double distanceLimit;

    private RunIntervalCache(int runId) {
        super(runId);

        final int totalCount = countIntervals(runId);

        if (totalCount > 0) {
            this.visibleCount = totalCount;
            this.totalCount = totalCount;

            SQLStatement statement = null;

            try {
                final double distanceLimit = ActivityStore.getDistanceLimit(runId);

                intervals = new SummaryRecord[totalCount];
                for (int i = 0; i < totalCount; ++i)
                    intervals[i] = new SummaryRecord();

                statement = SQLStatement.getCachedStatement("SELECT intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, importAvgStepCadence, importMaxStepCadence, importSteps FROM runInterval WHERE runID=? ORDER BY sequenceID ASC");
                statement.bindInt(runId);

                int idx = 0;
                // Columns are read by position, so the column calls must follow the SELECT list
                // order.
                while (statement.step()) {
                    SummaryRecord record = intervals[idx];
                    record.number = idx + 1;
                    record.intervalType = statement.columnInt();
                    record.timeOffset = statement.columnDouble();
                    record.runTime = statement.columnDouble();
                    record.distance = statement.columnFloat();
                    record.nameId = statement.columnInt();
                    String temp = statement.columnString();
                    // An empty stored name is kept as null in both label and name.
                    if (temp != null && temp.isEmpty())
                        temp = null;
                    record.label = temp;
                    record.name = temp;
                    record.targetType = statement.columnInt();
                    record.targetTime = statement.columnDouble();
                    record.stoppedTime = statement.columnDouble();
                    record.targetDistance = statement.columnDouble();
                    record.ascent = statement.columnFloat();
                    record.descent = statement.columnFloat();
                    record.calories = statement.columnFloat();
                    double avgSpeed = statement.columnDouble();
                    double maxSpeed = statement.columnDouble();
                    // Speeds become paces by inversion, so avgSpeed 4.0 gives 0.25, and a zero or
                    // negative speed gives pace 0. targetPace divides target time by target
                    // distance, so 1200 / 4000 gives 0.3; it is 0 unless both are positive.
                    record.averagePace = avgSpeed > 0.0 ? 1.0 / avgSpeed : 0.0;
                    record.fastestPace = maxSpeed > 0.0 ? 1.0 / maxSpeed : 0.0;
                    record.targetPace = record.targetTime > 0.0 && record.targetDistance > 0.0 ? record.targetTime / record.targetDistance : 0.0;
                    record.avgHeartRate = statement.columnShort();
                    record.maxHeartRate = statement.columnShort();
                    record.avgCycleCadence = statement.columnInt();
                    record.maxCycleCadence = statement.columnInt();
                    record.avgPower = statement.columnShort();
                    record.avgPowerBalance = statement.columnInt();
                    record.maxPower = statement.columnShort();
                    record.avgStepCadence = statement.columnInt();
                    record.maxStepsPM = statement.columnInt();
                    record.steps = statement.columnInt();

                    ++idx;
                }

                statement.deactivate();

                if (AppUtils.isValidNumber(distanceLimit))
                    this.distanceLimit = distanceLimit;
            } catch (Exception ex) {
                // The statement is deactivated on failure too, and the counts and array are reset
                // so that load returns null.
                if (statement != null) {
                    statement.deactivate();
                }

                this.visibleCount = 0;
                this.totalCount = 0;
                this.intervals = null;
            }
        }
    }

    static void init() {
        ApplicationLog.logDebug("RunIntervalLog init");
        cache = new SeriesAdapter();
    }

    static void flush() {
        if (cache != null)
            cache.clear();
    }

    static void reset() {
        cache = null;
    }

    /**
     * Returns null when the run has no intervals or reading them failed.
     */
    static RunIntervalCache load(int runId) {
        final RunIntervalCache intervalCache = new RunIntervalCache(runId);

        return intervalCache.getTotalCount() == 0 ? null : intervalCache;
    }

    static void invalidate(int runId) {
        cache.remove(runId);
    }

    static RunIntervalCache get(int runId) { return (RunIntervalCache)cache.getEntry(runId); }

    SummaryRecord [] getIntervals() { return intervals; }
    int getVisibleCount() { return visibleCount; }
    int getTotalCount() { return totalCount; }

    private int countIntervals(int runId) {
        int totalCount = 0;

        // A run that ActivityStore reports missing counts as zero intervals, with no query.
        if (!ActivityStore.isMissing(runId)) {
            SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM runInterval WHERE runID=?");

            statement.bindInt(runId);
            statement.step();
            totalCount = statement.columnInt();
            statement.deactivate();
        }

        return totalCount;
    }

    /**
     * A negative limit shows every interval. Otherwise the loop counts leading intervals whose
     * start offset maps through the run's StopSeries to a distance within the limit, and stops at
     * the first one beyond it. One more is then added so the interval crossing the limit stays
     * visible. With 5 intervals and 2 within, visibleCount is 3; with all 5 within it stays 5, and
     * with none it stays 0.
     */
    void setDistanceLimit(double distanceLimit) {
        this.distanceLimit = distanceLimit;

        StopSeries series = StopSeries.createSeries(this.slot);

        if (this.distanceLimit >= 0.0) {
            int visibleCount = 0;

            for (int i = 0; i < totalCount; ++i) {
                final double distance = series.offsetAt(intervals[i].timeOffset);

                if ((this.distanceLimit < 0.0 || distance <= this.distanceLimit) && i < totalCount)
                    ++visibleCount;
                else
                    break;
            }

            this.visibleCount = visibleCount > 0 && visibleCount < totalCount ? visibleCount + 1 : visibleCount;
        } else {
            this.visibleCount = totalCount;
        }
    }
}
