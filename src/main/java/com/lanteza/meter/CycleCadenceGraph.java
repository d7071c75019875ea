/*
 * Draws cycle cadence plotted against distance in the unit given by setUnits. layoutContent builds
 * a header scale and a footer track from the current value range when a data set is present, and
 * clears both when it is not. reset sets the plot bounds, padding and localized title and
 * subtitle. The right bound comes from that unit, so setUnits is expected before reset.
 */
package com.lanteza.meter;

import android.content.Context;

final class CycleCadenceGraph extends MetricGraphView {
    /**
     * The distance unit passed to both decorations and to getPaceScale. It stays null until
     * setUnits is called.
     */
    private DistanceUnit dataSource;

    CycleCadenceGraph(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            // The header stat and the footer track share the value range and unit but take
            // different counts, 5 and 3. Both follow the dark-mode selection state.
            UnitScaledStat characteristic = new UnitScaledStat(getValueRange(), 5, dataSource, false);
            characteristic.setSelected(isDark());
            setHeaderDecoration(characteristic);
            LinearTrack points = new LinearTrack(getValueRange(), 3, dataSource, false);
            points.setSelected(isDark());
            // The footer ticks are highlighted only when the data set itself is highlighted.
            points.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(points);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }

    }

    /**
     * Stores the unit only. Decorations and bounds pick it up on the next layoutContent or reset.
     */
    void setUnits(DistanceUnit dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    GraphType getType() {
        return GraphType.CycleCadenceByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.CycleCadence;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        // The right bound depends on the unit, so changing units needs a reset to move it.
        setRightBound(getPaceScale(dataSource));
        setTopPad(getTickLength());
        setBottomPad(getMargin());
        setMaxHeight(getSubtitleGap());
        setMaxHeight(getSubtitleGap());
        setTitle(AppUtils.localize("GraphViewLabelCycleCadence"));
        setSubtitle(AppUtils.localize("cycleCadenceMeasurePlu"));
    }
}
