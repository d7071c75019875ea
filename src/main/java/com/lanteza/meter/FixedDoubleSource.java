/*
 * Returns the same value, fixed at construction, from every measure call.
 */
package com.lanteza.meter;

/**
 * 固定数量的数值
 */
final class FixedDoubleSource extends StyledLabel
{
	FixedDoubleSource(double value)
	{
		this.value = value;
	}

	@Override
	double measure()
	{
		return this.value;
	}

	private final double value;
}
