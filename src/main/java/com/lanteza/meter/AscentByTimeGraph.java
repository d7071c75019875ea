/*
 * A metric graph view for the Ascent series plotted against time. reset sizes the plot from the
 * distance unit and sets a localized title and subtitle, and layoutContent attaches header and
 * footer decorations built from the current value range. Both read the unit given to setUnits.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * 爬升图形相关
 */
final class AscentByTimeGraph extends MetricGraphView
{
	AscentByTimeGraph(Context context)
	{
		super(context);
	}

	@Override
	void layoutContent()
	{
		// Decorations are rebuilt on each layout and removed when there is no data set, so none
		// from a previous set stays on the graph.
		if (getDataSet() != null)
		{
			LineChartRenderer upperDecoration = new SimplePaceMetric(getValueRange(),
					3, this.unit, false);

			upperDecoration.setSelected(isDark());
			setHeaderDecoration(upperDecoration);

			DescentSeries lowerDecoration = new DescentSeries(getValueRange(),
					3, this.unit, false);

			lowerDecoration.setSelected(isDark());
			lowerDecoration.setTicksHighlighted(getDataSet().isHighlighted());
			setFooterDecoration(lowerDecoration);
		}
		else
		{
			setHeaderDecoration(null);
			setFooterDecoration(null);
		}
	}

	void setUnits(DistanceUnit unit)

	{
		this.unit = unit;
	}

	@Override
	GraphType getType()
	{
		return GraphType.AscentByTime;
	}

	@Override
	MetricType getSeriesType()
	{
		return MetricType.Ascent;
	}

	@Override
	void reset()
	{
		super.reset();

		setMinWidth(getMaxTime());
		setLeftBound(getOriginX());
		setRightBound(getMaxRange());
		setTopPad(getInset(this.unit));
		setBottomPad(getOffset(this.unit));
		setMaxHeight(getPaceFactor(this.unit));
		setTitle(AppUtils.getLocalizedString("GraphViewLabelAscent"));

		// Any other unit, null included, gets the nautical-miles subtitle.
		if (this.unit == DistanceUnit.Miles)
			setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureMiles"));
		else if (this.unit == DistanceUnit.Kilometers)
			setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureKilometers"));
		else
			setSubtitle(AppUtils.getLocalizedString("minorDistanceMeasureNauticalMiles"));
	}

	private DistanceUnit unit;
}
