/*
 * Configures a graph of calorie or energy-burn rate over run time. reset sets the sizing bounds
 * and a localized title and subtitle chosen by AppUtils.useCalories, and layoutContent attaches
 * header and footer decorations only while a data set is present, clearing both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateByRunTimeGraph extends MetricGraphView
{
    CaloriesRateByRunTimeGraph(Context c)
    {
        super(c);
    }

    @Override
    void layoutContent()
    {
        // Without a data set both decorations are set to null, so views from an earlier layout do
        // not stay attached.
        if (getDataSet() != null) {
            LineChartRenderer paceView = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            paceView.setSelected(isDark());
            setHeaderDecoration(paceView);
            EnergySeriesView metricView = new EnergySeriesView(getValueRange(), 3, DistanceUnit.None, false);
            metricView.setSelected(isDark());
            // Only the footer view follows the data set's highlighted flag; the header view gets
            // just the dark selection state.
            metricView.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(metricView);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType()
    {
        return GraphType.CaloriesRateByRunTime;
    }

    @Override
    MetricType getSeriesType()
    {
        return MetricType.CaloriesRate;
    }

    @Override
    void reset()
    {
        // super.reset runs before the sizing calls, so if it sets any of these values the ones
        // below are what remain.
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getSpacing());
        setBottomPad(getInset());
        setMaxHeight(getTitleGap());
        setTitle(AppUtils.getLocalized(AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate"));
        setSubtitle(AppUtils.getLocalized(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure"));
    }
}
