package com.lanteza.meter;

/**
 * Exposes a run's heart rate samples through the SeriesBase row accessors, as RunLapData does for
 * the step samples. Time is the raw time of a sample, distance the distance at that time,
 * calories the running total.
 */
class CadenceRepo extends SeriesBase {

    private final RunHeartRateData heartRateData;

    CadenceRepo(int id) {
        super(id);
        heartRateData = RunHeartRateData.forRun(id);
    }

    /**
     * Returns null when the run has no heart rate data or no samples.
     */
    static CadenceRepo forRunOrNull(int id) {
        if (RunHeartRateData.checkHeartRateData(id)) {
            CadenceRepo series = new CadenceRepo(id);
            if (series.size() != 0) {
                return series;
            }
        }
        return null;
    }

    RunHeartRateData getHeartRateData() {
        return heartRateData;
    }

    @Override
    int size() {
        return heartRateData != null ? heartRateData.getSampleCount() : 0;
    }

    @Override
    double getTime(int index) {
        return heartRateData.getSamples()[index].minX;
    }

    @Override
    double getDistance(int index) {
        double distance = heartRateData.getSamples()[index].maxX;
        if (convertsUnits()) {
            distance = AppUtils.convertLength(getUnits(), distance);
        }
        return distance;
    }

    @Override
    int getHeartRate(int index) {
        return heartRateData.getSamples()[index].index;
    }

    @Override
    double getCalories(int index) {
        double calories = heartRateData.getSamples()[index].maxY;
        if (convertsUnits() && !AppUtils.useCalories) {
            calories = 4.1868 * calories; // kcal to kJ
        }
        return calories;
    }

    /**
     * The heart rate of the last sample at or before the time; null before the first sample or
     * when that sample holds no valid heart rate.
     */
    Integer heartRateAt(double time) {
        int low = 0;
        int high = size() - 1;
        int found = -1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (getTime(mid) <= time) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        if (found < 0) {
            return null;
        }
        int heartRate = getHeartRate(found);
        return AppUtils.isValidHeartRate(heartRate) ? heartRate : null;
    }
}
