/*
 * Exposes a run's raw sensor samples as a chart series of stepCount against timeSeconds. A point
 * is a break, and invalid, wherever its step count fails AppUtils.isValidStepCount. create returns
 * null when the series is empty, so getBounds can index the first and last samples. The vertical
 * bounds come from the run data's getMinWheelRpmAll and getMinWheelRpm values.
 */
package com.lanteza.meter;

final class SensorSeries extends CompactRunData {

    private SensorSeries(int index) {
        super(index);
    }

    static SensorSeries create(int index) {
        SensorSeries series = new SensorSeries(index);
        if (series.size() == 0) {
            return null;
        }
        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isValidStepCount(getRawRun().getSamples()[index].stepCount);
    }

    @Override
    FloatRect getBounds() {
        RunSensorData data = getRawRun();
        double left = data.getSamples()[0].timeSeconds;
        double top = data.getMinWheelRpmAll();
        double width = data.getSamples()[data.getCount() - 1].timeSeconds - data.getSamples()[0].timeSeconds;
        double height = data.getMinWheelRpm() - data.getMinWheelRpmAll();
        return FloatRect.create(left, top, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {
        RunSummary sample = getRawRun().getSamples()[index];
        return FloatPoint.of(sample.timeSeconds, sample.stepCount);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidStepCount(getRawRun().getSamples()[index].stepCount);
    }
}
