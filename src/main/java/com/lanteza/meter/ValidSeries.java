/*
 * Plots each sample's top as x and its bottom as y and treats a sample whose bottom fails
 * AppUtils.isValidValue as a gap. create returns null instead of an empty series.
 */
package com.lanteza.meter;

final class ValidSeries extends AltitudeGraphBase {
    private ValidSeries(int index) {
        super(index);
    }

    static ValidSeries create(int index) {
        ValidSeries series = new ValidSeries(index);
        if (series.size() == 0) {
            return null;
        }

        return series;
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isValidValue((getSeries().getSamples())[index].bottom);
    }

    @Override
    FloatRect getBounds() {
        TemperatureData series = this.getSeries();
        // The rectangle starts at the first sample's top and the minimum value. Its width is the
        // last top minus the first, so tops running from 5 to 65 give a width of 60.
        return FloatRect.fromDoubles(
                series.getSamples()[0].top,
                series.getMinValue(),
                series.getSamples()[series.getCount() - 1].top - series.getSamples()[0].top,
                series.getMaxValue() - series.getMinValue());
    }

    @Override
    FloatPoint getPoint(int index) {
        LabelBounds pair = (getSeries().getSamples())[index];
        return FloatPoint.of(pair.top, pair.bottom);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidValue((getSeries().getSamples())[index].bottom);
    }
}
