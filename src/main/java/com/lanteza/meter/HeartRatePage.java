/*
 * Graph page for heart rate plotted against distance. reset sets minimum width, bounds, padding
 * and maximum height from the chosen distance unit and sets the title strings. layoutContent
 * builds the header and footer axis decorations from the current value range, or clears both when
 * there is no data set.
 */
package com.lanteza.meter;

import android.content.Context;

final class HeartRatePage extends MetricGraphView {
    /**
     * sensorMode is null until setUnits is called; set it before reset or layout, since both
     * pass it on.
     */
    private DistanceUnit sensorMode;

    HeartRatePage(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (this.getDataSet() != null) {
            // The header uses 5 divisions and the footer 3; both receive the dark flag as their
            // selected state and the same unit.
            LineChartRenderer percentMetric = new UnitScaledStat(this.getValueRange(), 5, this.sensorMode, false);
            percentMetric.setSelected(this.isDark());
            this.setHeaderDecoration(percentMetric);
            HeartRateAxis heartRateSeries = new HeartRateAxis(this.getValueRange(), 3, this.sensorMode, false);
            heartRateSeries.setSelected(this.isDark());
            // Footer ticks follow the data set's highlight state.
            heartRateSeries.setTicksHighlighted(this.getDataSet().isHighlighted());
            this.setFooterDecoration(heartRateSeries);
        } else {
            this.setHeaderDecoration(null);
            this.setFooterDecoration(null);
        }

    }

    void setUnits(DistanceUnit value) {
        this.sensorMode = value;
    }

    @Override
    GraphType getType() {
        return GraphType.HeartRateByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.HeartRate;
    }

    @Override
    void reset() {
        super.reset();
        // Minimum width and left bound both come from the unit's offset and the right bound from
        // its pace scale; setUnits doesn't call reset, so a unit change takes effect only at the
        // next reset.
        this.setMinWidth(this.getOffset(this.sensorMode));
        this.setLeftBound(this.getOffset(this.sensorMode));
        this.setRightBound(this.getPaceScale(this.sensorMode));
        this.setTopPad(this.getLabelHeight());
        this.setBottomPad(this.getLargeGap());
        this.setMaxHeight(this.getMaxGap());
        this.setTitle(AppUtils.getString("GraphViewLabelHeartRate"));
        this.setSubtitle(AppUtils.getString("heartRateMeasurePlu"));
    }
}
