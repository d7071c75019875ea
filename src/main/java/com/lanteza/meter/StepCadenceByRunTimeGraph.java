/*
 * Graph of step cadence against run time. When a data set is present, layoutContent builds header
 * and footer axis decorations from the current value range; otherwise it clears both. reset sets
 * the size, bounds, padding, title and subtitle from values supplied by the base class.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCadenceByRunTimeGraph extends MetricGraphView {
    StepCadenceByRunTimeGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // Both layers use the same range, the argument 3, no distance unit and no final flag,
            // and their selected state follows isDark.
            LineChartRenderer itemLayer = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            itemLayer.setSelected(isDark());
            setHeaderDecoration(itemLayer);
            RawGraphSeries rawGraphSeries = new RawGraphSeries(getValueRange(), 3, DistanceUnit.None, false);
            rawGraphSeries.setSelected(isDark());
            // Only the footer layer highlights ticks, following the data set's highlighted state.
            rawGraphSeries.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(rawGraphSeries);
            return;
        }
        setHeaderDecoration(null);
        setFooterDecoration(null);
    }

    @Override
    GraphType getType() {
        return GraphType.StepCadenceByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.StepCadence;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getTopMargin());
        setBottomPad(getZeroValue());
        setMaxHeight(getMediumRange());
        setTitle(AppUtils.getString("GraphViewLabelStepCadence"));
        setSubtitle(AppUtils.getString("stepCadenceMeasurePlu"));
    }
}
