package com.lanteza.meter;

import java.util.ArrayList;

/**
 * Walks a recorded run for the exporters: its track points in time order, split into segments
 * where the run was stopped, grouped by the laps of an IntervalList (or as one whole without
 * one), with the run's timer events (ElevationProfile) between them. Each step goes to a
 * LapListener.
 */
final class LapSet {

    /**
     * The exporters override the callbacks under their own names: a segment starts with
     * onSetStart, startTrack or onStart, each point is onRecord, writeTrackpoint or onPoint, a
     * segment ends with onSetEnd, endTrack or onEnd, and a lap is bracketed by onLapStart or
     * writeLapStart and onLapEnd or writeLapEnd. The last argument of a point is true for a point
     * that carries no position (a lap boundary).
     */
    abstract static class LapListener {
        void onSetStart(LapSet source) {
            startTrack(source);
        }

        void startTrack(LapSet source) {
            onStart(source);
        }

        void onStart(LapSet source) {
        }

        void onRecord(LapSet source, double seconds, double latitude, double longitude, double altitude, boolean noPosition) {
            writeTrackpoint(source, seconds, latitude, longitude, altitude, noPosition);
        }

        void writeTrackpoint(LapSet source, double seconds, double latitude, double longitude, double altitude, boolean noPosition) {
            onPoint(source, seconds, latitude, longitude, altitude, noPosition);
        }

        void onPoint(LapSet source, double seconds, double latitude, double longitude, double altitude, boolean noPosition) {
        }

        void onSetEnd(LapSet source) {
            endTrack(source);
        }

        void endTrack(LapSet source) {
            onEnd(source);
        }

        void onEnd(LapSet source) {
        }

        void onLapStart(LapSet source, IntervalItem lap) {
            writeLapStart(source, lap);
        }

        void writeLapStart(LapSet source, IntervalItem lap) {
        }

        void onLapEnd(LapSet source, IntervalItem lap) {
            writeLapEnd(source, lap);
        }

        void writeLapEnd(LapSet source, IntervalItem lap) {
        }

        void onAutoEvent(LapSet source, AutoEvent event, double seconds) {
        }
    }

    private final RunStatsSnapshot[] points;
    private final RunAltitude altitudes;
    private final GeoPoint[] events;
    private final IntervalList laps;
    private final LapListener listener;
    private final double keptStart;
    private final int keptEnd;
    private int nextEvent;
    private int nextAltitude;

    private LapSet(int runId, IntervalList laps, LapListener listener) {
        CadenceSensorCheck track = CadenceSensorCheck.getFull(runId);
        RunStatsSnapshot[] samples = track != null ? track.getSamples() : null;
        this.points = samples != null ? samples : new RunStatsSnapshot[0];
        this.altitudes = RunAltitude.forRun(runId);
        ElevationProfile profile = ElevationProfile.forRun(runId);
        this.laps = laps != null && laps.size() > 0 ? laps : null;
        this.listener = listener;
        this.keptStart = ActivityStore.getKeptStart(runId);
        this.events = keptEvents(profile != null ? profile.getPoints() : new GeoPoint[0], keptStart, ActivityStore.getKeptEnd(runId));
        this.keptEnd = track != null ? track.getSize() : 0;
    }

    /**
     * The events of a trimmed run's kept part, from a Start at its start (when trimmed there) to a
     * Stop at its end (when trimmed there, else the run's own last event).
     */
    private static GeoPoint[] keptEvents(GeoPoint[] all, double start, double end) {
        ArrayList<GeoPoint> kept = new ArrayList<>();
        if (start > 0.0) {
            kept.add(event(AutoEvent.Start, start));
        }
        for (GeoPoint event : all) {
            if ((start <= 0.0 || event.latitude > start) && (end < 0.0 || event.latitude < end)) {
                kept.add(event);
            }
        }
        if (end >= 0.0) {
            kept.add(event(AutoEvent.Stop, end));
        }
        return kept.toArray(new GeoPoint[0]);
    }

    private static GeoPoint event(AutoEvent source, double seconds) {
        GeoPoint event = new GeoPoint();
        event.source = source;
        event.latitude = (float) seconds;
        return event;
    }

    /**
     * Null when the run has no track points.
     */
    static LapSet create(int runId, IntervalList laps, LapListener listener) {
        LapSet set = new LapSet(runId, laps, listener);
        return set.points.length > 0 ? set : null;
    }

    static LapSet load(int runId, IntervalList laps, LapListener listener) {
        return create(runId, laps, listener);
    }

    /**
     * The number of segments, the parts of the track between stops.
     */
    int size() {
        int count = points.length > 0 ? 1 : 0;
        for (int i = 1; i < points.length; i++) {
            if (points[i].stoppedBetween) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the part of the run that a trim keeps through the listener: without laps, its track
     * from the kept start to the kept end; with laps, its points from the first lap's start to the
     * last lap's end.
     */
    void write() {
        nextEvent = 0;
        nextAltitude = 0;
        int first = 0;
        while (first < points.length && points[first].timeOffset < (float) (laps != null ? laps.get(0).getStartTime() : keptStart)) {
            first++;
        }
        if (laps == null) {
            writePoints(first, keptEnd, Double.NaN);
            writeEvents(Double.MAX_VALUE);
            return;
        }
        for (int i = 0; i < laps.size(); i++) {
            IntervalItem lap = laps.get(i);
            boolean last = i == laps.size() - 1;
            int end = first;
            // The track keeps its times as floats: the last lap's end is compared as a float, so
            // that the point stored at the end falls in it.
            while (end < points.length && (last ? points[end].timeOffset <= (float) lap.getEndTime() : points[end].timeOffset < lap.getEndTime())) {
                end++;
            }
            listener.onLapStart(this, lap);
            writeEvents(lap.getStartTime());
            writePoints(first, end, lap.getStartTime());
            writeEvents(lap.getEndTime());
            listener.onLapEnd(this, lap);
            first = end;
        }
        writeEvents(Double.MAX_VALUE);
    }

    void writeAll() {
        write();
    }

    void reset() {
        write();
    }

    /**
     * A lap's points start with a point at the lap's start time that carries no position, so that
     * the lap's sensor values begin with it.
     */
    private void writePoints(int from, int to, double lapStart) {
        for (int i = from; i < to; i++) {
            RunStatsSnapshot point = points[i];
            if (i == from) {
                writeEvents(point.timeOffset);
                listener.onSetStart(this);
                if (lapStart < point.timeOffset) {
                    listener.onRecord(this, lapStart, 0.0, 0.0, Double.NaN, true);
                }
            } else if (point.stoppedBetween) {
                listener.onSetEnd(this);
                writeEvents(point.timeOffset);
                listener.onSetStart(this);
            }
            listener.onRecord(this, point.timeOffset, point.latitude, point.longitude, altitudeAt(point.timeOffset), false);
        }
        if (to > from) {
            listener.onSetEnd(this);
        }
    }

    /**
     * Hands on the timer events up to the given time.
     */
    private void writeEvents(double seconds) {
        while (nextEvent < events.length && events[nextEvent].latitude <= seconds) {
            listener.onAutoEvent(this, events[nextEvent].source, events[nextEvent].latitude);
            nextEvent++;
        }
    }

    /**
     * The altitude of the last altitude sample at or before the time; NaN without one.
     */
    private double altitudeAt(double seconds) {
        AltitudeSample[] samples = altitudes != null ? altitudes.getSamples() : null;
        if (samples == null || altitudes.getCount() == 0) {
            return Double.NaN;
        }
        int count = altitudes.getCount();
        while (nextAltitude + 1 < count && samples[nextAltitude + 1].timeOffset <= seconds) {
            nextAltitude++;
        }
        return samples[nextAltitude].timeOffset <= seconds ? samples[nextAltitude].altitude : Double.NaN;
    }
}
