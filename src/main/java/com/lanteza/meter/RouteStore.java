/*
 * Keeps the route table in a lazily loaded, name-sorted static cache and ranks the runs recorded
 * on each route. getRoute and getRoutes load the list and the id map together, and insertRoute,
 * updateRoute and deleteRoute clear both so that the next read reloads from the database. The
 * ranking methods take runs from RunCache through getRunsForRoute, which filters them and sorts
 * them best first by the global AppUtils.bestRunHas mode, and then pick the best, median and worst
 * positions. The selected route id lives both in a static field and in the meter row, and changes
 * publish notifications through EventHub.
 */
package com.lanteza.meter;

import android.content.Context;
import android.util.SparseArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

final class RouteStore
{

	/**
	 * The order of this array sets the numeric positions returned by indexOfRating, from None at 0
	 * to Best at 5.
	 */
	private static final ComparisonRank[] ratingLevels = { ComparisonRank.None, ComparisonRank.Worst, ComparisonRank.Worse, ComparisonRank.Median, ComparisonRank.Better, ComparisonRank.Best };

	/**
	 * Both caches stay null until the first read and are filled together by zzloadRoutes; the list
	 * is sorted by name and the map is keyed by routeID.
	 */
	private static ArrayList<RouteStore> zzroutes;
	private static SparseArray<RouteStore> zzroutesById;

	/**
	 * Mirrors meter.selectedRouteID; until loadSelectedRoute runs it holds the static default of
	 * 0.
	 */
	private static int zzselectedRouteId;

	// Route columns.
	private int zzroute_route_id;
	private String zzroute_name;
	private boolean zzroute_bmw_enabled;
	private boolean zzroute_competitors_enabled;
	private boolean zzroute_show_map_icons;
	private boolean zzroute_show_graphs_icons;
	private boolean zzroute_official_enabled;
	private double zzroute_official_distance;
	private double zzroute_official_time;
	private boolean zzroute_use_official_distance;
	private int zzroute_official_run_id;

	/**
	 * Builds the route export file name; only -1 becomes the label All, and every other id,
	 * including 0 and other negatives, is formatted as a number.
	 */
	static String zzbuildFileName(int routeId, String extension)
	{
		String idString;
		if (routeId == -1)
			idString = "All";
		else
			idString = AppUtils.format("%d", Integer.valueOf(routeId));

		return AppUtils.format("Route-%s.%s", idString, extension);
	}

	/**
	 * Linear search of ratingLevels; a rating not found in the table returns 0, the same position
	 * as None.
	 */
	static int indexOfRating(ComparisonRank rating)
	{
		for (int i = 0; i < ratingLevels.length; ++i)
			if (ratingLevels[i] == rating)
				return i;

		return 0;
	}

	/**
	 * Orders runs best first for speed-based activities: by descending average speed in
	 * FastestAverage mode, otherwise by zzcompareRuns.
	 */
	private static final Comparator zzaverageDescComparator = new Comparator()
	{
		public int compareRunsTyped(RunCache.Run run1, RunCache.Run run2)
		{
			if (AppUtils.bestRunHas == RunModel.RankMode.FastestAverage)
				return Double.compare(run2.getAvgSpeed(), run1.getAvgSpeed());
			else
				return RouteStore.zzcompareRuns(run1, run2);
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareRunsTyped((RunCache.Run)o1, (RunCache.Run)o2);
		}
	};

	/**
	 * In FastestAverage mode this sorts ascending by getAvgPace; other modes use the same
	 * ordering as the descending comparator.
	 */
	private static final Comparator zzaverageAscComparator = new Comparator()
	{
		public int compareRunsTyped(RunCache.Run run1, RunCache.Run run2)
		{
			if (AppUtils.bestRunHas == RunModel.RankMode.FastestAverage)
				return Double.compare(run1.getAvgPace(), run2.getAvgPace());
			else
				return RouteStore.zzcompareRuns(run1, run2);
		}

		@Override
		public int compare(Object o1, Object o2)
		{
			return compareRunsTyped((RunCache.Run)o1, (RunCache.Run)o2);
		}
	};

	/**
	 * LeastTime sorts ascending by getRunTime, GreatestTime descending by getRunTime, and any
	 * other mode descending by distance.
	 */
	private static int zzcompareRuns(RunCache.Run run1, RunCache.Run run2)
	{
		if (AppUtils.bestRunHas == RunModel.RankMode.LeastTime)
			return Double.compare(run1.getRunTime(), run2.getRunTime());
		else if (AppUtils.bestRunHas == RunModel.RankMode.GreatestTime)
			return Double.compare(run2.getRunTime(), run1.getRunTime());
		else
			return Double.compare(run2.getDistance(), run1.getDistance());
	}

	/**
	 * Rebuilds both caches from the route table. The column readers take no index and consume
	 * columns in SELECT order, so the assignments below must keep the same order as the column
	 * list.
	 */
	private static void zzloadRoutes()
	{
		zzroutes = new ArrayList<RouteStore>();
		zzroutesById = new SparseArray<RouteStore>();
		SQLStatement stmt = new SQLStatement("SELECT routeID, name, bmwEnabled, competitorsEnabled, showMapIcons, showGraphsIcons, officialEnabled, officialDistance, officialTime, useOfficialDistance, officialRunID FROM route");
		while (stmt.step())
		{
			RouteStore route = new RouteStore();
			route.zzroute_route_id = stmt.columnInt();
			route.zzroute_name = stmt.columnString();
			route.zzroute_bmw_enabled = stmt.columnBoolean();
			route.zzroute_competitors_enabled = stmt.columnBoolean();
			route.zzroute_show_map_icons = stmt.columnBoolean();
			route.zzroute_show_graphs_icons = stmt.columnBoolean();
			route.zzroute_official_enabled = stmt.columnBoolean();
			route.zzroute_official_distance = stmt.columnDouble();
			route.zzroute_official_time = stmt.columnDouble();
			route.zzroute_use_official_distance = stmt.columnBoolean();
			route.zzroute_official_run_id = stmt.columnInt();
			zzroutes.add(route);
			zzroutesById.put(route.zzroute_route_id, route);
		}

		stmt.close();
		// Sorting comes after the map is filled, so only the list order depends on the collator; a
		// new comparator is built on each load, which refreshes the shared collator.
		Collections.sort(zzroutes, new RouteNameComparator());
	}

	/**
	 * Returns null for ids not in the table, which includes 0 and the negative placeholder ids.
	 */
	static RouteStore getRoute(int routeId)
	{
		if (zzroutesById == null)
			zzloadRoutes();

		return zzroutesById.get(routeId);
	}

	static ArrayList<RouteStore> getRoutes()
	{
		if (zzroutes == null)
			zzloadRoutes();
		return zzroutes;
	}

	static int getRouteCount()
	{
		if (zzroutes == null)
			zzloadRoutes();

		return zzroutes.size();
	}

	/**
	 * The bind calls must follow the placeholder order, and dashboard is fixed to an empty string.
	 * The new id is read with lastInsertRowId after the step, and the cache is cleared so that the
	 * next read includes the new route.
	 */
	static int insertRoute(String name, boolean bmwEnabled, boolean competitorsEnabled, boolean showMapIcons, boolean showGraphsIcons, boolean officialEnabled, double officialDistance, double officialTime, boolean useOfficialDistance)
	{
		SQLStatement stmt = new SQLStatement("INSERT INTO route(name, bmwEnabled, competitorsEnabled, showMapIcons, showGraphsIcons, officialEnabled, officialDistance, officialTime, useOfficialDistance, dashboard) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, '')");
		stmt.bindString(name);
		stmt.bindBoolean(bmwEnabled);
		stmt.bindBoolean(competitorsEnabled);
		stmt.bindBoolean(showMapIcons);
		stmt.bindBoolean(showGraphsIcons);
		stmt.bindBoolean(officialEnabled);
		stmt.bindDouble(officialDistance);
		stmt.bindDouble(officialTime);
		stmt.bindBoolean(useOfficialDistance);
		stmt.step();
		stmt.close();
		int id = SQLStatement.lastInsertRowId();
		
		zzclearCache();
		
		Analytics.logAddRoute();
		return id;
	}

	/**
	 * Binds in the same order as insertRoute, with routeId last for the WHERE clause; an id with
	 * no row updates nothing, but the cache is still cleared.
	 */
	static void updateRoute(int routeId, String name, boolean bmwEnabled, boolean competitorsEnabled, boolean showMapIcons, boolean showGraphsIcons, boolean officialEnabled, double officialDistance, double officialTime, boolean useOfficialDistance)
	{
		SQLStatement stmt = new SQLStatement("UPDATE route SET name=?, bmwEnabled=?, competitorsEnabled=?, showMapIcons=?, showGraphsIcons=?, officialEnabled=?, officialDistance=?, officialTime=?, useOfficialDistance=? WHERE routeID=?");
		stmt.bindString(name);
		stmt.bindBoolean(bmwEnabled);
		stmt.bindBoolean(competitorsEnabled);
		stmt.bindBoolean(showMapIcons);
		stmt.bindBoolean(showGraphsIcons);
		stmt.bindBoolean(officialEnabled);
		stmt.bindDouble(officialDistance);
		stmt.bindDouble(officialTime);
		stmt.bindBoolean(useOfficialDistance);
		stmt.bindInt(routeId);
		stmt.step();
		stmt.close();

		zzclearCache();
	}

	/**
	 * Uses the id from getFirstRunActivityId, which falls back to the default activity id for
	 * non-route ids or for routes without runs.
	 */
	static UserActivity getRouteActivity(int routeId)
	{
		return UserActivity.getById(getFirstRunActivityId(routeId));
	}

	/**
	 * Returns the activity type info of the route's activity, or the info for the default type
	 * when no activity is found.
	 */
	static ActivityTypeInfo getRouteBounds(int routeId)
	{
		UserActivity act = getRouteActivity(routeId);
		if (act != null)
			return act.getActivityTypeInfo();

		return ActivityTypeInfo.forType(ActivityTypeInfo.getDefaultType());
	}
	
	/**
	 * Picks the first route in name order, or id 0 when the table is empty, and selects it with
	 * activity update turned on.
	 */
	static void selectDefaultRoute()
	{
		int routeId = 0;
		ArrayList<RouteStore> routes = getRoutes();
		if (!routes.isEmpty())
			routeId = routes.get(0).zzroute_route_id;

		selectRoute(routeId, true);
	}

	/**
	 * For a positive id that has runs, takes the value of the first entry from the activity counts
	 * of getRuns; otherwise uses the default activity id.
	 */
	static int getFirstRunActivityId(int routeId)
	{
		int actId;

		if (isRouteId(routeId))
		{
			ValueCounter runs = getRuns(routeId);
			if (runs != null)
				actId = runs.getSortedValues()[0].getValue();
			else
				actId = UserActivity.getDefaultId();
		}
		else
			actId = UserActivity.getDefaultId();

		return actId;
	}

	/**
	 * Repairs a route whose official run is missing. The check passes onlyPermanent true, so an
	 * official run that is recording now still counts as valid, and loadOfficialRunId itself
	 * clears a stored id that points to a deleted run.
	 */
	static void fixOfficialRunId(int routeId)
	{
		if (isRouteId(routeId) && !ActivityStore.isValidId(loadOfficialRunId(routeId, true)))
		{
			// Look for an actual entry if the official run is set to an entry that no longer exists.
			UserActivity act = getRouteActivity(routeId);
			// Candidates come from the ranking with the recording run excluded and are tried in
			// this order: time index (median run), power index (run before the median), speed
			// index (best run), then altitude index (worst run).
			LapColumnIndexes ranks = getRunRanking(routeId, act.isSpeedBased(), false);
			int index;
			if (ActivityStore.isValidId(ranks.getTimeIndex()))
				index = ranks.getTimeIndex();
			else if (ActivityStore.isValidId(ranks.getPowerIndex()))
				index = ranks.getPowerIndex();
			else if (ActivityStore.isValidId(ranks.getSpeedIndex()))
				index = ranks.getSpeedIndex();
			else if (ActivityStore.isValidId(ranks.getAltitudeIndex()))
				index = ranks.getAltitudeIndex();
			else
				index = -1;

			if (!ActivityStore.isValidId(index))
			{
				int activeActId = RunModel.getActiveActivityId();
				// Look for any existing run if there's no reference to a recorded run.
				if (!ActivityStore.isValidId(index))
				{
					// Last fallback: any run on the route other than the active one, in whatever
					// order the query returns rows; with no match, index stays -1 and nothing is
					// written.
					SQLStatement stmt = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE routeID=? AND runID<>?");
					stmt.bindInt(routeId);
					stmt.bindInt(activeActId);
					if (stmt.step())
						index = stmt.columnInt();
					stmt.deactivate();
				}
			}

			if (ActivityStore.isValidId(index))
				setOfficialRunId(index, routeId);
		}
	}

	final static class NearestDelta
	{
		private final Ranking zzlevel; // level of the comparison value closest to the value
		private final double zzdelta; // delta between the value and the closest comparison value

		NearestDelta(Ranking level, double delta)
		{
			zzlevel = level;
			zzdelta = delta;
		}

		double getDelta()
		{
			return zzdelta;
		}

		Ranking getLevel()
		{
			return zzlevel;
		}
	}

	final static class NearestDeltaUp
	{
		private final Ranking zzlevel; // level of the comparison value closest to the value
		private final double zzdelta; // delta between the value and the closest comparison value

		NearestDeltaUp(Ranking level, double delta)
		{
			zzlevel = level;
			zzdelta = delta;
		}

		double getDelta()
		{
			return zzdelta;
		}

		Ranking getLevel()
		{
			return zzlevel;
		}
	}

	/**
	 * Finds which split metric level is closest to value, expecting Best > Median > Worst. A level
	 * is dropped unless it lies strictly below the one above it, and on a tie the earlier level is
	 * kept, so Best wins over Median. The delta is value minus the level. Example: best 10, median
	 * 8, worst 5 and value 7 give -3, -1 and 2, so the result is Median with -1. With no levels
	 * the result is None and 0.
	 */
	static NearestDelta getNearestDelta(double value, int routeId)
	{
		Ranking closestRank = Ranking.None;
		double closestDelta = 0.0;
		boolean hasBest = false;
		double best;
		boolean hasMedian = false;
		double median;
		boolean hasWorst = false;
		double worst;

		Double levelValue = RunModel.getSplitMetric(routeId, Ranking.Best);
		if (levelValue != null)
		{
			best = levelValue.doubleValue();
			hasBest = true;
		}
		else
		{
			best = 0.0;
		}

		levelValue = RunModel.getSplitMetric(routeId, Ranking.Median);
		if (levelValue != null)
		{
			median = levelValue.doubleValue();
			hasMedian = true;
		}
		else
		{
			median = 0.0;
		}

		levelValue = RunModel.getSplitMetric(routeId, Ranking.Worst);
		if (levelValue != null)
		{
			worst = levelValue.doubleValue();
			hasWorst = true;
		}
		else
		{
			worst = 0.0;
		}

		// Worst is checked against Median first; if Median was already dropped, the third test
		// compares Worst with Best directly.
		if (hasMedian && hasBest && median >= best)
			hasMedian = false;
		if (hasWorst && hasMedian && worst >= median)
			hasWorst = false;
		if (hasWorst && hasBest && worst >= best)
			hasWorst = false;

		double delta;
		if (hasBest)
		{
			delta = value - best;
			if (closestRank == Ranking.None || Math.abs(delta) < Math.abs(closestDelta))
			{
				closestRank = Ranking.Best;
				closestDelta = delta;
			}
		}
		if (hasMedian)
		{
			delta = value - median;
			if (closestRank == Ranking.None || Math.abs(delta) < Math.abs(closestDelta))
			{
				closestRank = Ranking.Median;
				closestDelta = delta;
			}
		}
		if (hasWorst)
		{
			delta = value - worst;
			if (closestRank == Ranking.None || Math.abs(delta) < Math.abs(closestDelta))
			{
				closestRank = Ranking.Worst;
				closestDelta = delta;
			}
		}

		return new NearestDelta(closestRank, closestDelta);
	}

	/**
	 * Mirrors getNearestDelta for metrics that expect Best < Median < Worst: the levels come from
	 * getComparisonValue, each must lie strictly above the one before it, and the delta is level
	 * minus value. Example: best 5, median 8, worst 10 and value 9 give -4, -1 and 1; Median keeps
	 * the tie with Worst because the test is strictly less, so the result is Median with -1.
	 */
	static NearestDeltaUp getNearestDeltaUp(double value, int routeId)
	{
		Ranking closestRank = Ranking.None;
		double closestDelta = 0.0;
		boolean hasBest = false;
		double best;
		boolean hasMedian = false;
		double median;
		boolean hasWorst = false;
		double worst;

		Double levelValue = RunModel.getComparisonValue(routeId, Ranking.Best);
		if (levelValue != null)
		{
			best = levelValue.doubleValue();
			hasBest = true;
		}
		else
		{
			best = 0.0;
		}

		levelValue = RunModel.getComparisonValue(routeId, Ranking.Median);
		if (levelValue != null)
		{
			median = levelValue.doubleValue();
			hasMedian = true;
		}
		else
		{
			median = 0.0;
		}

		levelValue = RunModel.getComparisonValue(routeId, Ranking.Worst);
		if (levelValue != null)
		{
			worst = levelValue.doubleValue();
			hasWorst = true;
		}
		else
		{
			worst = 0.0;
		}

		if (hasMedian && hasBest && median <= best)
			hasMedian = false;
		if (hasWorst && hasMedian && worst <= median)
			hasWorst = false;
		if (hasWorst && hasBest && worst <= best)
			hasWorst = false;

		double delta;
		if (hasBest)
		{
			delta = best - value;
			if (closestRank == Ranking.None || Math.abs(delta) < Math.abs(closestDelta))
			{
				closestRank = Ranking.Best;
				closestDelta = delta;
			}
		}
		if (hasMedian)
		{
			delta = median - value;
			if (closestRank == Ranking.None || Math.abs(delta) < Math.abs(closestDelta))
			{
				closestRank = Ranking.Median;
				closestDelta = delta;
			}
		}
		if (hasWorst)
		{
			delta = worst - value;
			if (closestRank == Ranking.None || Math.abs(delta) < Math.abs(closestDelta))
			{
				closestRank = Ranking.Worst;
				closestDelta = delta;
			}
		}

		return new NearestDeltaUp(closestRank, closestDelta);
	}

	/**
	 * Positive ids return the cached name, or null when the route is absent; 0 and -1 map to
	 * localized labels, and any other id returns null.
	 */
	static String getRouteName(int routeId)
	{
		String rtName = null;
		if (RouteStore.isRouteId(routeId))
		{
			RouteStore route = getRoute(routeId);
			if (route != null)
				rtName = route.zzroute_name;
		}
		else
		{
			if (routeId == 0)
				rtName = AppUtils.localizedString("NewRoute");
			else if (routeId == -1)
				rtName = AppUtils.localizedString("All");
		}
		
		return rtName;
	}

	/**
	 * Returns value minus the run's metric, or 0 when getMetricValue has none, which looks the
	 * same as an exact match.
	 */
	static double deltaBelow(double value, int runId, int routeId)
	{
		double delta = 0.0;
		Double metric = RunModel.getMetricValue(runId, routeId);
		if (metric != null)
			delta = value - metric.doubleValue();
		
		return delta;
	}
	
	/**
	 * Opposite sign to deltaBelow and reads getRunMetricValue instead; also 0 when the metric is
	 * missing.
	 */
	static double deltaAbove(double value, int runId, int routeId)
	{
		double delta = 0.0;
		Double metric = RunModel.getRunMetricValue(runId, routeId);
		if (metric != null)
			delta = metric.doubleValue() - value;
		
		return delta;
	}
	
	// Excludes the recording run unless deleteFilter is set.
	static int countRuns(int routeId, int removeLastRun, boolean deleteFilter)
	{
		// Route ids -1 and -2 count runs on every route. removeLastRun chooses the competitor
		// filter: -3 and -1 apply none, -2 skips runs whose competitorId is 0, and any other value
		// counts only runs of that competitor id. Example: countRuns(5, -2, true) counts route 5's
		// runs that have a nonzero competitor, the active run included.
		boolean matchRoute = (routeId != -1 && routeId != -2);
		boolean matchCompetitor = false;
		boolean excludeTracks = false;
		int competitorId = -1;
		
		if (removeLastRun == -3 || removeLastRun == -1)
		{
		}
		else if (removeLastRun == -2)
		{
			excludeTracks = true;
		}
		else
		{
			matchCompetitor = true;
			competitorId = removeLastRun;
		}
		
		int activeActId = -1;
		boolean matchActive = true;
		// The assignment inside the condition runs only when deleteFilter is false, and an active
		// id of -1 also turns the active-run test off.
		if (deleteFilter || (activeActId = RunModel.getActiveActivityId()) == -1)
			matchActive = false;
		
		ArrayList<RunCache.Run> runs = RunCache.getRuns();
		
		int count = 0;
		for (RunCache.Run run : runs)
		{
			if (matchRoute && run.getRouteId() != routeId)
				continue;
			if (excludeTracks && run.getCompetitorId() == 0)
				continue;
			if (matchCompetitor && run.getCompetitorId() != competitorId)
				continue;
			if (matchActive  && run.getRunId() == activeActId)
				continue;
			
			++count;
		}
		
		return count;
	}
	
	/**
	 * Counts with no competitor filter and with deleteFilter true, so a route whose only run is
	 * the recording one still has runs.
	 */
	static boolean hasNoRuns(int routeId)
	{
		return RouteStore.countRuns(routeId, -3, true) == 0;
	}

	static boolean isNonNegativeId(int routeId)
	{
		return routeId >= 0;
	}

	/**
	 * Accepts 0 as well as positive ids, so route 0 (the one getRouteName labels NewRoute) can be
	 * selected, while -1 and -2 cannot.
	 */
	static boolean isSelectableId(int routeId)
	{
		return routeId >= 0;
	}

	/**
	 * Only positive ids stand for rows of the route table in this class; 0 and negative ids take
	 * the fallback paths.
	 */
	static boolean isRouteId(int routeId)
	{
		return routeId > 0;
	}

	static void showCannotDeleteDialog(Context context)
	{
		FadingAlertDialog dialog = new FadingAlertDialog(context);
		dialog.setTitle(AppUtils.localizedString("CannotDeleteRouteTitle"));
		dialog.setMessage(AppUtils.localizedString("CannotDeleteRouteMessage"));
		dialog.setPositiveButton(AppUtils.localizedString("OK"));
		dialog.show();
	}

	static void selectRoute(int routeId, boolean updateActivity)
	{
		applySelectedRoute(routeId, updateActivity, true);
	}

	/**
	 * Negative ids are ignored. The id is stored in memory and in the meter row before any
	 * notification, so listeners that read getSelectedRouteId see the new value.
	 */
	static void applySelectedRoute(int routeId, boolean updateActivity, boolean resetPath)
	{
		if (!RouteStore.isSelectableId(routeId))
			return;
		
		zzselectedRouteId = routeId;
		SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE meter SET selectedRouteID=? WHERE key=1");
		stmt.bindInt(routeId);
		stmt.stepWithRetry(false);
		stmt.deactivate();
		
		ApplicationLog.logFormatted("Route setSelectedRoute", "%s(%d)", RouteStore.getRouteName(routeId), routeId);

		// Route 0, or an id missing from the cache, publishes no notification.
		RouteStore route = RouteStore.getRoute(routeId);
		if (route != null)
			EventHub.publish("RouteSetSelectedRouteNotification", route);

		// When auto-select is on, selects the activity of the route's latest run unless it is
		// already selected; findLatestActivityId returns 0 for a route without runs, and an id
		// that fails isValidId is skipped.
		if (AppUtils.autoSelectLastActivity && updateActivity)
		{
			if (routeId != 0)
			{
				int actId = findLatestActivityId(routeId);
				if (UserActivity.isValidId(actId) && !UserActivity.getById(actId).isSelected())
					UserActivity.selectActivity(actId);
			}
		}
		
		// selectRoute always passes true here, so selecting a route clears any selected path.
		if (resetPath && PathStore.getSelectedPathId() != -1)
	    {
			PathStore.setSelectedPath(-1, false);
	    }
	}

	/**
	 * Most recent run by startTime; returns 0 when the route has no runs.
	 */
	static int findLatestActivityId(int routeId)
	{
		SQLStatement stmt = SQLStatement.getCachedStatement("SELECT activityID FROM run WHERE routeID=? ORDER BY startTime DESC LIMIT 1");
		stmt.bindInt(routeId);
		int actId = 0;
		if (stmt.step())
			actId = stmt.columnInt();
		stmt.deactivate();
		
		return actId;
	}

	/**
	 * Maps each activity id used by the route's runs to the number of runs that use it; counts
	 * across all competitors, includes the recording run, and returns null rather than an empty
	 * counter when there are no runs.
	 */
	static ValueCounter getRuns(int routeId)
	{
		ValueCounter runs;
		if (countRuns(routeId, -3, true) > 0)
		{
			runs = new ValueCounter();
			ArrayList<RunCache.Run> allRuns = RunCache.getRuns();
			for (RunCache.Run run : allRuns)
			{
				if (run.getRouteId() == routeId)
					runs.increment(run.getActivityId());
			}
		}
		else
			runs = null;
		return runs;
	}

	/**
	 * Drops both caches without publishing RoutesUpdatedNotification, unlike zzclearCache.
	 */
	static void resetRoutes()
	{
		zzroutes = null;
		zzroutesById = null;
	}

	static void loadSelectedRoute()
	{
		ApplicationLog.logDebug("Route init");

		RouteStore.zzselectedRouteId = -2;
		SQLStatement stmt = new SQLStatement("SELECT selectedRouteID FROM meter WHERE key=1");
		stmt.step();
		RouteStore.zzselectedRouteId = stmt.columnInt();
		stmt.close();
	}

	static int getSelectedRouteId()
	{
		return zzselectedRouteId;
	}

	/**
	 * Resolution order: a positive stored official distance, then the distance from the official
	 * run's summary, otherwise null. Non-route ids use AppUtils.routeDistance when it is positive.
	 * Since getOfficialRunIdById passes onlyPermanent false, an official run that is recording now
	 * is not used.
	 */
	static Double getOfficialDistanceById(int routeId)
	{
		Double distance = null;
		if (isRouteId(routeId))
		{
			RouteStore route = getRoute(routeId);
			if (route != null && route.zzroute_official_distance > 0)
			{
				distance = Double.valueOf(route.getOfficialDistance());
			}
			else
			{
				int actId = getOfficialRunIdById(routeId);
				if (ActivityStore.isValidId(actId))
				{
					ActivityStore.Summary summary = ActivityStore.getSummary(actId);
					if (summary != null)
						distance = summary.getDistance();
				}
			}
		}
		else
		{
			if (AppUtils.routeDistance > 0)
				distance = AppUtils.routeDistance;
		}

		return distance;
	}

	/**
	 * Same fallback chain as getOfficialDistanceById, using the official time, the summary time
	 * and AppUtils.routeTime.
	 */
	static Double getOfficialTimeById(int routeId)
	{
		Double time = null;
		if (isRouteId(routeId))
		{
			RouteStore route = getRoute(routeId);
			if (route != null && route.zzroute_official_time > 0)
			{
				time = route.getOfficialTime();
			}
			else
			{
				int actId = getOfficialRunIdById(routeId);
				if (ActivityStore.isValidId(actId))
				{
					ActivityStore.Summary summary = ActivityStore.getSummary(actId);
					if (summary != null)
						time = summary.getTime();
				}
			}
		}
		else
		{
			if (AppUtils.routeTime > 0)
				time = AppUtils.routeTime;
		}

		return time;
	}

	/**
	 * Passes onlyPermanent false, so an official run that is recording now reads as -1.
	 */
	static int getOfficialRunIdById(int routeId)
	{
		return loadOfficialRunId(routeId, false);
	}

	/**
	 * Gives each run id a ComparisonRank, for routes whose bmwEnabled flag is set, with runs
	 * sorted best first and the active run excluded outside Review state. Example with 5 runs:
	 * positions 0 Best, 1 Better, 2 Median, 3 Worse, 4 Worst. Two runs give Best and Worst, and
	 * one run gives only Best. Returns null for non-route ids, routes with the flag off, or routes
	 * with no runs.
	 */
	static SparseArray<ComparisonRank> getRankings(int routeId, boolean speedBased)
	{
		SparseArray<ComparisonRank> rankings = null;
		
		if (isRouteId(routeId))
		{
			RouteStore route = getRoute(routeId);
			if (route != null && route.isBmwEnabled())
			{
				ArrayList<RunCache.Run> runs = getRunsForRoute(routeId, speedBased, false, RunModel.getActiveActivityId());
				int runCount = runs.size();
				if (runCount > 0)
				{
					int medianIndex = medianIndex(runCount);
					int worstIndex = upperIndex(runCount);
					
					rankings = new SparseArray<ComparisonRank>();
					int runId = runs.get(0).getRunId();
					rankings.put(runId, ComparisonRank.Best);
		
					if (medianIndex >= 0)
					{
						runId = runs.get(medianIndex).getRunId();
						rankings.put(runId, ComparisonRank.Median);
					}
		
					if (worstIndex >= 0)
					{
						runId = runs.get(worstIndex).getRunId();
						rankings.put(runId, ComparisonRank.Worst);
					}
		
					if (medianIndex >= 0)
					{
						for (int i = 1; i < medianIndex; ++i)
						{
							runId = runs.get(i).getRunId();
							rankings.put(runId, ComparisonRank.Better);
						}
					}
					
					if (medianIndex >= 0 && worstIndex >= 0)
					{
						for (int i = medianIndex + 1; i < worstIndex; ++i)
						{
							runId = runs.get(i).getRunId();
							rankings.put(runId, ComparisonRank.Worse);
						}
					}
				}
			}
		}
		
		return rankings;
	}

	/**
	 * Stores run ids, not positions, in the LapColumnIndexes slots: speed gets the best run,
	 * cadence the second, power, time and heartRate the runs just before, at and after the median,
	 * and distance and altitude the last two. Example with 5 runs: speed 0, cadence 1, power 1,
	 * time 2, heartRate 3, distance 3, altitude 4. recordingRunIsFirst passes -1, so the active
	 * run stays in the list.
	 */
	static LapColumnIndexes getRunRanking(int routeId, boolean speedBased, boolean recordingRunIsFirst)
	{
		LapColumnIndexes ranks = new LapColumnIndexes();
		
		if (isRouteId(routeId))
		{
			RouteStore route = getRoute(routeId);
			if (route != null && route.zzroute_bmw_enabled)
			{
				ArrayList<RunCache.Run> runs = getRunsForRoute(routeId, speedBased, false, recordingRunIsFirst ? -1 : RunModel.getActiveActivityId());
				int runCount = runs.size();
				if (runCount > 0)
				{
					int runId = runs.get(0).getRunId();
					ranks.setSpeedIndex(runId);
					if (runCount > 1)
					{
						runId = runs.get(1).getRunId();
						ranks.setCadenceIndex(runId);
					}
					
					int medianIndex = medianIndex(runCount);
					if (medianIndex >= 0)
					{
						// When non-negative, medianIndex is at least 1 and at most runCount - 2,
						// so both neighbours exist.
						runId = runs.get(medianIndex - 1).getRunId();
						ranks.setPowerIndex(runId);
						
						runId = runs.get(medianIndex).getRunId();
						ranks.setTimeIndex(runId);
						
						runId = runs.get(medianIndex + 1).getRunId();
						ranks.setHeartRateIndex(runId);
					}
		
					int worstIndex = upperIndex(runCount);
					if (worstIndex >= 0)
					{
						runId = runs.get(worstIndex - 1).getRunId();
						ranks.setDistanceIndex(runId);
						
						runId = runs.get(worstIndex).getRunId();
						ranks.setAltitudeIndex(runId);
					}
				}
			}
		}
		
		return ranks;
	}

	/**
	 * Returns, in best-first order, the ids of the route's runs equal to value1, value2, value3 or
	 * actId, plus every competitor run when deleteFilter is set. It gives null when the route id
	 * is not positive or the route has no runs, and an empty list when runs exist but none match.
	 * When actId is the active run, nothing is excluded, so that run can match itself.
	 */
	static ArrayList<Integer> findRunIds(int routeId, boolean speedBased, int value1, int value2, int value3, int actId, boolean deleteFilter)
	{
		ArrayList<Integer> runIds = null;

		int activeActId = RunModel.getActiveActivityId();
		ArrayList<RunCache.Run> runs = getRunsForRoute(routeId, speedBased, deleteFilter, actId == activeActId ? -1 : activeActId);
		
		if (runs != null)
		{
			int runCount = runs.size();
			if (runCount > 0)
			{
				runIds = new ArrayList<Integer>();
				for (int i = 0; i < runCount; ++i)
				{
					RunCache.Run run = runs.get(i);
					int runId = run.getRunId();
		
					if (runId == value1 ||
						runId == value2 ||
						runId == value3 ||
						runId == actId ||
						(deleteFilter && run.getCompetitorId() != 0))
					{
						runIds.add(Integer.valueOf(runId));
					}
				}
			}
		}

		return runIds;
	}

	/**
	 * Returns the upper middle for even counts: 3 gives 1, 4 gives 2, 5 gives 2; fewer than 3 runs
	 * have no median (-1).
	 */
	private static int medianIndex(int runCount)
	{
		if (runCount >= 3)
			return runCount / 2;

		return -1;
	}

	/**
	 * Last position when there are at least 2 runs, so a single run is only Best and never also
	 * Worst.
	 */
	private static int upperIndex(int runCount)
	{
		if (runCount >= 2)
			return runCount - 1;

		return -1;
	}

	/**
	 * Reads officialRunID from the database rather than from the cached field. Returns -1 when the
	 * route is missing or officialEnabled is off. A stored id for a deleted run is cleared in both
	 * the table and the cache, an id that fails isValidId is returned unchanged, and the active
	 * run is returned only when onlyPermanent is true.
	 */
	private static int loadOfficialRunId(int routeId, boolean onlyPermanent)
	{
		int officialRunId = -1;
		if (isRouteId(routeId))
		{
			RouteStore route = RouteStore.getRoute(routeId);
			if (route != null && route.isOfficialEnabled())
			{
		        SQLStatement stmt = SQLStatement.getCachedStatement("SELECT officialRunID FROM route WHERE routeID=?");
		        stmt.bindInt(routeId);
		        stmt.step();
		        officialRunId = stmt.columnInt();
				stmt.deactivate();

				if (ActivityStore.isValidId(officialRunId))
				{
					if (!ActivityStore.exists(officialRunId))
					{
						// This run no longer exists. Unset the association to the deleted run.
						officialRunId = -1;
						setOfficialRunId(officialRunId, routeId);
					}
					else if (onlyPermanent || officialRunId != RunModel.getActiveActivityId())
					{
						// The run exists, use it.
					}
					else
					{
						officialRunId = -1;
					}
				}
			}
		}
		
		return officialRunId;
	}

	/**
	 * Collects a route's runs from RunCache and sorts them best first. actId is excluded only when
	 * it is a valid id and the recording state is not Review. deleteFilter keeps competitor runs;
	 * otherwise only runs with competitorId 0 are kept. Non-route ids return null, and a route
	 * with no matches gives an empty list.
	 */
	private static ArrayList<RunCache.Run> getRunsForRoute(int routeId, boolean speedBased, boolean deleteFilter, int actId)
	{
		ArrayList<RunCache.Run> runs = null;
		
		if (RouteStore.isRouteId(routeId))
		{
			runs = new ArrayList<RunCache.Run>();

			if (ActivityStore.isValidId(actId) && RunModel.getState() != RecordingState.Review)
			{
				if (deleteFilter)
				{
					ArrayList<RunCache.Run> allRuns = RunCache.getRuns();
					for (RunCache.Run run : allRuns)
					{
						if (run.getRouteId() == routeId && run.getRunId() != actId)
							runs.add(run);
					}
				}
				else
				{
					ArrayList<RunCache.Run> allRuns = RunCache.getRuns();
					for (RunCache.Run run : allRuns)
					{
						if (run.getRouteId() == routeId &&
							run.getRunId() != actId &&
							run.getCompetitorId() == 0)
						{
							runs.add(run);
						}
					}
				}
			}
			else
			{
				if (deleteFilter)
				{
					ArrayList<RunCache.Run> allRuns = RunCache.getRuns();
					for (RunCache.Run run : allRuns)
					{
						if (run.getRouteId() == routeId)
							runs.add(run);
					}
				}
				else
				{
					ArrayList<RunCache.Run> allRuns = RunCache.getRuns();
					for (RunCache.Run run : allRuns)
					{
						if (run.getRouteId() == routeId && run.getCompetitorId() == 0)
							runs.add(run);
					}
				}
			}
			
			// In FastestAverage mode, speed-based activities sort by descending average speed and
			// others by ascending average pace; every other mode uses zzcompareRuns either way.
			if (speedBased)
				Collections.sort(runs, RouteStore.zzaverageDescComparator);
			else
				Collections.sort(runs, RouteStore.zzaverageAscComparator);
		}
			
		return runs;
	}

	/**
	 * Run ids with a nonzero competitor, leaving out pathOnly and imported runs; returns null
	 * instead of an empty list when none match.
	 */
	static ArrayList<Integer> getCompetitorRunIds(int routeId)
	{
		SQLStatement stmt = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE pathOnly=0 AND import=0 AND routeID=? AND competitorID<>?");
		stmt.bindInt(routeId);
		stmt.bindInt(0);
		ArrayList<Integer> runIds = null;
		while (stmt.step())
		{
			if (runIds == null)
				runIds = new ArrayList<Integer>();
			runIds.add(Integer.valueOf(stmt.columnInt()));
		}
		stmt.deactivate();

		return runIds;
	}

	/**
	 * Writes the table first, then patches the cached route; the getRoute call may load the cache
	 * at this point.
	 */
	static void setOfficialRunId(int runId, int containingRouteId)
	{
		SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE route SET officialRunID=? WHERE routeID=?");
		stmt.bindInt(runId);
		stmt.bindInt(containingRouteId);
		stmt.step();
		stmt.deactivate();
		
		RouteStore route = getRoute(containingRouteId);
		if (route != null)
			route.zzroute_official_run_id = runId;
	}

	/**
	 * Order matters: a run recording on this route is stopped first, and the selected id is
	 * captured before the delete. The runs with import=0 and the route row are deleted in one
	 * transaction; imported runs are not deleted here.
	 */
	static void deleteRoute(int routeId)
	{
		ApplicationLog.logFormatted("Route deleteRouteID", "routeID=%d, %s", routeId, getRouteName(routeId));
		
		int actId = RunModel.getActiveActivityId();
		if (ActivityStore.isValidId(actId) && RunModel.getRouteId() == routeId)
			RunModel.stopRun(false, false, null);

		int selectedRouteId = getSelectedRouteId();
		
		SQLStatement.beginTransaction();

		SQLStatement stmt = new SQLStatement("SELECT runID FROM run WHERE routeID=? AND import=0");
		stmt.bindInt(routeId);
		while (stmt.step())
			ActivityStore.deleteRun(stmt.columnInt(), "deleteRouteID");
		stmt.close();

		stmt = new SQLStatement("DELETE FROM route WHERE routeID=?");
		stmt.bindInt(routeId);
		stmt.step();
		stmt.close();

		SQLStatement.endTransactionIfOutermost();

		// After the cache is cleared, the default route is selected if this was the selected
		// route, and the default route setting falls back to 0 if it pointed here.
		zzclearCache();

		if (routeId == selectedRouteId)
		{
			RouteStore.selectDefaultRoute();
		}

		if (RouteStore.isNonNegativeId(routeId) &&
			routeId == AppUtils.defaultRouteId)
		{
			saveDefaultRoute(0);
		}
	}

	/**
	 * Publishes RoutesUpdatedNotification only when a loaded list was discarded, so clearing a
	 * cache that was never loaded stays silent.
	 */
	private static void zzclearCache()
	{
		boolean hadRoutes = zzroutes != null;
		
		zzroutes = null;
		zzroutesById = null;
		
		if (hadRoutes)
			EventHub.publish("RoutesUpdatedNotification");
	}

	String getName()
	{
		return zzroute_name;
	}

	boolean isOfficialEnabled()
	{
		return zzroute_official_enabled;
	}

	double getOfficialDistance()
	{
		return zzroute_official_distance;
	}

	boolean isUseOfficialDistance()
	{
		return zzroute_use_official_distance;
	}

	int getOfficialRunId()
	{
		// Cached value, which setOfficialRunId keeps in step with the table.
		return zzroute_official_run_id;
	}

	double getOfficialTime()
	{
		return zzroute_official_time;
	}

	boolean isBmwEnabled()
	{
		return zzroute_bmw_enabled;
	}

	boolean isCompetitorsEnabled()
	{
		return zzroute_competitors_enabled;
	}

	int getId()
	{
		return zzroute_route_id;
	}

	boolean isShowMapIcons()
	{
		return zzroute_show_map_icons;
	}

	boolean isShowGraphsIcons()
	{
		return zzroute_show_graphs_icons;
	}

	/**
	 * Joins the https base URL from AppUtils with the file name from zzbuildFileName.
	 */
	static String buildRouteUrl(int routeId, String extension)
	{
		String protocol = AppUtils.getBaseUrl("https");
		String fileName = RouteStore.zzbuildFileName(routeId, extension);
		String url = AppUtils.format("%s/%s", protocol, fileName);
		return url;
	}

	/**
	 * Setting a default route always resets the default path to -1, both in memory and in the
	 * settings row.
	 */
	static void saveDefaultRoute(int defaultRouteId)
	{
		AppUtils.defaultRouteId = defaultRouteId;
		AppUtils.defaultPathId = -1;
		SQLStatement stmt = SQLStatement.getCachedStatement("UPDATE settings SET defaultRouteID=?, defaultPathID=? WHERE key=1");
		stmt.bindInt(AppUtils.defaultRouteId);
		stmt.bindInt(AppUtils.defaultPathId);
		stmt.step();
		stmt.deactivate();
	}

	/**
	 * Orders routes by name with the collator from AppUtils; the collator is static and replaced
	 * on every construction, so each load sorts with the current one.
	 */
	private static final class RouteNameComparator implements Comparator<RouteStore>
	{
		private static Collator zzCOLLATOR;

		RouteNameComparator()
		{
			RouteNameComparator.zzCOLLATOR = AppUtils.getCollator();
		}

		public int compareByName(RouteStore route1, RouteStore route2)
		{
			return RouteNameComparator.zzCOLLATOR.compare(route1.getName(), route2.getName());
		}

		@Override
		public int compare(RouteStore lhs, RouteStore rhs)
		{
			return compareByName(lhs, rhs);
		}
	}

}
