/*
 * Grade-over-distance graph item. reset sets its bounds, padding, title and percent subtitle,
 * taking the right bound from the unit given to setUnits. layoutContent adds header and footer
 * decorations scaled to the value range, or removes both when there is no data set.
 */
package com.lanteza.meter;

import android.content.Context;

final class GradeStatsItem extends MetricGraphView
{
    private DistanceUnit dataMode;

    GradeStatsItem(Context context)
    {
        super(context);
    }

    @Override
    void layoutContent()
    {
        // dataMode is also handed to both decorations here.
        if (getDataSet() != null)
        {
            LineChartRenderer selection = new UnitScaledStat(getValueRange(), 5, dataMode, false);

            // Both decorations follow the dark-theme flag, and the footer highlights its ticks
            // when the data set is highlighted.
            selection.setSelected(isDark());
            setHeaderDecoration(selection);

            IdentityRateSeries series = new IdentityRateSeries(getValueRange(), 3, dataMode, false);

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

    void setUnits(DistanceUnit value)
    {
        dataMode = value;
    }

    @Override
    GraphType getType()
    {
        return GraphType.GradeByDistance;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.Grade;
    }

    @Override
    void reset()
    {
        super.reset();

        // reset reads dataMode as it stands, so setUnits must be called before reset for the
        // right bound to match the unit.
        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        setRightBound(getPaceScale(dataMode));
        setTopPad(getSmallGap());
        setBottomPad(getNegativeOffset());
        setMaxHeight(getBorderWidth());
        setTitle(AppUtils.localized("StatsItemGrade"));
        setSubtitle("%");
    }
}
