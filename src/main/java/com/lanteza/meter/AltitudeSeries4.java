/*
 * Presents a run's altitude samples as a chart series of altitude against distance that never
 * breaks. create returns null for an empty series, which lets getBounds read the first and last
 * samples without a size check.
 */
package com.lanteza.meter;

final class AltitudeSeries4 extends StatsSeries {

    private AltitudeSeries4(int index) {
        super(index);
    }

    static AltitudeSeries4 create(int index) {
        AltitudeSeries4 series = new AltitudeSeries4(index);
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
        double top = data.getMinAltitude();
        // Width is the distance covered from the first to the last sample; for example, 250 to
        // 4250 gives 4000.
        double width = data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance;
        double height = data.getMaxAltitude() - data.getMinAltitude();
        return FloatRect.fromDoubles(left, top, width, height);
    }

    @Override
    FloatPoint getPoint(int index) {
        AltitudeSample sample = getData().getSamples()[index];
        return FloatPoint.fromDoubles(sample.distance, sample.altitude);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidAltitude(getData().getSamples()[index].altitude);
    }
}
