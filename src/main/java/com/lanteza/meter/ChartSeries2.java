/*
 * Exposes a run's samples as a chart series: x is each sample's adjusted offset, y its scaled
 * speed, and a sample with negative speed marks a break in the line rather than a point.
 */
package com.lanteza.meter;

final class ChartSeries2 extends CompactRunData {
    private ChartSeries2(int count) {
        super(count);
    }

    static ChartSeries2 create(int count){
        ChartSeries2 series = new ChartSeries2(count);
        // Returns null instead of an empty series, so callers must check for null; getBounds needs
        // at least one sample.
        return series.size() != 0 ? series : null;
    }

    @Override
    boolean isBreakAt(int index) {
        // Exact complement of isValidAt, so each sample is either a break or a valid point.
        return getRawRun().getSamples()[index].sampleSpeed < 0;
    }

    @Override
    boolean isValidAt(int index) {
        return getRawRun().getSamples()[index].sampleSpeed >= 0;
    }

    @Override
    FloatRect getBounds() {
        RunSensorData run = getRawRun();
        // The x range runs from the first sample's offset to the last one's, so samples are taken
        // to be in offset order.
        return FloatRect.fromDoubles(
                run.getSamples()[0].adjustedOffset, run.getMinSpeedSq(),
                run.getSamples()[run.getCount() - 1].adjustedOffset - run.getSamples()[0].adjustedOffset,
                run.getMaxSpeedSq() - run.getMinSpeedSq());
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary sample = getRawRun().getSamples()[index];
        // Negative sampleSpeed samples are drawn at zero, matching isNegative and isNonNegative.
        double yValue = sample.sampleSpeed >= 0 ? AppUtils.scaleValue(sample.sampleSpeed) : 0;
        return FloatPoint.fromDoubles(sample.adjustedOffset, yValue);
    }
}
