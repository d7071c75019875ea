/*
 * Configures a graph of altitude against run time. reset() sets the time and value axes, title and
 * unit subtitle from the chosen distance unit, and layoutContent() attaches header and footer
 * decorations built from the current value range. Both read the units field, so setUnits() should
 * come before reset() and layout for the axes to match the unit.
 */
package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraph extends MetricGraphView {

    private DistanceUnit units;


    @Override
    void layoutContent() {


        // With no data set both decorations are cleared, so a graph emptied after an earlier
        // layout keeps no header or footer marks.
        if (getDataSet() != null) {

            SimplePaceMetric simplePaceMetric = new SimplePaceMetric(getValueRange(), 3, this.units, false);

            simplePaceMetric.setSelected(isDark());

            setHeaderDecoration(simplePaceMetric);

            DescentSeries descentSeries;

            // Built with the same range, count of 3 and unit as the header, and also takes the
            // data set's highlight flag for its ticks.
            descentSeries = new DescentSeries(getValueRange(), 3, this.units, false);

            descentSeries.setSelected(isDark());

            descentSeries.setTicksHighlighted(getDataSet().isHighlighted());

            setFooterDecoration(descentSeries);

        } else {

            setHeaderDecoration(null);
            setFooterDecoration(null);
        }

    }


    AltitudeGraph(Context context) {


        super(context);
    }


    void setUnits(DistanceUnit unit) {


        this.units = unit;
    }


    @Override
    GraphType getType() {


        return GraphType.AltitudeByRunTime;
    }


    @Override
    MetricType getSeriesType() {


        return MetricType.Altitude;
    }


    @Override
    void reset() {


        super.reset();

        setMinWidth(getMaxTime());

        setLeftBound(getOriginX());
        setRightBound(getMaxRange());

        setTopPad(getStartValue(this.units));
        setBottomPad(getScale(this.units));

        setMaxHeight(getPaceFactor(this.units));

        setTitle(AppUtils.getLocalizedString("GraphViewLabelAltitude"));

        // Any unit other than Miles or Kilometers, including a null units field, gets the
        // nautical-mile subtitle.
        if (this.units == DistanceUnit.Miles) {

            setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureMiles"));

        } else if (this.units == DistanceUnit.Kilometers) {

            setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureKilometers"));

        } else {

            setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureNauticalMiles"));
        }

    }
}
