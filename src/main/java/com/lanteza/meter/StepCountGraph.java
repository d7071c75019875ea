/*
 * Graph of step count over time. reset sets the axes, padding and title after the base class
 * reset. layoutContent builds a header and a footer decoration from the value range when a data
 * set is present, and removes both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCountGraph extends MetricGraphView
{
    StepCountGraph(Context context)
    {
        super(context);
    }

    @Override
    GraphType getType()
    {
        return GraphType.StepCountByTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.StepCount;
    }

    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getMaxTime());

        setLeftBound(getOriginX());
        setRightBound(getMaxRange());

        // The top padding comes from the maximum distance and the bottom padding from the floor
        // value.
        setTopPad(getMaxDistance());
        setBottomPad(getFloorValue());

        setMaxHeight(getLargeRange());

        setTitle(AppUtils.getString("StatsItemSteps"));
        // Clearing the subtitle leaves only the steps title shown.
        setSubtitle(null);
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            LineChartRenderer headerDecoration
                = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            // Both decorations follow the dark setting; only the footer also shows the data set's
            // highlighted state on its ticks.
            headerDecoration.setSelected(isDark());
            setHeaderDecoration(headerDecoration);

            StepCountAxis footerDecoration
                = new StepCountAxis(getValueRange(), 3, DistanceUnit.None, false);
            footerDecoration.setSelected(isDark());
            footerDecoration.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footerDecoration);
        }
        else
        {
            // Without data no decorations are shown.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }
}
