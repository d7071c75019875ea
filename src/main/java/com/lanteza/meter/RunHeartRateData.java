/*
 * Loads a run's heart rate samples into an array of SampleRecord, either from a compact
 * HeartRateStore or from heartRateData rows. From them it derives a time-weighted average, minimum
 * and maximum heart rate and, on request, cumulative calories and a smoothed calorie rate. Loading
 * fills each record's time and heart rate and fills gaps in the heart rate. recomputeSamples then
 * adds calibrated time, distance and stop flags from three helper series that exist only during
 * the load. Instances are cached per slot by a static factory that init() creates and release()
 * drops; forRun() reads it, and notifyRunChanged() and trimCache() evict entries.
 */
package com.lanteza.meter;

import java.util.Arrays;

/**
 * Holds the heart rate samples of a run and derives heart rate statistics and calories from them.
 */
final class RunHeartRateData extends RunData {
    /**
     * Per-slot cache of instances; null before init() and after release().
     */
    private static ItemFactory factory;
    private int minHeartRate;
    private int maxHeartRate;
    /**
     * Highest and lowest smoothed calorie rate seen by computeCalories(), which also resets
     * rateOffset to 0.0.
     */
    private double maxCaloriesRate;
    private double minCaloriesRate;
    private double rateOffset;

    /**
     * Both load paths follow the same steps: size the array to the sample count, read profile
     * values, load times and heart rates, recompute derived fields, then apply the run's time
     * limit. A count of zero, or an exception while creating the records, returns early with
     * sampleCount 0, which makes create() return null.
     */
    private RunHeartRateData(int slot) {
        super(slot);
        int sampleCount;
        HeartRateStore heartRateStore;
        // Runs without a compact version are read from heartRateData rows.
        if (!RunDataMaintenance.hasCompactVersion(slot)) {
            sampleCount = countHeartRateData(slot);
            if (sampleCount <= 0) {
                return;
            }
            this.sampleCount = sampleCount;
            this.capacity = sampleCount;

            try {
                samples = new SampleRecord[sampleCount];
                for (int i = 0; i < sampleCount; i++)
                    samples[i] = new SampleRecord();
            } catch (Exception e) {
                this.capacity = this.sampleCount = 0;
                samples = null;
            }

            if (samples == null)
                return;
            // Read before loading because resetSources() sets the limit to -1; it is applied
            // afterwards only when AppUtils.isTimeLimitSet accepts it.
            double timeLimit = ActivityStore.getTimeLimit(slot);
            ActivityStore.ProfileInfo profileInfo = ActivityStore.getProfile(slot);
            bodyWeight = profileInfo.getBodyWeight();
            userAge = profileInfo.getUserAge();
            userGender = profileInfo.getUserGender();
            userHeartRateMax = profileInfo.getUserHeartRateMax();

            // Order matters: the helper series must exist before recomputeSamples reads them, and
            // resetSources() both drops them and computes the statistics with no time limit.
            initSources(0);
            loadFromDatabase(0);
            recomputeSamples(0);
            resetSources();
            if ((AppUtils.isTimeLimitSet(timeLimit))) setTimeLimit(timeLimit);
            return;
        }
        // Compact path: the store's sample count takes the place of the row count.
        heartRateStore = new HeartRateStore(slot);
        heartRateStore.loadSamples();
        sampleCount = heartRateStore.count;
        if (sampleCount <= 0) {
            return;
        }
        this.sampleCount = sampleCount;
        this.capacity = sampleCount;

        try {
            samples = new SampleRecord[sampleCount];
            for (int i = 0; i < sampleCount; i++)
                samples[i] = new SampleRecord();
        } catch (Exception e) {
            this.capacity = this.sampleCount = 0;
            samples = null;
        }

        if (samples == null) {
            return;
        }
        double timeLimit = ActivityStore.getTimeLimit(slot);
        ActivityStore.ProfileInfo profileInfo = ActivityStore.getProfile(slot);
        bodyWeight = profileInfo.getBodyWeight();
        userAge = profileInfo.getUserAge();
        userGender = profileInfo.getUserGender();
        userHeartRateMax = profileInfo.getUserHeartRateMax();

        initSources(0);
        loadCompact(heartRateStore);
        recomputeSamples(0);
        resetSources();
        if ((AppUtils.isTimeLimitSet(timeLimit))) setTimeLimit(timeLimit);
        return;
    }

    /**
     * Reads the static factory once, so a release() between the check and the call cannot null
     * it.
     */
    static void notifyRunChanged(int slot) {
        ItemFactory currentFactory = factory;
        if (currentFactory != null)
            currentFactory.remove(slot);
    }

    /**
     * Cached per run: -1 unknown, 1 yes, 0 no. Runs that are not local always return
     * false. A computed false is cached too, including when countsEnergy() was false.
     */
    static boolean hasCalorieData(int slot) {
        boolean result = false;

        if (ActivityStore.isLocalRun(slot)) {
            int cachedValue = -1;
            RunCache.Run run = RunCache.getRun(slot);
            if (run != null) {
                cachedValue = run.getCachedHeartRateCalorieData();
            }

            if (cachedValue == -1) {
                if (ActivityStore.getActivity(slot).countsEnergy()) {
                    ActivityStore.ProfileInfo profileInfo = ActivityStore.getProfile(slot);
                    // checkHeartRateData runs only after the global caloriesFromHeartRate setting,
                    // a positive body weight and a positive age have all passed.
                    result = AppUtils.caloriesFromHeartRate
                            && profileInfo.getBodyWeight() > 0
                            && profileInfo.getUserAge() > 0
                            && checkHeartRateData(slot);
                }
                // The result is cached only when the run is in RunCache; otherwise every call
                // computes it again.
                if (run != null) {
                    run.setCachedHeartRateCalorieData(result ? 1 : 0);
                }
            } else if (cachedValue == 1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns 0 without querying when the run is missing; rows whose heart rate is 0 are counted
     * too.
     */
    private int countHeartRateData(int slot) {
        int count = 0;

        if (!ActivityStore.isMissing(slot)) {
            SQLStatement stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM heartRateData WHERE runID=?");
            stmt.bindInt(slot);
            stmt.step();
            count = stmt.columnInt();
            stmt.deactivate();
        }

        return count;
    }

    /**
     * Cached per run with the same -1/1/0 scheme. The run's cHaveHeartRateData flag is
     * tried first, and rows with heartRate > 0 are counted only when that flag is false.
     */
    static boolean checkHeartRateData(int slot) {
        boolean result = false;

        if (ActivityStore.isLocalRun(slot)) {
            int cachedValue = -1;

            RunCache.Run run = RunCache.getRun(slot);
            if (run != null) cachedValue = run.getCachedHeartRateData();

            if (cachedValue == -1) {
                SQLStatement stmt = SQLStatement.getCachedStatement("SELECT cHaveHeartRateData FROM run WHERE runID=?");
                stmt.bindInt(slot);
                stmt.step();
                result = stmt.columnBoolean();
                stmt.deactivate();

                if (!result) {
                    stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM heartRateData WHERE heartRate > 0 AND runID=?");
                    stmt.bindInt(slot);
                    stmt.step();
                    result = stmt.columnInt() > 0;
                    stmt.deactivate();
                }

                if (run != null) run.setCachedHeartRateData(result ? 1 : 0);
            } else if (cachedValue == 1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Only valid between init() and release(), because the factory is null outside that span.
     */
    static RunHeartRateData forRun(int slot) {
        return (RunHeartRateData) factory.getEntry(slot);
    }

    static void init() {
        ApplicationLog.logDebug("RunHeartRateData init");
        // Each call installs a new, empty factory in place of any earlier one.
        factory = new TicketTypeAdapter();
    }

    static void trimCache() {
        // Removes all cached entries but keeps the factory, unlike release().
        ItemFactory currentFactory = factory;
        if (currentFactory != null)
            currentFactory.clear();
    }

    static void release() {
        factory = null;
    }

    private int averageHeartRate;
    /**
     * Profile values read from the run's stored profile at load time and passed to
     * EnergyCalculator by computeCalories().
     */
    private double bodyWeight;
    private int userAge;
    private UserProfile userGender;
    private double userHeartRateMax;
    private double totalCalories;
    /**
     * Negative means no limit; computeHeartRateStats() stops at the first sample whose minY
     * exceeds a non-negative limit.
     */
    private double timeLimit;
    private boolean hasAverageHeartRate;
    private boolean hasHeartRate;
    /**
     * Samples within the time limit. capacity is the number of loaded records, and after refresh()
     * grows it the array can be longer than capacity.
     */
    private int sampleCount;
    private int capacity;
    private SampleRecord[] samples;
    private DistanceSeries altitudeSource;
    private AltitudeSeries stoppedSource;
    private StopSeries calibration;

    /**
     * recomputeSamples checks each of the three series for null before using it.
     */
    private void initSources(int startIndex) {
        altitudeSource = ActivityStore.getDistanceSeries(slot);
        stoppedSource = AltitudeSeries.create(slot);
        calibration = StopSeries.createSeries(slot);
    }

    /**
     * Handles each record from startIndex up to capacity. minY gets calibration.offsetAt(minX)
     * clamped at 0, or minX itself when there is no calibration; maxX gets the distance at minX,
     * or 0. flagged is set when a stop lies between the previous record's minX and this one's, so
     * the first record is never flagged. maxY and distance are zeroed for computeCalories().
     * Example: an offset of -0.4 stores 0.
     */
    private void recomputeSamples(int startIndex) {
        int capacity = this.capacity;
        SampleRecord current;
        SampleRecord previous;
        double calibrationValue;

        for (; startIndex < capacity; ++startIndex) {
            SampleRecord[] samples = this.samples;
            current = samples[startIndex];
            previous = null;
            if (startIndex > 0) {
                previous = samples[startIndex - 1];
            }

            if (calibration == null) {
                current.minY = current.minX;
            } else {
                calibrationValue = calibration.offsetAt(current.minX);
                if (calibrationValue < 0) {
                    calibrationValue = 0.0;
                }
                current.minY = (float) calibrationValue;
            }

            current.maxX = altitudeSource != null ? (float) altitudeSource.getDistanceAt(current.minX) : 0.0f;

            boolean stopped = false;
            if (previous != null && stoppedSource != null) {
                stopped = stoppedSource.hasStoppedBetween(previous.minX, current.minX);
            }
            current.flagged = stopped;

            current.maxY = current.distance = 0.0f;
        }
    }

    private void resetSources() {
        altitudeSource = null;
        stoppedSource = null;
        calibration = null;
        setTimeLimit(-1.0);
    }

    /**
     * capacity equals the store's count on this path, so every record gets a time and heart rate
     * before gaps are filled.
     */
    private void loadCompact(HeartRateStore heartRateStore) {
        HeartRateStore.HeartRateSample st = null;
        int count = heartRateStore.count;

        for (int idx = 0; idx < count; ++idx)
        {
            SampleRecord record = samples[idx];
            st = heartRateStore.getSample(idx);
            record.minX = (float) st.time;
            record.index = (short) st.heartRate;
        }

        fillMissingHeartRates();
    }

    /**
     * Rows come in timeOffset order and are written from samples[sampleIndex] onward, so
     * sequenceID values from sampleIndex are expected to line up with array positions. refresh()
     * relies on this to reread only the tail.
     */
    private void loadFromDatabase(int sampleIndex) {
        if (ActivityStore.isMissing(slot))
            return;
        SQLStatement st;
        SampleRecord rec;
        st = SQLStatement.getCachedStatement("SELECT timeOffset, heartRate FROM heartRateData WHERE runID=? AND sequenceID >= ? ORDER BY timeOffset ASC");
        st.bindInt(slot);
        st.bindInt(sampleIndex);

        while (st.step()) {
            rec = samples[sampleIndex];
            rec.minX = st.columnFloat();
            rec.index = st.columnShort();
            sampleIndex++;
        }

        st.deactivate();
        fillMissingHeartRates();
    }

    // Scans backwards and replaces each invalid heart rate with the next valid one.
    private void fillMissingHeartRates()
    {
        // Example, where X marks an invalid rate: X, 110, X, 120, X becomes 110, 110, 120, 120, 0,
        // because the last record has no later valid rate and gets lastGoodHr's starting 0.
        int size = capacity;
        SampleRecord rec;
        short lastGoodHr = 0;
        for (int s = size - 1; s >= 0; s--) {
            rec = samples[s];
            short hr = rec.index;
            if (AppUtils.isHeartRateValid(hr)) {
                lastGoodHr = hr;
            } else {
                rec.index = lastGoodHr;
            }
        }
    }

    /**
     * Returns null when no samples were loaded, including when loading failed.
     */
    static RunHeartRateData create(int slot) {
        RunHeartRateData hrData = new RunHeartRateData(slot);
        int count = hrData.getSampleCount();

        if (count == 0) return null;

        return hrData;
    }

    int getSampleCount() {
        return sampleCount;
    }

    int getCapacity() {
        return capacity;
    }

    double getMaxCaloriesRate() {
        return maxCaloriesRate;
    }

    int getMaxHeartRate() {
        return maxHeartRate;
    }

    double getRateOffset() {
        return rateOffset;
    }

    double getMinCaloriesRate() {
        return minCaloriesRate;
    }

    int getMinHeartRate() {
        return minHeartRate;
    }

    SampleRecord[] getSamples() {
        return samples;
    }

    int getAverageHeartRate() {
        return averageHeartRate;
    }

    boolean hasAverageHeartRate() {
        return hasAverageHeartRate;
    }

    boolean hasHeartRate() {
        return hasHeartRate;
    }

    double getTotalCalories() {
        return totalCalories;
    }

    void setTimeLimit(double timeLimit) {
        this.timeLimit = timeLimit;
        computeHeartRateStats();
    }

    /**
     * Computes a time-weighted average: each valid sample after the first adds its heart rate
     * times the minY gap since the previous record, and only positive gaps count. Example: minY 0,
     * 10, 30 with rates 100, 120, 150 gives (120*10 + 150*20)/30 = 140, with min 100 and max 150;
     * the first sample counts only toward min and max.
     */
    private void computeHeartRateStats() {
        double totalHrTimeSeconds;
        SampleRecord rec;
        SampleRecord prev;
        boolean valid;
        int sumWeightedHR;

        hasAverageHeartRate = hasHeartRate = false;
        totalHrTimeSeconds = 0.0;

        double weightedHrSum = 0.0;
        int capacity = this.capacity;
        SampleRecord[] samples = this.samples;
        int count = 0;

        while (count < capacity) {
            // A sample past the limit ends the scan, and sampleCount becomes the number scanned,
            // so calorie work later covers only samples within the limit.
            if (timeLimit >= 0.0 && samples[count].minY > timeLimit)
                break;

            rec = samples[count];
            prev = count > 0 ? samples[count - 1] : null;

            float timeSeconds = 0.0f;
            if (prev != null) {
                timeSeconds = rec.minY - prev.minY;
            }

            sumWeightedHR = rec.index;
            valid = AppUtils.isHeartRateValid(rec.index);
            if (valid) {
                valid = prev != null;
                if (valid) {
                    valid = timeSeconds > 0.0;
                    if (valid) {
                        double dHr = sumWeightedHR;
                        weightedHrSum += dHr * timeSeconds;
                        totalHrTimeSeconds += timeSeconds;
                        hasAverageHeartRate = true;
                    }
                }

                if (hasHeartRate) {
                    int hr = rec.index;
                    if (hr < minHeartRate) minHeartRate = hr;
                    else if (hr > maxHeartRate) maxHeartRate = hr;
                } else {
                    // The first valid sample seeds both extremes; after that, each value can move
                    // only one of them.
                    maxHeartRate = minHeartRate = rec.index;
                    hasHeartRate = true;
                }
            }
            ++count;
        }

        this.sampleCount = Math.min(count, this.capacity);
        if (hasAverageHeartRate) {
            // When no interval qualified, averageHeartRate keeps its previous value, so check
            // hasAverageHeartRate before using it.
            averageHeartRate = (int) Math.round(weightedHrSum / totalHrTimeSeconds);
        }
    }

    /**
     * Compact runs only refresh the base class. Otherwise samples are reloaded when the row count
     * grew or the run is the active recording. The array is enlarged to count + 500 when count
     * exceeds its length. Reading then restarts two records before the old capacity (or at 0), so
     * those records are reloaded and recomputed along with the new rows. Returns false only when
     * enlarging throws, which leaves no samples.
     */
    @Override
    boolean refresh() {
        boolean result = true;
        SampleRecord[] samples;
        boolean compact = RunDataMaintenance.hasCompactVersion(slot);
        if (compact) {
            super.refresh();
            ApplicationLog.logPair("RunHeartRateData update", "update when compact");
        } else {
            int count = countHeartRateData(slot);
            boolean recording = isActive(slot) && RunModel.getState() == RecordingState.Running;
            if (count > capacity || recording) {
                samples = this.samples;
                // chunk is the array length, which can exceed capacity after an earlier
                // enlargement, so the array grows only when the new count does not fit.
                int chunk = samples.length;
                int capacity = 0;

                if (count > chunk) {
                    capacity = count + 500;
                    try {
                        this.samples = Arrays.copyOf(samples, capacity);
                        for (int i = chunk; i < capacity; ++i)
                            this.samples[i] = new SampleRecord();
                        super.refresh();
                    } catch (Exception e) {
                        this.capacity = this.sampleCount = 0;
                        this.samples = null;
                        result = false;
                    }
                } else {
                    super.refresh();
                }

                if (this.samples != null) {
                    int s = this.capacity - 2;
                    capacity = s >= 0 ? s : 0;
                    this.capacity = this.sampleCount = count;
                    initSources(capacity);
                    loadFromDatabase(capacity);
                    recomputeSamples(capacity);
                    // Saved here because resetSources() overwrites it with -1; it is applied again
                    // right after.
                    double timeLimit = this.timeLimit;
                    resetSources();
                    if ((AppUtils.isTimeLimitSet(timeLimit))) setTimeLimit(timeLimit);
                }
            } else {
                super.refresh();
            }
        }
        return result;
    }

    /**
     * Null when calorie data is unavailable for the run; otherwise the value is recomputed on each
     * call from the current samples.
     */
    Double getCalories() {
        Double calories = null;

        if (hasCalorieData(slot)) {
            if (checkHeartRateData(slot)) {
                calories = computeCalories();
            }
        }

        return calories;
    }

    /**
     * For each record after the first, maxY holds cumulative calories. A valid heart rate adds
     * EnergyCalculator's rate times the minY gap (for example, rate 0.15 over a gap of 20 adds
     * 3.0); an invalid one carries the previous total. Fewer than two samples return 0.0 without
     * updating the stored totals.
     */
    private Double computeCalories() {
        if (!hasCalorieData(slot))
            return null;

        double minCaloriesRate = 0.0;
        double maxCaloriesRate = 0.0;
        int sampleCount = this.sampleCount;
        if (sampleCount < 2)
            return 0.0;

        samples[0].maxY = 0.0f;
        samples[0].distance = 0.0f;

        double totalCalories = 0.0;
        boolean firstRateCapture = true;

        MovingAverage intervalAverage =
                new MovingAverage(60.0, 0.0, 2, "runHeartRateDataCaloriesRateMeter");
        for (int i = 1; i < sampleCount; ++i) {
            SampleRecord cur = samples[i];
            SampleRecord prev = samples[i - 1];
            cur.maxY = prev.maxY;

            if (AppUtils.isHeartRateValid(cur.index)) {
                double dt = cur.minY - prev.minY;
                double calorieRate =
                        EnergyCalculator.caloriesFromHeartRate(bodyWeight, userAge, userGender, userHeartRateMax, cur.index);
                totalCalories += calorieRate * dt;
                cur.maxY = (float) totalCalories;
            }

            cur.distance = prev.distance;
            double dt = cur.minY - prev.minY;

            if (dt > 0.0) {
                // Each positive gap feeds the moving average with the gap and the calories added
                // in it. The average it returns, times 60, becomes the record's distance value;
                // otherwise the record keeps the previous record's value.
                intervalAverage.add(dt, cur.maxY - prev.maxY);
                Double avgIntervalCalories = intervalAverage.getAverage();
                if (avgIntervalCalories != null)
                    cur.distance = (float) (avgIntervalCalories * 60.0);
            }

            // Only values that AppUtils.isRateValid accepts set the min and max rate, and the
            // first such value seeds both.
            if (AppUtils.isRateValid(cur.distance)) {
                if (firstRateCapture) {
                    firstRateCapture = false;
                    minCaloriesRate = maxCaloriesRate = (double) cur.distance;
                } else {
                    final float speed = cur.distance;
                    if (speed < minCaloriesRate) minCaloriesRate = (double) speed;
                    else if (speed > maxCaloriesRate) maxCaloriesRate = (double) speed;
                }
            }
        }

        this.rateOffset = 0.0;
        this.totalCalories = totalCalories;
        this.minCaloriesRate = minCaloriesRate;
        this.maxCaloriesRate = maxCaloriesRate;
        return totalCalories;
    }
}
