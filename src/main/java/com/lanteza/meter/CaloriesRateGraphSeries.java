/*
 * Configures a metric graph that plots calorie or energy burn rate over time. reset first lets the
 * base class clear its state, then sets fixed bounds, padding and a title and subtitle chosen by
 * AppUtils.useCalories. layoutContent attaches header and footer tick layers built from the
 * current value range, or clears both when there is no data set.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateGraphSeries extends MetricGraphView {
    CaloriesRateGraphSeries(Context context) {
        super(context);
    }

    @Override
    GraphType getType() {
        return GraphType.CaloriesRateByTime;
    }
    @Override
    MetricType getSeriesType() {
        return MetricType.CaloriesRate;
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            LineChartRenderer paceLayer = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            paceLayer.setSelected(isDark());
            setHeaderDecoration(paceLayer);

            EnergySeriesView layer = new EnergySeriesView(getValueRange(), 3, DistanceUnit.None, false);
            layer.setSelected(isDark());
            layer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(layer);
        } else {
            // Without a data set both decorations are set to null, so layers built for an earlier
            // data set are not kept.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getSpacing());
        setBottomPad(getInset());
        setMaxHeight(getTitleGap());
        setTitle(AppUtils.localize( AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate"));
        setSubtitle(AppUtils.localize(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure"));
    }
}
