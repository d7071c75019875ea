/*
 * Draws power against run time. reset sets the horizontal extent from the maximum time and the
 * origin, the vertical padding and height from the base view's default, minimum and preferred
 * values, and the title with the power unit. layoutContent rebuilds the header and footer
 * decorations from the value range whenever it runs.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Power by run time, drawn like the power-by-time graph.
 */
final class PowerByRunTimeGraph extends MetricGraphView {

    PowerByRunTimeGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // Both decorations get the same value range and settings, so header and footer stay in
            // step.
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            NonScaledGraph footer = new NonScaledGraph(getValueRange(), 3, DistanceUnit.None, false);
            footer.setSelected(isDark());
            // The footer's tick highlight follows the data set's own highlighted state.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        } else {
            // Without a data set the decorations are dropped rather than left drawing an old
            // range.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType() {
        return GraphType.PowerByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Power;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getDefaultHeight());
        setBottomPad(getMinScale());
        setMaxHeight(getPreferredHeight());
        setTitle(AppUtils.localize("GraphViewLabelPower"));
        setSubtitle(AppUtils.localize("powerMeasurePlu"));
    }
}
