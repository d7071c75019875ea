/*
 * Builds one summary for each saved run, grouped by its shoes. The constructor runs fixed steps:
 * it loads runs from the run cache, attaches each shoe's display name and initial distance, sorts
 * by that name, merges duplicates and then numbers the result. Average readings are stored as
 * value times run time, with the time kept next to the sum.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;

final class RunSummaryLoader extends RunListBase {

    RunSummaryLoader() {
        loadRuns();
        loadPlaces();
        sortByName();
        mergeDuplicates();
        // Numbering comes last, after merging, so the indices run over the final list.
        assignIndices();
    }

    private void assignIndices() {
        // Starts at -1 so the first run gets index 0. For example, three runs get 0, 1 and 2, and
        // every lastIndex is reset to 0.
        int i = -1;
        for (RunSummary run : this.runs) {
            i += 1;
            run.index = i;
            run.lastIndex = 0;
        }
    }

    private void loadRuns() {
        int currentRunId = RunModel.getRunId();
        boolean inReview = RunModel.getState() == RecordingState.Review;
        for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns()) {
            int runId = run.getRunId();
            // Keeps only runs without a competitor. The run being recorded is left out unless the
            // model is in review.
            if (run.getCompetitorId() == 0 && (runId != currentRunId || inReview)) {
                RunSummary runSummary = new RunSummary();
                runSummary.recordCount = 1;
                runSummary.sortOrder = runId;
                runSummary.trackId = run.getRouteId();
                runSummary.previousRun = UserActivity.getById(run.getActivityId());
                runSummary.startLink = new FrequencyCounter();
                // A UserActivity must be found for the run's activity id, because its id is
                // counted here.
                runSummary.startLink.increment(runSummary.previousRun.getId());
                runSummary.totalTime = run.getRunTime();
                runSummary.totalStoppedTime = run.getStoppedTime();
                runSummary.totalDistance = run.getDistance();
                runSummary.peakValue = run.getMaxSpeed();
                runSummary.minPace = run.getMinPace();
                runSummary.totalAscent = run.getAscent();
                runSummary.totalDescent = run.getDescent();
                runSummary.totalCalories = run.getCalories();
                // Calorie totals below 1 are treated as none.
                if (runSummary.totalCalories < 1.0d) {
                    runSummary.totalCalories = 0.0d;
                }
                int avgHeartRate = run.getAvgHeartRate();
                if (avgHeartRate > 0) {
                    // The heart-rate average is stored as a time-weighted sum, with the time in
                    // cadenceSum. For example, 150 over 1200 gives 180000 and 1200, and the sum
                    // divided by the time gives 150 back. A run with no reading adds nothing.
                    runSummary.heartRateSum = avgHeartRate * runSummary.totalTime;
                    runSummary.cadenceSum = runSummary.totalTime;
                }
                int maxHeartRate = run.getMaxHeartRate();
                if (maxHeartRate > 0) {
                    runSummary.maxHeartRate = maxHeartRate;
                }
                int steps = run.getSteps();
                if (steps > 0) {
                    runSummary.stepCount = steps;
                    runSummary.stepTime = runSummary.totalTime;
                }
                int maxStepsPerMinute = run.getMaxStepsPerMinute();
                // Unlike the other readings, max steps per minute is checked with isValidId rather
                // than against zero.
                if (AppUtils.isValidId(maxStepsPerMinute)) {
                    runSummary.maxStepRate = maxStepsPerMinute;
                }
                int avgCrankRpm = run.getAvgCrankRpm();
                if (avgCrankRpm > 0) {
                    // The crank average goes into energySum, with its time in calorieSum.
                    runSummary.energySum = avgCrankRpm * runSummary.totalTime;
                    runSummary.calorieSum = runSummary.totalTime;
                }
                int maxCrankRpm = run.getMaxCrankRpm();
                if (maxCrankRpm > 0) {
                    runSummary.maxCycleCadence = maxCrankRpm;
                }
                int avgPower = run.getAvgPower();
                if (avgPower > 0) {
                    runSummary.powerSum = avgPower * runSummary.totalTime;
                    runSummary.powerTime = runSummary.totalTime;
                }
                int adjustedPower = run.getAdjustedPower();
                if (adjustedPower > 0) {
                    // Adjusted power is kept as its fourth power times time. For example, 200 over
                    // 3600 gives 1.6e9 times 3600, which is 5.76e12, and the fourth root of the
                    // sum over the time gives 200 back.
                    runSummary.adjustedPowerFourthPowerSum = Math.pow(adjustedPower, 4.0d) * runSummary.totalTime;
                    runSummary.adjustedPowerTime = runSummary.totalTime;
                }
                int avgPowerBalance = run.getAvgPowerBalance();
                if (avgPowerBalance > 0) {
                    runSummary.powerBalanceSum = avgPowerBalance * runSummary.totalTime;
                    runSummary.powerBalanceTime = runSummary.totalTime;
                }
                int maxPower = run.getMaxPower();
                if (maxPower > 0) {
                    runSummary.maxPower = maxPower;
                }
                // workSum is copied as it is, with no zero check.
                runSummary.workSum = run.getPowerOutput();
                int peakPower20Sec = run.getPeakPower20Sec();
                if (peakPower20Sec > 0) {
                    // The peak powers for 20 seconds, 1, 5, 10 and 20 minutes and 1 hour go, in
                    // that order, into maxLap, maxTemperature, maxAltitude, maxAscentRate,
                    // maxSpeed and maxLoad. Each is set only when it is above zero.
                    runSummary.maxLap = peakPower20Sec;
                }
                int peakPower1Min = run.getPeakPower1Min();
                if (peakPower1Min > 0) {
                    runSummary.maxTemperature = peakPower1Min;
                }
                int peakPower5Min = run.getPeakPower5Min();
                if (peakPower5Min > 0) {
                    runSummary.maxAltitude = peakPower5Min;
                }
                int peakPower10Min = run.getPeakPower10Min();
                if (peakPower10Min > 0) {
                    runSummary.maxAscentRate = peakPower10Min;
                }
                int peakPower20Min = run.getPeakPower20Min();
                if (peakPower20Min > 0) {
                    runSummary.maxSpeed = peakPower20Min;
                }
                int peakPower1Hr = run.getPeakPower1Hr();
                if (peakPower1Hr > 0) {
                    runSummary.maxLoad = peakPower1Hr;
                }
                runSummary.subtype = run.getShoesId();
                // A run is added only when its shoes id is a saved one; other runs are built and
                // then dropped.
                if (Shoes.isSavedId(runSummary.subtype)) {
                    this.runs.add(runSummary);
                }
            }
        }
    }

    private void loadPlaces() {
        for (RunSummary run : this.runs) {
            // notes is set for every run, and sorting relies on it. initialDistance is set only when the
            // Shoes record is found.
            run.notes = Shoes.getDisplayName(run.subtype);
            if (Shoes.isSavedId(run.subtype)) {
                Shoes shoes = Shoes.findById(run.subtype);
                if (shoes != null) {
                    run.initialDistance = shoes.getInitialDistance();
                }
            }
        }
    }

    private void sortByName() {
        Collections.sort(this.runs, this);
    }

    @Override
    public int compareRuns(RunSummary a, RunSummary b) {
        int result;
        // Runs compare by shoe display name through the collator, so the order follows its locale
        // rules rather than raw character codes.
        result = collator.compare(a.notes, b.notes);
        return result;
    }

    @Override
    public int compare(Object first, Object second) {
        // Lets Collections.sort use this object as the Comparator; both arguments must be
        // RunSummary.
        return compareRuns((RunSummary) first, (RunSummary) second);
    }
}
