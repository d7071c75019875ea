/*
 * Turns a run's stop table into time conversions: each GeoPoint's latitude is read as a time
 * offset and its altitude as the stopped time reached there, so altitudeAt gives the stopped time
 * at any offset and offsetAt the run time. Points whose source is Stop or AutoStop begin stops,
 * during which stopped time grows one for one with the offset. timeAt and startAt go the other
 * way, from run time to offset. distanceAt maps values read against longitude onto latitude by
 * straight-line interpolation.
 */
package com.lanteza.meter;

final class StopSeries extends DistanceSeries {
    private final DataRef table;

    StopSeries(int i) {
        super(i);
        this.table = DataRef.loadDefault(i);
    }

    /**
     * Null when the run does not exist or its table has no points; forRun skips both checks.
     */
    static StopSeries createSeries(int i) {
        if (ActivityStore.hasRun(i)) {
            StopSeries stopSeries = new StopSeries(i);
            if (stopSeries.size() != 0) {
                return stopSeries;
            }
        }
        return null;
    }

    /**
     * The series of a run even without stops, where the stopped time is 0 throughout.
     */
    static StopSeries forRun(int runId) {
        return new StopSeries(runId);
    }

    /**
     * The time stopped up to the given time offset.
     */
    double stoppedTimeAt(double time) {
        return altitudeAt(time);
    }

    static StopSeries createSeriesWithFlag(int runId, boolean requireJson) {
        if (ActivityStore.hasRun(runId)) {
            StopSeries stopSeries = new StopSeries(runId, requireJson);
            if (stopSeries.size() != 0) {
                return stopSeries;
            }
        }
        return null;
    }

    double distanceError(double d) {
        return distanceAt(d) - d;
    }

    double altitudeAt(double d) {
        // With no table, no items or no points the result is 0, so a run without stops has no
        // stopped time.
        if (this.table == null) {
            return 0.0d;
        }
        GeoPoint[] items = this.table.getItems();
        if (items == null) {
            return 0.0d;
        }
        int length = items.length;
        if (length == 0) {
            return 0.0d;
        }
        GeoPoint geoPoint = items[0];
        if (d <= ((double) geoPoint.latitude)) {
            return (double) geoPoint.altitude;
        }
        geoPoint = items[length - 1];
        if (d >= ((double) geoPoint.latitude)) {
            double lastAltitude = (double) geoPoint.altitude;
            // Past the last point, a trailing Stop or AutoStop keeps adding time: a last point at
            // 200 with altitude 40 gives 50 at d 210; any other source holds 40.
            if (d <= ((double) geoPoint.latitude) || !(geoPoint.source == AutoEvent.Stop || geoPoint.source == AutoEvent.AutoStop)) {
                return lastAltitude;
            }
            return lastAltitude + (d - ((double) geoPoint.latitude));
        }
        DistanceSeries.Range range = findAltitudeRange(d);
        int index = range.getExactIndex();
        if (index > -1) {
            return (double) items[index].altitude;
        }
        int lower = range.getLowerIndex();
        int upper = range.getUpperIndex();
        GeoPoint lowerPoint = items[lower];
        // Interpolate only across stop segments; otherwise hold the lower value.
        if (lowerPoint.source == AutoEvent.Stop || lowerPoint.source == AutoEvent.AutoStop) {
            // Example: lower point a Stop at 100 with altitude 5, upper point at 130 with altitude
            // 35; for d 110 the result is 5 + 30 * 10 / 30 = 15.
            double altitudeDelta = ((double) (items[upper].altitude - lowerPoint.altitude)) * ((d - ((double) lowerPoint.latitude)) / ((double) (items[upper].latitude - lowerPoint.latitude)));
            return ((double) lowerPoint.altitude) + altitudeDelta;
        }
        return (double) lowerPoint.altitude;
    }

    /**
     * Example: points with longitude 50, latitude 60 and longitude 100, latitude 120 give 90 for d
     * 75; past the last point the excess is added one for one, so d 110 gives 130.
     */
    double distanceAt(double d) {
        GeoPoint[] items = this.table != null ? this.table.getItems() : null;
        if (items == null) {
            return 0.0d;
        }
        int count = this.table.getCount();
        if (count <= 0) {
            return 0.0d;
        }
        GeoPoint geoPoint = items[0];
        if (d <= ((double) geoPoint.longitude)) {
            return (double) geoPoint.latitude;
        }
        geoPoint = items[count - 1];
        if (d >= ((double) geoPoint.longitude)) {
            return ((double) geoPoint.latitude) + d - ((double) geoPoint.longitude);
        }
        DistanceSeries.Range range = findDistanceRange(d);
        int index = range.getExactIndex();
        if (index > -1) {
            return (double) items[index].latitude;
        }
        int lower = range.getLowerIndex();
        int upper = range.getUpperIndex();
        return ((double) items[lower].latitude) + (((double) (items[upper].latitude - items[lower].latitude)) * ((d - ((double) items[lower].longitude)) / ((double) (items[upper].longitude - items[lower].longitude))));
    }

    @Override
    double offsetAt(double d) {
        // Removes the stopped time: at d 110 with 15 stopped the result is 95.
        return d - altitudeAt(d);
    }

    /**
     * The time offset at which offsetAt, the run time, reaches runTime: past a stop that starts
     * there, as the readers that cut a series at a run time keep the samples of that stop.
     */
    double timeAt(double runTime) {
        GeoPoint[] items = this.table != null ? this.table.getItems() : null;
        double time = runTime;
        // With no table size is 0, so items is never read. A stop counts when the run time at its
        // start, latitude minus altitude, is at most runTime; its length, the next point's
        // latitude minus its own, is then added. Example: a stop from 100 to 130 with altitude 0
        // maps runTime 100 to 130 and runTime 90 to 90.
        for (int i = 0; i + 1 < size(); i++) {
            if ((items[i].source == AutoEvent.Stop || items[i].source == AutoEvent.AutoStop) && items[i].latitude - items[i].altitude <= runTime) {
                time += items[i + 1].latitude - items[i].latitude;
            }
        }
        return time;
    }

    /**
     * The time offset at which a kept part that starts at runTime starts: the run's start when it
     * is not trimmed at the start (0 or less), else timeAt.
     */
    double startAt(double runTime) {
        return runTime > 0.0 ? timeAt(runTime) : 0.0;
    }

    @Override
    int size() {
        return this.table != null ? this.table.getCount() : 0;
    }

    @Override
    double getDistance(int i) {
        // Returns longitude, the field distanceAt compares d with.
        GeoPoint[] items = this.table.getItems();
        if (items == null) {
            return 0.0d;
        }
        return (double) items[i].longitude;
    }

    @Override
    double getAltitudeAt(int i) {
        // Returns latitude, the field altitudeAt compares its argument with.
        GeoPoint[] items = this.table.getItems();
        if (items == null) {
            return 0.0d;
        }
        return (double) items[i].latitude;
    }

    StopSeries(int runId, boolean requireJson) {
        super(runId);
        this.table = DataRef.loadCheckedDefault(runId, requireJson);
    }
}
