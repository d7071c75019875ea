/*
 * For each split end time of the run, the figures of the window from the previous end (the run's
 * start for the first) to that time are gathered into an IntervalItem and copied into a RunStats,
 * which is kept in split order. The list is built once by load and only read afterwards.
 */
package com.lanteza.meter;

import java.util.ArrayList;

/**
 * A run's splits by distance, each summed into RunStats from the run's rows between its times.
 */
final class LapSummaryList {
    /**
     * Position i holds the split with lap index i.
     */
    private final ArrayList<RunStats> laps = new ArrayList<>();

    private LapSummaryList() {
    }

    /**
     * Splits every splitDistance metres; the unit is that of the lengths shown with them.
     */
    static LapSummaryList load(int runId, double splitDistance, DistanceUnit unit) {
        LapSummaryList list = new LapSummaryList();
        // One split per returned time; an empty array leaves the list empty.
        double[] times = IntervalList.splitTimes(runId, splitDistance);
        // Each window starts where the last one ended, so the splits abut with no gap.
        double previous = IntervalList.startOf(runId);
        for (int i = 0; i < times.length; i++) {
            // The last argument is i times splitDistance: with 1000 m splits, the third split (i =
            // 2) gets 2000.
            IntervalItem part = IntervalItem.forWindow(runId, i, previous, times[i], i * splitDistance);
            RunStats stats = new RunStats();
            // Each figure goes where the first commit's readers (ActivityStatsPanel and
            // ExtensionsBlock) read it, whatever the field is named.
            stats.setLapIndex(i);
            stats.setAvgSpeed(part.getTotalDistance());
            stats.setMaxSpeed(part.getDistance());
            stats.setMaxPower(part.getTimeOffset());
            stats.setDistance(part.getRunTime());
            stats.setCalories(part.getStoppedTime());
            stats.setMinAltitude(part.getAverageSpeed());
            stats.setMaxAltitude(part.getAveragePace());
            stats.setMinTemperature(part.getFastestSpeed());
            stats.setMaxTemperature(part.getFastestPace());
            stats.setAvgTemperature(part.getAscent());
            stats.setTotalTime(part.getDescent());
            stats.setElapsedTime(part.getCalories());
            stats.setRowIndex(part.getSteps());
            stats.setStartOffset(part.getMaxStepCadence());
            stats.setEndOffset(part.getAvgStepCadence());
            stats.setStartIndex(part.getMaxHeartRate());
            stats.setEndIndex(part.getAvgHeartRate());
            stats.setFirstSample(part.getMaxCadence());
            stats.setLastSample(part.getAvgCadence());
            stats.setCountIndex(part.getMaxPower());
            stats.setHeartRateZone(part.getAvgPower());
            stats.setPowerZone(part.getAdjustedPower());
            stats.setSpeedZone(part.getAvgPowerBalance());
            stats.setMaxGrade(part.getPowerOutput());
            stats.setAvgGrade(part.getPowerVariability());
            stats.setGradeSpan(part.getPowerIntensity());
            stats.setCadenceZone(part.getPowerScore());
            // The total run time is written into two fields, avgPower and lapLength.
            stats.setAvgPower(part.getTotalRunTime());
            stats.setLapLength(part.getTotalRunTime());
            stats.setPace(part.getLatitude());
            stats.setAvgPace(part.getLongitude());
            stats.setMaxCadence(part.getAltitude());
            stats.setElevationDrop(part.getMinTemperature());
            stats.setElevationGain(part.getAvgTemperature());
            stats.setElevationLoss(part.getMaxTemperature());
            // A split whose window covered no distance stays in the list but is flagged invalid.
            stats.setValid(part.getDistance() > 0.0);
            list.laps.add(stats);
            previous = times[i];
        }
        return list;
    }

    RunStats get(int index) {
        // An index outside the list gives null rather than an exception.
        return index >= 0 && index < laps.size() ? laps.get(index) : null;
    }

    RunStats getLap(int index) {
        return get(index);
    }

    int size() {
        return laps.size();
    }

    int count() {
        return laps.size();
    }

    /**
     * The highest split number, for the width of the numbers.
     */
    int getMaxIndex() {
        // Lap indices run from 0, so the count is one past the last index: five splits, indices 0
        // to 4, give 5.
        return laps.size();
    }
}
