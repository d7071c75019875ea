/*
 * Configures a metric graph of ascent against distance. reset sets the bounds, padding, height and
 * title, and picks a subtitle from the distance unit. layoutContent builds a header scale and a
 * footer series from the value range once a data set exists. Both methods pass on the unit stored
 * by setUnits, which is null until that is called.
 */
package com.lanteza.meter;

import android.content.Context;

final class AscentByDistanceGraphView extends MetricGraphView {
    private DistanceUnit unit;

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            UnitScaledStat scale = new UnitScaledStat(getValueRange(), 5, unit, false);
            scale.setSelected(isDark());
            setHeaderDecoration(scale);
            DescentSeries footer = new DescentSeries(getValueRange(), 3, unit, false);
            footer.setSelected(isDark());
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    void setUnits(DistanceUnit value) {
        unit = value;
    }

    @Override
    GraphType getType() {
        return GraphType.AscentByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Ascent;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        setRightBound(getPaceScale(unit));
        setTopPad(getInset(unit));
        setBottomPad(getOffset(unit));
        setMaxHeight(getPaceFactor(unit));
        setTitle(AppUtils.getString("GraphViewLabelAscent"));
        // Any unit other than Miles or Kilometers, including a null unit, gets the nautical-miles
        // subtitle.
        if (unit == DistanceUnit.Miles) {
            setSubtitle(AppUtils.getString("minorDistanceMeasureMiles"));
        } else if (unit == DistanceUnit.Kilometers) {
            setSubtitle(AppUtils.getString("minorDistanceMeasureKilometers"));
        } else {
            setSubtitle(AppUtils.getString("minorDistanceMeasureNauticalMiles"));
        }
    }

    AscentByDistanceGraphView(Context context) {
        super(context);
    }
}
