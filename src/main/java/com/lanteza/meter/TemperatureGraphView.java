/*
 * Configures a metric graph view for temperature over run time. When a data set exists,
 * layoutContent installs a header and a footer decoration built from the value range; otherwise it
 * clears both. reset applies the base reset, then the view's size, bound and padding settings and
 * a localized title.
 */
package com.lanteza.meter;

import android.content.Context;

final class TemperatureGraphView extends MetricGraphView {

    TemperatureGraphView(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            LineChartRenderer marker = new SimplePaceMetric(getValueRange(), 3, DistanceUnit.None, false);
            marker.setSelected(isDark());
            setHeaderDecoration(marker);
            SpeedSplit series = new SpeedSplit(getValueRange(), 3, DistanceUnit.None, false);
            series.setSelected(isDark());
            series.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(series);
            return;
        }

        setHeaderDecoration(null);
        setFooterDecoration(null);
    }

    @Override
    GraphType getType() {
        return GraphType.TemperatureByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Temperature;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getMinStep());
        setBottomPad(getGridStep());
        setMaxHeight(getScaledRange());
        setTitle(AppUtils.localizedString("GraphViewLabelTemperature"));
        // The subtitle is the Celsius or Fahrenheit degree sign, chosen by the global
        // AppUtils.useCelsius flag when reset runs.
        setSubtitle(AppUtils.useCelsius ? "\u2103" : "\u2109");
    }
}
