/*
 * Calories-over-time graph that, on reset, copies the base graph's time, range, step and value
 * metrics into its bounds and padding and picks its title from the calories-or-energy setting.
 * Header and footer decorations are built only while a data set exists.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraph extends MetricGraphView
{
    CaloriesGraph(Context context)
    {
        super(context);
    }

    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getStepValue());
        setBottomPad(getBaseValue());
        setMaxHeight(getMaxValue());
        // With AppUtils.useCalories set the title is calories and the subtitle is cleared to null;
        // otherwise it shows energy burn with the kilojoule abbreviation as subtitle.
        setTitle(AppUtils.localizedString(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
        setSubtitle(AppUtils.useCalories ? null : AppUtils.localizedString("SettingsKilojoulesAbbrev"));
    }

    @Override
    GraphType getType()
    {
        return GraphType.CaloriesByTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.Calories;
    }

    @Override
    void layoutContent()
    {
        // layout series metrics

        if (getDataSet() != null)
        {

            //create metrics
            LineChartRenderer aLineRenderer = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None,false);

            aLineRenderer.setSelected(isDark());
            setHeaderDecoration(aLineRenderer);

            // Both renderers share the value range and a line width of 3, and both follow the dark
            // flag through setSelected.
            EnergyCalorieMetric aGraphMetric = new EnergyCalorieMetric(getValueRange(),3, DistanceUnit.None,false);
            aGraphMetric.setSelected(isDark());
            aGraphMetric.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(aGraphMetric);
        }
        else
        {
            // Clearing both decorations keeps renderers from an earlier data set from staying on
            // screen.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }
}
