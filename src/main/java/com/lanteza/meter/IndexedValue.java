/*
 * A target value that carries one integer index, fixed at construction.
 */
package com.lanteza.meter;

final class IndexedValue extends TargetValue
{
	private final int index;

	IndexedValue(final int index_1)
	{
		this.index = index_1;
	}
}
