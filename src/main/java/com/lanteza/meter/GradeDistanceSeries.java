/*
 * Plots each altitude sample's grade against distance, with no break points. create returns null
 * when the series is empty, so getBounds can read the first and last samples. The vertical bounds
 * span the run's minimum to maximum grade, and only finite grades count as valid.
 */
package com.lanteza.meter;

final class GradeDistanceSeries extends StatsSeries {

    private GradeDistanceSeries(int runId) {
        super(runId);
    }

    static GradeDistanceSeries create(int runId) {
        GradeDistanceSeries series = new GradeDistanceSeries(runId);
        if (series.size() == 0) {
            return null;
        }
        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        return false;
    }

    @Override
    FloatRect getBounds() {
        RunAltitude data = getData();
        double left = data.getSamples()[0].distance;
        double top = data.getMinGrade();
        double width = data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance;
        // Height is the grade range; for example, a minimum of -6 and a maximum of 9 give 15.
        double height = data.getMaxGrade() - data.getMinGrade();
        return FloatRect.fromDoubles(left, top, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {
        AltitudeSample sample = getData().getSamples()[index];
        return FloatPoint.fromDoubles(sample.distance, sample.grade);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isFinite(getData().getSamples()[index].grade);
    }
}
