package com.lanteza.meter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

// Accumulates values reported by the parser callbacks while a file is decoded.
final class FileParseResult implements z0.d_2, z0.b1_2, z0.q0_2, dispatch.messages.S0_2
{
	/**
	 * Every field starts null; each parser callback fills a field only while it is still null.
	 */
	FileParseResult(final JSONObject Json)
	{
		this.json = Json;

		speedSensor = null;
		primaryTrack = null;
		duration = null;
		activityType = null;
		activitySubType = null;

		blockTrack = null;
		blockDuration = null;

		tagTrack = null;
		tagSecondaryTrack = null;
		offset = null;

		itemTrack = null;
		itemHeartRate = null;

		spanTrack = null;
		lastSpanTrack = null;
	}

	/**
	 * The first block reported wins; later blocks do not replace its values.
	 */
	@Override
	public void a(final z0.c_2 Block)
	{
		if (blockTrack == null)
			blockTrack = Block.f();

		if (blockDuration == null)
			blockDuration = Block.A();
	}

	@Override
	public void c(final z0.a1_2 Tag)
	{
		if (tagTrack == null)
			tagTrack = Tag.f();

		if (tagSecondaryTrack == null)
			tagSecondaryTrack = Tag.L();

		if (offset == null)
			offset = Tag.S();

		if (activityType == null)
			activityType = Tag.K();

		if (activitySubType == null)
			activitySubType = Tag.M();
	}

	@Override
	public void d(final z0.p0_2 Item)
	{
		if (itemTrack == null)
			itemTrack = Item.f();

		if (itemHeartRate == null)
			itemHeartRate = Item.K();
	}

	@Override
	public void e(final dispatch.messages.R0_2 Span)
	{
		if (spanTrack == null)
			spanTrack = Span.f();

		// spanTrack keeps the first span, while lastSpanTrack is overwritten on each call and ends
		// as the last one.
		lastSpanTrack = Span.f();
	}

	/**
	 * Returns false and sets errorMessage when the file cannot be opened or parsing throws. In
	 * that case values already collected are kept but the derived fields are not filled in.
	 * errorMessage is never cleared, so after a failure every later call on this object also
	 * returns false.
	 */
	boolean parseFile(final File File)
	{
		FileInputStream stream;

		try
		{
			stream = new FileInputStream(File);
		}
		catch (final FileNotFoundException Error)
		{
			errorMessage = Error.getLocalizedMessage();
			stream = null;
		}

		if (stream != null)
		{
			final z0.y_2 session = new z0.y_2();

			final z0.x0_2 dispatcher = new z0.x0_2(session);
			dispatcher.c(this);
			dispatcher.g(this);
			dispatcher.e(this);
			dispatcher.f(this);

			try
			{
				session.i(stream, dispatcher);
			}
			catch (final Exception Error)
			{
				errorMessage = Error.getLocalizedMessage();
			}

			// The stream is closed whether or not parsing threw.
			try
			{
				stream.close();
			}
			catch (final IOException Error)
			{
				// Ignore any I/O error that occurs at this point.
			}
		}

		// Evaluate the fields that were parsed.
		if (errorMessage == null)
		{
			// * the primary track
			if (blockTrack != null)
				primaryTrack = blockTrack;
			else if (tagTrack != null)
				primaryTrack = tagTrack;
			else if (itemTrack != null)
				primaryTrack = itemTrack;
			else if (lastSpanTrack != null)
				primaryTrack = lastSpanTrack;

			// * the speed track
			if (tagSecondaryTrack != null)
				speedSensor = tagSecondaryTrack;
			else if ((offset != null) && (primaryTrack != null))
			{
				// Shift a copy of the primary track back by the offset.
				speedSensor = new z0.x_2(primaryTrack);
				// For example, an offset of 2.5 shifts the copy by -2.5. The primary track itself
				// is not changed.
				speedSensor.a(-offset);
			}

			// * duration
			if (blockDuration != null)
			{
				// Only a block supplies the duration; without one, getDuration returns null.
				duration = blockDuration;
			}
		}

		return (errorMessage == null);
	}

	String getErrorMessage()
	{
		return errorMessage;
	}

	z0.x_2 getPrimaryTrack()
	{
		return primaryTrack;
	}

	Long getDuration()
	{
		return duration;
	}

	z0.h1_2 getHeartRateSensor()
	{
		return activityType;
	}

	z0.l1_2 getCadenceSensor()
	{
		return activitySubType;
	}

	z0.x_2 getSpeedSensor()
	{
		return speedSensor;
	}

	private String errorMessage;
	private JSONObject json;

	private z0.x_2 primaryTrack;
	private Long duration;

	private z0.h1_2 activityType;
	private z0.l1_2 activitySubType;
	private z0.x_2 speedSensor;

	private z0.x_2 blockTrack;
	private Long blockDuration;

	private z0.x_2 tagTrack;
	private z0.x_2 tagSecondaryTrack;
	private Float offset;

	private z0.x_2 itemTrack;
	private z0.x_2 itemHeartRate;

	private z0.x_2 spanTrack;
	private z0.x_2 lastSpanTrack;
}
