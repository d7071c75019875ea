package com.lanteza.meter;

final class RawSeries extends CompactRunData {

    private RawSeries(int runId) {
        super(runId);
    }

    /**
     * A run with no samples gives null, so getBounds can read the first and last samples.
     */
    static RawSeries create(int runId) {
        final RawSeries series = new RawSeries(runId);
        return (series.size() == 0) ? null : series;
    }

    /**
     * The sign of sampleSpeed splits the samples: negative is unflagged, zero or more is flagged.
     */
    @Override
    boolean isBreakAt(int index) {
        final RunSensorData data = getRawRun();
        return data.getSamples()[index].sampleSpeed < 0.0;
    }

    @Override
    boolean isValidAt(int index) {
        final RunSensorData data = getRawRun();
        return data.getSamples()[index].sampleSpeed >= 0.0;
    }

    /**
     * Width is the timeSeconds span from the first to the last sample. For example, 2.0 to 7.5
     * gives 5.5. Height is max minus min speed squared.
     */
    @Override
    FloatRect getBounds() {
        final RunSensorData data = getRawRun();
        return FloatRect.fromDoubles(
            data.getSamples()[0].timeSeconds,
            data.getMinSpeedSq(),
            data.getSamples()[data.getCount() - 1].timeSeconds - data.getSamples()[0].timeSeconds,
            data.getMaxSpeedSq() - data.getMinSpeedSq()
        );
    }

    @Override
    FloatPoint getPoint(int index) {
        final RunSensorData data = getRawRun();
        final RunSummary sample = data.getSamples()[index];
        // A negative pace plots as 0 and is never passed to convertPace.
        final double pace = (sample.sampleSpeed < 0.0) ? 0.0 : AppUtils.convertPace(sample.sampleSpeed);
        return FloatPoint.fromDoubles(sample.timeSeconds, pace);
    }
}
