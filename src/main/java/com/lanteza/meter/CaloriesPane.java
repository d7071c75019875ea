/*
 * Sets up a calories-by-run-time chart. reset restores the plot bounds, pads and height, then
 * picks the title and subtitle from the calories setting. layoutContent adds a header and a footer
 * decoration, tinted by isDark, only while a data set is present, and removes both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Calories by run time: the same graph as CaloriesGraph over the run's moving time.
 */
final class CaloriesPane extends MetricGraphView
{
    CaloriesPane(Context context)
    {
        super(context);
    }

    @Override
    void reset()
    {
        super.reset();
        // These run after super.reset, so the bounds, pads and height set here are the last ones
        // applied.
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getStepValue());
        setBottomPad(getBaseValue());
        setMaxHeight(getMaxValue());
        setTitle(AppUtils.localizedString(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
        // With calories on there is no subtitle. With kilojoules the subtitle is the localized
        // kilojoule abbreviation.
        setSubtitle(AppUtils.useCalories ? null : AppUtils.localizedString("SettingsKilojoulesAbbrev"));
    }

    @Override
    GraphType getType()
    {
        return GraphType.CaloriesByRunTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.Calories;
    }

    @Override
    void layoutContent()
    {
        if (getDataSet() != null)
        {
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            EnergyCalorieMetric footer = new EnergyCalorieMetric(getValueRange(), 3, DistanceUnit.None, false);
            footer.setSelected(isDark());
            // The footer's ticks are highlighted only when the data set is highlighted.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        }
        else
        {
            // Both are cleared so that no decoration from an earlier data set stays on screen.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }
}
