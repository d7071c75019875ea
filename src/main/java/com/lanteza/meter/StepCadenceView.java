/*
 * Draws step cadence in a metric graph view. layoutContent builds a header and a footer decoration
 * over the current value range when a data set exists. reset sets the width, bounds, paddings,
 * height, title and subtitle after the base reset.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Step cadence by time: the same graph as StepCadenceByRunTimeGraph, for GraphType.StepCadenceByTime.
 */
final class StepCadenceView extends MetricGraphView {
    StepCadenceView(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        // With no data set both decorations are cleared, so none from an earlier data set stays on
        // screen.
        if (getDataSet() != null) {
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            RawGraphSeries footer = new RawGraphSeries(getValueRange(), 3, DistanceUnit.None, false);
            footer.setSelected(isDark());
            // The highlight flag is read only here, so a new layout is needed after it changes.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
            return;
        }
        setHeaderDecoration(null);
        setFooterDecoration(null);
    }

    @Override
    GraphType getType() {
        return GraphType.StepCadenceByTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.StepCadence;
    }

    @Override
    void reset() {
        // Runs first so the values set below replace the base defaults.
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
