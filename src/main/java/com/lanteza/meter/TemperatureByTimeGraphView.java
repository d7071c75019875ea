/*
 * Sets up a metric graph of temperature over time. reset applies sizes, bounds, padding and a
 * title with a Celsius or Fahrenheit symbol. layoutContent adds a header and footer decoration
 * over the value range while a data set exists, and clears both otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class TemperatureByTimeGraphView extends MetricGraphView {
  TemperatureByTimeGraphView(final Context context) {
    super(context);
  }

  @Override GraphType getType() { return GraphType.TemperatureByTime; }

  @Override MetricType getSeriesType() { return MetricType.Temperature; }
  @Override void reset() {
    super.reset();

    setMinWidth(getMaxTime());
    setLeftBound(getOriginX());
    setRightBound(getMaxRange());
    setTopPad(getGridStep());
    setBottomPad(getMinStep());
    setMaxHeight(getScaledRange());

    setTitle(AppUtils.getString("GraphViewLabelTemperature"));
    // The symbol is read from AppUtils.useCelsius when reset runs, so a later change of unit shows
    // only after the next reset.
    setSubtitle(AppUtils.useCelsius ? "℃" : "℉");
  }

  @Override void layoutContent() {
    if (getDataSet() != null) {
      final var ticks = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
      ticks.setSelected(isDark());

      setHeaderDecoration(ticks);
      var metrics = new SpeedSplit(getValueRange(), 3, DistanceUnit.None, false);
      metrics.setSelected(isDark());
      metrics.setTicksHighlighted(getDataSet().isHighlighted());

      setFooterDecoration(metrics);
    } else {
      setHeaderDecoration(null);
      setFooterDecoration(null);
    }
  }
}
