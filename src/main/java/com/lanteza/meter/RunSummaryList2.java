/*
 * Builds a sorted list of completed runs, optionally limited to one route. The constructor needs a
 * fixed order of steps. loadRuns turns cached runs into items. The items are then prepared, sorted
 * with this object as the Comparator, and finished. After that, the first item with routeId 0
 * moves to the front, and numberItems gives rows by final position. Averages are kept as sums
 * weighted by duration, so that items can be merged into correct combined averages.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The run summary list is the list of completed runs.
 */
final class RunSummaryList2 extends RunListBase
{
    /**
     * Used as a route filter: -1 keeps runs of every route, any other value keeps only runs whose
     * routeId equals it.
     */
    private final int runId;

    RunSummaryList2(int runId)
    {
        this.runId = runId;

        loadRuns();
        prepareItems();
        sortItems();
        finishItems();
        // Must come after sorting and before numbering; otherwise the moved item would be
        // re-sorted or get a stale row.
        moveCurrentToFront();
        numberItems();
    }

    // Assign consecutive row numbers, all in the first section.
    private void numberItems()
    {
        // Starts at -1 and is incremented before use, so the first item gets row 0 and every item
        // is in section 0.
        int row = -1;
        for (RunListBase.Item item : (ArrayList<RunListBase.Item>) items)
        {
            row++;
            item.row = row;
            item.section = 0;
        }
    }

    private void loadRuns()
    {
        int currentRunId = RunModel.getRunId();
        // Lets the current run into the list only while it is being reviewed.
        boolean inReview = RunModel.getState() == RecordingState.Review;
        for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns())
        {
            int id = run.getRunId();
            // Skip competitor runs, and the current run unless it is being reviewed.
            if (run.getCompetitorId() == 0 && (id != currentRunId || inReview))
            {
                RunListBase.Item item = new RunListBase.Item();
                item.count = 1;
                item.runId = id;
                int routeId = item.routeId = run.getRouteId();
                int filterId = this.runId;
                // The item is built before this check, but a filtered-out item is dropped by
                // continue and never added.
                if (filterId != -1 && routeId != filterId)
                {
                    continue;
                }
                item.activity = UserActivity.getById(run.getActivityId());
                (item.settings = new ActivitySettings()).load(item.activity.getId());
                item.duration = run.getDuration();
                item.distance = run.getDistance();
                item.ascent = run.getAscent();
                item.descent = run.getDescent();
                item.maxSpeed = run.getMaxSpeed();
                item.calories = run.getCalories();
                item.stoppedTime = run.getStoppedTime();
                // Step values below 1 are clamped to 0; for example, 0.4 becomes 0.0.
                if ((item.steps = run.getSteps()) < 1.0)
                {
                    item.steps = 0.0;
                }

                // Averages are summed weighted by duration so that they can be combined.
                int averageHeartRate = run.getAverageHeartRate();
                // Example: 150 bpm over 1800 s gives a sum of 270000 and a duration of 1800;
                // adding 130 bpm over 600 s gives 348000/2400 = 145 bpm. A zero average adds no
                // weight.
                if (averageHeartRate > 0)
                {
                    double duration = item.duration;
                    item.heartRateSum = averageHeartRate * duration;
                    item.heartRateDuration = duration;
                }
                int maxHeartRate = run.getMaxHeartRate();
                if (maxHeartRate > 0)
                {
                    item.maxHeartRate = maxHeartRate;
                }
                // The resting rate is stored as it is, with the run duration kept as its weight.
                int restingHeartRate = run.getRestingHeartRate();
                if (restingHeartRate > 0)
                {
                    item.restingHeartRate = restingHeartRate;
                    item.restingHeartRateDuration = item.duration;
                }
                int heartRateLimit = run.getHeartRateLimit();
                // The heart rate limit is checked with isValidHeartRate instead of a simple
                // greater-than-zero test.
                if (AppUtils.isValidHeartRate(heartRateLimit))
                {
                    item.heartRateLimit = heartRateLimit;
                }
                int averageCadence = run.getAverageCadence();
                if (averageCadence > 0)
                {
                    double duration = item.duration;
                    item.cadenceSum = averageCadence * duration;
                    item.cadenceDuration = duration;
                }
                int maxCadence = run.getMaxCadence();
                if (maxCadence > 0)
                {
                    item.maxCadence = maxCadence;
                }
                int averagePower = run.getAveragePower();
                if (averagePower > 0)
                {
                    double duration = item.duration;
                    item.powerSum = averagePower * duration;
                    item.powerDuration = duration;
                }
                int normalizedPower = run.getNormalizedPower();
                if (normalizedPower > 0)
                {
                    // Normalized power is raised to the fourth power before weighting, for example
                    // 200 W becomes 1.6e9, so turning a weighted mean of these sums back into
                    // watts takes a fourth root.
                    double pow = Math.pow(normalizedPower, 4.0);
                    double duration = item.duration;
                    item.normalizedPowerSum = pow * duration;
                    item.normalizedPowerDuration = duration;
                }
                int averageStepRate = run.getAverageStepRate();
                if (averageStepRate > 0)
                {
                    double duration = item.duration;
                    item.stepRateSum = averageStepRate * duration;
                    item.stepRateDuration = duration;
                }
                int maxStepRate = run.getMaxStepRate();
                if (maxStepRate > 0)
                {
                    item.maxStepRate = maxStepRate;
                }
                item.splits = run.getSplits();
                int maxPower = run.getMaxPower();
                if (maxPower > 0)
                {
                    item.maxPower = maxPower;
                }
                int trainingLoad = run.getTrainingLoad();
                if (trainingLoad > 0)
                {
                    item.trainingLoad = trainingLoad;
                }
                int intensity = run.getIntensity();
                if (intensity > 0)
                {
                    item.intensity = intensity;
                }
                int thresholdHeartRate = run.getThresholdHeartRate();
                if (thresholdHeartRate > 0)
                {
                    item.thresholdHeartRate = thresholdHeartRate;
                }
                int thresholdPower = run.getThresholdPower();
                if (thresholdPower > 0)
                {
                    item.thresholdPower = thresholdPower;
                }
                int totalSteps = run.getTotalSteps();
                if (totalSteps > 0)
                {
                    item.totalSteps = totalSteps;
                }
                items.add(item);
            }
        }
    }

    /**
     * Finds the first item with routeId 0 (index -1 if none) and moves it to position 0; the other
     * items keep their sorted order.
     */
    private void moveCurrentToFront()
    {
        Iterator iterator = this.items.iterator();
        int index = 0;
        while (true)
        {
            if (!iterator.hasNext())
            {
                index = -1;
                break;
            }
            if (((RunListBase.Item) iterator.next()).routeId == 0)
            {
                break;
            }
            index++;
        }
        if (index >= 0)
        {
            RunListBase.Item item = (RunListBase.Item) this.items.get(index);
            this.items.remove(index);
            this.items.add(0, item);
        }
    }

    private void sortItems()
    {
        // Sorting uses this object's compare, which casts both items and orders them by comparing
        // their sort keys with sortComparator.
        Collections.sort(items, this);
    }

    @Override
    public int compareItems(RunListBase.Item item, RunListBase.Item other)
    {
        return sortComparator.compare(item.getSortKey(), other.getSortKey());
    }

    @Override
    public int compare(Object o, Object o1)
    {
        return compareItems((RunListBase.Item) o, (RunListBase.Item) o1);
    }
}
