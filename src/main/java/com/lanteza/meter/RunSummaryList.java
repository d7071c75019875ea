/*
 * Builds a list of run summary rows from the cached runs in one of two forms. The first filters by
 * sport and orders rows by activity name. The second filters by route and orders rows by route,
 * with the no-route runs first. loadRuns turns each selected run into a RunSummary whose averages
 * are stored as sums weighted by time. The route form also calls assignNames, and then both forms
 * sort, call mergeDuplicates and number the rows. compareRuns decides the order, and the class
 * serves as its own Comparator.
 */
package com.lanteza.meter;

import java.util.ArrayList;
import java.util.Collections;

final class RunSummaryList extends RunListBase
{
	/**
	 * A value of -1 in either filter means no filtering on that field.
	 */
	private final int sportFilter;
	private final int routeFilter;
	private final boolean byRoute;

	/**
	 * The sport form keeps every route and sorts by activity name. It skips assignNames because
	 * byRoute is false.
	 */
	RunSummaryList(int sport)
	{
		sportFilter = sport;
		routeFilter = -1;
		byRoute = false;
		loadRuns();
		sortRuns();
		mergeDuplicates();
		assignPositions();
	}

	/**
	 * The route form: one row a route (-1 keeps every route, any other id only that route's runs),
	 * named and ordered by route name, with the runs on no route (id 0) first.
	 */
	RunSummaryList(int routeId, boolean routes)
	{
		sportFilter = -1;
		routeFilter = routeId;
		byRoute = routes;
		loadRuns();
		assignNames();
		sortRuns();
		mergeDuplicates();
		assignPositions();
	}

	/**
	 * Numbers the final rows 0, 1, 2 and so on in list order, and resets lastIndex on each one.
	 */
	private void assignPositions()
	{
		int position = -1;
		for (RunSummary rec : runs)
		{
			++position;
			rec.index = position;
			rec.lastIndex = 0;
		}
	}

	private void loadRuns()
	{
		int unsavedId = RunModel.getRunId();
		boolean isReview = RunModel.getState() == RecordingState.Review;

		ArrayList<RunCache.Run> list = RunCache.getRuns();
		for (RunCache.Run rec : list)
		{
			int runId = rec.getRunId();
			// Only runs with competitor id 0 are kept. The run whose id matches RunModel's current
			// run is skipped unless the recording state is Review.
			if (rec.getCompetitorId() == 0 && ((runId != unsavedId) || isReview))
			{
				RunSummary item = new RunSummary();

				item.recordCount = 1;
				item.sortOrder = runId;
                item.trackId = rec.getRouteId();

				int sport = rec.getActivityId();
				// Because && binds tighter than ||, a run is skipped on a sport mismatch when a
				// sport filter is set, or on a route mismatch when a route filter is set. For
				// example, with routeFilter 5, a run with trackId 3 is skipped.
				if (sportFilter != -1 && sport != sportFilter || routeFilter != -1 && item.trackId != routeFilter)
					continue;
				item.previousRun = UserActivity.getById(sport);

				item.startLink = new FrequencyCounter();
				// The frequency counter starts with one count for this run's activity id.
				item.startLink.increment(item.previousRun.getId());

				item.totalTime = rec.getRunTime();
				item.totalStoppedTime = rec.getStoppedTime();

				item.totalDistance = rec.getDistance();
				item.peakValue = rec.getMaxSpeed();
				item.minPace = rec.getMinPace();

				item.totalAscent = rec.getAscent();
				item.totalDescent = rec.getDescent();
				item.totalCalories = rec.getCalories();
				// Calorie totals below 1 are stored as 0.
				if (item.totalCalories < 1)
					item.totalCalories = 0;

				// Values of zero or less are not copied; sums are weighted by totalTime
				int hr = rec.getAvgHeartRate();
				if (hr > 0)
				{
					// For example, a run of 1800 with an average of 150 gives a heartRateSum of
					// 270000 and a cadenceSum of 1800. Dividing a sum by its time always gives
					// back a time-weighted average, even after several such pairs are added
					// together.
					item.heartRateSum = item.totalTime * hr;
					item.cadenceSum = item.totalTime;
				}

				hr = rec.getMaxHeartRate();
				if (hr > 0)
					item.maxHeartRate = hr;
				hr = rec.getSteps();
				if (hr > 0)
				{
					item.stepCount = hr;
					item.stepTime = item.totalTime;
				}

				hr = rec.getMaxStepsPerMinute();
				// The maximum step rate is checked with isValidId rather than > 0.
				if (AppUtils.isValidId(hr))
					item.maxStepRate = hr;
				hr = rec.getAvgCrankRpm();
				if (hr > 0)
				{
					item.energySum = item.totalTime * hr;
					item.calorieSum = item.totalTime;
				}
				hr = rec.getMaxCrankRpm();
				if (hr > 0)
					item.maxCycleCadence = hr;
				hr = rec.getAvgPower();
				if (hr > 0)
				{
					item.powerSum = item.totalTime * hr;
					item.powerTime = item.totalTime;
				}
				hr = rec.getAdjustedPower();
				if (hr > 0)
				{
					// weighted by the fourth power
					item.adjustedPowerFourthPowerSum = Math.pow(hr, 4) * item.totalTime;
					item.adjustedPowerTime = item.totalTime;
				}
				hr = rec.getAvgPowerBalance();
				if (hr > 0)
				{
					item.powerBalanceSum = item.totalTime * hr;
					item.powerBalanceTime = item.totalTime;
				}
				hr = rec.getMaxPower();
				if (hr > 0)
					item.maxPower = hr;
				// Work is copied even when it is zero.
				item.workSum = rec.getPowerOutput();

				// The peak powers from 20 s up to 1 h go, in order, into maxLap, maxTemperature,
				// maxAltitude, maxAscentRate, maxSpeed and maxLoad.
				hr = rec.getPeakPower20Sec();
				if (hr > 0)
					item.maxLap = hr;
				hr = rec.getPeakPower1Min();
				if (hr > 0)
					item.maxTemperature = hr;
				hr = rec.getPeakPower5Min();
				if (hr > 0)
					item.maxAltitude = hr;
				hr = rec.getPeakPower10Min();
				if (hr > 0)
					item.maxAscentRate = hr;
				hr = rec.getPeakPower20Min();
				if (hr > 0)
					item.maxSpeed = hr;
				hr = rec.getPeakPower1Hr();
				if (hr > 0)
					item.maxLoad = hr;
				runs.add(item);
			}
		}
	}

	private void sortRuns()
	{
		// Collections.sort is stable, so rows that compare equal keep the order in which they were
		// loaded.
		Collections.sort(runs, this);
	}

	@Override
	public int compareRuns(RunSummary left, RunSummary right)
	{
		// Runs are ordered by activity name through the collator, or by route, no route first.
		if (byRoute)
		{
			if (left.trackId == right.trackId)
				return 0;
			// Route 0 sorts first. For example, trackId 0 against 7 returns -1.
			if (left.trackId == 0 || right.trackId == 0)
				return left.trackId == 0 ? -1 : 1;
			int byName = collator.compare(left.name, right.name);
			// When two names are equal, the route ids decide the order, so two routes that share a
			// name are never treated as equal.
			return byName != 0 ? byName : Integer.compare(left.trackId, right.trackId);
		}
		return collator.compare(left.previousRun.getName(), right.previousRun.getName());
	}

	@Override
	public int compare(Object left, Object right)
	{
		return compareRuns((RunSummary) left, (RunSummary) right);
	}
}
