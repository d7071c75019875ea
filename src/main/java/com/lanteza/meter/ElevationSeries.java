/*
 * Plots altitude against distance for one run, reading samples from the StatsSeries data; the
 * factory returns null instead of a series whose size() is 0.
 */
package com.lanteza.meter;

final class ElevationSeries extends StatsSeries {
    // region Private implementation

    private ElevationSeries(int index) {
        super(index);
    }

    // endregion

    // region Factory methods

    static ElevationSeries create(int seriesIndex) {
        ElevationSeries series = new ElevationSeries(seriesIndex);

        return series.size() == 0 ? null : series;
    }

    // endregion

    // region DisplaySeries implementation

    @Override
    boolean isBreakAt(int index) {
        // Never reports a break; bad altitudes are flagged point by point through isValidAt
        // instead.
        return false;
    }

    /**
     * x runs from the first to the last sample distance and y from the minimum to the maximum
     * altitude. For example, distances 0..5000 and altitudes 100..250 give origin (0, 100) and
     * size 5000 x 150. At least one sample must exist.
     */
    @Override
    FloatRect getBounds() {
        RunAltitude data = getData();

        return FloatRect.fromDoubles(
                data.getSamples()[0].distance,
                data.getMinAltitude(),
                data.getSamples()[data.getCount() - 1].distance - data.getSamples()[0].distance,
                data.getMaxAltitude() - data.getMinAltitude()
        );
    }

    @Override
    FloatPoint getPoint(int index) {
        AltitudeSample s = getData().getSamples()[index];

        return FloatPoint.fromDoubles(s.distance, s.altitude);
    }

    @Override
    boolean isValidAt(int index) {
        AltitudeSample s = getData().getSamples()[index];

        return AppUtils.isAltitudeValid(s.altitude);
    }

    // endregion
}
