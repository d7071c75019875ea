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
        if (result.getCount() == 0) result = null;

        return result;
    }

    @Override
    boolean isPointExcluded(int index) {
        return !AppUtils.isValidValue(getLapSet().getSamples()[index].y);
    }

    @Override
    FloatRect getRange() {
        RunStepData runData = getLapSet();
        float x = runData.getSamples()[0].x;
        float w = runData.getSamples()[runData.getValidCount() - 1].x - runData.getSamples()[0].x;
        return FloatRect.create(x, 0.0F, w, runData.getSamples()[runData.getValidCount() - 1].y);
    }

    @Override
    FloatPoint getPoint(int location) {
        ElevationSample sample = getLapSet().getSamples()[location];
        return FloatPoint.of(sample.x, sample.y);
    }

    @Override
    boolean isPointIncluded(int index) {
        return AppUtils.isValidValue(getLapSet().getSamples()[index].y);
    }
}
