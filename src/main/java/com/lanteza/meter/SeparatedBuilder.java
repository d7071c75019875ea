/*
 * Builds a string piece by piece. appendFormat formats with Locale.US, and a builder from create
 * has no separator, so its pieces are simply concatenated.
 */
package com.lanteza.meter;

import java.util.Locale;

// Joins appended pieces, putting the separator between them.
final class SeparatedBuilder
{
	private final StringBuilder buffer = new StringBuilder();
	private String separator;

	static SeparatedBuilder create()
	{
		return new SeparatedBuilder();
	}

	static SeparatedBuilder createWithSeparator(String s)
	{
		SeparatedBuilder separatedBuilder = create();
		separatedBuilder.separator = s;
		return separatedBuilder;
	}

	void appendFormat(String s, Object... args)
	{
		// The separator depends only on the buffer being non-empty: appending "a", "", "b" with ",
		// " yields "a, , b", while a leading empty piece adds nothing.
		if (separator != null && !separator.isEmpty() && buffer.length() > 0)
		{
			buffer.append(separator);
		}
		if (s != null && !s.isEmpty())
		{
			String formatted = String.format(Locale.US, s, args);
			buffer.append(formatted);
		}
	}

	void append(String s)
	{
		if (separator != null && !separator.isEmpty() && buffer.length() > 0)
		{
			buffer.append(separator);
		}
		if (s != null && !s.isEmpty())
		{
			buffer.append(s);
		}
	}

	String build()
	{
		return buffer.toString();
	}
}
