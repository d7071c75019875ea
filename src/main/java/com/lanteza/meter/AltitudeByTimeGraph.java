/*
 * Sets up the shared metric graph view for altitude over time. reset applies bounds, pads, title
 * and a unit subtitle, and layoutContent builds header and footer decorations from the current
 * data set's value range.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Altitude-by-time graph. Call setUnits before reset or layout, because scales, decorations and
 * the subtitle all read units.
 */
final class AltitudeByTimeGraph extends MetricGraphView
{
    private DistanceUnit units;

    AltitudeByTimeGraph(Context context)
    {
        super(context);
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            // Header and footer take the same value range, 3 and units, and both follow the dark
            // theme through setSelected.
            LineChartRenderer paceMetric = new SimplePaceMetric(getValueRange(), 3, units, false);
            paceMetric.setSelected(isDark());

            setHeaderDecoration(paceMetric);

            DescentSeries descentSeries = new DescentSeries(getValueRange(), 3, units, false);
            descentSeries.setSelected(isDark());
            // Only the footer's ticks follow the data set's highlight.
            descentSeries.setTicksHighlighted(getDataSet().isHighlighted());

            setFooterDecoration(descentSeries);
        }
        else
        {
            // Without a data set, the decorations are removed so stale ones are not drawn.
            setHeaderDecoration(null);

            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType()
    {
        return GraphType.AltitudeByTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.Altitude;
    }

    @Override
    void reset()
    {
        super.reset();

        // These unit-dependent values read units as it is now; a later setUnits does not redo
        // them.
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getStartValue(units));
        setBottomPad(getScale(units));
        setMaxHeight(getPaceFactor(units));
        setTitle(AppUtils.getLocalizedString("GraphViewLabelAltitude"));

        if (units == DistanceUnit.Miles)
        {
            setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureMiles"));
        }
        else if (units == DistanceUnit.Kilometers)
        {
            setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureKilometers"));
        }
        else
        {
            setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureNauticalMiles"));
        }
    }

    void setUnits(DistanceUnit units)
    {
        // Only stores the unit; it takes effect at the next reset or layout.
        this.units = units;
    }
}
