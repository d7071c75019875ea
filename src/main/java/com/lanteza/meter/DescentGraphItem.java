/*
 * Configures a metric graph view that plots descent by distance. setUnits must come before reset
 * and layoutContent, because both read the stored unit for scales, padding, decorations and the
 * subtitle. layoutContent builds header and footer decorations only while a data set is attached.
 */
package com.lanteza.meter;

import android.content.Context;

final class DescentGraphItem extends MetricGraphView
{

    private DistanceUnit unit;

    DescentGraphItem(Context context)
    {
        super(context);
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            final UnitScaledStat statsGroup = new UnitScaledStat(getValueRange(), 5, unit, false);
            statsGroup.setSelected(isDark());
            setHeaderDecoration(statsGroup);

            DescentSeries series = new DescentSeries(getValueRange(), 3, unit, false);
            series.setSelected(isDark());
            // The footer's ticks follow the data set's highlighted state.
            series.setTicksHighlighted(getDataSet().isHighlighted());

            setFooterDecoration(series);
        }
        else
        {
            // Without data the decorations are cleared, so ones from an earlier data set are not
            // left showing.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }

    }

    void setUnits(DistanceUnit distance)
    {
        unit = distance;
    }

    @Override
    GraphType getType()
    {
        return GraphType.DescentByDistance;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.Descent;
    }

    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        setRightBound(getPaceScale(unit));

        setTopPad(getInset(unit));
        setBottomPad(getOffset(unit));
        setMaxHeight(getPaceFactor(unit));

        setTitle(Utils.getLocalizedString("GraphViewLabelDescent"));

        if (unit == DistanceUnit.Miles)
        {
            setSubtitle(Utils.getLocalizedString("minorDistanceMeasureMiles"));
        }
        else if (unit == DistanceUnit.Kilometers)
        {
            setSubtitle(Utils.getLocalizedString("minorDistanceMeasureKilometers"));
        }
        else
        {
            // Any other unit, including a unit that was never set, gets the nautical miles
            // subtitle.
            setSubtitle(Utils.getLocalizedString("minorDistanceMeasureNauticalMiles"));
        }

    }

}
