/*
 * Configures a metric graph view for heart rate over run time. When a data set is present,
 * layoutContent installs a header and a footer decoration built from the current value range;
 * otherwise it clears both. reset applies the base reset first, then sets width, bounds, padding
 * and height limits and the localized title and subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class HeartRateGraphView extends MetricGraphView {

    HeartRateGraphView(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            LineChartRenderer marker = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            marker.setSelected(isDark());
            setHeaderDecoration(marker);
            HeartRateAxis series = new HeartRateAxis(getValueRange(), 3, DistanceUnit.None, false);
            series.setSelected(isDark());
            // The footer's tick highlighting follows the data set's highlighted state.
            series.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(series);
            return;
        }

        setHeaderDecoration(null);
        setFooterDecoration(null);
    }

    @Override
    GraphType getType() {
        return GraphType.HeartRateByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.HeartRate;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getLabelHeight());
        setBottomPad(getLargeGap());
        setMaxHeight(getMaxGap());
        setTitle(AppUtils.localizedString("GraphViewLabelHeartRate"));
        setSubtitle(AppUtils.localizedString("heartRateMeasurePlu"));
    }
}
