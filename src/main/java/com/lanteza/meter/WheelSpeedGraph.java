/*
 * Graph of wheel speed over run time, with a wheel RPM subtitle. reset applies the axes, padding,
 * height and labels after the base reset. layoutContent builds header and footer decorations from
 * the value range when there is data, and clears both when there is none.
 */
package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedGraph extends MetricGraphView
{
    WheelSpeedGraph(Context context)
    {
        super(context);
    }

    @Override
    GraphType getType()
    {
        return GraphType.WheelSpeedByRunTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.WheelSpeed;
    }

    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getMaxTime());

        setLeftBound(getOriginX());
        setRightBound(getMaxRange());

        // The top padding comes from the maximum value and the bottom padding from the Y origin.
        setTopPad(getMaxValue());
        setBottomPad(getOriginY());

        setMaxHeight(getMinRange());

        setTitle(AppUtils.getString("GraphViewLabelWheelSpeed"));
        setSubtitle(AppUtils.getString("wheelRPMMeasurePlu"));
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            LineChartRenderer headerDecoration
                = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            // Header and footer follow the dark setting; the footer also mirrors the data set's
            // highlighted state on its ticks.
            headerDecoration.setSelected(isDark());
            setHeaderDecoration(headerDecoration);

            PassThroughMetric footerDecoration
                = new PassThroughMetric(getValueRange(), 3, DistanceUnit.None, false);
            footerDecoration.setSelected(isDark());
            footerDecoration.setTicksHighlighted(getDataSet().isHighlighted());

            setFooterDecoration(footerDecoration);
        }
        else
        {
            // With no data set both decorations are removed, so none built from earlier data
            // remain.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }
}
