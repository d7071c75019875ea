/*
 * Draws the temperature-by-distance graph. On each layout it builds header and footer decorations
 * from the current value range and the unit given to setUnits, and it clears both when there is no
 * data set. reset sets the axes and the Celsius or Fahrenheit subtitle.
 */
package com.lanteza.meter;

import android.content.Context;

final class TemperatureGraph extends MetricGraphView
{
  /**
   * Null until setUnits is called; layoutContent and reset read it when they run, so a later
   * setUnits takes effect only at the next layout or reset.
   */
  private DistanceUnit dataSource;

  TemperatureGraph(final Context context) { super(context); }

  @Override
  void layoutContent()
  {
    if (getDataSet() != null)
    {
      final var header = new UnitScaledStat(getValueRange(), 0x5, dataSource, false);
      header.setSelected(isDark());
      setHeaderDecoration(header);

      final var footer = new SpeedSplit(getValueRange(), 0x3, dataSource, false);
      footer.setSelected(isDark());
      // Footer ticks follow the data set's highlight state, and both decorations follow the dark
      // setting through setSelected.
      footer.setTicksHighlighted(getDataSet().isHighlighted());
      setFooterDecoration(footer);
    }
    else
    {
      setHeaderDecoration(null);
      setFooterDecoration(null);
    }
  }

  void setUnits(final DistanceUnit dataSource)
  {
    this.dataSource = dataSource;
  }

  @Override
  GraphType getType() { return GraphType.TemperatureByDistance; }

  @Override
  MetricType getSeriesType() { return MetricType.Temperature; }

  @Override
  void reset()
  {
    super.reset();
    setMinWidth(getStartValue(dataSource));
    setLeftBound(getStartValue(dataSource));
    setRightBound(getPaceScale(dataSource));
    setTopPad(getMinStep());
    setBottomPad(getGridStep());
    setMaxHeight(getScaledRange());
    setTitle(AppUtils.getString("GraphViewLabelTemperature"));
    // The subtitle is the Celsius or Fahrenheit sign, chosen from AppUtils.useCelsius each time
    // reset runs.
    setSubtitle(AppUtils.useCelsius ? "\u2103" : "\u2109");
  }
}
