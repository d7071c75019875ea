/*
 * Configures a wheel speed by distance graph whose axis renderers and range lookups all depend on
 * the unit set through setUnits. reset fills the bounds, padding, title and subtitle from base
 * class lookups using that unit, and layoutContent builds the header and footer renderers only
 * while a data set exists.
 */
package com.lanteza.meter;

import android.content.Context;

final class WheelSpeedStatsItem extends MetricGraphView {
    /**
     * Unit handed to both renderers and all range lookups; null until setUnits is called.
     */
    private DistanceUnit wheelSource;

    WheelSpeedStatsItem(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (this.getDataSet() != null) {
            // The header is built with 5 and the footer with 3, both with the same range and unit.
            // With no data, both decorations are cleared.
            LineChartRenderer renderer = new UnitScaledStat(this.getValueRange(), 5, this.wheelSource, false);
            renderer.setSelected(this.isDark());
            this.setHeaderDecoration(renderer);
            PassThroughMetric footer = new PassThroughMetric(this.getValueRange(), 3, this.wheelSource, false);
            footer.setSelected(this.isDark());
            footer.setTicksHighlighted(this.getDataSet().isHighlighted());
            this.setFooterDecoration(footer);
        } else {
            this.setHeaderDecoration(null);
            this.setFooterDecoration(null);
        }
    }

    void setUnits(DistanceUnit value) {
        this.wheelSource = value;
    }

    @Override
    GraphType getType() {
        return GraphType.WheelSpeedByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.WheelSpeed;
    }

    @Override
    void reset() {
        super.reset();
        // Call setUnits before reset, because these offset and pace scale lookups receive
        // wheelSource directly.
        this.setMinWidth(this.getOffset(this.wheelSource));
        this.setLeftBound(this.getOffset(this.wheelSource));
        this.setRightBound(this.getPaceScale(this.wheelSource));
        this.setTopPad(this.getMaxValue());
        this.setBottomPad(this.getOriginY());
        this.setMaxHeight(this.getMinRange());
        this.setTitle(AppUtils.localizedString("GraphViewLabelWheelSpeed"));
        this.setSubtitle(AppUtils.localizedString("wheelRPMMeasurePlu"));
    }
}
