/*
 * Graph page for wheel speed plotted against time. layoutContent builds the header and footer
 * decorations from the value range with no distance unit, or clears both when there is no data
 * set. reset sizes, pads and labels the graph from the base class's time and range getters rather
 * than from a unit.
 */
package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedPage extends MetricGraphView {
    WheelSpeedPage(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (this.getDataSet() != null) {
            // Header and footer both use 3 divisions and DistanceUnit.None, and both take the dark
            // flag as their selected state.
            LineChartRenderer paceCursor = new SimplePaceMetric(this.getValueRange(), 3, DistanceUnit.None, false);
            paceCursor.setSelected(this.isDark());
            this.setHeaderDecoration(paceCursor);
            PassThroughMetric passThrough = new PassThroughMetric(this.getValueRange(), 3, DistanceUnit.None, false);
            passThrough.setSelected(this.isDark());
            // The footer ticks show only while the data set is highlighted, as in the other graph
            // views.
            passThrough.setTicksHighlighted(this.getDataSet().isHighlighted());
            this.setFooterDecoration(passThrough);
        } else {
            this.setHeaderDecoration(null);
            this.setFooterDecoration(null);
        }

    }

    @Override
    GraphType getType() {
        return GraphType.WheelSpeedByTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.WheelSpeed;
    }

    @Override
    void reset() {
        super.reset();
        // No value here depends on a unit, so unlike the heart rate page this page needs no setter
        // called before reset.
        this.setMinWidth(this.getMaxTime());
        this.setLeftBound(this.getOriginX());
        this.setRightBound(this.getMaxRange());
        this.setTopPad(this.getMaxValue());
        this.setBottomPad(this.getOriginY());
        this.setMaxHeight(this.getMinRange());
        this.setTitle(AppUtils.getString("GraphViewLabelWheelSpeed"));
        this.setSubtitle(AppUtils.getString("wheelRPMMeasurePlu"));
    }
}
