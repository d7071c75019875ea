/*
 * Sets up a speed-over-time graph. layoutContent builds the header and footer decorations from the
 * value range, units and theme, and reset sets the plot bounds, padding, title and subtitle. Both
 * read the units and paceMode fields, so setUnits and setPaceMode take effect only at the next
 * reset or layout.
 */
package com.lanteza.meter;

import android.content.Context;

/**
 * Time-based speed graph. paceMode switches labels and scaling to pace. Units choose the
 * subtitle.
 */
final class SpeedByTimeGraphView extends MetricGraphView
{
	private DistanceUnit units;
	// When set, the graph is labelled and scaled as pace instead of speed
	private boolean paceMode;
	
	SpeedByTimeGraphView(Context context)
	{
		super(context);
	}
	
	@Override
	void layoutContent()
	{
		// Without a data set, both decorations are cleared.
		if(getDataSet() != null)
		{
			// The header renderer is always built with pace off; only the footer scale follows
			// paceMode.
			LineChartRenderer pm = new SimplePaceMetric(getValueRange(), 3, units, false);
			pm.setSelected(isDark());
			setHeaderDecoration(pm);

			ScaledGraph sg = new ScaledGraph(getValueRange(), 3, units, paceMode);
			sg.setSelected(isDark());
			sg.setTicksHighlighted(getDataSet().isHighlighted());
			setFooterDecoration(sg);
		}
		else
		{
			setHeaderDecoration(null);
			setFooterDecoration(null);
		}
	}

	void setUnits(DistanceUnit units)
	{
		this.units = units;
	}

	void setPaceMode(boolean paceMode)
	{
		this.paceMode = paceMode;
	}

	@Override
	GraphType getType()
	{
		return GraphType.SpeedByTime;
	}

	@Override
	MetricType getSeriesType()
	{
		return MetricType.Speed;
	}

	@Override
	void reset()
	{
		super.reset();

		setMinWidth(getMaxTime());
		setLeftBound(getOriginX());
		setRightBound(getMaxRange());
		setTopPad(getSpeedScale(units));
		if(paceMode)
		{
			// In pace mode, the padding and the maximum height pass through Utils.toPace, so the
			// axis is scaled as pace rather than speed.
			setBottomPad((float) Utils.toPace(getDistanceScale(units)));
			setMaxHeight((float) Utils.toPace(getWindowSize(units)));
			setTitle(Utils.localizedString("GraphViewLabelPace"));
			// Any units other than Miles or Kilometers, null included, fall to the nautical
			// subtitle; the speed branch below does the same.
			if(units == DistanceUnit.Miles)
			{
				setSubtitle(Utils.localizedString("majorPaceMeasureMiles"));
			}
			else if(units == DistanceUnit.Kilometers)
			{
				setSubtitle(Utils.localizedString("majorPaceMeasureKilometers"));
			}
			else
			{
				setSubtitle(Utils.localizedString("majorPaceMeasureNauticalMiles"));
			}
		}
		else
		{
			setBottomPad(getTimeScale(units));
			setMaxHeight(getTickSpacing(units));
			setTitle(Utils.localizedString("GraphViewLabelSpeed"));
			if(units == DistanceUnit.Miles)
			{
				setSubtitle(Utils.localizedString("majorSpeedMeasureMiles"));
			}
			else if(units == DistanceUnit.Kilometers)
			{
				setSubtitle(Utils.localizedString("majorSpeedMeasureKilometers"));
			}
			else
			{
				setSubtitle(Utils.localizedString("majorSpeedMeasureNauticalMiles"));
			}
		}
	}
}
