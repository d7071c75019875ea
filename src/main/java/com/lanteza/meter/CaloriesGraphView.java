/*
 * Configures a metric graph for calories plotted against distance. reset takes the axis bounds,
 * paddings, title and subtitle from base-class scale getters, and layoutContent attaches header
 * and footer decorations only while a data set is present. Both read the unit given to setUnits,
 * so it should be set before either runs.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesGraphView extends MetricGraphView {
    private DistanceUnit unit;

    CaloriesGraphView(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        // Without a data set both decorations are cleared, so a graph that loses its data keeps no
        // header or footer from before.
        if (this.getDataSet() != null) {
            LineChartRenderer header = new UnitScaledStat(this.getValueRange(), 5, unit, false);
            header.setSelected(isDark());
            this.setHeaderDecoration(header);
            EnergyCalorieMetric footer = new EnergyCalorieMetric(this.getValueRange(), 3, unit, false);
            footer.setSelected(isDark());
            footer.setTicksHighlighted(this.getDataSet().isHighlighted());
            this.setFooterDecoration(footer);

        } else {
            this.setHeaderDecoration(null);
            this.setFooterDecoration(null);
        }
    }

    void setUnits(DistanceUnit v) {
        unit = v;
    }

    @Override
    GraphType getType() {
        return GraphType.CaloriesByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Calories;
    }

    @Override
    void reset() {
        super.reset();
        this.setMinWidth(this.getOriginX());
        this.setLeftBound(this.getOriginX());
        this.setRightBound(this.getPaceScale(unit));
        this.setTopPad(this.getStepValue());
        this.setBottomPad(this.getBaseValue());
        this.setMaxHeight(this.getMaxValue());
        // useCalories picks the title; in the other mode the subtitle carries the kilojoule
        // abbreviation, while in calorie mode it is null.
        this.setTitle(AppUtils.localize(AppUtils.useCalories ? "GraphViewLabelCalories" : "GraphViewLabelEnergyBurn"));
        this.setSubtitle(AppUtils.useCalories ? null : AppUtils.localize("SettingsKilojoulesAbbrev"));
    }
}
