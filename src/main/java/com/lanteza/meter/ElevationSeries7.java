package com.lanteza.meter;

final class ElevationSeries7 extends RunLapData {

    private ElevationSeries7(int recordCount) {
        super(recordCount);
    }

    /**
     * Returns null instead of an empty series, so callers must check the result before using it.
     */
    static ElevationSeries7 create(int recordCount) {
        ElevationSeries7 result = new ElevationSeries7(recordCount);
        if (result.size() == 0) result = null;

        return result;
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isValidValue(getLapSet().getSamples()[index].totalSteps);
    }

    @Override
    FloatRect getBounds() {
        RunStepData runData = getLapSet();
        float x = runData.getSamples()[0].time;
        float w = runData.getSamples()[runData.getValidCount() - 1].time - runData.getSamples()[0].time;
        return FloatRect.create(x, 0.0F, w, runData.getSamples()[runData.getValidCount() - 1].totalSteps);
    }

    @Override
    FloatPoint getPoint(int location) {
        ElevationSample sample = getLapSet().getSamples()[location];
        return FloatPoint.of(sample.time, sample.totalSteps);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidValue(getLapSet().getSamples()[index].totalSteps);
    }
}
