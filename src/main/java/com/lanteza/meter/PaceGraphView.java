/*
 * Configures a metric graph for average speed plotted against distance, shown either as speed or
 * as pace. reset reads unit and showPace to choose bounds, title and a unit-specific subtitle, and
 * layoutContent passes showPace to the footer scale. setUnits and setPaceMode should therefore be
 * called before either runs.
 */
package com.lanteza.meter;

import android.content.Context;

final class PaceGraphView extends MetricGraphView {
    private DistanceUnit unit;
    private boolean showPace;

    PaceGraphView(Context context) {
        super(context);
    }

    @Override
    void layoutContent() {
        if (this.getDataSet() != null) {
            LineChartRenderer header = new UnitScaledStat(this.getValueRange(), 5, unit, false);
            header.setSelected(isDark());
            this.setHeaderDecoration(header);
            // The footer scale gets showPace so that its ticks follow the same mode that reset
            // chose.
            ScaledGraph footer = new ScaledGraph(this.getValueRange(), 3, unit, showPace);
            footer.setSelected(isDark());
            footer.setTicksHighlighted(this.getDataSet().isHighlighted());
            this.setFooterDecoration(footer);

        } else {
            this.setHeaderDecoration(null);
            this.setFooterDecoration(null);
        }
    }

    void setUnits(DistanceUnit v) {
        unit = v;
    }

    void setPaceMode(boolean v) {
        showPace = v;
    }

    @Override
    GraphType getType() {
        return GraphType.AverageSpeedByDistance;
    }

    @Override
    MetricType getSeriesType() {
        return MetricType.AverageSpeed;
    }

    @Override
    void reset() {
        super.reset();
        this.setMinWidth(this.getOriginX());
        this.setLeftBound(this.getOriginX());
        this.setRightBound(this.getPaceScale(unit));
        this.setTopPad(this.getSpeedScale(unit));
        if (showPace) {
            // In pace mode the bottom pad and maximum height go through AppUtils.convertUnits,
            // while speed mode uses the getter values directly.
            this.setBottomPad((float) AppUtils.convertUnits(this.getDistanceScale(unit)));
            this.setMaxHeight((float) AppUtils.convertUnits(this.getWindowSize(unit)));
            this.setTitle(AppUtils.localize("GraphViewLabelPace"));
            if (unit == DistanceUnit.Miles) {
                this.setSubtitle(AppUtils.localize("majorPaceMeasureMiles"));
            } else if (unit == DistanceUnit.Kilometers) {
                this.setSubtitle(AppUtils.localize("majorPaceMeasureKilometers"));
            } else {
                this.setSubtitle(AppUtils.localize("majorPaceMeasureNauticalMiles"));
            }

        } else {
            this.setBottomPad(this.getTimeScale(unit));
            this.setMaxHeight(this.getTickSpacing(unit));
            this.setTitle(AppUtils.localize("GraphViewLabelAverageSpeed"));
            if (unit == DistanceUnit.Miles) {
                this.setSubtitle(AppUtils.localize("majorSpeedMeasureMiles"));
            } else if (unit == DistanceUnit.Kilometers) {
                this.setSubtitle(AppUtils.localize("majorSpeedMeasureKilometers"));
            } else {
                this.setSubtitle(AppUtils.localize("majorSpeedMeasureNauticalMiles"));
            }
        }
    }
}
