/*
 * Builds the list of run summaries shown on a statistics timeline for the chosen period. The
 * constructor runs every step. Recorded runs from the run cache become summaries, and the calendar
 * view also gets training plan days as flagged stubs. Period views move dates to the start of
 * their week, month or year before sorting. compareByPeriod serves as the sort order and, with
 * activities left out, as the test for which entries share a group; after sorting, period views
 * get group numbers and a date label per entry.
 */
package com.lanteza.meter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

final class TimelineBuilder extends RunListBase
{
	/**
	 * Year and month-year labels use the app's locale, while dayFormat takes the JVM default
	 * locale with the long date style.
	 */
	private static final DateFormat yearFormat = new SimpleDateFormat("y", LanguageManager.getLocale());
	private static final DateFormat monthYearFormat = new SimpleDateFormat("MMMM y", LanguageManager.getLocale());
	private static final DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.LONG);

	private final StatsPeriod periodType;
	/**
	 * When true, an earlier date compares as less, so Collections.sort places it first; when
	 * false, each date step is reversed and later dates come first.
	 */
	private final boolean newestFirst;


	TimelineBuilder(StatsPeriod period, boolean descending)
	{
		this.periodType = period;
		this.newestFirst = descending;

		// The calendar view keeps single runs plus plan stubs and orders them down to the second;
		// it is not aligned, grouped or labelled here.
		if (period == StatsPeriod.Calendar)
		{
			addRecordEntries();
			addPlanEntries();
			sortEntries();
			assignNames();
			assignLocations();
		}
		else
		{
			addRecordEntries();

			// Days and All keep the run's own date, so Days groups by calendar day in the record's
			// time zone and All ignores dates.
			if (period == StatsPeriod.Years || period == StatsPeriod.Months || period == StatsPeriod.Weeks)
			{
				alignToPeriodStart();
			}

			// computeGroupIndexes only compares each entry with the one before it, so entries of
			// the same period must already be adjacent.
			sortEntries();
			mergeDuplicates();
			computeGroupIndexes();
			formatLabels();
		}
	}


	// Numbers each entry by its period group and by its position inside that group.
	private void computeGroupIndexes()
	{
		int groupIndex = 0;
		int entryIndex = 0;
		int pendingLastIndex = 0;
		RunSummary prevItem = null;
		RunSummary currItem = null;
		int listSize = runs.size();

		if (listSize > 0)
		{
			prevItem = runs.get(0);
			prevItem.index = groupIndex;
			prevItem.lastIndex = pendingLastIndex;

			for (int i = 1; i < listSize; i++)
			{
				currItem = runs.get(i);

				// Activities are passed as null, so only dates decide: for Months, two runs in the
				// same month give 0 whatever their activity. Example: three sorted runs in March,
				// March and April get index 0, 0, 1 and lastIndex 0, 1, 0. For All every pair is
				// equal, giving one group.
				int cmp = compareByPeriod(
					prevItem.calendar,
					null,
					false,
					currItem.calendar,
					null,
					false
				);

				if (cmp == 0)
				{
					pendingLastIndex++;
				}
				else
				{
					groupIndex++;
					pendingLastIndex = 0;
				}

				currItem.index = groupIndex;
				currItem.lastIndex = pendingLastIndex;
				prevItem = currItem;
			}
		}
	}


	/**
	 * Compares two entries field by field from the year down, stopping at the depth of the current
	 * period. At that depth a null activity on either side or matching ids give 0; otherwise
	 * activity names decide, through the collator or, for Years, case-insensitively. Only the
	 * calendar view goes further, to the flags and then hour, minute and second. Example with
	 * newestFirst true and Months: March against April returns -1.
	 */
	private int compareByPeriod(
		Calendar c1,
		UserActivity a1,
		boolean flag1,
		Calendar c2,
		UserActivity a2,
		boolean flag2
	)
	{
		int lt = -1;
		int gt = 1;

		if (!newestFirst)
		{
			lt = 1;
			gt = -1;
		}

		if (periodType == StatsPeriod.All)
		{
			if (a1 == null || a2 == null || a1.getId() == a2.getId())
			{
				return 0;
			}

			return collator.compare(a1.getName(), a2.getName());
		}

		if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR))
		{
			return lt;
		}

		if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR))
		{
			return gt;
		}

		if (periodType == StatsPeriod.Years)
		{
			if (a1 == null || a2 == null || a1.getId() == a2.getId())
			{
				return 0;
			}

			return a1.getName().compareToIgnoreCase(a2.getName());
		}

		if (c1.get(Calendar.MONTH) < c2.get(Calendar.MONTH))
		{
			return lt;
		}

		if (c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH))
		{
			return gt;
		}

		if (periodType == StatsPeriod.Months)
		{
			if (a1 == null || a2 == null || a1.getId() == a2.getId())
			{
				return 0;
			}

			return collator.compare(a1.getName(), a2.getName());
		}

		if (c1.get(Calendar.DAY_OF_MONTH) < c2.get(Calendar.DAY_OF_MONTH))
		{
			return lt;
		}

		if (c1.get(Calendar.DAY_OF_MONTH) > c2.get(Calendar.DAY_OF_MONTH))
		{
			return gt;
		}

		if (periodType == StatsPeriod.Weeks || periodType == StatsPeriod.Days)
		{
			if (a1 == null || a2 == null || a1.getId() == a2.getId())
			{
				return 0;
			}

			return collator.compare(a1.getName(), a2.getName());
		}

		// Reached only for the calendar period, where plan stubs are flagged: two stubs on the
		// same day tie, and a stub returns gt against a run, so with newestFirst true it sorts
		// after that day's runs.
		if (flag1 && flag2)
		{
			return 0;
		}

		if (flag1 && !flag2)
		{
			return gt;
		}

		if (!flag1 && flag2)
		{
			return lt;
		}

		if (c1.get(Calendar.HOUR_OF_DAY) < c2.get(Calendar.HOUR_OF_DAY))
		{
			return lt;
		}

		if (c1.get(Calendar.HOUR_OF_DAY) > c2.get(Calendar.HOUR_OF_DAY))
		{
			return gt;
		}

		if (c1.get(Calendar.MINUTE) < c2.get(Calendar.MINUTE))
		{
			return lt;
		}

		if (c1.get(Calendar.MINUTE) > c2.get(Calendar.MINUTE))
		{
			return gt;
		}

		if (c1.get(Calendar.SECOND) < c2.get(Calendar.SECOND))
		{
			return lt;
		}

		if (c1.get(Calendar.SECOND) > c2.get(Calendar.SECOND))
		{
			return gt;
		}

		return 0;
	}


	/**
	 * Called only for Weeks, Months and Years; for any other period adjusted would stay null and
	 * period would be cleared.
	 */
	private void alignToPeriodStart()
	{
		int weekStart = CalendarSettings.getFirstWeekdayOrDefault();
		int count = runs.size();

		for (int i = 0; i < count; i++)
		{
			RunSummary item = runs.get(i);
			// Each item gets a new calendar built with the configured first weekday. It replaces
			// the one from addRecordEntries, set to the run's own date in the record's time zone,
			// so the run falls in the period of that date, as on the calendar.
			Calendar cal = AppUtils.createCalendarWithWeekStart(weekStart);
			cal.set(item.calendar.get(Calendar.YEAR), item.calendar.get(Calendar.MONTH), item.calendar.get(Calendar.DAY_OF_MONTH));
			Timestamp day = new Timestamp(cal.getTime());
			Timestamp adjusted = null;

			if (periodType == StatsPeriod.Weeks)
			{
				adjusted = AppUtils.startOfWeek(cal, day);
			}
			else if (periodType == StatsPeriod.Months)
			{
				adjusted = AppUtils.startOfMonth(cal, day);
			}
			else if (periodType == StatsPeriod.Years)
			{
				adjusted = AppUtils.startOfYear(cal, day);
			}

			// computeGroupIndexes, formatLabels and the sort read this calendar, not period.
			item.calendar = cal;
			item.period = adjusted;
		}
	}


	/**
	 * Sets rangeSpec from each entry's calendar and a tag in the period's format; All gets a
	 * rangeSpec but no tag.
	 */
	private void formatLabels()
	{
		int count = runs.size();

		for (int i = 0; i < count; i++)
		{
			RunSummary item = runs.get(i);
			item.rangeSpec = new Timestamp(item.calendar.getTime());

			if (periodType == StatsPeriod.Years)
			{
				item.tag = yearFormat.format(item.getRangeSpec());
			}
			else if (periodType == StatsPeriod.Months)
			{
				item.tag = monthYearFormat.format(item.getRangeSpec());
			}
			else if (periodType == StatsPeriod.Weeks || periodType == StatsPeriod.Days)
			{
				item.tag = dayFormat.format(item.getRangeSpec());
			}
		}
	}


	/**
	 * Adds one flagged stub per valid activity of each plan scheduled from a start or end date,
	 * dated by the activity's position in the plan.
	 */
	private void addPlanEntries()
	{
		boolean premium = FeatureGate.checkTier(Feature.Plans);
		ArrayList<TrainingPlans> allPlans = TrainingPlans.getPlans();

		for (TrainingPlans plan : allPlans)
		{
			// index counts every slot, null or invalid activities included, so gaps keep later
			// activities on their own dates and still count toward the seven-day limit.
			int index = 0;

			if (plan.getScheduleMode() != CalendarStart.StartDate && plan.getScheduleMode() != CalendarStart.EndDate)
			{
				continue;
			}

			ArrayList<UserActivity> activities = plan.getActivities();

			for (UserActivity activity : activities)
			{
				// Without the Plans feature only the first seven plan days are shown
				if (!premium && index > 6)
				{
					break;
				}

				if (activity != null && UserActivity.isValidId(activity.getId()))
				{
					RunSummary stub = new RunSummary();
					// flagged marks a plan stub for compareByPeriod; stubs never set nextRun,
					// which is read only in period views, where no stubs are added.
					stub.flagged = true;
					stub.previousRun = activity;
					stub.startLink = new FrequencyCounter();
					stub.startLink.increment(stub.previousRun.getId());
					stub.period = plan.getDateForIndex(index);

					// Unlike record entries, this calendar gets no time zone from a record.
					Calendar cal = AppUtils.createCalendar();
					cal.setTime(stub.period);
					stub.calendar = cal;
					runs.add(stub);
				}

				index++;
			}
		}
	}


	/**
	 * Turns each cached run into a one-record summary, skipping runs with a non-zero competitor id
	 * and runs without a start time.
	 */
	private void addRecordEntries()
	{
		int currentRunId = RunModel.getRunId();
		boolean inReview = RunModel.getState() == RecordingState.Review;
		ArrayList<RunCache.Run> records = RunCache.getRuns();

		for (RunCache.Run record : records)
		{
			int runId = record.getRunId();
			int competitorId = record.getCompetitorId();

			if (competitorId != 0)
			{
				continue;
			}

			if (record.getStartTime() == null)
			{
				continue;
			}

			// The run currently being recorded is skipped unless it is under review
			if (runId == currentRunId && !inReview)
			{
				continue;
			}

			RunSummary item = new RunSummary();
			item.recordCount = 1;
			item.sortOrder = runId;
			item.trackId = record.getRouteId();
			item.previousRun = UserActivity.getById(record.getActivityId());
			item.startLink = new FrequencyCounter();
			item.startLink.increment(item.previousRun.getId());
			// startLink counts the activity itself, endLink its summary root, or the activity
			// again when it has no root.
			UserActivity summary = item.previousRun.getSummaryRoot();
			item.nextRun = summary != null ? summary : item.previousRun;
			item.endLink = new FrequencyCounter();
			item.endLink.increment(item.nextRun.getId());
			item.totalTime = record.getRunTime();
			item.totalStoppedTime = record.getStoppedTime();
			item.totalDistance = record.getDistance();
			item.peakValue = record.getMaxSpeed();
			item.minPace = record.getMinPace();
			item.totalAscent = record.getAscent();
			item.totalDescent = record.getDescent();
			item.totalCalories = record.getCalories();

			if (item.totalCalories < 1.0)
			{
				item.totalCalories = 0.0;
			}

			item.period = record.getStartTime();
			item.timeZone = record.getTimeZone();

			// The time is set before the zone, so the same instant is read back as fields in the
			// record's own zone; day comparison and alignToPeriodStart use those fields.
			Calendar cal = AppUtils.createCalendar();
			cal.setTime(item.period);
			cal.setTimeZone(item.timeZone);
			item.calendar = cal;

			int avgHr = record.getAvgHeartRate();

			// Averages are stored as the value times run time with the run time as weight, so sum
			// divided by weight gives the mean back: 150 over 1800 gives 270000 and 1800, then
			// 150. A zero or negative reading leaves both fields unset.
			if (avgHr > 0)
			{
				item.heartRateSum = avgHr * item.totalTime;
				item.cadenceSum = item.totalTime;
			}

			int hrMax = record.getMaxHeartRate();

			if (hrMax > 0)
			{
				item.maxHeartRate = hrMax;
			}

			int steps = record.getSteps();

			if (steps > 0)
			{
				item.stepCount = steps;
				item.stepTime = item.totalTime;
			}

			int maxStepsPerMinute = record.getMaxStepsPerMinute();

			if (maxStepsPerMinute > 0)
			{
				item.maxStepRate = maxStepsPerMinute;
			}

			int avgCrankRpm = record.getAvgCrankRpm();

			if (avgCrankRpm > 0)
			{
				item.energySum = avgCrankRpm * item.totalTime;
				item.calorieSum = item.totalTime;
			}

			int maxCrankRpm = record.getMaxCrankRpm();

			if (maxCrankRpm > 0)
			{
				item.maxCycleCadence = maxCrankRpm;
			}

			int avgPower = record.getAvgPower();

			if (avgPower > 0)
			{
				item.powerSum = avgPower * item.totalTime;
				item.powerTime = item.totalTime;
			}

			int adjustedPower = record.getAdjustedPower();

			if (adjustedPower > 0)
			{
				// Fourth power of the adjusted power, weighted by time
				item.adjustedPowerFourthPowerSum = Math.pow(adjustedPower, 4.0) * item.totalTime;
				item.adjustedPowerTime = item.totalTime;
			}

			int avgPowerBalance = record.getAvgPowerBalance();

			if (avgPowerBalance > 0)
			{
				item.powerBalanceSum = avgPowerBalance * item.totalTime;
				item.powerBalanceTime = item.totalTime;
			}

			int maxPower = record.getMaxPower();

			if (maxPower > 0)
			{
				item.maxPower = maxPower;
			}

			// workSum is copied even when zero or negative, unlike the readings around it.
			item.workSum = record.getPowerOutput();

			// Each of the six peak-power readings is copied, only when positive, into the field
			// named below.
			int peakPower20Sec = record.getPeakPower20Sec();

			if (peakPower20Sec > 0)
			{
				item.maxLap = peakPower20Sec;
			}

			int peakPower1Min = record.getPeakPower1Min();

			if (peakPower1Min > 0)
			{
				item.maxTemperature = peakPower1Min;
			}

			int peakPower5Min = record.getPeakPower5Min();

			if (peakPower5Min > 0)
			{
				item.maxAltitude = peakPower5Min;
			}

			int peakPower10Min = record.getPeakPower10Min();

			if (peakPower10Min > 0)
			{
				item.maxAscentRate = peakPower10Min;
			}

			int peakPower20Min = record.getPeakPower20Min();

			if (peakPower20Min > 0)
			{
				item.maxSpeed = peakPower20Min;
			}

			int peakPower1Hr = record.getPeakPower1Hr();

			if (peakPower1Hr > 0)
			{
				item.maxLoad = peakPower1Hr;
			}

			// Period views drop entries whose summary activity is not saved to the database; the
			// calendar view keeps them.
			if (periodType != StatsPeriod.Calendar)
			{
				if (!item.nextRun.isSavedToDatabase())
				{
					continue;
				}
			}

			runs.add(item);
		}
	}


	private void sortEntries()
	{
		// Uses this object as the comparator, which goes through compareRuns.
		Collections.sort(runs, this);
	}


	/**
	 * Comparator entry point; both sides are cast, so the list must hold only RunSummary objects.
	 */
	@Override
	public int compare(Object lhs, Object rhs)
	{
		return compareRuns((RunSummary) lhs, (RunSummary) rhs);
	}


	/**
	 * Passes nextRun, the summary root when there is one, as the activity, so runs of activities
	 * sharing a root compare as the same activity.
	 */
	@Override
	public int compareRuns(RunSummary lhs, RunSummary rhs)
	{
		return compareByPeriod(lhs.calendar, lhs.nextRun, lhs.flagged, rhs.calendar, rhs.nextRun, rhs.flagged);
	}
}
