/*
 * Plots one of four altitude metrics against one of three axes, both fixed at construction, by
 * mapping each sample of getData into a point through x and y. Bounds, points, validity and breaks
 * are all answered by sample index from that same array.
 */
package com.lanteza.meter;

/**
 * The altitude graphs that no series of their own plots: altitude, ascent, descent or grade of the
 * run's altitude rows by clock time, run time or distance, drawn as their siblings (DataSeries,
 * ChartSeriesA, CadenceSeries, GradeDistanceSeries) draw theirs.
 */
final class AltitudeAxisSeries extends StatsSeries {
    private final MetricType metric;
    private final StatsColumn column;

    private AltitudeAxisSeries(int runId, MetricType metric, StatsColumn column) {
        super(runId);
        this.metric = metric;
        this.column = column;
    }

    /**
     * Returns null instead of a series whose size is 0.
     */
    static AltitudeAxisSeries create(int runId, MetricType metric, StatsColumn column) {
        AltitudeAxisSeries series = new AltitudeAxisSeries(runId, metric, column);
        return series.size() == 0 ? null : series;
    }

    private double x(int index) {
        AltitudeSample sample = getData().getSamples()[index];
        // Any column other than Time or RunTime falls through to distance.
        return column == StatsColumn.Time ? sample.timeOffset : column == StatsColumn.RunTime ? sample.movingTime : sample.distance;
    }

    private double y(int index) {
        AltitudeSample sample = getData().getSamples()[index];
        // Any metric other than the first three is treated as grade.
        return metric == MetricType.Altitude ? sample.altitude : metric == MetricType.Ascent ? sample.ascent
                : metric == MetricType.Descent ? sample.descent : sample.grade;
    }

    @Override
    boolean isBreakAt(int index) {
        // Only the clock-time axis breaks the line, at samples marked stopped.
        return column == StatsColumn.Time && getData().getSamples()[index].stopped;
    }

    @Override
    boolean isValidAt(int index) {
        // Altitude must pass the app's altitude check; the other metrics need only a finite value.
        return metric == MetricType.Altitude ? AppUtils.isAltitudeValid(y(index)) : AppUtils.isFinite(y(index));
    }

    @Override
    FloatRect getBounds() {
        RunAltitude data = getData();
        double min = metric == MetricType.Altitude ? data.getMinAltitude() : metric == MetricType.Ascent ? data.getMinClimb()
                : metric == MetricType.Descent ? data.getMinDescent() : data.getMinGrade();
        double max = metric == MetricType.Altitude ? data.getMaxAltitude() : metric == MetricType.Ascent ? data.getMaxClimb()
                : metric == MetricType.Descent ? data.getMaxDescent() : data.getMaxGrade();
        // The width runs from the first to the last sample's x, e.g. distances 0.5 to 12.5 give x
        // 0.5 and width 12. The height spans the stored minimum and maximum of the chosen metric.
        return FloatRect.fromDoubles(x(0), min, x(data.getCount() - 1) - x(0), max - min);
    }

    @Override
    FloatPoint getPoint(int index) {
        return FloatPoint.fromDoubles(x(index), y(index));
    }
}
