/*
 * Power-balance-over-time graph item in percent. reset fixes its width, bounds, padding, height,
 * title and subtitle. layoutContent adds header and footer decorations over the value range with
 * no distance unit, or removes both when there is no data set.
 */
package com.lanteza.meter;

import android.content.Context;

final class PowerBalanceStatsItem extends MetricGraphView
{
    PowerBalanceStatsItem(Context context)
    {
        super(context);
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            LineChartRenderer selection = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);

            // Both decorations follow the dark-theme flag, and the footer highlights its ticks to
            // match the data set's highlighted state.
            selection.setSelected(isDark());
            setHeaderDecoration(selection);

            NonScaledGraph series = new NonScaledGraph(getValueRange(), 3, DistanceUnit.None, false);

            series.setSelected(isDark());
            series.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(series);
        }
        else
        {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType()
    {
        return GraphType.PowerBalanceByTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.PowerBalance;
    }

    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getFullScale());
        setBottomPad(getZeroPad());
        setMaxHeight(getFullScale());
        setTitle(AppUtils.localized("GraphViewLabelPowerBalance"));
        setSubtitle(AppUtils.localized("%"));
    }
}
