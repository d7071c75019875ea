/*
 * Graph view that plots cycle cadence against time. It supplies its graph and series types to
 * MetricGraphView and builds header and footer decorations only while a data set is present.
 */
package com.lanteza.meter;

import android.content.Context;

final class CycleCadenceView extends MetricGraphView
{
	CycleCadenceView(final Context context)
	{
		super(context);
	}

	@Override
	GraphType getType()
	{
		return GraphType.CycleCadenceByTime;
	}

	@Override
	MetricType getSeriesType()
	{
		return MetricType.CycleCadence;
	}

	@Override
	void layoutContent()
	{
		// Without a data set both decorations are cleared to null, so the view keeps no
		// decorations for data it no longer has.
		if (getDataSet() != null)
		{
			// Header decoration.
			final LineChartRenderer header = new SimplePaceMetric(
				getValueRange(), 3, DistanceUnit.None, false);
			header.setSelected(isDark());
			setHeaderDecoration(header);

			// Footer decoration.
			final LinearTrack footer = new LinearTrack(getValueRange(), 3, DistanceUnit.None, false);
			footer.setSelected(isDark());
			// Footer ticks follow the data set's highlighted flag, and both decorations follow the
			// view's dark setting.
			footer.setTicksHighlighted(getDataSet().isHighlighted());
			setFooterDecoration(footer);
		}
		else
		{
			setHeaderDecoration(null);
			setFooterDecoration(null);
		}
	}

	@Override
	void reset()
	{
		// The base reset runs before the cadence-specific bounds, pads and labels below are
		// applied.
		super.reset();

		// Reset to defaults.
		setMinWidth(getMaxTime());
		setLeftBound(getOriginX());
		setRightBound(getMaxRange());
		setTopPad(getTickLength());
		setBottomPad(getMargin());
		setMaxHeight(getSubtitleGap());

		setTitle(AppUtils.localizedString("GraphViewLabelCycleCadence"));
		setSubtitle(AppUtils.localizedString("cycleCadenceMeasurePlu"));
	}
}
