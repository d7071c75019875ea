/*
 * An interval chart whose ticks are laid out at construction. Every value conversion here depends
 * on the global Utils.useCelsius flag and converts only while that flag is false.
 */
package com.lanteza.meter;

final class SpeedSplit extends IntervalChartBase
{
	SpeedSplit(FloatRect bounds, int type, DistanceUnit units, boolean selected)
	{
		super(bounds, type, units, selected);
		layoutTicks();
	}

	@Override
	double toPixel(double value)
	{
		return (!Utils.useCelsius ? Utils.fahrenheitToCelsius(value) : value);
	}

	@Override
	double getMaxValue()
	{
		// The maximum is read from the bottom edge of the bounds and the minimum from the top
		// edge.
		double value = getBounds().getBottom();
		return (!Utils.useCelsius ? Utils.toDisplaySpeed(value) : value);
	}

	@Override
	double getMinValue()
	{
		double value = getBounds().getTop();
		return (!Utils.useCelsius ? Utils.toDisplaySpeed(value) : value);
	}

}
