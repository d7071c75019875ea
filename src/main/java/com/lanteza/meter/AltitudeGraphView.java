/*
 * Altitude-by-distance graph whose bounds, padding, height and subtitle all derive from the
 * distance unit given to setUnits. layoutContent builds an ascent header series and a descent
 * footer series from the current value range when a data set exists, and clears both otherwise.
 * reset reapplies the unit-based bounds, so a new unit takes effect only on the next reset.
 */
package com.lanteza.meter;

import android.content.Context;

final class AltitudeGraphView extends MetricGraphView {
  /**
   * Stays null until setUnits is called; it is passed unchecked to the scale helpers in reset.
   */
  private DistanceUnit unit;

  AltitudeGraphView(Context context) {
    super(context);
  }

  @Override
  void layoutContent() {
    if (getDataSet() != null) {
      LineChartRenderer ascentSeries = new UnitScaledStat(getValueRange(), 5, unit, false);
      ascentSeries.setSelected(isDark());
      setHeaderDecoration(ascentSeries);

      DescentSeries descentSeries = new DescentSeries(getValueRange(), 3, unit, false);
      descentSeries.setSelected(isDark());
      descentSeries.setTicksHighlighted(getDataSet().isHighlighted());
      setFooterDecoration(descentSeries);
    } else {
      setHeaderDecoration(null);
      setFooterDecoration(null);
    }
  }

  void setUnits(DistanceUnit unit) {
    this.unit = unit;
  }

  @Override
  GraphType getType() {
    return GraphType.AltitudeByDistance;
  }

  @Override
  MetricType getSeriesType() {
    return MetricType.Altitude;
  }

  @Override
  void reset() {
    super.reset();
    setMinWidth(getOriginX());
    setLeftBound(getOriginX());
    setRightBound(getPaceScale(unit));
    setTopPad(getStartValue(unit));
    setBottomPad(getScale(unit));
    setMaxHeight(getPaceFactor(unit));
    setTitle(AppUtils.getLocalizedString("GraphViewLabelAltitude"));
    // Any unit other than Miles or Kilometers, including a null one, gets the nautical-miles
    // subtitle.
    if (unit == DistanceUnit.Miles) {
      setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureMiles"));
    } else if (unit == DistanceUnit.Kilometers) {
      setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureKilometers"));
    } else {
      setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureNauticalMiles"));
    }
  }
}
