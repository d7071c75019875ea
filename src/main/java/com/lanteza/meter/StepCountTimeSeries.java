/*
 * Plots a run's step count against clock time from the run's lap set. create drops empty series,
 * and isValidAt and isBreakAt split samples on whether totalSteps is valid.
 */
package com.lanteza.meter;

final class StepCountTimeSeries extends RunLapData {

    private StepCountTimeSeries(int runId) {
        super(runId);
    }

    /**
     * Returns null instead of an empty series, so callers must check the result before using it.
     */
    static StepCountTimeSeries create(int runId) {
        StepCountTimeSeries result = new StepCountTimeSeries(runId);
        if (result.size() == 0) result = null;

        return result;
    }

    @Override
    boolean isBreakAt(int index) {
        // The exact negation of isValidAt, so each invalid total breaks the line.
        return !AppUtils.isValidValue(getLapSet().getSamples()[index].totalSteps);
    }

    @Override
    FloatRect getBounds() {
        // x spans the first sample's time to the last valid sample's, and y runs from 0 to that
        // sample's total steps. For example, times 10 and 70 with 500 steps give x 10, width 60
        // and height 500. At least one valid sample is required.
        RunStepData runData = getLapSet();
        float x = runData.getSamples()[0].time;
        float w = runData.getSamples()[runData.getValidCount() - 1].time - runData.getSamples()[0].time;
        return FloatRect.create(x, 0.0F, w, runData.getSamples()[runData.getValidCount() - 1].totalSteps);
    }

    @Override
    FloatPoint getPoint(int index) {
        ElevationSample sample = getLapSet().getSamples()[index];
        return FloatPoint.of(sample.time, sample.totalSteps);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidValue(getLapSet().getSamples()[index].totalSteps);
    }
}
