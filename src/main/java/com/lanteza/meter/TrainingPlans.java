/*
 * Manages running training plans. Each plan is an ordered list of daily slots that hold a stored
 * workout activity or null for a rest day, and the list is persisted to the plan and planActivity
 * tables. initPlans builds a static registry (a list plus an ID lookup) by reading the database,
 * and it seeds four built-in race plans when no plan exists yet. The static lookups
 * (findPlanActivity, getWeekLabel, the flag counters) walk that registry. A slot's position drives
 * its week number and its calendar date, and the instance cursor methods step through the slots,
 * preferring activities that are not yet flagged. The static methods that read the registry expect
 * initPlans to have run and releasePlans not to have run since.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

/**
 * An instance holds one plan's settings and slot list; the static fields hold the shared registry
 * of all loaded plans and the lazily built date formatters.
 */
final class TrainingPlans {
	/**
	 * Pairs a plan with a slot position inside it; findPlanActivity returns one to say where an
	 * activity ID sits.
	 */
	static final class PlanActivityLocation {
		private final TrainingPlans plan;
		private final int index;

		PlanActivityLocation(TrainingPlans plan, int index) {
			this.plan = plan;
			this.index = index;
		}

		TrainingPlans getPlan() {
			return plan;
		}

		int getIndex() {
			return index;
		}
	}

	/**
	 * Registered plans in display order. saveOrder writes each plan's position here as planIndex,
	 * and loadAll reads plans back in that order. It is null before initPlans and after
	 * releasePlans.
	 */
	private static ArrayList plans;
	/**
	 * Lookup from planId to plan, filled by register alongside plans; it only holds plans whose ID
	 * passes isSavedId.
	 */
	private static SparseArray plansById;
	/**
	 * Shared by all plans and created on first use in formatDate; initPlans and releasePlans reset
	 * both formatters to null so they are rebuilt with the current locale.
	 */
	private static DateFormat weekdayFormat;
	private static DateFormat dateFormat;
	/**
	 * Read only at the end of initPlans: when set, it clears the missing-summary mark on
	 * activities of built-in plans that have no flagged activity yet.
	 */
	static boolean autoAdjustAll;

	/**
	 * A plan keeps its starting value until save assigns an ID from the database, unless that
	 * value already passes isSavedId.
	 */
	private int planId = RaceDistance.None.getValue();
	private PlanType planType = PlanType.Custom;

	private final MeasureOptions name = new MeasureOptions();
	private final ModeAdapter description = new ModeAdapter();
	private Timestamp startDate;

	/**
	 * A java.util.Calendar day-of-week value (1 is Sunday, 2 is Monday); weekdayDate uses it to
	 * anchor StartWeekday schedules.
	 */
	private int weekStart = 2;
	private CalendarStart scheduleMode = CalendarStart.StartWeekday;
	private boolean calendarSync = false;
	/**
	 * Cursor into activities; -1 means unset. getCurrentIndex and nextActivity normalise it lazily
	 * to a slot that holds a valid activity.
	 */
	private int currentIndex = -1;
	private boolean planEnabled = true;
	/**
	 * Chooses between UPDATE and INSERT in savePlan; loadAll sets it to true, and the first insert
	 * also sets it, so later saves update the existing row.
	 */
	private boolean saved = false;

	/**
	 * One entry per day of the plan in order; a null entry is a rest day and keeps later days at
	 * their positions for weekNumber and getDateForIndex.
	 */
	private final ArrayList activities = new ArrayList();

	/**
	 * Together with allActivities and activityCount, set by the calendar sync methods: the
	 * activity IDs picked for the last calendar pass, whether that pass covered every valid
	 * activity, and how many IDs there were.
	 */
	private ArrayList calendarActivities;
	private boolean allActivities = false;
	private int activityCount = 0;

	TrainingPlans() {
	}

	/**
	 * Builds one interval that lasts a set time; duration is in seconds, so the callers multiply
	 * minutes by 60 (1.5 minutes becomes 90 s).
	 */
	private Interval createTimedStep(WorkoutStepType stepType, double duration) {
		Interval interval = new Interval();
		interval.getName().setIndex(stepType.getCode());
		interval.setMeasureKind(MeasureKind.RunTime);
		interval.setRunTime(duration);
		return interval;
	}

	/**
	 * Builds a distance interval whose display unit follows the app's distance setting; the stored
	 * distance is always in meters from distanceMeters.
	 */
	private Interval createDistanceStep(WorkoutStepType stepType, DistanceTarget target) {
		Interval interval = new Interval();
		interval.getName().setIndex(stepType.getCode());
		interval.setMeasureKind(MeasureKind.Distance);
		if(AppUtils.distanceUnit == DistanceUnit.Miles) {
			interval.setLengthMeasure(LengthUnit.Miles);
		} else {
			interval.setLengthMeasure(LengthUnit.Kilometers);
		}
		interval.setDistance(distanceMeters(target));
		return interval;
	}

	/**
	 * Seven slots make a week, counted from 1: indexes 0 to 6 give week 1 and index 7 gives week
	 * 2.
	 */
	private int weekNumber(int index) {
		return (index / 7) + 1;
	}

	/**
	 * Scans forward from offset for the first slot that holds a valid activity, also skipping
	 * flagged ones when skipFlagged is set. It returns that index and activity, or index -1 with a
	 * null activity when the rest of the list has none. It never wraps back to the start.
	 */
	private IndexedActivity findActivity(int offset, boolean skipFlagged) {
		int total = getActivities().size();
		// A negative offset, such as an unset cursor of -1, is treated as 0 so callers can pass
		// the cursor straight in.
		int index = offset >= 0 ? offset : 0;
		UserActivity activity = null;
		while(index < total) {
			activity = getActivities().get(index);
			if(activity == null || !UserActivity.isValidId(activity.getId()) || (skipFlagged && activity.isFlagged())) {
				index++;
				continue;
			}
			return new IndexedActivity(index, activity);
		}
		return new IndexedActivity(-1, null);
	}

	/**
	 * Returns midnight on the given Calendar day-of-week within the calendar's current week, for
	 * example 2 gives this week's Monday at 00:00.
	 */
	private Timestamp weekdayDate(int weekday) {
		Calendar calendar = AppUtils.newCalendar();
		calendar.set(Calendar.DAY_OF_WEEK, weekday);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		return new Timestamp(calendar.getTime());
	}

	/**
	 * Counts the valid activities from the first slot of the index's week up to and including the
	 * index. For index 9 it checks slots 7, 8 and 9, and a null rest day in any of them is not
	 * counted.
	 */
	private int countWorkoutsInWeek(int index) {
		int total = getActivities().size();
		int done = 0;
		int offset = (index / 7) * 7;
		while(offset <= index && offset < total) {
			UserActivity activity = getActivities().get(offset);
			if(activity != null && UserActivity.isValidId(activity.getId())) {
				done++;
			}
			offset++;
		}
		return done;
	}

	/**
	 * Converts a distance target to meters. In miles mode each target maps to a mile amount times
	 * 1609.344, for example Dist2 gives 2.0 × 1609.344 = 3218.688 m. Any target without a case
	 * gives 0.
	 */
	private double distanceMeters(DistanceTarget target) {
		double amount = 0.0D;
		double meters;
		if(AppUtils.distanceUnit == DistanceUnit.Miles) {
			meters = 1609.344D;
			switch(target) {
			case Dist2:
				amount = 2.0D;
				break;
			case Dist3:
				amount = 3.0D;
				break;
			case Dist5K:
				amount = 3.1068559611866697D;
				break;
			case Dist5:
				amount = 5.0D;
				break;
			case Dist10K:
				amount = 6.2137119223733395D;
				break;
			case Dist7:
				amount = 7.0D;
				break;
			case Dist10:
				amount = 10.0D;
				break;
			case DistHalfMarathon:
				amount = 13.109378728227153D;
				break;
			case Dist15:
				amount = 15.0D;
				break;
			case Dist20:
				amount = 20.0D;
				break;
			case DistMarathon:
				amount = 26.218757456454306D;
				break;
			case Dist2Half:
				amount = 2.5D;
				break;
			case Dist3Half:
				amount = 3.5D;
				break;
			case Dist4Half:
				amount = 4.5D;
				break;
			case Dist5Half:
				amount = 5.5D;
				break;
			case Dist4:
				amount = 4.0D;
				break;
			case Dist6:
				amount = 6.0D;
				break;
			case Dist8:
				amount = 8.0D;
				break;
			case Dist9:
				amount = 9.0D;
				break;
			case Dist11:
				amount = 11.0D;
				break;
			case Dist12:
				amount = 12.0D;
				break;
			case Dist14:
				amount = 14.0D;
				break;
			case Dist16:
				amount = 16.0D;
				break;
			case Dist17:
				amount = 17.0D;
				break;
			case Dist18:
				amount = 18.0D;
				break;
			case Dist19:
				amount = 19.0D;
				break;
			default:
				amount = 0.0D;
				break;
			}
		} else {
			// Kilometre mode uses its own amount table instead of converting the mile figures, for
			// example Dist2 gives 3.0 × 1000 = 3000 m and Dist6 gives 10.0 × 1000 = 10000 m.
			meters = 1000.0D;
			switch(target) {
			case Dist2:
				amount = 3.0D;
				break;
			case Dist3:
			case Dist5K:
				amount = 5.0D;
				break;
			case Dist6:
				amount = 10.0D;
				break;
			case Dist9:
				amount = 14.5D;
				break;
			case DistHalfMarathon:
				amount = 21.0975D;
				break;
			case Dist15:
				amount = 24.0D;
				break;
			case Dist20:
				amount = 32.0D;
				break;
			case DistMarathon:
				amount = 42.195D;
				break;
			case Dist2Half:
				amount = 4.0D;
				break;
			case Dist3Half:
				amount = 6.0D;
				break;
			case Dist4Half:
				amount = 7.0D;
				break;
			case Dist5:
				amount = 8.0D;
				break;
			case Dist5Half:
				amount = 9.0D;
				break;
			case Dist7:
				amount = 11.0D;
				break;
			case Dist4:
				amount = 6.0D;
				break;
			case Dist8:
				amount = 13.0D;
				break;
			case Dist10K:
				amount = 10.0D;
				break;
			case Dist10:
				amount = 16.0D;
				break;
			case Dist11:
				amount = 18.0D;
				break;
			case Dist12:
				amount = 19.0D;
				break;
			case Dist14:
				amount = 22.5D;
				break;
			case Dist16:
				amount = 26.0D;
				break;
			case Dist17:
				amount = 27.5D;
				break;
			case Dist18:
				amount = 29.0D;
				break;
			case Dist19:
				amount = 30.5D;
				break;
			default:
				amount = 0.0D;
				break;
			}
		}
		// Both branches meet here, so the unit choice only changes the amount and the per-unit
		// factor.
		return amount * meters;
	}

	/**
	 * Rebuilds the registry from the database. It reads plan rows in planIndex order and registers
	 * each one, then appends the activity slots to their plans in activityIndex order. It needs
	 * plans and plansById to exist already, because register writes into both.
	 */
	private static void loadAll() {
		// Load plans
		SQLStatement plansStmt = new SQLStatement("SELECT planID, planTypeID, nameID, nameStr, descID, descStr, date, weekday, dateType, calendarSync, currentActivityIndex, planEnabled FROM plan ORDER BY planIndex");
		// The column calls take no index, so they must follow the SELECT list in order; adding or
		// reordering a column on either side shifts every field after it.
		while(plansStmt.step()) {
			TrainingPlans plan = new TrainingPlans();
			plan.planId = plansStmt.columnInt();
			plan.planType = PlanType.fromCode(plansStmt.columnInt());
			plan.name.setIndexAndString(plansStmt.columnInt(), plansStmt.columnString());
			plan.description.setIndexAndString(plansStmt.columnInt(), plansStmt.columnString());
			plan.startDate = plansStmt.columnLocalDate();
			plan.weekStart = plansStmt.columnInt();
			plan.scheduleMode = CalendarStart.fromValue(plansStmt.columnInt());
			plan.calendarSync = plansStmt.columnBoolean();
			plan.currentIndex = plansStmt.columnInt();
			plan.planEnabled = plansStmt.columnBoolean();
			// A loaded plan already has a row, so a later save takes the UPDATE path instead of
			// inserting a duplicate.
			plan.saved = true;
			plan.register();
		}
		plansStmt.close();

		// Load plan activities
		SQLStatement activitiesStmt = new SQLStatement("SELECT planID, activityID FROM planActivity ORDER BY planID, activityIndex");
		// Rows arrive grouped by plan and sorted by activityIndex, so calling addActivity in this
		// order rebuilds each slot at its stored position.
		while(activitiesStmt.step()) {
			int activityPlanId = activitiesStmt.columnInt();
			int activityId = activitiesStmt.columnInt();

			TrainingPlans plan = getPlanById(activityPlanId);
			if(plan != null) {
				// Rows for unknown plan IDs are dropped. A stored ID that fails isValidId still
				// adds a null slot, so the rest day keeps its place and the later days are not
				// shifted.
				plan.addActivity(UserActivity.isValidId(activityId) ? UserActivity.getById(activityId) : null);
			}
		}
		activitiesStmt.close();
	}

	/**
	 * Collects the IDs of every non-null activity with a valid ID, in slot order, leaving out rest
	 * days.
	 */
	private ArrayList validActivityIds() {
		ArrayList ids = new ArrayList();
		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			if(activity != null && UserActivity.isValidId(activity.getId())) {
				ids.add(Integer.valueOf(activity.getId()));
			}
		}
		return ids;
	}

	/**
	 * Like validActivityIds, but keeps only activities that carry a non-empty calendar event ID.
	 */
	private ArrayList activityIdsWithCalendarEvents() {
		ArrayList ids = new ArrayList();
		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			if(activity != null && UserActivity.isValidId(activity.getId()) && activity.getCalendarEventId() != null && !activity.getCalendarEventId().isEmpty()) {
				ids.add(Integer.valueOf(activity.getId()));
			}
		}
		return ids;
	}

	/**
	 * Matches by activity ID rather than by object, so a separate copy with the same ID is still
	 * found; it returns the slot position, or -1. The target must not be null.
	 */
	private int indexOfActivity(UserActivity target) {
		int index = 0;
		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			if(activity != null && activity.getId() == target.getId()) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * Creates and stores a run/walk activity, then appends it as the next slot. The warm-up and
	 * cool-down are one 5-minute walk each, and the minutes list becomes alternating steps that
	 * are repeated workoutRepeats times. The new activity is linked to the currently selected run
	 * activity when one exists.
	 */
	private void addRunWalkActivity(Sport sport, int workoutRepeats, NoteType notes, double... minutes) {
		final UserActivity activity = new UserActivity(ActivityKind.Run);
		activity.getNameObject().setIndex(sport.getCode());
		UserActivity summaryActivity = UserActivity.getSelectedOfType(ActivityKind.Run);
		if(summaryActivity != null) {
			activity.setSummaryActivityId(summaryActivity.getId());
		}

		// 5.0 × 60 = 300 s; the warm-up and cool-down counts are set to 1 so each block runs once.
		Interval interval = createTimedStep(WorkoutStepType.WarmUpWalk, 5.0 * 60.0);
		activity.getWarmUpIntervals().add(interval);
		activity.setWarmUpTimesCount(1);

		interval = createTimedStep(WorkoutStepType.CoolDownWalk, 5.0 * 60.0);
		activity.getCoolDownIntervals().add(interval);
		activity.setCoolDownTimesCount(1);

		// Alternate run and walk steps
		WorkoutStepType stepType = WorkoutStepType.Run;
		int len = minutes.length;
		// The steps alternate starting with Run: minutes 1.0, 1.5 give a 60 s run then a 90 s
		// walk, and an odd count such as 1.0, 1.0, 3.0 ends on a run.
		for(int i = 0; i < len; i++) {
			double value = minutes[i];
			interval = createTimedStep(stepType, value * 60.0);
			activity.getWorkoutIntervals().add(interval);
			if(stepType == WorkoutStepType.Run) {
				stepType = WorkoutStepType.Walk;
			} else {
				stepType = WorkoutStepType.Run;
			}
		}
		// The whole alternating block repeats, so 8 repeats of 1.0, 1.5 give 8 × 150 s = 20
		// minutes between the warm-up and the cool-down.
		activity.setWorkoutTimesCount(workoutRepeats);

		activity.getActivityNotes().setIndex(notes.getCode());
		// The activity is stored and marked unchanged before it joins the slot list, so
		// savePlanActivities later writes the ID it holds.
		activity.saveToDatabase();
		activity.clearChanged();
		addActivity(activity);
	}

	/**
	 * Walks every registered plan and its slots for an activity with the given ID; it returns null
	 * if the registry is not loaded or no slot matches.
	 */
	static PlanActivityLocation findPlanActivity(int activityId) {
		PlanActivityLocation location = null;
		if(plans != null) {
			ArrayList allPlans = plans;
			Iterator it = allPlans.iterator();
			while(it.hasNext()) {
				TrainingPlans plan = (TrainingPlans)it.next();
				int index = 0;
				Iterator it2 = plan.getActivities().iterator();
				while(it2.hasNext()) {
					UserActivity activity = (UserActivity)it2.next();
					if(activity != null && activity.getId() == activityId) {
						location = new PlanActivityLocation(plan, index);
						// The break only leaves the inner loop, so the scan goes on through later
						// plans, and a match in a later plan replaces an earlier one.
						break;
					}
					index++;
				}
			}
		}
		return location;
	}

	/**
	 * Takes a deleted activity out of the plan that holds it, if any: its day is left empty, so
	 * the later days keep their places.
	 */
	static void removeActivity(UserActivity activity) {
		PlanActivityLocation location = findPlanActivity(activity.getId());
		if (location != null) {
			location.getPlan().setActivityAt(location.getIndex(), null);
		}
	}

	/**
	 * Builds the label that shows where an activity falls in its plan, chosen by the plan's
	 * schedule mode. For example, an activity at index 9 in a None-mode plan gets week 2 and the
	 * count of valid activities in slots 7 to 9. It returns null when the activity is in no plan
	 * or its ID is not valid.
	 */
	static String getWeekLabel(int activityId) {
		PlanActivityLocation location = findPlanActivity(activityId);
		TrainingPlans plan = location != null ? location.getPlan() : null;
		int index = location != null ? location.getIndex() : -1;
		if(plan != null) {
			UserActivity activity = UserActivity.getById(activityId);
			if(activity != null && UserActivity.isValidId(activity.getId())) {
				CalendarStart mode = plan.getScheduleMode();
				int week = plan.weekNumber(index);
				// An undated plan shows the week number with a workout count; StartWeekday shows
				// the week number with the weekday name from formatDate.
				if(mode == CalendarStart.None) {
					int count = plan.countWorkoutsInWeek(index);
					return AppUtils.format(AppUtils.getString("PlanPaneWeekWorkoutFmt"), week, count);
				} else if(mode == CalendarStart.StartWeekday) {
					String date = plan.formatDate(index);
					return AppUtils.format(AppUtils.getString("PlanPaneWeekDateFmt"), week, date);
				} else {
					return plan.formatDate(index);
				}
			}
		}
		return null;
	}

	/**
	 * Maps the four race names to their localised plan titles; any other value gives null.
	 */
	static String getPlanName(PlanName raceName) {
		switch(raceName) {
		case FiveK:
			return AppUtils.getString("PlanNameFor5K");
		case HalfMarathon:
			return AppUtils.getString("PlanNameForHalfMarathon");
		case Marathon:
			return AppUtils.getString("PlanNameForMarathon");
		case TenK:
			return AppUtils.getString("PlanNameFor10K");
		default:
			return null;
		}
	}

	/**
	 * Maps the four race distances to their localised descriptions; any other value gives null.
	 */
	static String getPlanDescription(RaceDistance distance) {
		switch(distance) {
		case FiveK:
			return AppUtils.getString("PlanDescFor5K");
		case HalfMarathon:
			return AppUtils.getString("PlanDescForHalfMarathon");
		case Marathon:
			return AppUtils.getString("PlanDescForMarathon");
		case TenK:
			return AppUtils.getString("PlanDescFor10K");
		default:
			return null;
		}
	}

	/**
	 * Writes each registered plan's list position as its planIndex (0, 1, 2 and so on), which is
	 * the order loadAll reads plans in. It needs plans to be non-null.
	 */
	static void saveOrder() {
		SQLStatement stmt = SQLStatement.prepare("UPDATE plan SET planIndex=? WHERE planID=?");
		int index = 0;
		Iterator it = plans.iterator();
		while(it.hasNext()) {
			TrainingPlans plan = (TrainingPlans)it.next();
			stmt.bindInt(index++);
			stmt.bindInt(plan.getPlanId());
			stmt.step();
			// The one prepared statement is reset after each row so it can be bound again for the
			// next plan.
			stmt.deactivate();
		}
	}

	/**
	 * Only positive IDs count as saved; such plans are registered, written to the database, and
	 * given activity rows.
	 */
	static boolean isSavedId(int id) {
		return id > 0;
	}

	/**
	 * Builds the built-in 5K plan, which keeps the undated None schedule from createPlan and is
	 * always enabled. Its slots go from run/walk intervals to continuous runs and end with a 5K
	 * distance run. The final save writes all slots, since createPlan only stored the empty plan.
	 */
	static TrainingPlans createFiveKPlan(int id) {
		TrainingPlans plan = createPlan(id, PlanType.FiveK, PlanName.FiveK, RaceDistance.FiveK);
		plan.planEnabled = true;

		// Each null is a rest day; it takes a slot so the workouts that follow keep their day
		// positions and week numbers.
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 8, NoteType.Notes5K1, 1.0, 1.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 8, NoteType.NotesNone, 1.0, 1.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 8, NoteType.NotesNone, 1.0, 1.5);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.RunWalk, 7, NoteType.Notes5K2, 1.5, 1.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 7, NoteType.NotesNone, 1.5, 1.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 7, NoteType.NotesNone, 1.5, 1.5);
		plan.addActivity(null);
		plan.addActivity(null);

		// Four values give run 1, walk 1, run 3, walk 2.5 minutes, repeated 3 times: 3 × 7.5 =
		// 22.5 minutes of work.
		plan.addRunWalkActivity(Sport.RunWalk, 3, NoteType.Notes5K3, 1.0, 1.0, 3.0, 2.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 3, NoteType.NotesNone, 1.0, 1.0, 3.0, 2.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 3, NoteType.NotesNone, 1.0, 1.0, 3.0, 2.5);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.RunWalk, 2, NoteType.Notes5K4, 2.0, 2.0, 5.0, 2.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 2, NoteType.NotesNone, 2.0, 2.0, 5.0, 2.5);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 2, NoteType.NotesNone, 2.0, 2.0, 5.0, 2.5);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K5, 3.0, 3.0, 5.0, 5.0, 8.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K6, 5.0, 5.0, 12.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K7, 3.0, 3.0, 15.0);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K8, 5.0, 3.0, 5.0, 3.0, 9.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.NotesNone, 10.0, 5.0, 10.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K9, 3.0, 3.0, 18.0);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K10, 6.0, 3.0, 16.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.NotesNone, 3.0, 3.0, 20.0);
		plan.addActivity(null);
		// A single value makes one continuous Run step between the 5-minute walks, still run
		// through the run/walk builder.
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K11, 25.0);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K12, 20.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.NotesNone, 24.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.RunWalk, 1, NoteType.Notes5K13, 28.0);
		plan.addActivity(null);
		plan.addActivity(null);

		// From here the name shown is Sport.Run, but the step structure is the same single timed
		// run.
		plan.addRunWalkActivity(Sport.Run, 1, NoteType.Notes5K14, 22.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.Run, 1, NoteType.NotesNone, 26.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.Run, 1, NoteType.Notes5K15, 30.0);
		plan.addActivity(null);
		plan.addActivity(null);

		plan.addRunWalkActivity(Sport.Run, 1, NoteType.Notes5K16, 25.0);
		plan.addActivity(null);
		plan.addRunWalkActivity(Sport.Run, 1, NoteType.Notes5K17, 25.0);
		plan.addActivity(null);
		// The last workout is a distance run, so its length depends on the unit setting at
		// creation time: 3.1068… miles or 5 km.
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes5K18, DistanceTarget.Dist5K);
		plan.addActivity(null);

		// This second save stores every slot added above and updates the plan row already inserted
		// by createPlan.
		plan.save();
		return plan;
	}

	/**
	 * Builds the built-in 10K plan on a StartWeekday schedule from distance runs, timed walks and
	 * runs followed by strides. It is enabled only when the selected activity type is Run or
	 * Run5K.
	 */
	static TrainingPlans createTenKPlan(int id) {
		TrainingPlans plan = createPlan(id, PlanType.TenK, PlanName.TenK, RaceDistance.TenK);
		plan.setScheduleMode(CalendarStart.StartWeekday);
		ActivityType selectedType = AppUtils.getSelectedActivityType();
		// Unlike the 5K plan, this plan starts disabled unless the app's selected activity type is
		// Run or Run5K.
		plan.planEnabled = selectedType == ActivityType.Run || selectedType == ActivityType.Run5K;

		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K1, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K2, DistanceTarget.Dist2Half);
		plan.addWalkActivity(Sport.Walk, NoteType.Notes10K3, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K4, DistanceTarget.Dist2Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K5, DistanceTarget.Dist3Half);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K6, DistanceTarget.Dist2Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K7, DistanceTarget.Dist2);
		plan.addWalkActivity(Sport.Walk, NoteType.Notes10K8, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K9, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K10, DistanceTarget.Dist4Half);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K11, DistanceTarget.Dist5Half);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addWalkActivity(Sport.Walk, NoteType.Notes10K12, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addWalkActivity(Sport.Walk, NoteType.Notes10K13, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K14, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		// A run followed by strides: the Dist2Half run, then 3 rounds of 30 s fast running and 60
		// s walking.
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.Notes10K15, DistanceTarget.Dist2Half, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist6);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2, 4);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K16, DistanceTarget.Dist7);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K17, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2, 5);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K18, DistanceTarget.Dist8);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K19, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addActivity(null);

		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K20, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.Notes10K21, DistanceTarget.Dist10K);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);

		plan.save();
		return plan;
	}

	/**
	 * Builds the built-in half-marathon plan with the same mix of step types as the 10K plan; it
	 * ends on a DistHalfMarathon run and a 60-minute walk.
	 */
	static TrainingPlans createHalfMarathonPlan(int id) {
		TrainingPlans plan = createPlan(id, PlanType.HalfMarathon, PlanName.HalfMarathon, RaceDistance.HalfMarathon);
		plan.setScheduleMode(CalendarStart.StartWeekday);
		ActivityType selectedType = AppUtils.getSelectedActivityType();
		plan.planEnabled = selectedType == ActivityType.Run || selectedType == ActivityType.Run5K;

		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf1, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf2, DistanceTarget.Dist4);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesHalf3, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf4, DistanceTarget.Dist3);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf5, DistanceTarget.Dist5);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf6, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist6);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf7, DistanceTarget.Dist2);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesHalf8, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf9, DistanceTarget.Dist4);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf10, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf11, DistanceTarget.Dist7);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf12, DistanceTarget.Dist8);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf13, DistanceTarget.Dist9);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesHalf14, 30.0);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist6);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf15, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4Half);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf16, DistanceTarget.Dist3, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist10);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf17, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half, 4);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist11);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist6);
		plan.addActivity(null);

		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4, 5);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf18, DistanceTarget.Dist8);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf19, DistanceTarget.Dist3);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf20, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesHalf21, DistanceTarget.DistHalfMarathon);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);

		plan.save();
		return plan;
	}

	/**
	 * Builds the built-in marathon plan, the longest of the four, with long runs up to Dist20
	 * before its DistMarathon run; it uses the same enabling rule and StartWeekday schedule.
	 */
	static TrainingPlans createMarathonPlan(int id) {
		TrainingPlans plan = createPlan(id, PlanType.Marathon, PlanName.Marathon, RaceDistance.Marathon);
		plan.setScheduleMode(CalendarStart.StartWeekday);
		ActivityType selectedType = AppUtils.getSelectedActivityType();
		plan.planEnabled = selectedType == ActivityType.Run || selectedType == ActivityType.Run5K;

		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon1, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon2, DistanceTarget.Dist5);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesMarathon3, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon4, DistanceTarget.Dist3);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon5, DistanceTarget.Dist6);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon6, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon7, DistanceTarget.Dist4);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon8, DistanceTarget.Dist7);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 30.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon9, DistanceTarget.Dist8);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist9);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon10, DistanceTarget.Dist2);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesMarathon11, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon12, DistanceTarget.Dist6);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon13, DistanceTarget.Dist10);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 45.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4Half);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist12);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon14, DistanceTarget.Dist5);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon15, DistanceTarget.Dist14);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesMarathon16, 30.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist8);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon17, DistanceTarget.Dist3, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon18, DistanceTarget.Dist16);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5);
		plan.addActivity(null);

		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3, 4);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist17);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3, 5);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist18);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesMarathon19, 30.0);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist2Half, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist10);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half, 6);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist19);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon20, DistanceTarget.Dist3Half);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5Half);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3Half, 6);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon21, DistanceTarget.Dist20);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon22, DistanceTarget.Dist4);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist6);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3, 6);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon23, DistanceTarget.Dist15);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);

		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon24, DistanceTarget.Dist3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist5);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist3, 6);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist8);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);
		plan.addActivity(null);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon25, DistanceTarget.Dist4);
		plan.addActivity(null);
		plan.addRepeatedDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.Dist4, 3);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesMarathon26, DistanceTarget.Dist2);
		plan.addDistanceActivity(Sport.RunForDistance, NoteType.NotesNone, DistanceTarget.DistMarathon);
		plan.addWalkActivity(Sport.Walk, NoteType.NotesNone, 60.0);

		plan.save();
		return plan;
	}

	/**
	 * Creates a plan with the given ID and the name and description indexes of the chosen race, on
	 * the undated None schedule. The second parameter is the PlanType and the third the PlanName,
	 * despite their names. The plan is saved and registered at once, before any slots exist.
	 */
	private static TrainingPlans createPlan(int id, PlanType planType2, PlanName planType, RaceDistance planDescription) {
		TrainingPlans plan = new TrainingPlans();
		plan.planId = id;
		plan.planType = planType2;
		plan.name.setIndex(planType.getCode());
		plan.description.setIndex(planDescription.getValue());
		plan.scheduleMode = CalendarStart.None;
		// The plan row is inserted and the plan registered here, so the caller's later save takes
		// the UPDATE path.
		plan.save();
		return plan;
	}

	/**
	 * Writes the plan's settings to its row, updating it if saved is set and inserting it
	 * otherwise. The bind calls are positional, so their order must match the placeholders in each
	 * SQL string.
	 */
	private void savePlan() {
		SQLStatement stmt;
		if(saved) {
			stmt = SQLStatement
					.prepare("UPDATE plan SET planTypeID=?, nameID=?, nameStr=?, descID=?, descStr=?, date=?, weekday=?, dateType=?, calendarSync=?, currentActivityIndex=?, planEnabled=? WHERE planID=?");
			stmt.bindInt(planType.getCode());
			stmt.bindInt(name.getIndex());
			stmt.bindString(name.getCachedString());
			stmt.bindInt(description.getIndex());
			stmt.bindString(description.getCachedString());
			stmt.bindLocalDate(startDate);
			stmt.bindInt(weekStart);
			stmt.bindInt(scheduleMode.getValue());
			stmt.bindBoolean(calendarSync);
			// The update stores the normalised cursor from getCurrentIndex, which may move
			// currentIndex onto a valid slot as a side effect.
			stmt.bindInt(getCurrentIndex());
			stmt.bindBoolean(planEnabled);
			stmt.bindInt(planId);
			stmt.step();
			stmt.deactivate();
		} else {
			stmt = SQLStatement
					.prepare("INSERT INTO plan(planID, planTypeID, nameID, nameStr, descID, descStr, date,  weekday, dateType, calendarSync, currentActivityIndex, planEnabled) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			stmt.bindInt(planId);
			stmt.bindInt(planType.getCode());
			stmt.bindInt(name.getIndex());
			stmt.bindString(name.getCachedString());
			stmt.bindInt(description.getIndex());
			stmt.bindString(description.getCachedString());
			stmt.bindLocalDate(startDate);
			stmt.bindInt(weekStart);
			stmt.bindInt(scheduleMode.getValue());
			stmt.bindBoolean(calendarSync);
			// The insert stores the raw cursor, which is -1 for a new or copied plan.
			stmt.bindInt(currentIndex);
			stmt.bindBoolean(planEnabled);
			stmt.step();
			stmt.deactivate();
			// Setting this only after the insert makes every later call on this object take the
			// UPDATE path.
			saved = true;
		}
	}

	/**
	 * Removes every planActivity row of this plan; savePlanActivities calls it before writing the
	 * current slots again.
	 */
	private void deletePlanActivities() {
		SQLStatement stmt = SQLStatement.prepare("DELETE FROM planActivity WHERE planID=?");
		stmt.bindInt(planId);
		stmt.step();
		stmt.deactivate();
	}

	/**
	 * Replaces this plan's stored slots with the current list, inside a transaction. Plans whose
	 * ID fails isSavedId are skipped and keep no rows.
	 */
	private void savePlanActivities() {
		if(!isSavedId(planId)) {
			return;
		}
		SQLStatement stmt = SQLStatement.prepare("INSERT INTO planActivity(planID, activityIndex, activityID) VALUES (?, ?, ?)");
		// The delete and the inserts share one transaction; endTransactionIfOutermost ends it only
		// when no outer transaction is open, as during initPlans seeding or the copy constructor.
		SQLStatement.beginTransaction();
		deletePlanActivities();
		int index = 0;
		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			// A rest day is written as activity ID 0, and its index still takes a position so the
			// day numbering is kept.
			int activityId = activity == null ? 0 : activity.getId();
			stmt.bindInt(planId);
			stmt.bindInt(index);
			stmt.bindInt(activityId);
			stmt.step();
			stmt.deactivate();
			index++;
		}
		SQLStatement.endTransactionIfOutermost();
	}

	/**
	 * Adds this plan to both registry structures if its ID passes isSavedId, skipping a structure
	 * that already holds it, so repeated saves add no duplicates. plans and plansById must already
	 * exist.
	 */
	private void register() {
		if(isSavedId(planId)) {
			if(plans.indexOf(this) == -1) {
				plans.add(this);
			}
			if(plansById.get(planId) == null) {
				plansById.put(planId, this);
			}
		}
	}

	/**
	 * Returns null both when the registry is not loaded and when no plan has the ID.
	 */
	static TrainingPlans getPlanById(int id) {
		return plansById != null ? (TrainingPlans)plansById.get(id) : null;
	}

	/**
	 * Plans are available when the Plans feature tier check passes, or otherwise when the selected
	 * activity type is Run or Run5K.
	 */
	static boolean isPlanAvailable() {
		if(FeatureGate.checkTier(Feature.Plans)) {
			return true;
		}
		ActivityType selectedType = AppUtils.getSelectedActivityType();
		return selectedType == ActivityType.Run || selectedType == ActivityType.Run5K;
	}

	/**
	 * True if any registered plan of this type has every valid activity flagged; it needs plans to
	 * be non-null.
	 */
	static boolean isTypeCompleted(PlanType planType) {
		Iterator all = plans.iterator();
		while(all.hasNext()) {
			TrainingPlans plan = (TrainingPlans)all.next();
			if(plan.planType == planType && plan.allActivitiesFlagged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the registry and the formatters; the static methods that use plans without a null
	 * check must not run again before initPlans.
	 */
	static void releasePlans() {
		plans = null;
		plansById = null;
		weekdayFormat = null;
		dateFormat = null;
	}

	/**
	 * Needs plans to be non-null, so it is only valid between initPlans and releasePlans.
	 */
	static int getPlanCount() {
		return plans.size();
	}

	/**
	 * Counts plans that have at least one flagged activity.
	 */
	static int countFlaggedPlans() {
		int count = 0;
		Iterator it = plans.iterator();
		while(it.hasNext()) {
			TrainingPlans plan = (TrainingPlans)it.next();
			if(plan.hasFlaggedActivity()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts plans whose valid activities are all flagged; plans with no valid activity are not
	 * counted.
	 */
	static int countAllFlaggedPlans() {
		int count = 0;
		Iterator it = plans.iterator();
		while(it.hasNext()) {
			TrainingPlans plan = (TrainingPlans)it.next();
			if(plan.allActivitiesFlagged()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Whether a plan of the kind has every activity done.
	 */
	static boolean isDone(PlanType kind) {
		// An unloaded registry is treated as empty, so the result is false instead of a failure.
		for (Object item : plans != null ? plans : new ArrayList()) {
			TrainingPlans plan = (TrainingPlans) item;
			if (plan.getPlanType() == kind && plan.allActivitiesFlagged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Acts only when the activity carries a non-empty calendar event ID and the calendar can be
	 * used; in that case it logs the activity ID.
	 */
	static void deleteCalendarEvent(UserActivity activity2) {
		String eventId = activity2.getCalendarEventId();
		if(eventId != null && !eventId.isEmpty() && CalendarSettings.canUseCalendar(true)) {
			ApplicationLog.logFormatted("Plan deleteCalendarEventForPlanActivity", "%d", Integer.valueOf(activity2.getId()));
		}
	}

	static ArrayList<TrainingPlans> getPlans() {
		return plans;
	}

	/**
	 * Resets the registry and formatters, then loads all plans from the database. If nothing was
	 * loaded, it creates the four built-in plans in one transaction. It finally runs the
	 * autoAdjustAll pass over the built-in plans.
	 */
	static void initPlans() {
		ApplicationLog.logDebug("Plan init");
		plans = new ArrayList();
		plansById = new SparseArray();
		weekdayFormat = null;
		dateFormat = null;
		loadAll();
		if(getPlanCount() == 0) {
			SQLStatement.beginTransaction();

			// 5 km
			int id = 10000;
			// The built-in plans take IDs 10000 to 10003 in this order; save only picks IDs below
			// 10000 for new plans, so the two ranges do not meet.
			createFiveKPlan(id++);

			// 10 km
			createTenKPlan(id++);

			// Half-marathon
			createHalfMarathonPlan(id++);

			// Marathon
			createMarathonPlan(id++);

			// The four plan creations each open nested transactions, which commit together when
			// this outermost one ends.
			SQLStatement.endTransactionIfOutermost();
		}

		// Only built-in plan types with no flagged activity yet are changed: each valid activity
		// with a missing summary is unmarked and saved again.
		if(autoAdjustAll) {
			ArrayList allPlans = plans;
			Iterator it = allPlans.iterator();
			while(it.hasNext()) {
				TrainingPlans plan = (TrainingPlans)it.next();
				PlanType planType2 = plan.planType;
				if(planType2 == PlanType.FiveK || planType2 == PlanType.TenK || planType2 == PlanType.HalfMarathon
						|| planType2 == PlanType.Marathon) {
					if(!plan.hasFlaggedActivity()) {
						Iterator it2 = plan.getActivities().iterator();
						while(it2.hasNext()) {
							UserActivity activity = (UserActivity)it2.next();
							if(activity != null && UserActivity.isValidId(activity.getId()) && activity.hasMissingSummary()) {
								activity.setMissingSummary(false);
								activity.saveToDatabase();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes this plan from both registry structures; plans whose ID fails isSavedId were never
	 * registered and are skipped.
	 */
	private void removeFromRegistry() {
		if(!isSavedId(planId)) {
			return;
		}

		int id = planId;
		int index = plans.indexOf(this);
		if(index != -1) {
			plans.remove(index);
		}
		if(plansById.get(id) != null) {
			plansById.remove(id);
		}
	}

	/**
	 * Deletes the plan and its stored data. Calendar events are refreshed first while the slots
	 * are still present; then each activity is offered for deletion, the plan leaves the registry,
	 * and the plan and planActivity rows are deleted.
	 */
	private void delete() {
		refreshCalendarEvents();

		// Delete training plan activities
		Iterator it = new ArrayList(getActivities()).iterator();
		// The walk runs over a copy of the slot list, so it is not disturbed if deleting an
		// activity changes the plan's own list.
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			if(activity != null) {
				activity.deleteIfUnused();
			}
		}

		// Unregister plan
		int id = planId;
		// The ID is captured before unregistering and the row deletes below use the captured
		// value.
		removeFromRegistry();

		// Delete from database
		SQLStatement stmt = SQLStatement.prepare("DELETE FROM plan WHERE planID=?");
		stmt.bindInt(id);
		stmt.step();
		stmt.deactivate();

		// Delete from database
		stmt = SQLStatement.prepare("DELETE FROM planActivity WHERE planID=?");
		stmt.bindInt(id);
		stmt.step();
		stmt.deactivate();
	}

	// Internals
	private static final class IndexedActivity {
		/**
		 * -1 together with a null activity means findActivity found nothing.
		 */
		private final int index;
		private final UserActivity activity;

		IndexedActivity(int index, UserActivity activity) {
			this.index = index;
			this.activity = activity;
		}

		UserActivity getActivity() {
			return activity;
		}

		int getIndex() {
			return index;
		}
	}

	/**
	 * Creates and stores a single timed walk with no warm-up or cool-down, for example 30 minutes
	 * becomes one 1800 s Walk step run once. It is linked to the selected walk activity when one
	 * exists, then appended as the next slot.
	 */
	private void addWalkActivity(Sport sport, NoteType notes, double durationMinutes) {
		final UserActivity activity = new UserActivity(ActivityKind.Walk);
		activity.getNameObject().setIndex(sport.getCode());
		UserActivity summaryActivity = UserActivity.getSelectedOfType(ActivityKind.Walk);
		if(summaryActivity != null) {
			activity.setSummaryActivityId(summaryActivity.getId());
		}

		activity.setWarmUpTimesCount(0);
		activity.setCoolDownTimesCount(0);

		activity.getActivityNotes().setIndex(notes.getCode());

		Interval interval = createTimedStep(WorkoutStepType.Walk, durationMinutes * 60.0);
		activity.setWorkoutTimesCount(1);
		activity.getWorkoutIntervals().add(interval);

		activity.saveToDatabase();
		activity.clearChanged();

		addActivity(activity);
	}

	/**
	 * Creates and stores a single distance run with no warm-up or cool-down, sized by
	 * distanceMeters for the current unit. It is linked to the selected run activity when one
	 * exists, then appended.
	 */
	private void addDistanceActivity(Sport sport, NoteType notes, DistanceTarget distance) {
		final UserActivity activity = new UserActivity(ActivityKind.Run);
		activity.getNameObject().setIndex(sport.getCode());
		UserActivity summaryActivity = UserActivity.getSelectedOfType(ActivityKind.Run);
		if(summaryActivity != null) {
			activity.setSummaryActivityId(summaryActivity.getId());
		}

		activity.setWarmUpTimesCount(0);
		activity.setCoolDownTimesCount(0);

		activity.getActivityNotes().setIndex(notes.getCode());

		Interval interval = createDistanceStep(WorkoutStepType.Run, distance);
		activity.setWorkoutTimesCount(1);
		activity.getWorkoutIntervals().add(interval);

		activity.saveToDatabase();
		activity.clearChanged();

		addActivity(activity);
	}

	/**
	 * Creates a distance run followed by strides: the cool-down block holds a 30 s fast run and a
	 * 60 s walk and is repeated times.
	 */
	private void addRepeatedDistanceActivity(Sport sport, NoteType notes, DistanceTarget distance, int times) {
		final UserActivity activity = new UserActivity(ActivityKind.Run);
		activity.getNameObject().setIndex(sport.getCode());
		UserActivity summaryActivity = UserActivity.getSelectedOfType(ActivityKind.Run);
		if(summaryActivity != null) {
			activity.setSummaryActivityId(summaryActivity.getId());
		}

		// Only the warm-up count is cleared here; the cool-down count is set below from times.
		activity.setWarmUpTimesCount(0);

		activity.getActivityNotes().setIndex(notes.getCode());

		Interval run = createDistanceStep(WorkoutStepType.Run, distance);
		activity.setWorkoutTimesCount(1);
		activity.getWorkoutIntervals().add(run);

		// Fast/walk strides repeated after the run
		Interval fast = createTimedStep(WorkoutStepType.RunFast, 0.5 * 60.0);
		activity.getCoolDownIntervals().add(fast);

		Interval walk = createTimedStep(WorkoutStepType.Walk, 1.0 * 60.0);
		activity.getCoolDownIntervals().add(walk);

		// With times 3 the cool-down runs 3 × (30 + 60) = 270 s after the distance run.
		activity.setCoolDownTimesCount(times);
		activity.saveToDatabase();
		activity.clearChanged();

		addActivity(activity);
	}

	/**
	 * Every insert path goes through markActivityEnabled first, so a non-null activity gets its
	 * calendar link flag and is saved before it takes a slot; null rest days pass straight
	 * through.
	 */
	void addActivity(UserActivity activity) {
		markActivityEnabled(activity);
		activities.add(activity);
	}

	/**
	 * Inserting shifts every later slot one day later, which moves their week numbers and dates.
	 */
	void addActivityAt(UserActivity activity, int index) {
		markActivityEnabled(activity);
		activities.add(index, activity);
	}

	/**
	 * Removing shifts every later slot one day earlier; setActivityAt with null is the way to
	 * clear a day without moving the rest.
	 */
	void removeActivityAt(int index) {
		this.activities.remove(index);
	}

	/**
	 * Replaces one day in place; the index must already exist in the list.
	 */
	void setActivityAt(int index, UserActivity activity) {
		markActivityEnabled(activity);
		this.activities.set(index, activity);
	}

	/**
	 * Picks only the activities that already have calendar events. With none it returns early and
	 * leaves allActivities as it was; otherwise it marks the pass as partial and calls
	 * onCalendarUpdate.
	 */
	void refreshCalendarEvents() {
		ArrayList ids = activityIdsWithCalendarEvents();
		calendarActivities = ids;
		activityCount = ids.size();
		if(activityCount == 0) {
			return;
		}
		allActivities = false;
		onCalendarUpdate();
	}

	/**
	 * Same selection as refreshCalendarEvents, but it ends with notifyChanged instead of
	 * onCalendarUpdate.
	 */
	void updateCalendarSync() {
		ArrayList ids = activityIdsWithCalendarEvents();
		calendarActivities = ids;
		activityCount = ids.size();
		if(activityCount == 0) {
			return;
		}
		allActivities = false;
		notifyChanged();
	}

	/**
	 * Runs only when calendar sync is on and the schedule is StartDate or EndDate. It then selects
	 * every valid activity, marks the pass as covering all of them, and calls notifyChanged.
	 */
	void syncStartCalendar() {
		CalendarStart mode;
		if(!calendarSync) {
			return;
		}
		mode = scheduleMode;
		if(mode != CalendarStart.StartDate && mode != CalendarStart.EndDate) {
			return;
		}
		ArrayList ids = validActivityIds();
		calendarActivities = ids;
		activityCount = ids.size();
		if(activityCount == 0) {
			return;
		}
		allActivities = true;
		notifyChanged();
	}

	/**
	 * Same conditions and selection as syncStartCalendar, but it ends with onCalendarUpdate.
	 */
	void syncCalendarDates() {
		CalendarStart mode;
		if(!calendarSync) {
			return;
		}
		mode = scheduleMode;
		if(mode != CalendarStart.StartDate && mode != CalendarStart.EndDate) {
			return;
		}
		ArrayList ids = validActivityIds();
		calendarActivities = ids;
		activityCount = ids.size();
		if(activityCount == 0) {
			return;
		}
		allActivities = true;
		onCalendarUpdate();
	}

	// True when there is at least one valid activity and every valid activity is flagged
	boolean allActivitiesFlagged() {
		boolean foundValid = false;
		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			// Rest days and invalid IDs are ignored, so a plan of only nulls returns false.
			if(activity != null && UserActivity.isValidId(activity.getId())) {
				if(!activity.isFlagged()) {
					return false;
				}
				foundValid = true;
			}
		}
		return foundValid;
	}

	/**
	 * True as soon as one valid activity is flagged; rest days are skipped.
	 */
	boolean hasFlaggedActivity() {
		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			if(activity != null && UserActivity.isValidId(activity.getId()) && activity.isFlagged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true at each early exit: sync off, a schedule that is neither StartDate nor EndDate,
	 * an activity not in this plan (matched by ID), or an unusable calendar. Only when all checks
	 * pass does it log the activity ID and return false.
	 */
	boolean setCalendarEventForActivity(UserActivity activity2, boolean notifyIfNeeded, boolean notifyToSync) {
		CalendarStart mode;
		if(!calendarSync) {
			return true;
		}
		mode = scheduleMode;
		if(mode != CalendarStart.StartDate && mode != CalendarStart.EndDate) {
			return true;
		}
		if(indexOfActivity(activity2) < 0) {
			return true;
		}
		if(!CalendarSettings.canUseCalendar(true)) {
			return true;
		}
		ApplicationLog.logFormatted("Plan setCalendarEventForPlanActivity", "%d", Integer.valueOf(activity2.getId()));
		return false;
	}

	// Setters and getters

	boolean isCalendarSync() {
		return calendarSync;
	}

	boolean isPlanEnabled() {
		return planEnabled;
	}

	CalendarStart getScheduleMode() {
		return scheduleMode;
	}

	int getWeekStart() {
		return weekStart;
	}

	Timestamp getStartDate() {
		return startDate;
	}

	ArrayList<UserActivity> getActivities() {
		return activities;
	}

	/**
	 * Gives the date of a slot. The anchor is this week's weekStart day for StartWeekday, this
	 * week's Monday for None, and startDate otherwise. It adds the index in days: on a Monday
	 * anchor, index 9 falls on the Wednesday of the following week.
	 */
	Timestamp getDateForIndex(int activityIndex) {
		Timestamp date;
		CalendarStart mode = scheduleMode;
		if(mode == CalendarStart.StartWeekday) {
			date = weekdayDate(weekStart);
		} else if(mode == CalendarStart.None) {
			date = weekdayDate(2);
		} else {
			date = startDate;
		}

		int index = activityIndex;
		// EndDate counts back from the last slot: with 70 slots, index 69 becomes 0 and lands on
		// startDate, while index 0 becomes -69 days.
		if(scheduleMode == CalendarStart.EndDate) {
			index -= getActivities().size() - 1;
		}

		// Offset 0 keeps the anchor as it is, and a null startDate gives a null result.
		if(index != 0 && date != null) {
			Calendar calendar = AppUtils.newCalendar();
			calendar.setTime(date);
			calendar.add(Calendar.DATE, index);
			date = new Timestamp(calendar.getTime());
		}

		return date;
	}

	/**
	 * Formats a slot's date for display: date-based modes show the weekday name plus a medium
	 * date, while StartWeekday and None show only the weekday name. It returns null when the slot
	 * has no date.
	 */
	String formatDate(int index) {
		// The weekday formatter uses the app's chosen locale, while the medium date formatter uses
		// the default locale; both are shared and kept until the next reset.
		if(weekdayFormat == null) {
			weekdayFormat = new SimpleDateFormat("EEEE", LanguageManager.getLocale());
		}
		if(dateFormat == null) {
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		}

		Timestamp date = getDateForIndex(index);
		if(date == null) {
			return null;
		}

		switch(scheduleMode) {
		case StartDate:
		case EndDate:
			return AppUtils.format("%s %s", weekdayFormat.format(date), dateFormat.format(date));
		case StartWeekday:
		case None:
			return weekdayFormat.format(date);
		default:
			return null;
		}
	}

	/**
	 * Returns the cursor, moved onto a usable slot if needed. When the cursor is in range but on a
	 * null or invalid slot, it searches forward for an unflagged activity, then from the start,
	 * then for any valid one. For example, with [null, A flagged, null, B] and cursor 0, the
	 * result is 3. The result is -1 only when no valid activity exists.
	 */
	int getCurrentIndex() {
		if(currentIndex >= 0 && currentIndex < getActivities().size()) {
			UserActivity activity = getActivities().get(currentIndex);
			if(activity == null || !UserActivity.isValidId(activity.getId())) {
				// Each fallback stores its result straight into currentIndex, so the normalised
				// value is kept for later calls.
				currentIndex = findActivity(currentIndex, true).getIndex();
				if(currentIndex < 0) {
					currentIndex = findActivity(0, true).getIndex();
					if(currentIndex < 0) {
						currentIndex = findActivity(currentIndex, false).getIndex();
						if(currentIndex < 0) {
							currentIndex = findActivity(0, false).getIndex();
						}
					}
				}
			}
		} else {
			// An unset or out-of-range cursor goes to the first unflagged activity, or else to the
			// first valid one.
			currentIndex = findActivity(0, true).getIndex();
			if(currentIndex < 0) {
				currentIndex = findActivity(0, false).getIndex();
			}
		}
		return currentIndex;
	}

	/**
	 * A plan whose ID passes isSavedId can always be deleted; other plans are blocked if any valid
	 * activity refuses deletion.
	 */
	boolean canDelete() {
		if(isSavedId(planId)) {
			return true;
		}

		Iterator it = getActivities().iterator();
		while(it.hasNext()) {
			UserActivity activity = (UserActivity)it.next();
			if(activity != null && UserActivity.isValidId(activity.getId()) && !activity.canDelete()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * An unsaved plan has nothing stored, so true is returned without any action; a saved plan is
	 * deleted, since canDelete is true for saved IDs.
	 */
	boolean remove() {
		if(isSavedId(planId)) {
			if(!canDelete()) {
				return false;
			}
			delete();
		}
		return true;
	}

	/**
	 * Stores the plan. An ID that fails isSavedId is first replaced by one more than the largest
	 * planID below 10000, or by 1 when there is none; with plans 1, 2 and 5 stored, the new ID is
	 * 6. Then it writes the row and the slots, registers the plan, and rewrites the order.
	 */
	void save() {
		if(!isSavedId(planId)) {
			// The count query only tells whether any ID below the built-in range exists before the
			// highest one is fetched.
			SQLStatement statement = SQLStatement.prepare("SELECT COUNT(*) FROM plan WHERE planID < ?");
			statement.bindInt(10000);
			statement.step();
			int count = statement.columnInt();
			statement.deactivate();
			if(count > 0) {
				statement = SQLStatement.prepare("SELECT planID FROM plan WHERE planID < ? ORDER BY planID DESC LIMIT 1");
				statement.bindInt(10000);
				statement.step();
				planId = statement.columnInt() + 1;
				statement.deactivate();
			} else {
				planId = 1;
			}
		}

		// register must come before saveOrder so that a newly registered plan also gets a
		// planIndex.
		savePlan();
		savePlanActivities();
		register();
		saveOrder();
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	/**
	 * Uses the normalised cursor, so the result is null only when the plan holds no valid
	 * activity.
	 */
	UserActivity getCurrentActivity() {
		int index = getCurrentIndex();
		return index >= 0 ? getActivities().get(index) : null;
	}

	/**
	 * Returns the first unflagged valid activity at or after offset, and falls back to the first
	 * valid one from there; it returns null if none lies at or after offset.
	 */
	UserActivity findActivityAt(int offset) {
		IndexedActivity result = findActivity(offset, true);
		UserActivity activity = result.getActivity();
		if(activity == null) {
			result = findActivity(offset, false);
			activity = result.getActivity();
		}
		return activity;
	}

	/**
	 * Moves the cursor on to the next unflagged activity and returns it. It starts one past the
	 * cursor and wraps to 0 past the end; if nothing unflagged lies ahead it retries from 0, and
	 * then it accepts any valid activity. For example, with [A, B flagged, C] and cursor 0, the
	 * cursor moves to 2 and C is returned.
	 */
	UserActivity nextActivity() {
		IndexedActivity result;
		UserActivity activity;
		if(currentIndex >= 0 && currentIndex < getActivities().size()) {
			int next = currentIndex + 1;
			if(next >= getActivities().size()) {
				next = 0;
			}

			result = findActivity(next, true);
			currentIndex = result.getIndex();
			activity = result.getActivity();
			if(currentIndex < 0) {
				result = findActivity(0, true);
				currentIndex = result.getIndex();
				activity = result.getActivity();
				if(currentIndex < 0) {
					result = findActivity(0, false);
					currentIndex = result.getIndex();
					activity = result.getActivity();
				}
			}
		} else {
			result = findActivity(0, true);
			currentIndex = result.getIndex();
			activity = result.getActivity();
			if(currentIndex < 0) {
				result = findActivity(0, false);
				currentIndex = result.getIndex();
				activity = result.getActivity();
			}
		}

		return activity;
	}

	/**
	 * Returns the first valid activity whether or not it is flagged, ignoring the cursor; it
	 * returns null when there is none.
	 */
	UserActivity firstActivity() {
		IndexedActivity result = findActivity(0, false);
		return result.getActivity();
	}

	void setPlanEnabled(boolean enabled) {
		planEnabled = enabled;
	}

	void setCalendarSync(boolean sync) {
		calendarSync = sync;
	}

	void setScheduleMode(CalendarStart mode) {
		scheduleMode = mode;
	}

	void setWeekStart(int weekday) {
		weekStart = weekday;
	}

	void setStartDate(Timestamp date) {
		startDate = date;
	}

	MeasureOptions getName() {
		return name;
	}

	PlanType getPlanType() {
		return planType;
	}

	ModeAdapter getDescription() {
		return description;
	}

	int getPlanId() {
		return planId;
	}

	/**
	 * Makes an independent copy of a plan. It takes over the name, description, dates and
	 * schedule, but resets the cursor and sync state and starts enabled and unsaved. Every
	 * activity is copied as a new stored activity, and rest days stay null, all inside one
	 * transaction.
	 */
	TrainingPlans(TrainingPlans other) {
		this();
		planId = RaceDistance.None.getValue();
		planType = other.planType;
		name.setIndexAndString(other.getName().getIndex(), other.getName().getCachedString());
		description.setIndexAndString(other.getDescription().getIndex(), other.getDescription().getCachedString());
		startDate = other.startDate;
		weekStart = other.weekStart;
		scheduleMode = other.scheduleMode;
		currentIndex = -1;
		planEnabled = true;
		calendarSync = false;
		saved = false;
		calendarActivities = null;
		allActivities = false;
		activityCount = 0;

		// The transaction covers the plan row, every copied activity, and the slot rows, which
		// commit together when it is the outermost one.
		SQLStatement.beginTransaction();

		// The first save gives the copy its own ID, row and registry entry before any slot exists.
		save();

		Iterator it = other.getActivities().iterator();
		while(it.hasNext()) {
			UserActivity temp = (UserActivity)it.next();
			if(temp == null) {
				addActivity(null);
				continue;
			}

			// Each non-null source activity becomes a new UserActivity, so changing the copy does
			// not touch the source plan's activities.
			final UserActivity activity = new UserActivity(temp);
			addActivity(activity);
			activity.saveToDatabase();
			// Clears the changed mark on the copy once it is stored.
			activity.clearChanged();
		}
		// The second save writes the copied slots under the copy's ID.
		save();

		SQLStatement.endTransactionIfOutermost();
	}

	private void notifyChanged() {
		return;
	}

	/**
	 * Sets the calendar-event-linked flag on a non-null activity and saves it; an activity already
	 * flagged is left alone, so adding it again causes no extra write.
	 */
	private void markActivityEnabled(UserActivity activity) {
		if(activity == null) {
			return;
		}
		if(activity.isCalendarEventLinked()) {
			return;
		}
		activity.setCalendarEventLinked(true);
		activity.saveToDatabase();
	}

	private void onCalendarUpdate() {
		return;
	}
}
