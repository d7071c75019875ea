/*
 * Configures a metric graph view for power by distance with a localized power subtitle. setUnits
 * must precede reset for the right bound from getPaceScale to use the chosen unit, and
 * layoutContent passes the same unit to its decorations.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerGraphItem extends MetricGraphView
{

    private DistanceUnit unit;

    PowerGraphItem(Context context)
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

            NonScaledGraph series = new NonScaledGraph(getValueRange(), 3, unit, false);
            series.setSelected(isDark());
            series.setTicksHighlighted(getDataSet().isHighlighted());

            setFooterDecoration(series);
        }
        else
        {
            // Clearing both decorations when no data set is attached keeps earlier ones from
            // showing.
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
        return GraphType.PowerByDistance;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.Power;
    }

    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        setRightBound(getPaceScale(unit));

        // Vertical padding and height use sizes that ignore the unit; only the right bound depends
        // on it.
        setTopPad(getDefaultHeight());
        setBottomPad(getFullScale());
        setMaxHeight(getPreferredHeight());

        setTitle(Utils.getLocalizedString("GraphViewLabelPower"));
        setSubtitle(Utils.getLocalizedString("powerMeasurePlu"));
    }

}
