/*
 * Detects automatic stops and restarts during a recorded run from incoming locations. onStart
 * resets the state, continues the run's event sequence and records a Start event. Each onLocation
 * adds the point to a window of recent points and measures the box they span; once the window
 * covers the activity's time window, it compares the box's size with the distance threshold to
 * choose between stopped and moving. Each change is written to the stopDetection table, and time
 * spent stopped builds up in stoppedTime. onStart must come before onLocation, since it sets the
 * list and the activity; the constructor's subscription reloads the activity when the selection
 * changes.
 */
package com.lanteza.meter;

import java.util.ArrayList;

final class StopDetector extends LocationProcessor
{
	private boolean stopped;
	private double stoppedTime;
	/**
	 * Time of the last transition (start, auto-stop or auto-start); stopped time is measured from
	 * it.
	 */
	private Timestamp stopLocation;
	/**
	 * Recent accepted points, newest at index 0.
	 */
	private ArrayList points;
	private UserActivity activity;
	private double minX;
	private double maxX;
	private double minY;
	private double maxY;
	/**
	 * Distance per coordinate unit along each axis; stays 0 until the box first has a non-zero
	 * span on that axis.
	 */
	private double scaleX;
	private double scaleY;
	private boolean needsScaleX;
	private boolean needsScaleY;
	/**
	 * When the scales were last flagged for recomputation.
	 */
	private Timestamp lastCheck;
	private CoordinateConverter lastPoint;
	private int eventCount;
	private final NotificationListener activityListener;

	StopDetector()
	{
		this.stopped = false;
		this.stoppedTime = 0;
		this.stopLocation = null;
		this.points = null;
		this.activity = null;
		this.minX = 0;
		this.maxX = 0;
		this.minY = 0;
		this.maxY = 0;
		this.scaleX = 0;
		this.scaleY = 0;
		this.needsScaleX = true;
		this.needsScaleY = true;
		this.lastCheck = RunModel.getCurrentTime();
		this.lastPoint = null;
		this.eventCount = 0;
		this.activityListener = new NotificationListener()
		{

			@Override
			public void onNotification(final String id, final Object object)
			{
				if(id.equals("ActivitySetSelectedActivityNotification"))
				{
					StopDetector.this.refreshActivity();
				}
			}
		};
		EventHub.subscribe("ActivitySetSelectedActivityNotification", this.activityListener);
	}

	private boolean updateWindow(final CoordinateConverter point, final Timestamp when)
	{
		// The local named duplicate is true when the point is accepted: always in
		// duplicate-location mode, otherwise only if the point differs from the newest kept point.
		boolean duplicate;
		if(Utils.stopDetectionUsesDuplicateLocations || isDuplicate(point, when) == false)
		{
			duplicate = true;
		}
		else
		{
			duplicate = false;
		}
		if(duplicate == true)
		{
			// A later point is added unless the outlier check flags the jump from lastPoint; the
			// first point is added only with a high enough GPS signal score. Either way the method
			// still returns true.
			if(this.lastPoint != null)
			{
				if(LpCullProcessor.isHorizontalOutlier(this.lastPoint, point, this.activity, false, OutlierMode.None) == false)
				{
					this.points.add(0, point);
					this.lastPoint = point;
				}
			}
			else if(GpsStatusTracker.signalScore(point.getAccuracy()) >= Utils.minGPSStatusForStart)
			{
				this.points.add(0, point);
				this.lastPoint = point;
			}
			// Keep points up to the first one that is older than the activity's time window
			int pos = 0;
			// With a 30-second window and points aged 0, 10, 20, 35 and 50, pos reaches 4 at the
			// 35 point, so only the 50 point is removed. One point at or beyond the window is
			// kept, and the full-window check in onLocation depends on it.
			for(CoordinateConverter p : (ArrayList<CoordinateConverter>) this.points)
			{
				pos++;
				double delta = when.secondsSince(p.getTimestamp());
				if(delta >= this.activity.getStopSettings().getTimeWindow())
				{
					break;
				}
			}
			int extra = this.points.size() - pos;
			if(extra > 0)
			{
				for(int i = extra; i > 0; i--)
				{
					this.points.remove(this.points.size() - 1);
				}
			}
		}
		return duplicate;
	}

	private boolean isDuplicate(CoordinateConverter point, Timestamp when)
	{
		boolean dup = false;
		if(this.points.isEmpty() == false)
		{
			CoordinateConverter last = (CoordinateConverter) this.points.get(0);
			double xd = last.getX() - point.getX();
			if(xd < 0)
			{
				xd = (-xd);
			}
			double yd = last.getY() - point.getY();
			if(yd < 0)
			{
				yd = (-yd);
			}
			// After taking absolute values, both differences are at most zero only when the
			// coordinates exactly equal those of the newest point.
			if(xd <= 0 && yd <= 0)
			{
				dup = true;
			}
		}
		return dup;
	}

	private void recordEvent(AutoEvent event, Timestamp when)
	{
		SQLStatement statement = SQLStatement.getCachedStatement("INSERT INTO stopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)");
		statement.bindInt(getRunId());
		// sequenceID continues from the row count read in onStart, so events of a resumed run
		// follow the existing ones.
		statement.bindInt(this.eventCount++);
		statement.bindDouble(when.secondsSince(getStartTime()));
		statement.bindInt(event.getCode());
		statement.step();
		statement.deactivate();
		ActivityStore.markChanged(getRunId());
	}

	// Stationary when the recent points span no more than the activity's distance threshold on both axes
	private boolean isStationary(Timestamp when)
	{
		if(this.activity.getType() != ActivityKind.Other)
		{
			// In duplicate-location mode, a box with zero width and height counts as stationary
			// even before any scale is known.
			if(Utils.stopDetectionUsesDuplicateLocations && (this.maxX - this.minX <= 0) && (this.maxY - this.minY <= 0))
			{
				return true;
			}

			// Without both scales the span can't be turned into a distance, and the point counts
			// as moving. With scaleX 100000 per unit, an X span of 0.0002 converts to 20, which
			// passes a threshold of 20.
			if(this.scaleX != 0 && this.scaleY != 0)
			{
				double startX = this.minX * this.scaleX;
				double endX = this.maxX * this.scaleX;
				double rangeX = endX - startX;
				double startY = this.minY * this.scaleY;
				double endY = this.maxY * this.scaleY;
				double rangeY = endY - startY;
				double minDistance = this.activity.getStopSettings().getDistanceThreshold();
				if(rangeX <= minDistance && rangeY <= minDistance)
				{
					return true;
				}
			}
		}
		return false;
	}

	private void refreshActivity()
	{
		if(this.getRunId() != -1)
		{
			this.activity = ActivityStore.getActivity(this.getRunId());
		}
	}

	// Converts coordinate deltas to distance per unit along each axis
	private void updateScale()
	{
		// Each scale is taken across the middle of the box, as the distance from edge to edge
		// divided by the coordinate span; a zero span leaves the flag set, so a later call tries
		// again.
		if(this.needsScaleX)
		{
			double width = this.maxX - this.minX;
			if(width != 0)
			{
				double y = this.minY + ((this.maxY - this.minY) / 2);
				CoordinateConverter begin = new CoordinateConverter(this.minX, y);
				CoordinateConverter end = new CoordinateConverter(this.maxX, y);
				double dist = Utils.distanceBetween(begin, end);
				this.scaleX = dist / width;
				this.needsScaleX = false;
			}
		}
		if(this.needsScaleY)
		{
			double height = this.maxY - this.minY;
			if(height != 0)
			{
				double x = this.minX + ((this.maxX - this.minX) / 2);
				CoordinateConverter begin = new CoordinateConverter(x, this.minY);
				CoordinateConverter end = new CoordinateConverter(x, this.maxY);
				double dist = Utils.distanceBetween(begin, end);
				this.scaleY = dist / height;
				this.needsScaleY = false;
			}
		}
	}

	@Override
	void onLocation(final CoordinateConverter point, final RecordingState state)
	{
		// Relies on the activity loaded by onStart; activities of kind Other never auto-stop.
		if(this.isActive() && this.activity.getType() != ActivityKind.Other && ActivityStore.isAutoStopEnabled(this.getRunId()) == true)
		{
			// Points without a positive accuracy, or lying exactly at (0, 0), are ignored.
			if(point.getAccuracy() <= 0)
			{
				return;
			}

			boolean valid;
			if(point.getX() == 0 && point.getY() == 0)
			{
				valid = false;
			}
			else
			{
				valid = true;
			}
			if(valid == false)
			{
				return;
			}
			final Timestamp when = RunModel.getCurrentTime();
			if(this.updateWindow(point, when) == false || this.points.isEmpty())
			{
				return;
			}
			// Nothing is decided until the oldest kept point is at least one time window old.
			if(when.secondsSince(((CoordinateConverter) this.points.get(this.points.size() - 1)).getTimestamp()) < this.activity.getStopSettings().getTimeWindow())
			{
				return;
			}
			boolean started = false;
			int index = 0;
			// The first point seeds all four bounds, and each later point widens them.
			for(CoordinateConverter p : (ArrayList<CoordinateConverter>) this.points)
			{
				final double x = p.getX();
				final double y = p.getY();
				if(index == 0)
				{
					index = 1;
					minX = x;
					maxX = x;
					minY = y;
					maxY = y;
				}
				else
				{
					if(x < minX)
					{
						minX = x;
					}
					else if(x > maxX)
					{
						maxX = x;
					}
					if(y < minY)
					{
						minY = y;
					}
					else if(y > maxY)
					{
						maxY = y;
					}
				}
			}
			// Every 60 seconds the scales are flagged, so updateScale rebuilds them from the
			// current box.
			if(when.secondsSince(this.lastCheck) >= 60)
			{
				this.needsScaleX = true;
				this.needsScaleY = true;
				this.lastCheck = when;
			}
			updateScale();
			// Fewer than three points never count as stationary.
			if(this.points.size() >= 3)
			{
				started = isStationary(when);
			}
			else
			{
				started = false;
			}
			if(started)
			{
				if(this.stopped == false)
				{
					// A new stop is dated through latest, from the last transition time and the
					// oldest window point, rather than from the current point.
					final CoordinateConverter p = (CoordinateConverter) this.points.get(this.points.size() - 1);
					final Timestamp stopped = this.stopLocation.latest(p.getTimestamp());
					this.recordEvent(AutoEvent.AutoStop, stopped);
					this.stopLocation = stopped;
				}
			}
			else if(this.stopped == true)
			{
				// On restart, the pause from the stop time to this point's time is added to
				// stoppedTime.
				Timestamp stopped = point.getTimestamp();
				this.stoppedTime += stopped.secondsSince(this.stopLocation);
				this.recordEvent(AutoEvent.AutoStart, stopped);
				this.stopLocation = stopped;
			}
			this.stopped = started;
		}
	}

	@Override
	void onStart(final int id, final Timestamp runStart, final Timestamp when, final Timestamp height, final double weight)
	{
		super.onStart(id, runStart, when, height, weight);
		this.points = new ArrayList();
		this.stopped = false;
		this.stoppedTime = 0;
		this.stopLocation = when;
		this.scaleX = 0;
		this.scaleY = 0;
		this.needsScaleX = true;
		this.needsScaleY = true;
		this.lastCheck = when;
		this.lastPoint = null;
		// Counts the events already stored for this run, so new sequence numbers follow them.
		SQLStatement statement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM stopDetection WHERE runID=?");
		statement.bindInt(id);
		statement.step();
		this.eventCount = statement.columnInt();
		statement.deactivate();
		this.refreshActivity();
		this.recordEvent(AutoEvent.Start, when);
	}

	@Override
	void onStop(final Timestamp stopped)
	{
		// A pause still open at stop is closed into stoppedTime; stopped is then set true, so
		// isStopped reports a stopped run.
		if(this.stopped && this.stopLocation != null)
		{
			this.stoppedTime += stopped.secondsSince(this.stopLocation);
			this.stopLocation = null;
		}
		this.recordEvent(AutoEvent.Stop, stopped);
		this.stopped = true;
		super.onStop(stopped);
	}

	boolean isStopped()
	{
		return this.stopped;
	}

	/**
	 * Returns the total time spent stopped, and while active and stopped it also counts the pause
	 * still running.
	 */
	double getElapsedTime()
	{
		double time = this.stoppedTime;
		if(this.stopped == true && this.isActive() == true)
		{
			final Timestamp stopped = RunModel.getCurrentTime();
			time += stopped.secondsSince(this.stopLocation);
		}
		return time;
	}

}
