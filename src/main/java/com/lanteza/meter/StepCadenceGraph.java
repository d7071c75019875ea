/*
 * Graph of step cadence by distance that draws header and footer scales from the current value
 * range, in the units given to setUnits. reset sets the fixed margins, bounds and localized
 * titles. layoutContent builds both decorations only when a data set exists and clears them
 * otherwise.
 */
package com.lanteza.meter;

import android.content.Context;

final class StepCadenceGraph extends MetricGraphView {
	private DistanceUnit statistics;

	StepCadenceGraph(Context context) {
		super(context);
	}

	@Override
	void layoutContent() {
		if (this.getDataSet() != null) {
			// The header scale is built with 5 and the footer with 3, over the same range and
			// units; both follow the dark setting, and only the footer takes the data set's
			// highlight.
			UnitScaledStat mark = new UnitScaledStat(this.getValueRange(), 5, this.statistics, false);
			mark.setSelected(this.isDark());
			this.setHeaderDecoration(mark);
			RawGraphSeries band = new RawGraphSeries(this.getValueRange(), 3, this.statistics, false);
			band.setSelected(this.isDark());
			band.setTicksHighlighted(this.getDataSet().isHighlighted());
			this.setFooterDecoration(band);
		} else {
			this.setHeaderDecoration(null);
			this.setFooterDecoration(null);
		}

	}

	void setUnits(DistanceUnit statistics) {
		this.statistics = statistics;
	}

	@Override
	GraphType getType() {
		return GraphType.StepCadenceByDistance;
	}

	@Override
	MetricType getSeriesType() {
		return MetricType.StepCadence;
	}

	@Override
	void reset() {
		super.reset();
		this.setMinWidth(getOriginX());
		this.setLeftBound(getOriginX());
		this.setRightBound(getPaceScale(statistics));
		this.setTopPad(getTopMargin());
		this.setBottomPad(getZeroValue());
		this.setMaxHeight(getMediumRange());
		this.setTitle(AppUtils.localizedString("GraphViewLabelStepCadence"));
		this.setSubtitle(AppUtils.localizedString("stepCadenceMeasurePlu"));
	}
}
