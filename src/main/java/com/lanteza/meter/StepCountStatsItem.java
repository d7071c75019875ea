/*
 * Draws the step-count-by-distance graph: reset sets its bounds, padding, height and title, and
 * layoutContent adds header and footer axes scaled to the chosen distance unit.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Step-count-by-distance graph. setUnits must be called before reset() and layoutContent(),
 * because both pass dataSource to their bound and renderer setup.
 */
final class StepCountStatsItem extends MetricGraphView {
    private DistanceUnit dataSource;

    StepCountStatsItem(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        // With no data set both decorations are cleared, so axes from an earlier data set are not
        // drawn.
        if (getDataSet() != null) {
            // The header gets 5 as its second argument and the footer 3, and both follow isDark
            // through setSelected.
            LineChartRenderer dateLabels = new UnitScaledStat(getValueRange(), 5, dataSource, false);
            dateLabels.setSelected(isDark());
            setHeaderDecoration(dateLabels);
            StepCountAxis barRenderer = new StepCountAxis(getValueRange(), 3, dataSource, false);
            barRenderer.setSelected(isDark());
            barRenderer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(barRenderer);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }

    void setUnits(DistanceUnit units) {
        dataSource = units;
    }

    @Override
    GraphType getType() {
        return GraphType.StepCountByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.StepCount;
    }

    @Override
    void reset() {
        // super.reset runs first so the unit-based bounds and pads set below are the ones kept.
        super.reset();
        setMinWidth(getOffset(dataSource));
        setLeftBound(getOffset(dataSource));
        setRightBound(getPaceScale(dataSource));
        setTopPad(getMaxDistance());
        setBottomPad(getFloorValue());
        setMaxHeight(getLargeRange());
        setTitle(AppUtils.label("StatsItemSteps"));
        setSubtitle(null);
    }
}
