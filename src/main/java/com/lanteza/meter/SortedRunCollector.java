package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Manages sorted and filtered list of runs for selection
 */
class SortedRunCollector extends RunListBase {

    /**
     * Order matters: duplicates are merged after sorting, and indices are assigned last so they
     * follow the final list order.
     */
    SortedRunCollector() {
        super();
        // Create a list of all of the runs
        collectRuns();
        sortRuns();
        mergeDuplicates();
        assignIndices();
    }

    // Assign sequential indexen
    private void assignIndices() {

        // Starts at -1 so the first summary gets index 0; lastIndex is reset to 0 for every entry.
        int index = -1;
        for (RunSummary runSummary : runs) {
            index++;
            runSummary.index = index;
            runSummary.lastIndex = 0;
        }
    }

    // Creates a list of all runs
    private void collectRuns() {

        // Get the current run and selected run from the data model
        int currentRun = RunModel.getRunId();
        boolean isReviewMode = RunModel.getState() == RecordingState.Review;

        // Look at all the runs in the cache
        for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns()) {

            int runId = run.getRunId();
            int competitionId = run.getCompetitorId();

            // Don't return runs of a competition, and don't return the current run if not reviewing
            if (competitionId != 0 || (runId == currentRun && isReviewMode == false)) {
                continue;
            }

            // Create a new RunSummary and populate with data from the Run object.
            // Then create a reference to the Activity using the ID from the Run object
            RunSummary summary = new RunSummary();

            summary.recordCount = 1; // Indicate presence of a single record
            summary.sortOrder = runId;
            summary.trackId = run.getRouteId();

            summary.previousRun = UserActivity.getById(run.getActivityId());
            summary.startLink = new FrequencyCounter();
            summary.startLink.increment(summary.previousRun.getId());

            // Link runs at the activity root level
            UserActivity parent = summary.previousRun.getSummaryRoot();
            // Falls back to the run's own activity when there is no summary root; nextRun drives
            // both the sort key and the inclusion check.
            summary.nextRun = parent != null ? parent : summary.previousRun;
            summary.endLink = new FrequencyCounter();
            summary.endLink.increment(summary.nextRun.getId());
            summary.totalTime = run.getRunTime();
            summary.totalStoppedTime = run.getStoppedTime();
            summary.totalDistance = run.getDistance();
            summary.peakValue = run.getMaxSpeed();
            summary.minPace = run.getMinPace();
            summary.totalAscent = run.getAscent();
            summary.totalDescent = run.getDescent();

            summary.totalCalories = run.getCalories();
            // Values below 1.0 are stored as zero.
            if (summary.totalCalories < 1.0)
                summary.totalCalories = 0;

            int averageHr = run.getAvgHeartRate();
            if (averageHr > 0) {
                // Sums are weighted by totalTime, with the weight kept beside them: 150 over a
                // weight of 3600 stores 540000 and 3600, and dividing recovers 150. Zero or
                // negative readings are skipped.
                summary.heartRateSum = averageHr * summary.totalTime;
                summary.cadenceSum = summary.totalTime;
            }
            int maxHr = run.getMaxHeartRate();
            if (maxHr > 0)
                summary.maxHeartRate = maxHr;
            int steps = run.getSteps();
            if (steps > 0) {
                summary.stepCount = steps;
                summary.stepTime = summary.totalTime;
            }
            int maxStepsPerMinute = run.getMaxStepsPerMinute();
            // Accepted through AppUtils.isValidCode instead of the greater-than-zero test used for
            // the other values.
            if (AppUtils.isValidCode(maxStepsPerMinute))
                summary.maxStepRate = maxStepsPerMinute;

            int avgCrankRpm = run.getAvgCrankRpm();
            if (avgCrankRpm > 0) {
                summary.energySum = avgCrankRpm * summary.totalTime;
                summary.calorieSum = summary.totalTime;
            }
            int maxCrankRpm = run.getMaxCrankRpm();
            if (maxCrankRpm > 0)
                summary.maxCycleCadence = maxCrankRpm;

            int avgPower = run.getAvgPower();
            if (avgPower > 0) {
                summary.powerSum = avgPower * summary.totalTime;
                summary.powerTime = summary.totalTime;
            }
            int adjustedPower = run.getAdjustedPower();
            if (adjustedPower > 0) {
                // The fourth power is summed, weighted by totalTime: a value of 200 contributes
                // 1.6e9 times the weight.
                summary.adjustedPowerFourthPowerSum = Math.pow(adjustedPower, 4.0) * summary.totalTime;
                summary.adjustedPowerTime = summary.totalTime;
            }
            int avgPowerBalance = run.getAvgPowerBalance();
            if (avgPowerBalance > 0) {
                summary.powerBalanceSum = avgPowerBalance * summary.totalTime;
                summary.powerBalanceTime = summary.totalTime;
            }
            int maxPower = run.getMaxPower();
            if (maxPower > 0)
                summary.maxPower = maxPower;

            // Copied without a positivity check, unlike the neighbouring values.
            summary.workSum = run.getPowerOutput();

            int peakPower20Sec = run.getPeakPower20Sec();
            if (peakPower20Sec > 0)
                summary.maxLap = peakPower20Sec;

            int peakPower1Min = run.getPeakPower1Min();
            if (peakPower1Min > 0)
                summary.maxTemperature = peakPower1Min;

            int peakPower5Min = run.getPeakPower5Min();
            if (peakPower5Min > 0)
                summary.maxAltitude = peakPower5Min;

            int peakPower10Min = run.getPeakPower10Min();
            if (peakPower10Min > 0)
                summary.maxAscentRate = peakPower10Min;

            int peakPower20Min = run.getPeakPower20Min();
            if (peakPower20Min > 0)
                summary.maxSpeed = peakPower20Min;

            int peakPower1Hr = run.getPeakPower1Hr();
            if (peakPower1Hr > 0)
                summary.maxLoad = peakPower1Hr;

            // Only add the run if its activity is included
            if (summary.nextRun.isIncluded()) {
                // Add the RunSummary to the list.
                runs.add(summary);
            }
        }
    }

    // Order the summaries by activity name
    private void sortRuns() {
        // Collections.sort is stable, so runs with equal names keep their cache order.
        Collections.sort(runs, this);
    }

    // Collator comparison of sort key
    @Override
    public int compareRuns(RunSummary runSummary1, RunSummary runSummary2) {
        return collator.compare(runSummary1.nextRun.getName(), runSummary2.nextRun.getName());
    }

    @Override
    public int compare(Object first, Object second) {
        return compareRuns((RunSummary) first, (RunSummary) second);
    }
}
