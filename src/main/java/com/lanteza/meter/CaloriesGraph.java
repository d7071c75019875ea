package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraph extends GraphView2
{
    CaloriesGraph(Context context)
    {
        super(context);
    }

    /**
     * Bounds are set after super.reset() so these values replace the base defaults.
     */
    @Override
    void reset()
    {
        super.reset();

        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getStepValue());
        setBottomPad(getBaseValue());
        setMaxHeight(getSeriesHeight());
        setTitle(AppUtils.localizedString(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
        // The kilojoule subtitle appears only when energy is shown instead of calories.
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
            LineChartRenderer aLineRenderer = new SimplePaceMetric(getGraphBounds(), 3, DistanceUnit.None,false);

            aLineRenderer.setSelected(isDark());
            setLineMetric(aLineRenderer);

            EnergyCalorieMetric aGraphMetric = new EnergyCalorieMetric(getGraphBounds(),3, DistanceUnit.None,false);
            aGraphMetric.setSelected(isDark());
            aGraphMetric.setValues(getDataSet().getValues());
            setGraphMetric(aGraphMetric);
        }
        else
        {
            setLineMetric(null);
            setGraphMetric(null);
        }
    }
}
