/*
 * Draws the power balance series against run time. reset fixes the horizontal extent and the
 * vertical padding and scale from the base view's values, and sets the title and the percent unit.
 * layoutContent adds the header and footer decorations over the current value range only while a
 * data set is present.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Power balance by run time, drawn like the balance-by-time graph.
 */
final class PowerBalanceByRunTimeGraph extends MetricGraphView {

    PowerBalanceByRunTimeGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // Header and footer share the value range and the same settings (3, no distance unit,
            // false), so their scales agree.
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            NonScaledGraph footer = new NonScaledGraph(getValueRange(), 3, DistanceUnit.None, false);
            footer.setSelected(isDark());
            // The footer's ticks are highlighted only when the data set is.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        } else {
            // With no data both decorations are removed, so no stale scale stays on screen.
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType() {
        return GraphType.PowerBalanceByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.PowerBalance;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getFullScale());
        setBottomPad(getZeroPad());
        setMaxHeight(getFullScale());
        setTitle(AppUtils.localize("GraphViewLabelPowerBalance"));
        setSubtitle(AppUtils.localize("%"));
    }
}
