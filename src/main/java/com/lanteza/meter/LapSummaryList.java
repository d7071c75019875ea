package com.lanteza.meter;

import java.util.ArrayList;

/**
 * A run's splits by distance, each summed into RunStats from the run's rows between its times.
 */
final class LapSummaryList {
    private final ArrayList<RunStats> laps = new ArrayList<>();

    private LapSummaryList() {
    }

    /**
     * Splits every splitDistance metres; the unit is that of the lengths shown with them.
     */
    static LapSummaryList load(int runId, double splitDistance, DistanceUnit unit) {
        LapSummaryList list = new LapSummaryList();
        double[] times = IntervalList.splitTimes(runId, splitDistance);
        double previous = 0.0;
        for (int i = 0; i < times.length; i++) {
            IntervalItem part = IntervalItem.forWindow(runId, i, previous, times[i], i * splitDistance);
            RunStats stats = new RunStats();
            stats.setLapIndex(i);
            stats.setRowIndex(i);
            stats.setLapLength(splitDistance);
            stats.setDistance(part.getDistance());
            stats.setTotalTime(part.getTotalTime());
            stats.setElapsedTime(part.getTimeOffset());
            stats.setMovingTime(part.getRunTime());
            stats.setAvgSpeed(part.getAverageSpeed());
            stats.setMaxSpeed(part.getMaxSpeed());
            stats.setPace(part.getAveragePace());
            stats.setAvgPace(part.getAveragePace());
            stats.setElevationGain(part.getAscent());
            stats.setElevationLoss(part.getDescent());
            stats.setElevationDrop(part.getAscent() - part.getDescent());
            stats.setCalories(part.getCalories());
            stats.setAvgCadence(part.getAvgCadence());
            stats.setMaxCadence(part.getMaxCadence());
            stats.setAvgPower(part.getAvgPower());
            stats.setMaxPower(part.getMaxPower());
            stats.setAvgGrade(part.getDistance() > 0.0 ? (part.getAscent() - part.getDescent()) / part.getDistance() * 100.0 : 0.0);
            stats.setPosition(part.getLatitude(), part.getLongitude());
            stats.setValid(part.getDistance() > 0.0);
            list.laps.add(stats);
            previous = times[i];
        }
        return list;
    }

    RunStats get(int index) {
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
        return laps.size();
    }
}
