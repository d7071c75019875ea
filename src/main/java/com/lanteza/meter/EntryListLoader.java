/*
 * Builds a list of RunSummary entries, one per stored run that passes the filters, fills each from
 * that run's totals, then labels, sorts and numbers them. The constructor fixes the order: titles
 * are set in resolveEntries and sortEntries compares those titles, so resolving must come before
 * sorting. Indices are assigned last so they match the list as the earlier steps leave it. Every
 * step works on the runs list inherited from RunListBase.
 */
package com.lanteza.meter;

import java.util.ArrayList;

import java.util.Collections;

// Loads activity history entries from stored runs into sortable summaries.
final class EntryListLoader extends RunListBase {
  EntryListLoader() {
    loadEntries();
    resolveEntries();
    sortEntries();
    mergeDuplicates();
    assignIndices();
  }

  // Assigns each entry its list index.
  private void assignIndices() {
    // Starts at -1 and increments before use, so the first entry gets index 0; lastIndex is reset
    // to 0 for every entry.
    int index = -1;

    for (RunSummary summary : runs) {
      index++;

      summary.index = index;
      summary.lastIndex = 0;
    }
  }

  // Populates display-dependent fields such as bike labels.
  private void resolveEntries() {
    for (RunSummary summary : runs) {
      // Every entry gets a title, but initialDistance only changes when the kind code is a real
      // bike and a Bike is found for it.
      summary.title = Bike.getBikeName(summary.kindCode);

      if (Bike.isRealBike(summary.kindCode)) {
        Bike bike = Bike.getBikeById(summary.kindCode);

        if (bike != null) {
          summary.initialDistance = bike.getDistance();
        }
      }
    }
  }

  // Seeds summaries from the run cache, skipping the current run unless it is being reviewed.
  private void loadEntries() {
    int runId = RunModel.getRunId();
    // The active run is left out unless recording is in review, and runs with a nonzero competitor
    // id are always skipped.
    boolean withCurrent = RunModel.getState() == RecordingState.Review;

    for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns()) {
      int entryRunId = run.getRunId();

      if (run.getCompetitorId() == 0 && (entryRunId != runId || withCurrent)) {
        RunSummary summary = new RunSummary();

        // Each summary starts as one record, with the run id as its sort order and a frequency
        // count seeded with its activity id.
        summary.recordCount = 1;
        summary.sortOrder = entryRunId;
        summary.trackId = run.getRouteId();
        summary.previousRun = UserActivity.getById(run.getActivityId());

        summary.startLink = new FrequencyCounter();
        summary.startLink.increment(summary.previousRun.getId());

        summary.totalTime = run.getRunTime();
        summary.totalStoppedTime = run.getStoppedTime();
        summary.totalDistance = run.getDistance();
        summary.peakValue = run.getMaxSpeed();
        summary.minPace = run.getMinPace();
        summary.totalAscent = run.getAscent();
        summary.totalDescent = run.getDescent();
        summary.totalCalories = run.getCalories();

        // Calorie totals below 1 count as none, so 0.4 becomes 0.
        if (summary.totalCalories < 1d) {
          summary.totalCalories = 0d;
        }

        int value = run.getAvgHeartRate();

        // Averages are stored as value times run time with the time beside them, so sum divided by
        // time gives the average back; 150 bpm over 1200 s stores 180000 and 1200. Zero or
        // negative averages leave both fields unset.
        if (value > 0) {
          summary.heartRateSum = value * summary.totalTime;
          summary.cadenceSum = summary.totalTime;
        }

        value = run.getMaxHeartRate();

        if (value > 0) {
          summary.maxHeartRate = value;
        }

        value = run.getSteps();

        if (value > 0) {
          summary.stepCount = value;
          summary.stepTime = summary.totalTime;
        }

        value = run.getMaxStepsPerMinute();

        if (AppUtils.isValidId(value)) {
          summary.maxStepRate = value;
        }

        value = run.getAvgCrankRpm();

        if (value > 0) {
          summary.energySum = value * summary.totalTime;
          summary.calorieSum = summary.totalTime;
        }

        value = run.getMaxCrankRpm();

        if (value > 0) {
          summary.maxCycleCadence = value;
        }

        value = run.getAvgPower();

        if (value > 0) {
          summary.powerSum = value * summary.totalTime;
          summary.powerTime = summary.totalTime;
        }

        value = run.getAdjustedPower();

        if (value > 0) {
          // Weighted by the fourth power, so the fourth root of sum over time gives back the
          // original value.
          summary.adjustedPowerFourthPowerSum = Math.pow(value, 4.0d) * summary.totalTime;
          summary.adjustedPowerTime = summary.totalTime;
        }

        value = run.getAvgPowerBalance();

        if (value > 0) {
          summary.powerBalanceSum = value * summary.totalTime;
          summary.powerBalanceTime = summary.totalTime;
        }

        value = run.getMaxPower();

        if (value > 0) {
          summary.maxPower = value;
        }

        // Power output is copied as is, with no positive-value check.
        summary.workSum = run.getPowerOutput();

        value = run.getPeakPower20Sec();

        if (value > 0) {
          summary.maxLap = value;
        }

        value = run.getPeakPower1Min();

        if (value > 0) {
          summary.maxTemperature = value;
        }

        value = run.getPeakPower5Min();

        if (value > 0) {
          summary.maxAltitude = value;
        }

        value = run.getPeakPower10Min();

        if (value > 0) {
          summary.maxAscentRate = value;
        }

        value = run.getPeakPower20Min();

        if (value > 0) {
          summary.maxSpeed = value;
        }

        value = run.getPeakPower1Hr();

        if (value > 0) {
          summary.maxLoad = value;
        }

        summary.kindCode = run.getBikeId();

        // Summaries whose kind code is not a real bike are filled in but never added.
        if (Bike.isRealBike(summary.kindCode)) {
          runs.add(summary);
        }
      }
    }
  }

  // Sorts the loaded entries by title.
  private void sortEntries() {
    // The loader is its own comparator, through compare and compareRuns.
    Collections.sort(runs, this);
  }

  // Compares two summaries by display title.
  @Override
  public int compareRuns(RunSummary lhs, RunSummary rhs) {
    return collator.compare(lhs.title, rhs.title);
  }

  // Compares two untyped summaries by display title.
  @Override
  public int compare(Object lhs, Object rhs) {
    return compareRuns((RunSummary) lhs, (RunSummary) rhs);
  }
}
