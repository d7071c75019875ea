/*
 * Configures a metric graph of speed against distance that can show either speed or pace. setUnits
 * and setPaceMode store the settings that reset uses to pick unit-specific bounds, padding and
 * localized labels, and that layoutContent passes to its header and footer layers. A change
 * therefore takes effect only at the next reset or layout.
 */
package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphSeries extends MetricGraphView {
    private boolean showPace;
    /**
     * Stays null until setUnits is called; null or any unit other than Miles and Kilometers falls
     * through to the nautical-mile subtitles.
     */
    private DistanceUnit units;

    SpeedGraphSeries(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (getDataSet() != null) {
            LineChartRenderer stats = new UnitScaledStat(getValueRange(), 5, units, false);
            stats.setSelected(isDark());
            setHeaderDecoration(stats);

            // The footer layer gets showPace, so its ticks follow the same mode as the axis; the
            // header layer is built without it.
            ScaledGraph layer = new ScaledGraph(getValueRange(), 3, units, showPace);
            layer.setSelected(isDark());
            layer.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(layer);
        } else {
            setHeaderDecoration(null);
            setFooterDecoration(null);
        }
    }
    void setUnits(DistanceUnit units) {
        this.units = units;
    }
    void setPaceMode(boolean showPace) {
        this.showPace = showPace;
    }

    @Override
    GraphType getType() {
        return GraphType.SpeedByDistance;
    }
    @Override
    MetricType getSeriesType() {
        return MetricType.Speed;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getOriginX());
        setLeftBound(getOriginX());
        setRightBound(getPaceScale(units));
        setTopPad(getSpeedScale(units));
        // In pace mode the bottom padding and maximum height come from speed scales converted with
        // speedToPace, while the bounds and top padding stay in speed units.
        if (showPace) {
            setBottomPad((float) AppUtils.speedToPace(getDistanceScale(units)));
            setMaxHeight((float) AppUtils.speedToPace(getWindowSize(units)));
            setTitle(AppUtils.localize("GraphViewLabelPace"));
            if (units == DistanceUnit.Miles) {
                setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (units == DistanceUnit.Kilometers) {
                setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }
        } else {
            setBottomPad(getTimeScale(units));
            setMaxHeight(getTickSpacing(units));
            setTitle(AppUtils.localize("GraphViewLabelSpeed"));
            if (units == DistanceUnit.Miles) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (units == DistanceUnit.Kilometers) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
