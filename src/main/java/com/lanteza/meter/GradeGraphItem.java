/*
 * Configures a metric graph view for grade against run time with a fixed percent subtitle. The
 * unit from setUnits is used only by the header and footer decorations that layoutContent builds;
 * reset sets bounds and padding from values that do not depend on the unit.
 */
package com.lanteza.meter;

import android.content.Context;

final class GradeGraphItem extends MetricGraphView
{

    private DistanceUnit unit;

    GradeGraphItem(Context context)
    {
        super(context);
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            SimplePaceMetric s = new SimplePaceMetric(getValueRange(), 3, unit, false);
            s.setSelected(isDark());
            setHeaderDecoration(s);

            IdentityRateSeries series = new IdentityRateSeries(getValueRange(), 3, unit, false);
            series.setSelected(isDark());
            series.setTicksHighlighted(getDataSet().isHighlighted());

            setFooterDecoration(series);
        }
        else
        {
            // With no data set both decorations are removed.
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
        return GraphType.GradeByRunTime;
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

        // Minimum width comes from the maximum time, whereas DescentGraphItem and PowerGraphItem
        // use the origin.
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());

        setTopPad(getSmallGap());
        setBottomPad(getNegativeOffset());
        setMaxHeight(getBorderWidth());

        setTitle(Utils.getLocalizedString("StatsItemGrade"));
        setSubtitle("%");
    }

}
