/*
 * Configures a MetricGraphView for grade by clock time. reset fixes the graph's width, bounds and
 * padding and labels it with the localized grade title and a percent subtitle. layoutContent
 * builds the header and footer decorations from the current value range with three ticks in the
 * given units.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Grade by time, drawn like the grade-by-run-time graph.
 */
final class GradeGraph extends MetricGraphView {

    /**
     * reset and layoutContent both read units, so setUnits runs before either.
     */
    private DistanceUnit units;

    GradeGraph(Context context) {
        super(context);
    }

    void setUnits(DistanceUnit units) {
        this.units = units;
    }

    @Override
    void layoutContent() {
        // Without a data set both decoration slots are cleared, so no stale axis from an earlier
        // data set stays on screen.
        if (getDataSet() != null) {
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, units, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            IdentityRateSeries footer = new IdentityRateSeries(getValueRange(), 3, units, false);
            footer.setSelected(isDark());
            // Footer ticks follow the data set's highlighted state, refreshed on each layout.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType() {
        return GraphType.GradeByTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Grade;
    }

    @Override
    void reset() {
        // super.reset runs first so that the values set below override the base class's.
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getSmallGap());
        setBottomPad(getNegativeOffset());
        setMaxHeight(getBorderWidth());
        setTitle(AppUtils.localize("StatsItemGrade"));
        setSubtitle("%");
    }
}
