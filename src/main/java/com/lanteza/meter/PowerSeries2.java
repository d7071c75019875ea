package com.lanteza.meter;

final class PowerSeries2 extends StatsSeries {

    private PowerSeries2(int index) {
        super(index);
    }

    /**
     * Returns null for an empty series, so computeBounds can always read the first and last
     * samples.
     */
    static PowerSeries2 create(int index) {
        PowerSeries2 series = new PowerSeries2(index);
        if (series.getCount() == 0) {
            return null;
        }
        return series;
    }

    /**
     * Never reports a missing sample. Whether a point is valid is decided by hasData alone.
     */
    @Override
    boolean isMissing(int index) {
        return false;
    }

    @Override
    FloatRect computeBounds() {
        SeriesData data = getData();
        double left = data.getSamples()[0].distance;
        double top = data.getMinPower();
        double width = data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance;
        double height = data.getMaxPower() - data.getMinPower();
        return FloatRect.fromDoubles(left, top, width, height);
    }

    @Override
    FloatPoint pointAt(int index) {
        AltitudeSample sample = getData().getSamples()[index];
        return FloatPoint.of(sample.distance, sample.power);
    }

    @Override
    boolean hasData(int index) {
        return AppUtils.isValidPower(getData().getSamples()[index].power);
    }
}
