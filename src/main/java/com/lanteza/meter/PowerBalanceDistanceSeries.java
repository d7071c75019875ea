/*
 * Serves the run's samples as chart points: x is the cumulative distance, y the power balance
 * percent. A missing balance value marks a sample as invalid and breaks the line there. create
 * gives null for a series with no samples.
 */
package com.lanteza.meter;

/**
 * Power balance by distance: ChartSeriesB's series with cumulativeDistance, the distance, as x.
 */
final class PowerBalanceDistanceSeries extends CompactRunData {
    private PowerBalanceDistanceSeries(int runId) {
        super(runId);
    }

    static PowerBalanceDistanceSeries create(int runId) {
        PowerBalanceDistanceSeries series = new PowerBalanceDistanceSeries(runId);
        return series.size() == 0 ? null : series;
    }

    @Override
    boolean isBreakAt(int index) {
        // A gap is drawn wherever the balance is missing, so the line is not joined across it.
        return !isValidAt(index);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData data = getRawRun();
        // Example: first sample at 200 m, last at 5200 m, balance 45 to 55 gives a rectangle from
        // x 200, 5000 wide, and from y 45, 10 high.
        return FloatRect.create(data.getSamples()[0].cumulativeDistance, data.getMinPowerBalance(),
                data.getSamples()[data.getCount() - 1].cumulativeDistance - data.getSamples()[0].cumulativeDistance,
                data.getMaxPowerBalance() - data.getMinPowerBalance());
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary sample = getRawRun().getSamples()[index];
        return FloatPoint.of(sample.cumulativeDistance, sample.powerBalancePercent);
    }

    @Override
    boolean isValidAt(int index) {
        return !AppUtils.isMissingValue(getRawRun().getSamples()[index].powerBalancePercent);
    }
}
