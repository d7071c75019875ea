/*
 * Presents a run's heart-rate samples as a plottable series over the CadenceRepo base, using each
 * sample's maxX as x and maxY as y. A sample whose maxY is flagged counts as a break rather than a
 * valid point, and create returns null when the base holds no samples.
 */
package com.lanteza.meter;

final class CompactSeries extends CadenceRepo {

    private CompactSeries(int runId) {
        super(runId);

        final RunHeartRateData runData = getHeartRateData();
        if (runData != null) {
            runData.getCalories();
        }
    }

    static CompactSeries create(int runId) {
        final CompactSeries series = new CompactSeries(runId);
        return (series.size() == 0) ? null : series;
    }

    @Override
    boolean isValidAt(int index) {
        final RunHeartRateData data = getHeartRateData();
        // isValidAt and isBreakAt are exact opposites of the same flag test on maxY.
        return !AppUtils.isFlaggedValue(data.getSamples()[index].maxY);
    }

    @Override
    FloatRect getBounds() {
        final RunHeartRateData data = getHeartRateData();
        // X spans from the first to the last sample's maxX, so 10 to 70 gives width 60. Y spans
        // from the rate offset up to the total calories. Both rely on the samples being in x order
        // and on at least one sample existing.
        return FloatRect.fromDoubles(
            data.getSamples()[0].maxX,
            data.getRateOffset(),
            data.getSamples()[data.getSampleCount() - 1].maxX - data.getSamples()[0].maxX,
            data.getTotalCalories() - data.getRateOffset()
        );
    }

    @Override
    FloatPoint getPoint(int index) {
        final RunHeartRateData data = getHeartRateData();
        final SampleRecord sample = data.getSamples()[index];
        return FloatPoint.of(sample.maxX, sample.maxY);
    }

    @Override
    boolean isBreakAt(int index) {
        final RunHeartRateData data = getHeartRateData();
        return AppUtils.isFlaggedValue(data.getSamples()[index].maxY);
    }
}
