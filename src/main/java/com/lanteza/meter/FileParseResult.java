/*
 * Collects timing and sport details from a FIT file while the decoder reports activity, session,
 * lap and record messages to this object. Each callback keeps only the first non-null value it
 * sees for its fields, except that records also track the latest timestamp. parseFile drives the
 * decode and then picks the results from those fields in a fixed fallback order. Call parseFile
 * before the getters, which return null for anything the file lacked.
 */
package com.lanteza.meter;

import android.content.Context;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.ActivityMesgListener;
import com.garmin.fit.DateTime;
import com.garmin.fit.Decode;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapMesgListener;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.RecordMesgListener;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.SessionMesgListener;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Accumulates values reported by the parser callbacks while a file is decoded.
final class FileParseResult implements ActivityMesgListener, SessionMesgListener, LapMesgListener, RecordMesgListener
{
	/**
	 * Starts every parsed field at null so the first-value checks in the callbacks begin empty.
	 */
	FileParseResult(final Context Json)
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

	@Override
	public void onMesg(final ActivityMesg Block)
	{
		// Only the first activity message's timestamps are kept; later activity messages leave
		// them unchanged.
		if (blockTrack == null)
			blockTrack = Block.getTimestamp();

		if (blockDuration == null)
			blockDuration = Block.getLocalTimestamp();
	}

	@Override
	public void onMesg(final SessionMesg Tag)
	{
		if (tagTrack == null)
			tagTrack = Tag.getTimestamp();

		if (tagSecondaryTrack == null)
			tagSecondaryTrack = Tag.getStartTime();

		// Total elapsed time is kept so a start time can be derived when the session has no start
		// time.
		if (offset == null)
			offset = Tag.getTotalElapsedTime();

		if (activityType == null)
			activityType = Tag.getSport();

		if (activitySubType == null)
			activitySubType = Tag.getSubSport();
	}

	@Override
	public void onMesg(final LapMesg Item)
	{
		if (itemTrack == null)
			itemTrack = Item.getTimestamp();

		if (itemHeartRate == null)
			itemHeartRate = Item.getStartTime();
	}

	@Override
	public void onMesg(final RecordMesg Span)
	{
		if (spanTrack == null)
			spanTrack = Span.getTimestamp();

		// lastSpanTrack is overwritten on every record, so after decoding it holds the final
		// record's timestamp, while spanTrack keeps the first.
		lastSpanTrack = Span.getTimestamp();
	}

	/**
	 * Returns true only when no error message was recorded. A missing file sets the error and
	 * skips decoding and derivation. errorMessage is never cleared here, so a later call on the
	 * same object also returns false.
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
			final Decode session = new Decode();

			final MesgBroadcaster dispatcher = new MesgBroadcaster(session);
			dispatcher.addListener((ActivityMesgListener) this);
			dispatcher.addListener((SessionMesgListener) this);
			dispatcher.addListener((LapMesgListener) this);
			dispatcher.addListener((RecordMesgListener) this);

			try
			{
				// Any decode exception becomes the error message, and the stream is still closed
				// below.
				session.read(stream, dispatcher, dispatcher);
			}
			catch (final Exception Error)
			{
				errorMessage = Error.getLocalizedMessage();
			}

			try
			{
				// A failure to close does not change the result.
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
				speedSensor = new DateTime(primaryTrack);
				// For example, a primary time of 10:30:00 with an elapsed time of 1800 seconds
				// gives a file time of 10:00:00.
				speedSensor.add(-offset);
			}

			// * duration
			if (blockDuration != null)
			{
				// Duration has no fallback, so it stays null when the file had no activity
				// message.
				duration = blockDuration;
			}
		}

		return (errorMessage == null);
	}

	String getErrorMessage()
	{
		return errorMessage;
	}

	DateTime getFirstTime()
	{
		return primaryTrack;
	}

	Long getLastTime()
	{
		return duration;
	}

	Sport getActivityType()
	{
		return activityType;
	}

	SubSport getSubType()
	{
		return activitySubType;
	}

	DateTime getFileTime()
	{
		return speedSensor;
	}

	private String errorMessage;
	private Context json;

	/**
	 * Chosen from the first activity, session or lap timestamp in that order, else the last
	 * record's timestamp.
	 */
	private DateTime primaryTrack;
	private Long duration;

	private Sport activityType;
	private SubSport activitySubType;
	private DateTime speedSensor;

	private DateTime blockTrack;
	private Long blockDuration;

	private DateTime tagTrack;
	private DateTime tagSecondaryTrack;
	private Float offset;

	private DateTime itemTrack;
	private DateTime itemHeartRate;

	private DateTime spanTrack;
	private DateTime lastSpanTrack;
}
