package com.lanteza.meter;

/**
 * All intervals of one run, in sequenceID order. visibleCount equals totalCount unless
 * setDistanceLimit cuts it down.
 */
final class RunIntervalCache extends RunData {
    private static ItemFactory cache;

    private SummaryRecord[] intervals;
    private int totalCount;
    private int visibleCount;
    private double distanceLimit;

    private RunIntervalCache(int runId) {
        super(runId);

        // The count sizes the array up front. When it is zero, no rows are read and the fields
        // stay 0 and null, so load returns null.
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
                while (statement.step()) {
                    intervals[idx].flagA = statement.columnByte();
                    intervals[idx].altitude = statement.columnFloat();
                    intervals[idx].distance = statement.columnFloat();
                    intervals[idx].time = statement.columnFloat();
                    intervals[idx].flagB = statement.columnByte();
                    // An empty name is stored as null, so readers need only a null check.
                    String temp = statement.columnString();
                    if (temp != null && temp.isEmpty())
                        temp = null;
                    intervals[idx].label = temp;
                    intervals[idx].flagC = statement.columnByte();
                    intervals[idx].heartRate = statement.columnFloat();
                    intervals[idx].cadence = statement.columnFloat();
                    intervals[idx].power = statement.columnFloat();
                    intervals[idx].temperature = statement.columnFloat();
                    intervals[idx].grade = statement.columnFloat();

                    intervals[idx].ascent = statement.columnFloat();
                    intervals[idx].descent = statement.columnFloat();
                    intervals[idx].calories = statement.columnFloat();
                    intervals[idx].minHeartRate = statement.columnShort();
                    intervals[idx].maxHeartRate = statement.columnShort();
                    intervals[idx].avgHeartRate = statement.columnShort();
                    intervals[idx].minCadence = statement.columnShort();
                    intervals[idx].maxCadence = statement.columnShort();
                    intervals[idx].avgCadence = statement.columnShort();
                    intervals[idx].minPower = statement.columnShort();
                    intervals[idx].maxPower = statement.columnShort();
                    intervals[idx].avgPower = statement.columnShort();
                    intervals[idx].stepCount = statement.columnInt();

                    ++idx;
                }

                statement.deactivate();

                // The stored limit is kept only if it is a valid number. Otherwise the field stays
                // at 0.0.
                if (AppUtils.isValidNumber(distanceLimit))
                    this.distanceLimit = distanceLimit;
            } catch (Exception ex) {
                // Any failure leaves the object empty, so load returns null rather than a
                // half-filled array.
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
     * Always builds a fresh instance without going through the cache. Returns null when the run
     * has no intervals.
     */
    static RunIntervalCache load(int runId) {
        final RunIntervalCache intervalCache = new RunIntervalCache(runId);

        return intervalCache.getTotalCount() == 0 ? null : intervalCache;
    }

    /**
     * Requires init to have set the cache. After reset, get and invalidate throw
     * NullPointerException.
     */
    static void invalidate(int runId) {
        cache.remove(runId);
    }

    static RunIntervalCache get(int runId) { return (RunIntervalCache)cache.getEntry(runId); }

    SummaryRecord [] getIntervals() { return intervals; }
    int getVisibleCount() { return visibleCount; }
    int getTotalCount() { return totalCount; }

    private int countIntervals(int runId) {
        int totalCount = 0;

        // A missing run counts as zero intervals, and no query is run for it.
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
     * Counts the leading intervals whose offset lies within the limit and stops at the first one
     * beyond it. A negative limit shows every interval.
     */
    void setDistanceLimit(double distanceLimit) {
        this.distanceLimit = distanceLimit;

        StopSeries series = StopSeries.createSeries(this.slot);

        if (this.distanceLimit >= 0.0) {
            int visibleCount = 0;

            for (int i = 0; i < totalCount; ++i) {
                final double distance = series.offsetAt(intervals[i].altitude);

                if ((this.distanceLimit < 0.0 || distance <= this.distanceLimit) && i < totalCount)
                    ++visibleCount;
                else
                    break;
            }

            // One extra interval is kept so the one crossing the limit stays visible. With 10
            // intervals and 3 within the limit, this gives 4. If none or all fit, the count is 0
            // or 10.
            this.visibleCount = visibleCount > 0 && visibleCount < totalCount ? visibleCount + 1 : visibleCount;
        } else {
            this.visibleCount = totalCount;
        }
    }
}
