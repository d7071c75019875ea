package com.lanteza.meter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the maps that show the recording (the map tab, the stopwatch's map panes) up to date: a
 * tracked map gets the current run's path, the route's official path and the icons of the runs it
 * is raced against. A map tracked continuously is redrawn on every refresh of the stopwatch.
 */
final class SessionReset {

    /** The tracked maps, each with whether it follows every refresh. */
    private static final Map<MapViewBase, Boolean> tracked = new LinkedHashMap<>();

    private SessionReset() {
    }

    static void startTracking(MapViewBase view, boolean continuous) {
        tracked.put(view, continuous);
        update(view);
    }

    static void stopTracking(MapViewBase view) {
        tracked.remove(view);
    }

    /** Redraws the maps that track continuously. */
    static void reset() {
        for (Map.Entry<MapViewBase, Boolean> entry : new ArrayList<>(tracked.entrySet())) {
            if (entry.getValue()) {
                update(entry.getKey());
            }
        }
    }

    /**
     * Adds to a run's map the icons of its route's best, median and worst runs and of the
     * competitors, each where that run was at the same time into it: now, for the run being
     * recorded (live), or at this run's end.
     */
    static void applyChart(int runId, RunChartSeries chart, boolean live) {
        RunCache.Run run = RunCache.getRun(runId);
        int routeId = live ? RunModel.getRouteId() : run != null ? run.getRouteId() : -1;
        RouteStore route = RouteStore.isRouteId(routeId) ? RouteStore.getRoute(routeId) : null;
        UserActivity activity = live ? RunModel.getCurrentActivity() : run != null ? UserActivity.getById(run.getActivityId()) : null;
        if (route == null || activity == null) {
            return;
        }
        double time = live ? RunModel.getElapsedTime() : run != null ? run.getRunTime() : 0.0;
        boolean speedBased = activity.isSpeedBased();
        LapColumnIndexes ranking = route.isBmwEnabled() ? RouteStore.getRunRanking(routeId, speedBased, live) : new LapColumnIndexes();
        ArrayList<Integer> runIds = RouteStore.findRunIds(routeId, speedBased, ranking.getSpeedIndex(), ranking.getTimeIndex(),
                ranking.getAltitudeIndex(), runId, route.isCompetitorsEnabled());
        if (runIds == null) {
            return;
        }
        int competitor = 0;
        for (int otherId : runIds) {
            RunCache.Run other = RunCache.getRun(otherId);
            FloatPoint point = otherId != runId && other != null ? pointAt(otherId, time) : null;
            if (point == null) {
                continue;
            }
            if (other.getCompetitorId() != 0) {
                chart.getIcons().add(RunChartSeries.competitorIcon(competitor++, point));
            } else if (otherId == ranking.getSpeedIndex()) {
                chart.getIcons().add(RunChartSeries.bestIcon(point));
            } else if (otherId == ranking.getTimeIndex()) {
                chart.getIcons().add(RunChartSeries.medianIcon(point));
            } else if (otherId == ranking.getAltitudeIndex()) {
                chart.getIcons().add(RunChartSeries.worstIcon(point));
            }
        }
    }

    /** Where a run was time seconds into it (longitude, latitude); its last point after its end. */
    private static FloatPoint pointAt(int runId, double time) {
        TrackPoints track = TrackPoints.forIndex(runId);
        if (track == null) {
            return null;
        }
        int index = 0;
        while (index + 1 < track.size() && track.getTime(index + 1) <= time) {
            index++;
        }
        return FloatPoint.fromDoubles(track.getLongitude(index), track.getLatitude(index));
    }

    private static void update(MapViewBase view) {
        RunChartSeries chart = new RunChartSeries();
        int runId = RunModel.getRunId();
        TrackPoints track = ActivityStore.isValidRunId(runId) ? RouteChartSeries.create(runId) : null;
        if (track != null) {
            SeriesDescriptor current = RunChartSeries.currentPath(track, "SessionReset current path");
            chart.setHighlighted(current);
            chart.selectPath(current);
        }
        int routeId = RunModel.getRouteId();
        if (RouteStore.isRouteId(routeId)) {
            int officialRunId = RouteStore.getOfficialRunIdById(routeId);
            TrackPoints official = ActivityStore.hasRunData(officialRunId) ? RouteChartSeries.create(officialRunId) : null;
            if (official != null) {
                chart.selectPath(RunChartSeries.officialPath(official, "SessionReset official path"));
            }
        }
        if (track != null) {
            applyChart(runId, chart, true);
        }
        view.updateMapItems(chart);
        CoordinateConverter location = RunModel.getCurrentLocation();
        if (view.getTrackingMode() == TrackingMode.TrackRoute && !chart.getVisibleRect().isZero()) {
            view.onMapRegionChanged(chart.buildBounds(true), chart);
        } else if (location != null) {
            view.onUserLocationUpdated(FloatPoint.fromDoubles(location.getLongitude(), location.getLatitude()), chart);
        }
    }
}
