/*
 * Feeds a graph series with each sample's totalSteps plotted against adjustedTime. An undefined
 * totalSteps is treated as a gap: that sample is a break and is invalid.
 */
package com.lanteza.meter;

final class UphillSeries extends RunLapData {

    private UphillSeries(int zOrder) {
        super(zOrder);
    }

    static UphillSeries createIfNonEmpty(int zOrder) {
        // Returns null instead of an empty series.
        UphillSeries dataSet = new UphillSeries(zOrder);
        return dataSet.size() == 0 ? null : dataSet;
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isDefined(getLapSet().getSamples()[index].totalSteps);
    }

    @Override
    FloatRect getBounds() {
        RunStepData cadenceTrack = getLapSet();
        // The x range runs from the first sample's time to the time of the last valid sample. The
        // height is that last sample's totalSteps. For example, times 5 and 605 with 900 steps
        // give x 5, y 0, width 600 and height 900.
        return FloatRect.create(cadenceTrack.getSamples()[0].adjustedTime, 0.0f, cadenceTrack.getSamples()[cadenceTrack.getValidCount() - 1].adjustedTime - cadenceTrack.getSamples()[0].adjustedTime, cadenceTrack.getSamples()[cadenceTrack.getValidCount() - 1].totalSteps);
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample cadenceSample = getLapSet().getSamples()[index];
        return FloatPoint.of(cadenceSample.adjustedTime, cadenceSample.totalSteps);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isDefined(getLapSet().getSamples()[index].totalSteps);
    }
}
