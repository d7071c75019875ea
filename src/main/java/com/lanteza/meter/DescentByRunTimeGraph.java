/*
 * Graph view of descent against run time, with scales that follow a chosen distance unit. The unit
 * set through setUnits feeds both steps. layoutContent uses it for the header and footer
 * decorations. reset uses it for the pads, the maximum height and the subtitle. A change of units
 * therefore shows only after the next reset and layout.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Descent by run time, drawn like the descent-by-time graph.
 */
final class DescentByRunTimeGraph extends MetricGraphView {

    /**
     * reset and layoutContent both read units, so setUnits runs before either.
     */
    private DistanceUnit units;

    DescentByRunTimeGraph(Context context) {
        super(context);
    }

    void setUnits(DistanceUnit units) {
        this.units = units;
    }

    @Override
    void layoutContent() {
        // Without a data set both decorations are cleared, so none built for an earlier data set
        // stays.
        if (getDataSet() != null) {
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, units, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            DescentSeries footer = new DescentSeries(getValueRange(), 3, units, false);
            footer.setSelected(isDark());
            // The footer's ticks follow the data set's highlight state.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType() {
        return GraphType.DescentByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Descent;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        // These three values depend on the unit and are fixed here until reset runs again.
        setTopPad(getInset(units));
        setBottomPad(getOffset(units));
        setMaxHeight(getPaceFactor(units));
        setTitle(AppUtils.localize("GraphViewLabelDescent"));
        // Only Miles and Kilometers have their own labels; every other unit, None and AppSetting
        // included, gets the nautical-miles label.
        if (units == DistanceUnit.Miles) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureMiles"));
        } else if (units == DistanceUnit.Kilometers) {
            setSubtitle(AppUtils.localize("minorDistanceMeasureKilometers"));
        } else {
            setSubtitle(AppUtils.localize("minorDistanceMeasureNauticalMiles"));
        }
    }
}
