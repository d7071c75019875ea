/*
 * Holds a string either as an index into the subclass's predefined strings or, when the index
 * equals getDefaultIndex, as a custom string kept in the field. The field is non-null only while
 * the index is the default, and every setter keeps that rule.
 */
package com.lanteza.meter;

abstract class IndexedStringValue
{
	private int index;
	private String string;

	IndexedStringValue()
	{
		this.index = getDefaultIndex();
	}

	String getString()
	{
		// With the default index the custom string is returned; otherwise stringAt supplies it, so
		// index 3 gives stringAt(3).
		return (this.index == getDefaultIndex()) ? this.string : stringAt(this.index);
	}

	int getIndex()
	{
		return this.index;
	}

	int getLength()
	{
		final String string_1 = getString();
		return (string_1 != null) ? string_1.length() : 0;
	}

	String getCachedString()
	{
		return this.string;
	}

	void setIndexAndString(final int index, final String string)
	{
		this.index = index;
		this.string = (index != getDefaultIndex()) ? null : string;
	}

	void setIndex(int index)
	{
		this.index = index;
		this.string = null;
	}

	// Uses a predefined index when the string matches one, otherwise stores the string itself
	void setString(String string)
	{
		final int def = this.getDefaultIndex();
		int match = def;
		// An empty string is never matched and is kept as custom; a null string throws here. The
		// search runs from min to max inclusive, and the first match wins.
		if(string.isEmpty() == false)
		{
			final int start = this.getMinIndex();
			final int end = this.getMaxIndex();
			for(int i = start; i <= end; i++)
			{
				if(string.equals(stringAt(i)) == true)
				{
					match = i;
					break;
				}
			}
		}
		if(match == def)
		{
			this.string = string;
			this.index = def;
		}
		else
		{
			this.string = null;
			this.index = match;
		}
	}

	abstract int getDefaultIndex();

	abstract int getMinIndex();

	abstract int getMaxIndex();

	abstract String stringAt(int index);
}
