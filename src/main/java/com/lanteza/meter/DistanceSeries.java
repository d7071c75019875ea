package com.lanteza.meter;

/**
 * A run's clock time against its run time: rows where the clock and the run time part, at each
 * stop.
 */
abstract class DistanceSeries extends SeriesBase {

    DistanceSeries(int id) {
        super(id);
    }

    /**
     * The run time at a clock time, that is the clock time less the time stopped before it.
     */
    abstract double offsetAt(double time);

    /**
     * The run time of a row; the key of findAltitudeRange.
     */
    abstract double getAltitudeAt(int index);

    double runTimeAt(double time) {
        return offsetAt(time);
    }

    Range findAltitudeRange(double key) {
        return findRange(key, size(), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getAltitudeAt(index);
            }
        });
    }

    Range findDistanceRange(double key) {
        return findRange(key, size(), new KeyReader() {
            @Override
            public double keyAt(int index) {
                return getDistance(index);
            }
        });
    }

    // One direction of the mapping is distanceAt, the other offsetAt; callers name them so.

    double timeToDistance(double time) {
        return distanceAt(time);
    }

    double convertToUnits(double value) {
        return offsetAt(value);
    }

    double getDistanceAt(double time) {
        return distanceAt(time);
    }

    double distanceToTime(double value) {
        return offsetAt(value);
    }

    double convertFromUnits(double value) {
        return distanceAt(value);
    }

    double runTimeAtDistance(double value) {
        return offsetAt(value);
    }
}
