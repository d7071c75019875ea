package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where one run of a route stood at a given point of the current run: the distance it had
 * covered by the current time, the time it needed for the current distance, and its position
 * then.
 */
final class LeaderboardEntry implements Comparable {
    private final int runId;
    private final double time;
    private final double distance;
    private final CoordinateConverter location;

    private LeaderboardEntry(int runId, double time, double distance, CoordinateConverter location) {
        this.runId = runId;
        this.time = time;
        this.distance = distance;
        this.location = location;
    }

    /**
     * The entry of a run at the given time and distance (-1 for none: its end); null for a run
     * without a track.
     */
    static LeaderboardEntry create(int runId, double time, double distance) {
        TrackPoints track = TrackPoints.forIndex(runId);
        if (track == null) {
            return null;
        }
        // Without a live value (-1), a stored run stands where it ended.
        int last = track.size() - 1;
        if (time < 0.0 && last >= 0) {
            time = track.getTime(last);
        }
        if (distance < 0.0 && last >= 0) {
            distance = track.getDistance(last);
        }
        double reached = track.distanceAt(time);
        double needed = track.timeAtDistance(distance);
        // A time outside the track, such as the live clock past the last fix, stands at the
        // nearest end of it.
        LatLng position = track.latLngAt(Math.max(track.getTime(0), Math.min(time, track.getTime(last))));
        return new LeaderboardEntry(runId, needed, reached, position != null ? new CoordinateConverter(position.latitude, position.longitude) : null);
    }

    static LeaderboardEntry find(int runId, double time, double distance) {
        return create(runId, time, distance);
    }

    int getRunId() {
        return runId;
    }

    /**
     * The time the run needed for the current distance.
     */
    double getTime() {
        return time;
    }

    /**
     * The distance the run covered by the current time.
     */
    double getDistance() {
        return distance;
    }

    CoordinateConverter getLocation() {
        return location;
    }

    CoordinateConverter getPoint() {
        return location;
    }

    /**
     * The time the run needed for the current distance.
     */
    double getRunTime() {
        return time;
    }

    double getAverageSpeed() {
        return getSpeed();
    }

    double getAveragePace() {
        return getPace();
    }

    /**
     * The average speed up to the current time; 0 when no time has passed.
     */
    double getSpeed() {
        return time > 0.0 ? distance / time : 0.0;
    }

    double getSpeedValue() {
        return getSpeed();
    }

    double getPace() {
        return AppUtils.speedToPace(getSpeed());
    }

    double getPaceValue() {
        return getPace();
    }

    /**
     * The run ahead comes first: the one that covered more distance by the current time.
     */
    @Override
    public int compareTo(Object other) {
        return Double.compare(((LeaderboardEntry) other).distance, distance);
    }
}
