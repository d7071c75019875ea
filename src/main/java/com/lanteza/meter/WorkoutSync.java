package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Feeds the graphs their data: which series of a run plots each graph type, and which graphs
 * follow the workout (the graphs tab and the stopwatch's graph panes), rebuilt from the current
 * run on each sync.
 */
final class WorkoutSync {
    private static final Set<MetricGraphView> following = Collections.newSetFromMap(new WeakHashMap<MetricGraphView, Boolean>());

    /**
     * A graph gets its size only when laid out, after a sync may have run; it is filled again then.
     */
    private static final MetricGraphView.Listener layoutListener = new MetricGraphView.Listener() {
        @Override
        void onLaidOut(MetricGraphView view) {
            syncView(view, RunModel.getRunId());
        }
    };

    private WorkoutSync() {
    }

    /**
     * The series that plots the graph for the run, or null when the run has no data for it. Where
     * several recordings hold a value (calories from heart rate, the sensors, GPS or the steps),
     * the first one the run has is taken.
     */
    static SeriesBase createSeries(GraphType type, int runId) {
        SeriesBase series;
        switch (type) {
        case SpeedByTime:
        case PaceByTime:
            return DescentChartSeries.create(runId);
        case SpeedByRunTime:
        case PaceByRunTime:
            return SpeedRunTimeSeries.create(runId);
        case SpeedByDistance:
        case PaceByDistance:
            return SignedSeries.create(runId);
        case LongSpeedByDistance:
        case LongPaceByDistance:
            return LongSpeedDistanceSeries.create(runId);
        case AverageSpeedByDistance:
        case AveragePaceByDistance:
            return SlopeSeries.createIfNonEmpty(runId);
        case AltitudeByTime:
            return AltitudeAxisSeries.create(runId, MetricType.Altitude, StatsColumn.Time);
        case AltitudeByRunTime:
            return PlainTrackSeries.create(runId);
        case AltitudeByDistance:
            return ElevationSeries.create(runId);
        case AscentByTime:
            return DataSeries.create(runId);
        case AscentByRunTime:
            return ChartSeriesA.create(runId);
        case AscentByDistance:
            return AltitudeAxisSeries.create(runId, MetricType.Ascent, StatsColumn.Distance);
        case DescentByTime:
            return AltitudeAxisSeries.create(runId, MetricType.Descent, StatsColumn.Time);
        case DescentByRunTime:
            return AltitudeAxisSeries.create(runId, MetricType.Descent, StatsColumn.RunTime);
        case DescentByDistance:
            return CadenceSeries.create(runId);
        case GradeByTime:
            return AltitudeAxisSeries.create(runId, MetricType.Grade, StatsColumn.Time);
        case GradeByRunTime:
            return AltitudeAxisSeries.create(runId, MetricType.Grade, StatsColumn.RunTime);
        case GradeByDistance:
            return GradeDistanceSeries.create(runId);
        case CaloriesByTime:
            series = ZoneSeriesView.create(runId);
            return series != null ? series : TrackSeries.create(runId);
        case CaloriesByRunTime:
            series = CompactRunCoords.open(runId);
            return series != null ? series : SensorCaloriesRunTimeSeries.create(runId);
        case CaloriesByDistance:
            series = CompactSeries.create(runId);
            series = series != null ? series : TrackCaloriesDistanceSeries.create(runId);
            return series != null ? series : StepCaloriesDistanceSeries.create(runId);
        case CaloriesRateByTime:
            series = CaloriesRateTimeSeries.create(runId);
            return series != null ? series : TimeLapSeries.create(runId);
        case CaloriesRateByRunTime:
            series = StepChartData.load(runId);
            series = series != null ? series : TrackCaloriesRateRunTimeSeries.create(runId);
            return series != null ? series : RouteSeries.create(runId);
        case CaloriesRateByDistance:
            series = CaloriesRateDistanceSeries.createIfNonEmpty(runId);
            return series != null ? series : StepCaloriesRateDistanceSeries.create(runId);
        case HeartRateByTime:
            return ChartSeries.createIfNonEmpty(runId);
        case HeartRateByRunTime:
            return DistanceLapSeries.create(runId);
        case HeartRateByDistance:
            return TrackPointSeries.create(runId);
        case CycleCadenceByTime:
            return CadenceGraphData.create(runId);
        case CycleCadenceByRunTime:
            return CycleCadenceRunTimeSeries.create(runId);
        case CycleCadenceByDistance:
            return CycleCadenceDistanceSeries.create(runId);
        case StepCountByTime:
            return StepCountTimeSeries.create(runId);
        case StepCountByRunTime:
            return UphillSeries.createIfNonEmpty(runId);
        case StepCountByDistance:
            return StepAxisSeries.create(runId, false, StatsColumn.Distance);
        case StepCadenceByTime:
            return StepAxisSeries.create(runId, true, StatsColumn.Time);
        case StepCadenceByRunTime:
            return StepAxisSeries.create(runId, true, StatsColumn.RunTime);
        case StepCadenceByDistance:
            return LapGraphSource.create(runId);
        case PowerByTime:
            return SplitGraphSource.create(runId);
        case PowerByRunTime:
            return PowerRunTimeSeries.create(runId);
        case PowerByDistance:
            return SampleSeries.create(runId);
        case PowerBalanceByTime:
            return ChartSeriesB.create(runId);
        case PowerBalanceByRunTime:
            return HeartRateSeries.create(runId);
        case PowerBalanceByDistance:
            return PowerBalanceDistanceSeries.create(runId);
        case TemperatureByTime:
            return MissingValueSeries.create(runId);
        case TemperatureByRunTime:
            return ValidSeries.create(runId);
        case TemperatureByDistance:
            return AltitudeGraphData.create(runId);
        case WheelSpeedByTime:
            return SmoothChartData.load(runId);
        case WheelSpeedByRunTime:
            return SpeedSeries.createIfNonEmpty(runId);
        case WheelSpeedByDistance:
            return PowerSeriesView.create(runId);
        default:
            return null;
        }
    }

    static boolean hasData(GraphType type, int runId) {
        return createSeries(type, runId) != null;
    }

    /**
     * The data set of a graph of the run: its series as the current path, or null when the run has
     * no data for it. RunInfoActivity asks for the whole run (-1 for the three limits, not live),
     * the one form that is built.
     */
    static PathOverlay buildDataSet(GraphType type, int runId, double start, double end, double limit, boolean live) {
        SeriesBase series = createSeries(type, runId);
        if (series == null) {
            return null;
        }
        UserActivity activity = RunModel.getCurrentActivity();
        PathOverlay dataSet = new PathOverlay(true, activity != null ? activity.getDistanceUnit() : DistanceUnit.None, true);
        dataSet.addPath(PathOverlay.currentPath(series, AppUtils.format("WorkoutSync %d", type.getId())));
        return dataSet;
    }

    /**
     * A graph that follows the workout is rebuilt from the current run on every sync (and when
     * it is laid out); one that does not keeps the data set it was given.
     */
    static void setMirrored(MetricGraphView view, boolean follow) {
        if (follow) {
            following.add(view);
            view.setListener(layoutListener);
        } else {
            following.remove(view);
        }
    }

    /**
     * Drops the graph's data set; a graph that follows the workout gets a new one on the next
     * sync.
     */
    static void resetSeries(MetricGraphView view) {
        if (view.isAttachedToWindow()) {
            view.setDataSet(null);
        }
    }

    static void sync() {
        int runId = RunModel.getRunId();
        for (MetricGraphView view : new ArrayList<>(following)) {
            syncView(view, runId);
        }
    }

    private static void syncView(MetricGraphView view, int runId) {
        if (view.isAttachedToWindow() && following.contains(view)) {
            view.setDataSet(runId >= 0 ? buildDataSet(view.getType(), runId, -1.0, -1.0, -1.0, true) : null);
        }
    }
}
