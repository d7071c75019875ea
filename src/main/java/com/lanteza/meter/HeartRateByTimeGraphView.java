/*
 * Sets up a metric graph of heart rate over time. reset applies sizes, bounds, padding and
 * localized labels. layoutContent attaches a header and footer decoration over the value range
 * while a data set exists.
 */
package com.lanteza.meter;

import android.content.Context;

final class HeartRateByTimeGraphView extends MetricGraphView {
  HeartRateByTimeGraphView(final Context context) {
    super(context);
  }

  @Override GraphType getType() { return GraphType.HeartRateByTime; }

  @Override MetricType getSeriesType() { return MetricType.HeartRate; }

  @Override void reset() {
    // The base reset runs first, so the values set below are applied after it.
    super.reset();

    setMinWidth(getMaxTime());
    setLeftBound(getOriginX());
    setRightBound(getMaxRange());
    setTopPad(getLabelHeight());
    setBottomPad(getLargeGap());
    setMaxHeight(getMaxGap());

    setTitle(AppUtils.getString("GraphViewLabelHeartRate"));
    setSubtitle(AppUtils.getString("heartRateMeasurePlu"));
  }

  @Override void layoutContent() {
    if (getDataSet() != null) {
      final var ticks = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
      ticks.setSelected(isDark());

      setHeaderDecoration(ticks);

      final var metrics = new HeartRateAxis(getValueRange(), 3, DistanceUnit.None, false);
      metrics.setSelected(isDark());
      metrics.setTicksHighlighted(getDataSet().isHighlighted());

      setFooterDecoration(metrics);
    } else {
      setHeaderDecoration(null);
      setFooterDecoration(null);
    }
  }
}
