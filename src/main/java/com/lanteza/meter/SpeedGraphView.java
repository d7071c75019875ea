/*
 * Graphs speed against run time, or pace when pace mode is on. reset sets the graph's width,
 * bounds and padding from the data and units, converting with toPace in pace mode, and picks the
 * localized title and unit subtitle. layoutContent adds a header scale and a footer scale when a
 * data set exists, and removes them otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class SpeedGraphView extends MetricGraphView {

    /**
     * Units and pace mode take effect on the next reset or layout. Units stay null until setUnits
     * is called.
     */
    private DistanceUnit units;
    private boolean paceMode;

    SpeedGraphView(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        // Both decorations get 3 ticks over the value range. Only the footer follows pace mode and
        // the data set's highlighting.
        if (getDataSet() != null) {
            SimplePaceMetric topChart = new SimplePaceMetric(getValueRange(), 3, this.units, false);
            topChart.setSelected(isDark());
            setHeaderDecoration(topChart);
            ScaledGraph bottomChart = new ScaledGraph(getValueRange(), 3, this.units, this.paceMode);
            bottomChart.setSelected(isDark());
            bottomChart.setTicksHighlighted(getDataSet().isHighlighted());
            setFooterDecoration(bottomChart);
            return;
        }
        setHeaderDecoration(null);
        setFooterDecoration(null);
    }

    void setUnits(DistanceUnit units) {
        this.units = units;
    }

    void setPaceMode(boolean paceMode) {
        this.paceMode = paceMode;
    }

    @Override
    GraphType getType() {
        return GraphType.SpeedByRunTime;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.Speed;
    }

    @Override
    void reset() {
        super.reset();
        setMinWidth(getMaxTime());
        setLeftBound(getOriginX());
        setRightBound(getMaxRange());
        setTopPad(getSpeedScale(this.units));
        if (this.paceMode) {
            setBottomPad((float) AppUtils.toPace(getDistanceScale(this.units)));
            setMaxHeight((float) AppUtils.toPace(getWindowSize(this.units)));
            setTitle(AppUtils.localize("GraphViewLabelPace"));
            // Miles and kilometers have their own labels. Any other unit, including none, gets the
            // nautical-mile label.
            if (this.units == DistanceUnit.Miles) {
                setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (this.units == DistanceUnit.Kilometers) {
                setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }
        } else {
            setBottomPad(getTimeScale(this.units));
            setMaxHeight(getTickSpacing(this.units));
            setTitle(AppUtils.localize("GraphViewLabelSpeed"));
            if (this.units == DistanceUnit.Miles) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (this.units == DistanceUnit.Kilometers) {
                setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
