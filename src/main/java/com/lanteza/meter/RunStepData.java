/*
 * Holds the per-sample step series of one run in an array of ElevationSample objects. From it the
 * code derives cumulative steps, distance, speed, cadence ranges and calorie figures. Samples come
 * either from a compact RunStepStore or from the stepData table. The calls must run in order:
 * loadSources, then a fill step, then computeStepRates, then releaseSources, because the derived
 * values read helper series that releaseSources drops. A time limit trims validCount and the
 * min/max ranges without discarding samples, while instances are cached in a static ItemFactory
 * created by initCache and static helpers memoise tri-state answers about step, step-distance and
 * calorie data in RunCache.
 */
package com.lanteza.meter;

import java.util.Arrays;

final class RunStepData extends RunData
{
    /**
     * Static cache of instances by run id; it is null until initCache runs and again after
     * clearCache, so forRun needs initCache first while invalidate and flush skip the null case.
     */
    private static ItemFactory store;

    private double totalCalories;
    private double maxCalorieRate;
    private double maxPace;
    private double maxDistance;
	private int maxCadence;
    private double minSpeedPace;
    private double minSpeed;
    private double lastCalorieRate;
    private double minCalorieRate;
    private double minPace;
    private double minDistance;
	private int minCadence;
    /**
     * Number of samples filled from storage; after refresh grows the array this is smaller than
     * samples.length, and all loops here bound themselves by it rather than by the array length.
     */
    private int capacity;
    /**
     * Count of leading samples whose adjusted time is within timeLimit, set by recomputeRanges; it
     * equals capacity when no limit is set, and 0 makes load return null.
     */
    private int validCount;
    /**
     * Each range flag stays false until recomputeRanges meets the first valid value, so the
     * matching min and max fields are meaningful only while the flag is true.
     */
    private boolean hasCadenceRange;
    private boolean hasDistanceRange;
    private boolean hasSpeedRange;
    private double maxSpeedPace;
	private double maxSpeed;

    private ElevationSample[] samples;
    /**
     * thresholds and the three series fields are only set between loadSources and releaseSources,
     * so computeStepRates, which reads them, must run inside that window.
     */
    private ActivityTypeInfo thresholds;
    private StopSeries elevationSource; // convertor
    private AltitudeSeries pathSource;
    private DistanceSeries calorieSource;
    /**
     * Negative means no limit; otherwise recomputeRanges counts samples only up to the first whose
     * adjusted time exceeds it.
     */
    private double timeLimit;
	private double stepLength;
    /**
     * True only when the run has both step flags set and a valid step length; then distance is
     * derived from step counts instead of from the distance series.
     */
    private boolean usesSteps;

    // ctor
    private RunStepData(int runId)
    {
        super(runId);
        // Both branches size the array from the stored row count, allocate one sample per row and
        // run the same derive pipeline; they differ only in whether rows are read from the compact
        // store or from the stepData table.
        if(RunDataMaintenance.hasCompactVersion(runId))
        {
            RunStepStore store = new RunStepStore(runId);
            store.loadSteps();
            int count = store.count;
            if(count > 0)
            {
                this.capacity = count;
                this.validCount = count;
                // On an allocation failure the sample state is reset to empty, which leaves
                // validCount at 0 so load returns null.
                try
                {
                    this.samples = new ElevationSample[count];
                    for(int i = 0; i < count; i++)
                    {
                        this.samples[i] = new ElevationSample();
                    }
                }
                catch(Exception ex)
                {
                    this.validCount = 0;
                    this.capacity = 0;
                    this.samples = null;
                }
                if(this.samples != null)
                {
                    ActivityStore run = ActivityStore.loadFields(runId, ItemSet.ofAll(
                        FieldKey.UseSteps,
                        FieldKey.UseStepDistance,
                        FieldKey.StepLength,
                        FieldKey.RunTimeEnd,
                        FieldKey.BitsEnd));
                    if(run != null)
                    {
                        this.stepLength = run.getStepLength();
                    }
                    this.usesSteps = ((run != null && run.isUseSteps() && run.isUseStepDistance() && AppUtils.isValidStepLength(run.getStepLength())));
                    this.loadSources(0);
                    this.readSamples(store);
                    // Rates start at index 0 here because every sample is new; refresh passes a
                    // later offset to recompute only the tail.
                    this.computeStepRates(0);
                    // releaseSources also recomputes ranges over every sample with no limit, so
                    // the run's stored time limit is applied only afterwards and only when it
                    // passes isValidTimeLimit.
                    this.releaseSources();
                    if(run != null)
                    {
                        double value = run.getTimeLimit();
                        if(AppUtils.isValidTimeLimit(value))
                        {
                            this.setTimeLimit(value);
                        }
                    }
                }
            }
        }
        else
        {
            // A count of 0, including the one returned for a deleted run, leaves capacity,
            // validCount and samples at their defaults.
            int step = this.countSteps(runId);
            if(step > 0)
            {
                this.capacity = step;
                this.validCount = step;
                try
                {
                    this.samples = new ElevationSample[step];
                    for(int i = 0; i < step; i++)
                    {
                        this.samples[i] = new ElevationSample();
                    }
                }
                catch(Exception ex)
                {
                    this.validCount = 0;
                    this.capacity = 0;
                    this.samples = null;
                }
                if(this.samples != null)
                {
                    ActivityStore run = ActivityStore.loadFields(runId, ItemSet.ofAll(
                        FieldKey.UseSteps,
                        FieldKey.UseStepDistance,
                        FieldKey.StepLength,
                        FieldKey.RunTimeEnd,
                        FieldKey.BitsEnd));
                    if(run != null)
                    {
                        this.stepLength = run.getStepLength();
                    }
                    this.usesSteps = ((run != null && run.isUseSteps() && run.isUseStepDistance() && AppUtils.isValidStepLength(run.getStepLength())));
                    this.loadSources(0);
                    this.loadSamples(0);
                    this.computeStepRates(0);
                    this.releaseSources();
                    if(run != null)
                    {
                        double value = run.getTimeLimit();
                        if(AppUtils.isValidTimeLimit(value))
                        {
                            this.setTimeLimit(value);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Copies the first store.count compact entries into the preallocated samples, narrowing time
     * to float and the two step values to short; the array must already hold at least that many
     * samples.
     */
    private void readSamples(RunStepStore store)
    {
        int count = store.count;
        for(int i = 0; i < count; i++)
        {
            ElevationSample sample = this.samples[i];
            RunStepStore.StepEntry item = store.getStep(i);
            sample.time = (float)item.time;
            sample.steps = (short)item.steps;
            sample.stepsPerMinute = (short)item.stepsPM;
        }
    }

    /**
     * Returns the number of stepData rows for the run, or 0 for a deleted run without querying;
     * refresh compares this with capacity to detect new rows.
     */
    private int countSteps(int runID)
    {
        if(ActivityStore.isDeleted(runID))
        {
            return 0;
        }
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM stepData WHERE runID=?");
        stmt.bindInt(runID);
        stmt.step();
        int value = stmt.columnInt();
        stmt.deactivate();
        return value;
    }

    /**
     * The distance series is fetched only for runs not using steps, since computeStepRates reads
     * it only in that case; the other sources are fetched for every run and may be null.
     */
    private void loadSources(int offset)
    {
        this.thresholds = ActivityStore.getThresholds(this.slot);
        if(!this.usesSteps)
        {
            this.calorieSource = ActivityStore.getDistanceSeries(this.slot);
        }
        this.pathSource = AltitudeSeries.create(this.slot);
        this.elevationSource = StopSeries.createSeries(this.slot);
    }

    int getValidCount()
    {
        return this.validCount;
    }

    double getMinCalorieRate()
    {
        return this.minCalorieRate;
    }
	
    double getMinSpeedPace()
    {
        return this.minSpeedPace;
    }

    double getMinSpeed()
    {
        return this.minSpeed;
    }

    double getMinPace()
    {
        return this.minPace;
    }

    double getMinDistance()
    {
        return this.minDistance;
    }

    double getMaxCalorieRate()
    {
        return this.maxCalorieRate;
    }

	double getMaxSpeedPace()
    {
        return this.maxSpeedPace;
    }
	
    double getMaxSpeed()
    {
        return this.maxSpeed;
    }

    double getMaxPace()
    {
        return this.maxPace;
    }

    double getMaxDistance()
    {
        return this.maxDistance;
    }

    int getMaxCadence()
    {
        return this.maxCadence;
    }

    int getMinCadence()
    {
        return this.minCadence;
    }

    double getTotalCalories()
    {
        return this.totalCalories;
    }

    double getLastCalorieRate()
    {
        return this.lastCalorieRate;
    }

    int getCapacity()
    {
        return this.capacity;
    }

    boolean hasCadenceRangeSet()
    {
        return this.hasCadenceRange;
    }

    boolean hasDistanceRangeSet()
    {
        return this.hasDistanceRange;
    }

    ElevationSample[] getSamples()
    {
        return this.samples;
    }

    /**
     * Returns the last sample inside the time limit, not the last stored one, or null when none
     * qualifies.
     */
    ElevationSample lastSample()
    {
        if(this.validCount > 0)
        {
            return this.samples[this.validCount - 1];
        }
        return null;
    }

    /**
     * For each sample from offset up to capacity it derives adjusted time, the stopped flag, a
     * running step total, distance and speed. Each sample reads the already derived fields of its
     * predecessor, so offset must point at or after a sample whose values are current.
     */
    private void computeStepRates(int offset)
    {
        ElevationSample current;
        ElevationSample previous;
        StopSeries convertor = this.elevationSource;
        for(int p = offset; p < this.capacity; p++)
        {
            current = this.samples[p];
            previous = (p > 0 ? this.samples[p - 1] : null);
            if(convertor == null)
            {
                current.adjustedTime = current.time;
            }
            else
            {
                // The adjusted time comes from the stop series and is clamped at 0; without that
                // series the raw time is used unchanged.
                double adjustedTime = convertor.offsetAt(current.time);
                if(adjustedTime < 0)
                {
                    adjustedTime = 0;
                }
                current.adjustedTime = (float)adjustedTime;
            }
            if(previous != null)
            {
                // A sample is marked stopped when the altitude series reports a stop between the
                // previous and current raw times; the first sample is never stopped.
                current.stopped = (this.pathSource != null && this.pathSource.hasStoppedBetween(previous.time, current.time));
            }
            else
            {
                current.stopped = false;
            }
            if(previous != null)
            {
                if(AppUtils.isPositive(current.steps))
                {
                    // The gap between raw and adjusted time is compared with the previous sample's
                    // gap, and if it grew, this interval's steps are not added. For example,
                    // previous time 100 adjusted 90 (gap 10) and current time 110 adjusted 95 (gap
                    // 15) keep the previous total.
                    double presentSpeed = (current.time - current.adjustedTime);
                    double prevousSpeed = (previous.time - previous.adjustedTime);
                    if(presentSpeed > prevousSpeed)
                    {
                        current.totalSteps = previous.totalSteps;
                    }
                    else
                    {
                        current.totalSteps = current.steps + previous.totalSteps;
                    }
                }
                else
                {
                    current.totalSteps = previous.totalSteps;
                }
            }
            else
            {
                // The first sample's own steps are never counted, so totals start at 0.
                current.totalSteps = 0;
            }
            if(this.usesSteps)
            {
                // Distance is total steps times step length, for example 200 steps at 0.8 gives
                // 160; stepDistance converts the per-minute cadence with the same length.
                current.distance = (float)(current.totalSteps > 0 ? (current.totalSteps * this.stepLength) : 0);
                current.stepDistance = (float)AppUtils.computeStepDistance(current.stepsPerMinute, this.stepLength);
                // Speed is computed only once adjusted time or distance reaches the activity's
                // threshold; earlier samples get -1.
                if(current.adjustedTime >= this.thresholds.getOldRateTimeThreshold() || current.distance >= this.thresholds.getOldRateDistanceThreshold())
                {
                    current.speed = (float)AppUtils.computeSpeed(current.distance, current.adjustedTime);
                }
                else
                {
                    current.speed = -1;
                }
            }
            else if(this.calorieSource != null)
            {
                // Without step distance, distance comes from the distance series at the raw time,
                // stepDistance and speed are set to -1, and calorie fields are reset to 0.
                current.distance = (float)calorieSource.valueAt(current.time);
                current.stepDistance = -1;
                current.speed = -1;
                current.calories = 0;
                current.calorieRate = 0;
            }
            else
            {
                current.distance = 0;
                current.stepDistance = -1;
                current.speed = -1;
                current.calories = 0;
                current.calorieRate = 0;
            }
        }
    }

    /**
     * Every call rescans the samples from the start, so setting a limit also updates validCount
     * and all ranges.
     */
    void setTimeLimit(double value)
    {
        this.timeLimit = value;
        this.recomputeRanges();
    }

    /**
     * Drops references to the helper series after derivation and resets the time limit to -1,
     * which recomputes ranges over all samples; callers that need a limit must set it again
     * afterwards.
     */
    private void releaseSources()
    {
        this.thresholds = null;
        this.calorieSource = null;
        this.pathSource = null;
        this.elevationSource = null;
        this.setTimeLimit(-1);
    }

    /**
     * Walks samples from index 0 and stops at the first one whose adjusted time exceeds a
     * non-negative limit, widening the cadence, step-distance-with-pace and speed-with-speed-pace
     * ranges as it goes. For example, with limit 60 and adjusted times 0, 30, 59, 61, the loop
     * stops at index 3 and validCount becomes 3.
     */
    private void recomputeRanges()
    {
        int p = 0;
        this.hasCadenceRange = false;
        this.hasDistanceRange = false;
        this.hasSpeedRange = false;
        while(p < this.capacity)
        {
            if(this.timeLimit >= 0 && this.samples[p].adjustedTime > this.timeLimit)
            {
                break;
            }
            ElevationSample elevation = this.samples[p];
            if(AppUtils.isValidStepCount(elevation.stepsPerMinute))
            {
                if(this.hasCadenceRange)
                {
                    // The min and max tests are chained with else because a value below the
                    // current minimum cannot also exceed the maximum, which starts equal to it.
                    if(elevation.stepsPerMinute < this.minCadence)
                    {
                        this.minCadence = elevation.stepsPerMinute;
                    }
                    else if(elevation.stepsPerMinute > this.maxCadence)
                    {
                        this.maxCadence = elevation.stepsPerMinute;
                    }
                }
                else
                {
                    this.maxCadence = this.minCadence = elevation.stepsPerMinute;
                    this.hasCadenceRange = true;
                }
            }
            if(AppUtils.isValidValue(elevation.stepDistance))
            {
                double distance = elevation.stepDistance;
                // Pace is derived from each step distance and tracked in its own range, rather
                // than being converted from the distance extremes afterwards.
                double pace = AppUtils.toPace(distance);
                if(this.hasDistanceRange)
                {
                    if(distance < this.minDistance)
                    {
                        this.minDistance = distance;
                    }
                    else if(distance > this.maxDistance)
                    {
                        this.maxDistance = distance;
                    }
                    if(pace < this.minPace)
                    {
                        this.minPace = pace;
                    }
                    else if(pace > this.maxPace)
                    {
                        this.maxPace = pace;
                    }
                }
                else
                {
                    this.maxDistance = (this.minDistance = distance);
                    this.maxPace = (this.minPace = pace);
                    this.hasDistanceRange = true;
                }
            }
            if(AppUtils.isValidValue(elevation.speed))
            {
                double value = elevation.speed;
                double speedPace = AppUtils.toPace(value);
                if(this.hasSpeedRange)
                {
                    if(value < this.minSpeed)
                    {
                        this.minSpeed = value;
                    }
                    else if(value > this.maxSpeed)
                    {
                        this.maxSpeed = value;
                    }
                    if(speedPace < this.minSpeedPace)
                    {
                        this.minSpeedPace = speedPace;
                    }
                    else if(speedPace > this.maxSpeedPace)
                    {
                        this.maxSpeedPace = speedPace;
                    }
                }
                else
                {
                    this.maxSpeed = (this.minSpeed = value);
                    this.maxSpeedPace = (this.minSpeedPace = speedPace);
                    this.hasSpeedRange = true;
                }
            }
            p++;
        }
        this.validCount = Math.min(p, this.capacity);
    }

    /**
     * Reads stepData rows with sequenceID at or above offset, in ascending order, into the array
     * starting at index offset, so row order is taken to match array index; a deleted run leaves
     * samples unchanged.
     */
    private void loadSamples(int offset)
    {
        if(ActivityStore.isDeleted(this.slot))
        {
            return;
        }
        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT timeOffset, steps, stepsPM FROM stepData WHERE runID=? AND sequenceID >= ? ORDER BY sequenceID ASC");
        stmt.bindInt(this.slot);
        stmt.bindInt(offset);
        int p = offset;
        while(stmt.step())
        {
            ElevationSample self = this.samples[p];
            self.time = stmt.columnFloat();
            self.steps = stmt.columnShort();
            self.stepsPerMinute = stmt.columnShort();
            p++;
        }
        stmt.deactivate();
    }

    /**
     * For a compact run only the base refresh runs and true is returned. Otherwise the array grows
     * if needed and the tail is reloaded and recomputed when more rows exist than capacity, or
     * when this run is the active one while recording is running. False is returned only when
     * growing fails.
     */
    @Override boolean refresh()
    {
        if(RunDataMaintenance.hasCompactVersion(this.slot))
        {
            super.refresh();
            ApplicationLog.logPair("RunStepData update", "update when compact");
            return true;
        }
        int stepCount = countSteps(this.slot);
        boolean valid = true;
        boolean paused = (isActive(this.slot) && RunModel.getState() == RecordingState.Running);
        if((stepCount > this.capacity) || paused)
        {
            int originalCapacity = this.samples.length;
            if(stepCount > originalCapacity)
            {
                // Growing to 500 more than needed leaves spare samples, so later refreshes with a
                // few new rows fit without reallocating; capacity still tracks the real row count.
                int newLength = stepCount + 500;
                try
                {
                    // grow the array to 500 items more than needed
                    this.samples = Arrays.copyOf(this.samples, newLength);
                    for(int i = originalCapacity; i < newLength; i++)
                    {
                        this.samples[i] = new ElevationSample();
                    }
                    super.refresh();
                }
                catch(Exception ex)
                {
                    this.validCount = 0;
                    this.capacity = 0;
                    this.samples = null;
                    valid = false;
                }
            }
            else
            {
                super.refresh();
            }
            if(this.samples != null)
            {
                // Recomputation starts two samples before the old end so boundary samples, whose
                // totals and stopped flags depend on their predecessors, are derived again with
                // the new rows. For example, an old capacity of 100 and 130 rows reloads indices
                // 98 to 129.
                int offset = this.capacity - 2;
                if(offset < 0)
                {
                    offset = 0;
                }
                this.capacity = (this.validCount = stepCount);
                this.loadSources(offset);
                this.loadSamples(offset);
                this.computeStepRates(offset);
                // The limit is saved because releaseSources resets it to -1, then reapplied so
                // validCount and the ranges honour it again.
                double limit = this.timeLimit;
                this.releaseSources();
                this.setTimeLimit(limit);
            }
        }
        else
        {
            super.refresh();
        }
        return valid;
    }

    /**
     * Returns null when the run has no calorie data, 0 when fewer than two samples lie within the
     * limit, and otherwise the calorie total over the first validCount samples. It also stores
     * per-sample cumulative calories and rates along with the min, max and total fields.
     */
    Double calculateCalories()
    {
        if(!RunStepData.hasCalorieData(this.slot))
        {
            return null;
        }
        if(this.validCount < 2)
        {
            return 0d;
        }
        double totalCal = 0;
        double minCalorieRate = 0;
        double maxCalorieRate = 0;
        boolean validRate = false;
        double distance = ActivityStore.getTrackStats(this.slot).getDistance();
        UserActivity activity = ActivityStore.getActivity(this.slot);
        // Step distances above this cap, which is derived from the activity's stride length via
        // clampPositive, are treated as 0 and add no calories.
        double speedValue = 1.0 / AppUtils.clampPositive(activity.getStrideLength(), 1.0) * 999.99;
        ElevationSample prevSample = this.samples[0];
        prevSample.calories = 0;
        prevSample.calorieRate = 0;
        MovingAverage movingAvgBurnRate = new MovingAverage(60.0, 0.0, 2, "runStepDataCaloriesRateMeter");
        for(int i = 1; i < this.validCount; i++)
        {
            ElevationSample current = this.samples[i];
            ElevationSample previous = this.samples[i - 1];
            double burnRate;
            current.calories = previous.calories;
            if(current.stepDistance >= 0)
            {
                double currentSpeed = (current.stepDistance > speedValue ? 0 : current.stepDistance);
                if(currentSpeed > 0)
                {
                    double deltaTime = (current.adjustedTime - previous.adjustedTime);
                    // Each interval adds the burn rate for the current step distance times the
                    // change in adjusted time; samples without a positive step distance keep the
                    // previous cumulative value.
                    burnRate = EnergyCalculator.caloriesFromDistance(currentSpeed, distance, activity.getType(), 0);
                    totalCal += burnRate * deltaTime;
                    current.calories = (float)totalCal;
                }
            }
            // Calculate Rate
            current.calorieRate = previous.calorieRate;
            // The rate is a moving average of calorie deltas over adjusted time, multiplied by 60.
            // The previous rate is carried forward when time did not advance or the average is not
            // yet available.
            double dr = (current.adjustedTime - previous.adjustedTime);
            if(dr > 0)
            {
                // get the calorie delta since the previous samples
                double value = current.calories - previous.calories;
                movingAvgBurnRate.add(dr, value);
                Double rate = movingAvgBurnRate.average();
                // the average may not be available yet
                if(rate != null)
                {
                    current.calorieRate = (float)(rate * 60);
                }
            }
            if(AppUtils.isValidNumber(current.calorieRate))
            {
                if(validRate)
                {
                    if(current.calorieRate < minCalorieRate)
                    {
                        minCalorieRate = current.calorieRate;
                    }
                    else if(current.calorieRate > maxCalorieRate)
                    {
                        maxCalorieRate = current.calorieRate;
                    }
                }
                else
                {
                    minCalorieRate = current.calorieRate;
                    maxCalorieRate = current.calorieRate;
                    validRate = true;
                }
            }
        }
        // lastCalorieRate is set to 0 on every call, while the other three fields take the values
        // just computed.
        this.lastCalorieRate = 0;
        this.totalCalories = totalCal;
        this.minCalorieRate = minCalorieRate;
        this.maxCalorieRate = maxCalorieRate;
        return totalCal;
    }

    static RunStepData forRun(int runID)
    {
        return (RunStepData)store.getEntry(runID);
    }

    /**
     * Uses a tri-state cache in RunCache: -1 means unknown and triggers the full check, whose 0 or
     * 1 result is stored, and a cached 0 falls through to false. True requires step distance, a
     * positive track distance, steps enabled for the activity, and step data.
     */
    static boolean hasCalorieData(int runID)
    {
        if(ActivityStore.hasRunData(runID))
        {
            RunCache.Run cachedRun = RunCache.getRun(runID);
            int value = (cachedRun != null ? cachedRun.getCachedStepCalorieData() : -1);
            if(value == -1)
            {
                boolean hasDistanceData = RunStepData.hasStepDistance(runID);
                ActivityStore.TrackStats stats = ActivityStore.getTrackStats(runID);
                UserActivity activity = ActivityStore.getActivity(runID);
                value = (hasDistanceData && stats.getDistance() > 0 && activity.isStepsEnabled() && RunStepData.hasStepData(runID)) ? 1 : 0;
                if(cachedRun != null)
                {
                    cachedRun.setCachedStepCalorieData(value);
                }
                return value == 1;
            }
            else if(value == 1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same caching scheme; only steps-only activities can yield 1, and then the run must
     * have both step flags, a valid step length and step data.
     */
    static boolean hasStepDistance(int runID)
    {
        if(ActivityStore.hasRunData(runID))
        {
            RunCache.Run cachedRun = RunCache.getRun(runID);
            int value = (cachedRun != null ? cachedRun.getCachedStepDistance() : -1);
            if(value == -1)
            {
                UserActivity activity = ActivityStore.getActivity(runID);
                value = 0;
                if(activity.isStepsOnly())
                {
                    ActivityStore run = ActivityStore.loadFields(runID, ItemSet.ofAll(
                        FieldKey.UseSteps,
                        FieldKey.UseStepDistance,
                        FieldKey.StepLength,
                        FieldKey.BitsEnd));
                    value = ((run == null || !run.isUseSteps() || !run.isUseStepDistance() || !AppUtils.isValidStepLength(run.getStepLength()) || !hasStepData(runID)) ? 0 : 1);
                }
                if(cachedRun != null)
                {
                    cachedRun.setCachedStepDistance(value);
                }
                return value == 1;
            }
            else if(value == 1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the run's step-data flag first and, only if it is false, counts stepData rows with
     * steps above -1; the result is cached. A cached 0 leaves the local at 0, so false is returned
     * without querying.
     */
    static boolean hasStepData(int runID)
    {
        int hasStepData = 0;
        if(ActivityStore.hasRunData(runID))
        {
            RunCache.Run cachedRun = RunCache.getRun(runID);
            int value = (cachedRun != null ? cachedRun.getCachedStepData() : -1);
            if(value == -1)
            {
                SQLStatement stmt = SQLStatement.getCachedStatement("SELECT cHaveStepData FROM run WHERE runID=?");
                stmt.bindInt(runID);
                stmt.step();
                hasStepData = (stmt.columnBoolean() ? 1 : 0);
                stmt.deactivate();
                if(hasStepData == 0)
                {
                    stmt = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM stepData WHERE steps > ? AND runID=?");
                    stmt.bindDouble(-1.0);
                    stmt.bindInt(runID);
                    stmt.step();
                    hasStepData = (stmt.columnInt() > 0 ? 1 : 0);
                    stmt.deactivate();
                }
                value = hasStepData;
                if(cachedRun != null)
                {
                    cachedRun.setCachedStepData(value);
                }
            }
            else if(value == 1)
            {
                return true;
            }
        }
        return hasStepData != 0;
    }

    static void invalidate(int runID)
    {
        if(store != null)
        {
            store.remove(runID);
        }
    }

    static void initCache()
    {
        ApplicationLog.logDebug("RunStepData init");
        store = new ActivityFactory();
    }

    static void clearCache()
    {
        store = null;
    }

    static void flush()
    {
        if(store != null)
        {
            store.clear();
        }
    }

    /**
     * Builds a fresh instance and returns null when no sample is valid, whether from no rows, a
     * deleted run, a failed allocation, or a stored limit that excludes the first sample.
     */
    static RunStepData load(int runID)
    {
        RunStepData data = new RunStepData(runID);
        if(data.getValidCount() == 0)
        {
            return null;
        }
        else
        {
            return data;
        }
    }
}
