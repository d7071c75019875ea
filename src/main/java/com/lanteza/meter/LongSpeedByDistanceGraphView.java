package com.lanteza.meter;

import android.content.Context;

final class LongSpeedByDistanceGraphView extends MetricGraphView {
  private DistanceUnit unit;
  private boolean paceMode;

  LongSpeedByDistanceGraphView(final Context context) {
    super(context);
  }

  /**
   * Takes effect only on the next reset() and layoutContent(). Until it is set, unit is null.
   */
  void setUnits(final DistanceUnit initUnit) {
    unit = initUnit;
  }

  /**
   * Switches between pace and speed. It is read by reset() and layoutContent(), so it
   * must be set before them.
   */
  void setPaceMode(final boolean isPaceMode) {
    paceMode = isPaceMode;
  }

  @Override GraphType getType() { return GraphType.LongSpeedByDistance; }

  @Override MetricType getSeriesType() { return MetricType.LongSpeed; }

  @Override void reset() {
    super.reset();

    setMinWidth(getOriginX());
    setLeftBound(getOriginX());
    setRightBound(getPaceScale(unit));
    setTopPad(getSpeedScale(unit));

    // Pace mode takes its bottom pad and maximum height from converted distance and window
    // scales. Otherwise it uses time scale and tick spacing.
    if (paceMode) {
      setBottomPad((float) AppUtils.convert(getDistanceScale(unit)));
      setMaxHeight((float) AppUtils.convert(getWindowSize(unit)));
    } else {
      setBottomPad(getTimeScale(unit));
      setMaxHeight(getTickSpacing(unit));
    }

    // Any unit other than miles or kilometres, including None or null, gets the nautical-mile
    // subtitle.
    if (paceMode) {
      setTitle(AppUtils.getString("GraphViewLabelPace"));

      if (unit == DistanceUnit.Miles) {
        setSubtitle(AppUtils.getString("majorPaceMeasureMiles"));
      } else if (unit == DistanceUnit.Kilometers) {
        setSubtitle(AppUtils.getString("majorPaceMeasureKilometers"));
      } else {
        setSubtitle(AppUtils.getString("majorPaceMeasureNauticalMiles"));
      }
    } else {
      setTitle(AppUtils.getString("GraphViewLabelLongSpeed"));

      if (unit == DistanceUnit.Miles) {
        setSubtitle(AppUtils.getString("majorSpeedMeasureMiles"));
      } else if (unit == DistanceUnit.Kilometers) {
        setSubtitle(AppUtils.getString("majorSpeedMeasureKilometers"));
      } else {
        setSubtitle(AppUtils.getString("majorSpeedMeasureNauticalMiles"));
      }
    }
  }

  @Override void layoutContent() {
    if (getDataSet() != null) {
      final var ticks = new UnitScaledStat(getValueRange(), 5, unit, false);
      ticks.setSelected(isDark());

      setHeaderDecoration(ticks);

      // paceMode is passed to the series so the drawn curve matches the pace or speed title set in
      // reset(). The tick renderer uses 5 steps, the series 3.
      final var metrics = new ScaledGraph(getValueRange(), 3, unit, paceMode);
      metrics.setSelected(isDark());
      metrics.setTicksHighlighted(getDataSet().isHighlighted());

      setFooterDecoration(metrics);
    } else {
      setHeaderDecoration(null);
      setFooterDecoration(null);
    }
  }
}
