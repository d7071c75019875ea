/*
 * Draws the calorie-rate-by-distance chart on top of MetricGraphView. reset() sets bounds and
 * padding from the base class's metrics and picks a calorie or kilojoule title. layoutContent()
 * rebuilds the header and footer decorations from the current value range. units starts null and
 * holds whatever setUnits last stored; both reset() and layoutContent() pass it on, so it should
 * be set before either runs.
 */
package com.lanteza.meter;

import android.content.Context;

final class CaloriesRateGraph extends MetricGraphView {
    private DistanceUnit units;

    CaloriesRateGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // Header and footer are built the same way but with different counts (5 and 3). Both
            // follow the dark state, and only the footer takes tick highlighting from the data
            // set.
            UnitScaledStat unitScaledStat = new UnitScaledStat(getValueRange(), 5, units, false);
            unitScaledStat.setSelected(isDark());
            setHeaderDecoration(unitScaledStat);
            EnergySeriesView energySeriesView = new EnergySeriesView(getValueRange(), 3, units, false);
            energySeriesView.setSelected(isDark());
            energySeriesView.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(energySeriesView);
            return;
        }
        // With no data set, both decorations are cleared so stale ones are not drawn.
        setHeaderDecoration(null);
        setFooterDecoration(null);
    }

    void setUnits(DistanceUnit distanceUnit) {
        units = distanceUnit;
    }

    @Override
    GraphType getType() {
        return GraphType.CaloriesRateByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.CaloriesRate;
    }

    @Override
    void reset() {
        // The base reset runs first, so the bounds and padding set below override its defaults.
        super.reset();
        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        setRightBound(getPaceScale(units));
        setTopPad(getSpacing());
        setBottomPad(getInset());
        setMaxHeight(getTitleGap());
        // When AppUtils.useCalories is true, the keys are "GraphViewLabelCaloriesRate" and
        // "caloriesRateMeasure"; otherwise they are the energy burn rate and kilojoule keys.
        setTitle(AppUtils.getString(AppUtils.useCalories ? "GraphViewLabelCaloriesRate" : "GraphViewLabelEnergyBurnRate"));
        setSubtitle(AppUtils.getString(AppUtils.useCalories ? "caloriesRateMeasure" : "kilojoulesRateMeasure"));
    }
}
