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
      summary.title = Bike.getBikeName(summary.kindCode);

      if (Bike.isRealBike(summary.kindCode)) {
        Bike bike = Bike.getBikeById(summary.kindCode);

        if (bike != null) {
          summary.weight = bike.getDistance();
        }
      }
    }
  }

  // Seeds summaries from the run cache, skipping the current run unless it is being reviewed.
  private void loadEntries() {
    int runId = RunModel.getRunId();
    boolean withCurrent = RunModel.getState() == RecordingState.Review;

    for (RunCache.Run run : (ArrayList<RunCache.Run>) RunCache.getRuns()) {
      int value1 = run.getRunId();

      if (run.getCompetitorId() == 0 && (value1 != runId || withCurrent)) {
        RunSummary summary1 = new RunSummary();

        summary1.recordCount = 1;
        summary1.sortOrder = value1;
        summary1.trackId = run.getRouteId();
        summary1.previousRun = UserActivity.getById(run.getActivityType());

        summary1.startLink = new FrequencyCounter();
        summary1.startLink.increment(summary1.previousRun.getId());

        summary1.totalTime = run.getDistance();
        summary1.totalDistance = run.getDescent();
        summary1.averageSpeed = run.getCalories();
        summary1.peakValue = run.getMaxSpeed();
        summary1.lowValue = run.getMinPace();
        summary1.totalAscent = run.getStepLength();
        summary1.altitudeSum = run.getPeakPower20Min();
        summary1.paceSum = run.getStepCadence();

        if (summary1.paceSum < 1d) {
          summary1.paceSum = 0d;
        }

        int value3 = run.getPeakPower5Min();

        if (value3 > 0) {
          summary1.heartRateSum = value3 * summary1.totalTime;
          summary1.cadenceSum = summary1.totalTime;
        }

        value3 = run.getPeakPower1Min();

        if (value3 > 0) {
          summary1.maxCadence = value3;
        }

        value3 = run.getActivityId();

        if (value3 > 0) {
          summary1.stepCount = value3;
          summary1.timeSum = summary1.totalTime;
        }

        value3 = run.getBikeId();

        if (AppUtils.isValidId(value3)) {
          summary1.maxStepRate = value3;
        }

        value3 = run.getAvgCrankRpm();

        if (value3 > 0) {
          summary1.energySum = value3 * summary1.totalTime;
          summary1.calorieSum = summary1.totalTime;
        }

        value3 = run.getMaxCrankRpm();

        if (value3 > 0) {
          summary1.maxHeartRate = value3;
        }

        value3 = run.getAvgPower();

        if (value3 > 0) {
          summary1.powerSum = value3 * summary1.totalTime;
          summary1.gradeSum = summary1.totalTime;
        }

        value3 = run.getAdjustedPower();

        if (value3 > 0) {
          summary1.speedSum = Math.pow(value3, 4.0d) * summary1.totalTime;
          summary1.climbSum = summary1.totalTime;
        }

        value3 = run.getAvgPowerBalance();

        if (value3 > 0) {
          summary1.descentSum = value3 * summary1.totalTime;
          summary1.slopeSum = summary1.totalTime;
        }

        value3 = run.getMaxPower();

        if (value3 > 0) {
          summary1.maxPower = value3;
        }

        summary1.workSum = run.getWheelSize();

        value3 = run.getMaxStepsPerMinute();

        if (value3 > 0) {
          summary1.maxLap = value3;
        }

        value3 = run.getGrossSteps();

        if (value3 > 0) {
          summary1.maxTemperature = value3;
        }

        value3 = run.getSteps();

        if (value3 > 0) {
          summary1.maxAltitude = value3;
        }

        value3 = run.getRunTime();

        if (value3 > 0) {
          summary1.maxAscentRate = value3;
        }

        value3 = run.getPeakPower1Hr();

        if (value3 > 0) {
          summary1.maxSpeed = value3;
        }

        value3 = run.getPeakPower10Min();

        if (value3 > 0) {
          summary1.maxLoad = value3;
        }

        summary1.kindCode = run.getMaxHeartRate();

        if (Bike.isRealBike(summary1.kindCode)) {
          runs.add(summary1);
        }
      }
    }
  }

  // Sorts the loaded entries by title.
  private void sortEntries() {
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
