package com.lanteza.meter;

/**
 * Chart series built from the summary samples of a run; negative sample values are plotted as zero.
 */
final class GradeSeries extends CompactRunData {
    /**
     * For a NaN sampleSpeed both this and isNonNegativeAt return false.
     */
    @Override
    boolean isBreakAt(int index) {
        return getRawRun().getSamples()[index].sampleSpeed < 0.0;
    }

    /**
     * Width spans the first to last sample's cumulativeDistance, and height spans getMinSpeedSq to
     * getMaxSpeedSq. Needs at least one sample, which create() guarantees.
     */
    @Override
    FloatRect getBounds() {
        RunSensorData run = getRawRun();

        return FloatRect.fromDoubles(
                run.getSamples()[0].cumulativeDistance,
                run.getMinSpeedSq(),
                run.getSamples()[run.getCount() - 1].cumulativeDistance - run.getSamples()[0].cumulativeDistance,
                run.getMaxSpeedSq() - run.getMinSpeedSq()
        );
    }

    @Override
    FloatPoint getPoint(int index) {
        double x, y;
        RunSummary summary = getRawRun().getSamples()[index];
        x = summary.cumulativeDistance;
        y = summary.sampleSpeed;
        if (y >= 0.0) {
            y = AppUtils.altitudeGradeRatio(y);
        } else {
            y = 0.0;
        }
        return FloatPoint.fromDoubles(x, y);
    }

    @Override
    boolean isValidAt(int index) {
        return getRawRun().getSamples()[index].sampleSpeed >= 0.0;
    }

    private GradeSeries(int slot) {
        super(slot);
    }

    static GradeSeries create(int slot) {
        GradeSeries s = new GradeSeries(slot);

        if (s.size() == 0) return null;

        return s;
    }
}
