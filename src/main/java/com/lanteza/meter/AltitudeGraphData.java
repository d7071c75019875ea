/*
 * Exposes the inherited altitude series as graph points, x from each sample's right field and y
 * from its bottom field, with invalid altitudes as gaps.
 */
package com.lanteza.meter;

final class AltitudeGraphData extends AltitudeGraphBase {
    private AltitudeGraphData(int index) {
        super(index);
    }

    static AltitudeGraphData create(int index) {
        AltitudeGraphData data = new AltitudeGraphData(index);
        // An empty series yields null instead of an empty graph.
        return data.size() == 0
                ? null
                : data;
    }

    @Override
    boolean isBreakAt(int index) {
        return !AppUtils.isValidAltitude(getSeries().getSamples()[index].bottom);
    }

    @Override
    FloatRect getBounds() {
        TemperatureData series = getSeries();
        // Example: x 0 to 600 and y 120 to 180 give origin (0, 120), width 600, height 60.
        return FloatRect.fromDoubles(
                series.getSamples()[0].right, series.getMinValue(),
                series.getSamples()[series.getCount() - 1].right - series.getSamples()[0].right,
                series.getMaxValue() - series.getMinValue());
    }

    @Override
    FloatPoint getPoint(int index) {
        LabelBounds sample = getSeries().getSamples()[index];
        return FloatPoint.of(sample.right, sample.bottom);
    }

    @Override
    boolean isValidAt(int index) {
        return AppUtils.isValidAltitude(getSeries().getSamples()[index].bottom);
    }
}
