package com.lanteza.meter;

/**
 * The step graphs that no series of their own plots: the step count or step cadence of the run's
 * step rows by clock time, run time or distance, drawn as their siblings (StepCountTimeSeries,
 * UphillSeries, LapGraphSource) draw theirs.
 */
final class StepAxisSeries extends RunLapData {
    private final boolean cadence;
    private final StatsColumn column;

    private StepAxisSeries(int runId, boolean cadence, StatsColumn column) {
        super(runId);
        this.cadence = cadence;
        this.column = column;
    }

    static StepAxisSeries create(int runId, boolean cadence, StatsColumn column) {
        StepAxisSeries series = new StepAxisSeries(runId, cadence, column);
        return series.size() == 0 ? null : series;
    }

    private float x(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        return column == StatsColumn.Time ? sample.time : column == StatsColumn.RunTime ? sample.adjustedTime : sample.distance;
    }

    @Override
    boolean isBreakAt(int index) {
        return !isValidAt(index);
    }

    @Override
    boolean isValidAt(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        return cadence ? !AppUtils.isFlaggedSample(sample.stepsPerMinute) : AppUtils.isValidValue(sample.totalSteps);
    }

    @Override
    FloatRect getBounds() {
        RunStepData data = getLapSet();
        int last = data.getValidCount() - 1;
        return cadence ? FloatRect.create(x(0), data.getMinCadence(), x(last) - x(0), data.getMaxCadence() - data.getMinCadence())
                : FloatRect.create(x(0), 0.0f, x(last) - x(0), data.getSamples()[last].totalSteps);
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        return FloatPoint.of(x(index), cadence ? sample.stepsPerMinute : sample.totalSteps);
    }
}
