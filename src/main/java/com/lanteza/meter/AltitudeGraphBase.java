/*
 * Adapts a run's temperature samples to SeriesBase. Each sample's rectangle fields hold one row:
 * left is time, right is distance and bottom is temperature.
 */
package com.lanteza.meter;

/**
 * Exposes a run's temperature samples through the SeriesBase row accessors.
 */
class AltitudeGraphBase extends SeriesBase {
    private final TemperatureData series;

    AltitudeGraphBase(int runId) {
        super(runId);
        series = TemperatureData.forRun(runId);
    }

    /**
     * Returns null when the run has no temperature samples.
     */
    static AltitudeGraphBase forRun(int runId) {
        // Checks for temperature rows before loading the run, and a loaded series with no rows
        // still yields null.
        if (TemperatureData.hasTemperatureData(runId)) {
            AltitudeGraphBase base = new AltitudeGraphBase(runId);
            if (base.size() != 0) {
                return base;
            }
        }
        return null;
    }

    TemperatureData getSeries() {
        return series;
    }

    @Override
    int size() {
        return series != null ? series.getCount() : 0;
    }

    @Override
    double getTime(int index) {
        return series.getSamples()[index].left;
    }

    @Override
    double getDistance(int index) {
        double distance = series.getSamples()[index].right;
        if (convertsUnits()) {
            // Distance is converted to the selected unit only when the base asks for conversion.
            distance = AppUtils.convertLength(getUnits(), distance);
        }
        return distance;
    }

    @Override
    double getTemperature(int index) {
        return series.getSamples()[index].bottom;
    }

    static AltitudeGraphBase fromIndex(int runId) {
        return forRun(runId);
    }
}
