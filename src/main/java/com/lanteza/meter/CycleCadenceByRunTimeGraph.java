/*
 * Graph view of crank cadence against run time, with no distance unit on its scales. reset first
 * runs the base reset, then sets the width, bounds, pads, height, title and subtitle.
 * layoutContent then builds the header and footer decorations from the current value range, or
 * clears both when there is no data set.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Cycle cadence by run time, drawn like the cadence-by-time graph.
 */
final class CycleCadenceByRunTimeGraph extends MetricGraphView {

    CycleCadenceByRunTimeGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        // Without a data set both decorations are set to null, so none built for an earlier data
        // set stays.
        if (getDataSet() != null) {
            LineChartRenderer header = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            header.setSelected(isDark());
            setHeaderDecoration(header);
            LinearTrack footer = new LinearTrack(getValueRange(), 3, DistanceUnit.None, false);
            footer.setSelected(isDark());
            // The footer's ticks follow the data set's highlight state.
            footer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(footer);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType() {
        return GraphType.CycleCadenceByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.CycleCadence;
    }

    @Override
    void reset() {
        // The base reset runs first, and the bounds and pads below are set after it.
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getTickLength());
        setBottomPad(getMargin());
        setMaxHeight(getSubtitleGap());
        setTitle(AppUtils.localize("GraphViewLabelCycleCadence"));
        setSubtitle(AppUtils.localize("cycleCadenceMeasurePlu"));
    }
}
