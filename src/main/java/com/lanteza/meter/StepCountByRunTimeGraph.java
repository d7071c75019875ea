/*
 * Configures a graph of step count against run time. reset sets the plot bounds, the padding and
 * the localized title, and layoutContent attaches the header and footer axis renderers only while
 * a data set is present, clearing both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCountByRunTimeGraph extends MetricGraphView {
    StepCountByRunTimeGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (this.getDataSet() != null) {
            // Both decorations are built with 3 and DistanceUnit.None and take their selected
            // state from the dark flag. The footer also highlights its ticks when the data set is
            // highlighted.
            LineChartRenderer renderer = new SimplePaceMetric(this.getValueRange(), 3, DistanceUnit.None, false);
            renderer.setSelected(this.isDark());
            this.setHeaderDecoration(renderer);
            StepCountAxis footer = new StepCountAxis(this.getValueRange(), 3, DistanceUnit.None, false);
            footer.setSelected(this.isDark());
            footer.setTicksHighlighted(this.getDataSet().isHighlighted());
            this.setFooterDecoration(footer);
        } else {
            this.setHeaderDecoration(null);
            this.setFooterDecoration(null);
        }
    }

    @Override
    GraphType getType() {
        return GraphType.StepCountByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.StepCount;
    }

    @Override
    void reset() {
        super.reset();
        this.setMinWidth(this.getMaxTime());
        this.setLeftBound(this.getOriginX());
        this.setRightBound(this.getMaxRange());
        this.setTopPad(this.getMaxDistance());
        this.setBottomPad(this.getFloorValue());
        this.setMaxHeight(this.getLargeRange());
        this.setTitle(AppUtils.localizedString("StatsItemSteps"));
        this.setSubtitle(null);
    }
}
