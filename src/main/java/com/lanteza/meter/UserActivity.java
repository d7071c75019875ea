/*
 * Keeps the app's activities in a name-sorted list and an id map that mirror the activity and
 * activityInterval tables; each activity is a recording profile with target ranges, three interval
 * phases and its own settings. init deletes orphaned plan activities, loads rows and then
 * intervals, and seeds built-in activities under fixed ids when the table is empty or a rebuild
 * flag asks; it also subscribes a launch handler that adds further built-ins. save allocates an id
 * below 10000 when needed, inserts or updates the row, caches the object and re-sorts;
 * saveAllIntervals rewrites the interval rows separately. Selection lives both in the selected
 * column and in the objects, and setSelectedActivity updates the two together. The static members
 * need init to have run, and release undoes it.
 */
package com.lanteza.meter;

import android.os.Bundle;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class UserActivity {

	/**
	 * Held so release can unsubscribe this exact listener. init sets it and release resets it to
	 * null, so a second release does nothing.
	 */
	private static NotificationListener launchListener;
	/**
	 * Shared cache of every loaded or saved activity with a positive id, kept in name order by
	 * sortActivities. It is null before init and after release; the static methods that walk it
	 * check for null and then act as if it were empty.
	 */
	private static ArrayList<UserActivity> activities;
	/**
	 * The same objects keyed by id for getById. register only fills an empty slot, so the first
	 * object stored under an id stays there until unregister removes that id.
	 */
	private static SparseArray<UserActivity> activitiesById;
	/**
	 * When set before init finds existing rows, addIntervalActivities deletes the built-in
	 * interval activities 10000 to 10002 that deleteIfUnused allows and creates them again.
	 * addIntervalActivities clears the flag when done.
	 */
	static boolean rebuildIntervalActivities;
	/**
	 * Same role for the built-in activities 10003 to 10009 that addPresetActivities handles; that
	 * method clears it when done.
	 */
	static boolean rebuildPresetActivities;

	/**
	 * A value of zero or below means the activity has no row yet. save then allocates an id, and
	 * register, unregister, selectSelf and saveAllIntervals do nothing for it.
	 */
	private int id;
	private ActivityKind type;
	private NameValue name;
	/**
	 * Read by isSpeedBased and its aliases. The constructors and createActivityFlagged use it to
	 * pick the default bottom-left run cell stat.
	 */
	private boolean speedBased;
	/**
	 * DistanceUnit.AppSetting defers to AppUtils.distanceUnit through getDistanceMeasure, while
	 * getDistanceMeasureSetting returns the raw value.
	 */
	private DistanceUnit distanceMeasure;
	/**
	 * Mirror of the selected column. setSelectedActivity rewrites it on every cached activity,
	 * setting it true only where the id matches the chosen one.
	 */
	private boolean selected;
	private boolean inSummaries;
	private boolean filterLocations;
	/**
	 * Makes writeToDatabase choose INSERT when false and UPDATE when true. loadActivities and the
	 * first insert set it; the copy constructor resets it so a copy gets its own row.
	 */
	private boolean savedToDatabase;
	/**
	 * The intervals of each phase run in list order, and the phase repeats by its times count.
	 * getTotals multiplies the phase sums by that count when it is positive, and getFirstInterval
	 * skips a phase whose count is zero or below.
	 */
	private ArrayList<Interval> warmUpIntervals;
	private int warmUpTimesCount;
	private ArrayList<Interval> workoutIntervals;
	private int workoutTimesCount;
	private ArrayList<Interval> coolDownIntervals;
	private int coolDownTimesCount;
	private MetricField runCellTopLeftStat;
	private MetricField runCellBotLeftStat;
	private boolean runCellWeather;
	private DistanceInterval splitDistanceInterval;
	/**
	 * Zero means the activity is its own summary root. Any other value names the activity whose
	 * summaries include this one, as getSummaryRoot resolves it; summarizeActivities rewrites it
	 * per category.
	 */
	private int summaryActivityId;
	/**
	 * Each min and max pair is a target range, and zero means unset. countChanges counts a pair
	 * only when max exceeds min, while getSummaryText shows a pair when either end is above zero.
	 */
	private int heartRateMinTarget;
	private int heartRateMaxTarget;
	private double speedMinTarget;
	private double speedMaxTarget;
	private double paceMinTarget;
	private double paceMaxTarget;
	private int crankCadenceMinTarget;
	private int crankCadenceMaxTarget;
	private int powerMinTarget;
	private int powerMaxTarget;
	private int strideCadenceMinTarget;
	private int strideCadenceMaxTarget;
	private boolean dampenFastest;
	private boolean stopAtEnd;
	private boolean activityDone;
	/**
	 * Null when no calendar event is linked. loadActivities maps an empty stored string back to
	 * null.
	 */
	private String calendarEventId;
	/**
	 * Holds an index plus cached text. Built-in activities set the index from NoteType codes,
	 * which getNotesText turns into localized notes.
	 */
	private IndexedStringValue activityNotes;
	/**
	 * At init, deletePlanOrphans removes each flagged activity that neither planActivity nor run
	 * references.
	 */
	private boolean usedAsPlanActivity;
	/**
	 * For these settings AppSetting defers to a global in AppUtils, while Yes and No override it.
	 * The is methods further down resolve them to a boolean.
	 */
	private SettingChoice stopDetection;
	private SettingOption appOffline;
	private SettingChoice useIndoors;
	private SettingChoice useSteps;
	private SettingChoice useStepDistance;
	private LocationMode strideMeasure;
	/**
	 * Both constructors start it at -1; otherwise it is stored and copied exactly as given.
	 */
	private double strideLength;
	/**
	 * The ActivityKind constructor starts these at -1 for types that use a bike or shoes and at 0
	 * for the rest. setSelectedActivity stores Bike's active bike and Shoes' selected shoes on the
	 * current run, not these values.
	 */
	private int bikeId;
	private int shoesId;
	private boolean showProgressPage;
	private boolean cycleOffRoad;
	private boolean physicalActivity;
	private String stravaActivity;
	private String stravaSport;
	private int clActivityType;
	
	/**
	 * Base defaults for every instance. loadActivities calls it and then overwrites each column,
	 * and the other constructors call it first so their lists and name holder exist.
	 */
	private UserActivity() {
		id = 0;
		type = ActivityKind.None;
		name = new NameValue();
		speedBased = false;
		distanceMeasure = DistanceUnit.AppSetting;
		selected = false;
		inSummaries = true;
		filterLocations = true;
		savedToDatabase = false;
		warmUpIntervals = new ArrayList<Interval>();
		warmUpTimesCount = 1;
		workoutIntervals = new ArrayList<Interval>();
		workoutTimesCount = 1;
		coolDownIntervals = new ArrayList<Interval>();
		coolDownTimesCount = 1;
		// Every path except this bare constructor replaces both stats: loading, the ActivityKind
		// constructor and createActivityFlagged.
		runCellBotLeftStat = runCellTopLeftStat = MetricField.None;
		runCellWeather = true;
		splitDistanceInterval = DistanceInterval.Distance1;
		summaryActivityId = 0;
		heartRateMinTarget = 0;
		heartRateMaxTarget = 0;
		speedMinTarget = 0;
		speedMaxTarget = 0;
		paceMinTarget = 0;
		paceMaxTarget = 0;
		crankCadenceMinTarget = 0;
		crankCadenceMaxTarget = 0;
		powerMinTarget = 0;
		powerMaxTarget = 0;
		strideCadenceMinTarget = 0;
		strideCadenceMaxTarget = 0;
		dampenFastest = false;
		stopAtEnd = false;
		activityDone = false;
		calendarEventId = null;
		activityNotes = new ActivityTypeSpinnerModel();
		usedAsPlanActivity = false;
		stopDetection = SettingChoice.AppSetting;
		appOffline = SettingOption.AppSetting;
		useIndoors = SettingChoice.AppSetting;
		useSteps = SettingChoice.AppSetting;
		useStepDistance = SettingChoice.AppSetting;
		strideMeasure = LocationMode.AppSetting;
		strideLength = -1;
		bikeId = 0;
		shoesId = 0;
		showProgressPage = false;
		cycleOffRoad = false;
		physicalActivity = true;
		stravaActivity = null;
		stravaSport = null;
		clActivityType = 0;
	}

	/**
	 * Makes a new, unsaved activity from an existing one. The id stays 0, so save allocates a
	 * fresh id and inserts a row. Selection, done, calendar and plan flags start cleared.
	 */
	UserActivity(UserActivity activity) {
		this();
		id = 0;
		type = activity.getType();
		// Copied by name id and string, so the copy does not share the source's NameValue.
		name.set(activity.getNameObject().getNameId(), activity.getNameObject().getNameStr());
		speedBased = activity.isSpeedBased();
		distanceMeasure = activity.getDistanceMeasureSetting();
		selected = false;
		inSummaries = activity.isInSummaries();
		filterLocations = activity.isFilterLocations();
		savedToDatabase = false;
		// Each interval is copied with new Interval(interval), so editing the copy's phases leaves
		// the source's lists untouched.
		for (Interval interval : activity.getWarmUpIntervals()) {
			warmUpIntervals.add(new Interval(interval));
		}
		warmUpTimesCount = activity.getWarmUpTimesCount();
		for (Interval interval : activity.getWorkoutIntervals()) {
			workoutIntervals.add(new Interval(interval));
		}
		workoutTimesCount = activity.getWorkoutTimesCount();
		for (Interval interval : activity.getCoolDownIntervals()) {
			coolDownIntervals.add(new Interval(interval));
		}
		coolDownTimesCount = activity.getCoolDownTimesCount();
		runCellTopLeftStat = activity.getRunCellTopLeftStat();
		runCellBotLeftStat = activity.getRunCellBotLeftStat();
		runCellWeather = activity.isRunCellWeather();
		splitDistanceInterval = activity.getSplitDistanceInterval();
		// The copy joins the source's summary group. A source with id 7 and summary 6 gives the
		// copy 6; a source with id 4 and summary 0 gives the copy 4, the source itself.
		summaryActivityId = (activity.getSummaryActivityId() == 0) ? activity.getId() : activity.getSummaryActivityId();
		heartRateMinTarget = activity.getHeartRateMinTarget();
		heartRateMaxTarget = activity.getHeartRateMaxTarget();
		speedMinTarget = activity.getSpeedMinTarget();
		speedMaxTarget = activity.getSpeedMaxTarget();
		paceMinTarget = activity.getPaceMinTarget();
		paceMaxTarget = activity.getPaceMaxTarget();
		crankCadenceMinTarget = activity.getCrankCadenceMinTarget();
		crankCadenceMaxTarget = activity.getCrankCadenceMaxTarget();
		powerMinTarget = activity.getPowerMinTarget();
		powerMaxTarget = activity.getPowerMaxTarget();
		strideCadenceMinTarget = activity.getStrideCadenceMinTarget();
		strideCadenceMaxTarget = activity.getStrideCadenceMaxTarget();
		dampenFastest = activity.isDampenFastest();
		stopAtEnd = activity.isStopAtEnd();
		activityDone = false;
		calendarEventId = null;
		// Notes are copied by value into the copy's own holder.
		activityNotes.setIndexAndString(activity.getActivityNotes().getIndex(), activity.getActivityNotes().getCachedString());
		usedAsPlanActivity = false;
		stopDetection = activity.getStopDetectionSetting();
		appOffline = activity.getAppOfflineSetting();
		useIndoors = activity.getUseIndoorsSetting();
		useSteps = activity.getUseStepsSetting();
		useStepDistance = activity.getUseStepDistanceSetting();
		strideMeasure = activity.getStrideMeasureSetting();
		strideLength = activity.getStrideLength();
		bikeId = activity.getBikeId();
		shoesId = activity.getShoesId();
		showProgressPage = activity.isShowProgressPage();
		// cycleOffRoad and clActivityType have no getter here, and the Strava getters substitute a
		// type default for an empty value. These fields are therefore read directly, so a null
		// stays null in the copy.
		cycleOffRoad = activity.cycleOffRoad;
		physicalActivity = activity.isPhysicalActivity();
		stravaActivity = activity.stravaActivity;
		stravaSport = activity.stravaSport;
		clActivityType = activity.clActivityType;
	}

	/**
	 * Defaults derive from ActivityTypeInfo for the type. Steps and step distance are forced to No
	 * when the type has no step support. bikeId and shoesId start at -1 for types that use them
	 * and at 0 otherwise.
	 */
	UserActivity(ActivityKind activityType) {
		this();
		ActivityTypeInfo typeInfo = ActivityTypeInfo.forType(activityType);
		id = 0;
		type = activityType;
		speedBased = typeInfo.isSpeedBased();
		distanceMeasure = DistanceUnit.AppSetting;
		selected = false;
		inSummaries = true;
		filterLocations = true;
		savedToDatabase = false;
		warmUpIntervals = new ArrayList<Interval>();
		warmUpTimesCount = 1;
		workoutIntervals = new ArrayList<Interval>();
		workoutTimesCount = 1;
		coolDownIntervals = new ArrayList<Interval>();
		coolDownTimesCount = 1;
		// Speed-based types show distance in the bottom-left run cell, and the rest show speed or
		// pace. The top-left cell is run time either way.
		if (typeInfo.isSpeedBased()) {
			runCellTopLeftStat = MetricField.RunTime;
			runCellBotLeftStat = MetricField.Distance;
		} else {
			runCellTopLeftStat = MetricField.RunTime;
			runCellBotLeftStat = MetricField.SpeedPace;
		}
		runCellWeather = true;
		splitDistanceInterval = typeInfo.getSplitDistanceInterval();
		summaryActivityId = 0;
		heartRateMinTarget = 0;
		heartRateMaxTarget = 0;
		speedMinTarget = 0;
		speedMaxTarget = 0;
		paceMinTarget = 0;
		paceMaxTarget = 0;
		crankCadenceMinTarget = 0;
		crankCadenceMaxTarget = 0;
		powerMinTarget = 0;
		powerMaxTarget = 0;
		strideCadenceMinTarget = 0;
		strideCadenceMaxTarget = 0;
		dampenFastest = false;
		stopAtEnd = false;
		activityDone = false;
		calendarEventId = null;
		activityNotes = new ActivityTypeSpinnerModel();
		usedAsPlanActivity = false;
		stopDetection = SettingChoice.AppSetting;
		appOffline = SettingOption.AppSetting;
		useIndoors = SettingChoice.AppSetting;
		// Types without step support are pinned to No, so changing the app-wide step settings
		// cannot turn steps on for them through isUseSteps or isUseStepDistance.
		if (typeInfo.supportsSteps()) {
			useSteps = SettingChoice.AppSetting;
			useStepDistance = SettingChoice.AppSetting;
		} else {
			useSteps = SettingChoice.No;
			useStepDistance = SettingChoice.No;
		}
		strideMeasure = LocationMode.AppSetting;
		strideLength = -1;
		bikeId = typeInfo.usesBike() ? -1 : 0;
		shoesId = typeInfo.usesShoes() ? -1 : 0;
		showProgressPage = false;
		cycleOffRoad = false;
		physicalActivity = true;
		stravaActivity = null;
		stravaSport = null;
		clActivityType = 0;
	}

	/**
	 * Order matters here. Orphans are deleted before loading so they never enter the cache, and
	 * activities load before intervals because loadIntervals attaches rows through getById.
	 * Returns true only when the table was empty and the defaults were seeded.
	 */
	static boolean init() {
		ApplicationLog.logDebug("Activity init");
		activities = new ArrayList<UserActivity>();
		activitiesById = new SparseArray<UserActivity>();
		// The launch handler adds the seven-minute workout and the treadmill activities. Each
		// adder checks its DoneFlagStore flag, so once a flag is set later launches add nothing
		// for it.
		EventHub.subscribe("ABApplicationDidFinishLaunchingNotification", launchListener = new NotificationListener() {
			@Override
			public void onNotification(String notificationName, Object notification) {
				switch (notificationName) {
					case "ABApplicationDidFinishLaunchingNotification":
						addSevenMinuteWorkoutTask();
						addTreadmillTask();
						break;
				}
			}
		});
		deletePlanOrphans();
		loadActivities();
		loadIntervals();
		int size = activities.size();
		// On an empty table everything is seeded in one transaction. Defaults come first because
		// the interval activities take summaries from ids 1, 2 and 4, and the preset activities
		// from getSelectedOfType; both need the defaults already cached.
		if (size == 0) {
			SQLStatement.beginTransaction();
			addDefaultActivities();
			addIntervalActivities();
			addPresetActivities();
			SQLStatement.endTransactionIfOutermost();
		} else {
			// With existing rows, the rebuild flags decide whether the built-in interval and
			// preset activities are recreated. On the seeding path both add methods run
			// unconditionally and clear their flags.
			if (rebuildIntervalActivities) {
				addIntervalActivities();
			}
			if (rebuildPresetActivities) {
				addPresetActivities();
			}
		}
		// size was read before seeding, so it describes the table as loaded.
		return size == 0;
	}

	/**
	 * Unsubscribes the launch listener and drops both caches. init must run again before getById
	 * or save, because both use the caches directly.
	 */
	static void release() {
		NotificationListener listener = launchListener;
		if (listener != null) {
			EventHub.unsubscribeAll(listener);
			launchListener = null;
		}
		activities = null;
		activitiesById = null;
	}

	/**
	 * Tries the default type first, then any type. Both lookups pass over activities that
	 * Plan.findPlanActivity finds, and the result is null when none qualifies.
	 */
	static UserActivity getCurrent() {
		UserActivity selectedOfType = getSelectedOfType(ActivityTypeInfo.getDefaultType());
		if (selectedOfType == null) {
			selectedOfType = getEarliest();
		}
		return selectedOfType;
	}

	/**
	 * Maps the start type to seeded ids. Run5K takes the first activity of plan 10000 when that
	 * plan and activity exist, and falls back to 1. Walk takes 2, Cycle takes 4, and every other
	 * type takes 1; these are the ids addDefaultActivities gives Run, Walk and Cycle.
	 */
	static void selectDefaultForActivityType() {
		UserActivity item = null;
		int activityId = 0;
		ActivityType type = AppUtils.getStartActivityType();
		switch (type) {
			case Run5K:
				TrainingPlans plan = TrainingPlans.getPlanById(10000);
				if (plan != null) {
					item = plan.firstActivity();
					if (item != null) {
						activityId = item.id;
					}
				}
				if (activityId != 0) {
					selectActivity(activityId);
				} else {
					selectActivity(1);
				}
				break;
			case Walk:
				selectActivity(2);
				break;
			case Cycle:
				selectActivity(4);
				break;
			default:
				selectActivity(1);
				break;
		}
	}

	/**
	 * A flagged activity wins on the first pass. If none is flagged, selectCurrentActivity selects
	 * getCurrent's result, which writes the database and publishes notifications, and the list is
	 * scanned again. A read can therefore change the selection.
	 */
	static UserActivity getSelected() {
		ArrayList<UserActivity> list = activities;
		UserActivity item = null;
		if (list != null) {
			Iterator<UserActivity> iterator = list.iterator();
			while (true) {
				if (iterator.hasNext()) {
					UserActivity activity = iterator.next();
					if (activity.selected) {
						item = activity;
						break;
					}
				} else {
					break;
				}
			}
		}
		// It is still null after the second pass only when no activity qualifies or the cache is
		// null; that case is logged.
		if (item == null) {
			selectCurrentActivity();
			ArrayList<UserActivity> list2 = activities;
			if (list2 != null) {
				Iterator<UserActivity> iterator = list2.iterator();
				while (true) {
					if (iterator.hasNext()) {
						UserActivity activity = iterator.next();
						if (activity.selected) {
							item = activity;
							break;
						}
					} else {
						break;
					}
				}
			}
		}
		if (item == null) {
			ApplicationLog.logPair("ABActivity selectedActivity", "activity null");
		}
		return item;
	}

	/**
	 * selectName is a string key passed to the selected activity's localizeName. The result is
	 * null when nothing is selected.
	 */
	static String getSelectedText(String selectName) {
		String localizeName;
		UserActivity selected = getSelected();
		if (selected != null) {
			localizeName = selected.localizeName(selectName);
		} else {
			localizeName = null;
		}
		return localizeName;
	}

	/**
	 * These accessors all go through getSelected, so they may select an activity as a side effect.
	 * They fall back to false or 0 when nothing can be selected.
	 */
	static boolean isSelectedAppOffline() {
		UserActivity selected = getSelected();
		return selected != null ? selected.isAppOffline() : false;
	}

	static int getSelectedBikeId() {
		UserActivity selected = getSelected();
		return selected != null ? selected.getBikeId() : 0;
	}

	static int getSelectedId() {
		UserActivity selected = getSelected();
		return selected != null ? selected.id : 0;
	}

	static int getSelectedShoesId() {
		UserActivity selected = getSelected();
		return selected != null ? selected.getShoesId() : 0;
	}

	static boolean isSelectedStopDetection() {
		UserActivity selected = getSelected();
		return selected != null ? selected.isStopDetection() : false;
	}

	static boolean isSelectedUseIndoors() {
		UserActivity selected = getSelected();
		return selected != null ? selected.isUseIndoors() : false;
	}

	static boolean isSelectedUseStepDistance() {
		UserActivity selected = getSelected();
		return selected != null ? selected.isUseStepDistance() : false;
	}

	static boolean isSelectedUseSteps() {
		UserActivity selected = getSelected();
		return selected != null ? selected.isUseSteps() : false;
	}

	/**
	 * Reads the lowest-id non-plan activity of that type, not the selected one. Returns false when
	 * the type has none.
	 */
	static boolean isTypeSpeedBased(ActivityKind activityType) {
		UserActivity ofType = getSelectedOfType(activityType);
		return ofType == null ? false : ofType.speedBased;
	}

	/**
	 * Returns a new list in the cache's name order, so callers can change the list without
	 * touching the cache. The activities in it are the cached objects themselves.
	 */
	static ArrayList<UserActivity> getActivities(boolean excludePlanActivities) {
		ArrayList<UserActivity> result = new ArrayList<UserActivity>();
		ArrayList<UserActivity> list = activities;
		if (list != null) {
			for (UserActivity activity : list) {
				if (excludePlanActivities && activity.usedAsPlanActivity) {
					continue;
				}
				result.add(activity);
			}
		}
		return result;
	}

	/**
	 * Seeds the twelve fixed ids 1 to 12. Hike goes under walk 2, cross-country ski under downhill
	 * ski 6, mountain cycle under cycle 4, and nordic walk under walk 2. createActivity has
	 * already inserted each row, so the extra save writes the summary id as an update.
	 */
	private static void addDefaultActivities() {
		createActivity(1, ActivityKind.Run, Sport.Run);
		createActivity(2, ActivityKind.Walk, Sport.Walk);
		UserActivity hike = createActivity(3, ActivityKind.Hike, Sport.Hike);
		hike.summaryActivityId = 2;
		hike.save();
		createActivity(4, ActivityKind.Cycle, Sport.Cycle);
		createActivity(5, ActivityKind.Swim, Sport.Swim);
		createActivity(6, ActivityKind.DownhillSki, Sport.DownhillSki);
		UserActivity crossCountrySki = createActivity(7, ActivityKind.CrossCountrySki, Sport.CrossCountrySki);
		crossCountrySki.summaryActivityId = 6;
		crossCountrySki.save();
		createActivity(8, ActivityKind.Skate, Sport.Skate);
		UserActivity mountainCycle = createActivity(9, ActivityKind.MountainCycle, Sport.MountainCycle);
		mountainCycle.summaryActivityId = 4;
		mountainCycle.save();
		createActivity(10, ActivityKind.Car, Sport.Car);
		UserActivity nordicWalk = createActivity(11, ActivityKind.NordicWalk, Sport.NordicWalk);
		nordicWalk.summaryActivityId = 2;
		nordicWalk.save();
		createActivity(12, ActivityKind.Row, Sport.Row);
	}

	/**
	 * Counts usage per summary root: each activity row adds 1 to its root, and each run row adds 1
	 * to the root of its activity. Roots are sorted by count, most first, with ties going to the
	 * lower id. The first root of each category becomes that category's summary, and every
	 * activity of the category whose root differs is moved under it.
	 */
	static void summarizeActivities() {
		final SparseIntArray counts = new SparseIntArray();
		SQLStatement statement = new SQLStatement("SELECT activityID FROM activity");
		while (statement.step()) {
			UserActivity item = UserActivity.getById(statement.columnInt());
			if (item != null) {
				int summaryActivityId = item.summaryActivityId;
				if (summaryActivityId == 0) {
					summaryActivityId = item.id;
				}
				// SparseIntArray.get returns 0 for a missing key, so the first hit stores 1 and
				// each later hit adds one.
				int count = counts.get(summaryActivityId);
				if (count < 0) {
					count = 0;
				}
				if (count > 0) {
					counts.put(summaryActivityId, count + 1);
				} else {
					counts.put(summaryActivityId, 1);
				}
			}
		}
		statement.close();
		SQLStatement runStatement = new SQLStatement("SELECT activityID FROM run");
		while (runStatement.step()) {
			UserActivity item = UserActivity.getById(runStatement.columnInt());
			if (item != null) {
				int summaryActivityId = item.summaryActivityId;
				if (summaryActivityId == 0) {
					summaryActivityId = item.id;
				}
				int count = counts.get(summaryActivityId);
				if (count < 0) {
					count = 0;
				}
				if (count > 0) {
					counts.put(summaryActivityId, count + 1);
				} else {
					counts.put(summaryActivityId, 1);
				}
			}
		}
		runStatement.close();
		int size = counts.size();
		// The ids are boxed so Arrays.sort can take the comparator over the counts.
		Integer[] rootIds = new Integer[size];
		for (int i = 0; i < size; i++) {
			rootIds[i] = counts.keyAt(i);
		}
		// Most used activities first, ties by id
		Arrays.sort(rootIds, new Comparator<Integer>() {
			@Override
			public int compare(Integer num1, Integer num2) {
				int count = counts.get(num1);
				if (count < 0) {
					count = 0;
				}
				int count2 = counts.get(num2);
				if (count2 < 0) {
					count2 = 0;
				}
				if (count < count2) {
					return 1;
				}
				if (count > count2) {
					return -1;
				}
				return num1.compareTo(num2);
			}
		});
		// rootIds is in sorted order, so the first root put for a category is its most used one
		// and later roots are ignored. For example, run-category roots 20 with count 7 and 1 with
		// count 5 leave 20 as that category's summary.
		Map<ActivityCategory, Integer> summaryByCategory = new HashMap<ActivityCategory, Integer>();
		for (int i = 0; i < size; i++) {
			Integer rootId = rootIds[i];
			UserActivity item = UserActivity.getById(rootId);
			if (item != null) {
				ActivityCategory activityType = item.getActivityType();
				if (summaryByCategory.get(activityType) == null) {
					summaryByCategory.put(activityType, rootId);
				}
			}
		}
		// In that example, activity 1 (root 1) and activity 10001 (root 1) both map to 20, while
		// activity 20, already its own root, is left out. Changes are collected here and applied
		// after this SELECT is closed, so no row is written while the statement is being stepped.
		SparseIntArray newSummaryIds = new SparseIntArray();
		SQLStatement activityStatement = new SQLStatement("SELECT activityID FROM activity");
		while (activityStatement.step()) {
			UserActivity item = UserActivity.getById(activityStatement.columnInt());
			if (item != null) {
				Integer chosenId = summaryByCategory.get(item.getActivityType());
				if (chosenId != null && item.getSummaryRoot().id != chosenId.intValue()) {
					newSummaryIds.put(item.id, chosenId);
				}
			}
		}
		activityStatement.close();
		for (int i = 0; i < newSummaryIds.size(); i++) {
			int activityId = newSummaryIds.keyAt(i);
			UserActivity item = UserActivity.getById(activityId);
			if (item != null) {
				int summaryId = newSummaryIds.get(activityId);
				if (summaryId >= 0) {
					UserActivity summary = UserActivity.getById(summaryId);
					if (summary != null) {
						ApplicationLog.logFormatted("Activity summarizeActivities", "%s => %s", item.getName(), summary.getName());
						item.summaryActivityId = summaryId;
						item.save();
					}
				}
			}
		}
		// Published once after all saves, even when nothing was moved.
		EventHub.publish("ActivitySummariesChangedNotification");
	}

	/**
	 * Finds the lowest id over every type, skipping plan activities. The cache is in name order,
	 * so the whole list is scanned for the minimum.
	 */
	private static UserActivity getEarliest() {
		UserActivity activity = null;
		ArrayList<UserActivity> list = activities;
		if (list != null) {
			for (UserActivity candidate : list) {
				if (TrainingPlans.findPlanActivity(candidate.id) == null && (activity == null || candidate.id < activity.id)) {
					activity = candidate;
				}
			}
		}
		return activity;
	}

	/**
	 * Each built-in interval activity has a warm-up of run time 300, a workout of fast 90 then
	 * slow 60 repeated 4 times, and a cool-down of 300. getTotals gives 300 + (90 + 60) * 4 + 300
	 * = 1200. Summaries go to the defaults 4, 1 and 2 when those exist; otherwise they stay 0.
	 */
	static void addIntervalActivities() {
		if (discardIfIntervalsPending(10000)) {
			UserActivity cycleIntervals = createActivity(10000, ActivityKind.Cycle, Sport.CycleIntervals);
			// addInterval returns the interval it appended, so its run time is set in the same
			// statement.
			addInterval(cycleIntervals, MeasureKind.RunTime, WorkoutStepType.WarmUp, cycleIntervals.warmUpIntervals).setRunTime(300);
			addInterval(cycleIntervals, MeasureKind.RunTime, WorkoutStepType.RideFast, cycleIntervals.workoutIntervals).setRunTime(90);
			addInterval(cycleIntervals, MeasureKind.RunTime, WorkoutStepType.RideSlow, cycleIntervals.workoutIntervals).setRunTime(60);
			addInterval(cycleIntervals, MeasureKind.RunTime, WorkoutStepType.CoolDown, cycleIntervals.coolDownIntervals).setRunTime(300);
			cycleIntervals.workoutTimesCount = 4;
			UserActivity summary = getById(4);
			if (summary != null) {
				cycleIntervals.summaryActivityId = summary.id;
			}
			// createActivity already inserted the row. This save updates it with the repeat count
			// and summary, and saveAllIntervals then writes the interval rows.
			cycleIntervals.save();
			cycleIntervals.saveAllIntervals();
		}
		if (discardIfIntervalsPending(10001)) {
			UserActivity runIntervals = createActivity(10001, ActivityKind.Run, Sport.RunIntervals);
			addInterval(runIntervals, MeasureKind.RunTime, WorkoutStepType.WarmUp, runIntervals.warmUpIntervals).setRunTime(300);
			addInterval(runIntervals, MeasureKind.RunTime, WorkoutStepType.RunFast, runIntervals.workoutIntervals).setRunTime(90);
			addInterval(runIntervals, MeasureKind.RunTime, WorkoutStepType.RunSlow, runIntervals.workoutIntervals).setRunTime(60);
			addInterval(runIntervals, MeasureKind.RunTime, WorkoutStepType.CoolDown, runIntervals.coolDownIntervals).setRunTime(300);
			runIntervals.setWorkoutTimesCount(4);
			UserActivity summary = getById(1);
			if (summary != null) {
				runIntervals.summaryActivityId = summary.id;
			}
			runIntervals.save();
			runIntervals.saveAllIntervals();
		}
		if (discardIfIntervalsPending(10002)) {
			UserActivity walkIntervals = createActivity(10002, ActivityKind.Walk, Sport.WalkIntervals);
			addInterval(walkIntervals, MeasureKind.RunTime, WorkoutStepType.WarmUp, walkIntervals.warmUpIntervals).setRunTime(300);
			addInterval(walkIntervals, MeasureKind.RunTime, WorkoutStepType.WalkFast, walkIntervals.workoutIntervals).setRunTime(90);
			addInterval(walkIntervals, MeasureKind.RunTime, WorkoutStepType.WalkSlow, walkIntervals.workoutIntervals).setRunTime(60);
			addInterval(walkIntervals, MeasureKind.RunTime, WorkoutStepType.CoolDown, walkIntervals.coolDownIntervals).setRunTime(300);
			walkIntervals.setWorkoutTimesCount(4);
			UserActivity summary = getById(2);
			if (summary != null) {
				walkIntervals.summaryActivityId = summary.id;
			}
			walkIntervals.save();
			walkIntervals.saveAllIntervals();
		}
		rebuildIntervalActivities = false;
	}

	/**
	 * Each built-in preset has one workout interval measured by distance or by run time, with no
	 * length or run time set here. It does not stop at the end and is summarized under
	 * getSelectedOfType of its type. Every id, the time-based ones included, goes through
	 * discardIfDistancePending.
	 */
	static void addPresetActivities() {
		if (discardIfDistancePending(10003)) {
			UserActivity cycleForDistance = createActivity(10003, ActivityKind.Cycle, Sport.CycleForDistance);
			cycleForDistance.setStopAtEnd(false);
			UserActivity summary = getSelectedOfType(ActivityKind.Cycle);
			if (summary != null) {
				cycleForDistance.summaryActivityId = summary.id;
			}
			addInterval(cycleForDistance, MeasureKind.Distance, WorkoutStepType.Ride, cycleForDistance.workoutIntervals);
			cycleForDistance.save();
			cycleForDistance.saveAllIntervals();
		}
		if (discardIfDistancePending(10004)) {
			UserActivity cycleForTime = createActivity(10004, ActivityKind.Cycle, Sport.CycleForTime);
			cycleForTime.setStopAtEnd(false);
			UserActivity summary = getSelectedOfType(ActivityKind.Cycle);
			if (summary != null) {
				cycleForTime.summaryActivityId = summary.id;
			}
			addInterval(cycleForTime, MeasureKind.RunTime, WorkoutStepType.Ride, cycleForTime.workoutIntervals);
			cycleForTime.save();
			cycleForTime.saveAllIntervals();
		}
		if (discardIfDistancePending(10005)) {
			UserActivity runForDistance = createActivity(10005, ActivityKind.Run, Sport.RunForDistance);
			runForDistance.setStopAtEnd(false);
			UserActivity summary = getSelectedOfType(ActivityKind.Run);
			if (summary != null) {
				runForDistance.summaryActivityId = summary.id;
			}
			addInterval(runForDistance, MeasureKind.Distance, WorkoutStepType.Run, runForDistance.workoutIntervals);
			runForDistance.save();
			runForDistance.saveAllIntervals();
		}
		if (discardIfDistancePending(10006)) {
			UserActivity runForTime = createActivity(10006, ActivityKind.Run, Sport.RunForTime);
			runForTime.setStopAtEnd(false);
			UserActivity summary = getSelectedOfType(ActivityKind.Run);
			if (summary != null) {
				runForTime.summaryActivityId = summary.id;
			}
			addInterval(runForTime, MeasureKind.RunTime, WorkoutStepType.Run, runForTime.workoutIntervals);
			runForTime.save();
			runForTime.saveAllIntervals();
		}
		if (discardIfDistancePending(10007)) {
			UserActivity walkForDistance = createActivity(10007, ActivityKind.Walk, Sport.WalkForDistance);
			walkForDistance.setStopAtEnd(false);
			UserActivity summary = getSelectedOfType(ActivityKind.Walk);
			if (summary != null) {
				walkForDistance.summaryActivityId = summary.id;
			}
			addInterval(walkForDistance, MeasureKind.Distance, WorkoutStepType.Walk, walkForDistance.workoutIntervals);
			walkForDistance.save();
			walkForDistance.saveAllIntervals();
		}
		if (discardIfDistancePending(10008)) {
			UserActivity walkForTime = createActivity(10008, ActivityKind.Walk, Sport.WalkForTime);
			walkForTime.setStopAtEnd(false);
			UserActivity summary = getSelectedOfType(ActivityKind.Walk);
			if (summary != null) {
				walkForTime.summaryActivityId = summary.id;
			}
			addInterval(walkForTime, MeasureKind.RunTime, WorkoutStepType.Walk, walkForTime.workoutIntervals);
			walkForTime.save();
			walkForTime.saveAllIntervals();
		}
		if (discardIfDistancePending(10009)) {
			// 10009 is a non-speed-based Other activity with no intervals. createActivityFlagged
			// inserts its row, so no further save follows.
			createActivityFlagged(10009, ActivityKind.Other, Sport.Rest, false);
		}
		rebuildPresetActivities = false;
	}

	/**
	 * Returns true when the id should be created. That is the case when nothing holds it, or when
	 * the rebuild flag is set and deleteIfUnused removed the existing activity; one that it keeps
	 * stays as it is.
	 */
	private static boolean discardIfIntervalsPending(int id) {
		UserActivity item = UserActivity.getById(id);
		if (rebuildIntervalActivities && item != null && item.deleteIfUnused()) {
			item = null;
		}
		return item == null;
	}

	/**
	 * Guarded by a DoneFlagStore flag that is set on the way out even when id 10010 already
	 * existed. Once the flag is set, the workout is not added again, even after it is deleted.
	 */
	private static void addSevenMinuteWorkout() {
		if (DoneFlagStore.isDone("sevenMinuteWorkoutActivity")) {
			return;
		}
		if (UserActivity.getById(10010) == null) {
			UserActivity activity = createActivity(10010, ActivityKind.Other, Sport.SevenMinuteWorkout);
			MeasureKind measureKind = MeasureKind.RunTime;
			// Twenty-three steps alternate run times of 30 and 10, starting and ending with 30.
			// Twelve steps of 30 and eleven of 10 give a total of 470.
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout1, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout2, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout3, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout4, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout5, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout6, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout7, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout8, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout9, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout10, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout11, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout12, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout13, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout14, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout15, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout16, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout17, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout18, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout19, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout20, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout21, activity.workoutIntervals).setRunTime(30);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout22, activity.workoutIntervals).setRunTime(10);
			addInterval(activity, measureKind, WorkoutStepType.SevenMinuteWorkout23, activity.workoutIntervals).setRunTime(30);
			UserActivity runActivity = getById(1);
			if (runActivity != null) {
				activity.summaryActivityId = runActivity.id;
			}
			// The note index is the NoteType code, so getNotesText picks the template according to
			// the Announcements tier.
			activity.activityNotes.setIndex(NoteType.NotesSevenMinuteWorkout.getCode());
			activity.useIndoors = SettingChoice.Yes;
			// The activity is stored as its own summary. getSummaryRoot resolves that id through
			// getById back to this object.
			activity.summaryActivityId = activity.id;
			// Stops by itself at the end, never pauses on detected stops, and shows the progress
			// page.
			activity.stopAtEnd = true;
			activity.stopDetection = SettingChoice.No;
			activity.showProgressPage = true;
			activity.save();
			activity.saveAllIntervals();
		}
		DoneFlagStore.markDone("sevenMinuteWorkoutActivity");
	}

	/**
	 * Needs the Pedometer tier. Without it the method returns before setting the flag, so a later
	 * launch tries again once the tier is present.
	 */
	private static void addTreadmillActivities() {
		if (DoneFlagStore.isDone("treadmillActivities")) {
			return;
		}
		if (!FeatureGate.checkTier(Feature.Pedometer)) {
			return;
		}
		if (UserActivity.getById(10011) == null) {
			// Indoors, steps and step distance are forced on for both treadmill activities, though
			// isUseSteps still returns false without a step counter.
			UserActivity activity = createActivity(10011, ActivityKind.Run, Sport.TreadmillRun);
			activity.useIndoors = SettingChoice.Yes;
			activity.useSteps = SettingChoice.Yes;
			activity.useStepDistance = SettingChoice.Yes;
			activity.save();
		}
		if (UserActivity.getById(10012) == null) {
			UserActivity activity = createActivity(10012, ActivityKind.Walk, Sport.TreadmillWalk);
			activity.useIndoors = SettingChoice.Yes;
			activity.useSteps = SettingChoice.Yes;
			activity.useStepDistance = SettingChoice.Yes;
			activity.save();
		}
		DoneFlagStore.markDone("treadmillActivities");
	}

	/**
	 * Type defaults come from the ActivityKind constructor. The fixed id makes save() skip id
	 * allocation, and the row is inserted immediately, so later saves update it.
	 */
	private static UserActivity createActivity(int id, ActivityKind activityType, Sport sport) {
		UserActivity activity = new UserActivity(activityType);
		activity.id = id;
		activity.name.setNameId(sport.getCode());
		activity.save();
		return activity;
	}

	/**
	 * Works like createActivity, but the given speedBased flag replaces the type's. The run cell
	 * stats are chosen again to match it, because the constructor picked them from the type's
	 * flag.
	 */
	private static UserActivity createActivityFlagged(int id, ActivityKind activityType, Sport sport, boolean speedBased) {
		UserActivity activity = new UserActivity(activityType);
		activity.id = id;
		activity.name.setNameId(sport.getCode());
		activity.speedBased = speedBased;
		if (speedBased) {
			activity.runCellTopLeftStat = MetricField.RunTime;
			activity.runCellBotLeftStat = MetricField.Distance;
		} else {
			activity.runCellTopLeftStat = MetricField.RunTime;
			activity.runCellBotLeftStat = MetricField.SpeedPace;
		}
		activity.save();
		return activity;
	}

	/**
	 * The interval's length unit follows only the activity's own setting: Miles gives miles, and
	 * anything else, AppSetting included, gives kilometres. Built-in activities start at
	 * AppSetting, so their intervals are in kilometres. The interval is appended to the given list
	 * and returned for chaining.
	 */
	private static Interval addInterval(UserActivity activity, MeasureKind measureKind, WorkoutStepType workoutStepType, ArrayList<Interval> intervals) {
		Interval interval = new Interval();
		if (activity.getDistanceMeasureSetting() == DistanceUnit.Miles) {
			interval.setLengthMeasure(LengthUnit.Miles);
		} else {
			interval.setLengthMeasure(LengthUnit.Kilometers);
		}
		interval.setMeasureKind(measureKind);
		interval.getName().setIndex(workoutStepType.getCode());
		intervals.add(interval);
		return interval;
	}

	/**
	 * Preset counterpart of discardIfIntervalsPending, gated by rebuildPresetActivities. Returns
	 * true when the id is free or its unused activity was deleted.
	 */
	private static boolean discardIfDistancePending(int id) {
		UserActivity item = UserActivity.getById(id);
		if (rebuildPresetActivities && item != null && item.deleteIfUnused()) {
			item = null;
		}
		return item == null;
	}

	/**
	 * Ids referenced by planActivity or by run are gathered as keys. The values only mirror the
	 * keys, and only key presence is checked. Any activity flagged usedAsPlanActivity that neither
	 * table references is deleted with its interval rows. A single prepared delete of each table
	 * is rebound and reset for each id.
	 */
	private static void deletePlanOrphans() {
		SparseIntArray planIds = new SparseIntArray();
		SQLStatement planStatement = new SQLStatement("SELECT activityID FROM planActivity");
		while (planStatement.step()) {
			int activityId = planStatement.columnInt();
			planIds.put(activityId, activityId);
		}
		planStatement.close();
		SQLStatement runStatement = new SQLStatement("SELECT activityID FROM run");
		while (runStatement.step()) {
			int activityId = runStatement.columnInt();
			planIds.put(activityId, activityId);
		}
		runStatement.close();
		ArrayList<Integer> list = new ArrayList<Integer>();
		SQLStatement usedStatement = new SQLStatement("SELECT activityID FROM activity WHERE usedAsPlanActivity=1");
		while (usedStatement.step()) {
			list.add(Integer.valueOf(usedStatement.columnInt()));
		}
		usedStatement.close();
		SQLStatement deleteStatement = new SQLStatement("DELETE FROM activity WHERE activityID=?");
		SQLStatement intervalStatement = new SQLStatement("DELETE FROM activityInterval WHERE activityID=?");
		for (Integer num : list) {
			int activityId = num;
			if (planIds.indexOfKey(activityId) < 0) {
				ApplicationLog.logFormatted("Activity deletePlanOrphans", "activityID=%d", num);
				deleteStatement.bindInt(activityId);
				deleteStatement.step();
				deleteStatement.deactivate();
				intervalStatement.bindInt(activityId);
				intervalStatement.step();
				intervalStatement.deactivate();
			}
		}
		deleteStatement.close();
		intervalStatement.close();
	}

	void setUseSteps(SettingChoice stepsSetting) {
		this.useSteps = stepsSetting;
	}

	/**
	 * Requires init. Returns null for an id that is not cached.
	 */
	static UserActivity getById(int activityId) {
		return activitiesById.get(activityId);
	}

	/**
	 * Does nothing for unsaved ids. The list test uses indexOf, which compares identity because
	 * this class does not override equals, and the map keeps any existing entry. Neither step
	 * sorts, so callers run sortActivities.
	 */
	private void register() {
		if (!isValidId(this.id)) {
			return;
		}
		if (activities.indexOf(this) < 0) {
			activities.add(this);
		}
		if (activitiesById.get(this.id) == null) {
			activitiesById.put(this.id, this);
		}
	}

	/**
	 * Undoes register for a saved id; deleting the rows is left to the caller.
	 */
	private void unregister() {
		if (!isValidId(this.id)) {
			return;
		}
		int index = activities.indexOf(this);
		if (index >= 0) {
			activities.remove(index);
		}
		if (activitiesById.get(this.id) != null) {
			activitiesById.remove(this.id);
		}
	}

	/**
	 * Each column getter advances to the next column, so the reads must follow the SELECT list
	 * exactly. Adding a column means adding it to the SQL text and reading it at the same
	 * position.
	 */
	private static void loadActivities() {
		SQLStatement statement = new SQLStatement("SELECT activityID, activityTypeID, activityNameID, activityNameStr, speedBased, distanceMeasure, selected, inSummaries, filterLocations, warmUpTimesCount, workoutTimesCount, coolDownTimesCount, runCellTopLeftStatsItemID, runCellBotLeftStatsItemID, runCellWeather, splitDistanceIntervalID, summaryActivityID, heartRateMinTarget, heartRateMaxTarget, speedMinTarget, speedMaxTarget,paceMinTarget, paceMaxTarget, crankCadenceMinTarget, crankCadenceMaxTarget, powerMinTarget, powerMaxTarget, strideCadenceMinTarget,strideCadenceMaxTarget, dampenFastest, stopAtEnd, activityDone, calendarEventID, activityNotesID, activityNotesStr, usedAsPlanActivity, stopDetection, appOffline, useIndoors, useSteps, useStepDistance, strideMeasure, strideLength, bikeID, shoesID, showProgressPage, cycleOffRoad, physicalActivity, stravaActivity, stravaSport, clActivityType FROM activity");
		while (statement.step()) {
			UserActivity activity = new UserActivity();
			activity.id = statement.columnInt();
			activity.type = ActivityKind.fromCode(statement.columnInt());
			activity.name.set(statement.columnInt(), statement.columnString());
			activity.speedBased = statement.columnBoolean();
			activity.distanceMeasure = DistanceUnit.fromId(statement.columnInt());
			activity.selected = statement.columnBoolean();
			activity.inSummaries = statement.columnBoolean();
			activity.filterLocations = statement.columnBoolean();
			activity.warmUpTimesCount = statement.columnInt();
			activity.workoutTimesCount = statement.columnInt();
			activity.coolDownTimesCount = statement.columnInt();
			activity.runCellTopLeftStat = MetricField.fromValue(statement.columnInt());
			activity.runCellBotLeftStat = MetricField.fromValue(statement.columnInt());
			activity.runCellWeather = statement.columnBoolean();
			activity.splitDistanceInterval = DistanceInterval.fromCode(statement.columnInt());
			activity.summaryActivityId = statement.columnInt();
			activity.heartRateMinTarget = statement.columnInt();
			activity.heartRateMaxTarget = statement.columnInt();
			activity.speedMinTarget = statement.columnDouble();
			activity.speedMaxTarget = statement.columnDouble();
			activity.paceMinTarget = statement.columnDouble();
			activity.paceMaxTarget = statement.columnDouble();
			activity.crankCadenceMinTarget = statement.columnInt();
			activity.crankCadenceMaxTarget = statement.columnInt();
			activity.powerMinTarget = statement.columnInt();
			activity.powerMaxTarget = statement.columnInt();
			activity.strideCadenceMinTarget = statement.columnInt();
			activity.strideCadenceMaxTarget = statement.columnInt();
			activity.dampenFastest = statement.columnBoolean();
			activity.stopAtEnd = statement.columnBoolean();
			activity.activityDone = statement.columnBoolean();
			activity.calendarEventId = statement.columnString();
			// An empty stored event id is turned back into null.
			if (activity.calendarEventId.isEmpty()) {
				activity.calendarEventId = null;
			}
			activity.activityNotes.setIndexAndString(statement.columnInt(), statement.columnString());
			activity.usedAsPlanActivity = statement.columnBoolean();
			activity.stopDetection = SettingChoice.fromCode(statement.columnInt());
			activity.appOffline = SettingOption.fromCode(statement.columnInt());
			activity.useIndoors = SettingChoice.fromCode(statement.columnInt());
			activity.useSteps = SettingChoice.fromCode(statement.columnInt());
			activity.useStepDistance = SettingChoice.fromCode(statement.columnInt());
			activity.strideMeasure = LocationMode.fromCode(statement.columnInt());
			activity.strideLength = statement.columnDouble();
			activity.bikeId = statement.columnInt();
			activity.shoesId = statement.columnInt();
			activity.showProgressPage = statement.columnBoolean();
			activity.cycleOffRoad = statement.columnBoolean();
			activity.physicalActivity = statement.columnBoolean();
			activity.stravaActivity = statement.columnString();
			activity.stravaSport = statement.columnString();
			activity.clActivityType = statement.columnInt();
			// Later saves update loaded rows rather than insert them.
			activity.savedToDatabase = true;
			activity.register();
		}
		statement.close();
		// Sorted once after the loop, since register itself does not sort.
		sortActivities();
	}

	/**
	 * The ORDER BY on activityID, intervalGroupID and intervalIndex lets plain appends rebuild
	 * each phase in stored order. Rows whose activity is not cached are skipped.
	 */
	private static void loadIntervals() {
		SQLStatement statement = new SQLStatement("SELECT activityID, intervalGroupID, intervalIndex, intervalTypeID, intervalNameID, intervalNameStr, runTime, length, lengthMeasure, latitude, longitude, heartRateMinTarget, heartRateMaxTarget, speedMinTarget, speedMaxTarget, paceMinTarget, paceMaxTarget, crankCadenceMinTarget, crankCadenceMaxTarget, powerMinTarget, powerMaxTarget, strideCadenceMinTarget, strideCadenceMaxTarget FROM activityInterval ORDER BY activityID, intervalGroupID, intervalIndex");
		while (statement.step()) {
			UserActivity item = getById(statement.columnInt());
			if (item != null) {
				// The group id is the WorkoutPhase code that saveIntervals wrote.
				ArrayList<Interval> intervalList = item.getIntervalList(WorkoutPhase.fromCode(statement.columnInt()));
				// intervalIndex is implied by the row order
				statement.skipColumn();
				Interval interval = new Interval();
				intervalList.add(interval);
				// The remaining reads follow the SELECT list in order, as in loadActivities.
				interval.setMeasureKind(MeasureKind.fromId(statement.columnInt()));
				interval.getName().setIndexAndString(statement.columnInt(), statement.columnString());
				interval.setRunTime(statement.columnDouble());
				interval.setLength(statement.columnDouble());
				interval.setLengthMeasure(LengthUnit.fromCode(statement.columnInt()));
				interval.setLatitude(statement.columnDouble());
				interval.setLongitude(statement.columnDouble());
				interval.setHeartRateMin(statement.columnInt());
				interval.setHeartRateMax(statement.columnInt());
				interval.setSpeedMin(statement.columnDouble());
				interval.setSpeedMax(statement.columnDouble());
				interval.setPaceMin(statement.columnDouble());
				interval.setPaceMax(statement.columnDouble());
				interval.setCrankCadenceMin(statement.columnInt());
				interval.setCrankCadenceMax(statement.columnInt());
				interval.setPowerMin(statement.columnInt());
				interval.setPowerMax(statement.columnInt());
				interval.setStrideCadenceMin(statement.columnInt());
				interval.setStrideCadenceMax(statement.columnInt());
			}
		}
		statement.close();
	}

	/**
	 * Each call builds a new comparator, which refreshes the collator from AppUtils.getCollator.
	 */
	private static void sortActivities() {
		Collections.sort(activities, new ActivityNameComparator());
	}

	/**
	 * Counts target ranges across all activities, one for each pair whose max exceeds its min.
	 * Heart rate 120 to 150 with power 0 to 0 adds 1; a min of 140 with a max of 0 adds nothing.
	 * Interval targets are left to countIntervals.
	 */
	static int countChanges() {
		ArrayList<UserActivity> list = activities;
		int changeCount = 0;
		if (list != null) {
			for (UserActivity activity : list) {
				if (activity.heartRateMaxTarget - activity.heartRateMinTarget > 0) {
					changeCount++;
				}
				if (activity.speedMaxTarget - activity.speedMinTarget > 0.0) {
					changeCount++;
				}
				if (activity.paceMaxTarget - activity.paceMinTarget > 0.0) {
					changeCount++;
				}
				if (activity.crankCadenceMaxTarget - activity.crankCadenceMinTarget > 0) {
					changeCount++;
				}
				if (activity.powerMaxTarget - activity.powerMinTarget > 0) {
					changeCount++;
				}
				if (activity.strideCadenceMaxTarget - activity.strideCadenceMinTarget > 0) {
					changeCount++;
				}
			}
		}
		return changeCount;
	}

	/**
	 * Sums Interval.countTargets over every interval of every phase of every activity; repeat
	 * counts do not multiply the sum. Returns 0 when the cache is null.
	 */
	static int countIntervals() {
		int additionalIntervalCount;
		int intervalCount = 0;
		ArrayList<UserActivity> list = activities;
		if (list != null) {
			for (UserActivity activity : list) {
				Iterator<Interval> warmUpIterator = activity.warmUpIntervals.iterator();
				int warmUpCount = 0;
				while (true) {
					if (!warmUpIterator.hasNext()) {
						break;
					}
					warmUpCount += warmUpIterator.next().countTargets();
				}
				additionalIntervalCount = warmUpCount;
				Iterator<Interval> workoutIterator = activity.workoutIntervals.iterator();
				while (true) {
					if (!workoutIterator.hasNext()) {
						break;
					}
					additionalIntervalCount += workoutIterator.next().countTargets();
				}
				Iterator<Interval> coolDownIterator = activity.coolDownIntervals.iterator();
				while (true) {
					if (!coolDownIterator.hasNext()) {
						break;
					}
					additionalIntervalCount += coolDownIterator.next().countTargets();
				}
				intervalCount += additionalIntervalCount;
			}
			return intervalCount;
		}
		additionalIntervalCount = 0;
		return additionalIntervalCount;
	}

	/**
	 * Package entry points for the adders that the launch listener calls.
	 */
	static void addSevenMinuteWorkoutTask() {
		addSevenMinuteWorkout();
	}

	static void addTreadmillTask() {
		addTreadmillActivities();
	}

	/**
	 * Positive ids belong to stored activities; 0 and negative values mark unsaved ones.
	 */
	static boolean isValidId(int activityID) {
		return activityID > 0;
	}

	/**
	 * Maps each listed Sport to its localized ActivityNameFor string, and any other sport to null.
	 * createActivity stores sport codes as name ids.
	 */
	static String getSportName(Sport sport) {
		String s;
		switch (sport) {
			case Run:
				s = AppUtils.localizedString("ActivityNameForRun");
				break;
			case Walk:
				s = AppUtils.localizedString("ActivityNameForWalk");
				break;
			case Hike:
				s = AppUtils.localizedString("ActivityNameForHike");
				break;
			case Cycle:
				s = AppUtils.localizedString("ActivityNameForCycle");
				break;
			case Swim:
				s = AppUtils.localizedString("ActivityNameForSwim");
				break;
			case DownhillSki:
				s = AppUtils.localizedString("ActivityNameForDownhillSki");
				break;
			case Skate:
				s = AppUtils.localizedString("ActivityNameForSkate");
				break;
			case Row:
				s = AppUtils.localizedString("ActivityNameForRow");
				break;
			case Wheelchair:
				s = AppUtils.localizedString("ActivityNameForWheelchair");
				break;
			case Car:
				s = AppUtils.localizedString("ActivityNameForCar");
				break;
			case Boat:
				s = AppUtils.localizedString("ActivityNameForBoat");
				break;
			case Sail:
				s = AppUtils.localizedString("ActivityNameForSail");
				break;
			case Train:
				s = AppUtils.localizedString("ActivityNameForTrain");
				break;
			case Plane:
				s = AppUtils.localizedString("ActivityNameForPlane");
				break;
			case Motorcycle:
				s = AppUtils.localizedString("ActivityNameForMotorcycle");
				break;
			case MountainCycle:
				s = AppUtils.localizedString("ActivityNameForMountainCycle");
				break;
			case CrossCountrySki:
				s = AppUtils.localizedString("ActivityNameForCrossCountrySki");
				break;
			case NordicWalk:
				s = AppUtils.localizedString("ActivityNameForNordicWalk");
				break;
			case HorseRide:
				s = AppUtils.localizedString("ActivityNameForHorseRide");
				break;
			case CycleIntervals:
				s = AppUtils.localizedString("ActivityNameForCycleIntervals");
				break;
			case RunIntervals:
				s = AppUtils.localizedString("ActivityNameForRunIntervals");
				break;
			case WalkIntervals:
				s = AppUtils.localizedString("ActivityNameForWalkIntervals");
				break;
			case Rest:
				s = AppUtils.localizedString("ActivityNameForRest");
				break;
			case RunWalk:
				s = AppUtils.localizedString("ActivityNameForRunWalk");
				break;
			case CycleForDistance:
				s = AppUtils.localizedString("ActivityNameForCycleForDistance");
				break;
			case CycleForTime:
				s = AppUtils.localizedString("ActivityNameForCycleForTime");
				break;
			case RunForDistance:
				s = AppUtils.localizedString("ActivityNameForRunForDistance");
				break;
			case RunForTime:
				s = AppUtils.localizedString("ActivityNameForRunForTime");
				break;
			case WalkForDistance:
				s = AppUtils.localizedString("ActivityNameForWalkForDistance");
				break;
			case WalkForTime:
				s = AppUtils.localizedString("ActivityNameForWalkForTime");
				break;
			case SevenMinuteWorkout:
				s = AppUtils.localizedString("ActivityNameForSevenMinuteWorkout");
				break;
			case TreadmillRun:
				s = AppUtils.localizedString("ActivityNameForTreadmillRun");
				break;
			case TreadmillWalk:
				s = AppUtils.localizedString("ActivityNameForTreadmillWalk");
				break;
			default:
				s = null;
				break;
		}
		return s;
	}

	/**
	 * Maps each plan note type to its localized ActivityNotes string, and any other type to null.
	 * The seven-minute workout note picks a template by the Announcements tier and fills it with
	 * AppUtils.getNotesFormatArgument.
	 */
	static String getNotesText(NoteType noteType) {
		String s;
		switch (noteType) {
			case Notes5K1:
				s = AppUtils.localizedString("ActivityNotes5K1");
				break;
			case Notes5K2:
				s = AppUtils.localizedString("ActivityNotes5K2");
				break;
			case Notes5K3:
				s = AppUtils.localizedString("ActivityNotes5K3");
				break;
			case Notes5K4:
				s = AppUtils.localizedString("ActivityNotes5K4");
				break;
			case Notes5K5:
				s = AppUtils.localizedString("ActivityNotes5K5");
				break;
			case Notes5K6:
				s = AppUtils.localizedString("ActivityNotes5K6");
				break;
			case Notes5K7:
				s = AppUtils.localizedString("ActivityNotes5K7");
				break;
			case Notes5K8:
				s = AppUtils.localizedString("ActivityNotes5K8");
				break;
			case Notes5K9:
				s = AppUtils.localizedString("ActivityNotes5K9");
				break;
			case Notes5K10:
				s = AppUtils.localizedString("ActivityNotes5K10");
				break;
			case Notes5K11:
				s = AppUtils.localizedString("ActivityNotes5K11");
				break;
			case Notes5K12:
				s = AppUtils.localizedString("ActivityNotes5K12");
				break;
			case Notes5K13:
				s = AppUtils.localizedString("ActivityNotes5K13");
				break;
			case Notes5K14:
				s = AppUtils.localizedString("ActivityNotes5K14");
				break;
			case Notes5K15:
				s = AppUtils.localizedString("ActivityNotes5K15");
				break;
			case Notes5K16:
				s = AppUtils.localizedString("ActivityNotes5K16");
				break;
			case Notes5K17:
				s = AppUtils.localizedString("ActivityNotes5K17");
				break;
			case Notes5K18:
				s = AppUtils.localizedString("ActivityNotes5K18");
				break;
			case Notes5K19:
				s = AppUtils.localizedString("ActivityNotes5K19");
				break;
			case Notes5K20:
				s = AppUtils.localizedString("ActivityNotes5K20");
				break;
			case Notes5K21:
				s = AppUtils.localizedString("ActivityNotes5K21");
				break;
			case Notes5K22:
				s = AppUtils.localizedString("ActivityNotes5K22");
				break;
			case Notes5K23:
				s = AppUtils.localizedString("ActivityNotes5K23");
				break;
			case Notes5K24:
				s = AppUtils.localizedString("ActivityNotes5K24");
				break;
			case Notes5K25:
				s = AppUtils.localizedString("ActivityNotes5K25");
				break;
			case Notes5K26:
				s = AppUtils.localizedString("ActivityNotes5K26");
				break;
			case Notes5K27:
				s = AppUtils.localizedString("ActivityNotes5K27");
				break;
			case Notes5K28:
				s = AppUtils.localizedString("ActivityNotes5K28");
				break;
			case Notes5K29:
				s = AppUtils.localizedString("ActivityNotes5K29");
				break;
			case Notes5K30:
				s = AppUtils.localizedString("ActivityNotes5K30");
				break;
			case Notes10K1:
				s = AppUtils.localizedString("ActivityNotes10K1");
				break;
			case Notes10K2:
				s = AppUtils.localizedString("ActivityNotes10K2");
				break;
			case Notes10K3:
				s = AppUtils.localizedString("ActivityNotes10K3");
				break;
			case Notes10K4:
				s = AppUtils.localizedString("ActivityNotes10K4");
				break;
			case Notes10K5:
				s = AppUtils.localizedString("ActivityNotes10K5");
				break;
			case Notes10K6:
				s = AppUtils.localizedString("ActivityNotes10K6");
				break;
			case Notes10K7:
				s = AppUtils.localizedString("ActivityNotes10K7");
				break;
			case Notes10K8:
				s = AppUtils.localizedString("ActivityNotes10K8");
				break;
			case Notes10K9:
				s = AppUtils.localizedString("ActivityNotes10K9");
				break;
			case Notes10K10:
				s = AppUtils.localizedString("ActivityNotes10K10");
				break;
			case Notes10K11:
				s = AppUtils.localizedString("ActivityNotes10K11");
				break;
			case Notes10K12:
				s = AppUtils.localizedString("ActivityNotes10K12");
				break;
			case Notes10K13:
				s = AppUtils.localizedString("ActivityNotes10K13");
				break;
			case Notes10K14:
				s = AppUtils.localizedString("ActivityNotes10K14");
				break;
			case Notes10K15:
				s = AppUtils.localizedString("ActivityNotes10K15");
				break;
			case Notes10K16:
				s = AppUtils.localizedString("ActivityNotes10K16");
				break;
			case Notes10K17:
				s = AppUtils.localizedString("ActivityNotes10K17");
				break;
			case Notes10K18:
				s = AppUtils.localizedString("ActivityNotes10K18");
				break;
			case Notes10K19:
				s = AppUtils.localizedString("ActivityNotes10K19");
				break;
			case Notes10K20:
				s = AppUtils.localizedString("ActivityNotes10K20");
				break;
			case Notes10K21:
				s = AppUtils.localizedString("ActivityNotes10K21");
				break;
			case Notes10K22:
				s = AppUtils.localizedString("ActivityNotes10K22");
				break;
			case Notes10K23:
				s = AppUtils.localizedString("ActivityNotes10K23");
				break;
			case Notes10K24:
				s = AppUtils.localizedString("ActivityNotes10K24");
				break;
			case Notes10K25:
				s = AppUtils.localizedString("ActivityNotes10K25");
				break;
			case Notes10K26:
				s = AppUtils.localizedString("ActivityNotes10K26");
				break;
			case Notes10K27:
				s = AppUtils.localizedString("ActivityNotes10K27");
				break;
			case Notes10K28:
				s = AppUtils.localizedString("ActivityNotes10K28");
				break;
			case Notes10K29:
				s = AppUtils.localizedString("ActivityNotes10K29");
				break;
			case Notes10K30:
				s = AppUtils.localizedString("ActivityNotes10K30");
				break;
			case Notes10K31:
				s = AppUtils.localizedString("ActivityNotes10K31");
				break;
			case Notes10K32:
				s = AppUtils.localizedString("ActivityNotes10K32");
				break;
			case Notes10K33:
				s = AppUtils.localizedString("ActivityNotes10K33");
				break;
			case Notes10K34:
				s = AppUtils.localizedString("ActivityNotes10K34");
				break;
			case Notes10K35:
				s = AppUtils.localizedString("ActivityNotes10K35");
				break;
			case Notes10K36:
				s = AppUtils.localizedString("ActivityNotes10K36");
				break;
			case Notes10K37:
				s = AppUtils.localizedString("ActivityNotes10K37");
				break;
			case Notes10K38:
				s = AppUtils.localizedString("ActivityNotes10K38");
				break;
			case Notes10K39:
				s = AppUtils.localizedString("ActivityNotes10K39");
				break;
			case Notes10K40:
				s = AppUtils.localizedString("ActivityNotes10K40");
				break;
			case NotesHalf1:
				s = AppUtils.localizedString("ActivityNotesHalf1");
				break;
			case NotesHalf2:
				s = AppUtils.localizedString("ActivityNotesHalf2");
				break;
			case NotesHalf3:
				s = AppUtils.localizedString("ActivityNotesHalf3");
				break;
			case NotesHalf4:
				s = AppUtils.localizedString("ActivityNotesHalf4");
				break;
			case NotesHalf5:
				s = AppUtils.localizedString("ActivityNotesHalf5");
				break;
			case NotesHalf6:
				s = AppUtils.localizedString("ActivityNotesHalf6");
				break;
			case NotesHalf7:
				s = AppUtils.localizedString("ActivityNotesHalf7");
				break;
			case NotesHalf8:
				s = AppUtils.localizedString("ActivityNotesHalf8");
				break;
			case NotesHalf9:
				s = AppUtils.localizedString("ActivityNotesHalf9");
				break;
			case NotesHalf10:
				s = AppUtils.localizedString("ActivityNotesHalf10");
				break;
			case NotesHalf11:
				s = AppUtils.localizedString("ActivityNotesHalf11");
				break;
			case NotesHalf12:
				s = AppUtils.localizedString("ActivityNotesHalf12");
				break;
			case NotesHalf13:
				s = AppUtils.localizedString("ActivityNotesHalf13");
				break;
			case NotesHalf14:
				s = AppUtils.localizedString("ActivityNotesHalf14");
				break;
			case NotesHalf15:
				s = AppUtils.localizedString("ActivityNotesHalf15");
				break;
			case NotesHalf16:
				s = AppUtils.localizedString("ActivityNotesHalf16");
				break;
			case NotesHalf17:
				s = AppUtils.localizedString("ActivityNotesHalf17");
				break;
			case NotesHalf18:
				s = AppUtils.localizedString("ActivityNotesHalf18");
				break;
			case NotesHalf19:
				s = AppUtils.localizedString("ActivityNotesHalf19");
				break;
			case NotesHalf20:
				s = AppUtils.localizedString("ActivityNotesHalf20");
				break;
			case NotesHalf21:
				s = AppUtils.localizedString("ActivityNotesHalf21");
				break;
			case NotesHalf22:
				s = AppUtils.localizedString("ActivityNotesHalf22");
				break;
			case NotesHalf23:
				s = AppUtils.localizedString("ActivityNotesHalf23");
				break;
			case NotesHalf24:
				s = AppUtils.localizedString("ActivityNotesHalf24");
				break;
			case NotesHalf25:
				s = AppUtils.localizedString("ActivityNotesHalf25");
				break;
			case NotesHalf26:
				s = AppUtils.localizedString("ActivityNotesHalf26");
				break;
			case NotesHalf27:
				s = AppUtils.localizedString("ActivityNotesHalf27");
				break;
			case NotesHalf28:
				s = AppUtils.localizedString("ActivityNotesHalf28");
				break;
			case NotesHalf29:
				s = AppUtils.localizedString("ActivityNotesHalf29");
				break;
			case NotesHalf30:
				s = AppUtils.localizedString("ActivityNotesHalf30");
				break;
			case NotesHalf31:
				s = AppUtils.localizedString("ActivityNotesHalf31");
				break;
			case NotesHalf32:
				s = AppUtils.localizedString("ActivityNotesHalf32");
				break;
			case NotesHalf33:
				s = AppUtils.localizedString("ActivityNotesHalf33");
				break;
			case NotesHalf34:
				s = AppUtils.localizedString("ActivityNotesHalf34");
				break;
			case NotesHalf35:
				s = AppUtils.localizedString("ActivityNotesHalf35");
				break;
			case NotesHalf36:
				s = AppUtils.localizedString("ActivityNotesHalf36");
				break;
			case NotesHalf37:
				s = AppUtils.localizedString("ActivityNotesHalf37");
				break;
			case NotesHalf38:
				s = AppUtils.localizedString("ActivityNotesHalf38");
				break;
			case NotesHalf39:
				s = AppUtils.localizedString("ActivityNotesHalf39");
				break;
			case NotesHalf40:
				s = AppUtils.localizedString("ActivityNotesHalf40");
				break;
			case NotesMarathon1:
				s = AppUtils.localizedString("ActivityNotesMarathon1");
				break;
			case NotesMarathon2:
				s = AppUtils.localizedString("ActivityNotesMarathon2");
				break;
			case NotesMarathon3:
				s = AppUtils.localizedString("ActivityNotesMarathon3");
				break;
			case NotesMarathon4:
				s = AppUtils.localizedString("ActivityNotesMarathon4");
				break;
			case NotesMarathon5:
				s = AppUtils.localizedString("ActivityNotesMarathon5");
				break;
			case NotesMarathon6:
				s = AppUtils.localizedString("ActivityNotesMarathon6");
				break;
			case NotesMarathon7:
				s = AppUtils.localizedString("ActivityNotesMarathon7");
				break;
			case NotesMarathon8:
				s = AppUtils.localizedString("ActivityNotesMarathon8");
				break;
			case NotesMarathon9:
				s = AppUtils.localizedString("ActivityNotesMarathon9");
				break;
			case NotesMarathon10:
				s = AppUtils.localizedString("ActivityNotesMarathon10");
				break;
			case NotesMarathon11:
				s = AppUtils.localizedString("ActivityNotesMarathon11");
				break;
			case NotesMarathon12:
				s = AppUtils.localizedString("ActivityNotesMarathon12");
				break;
			case NotesMarathon13:
				s = AppUtils.localizedString("ActivityNotesMarathon13");
				break;
			case NotesMarathon14:
				s = AppUtils.localizedString("ActivityNotesMarathon14");
				break;
			case NotesMarathon15:
				s = AppUtils.localizedString("ActivityNotesMarathon15");
				break;
			case NotesMarathon16:
				s = AppUtils.localizedString("ActivityNotesMarathon16");
				break;
			case NotesMarathon17:
				s = AppUtils.localizedString("ActivityNotesMarathon17");
				break;
			case NotesMarathon18:
				s = AppUtils.localizedString("ActivityNotesMarathon18");
				break;
			case NotesMarathon19:
				s = AppUtils.localizedString("ActivityNotesMarathon19");
				break;
			case NotesMarathon20:
				s = AppUtils.localizedString("ActivityNotesMarathon20");
				break;
			case NotesMarathon21:
				s = AppUtils.localizedString("ActivityNotesMarathon21");
				break;
			case NotesMarathon22:
				s = AppUtils.localizedString("ActivityNotesMarathon22");
				break;
			case NotesMarathon23:
				s = AppUtils.localizedString("ActivityNotesMarathon23");
				break;
			case NotesMarathon24:
				s = AppUtils.localizedString("ActivityNotesMarathon24");
				break;
			case NotesMarathon25:
				s = AppUtils.localizedString("ActivityNotesMarathon25");
				break;
			case NotesMarathon26:
				s = AppUtils.localizedString("ActivityNotesMarathon26");
				break;
			case NotesMarathon27:
				s = AppUtils.localizedString("ActivityNotesMarathon27");
				break;
			case NotesMarathon28:
				s = AppUtils.localizedString("ActivityNotesMarathon28");
				break;
			case NotesMarathon29:
				s = AppUtils.localizedString("ActivityNotesMarathon29");
				break;
			case NotesMarathon30:
				s = AppUtils.localizedString("ActivityNotesMarathon30");
				break;
			case NotesMarathon31:
				s = AppUtils.localizedString("ActivityNotesMarathon31");
				break;
			case NotesMarathon32:
				s = AppUtils.localizedString("ActivityNotesMarathon32");
				break;
			case NotesMarathon33:
				s = AppUtils.localizedString("ActivityNotesMarathon33");
				break;
			case NotesMarathon34:
				s = AppUtils.localizedString("ActivityNotesMarathon34");
				break;
			case NotesMarathon35:
				s = AppUtils.localizedString("ActivityNotesMarathon35");
				break;
			case NotesMarathon36:
				s = AppUtils.localizedString("ActivityNotesMarathon36");
				break;
			case NotesMarathon37:
				s = AppUtils.localizedString("ActivityNotesMarathon37");
				break;
			case NotesMarathon38:
				s = AppUtils.localizedString("ActivityNotesMarathon38");
				break;
			case NotesMarathon39:
				s = AppUtils.localizedString("ActivityNotesMarathon39");
				break;
			case NotesMarathon40:
				s = AppUtils.localizedString("ActivityNotesMarathon40");
				break;
			case NotesSevenMinuteWorkout:
				s = AppUtils.format(AppUtils.localizedString(FeatureGate.checkTier(Feature.Announcements) ? "ActivityNotesSevenMinuteWorkoutFmt"
						: "ActivityNotesSevenMinuteWorkoutFreeFmt"), AppUtils.getNotesFormatArgument());
				break;
			default:
				s = null;
				break;
		}
		return s;
	}

	/**
	 * Selects without the postChange flag that setSelectedActivity passes to stepWithRetry.
	 */
	static void selectActivity(int activityID) {
		setSelectedActivity(activityID, false);
	}

	/**
	 * The database is written first: inside a transaction every row is cleared and the chosen one
	 * set, and then the cached flags follow. An id with no cached activity leaves nothing selected
	 * and publishes nothing. During a running or stopped recording, the current run is updated for
	 * the new activity before the notifications go out.
	 */
	static void setSelectedActivity(int activityID, boolean postChange) {
		SQLStatement runStatement;
		SQLStatement.beginTransaction();
		SQLStatement clearStatement = SQLStatement.getCachedStatement("UPDATE activity SET selected=0");
		clearStatement.stepWithRetry(postChange);
		clearStatement.deactivate();
		SQLStatement selectStatement = SQLStatement.getCachedStatement("UPDATE activity SET selected=1 WHERE activityID=?");
		selectStatement.bindInt(activityID);
		selectStatement.stepWithRetry(postChange);
		selectStatement.deactivate();
		SQLStatement.endTransactionIfOutermost();
		UserActivity activity = null;
		ArrayList<UserActivity> list = activities;
		if (list != null) {
			for (UserActivity candidate : list) {
				if (candidate.id == activityID) {
					candidate.selected = true;
					activity = candidate;
				} else {
					candidate.selected = false;
				}
			}
		}
		if (activity != null) {
			ApplicationLog.logFormatted("Activity setSelectedActivity", "%s(%d)", activity.getName(), Integer.valueOf(activity.id));
			RecordingState state = RunModel.getState();
			if (state == RecordingState.Running || state == RecordingState.Stopped) {
				int runId = RunModel.getRunId();
				// Stop detection is reapplied under the new activity's setting. The run time and
				// stopped time from getRunTimes are then written to the run's row, and the update
				// is skipped when getRunTimes returns null.
				ActivityStore.applyStopDetection(activity.isStopDetection(), runId);
				ActivityStore.RunTimes runTimes = ActivityStore.getRunTimes(runId);
				if (runTimes != null) {
					runStatement = new SQLStatement("UPDATE run SET runTime=?, stoppedTime=? WHERE runID=?");
					runStatement.bindDouble(runTimes.getRunTime());
					runStatement.bindDouble(runTimes.getStoppedTime());
					runStatement.bindInt(runId);
					runStatement.step();
					runStatement.close();
				}
				// The run takes Bike's active bike and Shoes' selected shoes, not this activity's
				// bikeId and shoesId.
				ItemSet fields = ItemSet.ofAll(FieldKey.BikeID, FieldKey.ShoesID, FieldKey.BitsEnd);
				ActivityStore activityStore = new ActivityStore();
				activityStore.setBikeId(Bike.getActiveBikeId());
				activityStore.setShoesId(Shoes.getSelectedId());
				activityStore.saveFields(RunModel.getRunId(), fields);
			}
			EventHub.publish("ActivitySetSelectedActivityNotification", activity);
			EventHub.publish("SettingsOfflineChangedNotification");
			Bike.notifyWheelSizeChanged();
			// The wheel size warning needs a MeterActivity, so the action is queued for one.
			MeterActivity.queueActivityAction(new MeterActivity.ActivityAction() {
				@Override
				void perform(MeterActivity meterActivity) {
					Bike.showWheelSizeWarning(meterActivity);
				}
			});
		}
	}

	/**
	 * The selected flag is not consulted. This returns the lowest-id activity of the given type
	 * that Plan.findPlanActivity does not find, or null.
	 */
	static UserActivity getSelectedOfType(ActivityKind activityType) {
		UserActivity activity = null;
		ArrayList<UserActivity> list = activities;
		if (list != null) {
			for (UserActivity candidate : list) {
				if (candidate.type == activityType && TrainingPlans.findPlanActivity(candidate.id) == null && (activity == null || candidate.id < activity.id)) {
					activity = candidate;
				}
			}
		}
		return activity;
	}

	/**
	 * Iterates a copy because save re-sorts the cached list, which would make an iterator over
	 * that list throw ConcurrentModificationException. Only activities whose flag differs are
	 * saved.
	 */
	static void setSpeedBasedForType(boolean speedBased, ActivityKind activityType) {
		for (UserActivity activity : new ArrayList<UserActivity>(activities)) {
			if (activity.type == activityType && activity.speedBased != speedBased) {
				activity.speedBased = speedBased;
				activity.save();
			}
		}
	}

	private static void selectCurrentActivity() {
		UserActivity current = getCurrent();
		if (current != null) {
			current.selectSelf();
		}
	}

	/**
	 * The plan link is removed first. The selected id is read while this activity is still cached,
	 * so getSelected finds it instead of choosing another. The activity then leaves the cache and
	 * its rows are deleted, and if it was selected, getCurrent's result is selected.
	 */
	private void deleteFromDatabase() {
		TrainingPlans.removeActivity(this);
		int selectedId = getSelectedId();
		unregister();
		SQLStatement statement = SQLStatement.getCachedStatement("DELETE FROM activity WHERE activityID=?");
		statement.bindInt(this.id);
		statement.step();
		statement.deactivate();
		SQLStatement intervalStatement = SQLStatement.getCachedStatement("DELETE FROM activityInterval WHERE activityID=?");
		intervalStatement.bindInt(this.id);
		intervalStatement.step();
		intervalStatement.deactivate();
		if (this.id == selectedId) {
			UserActivity current = getCurrent();
			if (current != null) {
				current.selectSelf();
			}
		}
	}

	/**
	 * Used by saveAllIntervals before it writes the phases again.
	 */
	private void deleteIntervals() {
		SQLStatement statement = SQLStatement.getCachedStatement("DELETE FROM activityInterval WHERE activityID=?");
		statement.bindInt(this.id);
		statement.step();
		statement.deactivate();
	}

	/**
	 * These setters change only the object. save stores the fields, and saveAllIntervals stores
	 * the interval lists.
	 */
	void setStrideCadenceMaxTarget(int strideCadenceMaxTarget) {
		this.strideCadenceMaxTarget = strideCadenceMaxTarget;
	}

	void setPowerMaxTarget(int powerMaxTarget) {
		this.powerMaxTarget = powerMaxTarget;
	}

	void setPowerMinTarget(int powerMinTarget) {
		this.powerMinTarget = powerMinTarget;
	}

	void setCrankCadenceMinTarget(int crankCadenceMinTarget) {
		this.crankCadenceMinTarget = crankCadenceMinTarget;
	}

	void setPaceMaxTarget(double val) {
		this.paceMaxTarget = val;
	}

	/**
	 * Returns the live list, so edits change this activity and are stored by saveAllIntervals.
	 */
	ArrayList<Interval> getCoolDownIntervals() {
		return this.coolDownIntervals;
	}

	ArrayList<Interval> getWarmUpIntervals() {
		return this.warmUpIntervals;
	}

	ArrayList<Interval> getWorkoutIntervals() {
		return this.workoutIntervals;
	}

	void setPaceMinTarget(double val) {
		this.paceMinTarget = val;
	}

	/**
	 * Returns null for any phase other than the three.
	 */
	ArrayList<Interval> getIntervalList(WorkoutPhase workoutPhase) {
		ArrayList<Interval> arrayList;
		switch (workoutPhase) {
			case WarmUp:
				arrayList = this.warmUpIntervals;
				break;
			case Workout:
				arrayList = this.workoutIntervals;
				break;
			case CoolDown:
				arrayList = this.coolDownIntervals;
				break;
			default:
				arrayList = null;
				break;
		}
		return arrayList;
	}

	void setWorkoutTimesCount(int workoutTimesCount) {
		this.workoutTimesCount = workoutTimesCount;
	}

	MetricField getRunCellBotLeftStat() {
		return this.runCellBotLeftStat;
	}

	MetricField getRunCellTopLeftStat() {
		return this.runCellTopLeftStat;
	}

	DistanceInterval getSplitDistanceInterval() {
		return this.splitDistanceInterval;
	}

	void setSummaryId(int summaryID) {
		this.summaryActivityId = summaryID;
	}

	void setSpeedMaxTarget(double val) {
		this.speedMaxTarget = val;
	}

	void setSpeedMinTarget(double val) {
		this.speedMinTarget = val;
	}

	void setSplitDistanceInterval(DistanceInterval distanceInterval) {
		this.splitDistanceInterval = distanceInterval;
	}

	void setType(ActivityKind activityType) {
		this.type = activityType;
	}

	void setInSummaries(boolean inSummaries) {
		this.inSummaries = inSummaries;
	}

	boolean isFilterLocations() {
		return this.filterLocations;
	}

	/**
	 * Returns the first interval of the first phase that has intervals and a positive repeat
	 * count. A warm-up with intervals but a count of 0 is skipped, giving the workout's first
	 * interval instead.
	 */
	Interval getFirstInterval() {
		Interval interval = null;
		if (this.warmUpTimesCount > 0 && !this.warmUpIntervals.isEmpty()) {
			interval = this.warmUpIntervals.get(0);
		} else if (this.workoutTimesCount > 0 && !this.workoutIntervals.isEmpty()) {
			interval = this.workoutIntervals.get(0);
		} else if (this.coolDownTimesCount > 0 && !this.coolDownIntervals.isEmpty()) {
			interval = this.coolDownIntervals.get(0);
		}
		return interval;
	}

	/**
	 * Returns true when nothing is stored under the id or the activity was deleted. Returns false
	 * when canDelete refuses, and the activity stays in place.
	 */
	boolean deleteIfUnused() {
		if (isValidId(this.id)) {
			if (!canDelete()) {
				return false;
			}
			deleteFromDatabase();
		}
		return true;
	}

	/**
	 * For a plan activity, the plan name formatted by PlanNameFmt is placed before the name,
	 * joined with " - ".
	 */
	String getPlanDisplayName() {
		TrainingPlans.PlanActivityLocation planActivity = TrainingPlans.findPlanActivity(this.id);
		return planActivity == null ? getName() : AppUtils.format("%s - %s", AppUtils.format(AppUtils.localizedString("PlanNameFmt"), planActivity.getPlan().getName().getString()), getName());
	}

	/**
	 * Unsaved activities cannot be selected.
	 */
	void selectSelf() {
		if (!isValidId(this.id)) {
			return;
		}
		selectActivity(this.id);
	}

	void setCoolDownTimesCount(int coolDownTimesCount) {
		this.coolDownTimesCount = coolDownTimesCount;
	}

	boolean isRunCellWeather() {
		return this.runCellWeather;
	}

	boolean isSpeedBased() {
		return this.speedBased;
	}

	void setSpeedBased(boolean speedBased) {
		this.speedBased = speedBased;
	}

	void setShoesId(int shoesId) {
		this.shoesId = shoesId;
	}

	void setBikeId(int bikeId) {
		this.bikeId = bikeId;
	}

	int getSummaryActivityId() {
		return this.summaryActivityId;
	}

	int getStrideCadenceMinTarget() {
		return this.strideCadenceMinTarget;
	}

	int getStrideCadenceMaxTarget() {
		return this.strideCadenceMaxTarget;
	}

	boolean isUsedAsPlanActivity() {
		return this.usedAsPlanActivity;
	}

	void setUsedAsPlanActivity(boolean usedAsPlanActivity) {
		this.usedAsPlanActivity = usedAsPlanActivity;
	}

	/**
	 * When the name text is empty, falls back to the localized word for Activity followed by the
	 * id, such as that word and 17.
	 */
	String getName() {
		String text = this.name.getText();
		if (AppUtils.lengthOf(text) == 0) {
			text = AppUtils.format("%s %d", AppUtils.localizedString("Activity"), Integer.valueOf(this.id));
		}
		return text;
	}

	void setCrankCadenceMaxTarget(int crankCadenceMaxTarget) {
		this.crankCadenceMaxTarget = crankCadenceMaxTarget;
	}

	int getCrankCadenceMaxTarget() {
		return this.crankCadenceMaxTarget;
	}

	int getCrankCadenceMinTarget() {
		return this.crankCadenceMinTarget;
	}

	void setDistanceMeasure(DistanceUnit distanceUnit) {
		this.distanceMeasure = distanceUnit;
	}

	void setAppOffline(SettingOption settingOption) {
		this.appOffline = settingOption;
	}

	double getStrideLength() {
		return this.strideLength;
	}

	SettingChoice getUseStepsSetting() {
		return this.useSteps;
	}

	SettingChoice getUseIndoorsSetting() {
		return this.useIndoors;
	}

	void setUseIndoors(SettingChoice settingChoice) {
		this.useIndoors = settingChoice;
	}

	double getSpeedMaxTarget() {
		return this.speedMaxTarget;
	}

	double getSpeedMinTarget() {
		return this.speedMinTarget;
	}

	double getPaceMaxTarget() {
		return this.paceMaxTarget;
	}

	void setStrideCadenceMinTarget(int strideCadenceMinTarget) {
		this.strideCadenceMinTarget = strideCadenceMinTarget;
	}

	SettingChoice getStopDetectionSetting() {
		return this.stopDetection;
	}

	/**
	 * Unsaved activities get the highest id below 10000 plus one, or 1 when no id is below 10000.
	 * With ids 1 to 12 and the built-ins from 10000 stored, the next id is 13; freed ids below the
	 * highest are not reused. A usage event is logged for each new id.
	 */
	void save() {
		if (!isValidId(this.id)) {
			// New activities take the next id below 10000; higher ids belong to the built-in presets
			SQLStatement countStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM activity WHERE activityID < ?");
			countStatement.bindInt(10000);
			countStatement.step();
			int count = countStatement.columnInt();
			countStatement.deactivate();
			if (count > 0) {
				SQLStatement lastStatement = SQLStatement.getCachedStatement("SELECT activityID FROM activity WHERE activityID < ? ORDER BY activityID DESC LIMIT 1");
				lastStatement.bindInt(10000);
				lastStatement.step();
				this.id = lastStatement.columnInt() + 1;
				lastStatement.deactivate();
			} else {
				this.id = 1;
			}
			Bundle usage = new Bundle();
			usage.putInt("activity_type", this.type.getCode());
			EventLoggerStubs.logEvent("ab_new_activity", usage);
		}
		// After writing, the object is cached and the list re-sorted, since a name change can move
		// it. A plan activity's calendar event is refreshed as well.
		writeToDatabase();
		register();
		sortActivities();
		TrainingPlans.PlanActivityLocation planActivity = TrainingPlans.findPlanActivity(this.id);
		if (planActivity != null) {
			planActivity.getPlan().setCalendarEventForActivity(this, false, false);
		}
	}

	/**
	 * Both statements bind values in the order of their column lists. The update binds the id last
	 * for its WHERE clause; the insert binds it first and fills dashboard and summaryDashboard
	 * with empty strings.
	 */
	private void writeToDatabase() {
		if (this.savedToDatabase) {
			SQLStatement cachedStatement = SQLStatement.getCachedStatement("UPDATE activity SET activityTypeID=?, activityNameID=?, activityNameStr=?, speedBased=?, distanceMeasure=?, selected=?, inSummaries=?, filterLocations=?, warmUpTimesCount=?, workoutTimesCount=?, coolDownTimesCount=?, runCellTopLeftStatsItemID=?, runCellBotLeftStatsItemID=?, runCellWeather=?, splitDistanceIntervalID=?, summaryActivityID=?, heartRateMinTarget=?, heartRateMaxTarget=?, speedMinTarget=?, speedMaxTarget=?, paceMinTarget=?, paceMaxTarget=?, crankCadenceMinTarget=?, crankCadenceMaxTarget=?, powerMinTarget=?, powerMaxTarget=?, strideCadenceMinTarget=?, strideCadenceMaxTarget=?, dampenFastest=?, stopAtEnd=?, activityDone=?, calendarEventID=?, activityNotesID=?, activityNotesStr=?, usedAsPlanActivity=?, stopDetection=?, appOffline=?, useIndoors=?, useSteps=?, useStepDistance=?, strideMeasure=?, strideLength=?, bikeID=?, shoesID=?, showProgressPage=?, cycleOffRoad=?, physicalActivity=?, stravaActivity=?, stravaSport=?, clActivityType=? WHERE activityID=?");
			cachedStatement.bindInt(this.type.getCode());
			cachedStatement.bindInt(this.name.getNameId());
			cachedStatement.bindString(this.name.getNameStr());
			cachedStatement.bindBoolean(this.speedBased);
			cachedStatement.bindInt(this.distanceMeasure.getCode());
			cachedStatement.bindBoolean(this.selected);
			cachedStatement.bindBoolean(this.inSummaries);
			cachedStatement.bindBoolean(this.filterLocations);
			cachedStatement.bindInt(this.warmUpTimesCount);
			cachedStatement.bindInt(this.workoutTimesCount);
			cachedStatement.bindInt(this.coolDownTimesCount);
			cachedStatement.bindInt(this.runCellTopLeftStat.getValue());
			cachedStatement.bindInt(this.runCellBotLeftStat.getValue());
			cachedStatement.bindBoolean(this.runCellWeather);
			cachedStatement.bindInt(this.splitDistanceInterval.getId());
			cachedStatement.bindInt(this.summaryActivityId);
			cachedStatement.bindInt(this.heartRateMinTarget);
			cachedStatement.bindInt(this.heartRateMaxTarget);
			cachedStatement.bindDouble(this.speedMinTarget);
			cachedStatement.bindDouble(this.speedMaxTarget);
			cachedStatement.bindDouble(this.paceMinTarget);
			cachedStatement.bindDouble(this.paceMaxTarget);
			cachedStatement.bindInt(this.crankCadenceMinTarget);
			cachedStatement.bindInt(this.crankCadenceMaxTarget);
			cachedStatement.bindInt(this.powerMinTarget);
			cachedStatement.bindInt(this.powerMaxTarget);
			cachedStatement.bindInt(this.strideCadenceMinTarget);
			cachedStatement.bindInt(this.strideCadenceMaxTarget);
			cachedStatement.bindBoolean(this.dampenFastest);
			cachedStatement.bindBoolean(this.stopAtEnd);
			cachedStatement.bindBoolean(this.activityDone);
			cachedStatement.bindString(this.calendarEventId);
			cachedStatement.bindInt(this.activityNotes.getIndex());
			cachedStatement.bindString(this.activityNotes.getCachedString());
			cachedStatement.bindBoolean(this.usedAsPlanActivity);
			cachedStatement.bindInt(this.stopDetection.getCode());
			cachedStatement.bindInt(this.appOffline.getCode());
			cachedStatement.bindInt(this.useIndoors.getCode());
			cachedStatement.bindInt(this.useSteps.getCode());
			cachedStatement.bindInt(this.useStepDistance.getCode());
			cachedStatement.bindInt(this.strideMeasure.getCode());
			cachedStatement.bindDouble(this.strideLength);
			cachedStatement.bindInt(this.bikeId);
			cachedStatement.bindInt(this.shoesId);
			cachedStatement.bindBoolean(this.showProgressPage);
			cachedStatement.bindBoolean(this.cycleOffRoad);
			cachedStatement.bindBoolean(this.physicalActivity);
			cachedStatement.bindString(this.stravaActivity);
			cachedStatement.bindString(this.stravaSport);
			cachedStatement.bindInt(this.clActivityType);
			cachedStatement.bindInt(this.id);
			cachedStatement.step();
			cachedStatement.deactivate();
		} else {
			SQLStatement cachedStatement2 = SQLStatement.getCachedStatement("INSERT INTO activity(activityID, activityTypeID, activityNameID, activityNameStr, speedBased, distanceMeasure, selected, inSummaries, filterLocations, warmUpTimesCount, workoutTimesCount, coolDownTimesCount, runCellTopLeftStatsItemID, runCellBotLeftStatsItemID, runCellWeather, splitDistanceIntervalID, summaryActivityID, heartRateMinTarget, heartRateMaxTarget, speedMinTarget, speedMaxTarget, paceMinTarget, paceMaxTarget, crankCadenceMinTarget, crankCadenceMaxTarget, powerMinTarget, powerMaxTarget, strideCadenceMinTarget, strideCadenceMaxTarget, dampenFastest, stopAtEnd, activityDone, calendarEventID, activityNotesID, activityNotesStr, usedAsPlanActivity, stopDetection, appOffline, useIndoors, useSteps, useStepDistance, strideMeasure, strideLength, bikeID, shoesID, showProgressPage, cycleOffRoad, physicalActivity, stravaActivity, stravaSport, clActivityType, dashboard, summaryDashboard) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', '')");
			cachedStatement2.bindInt(this.id);
			cachedStatement2.bindInt(this.type.getCode());
			cachedStatement2.bindInt(this.name.getNameId());
			cachedStatement2.bindString(this.name.getNameStr());
			cachedStatement2.bindBoolean(this.speedBased);
			cachedStatement2.bindInt(this.distanceMeasure.getCode());
			cachedStatement2.bindBoolean(this.selected);
			cachedStatement2.bindBoolean(this.inSummaries);
			cachedStatement2.bindBoolean(this.filterLocations);
			cachedStatement2.bindInt(this.warmUpTimesCount);
			cachedStatement2.bindInt(this.workoutTimesCount);
			cachedStatement2.bindInt(this.coolDownTimesCount);
			cachedStatement2.bindInt(this.runCellTopLeftStat.getValue());
			cachedStatement2.bindInt(this.runCellBotLeftStat.getValue());
			cachedStatement2.bindBoolean(this.runCellWeather);
			cachedStatement2.bindInt(this.splitDistanceInterval.getId());
			cachedStatement2.bindInt(this.summaryActivityId);
			cachedStatement2.bindInt(this.heartRateMinTarget);
			cachedStatement2.bindInt(this.heartRateMaxTarget);
			cachedStatement2.bindDouble(this.speedMinTarget);
			cachedStatement2.bindDouble(this.speedMaxTarget);
			cachedStatement2.bindDouble(this.paceMinTarget);
			cachedStatement2.bindDouble(this.paceMaxTarget);
			cachedStatement2.bindInt(this.crankCadenceMinTarget);
			cachedStatement2.bindInt(this.crankCadenceMaxTarget);
			cachedStatement2.bindInt(this.powerMinTarget);
			cachedStatement2.bindInt(this.powerMaxTarget);
			cachedStatement2.bindInt(this.strideCadenceMinTarget);
			cachedStatement2.bindInt(this.strideCadenceMaxTarget);
			cachedStatement2.bindBoolean(this.dampenFastest);
			cachedStatement2.bindBoolean(this.stopAtEnd);
			cachedStatement2.bindBoolean(this.activityDone);
			cachedStatement2.bindString(this.calendarEventId);
			cachedStatement2.bindInt(this.activityNotes.getIndex());
			cachedStatement2.bindString(this.activityNotes.getCachedString());
			cachedStatement2.bindBoolean(this.usedAsPlanActivity);
			cachedStatement2.bindInt(this.stopDetection.getCode());
			cachedStatement2.bindInt(this.appOffline.getCode());
			cachedStatement2.bindInt(this.useIndoors.getCode());
			cachedStatement2.bindInt(this.useSteps.getCode());
			cachedStatement2.bindInt(this.useStepDistance.getCode());
			cachedStatement2.bindInt(this.strideMeasure.getCode());
			cachedStatement2.bindDouble(this.strideLength);
			cachedStatement2.bindInt(this.bikeId);
			cachedStatement2.bindInt(this.shoesId);
			cachedStatement2.bindBoolean(this.showProgressPage);
			cachedStatement2.bindBoolean(this.cycleOffRoad);
			cachedStatement2.bindBoolean(this.physicalActivity);
			cachedStatement2.bindString(this.stravaActivity);
			cachedStatement2.bindString(this.stravaSport);
			cachedStatement2.bindInt(this.clActivityType);
			cachedStatement2.step();
			cachedStatement2.deactivate();
			// From here on, saves of this object update the row.
			this.savedToDatabase = true;
		}
	}

	NameValue getNameObject() {
		return this.name;
	}

	DistanceUnit getDistanceMeasureSetting() {
		return this.distanceMeasure;
	}

	/**
	 * Resolves AppSetting to the app-wide unit; any other value is returned as it is.
	 */
	DistanceUnit getDistanceMeasure() {
		DistanceUnit usedUnit = this.distanceMeasure;
		if (usedUnit == DistanceUnit.AppSetting) {
			usedUnit = AppUtils.distanceUnit;
		}
		return usedUnit;
	}

	IndexedStringValue getActivityNotes() {
		return this.activityNotes;
	}

	void setStrideMeasure(LocationMode locationMode) {
		this.strideMeasure = locationMode;
	}

	/**
	 * Returns null when the summary id names an activity that is not cached.
	 */
	UserActivity getSummaryRoot() {
		int summaryId = this.summaryActivityId;
		return summaryId == 0 ? this : getById(summaryId);
	}

	int getBikeId() {
		return this.bikeId;
	}

	/**
	 * Deletion is refused while another activity is summarized under this one, when it is the only
	 * cached activity, or when any run references it. An unsaved activity can always be deleted.
	 */
	boolean canDelete() {
		if (!isValidId(this.id)) {
			return true;
		}
		ArrayList<UserActivity> list = activities;
		if (list != null) {
			for (UserActivity activity : list) {
				if (activity != this && activity.getSummaryActivityId() == this.id) {
					return false;
				}
			}
		}
		return AppUtils.sizeOf(activities) > 1 && countRuns() == 0;
	}

	boolean isWalkType() {
		return getActivityTypeInfo().isWalk();
	}

	/**
	 * Joins each range that has either end above zero, separated by spaces. The pace range passes
	 * its max before its min. Returns null when no range is set.
	 */
	String getSummaryText() {
		int heartRateMin = this.heartRateMinTarget;
		String text = "";
		if (heartRateMin > 0 || this.heartRateMaxTarget > 0) {
			text = AppUtils.join("", " ", AppUtils.formatHeartRateRange(heartRateMin, this.heartRateMaxTarget, true));
		}
		int crankCadenceMin = this.crankCadenceMinTarget;
		if (crankCadenceMin > 0 || this.crankCadenceMaxTarget > 0) {
			text = AppUtils.join(text, " ", AppUtils.formatCrankCadenceRange(crankCadenceMin, this.crankCadenceMaxTarget, true));
		}
		int powerMin = this.powerMinTarget;
		if (powerMin > 0 || this.powerMaxTarget > 0) {
			text = AppUtils.join(text, " ", AppUtils.formatPowerRange(powerMin, this.powerMaxTarget, true));
		}
		if (this.paceMinTarget > 0.0 || this.paceMaxTarget > 0.0) {
			text = AppUtils.join(text, " ", AppUtils.formatPaceRange(getDistanceMeasure(), this.paceMaxTarget, this.paceMinTarget, true));
		}
		if (this.speedMinTarget > 0.0 || this.speedMaxTarget > 0.0) {
			text = AppUtils.join(text, " ", AppUtils.formatSpeedRange(getDistanceMeasure(), this.speedMinTarget, this.speedMaxTarget, true));
		}
		int strideCadenceMin = this.strideCadenceMinTarget;
		if (strideCadenceMin > 0 || this.strideCadenceMaxTarget > 0) {
			text = AppUtils.join(text, " ", AppUtils.formatStrideCadenceRange(strideCadenceMin, this.strideCadenceMaxTarget, true));
		}
		return text.isEmpty() ? null : text;
	}

	boolean isPhysicalActivity() {
		return this.physicalActivity;
	}

	String localizeName(String localizeName) {
		return getActivityTypeInfo().localizedString(localizeName);
	}

	int getPowerMinTarget() {
		return this.powerMinTarget;
	}

	void setPhysicalActivity(boolean physicalActivity) {
		this.physicalActivity = physicalActivity;
	}

	/**
	 * The Pedometer tier and a step counter must both be present before the setting counts. After
	 * that, AppSetting follows AppUtils.useSteps, Yes gives true and No gives false.
	 */
	boolean isUseSteps() {
		boolean enabled = false;
		if (!FeatureGate.checkTier(Feature.Pedometer)) {
			return false;
		}
		if (!StepCounter.isAvailable()) {
			return false;
		}
		SettingChoice setting = this.useSteps;
		if (setting == SettingChoice.AppSetting) {
			enabled = AppUtils.useSteps;
		} else if (setting == SettingChoice.Yes) {
			enabled = true;
		}
		return enabled;
	}

	/**
	 * Uses the same gates and resolution as isUseSteps, with AppUtils.useStepDistance as the
	 * global.
	 */
	boolean isUseStepDistance() {
		boolean enabled = false;
		if (!FeatureGate.checkTier(Feature.Pedometer)) {
			return false;
		}
		if (!StepCounter.isAvailable()) {
			return false;
		}
		SettingChoice setting = this.useStepDistance;
		if (setting == SettingChoice.AppSetting) {
			enabled = AppUtils.useStepDistance;
		} else if (setting == SettingChoice.Yes) {
			enabled = true;
		}
		return enabled;
	}

	int getShoesId() {
		return this.shoesId;
	}

	boolean isDampenFastest() {
		return this.dampenFastest;
	}

	boolean supportsElevation() {
		return getActivityTypeInfo().supportsElevation();
	}

	/**
	 * The split interval converted by AppUtils.getSplitDistance in the resolved distance unit.
	 */
	double getSplitDistance() {
		return AppUtils.getSplitDistance(this.splitDistanceInterval, getDistanceMeasure());
	}

	/**
	 * Counts the runs recorded with this activity; canDelete refuses deletion when the count is
	 * above 0.
	 */
	private int countRuns() {
		if (!isValidId(this.id)) {
			return 0;
		}
		SQLStatement cachedStatement = SQLStatement.getCachedStatement("SELECT COUNT(*) FROM run WHERE activityID=?");
		cachedStatement.bindInt(this.id);
		cachedStatement.step();
		int count = cachedStatement.columnInt();
		cachedStatement.deactivate();
		return count;
	}

	boolean isRunType() {
		return getActivityTypeInfo().isRun();
	}

	boolean isShowProgressPage() {
		return this.showProgressPage;
	}

	void setShowProgressPage(boolean showProgressPage) {
		this.showProgressPage = showProgressPage;
	}

	/**
	 * Per phase, Distance intervals add their lengths and RunTime intervals add their run times.
	 * The sums are multiplied by the phase's repeat count when it is positive; a count of 0 or
	 * below leaves the single-pass sums. For the built-in run intervals, time is 300 + (90 + 60) *
	 * 4 + 300 = 1200 and distance is 0.
	 */
	ActivityTotals getTotals() {
		double coolDownDistance = 0.0;
		double warmUpDistance = 0.0;
		double warmUpTime = 0.0;
		for (Interval interval : this.warmUpIntervals) {
			if (interval.getMeasureKind() == MeasureKind.Distance) {
				warmUpDistance += interval.getLength();
				continue;
			}
			if (interval.getMeasureKind() == MeasureKind.RunTime) {
				warmUpTime += interval.getRunTime();
			}
		}
		int warmUpTimes = this.warmUpTimesCount;
		if (warmUpTimes > 0) {
			warmUpDistance *= warmUpTimes;
			warmUpTime *= warmUpTimes;
		}
		double workoutDistance = 0.0;
		double workoutTime = 0.0;
		for (Interval interval : this.workoutIntervals) {
			if (interval.getMeasureKind() == MeasureKind.Distance) {
				workoutDistance += interval.getLength();
				continue;
			}
			if (interval.getMeasureKind() == MeasureKind.RunTime) {
				workoutTime += interval.getRunTime();
			}
		}
		int workoutTimes = this.workoutTimesCount;
		if (workoutTimes > 0) {
			workoutDistance *= workoutTimes;
			workoutTime *= workoutTimes;
		}
		double distance = warmUpDistance + workoutDistance;
		double time = warmUpTime + workoutTime;
		double coolDownTime = 0.0;
		for (Interval interval : this.coolDownIntervals) {
			if (interval.getMeasureKind() == MeasureKind.Distance) {
				coolDownDistance += interval.getLength();
				continue;
			}
			if (interval.getMeasureKind() == MeasureKind.RunTime) {
				coolDownTime += interval.getRunTime();
			}
		}
		int coolDownTimes = this.coolDownTimesCount;
		if (coolDownTimes > 0) {
			coolDownDistance *= coolDownTimes;
			coolDownTime *= coolDownTimes;
		}
		return new ActivityTotals(distance + coolDownDistance, time + coolDownTime);
	}

	boolean supportsPower() {
		return getActivityTypeInfo().supportsPower();
	}

	boolean hasPowerTargets() {
		return getActivityTypeInfo().supportsPower();
	}

	boolean supportsSteps() {
		return getActivityTypeInfo().supportsSteps();
	}

	String getWorkoutText() {
		return buildDescription(this.workoutIntervals, this.workoutTimesCount);
	}

	String getCoolDownText() {
		return buildDescription(this.coolDownIntervals, this.coolDownTimesCount);
	}

	void setWarmUpTimesCount(int warmUpTimesCount) {
		this.warmUpTimesCount = warmUpTimesCount;
	}

	/**
	 * Deletes and then inserts inside one transaction, so the rows match the three lists exactly.
	 * An unsaved activity writes nothing.
	 */
	void saveAllIntervals() {
		if (!isValidId(this.id)) {
			return;
		}
		SQLStatement.beginTransaction();
		deleteIntervals();
		saveIntervals(WorkoutPhase.WarmUp);
		saveIntervals(WorkoutPhase.Workout);
		saveIntervals(WorkoutPhase.CoolDown);
		SQLStatement.endTransactionIfOutermost();
	}

	int getCoolDownTimesCount() {
		return this.coolDownTimesCount;
	}

	void setActivityDone(boolean activityDone) {
		this.activityDone = activityDone;
	}

	boolean isActivityDone() {
		return this.activityDone;
	}

	String getCalendarEventId() {
		return this.calendarEventId;
	}

	/**
	 * AppSetting follows AppUtils.useIndoors; otherwise only Yes gives true. Stop detection and
	 * offline below follow the same rule with their own globals.
	 */
	boolean isUseIndoors() {
		return this.useIndoors == SettingChoice.AppSetting ? AppUtils.useIndoors : this.useIndoors == SettingChoice.Yes;
	}

	void setRunCellWeather(boolean runCellWeather) {
		this.runCellWeather = runCellWeather;
	}

	boolean isCycleType() {
		return getActivityTypeInfo().isCycle();
	}

	boolean isStopDetection() {
		return this.stopDetection == SettingChoice.AppSetting ? AppUtils.stopDetection : this.stopDetection == SettingChoice.Yes;
	}

	boolean isStopAtEnd() {
		return this.stopAtEnd;
	}

	int getHeartRateMinTarget() {
		return this.heartRateMinTarget;
	}

	void setHeartRateMinTarget(int heartRateMinTarget) {
		this.heartRateMinTarget = heartRateMinTarget;
	}

	/**
	 * Returns 0 when location filtering is off, and the type's maximum speed otherwise.
	 */
	double getMaxSpeedFromType() {
		return this.filterLocations ? getActivityTypeInfo().getMaxSpeed() : 0.0;
	}

	SettingChoice getUseStepDistanceSetting() {
		return this.useStepDistance;
	}

	ActivityTypeInfo getActivityTypeInfo() {
		return ActivityTypeInfo.forType(this.type);
	}

	boolean isAppOffline() {
		return this.appOffline == SettingOption.AppSetting ? AppUtils.appOffline : this.appOffline == SettingOption.Yes;
	}

	/**
	 * With the Activities tier every activity is available. Without it, only types that
	 * ActivityTypeInfo.isFree accepts are.
	 */
	boolean isAvailable() {
		if (FeatureGate.checkTier(Feature.Activities)) {
			return true;
		}
		if (!ActivityTypeInfo.isFree(this.type)) {
			return false;
		}
		return true;
	}

	boolean isInPlan() {
		return TrainingPlans.findPlanActivity(this.id) != null;
	}

	int getPowerMaxTarget() {
		return this.powerMaxTarget;
	}

	LocationMode getStrideMeasureSetting() {
		return this.strideMeasure;
	}

	void setStrideLength(double strideLength) {
		this.strideLength = strideLength;
	}

	void setFilterLocations(boolean filterLocations) {
		this.filterLocations = filterLocations;
	}

	/**
	 * Returns "distance + time" when both are positive, either one alone when only it is positive,
	 * or null. The distance is shown in the resolved unit.
	 */
	String getTotalsText() {
		ActivityTotals totals = getTotals();
		double distance = totals.getDistance();
		double time = totals.getTime();
		String text = null;
		String distanceText;
		if (distance > 0.0) {
			distanceText = AppUtils.formatDistance(getDistanceMeasure(), distance, false, true, true);
		} else {
			distanceText = null;
		}
		String timeText;
		if (time > 0.0) {
			timeText = TimeFormat.format(time, true);
		} else {
			timeText = null;
		}
		if (distanceText != null && timeText != null) {
			text = AppUtils.format("%s + %s", distanceText, timeText);
		} else if (distanceText != null) {
			text = distanceText;
		} else if (timeText != null) {
			text = timeText;
		}
		return text;
	}

	/**
	 * AppSetting picks the walk stride setting for walk types and the run stride setting for every
	 * other type.
	 */
	LocationMode getStrideMeasure() {
		LocationMode measure = this.strideMeasure;
		if (measure == LocationMode.AppSetting) {
			if (isWalkType()) {
				measure = AppUtils.walkStrideMeasure;
			} else {
				measure = AppUtils.runStrideMeasure;
			}
		}
		return measure;
	}

	/**
	 * Starts with the times text when the count exceeds 1, then lists each interval's name, its
	 * run time or distance, and each target range that is set, with intervals separated by ", ".
	 * Distances show 2 decimals for miles or kilometres and 0 otherwise. The times text is joined
	 * with no separator. Returns null when both parts are empty.
	 */
	String buildDescription(ArrayList<Interval> intervals, int timesCount) {
		String description = "";
		String timesText;
		if (timesCount > 1) {
			timesText = AppUtils.format(AppUtils.localizedString("SAETimesDescriptionFmt"), Integer.valueOf(timesCount));
		} else {
			timesText = "";
		}
		String intervalsText = "";
		for (Interval interval : intervals) {
			String text = AppUtils.join("", " ", interval.getName().getString());
			if (interval.getMeasureKind() == MeasureKind.RunTime) {
				text = AppUtils.join(text, " ", TimeFormat.format(interval.getRunTime(), false));
			} else if (interval.getMeasureKind() == MeasureKind.Distance) {
				int digits = (interval.getLengthMeasure() == LengthUnit.Miles || interval.getLengthMeasure() == LengthUnit.Kilometers) ? 2 : 0;
				text = AppUtils.join(text, " ", AppUtils.formatNumber(AppUtils.toDisplayUnit(interval.getDistance(), interval.getLengthMeasure()), interval.getLengthMeasure(), digits, true));
			}
			if (interval.getHeartRateMin() > 0 || interval.getHeartRateMax() > 0) {
				text = AppUtils.join(text, " ", AppUtils.formatHeartRateRange(interval.getHeartRateMin(), interval.getHeartRateMax(), true));
			}
			if (interval.getCrankCadenceMin() > 0 || interval.getCrankCadenceMax() > 0) {
				text = AppUtils.join(text, " ", AppUtils.formatCrankCadenceRange(interval.getCrankCadenceMin(), interval.getCrankCadenceMax(), true));
			}
			if (interval.getPowerMin() > 0 || interval.getPowerMax() > 0) {
				text = AppUtils.join(text, " ", AppUtils.formatPowerRange(interval.getPowerMin(), interval.getPowerMax(), true));
			}
			if (interval.getPaceMin() > 0.0 || interval.getPaceMax() > 0.0) {
				text = AppUtils.join(text, " ", AppUtils.formatPaceRange(getDistanceMeasure(), interval.getPaceMax(), interval.getPaceMin(), true));
			}
			if (interval.getSpeedMin() > 0.0 || interval.getSpeedMax() > 0.0) {
				text = AppUtils.join(text, " ", AppUtils.formatSpeedRange(getDistanceMeasure(), interval.getSpeedMin(), interval.getSpeedMax(), true));
			}
			if (interval.getStrideCadenceMin() > 0 || interval.getStrideCadenceMax() > 0) {
				text = AppUtils.join(text, " ", AppUtils.formatStrideCadenceRange(interval.getStrideCadenceMin(), interval.getStrideCadenceMax(), true));
			}
			intervalsText = AppUtils.join(intervalsText, ", ", text);
		}
		if (!timesText.isEmpty()) {
			description = "".concat(timesText);
		}
		if (!intervalsText.isEmpty()) {
			description = description.concat(intervalsText);
		}
		return description.isEmpty() ? null : description;
	}

	/**
	 * intervalIndex restarts at 0 for each phase, and the ORDER BY in loadIntervals uses it to
	 * restore the list order. An empty or null list writes nothing.
	 */
	private void saveIntervals(WorkoutPhase workoutPhase) {
		ArrayList<Interval> intervalList = getIntervalList(workoutPhase);
		if (AppUtils.hasItems(intervalList)) {
			SQLStatement cachedStatement = SQLStatement.getCachedStatement("INSERT INTO activityInterval(activityID, intervalGroupID, intervalIndex, intervalTypeID, intervalNameID, intervalNameStr, runTime, length, lengthMeasure, latitude, longitude, heartRateMinTarget, heartRateMaxTarget, speedMinTarget, speedMaxTarget, paceMinTarget, paceMaxTarget, crankCadenceMinTarget, crankCadenceMaxTarget, powerMinTarget, powerMaxTarget, strideCadenceMinTarget, strideCadenceMaxTarget) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			int intervalIndex = 0;
			for (Interval interval : intervalList) {
				cachedStatement.bindInt(this.id);
				cachedStatement.bindInt(workoutPhase.getCode());
				cachedStatement.bindInt(intervalIndex++);
				cachedStatement.bindInt(interval.getMeasureKind().getId());
				cachedStatement.bindInt(interval.getName().getIndex());
				cachedStatement.bindString(interval.getName().getCachedString());
				cachedStatement.bindDouble(interval.getRunTime());
				cachedStatement.bindDouble(interval.getLength());
				cachedStatement.bindInt(interval.getLengthMeasure().getCode());
				cachedStatement.bindDouble(interval.getLatitude());
				cachedStatement.bindDouble(interval.getLongitude());
				cachedStatement.bindInt(interval.getHeartRateMin());
				cachedStatement.bindInt(interval.getHeartRateMax());
				cachedStatement.bindDouble(interval.getSpeedMin());
				cachedStatement.bindDouble(interval.getSpeedMax());
				cachedStatement.bindDouble(interval.getPaceMin());
				cachedStatement.bindDouble(interval.getPaceMax());
				cachedStatement.bindInt(interval.getCrankCadenceMin());
				cachedStatement.bindInt(interval.getCrankCadenceMax());
				cachedStatement.bindInt(interval.getPowerMin());
				cachedStatement.bindInt(interval.getPowerMax());
				cachedStatement.bindInt(interval.getStrideCadenceMin());
				cachedStatement.bindInt(interval.getStrideCadenceMax());
				cachedStatement.step();
				cachedStatement.deactivate();
			}
		}
	}

	ActivityKind getType() {
		return this.type;
	}

	void setDampenFastest(boolean dampenFastest) {
		this.dampenFastest = dampenFastest;
	}

	double getPaceMinTarget() {
		return this.paceMinTarget;
	}

	int getWorkoutTimesCount() {
		return this.workoutTimesCount;
	}

	int getId() {
		return this.id;
	}

	void setRunCellTopLeftStat(MetricField metricField) {
		this.runCellTopLeftStat = metricField;
	}

	void setRunCellBotLeftStat(MetricField metricField) {
		this.runCellBotLeftStat = metricField;
	}

	boolean isInSummaries() {
		return this.inSummaries;
	}

	int getWarmUpTimesCount() {
		return this.warmUpTimesCount;
	}

	boolean supportsSpeed() {
		return getActivityTypeInfo().supportsSpeed();
	}

	ActivityCategory getActivityType() {
		return ActivityTypeInfo.getCategory(this.type);
	}

	void setStopAtEnd(boolean stopAtEnd) {
		this.stopAtEnd = stopAtEnd;
	}

	void setUseStepDistance(SettingChoice stepDistanceSetting) {
		this.useStepDistance = stepDistanceSetting;
	}

	SettingOption getAppOfflineSetting() {
		return this.appOffline;
	}

	int getHeartRateMaxTarget() {
		return this.heartRateMaxTarget;
	}

	void setHeartRateMaxTarget(int heartRateMaxTarget) {
		this.heartRateMaxTarget = heartRateMaxTarget;
	}

	String getWarmUpText() {
		return buildDescription(this.warmUpIntervals, this.warmUpTimesCount);
	}

	void setStopDetection(SettingChoice stopDetectionSetting) {
		this.stopDetection = stopDetectionSetting;
	}

	/**
	 * A null or empty value falls back to StravaIntegration's sport type for this activity's type;
	 * getStravaSport does the same.
	 */
	String getStravaActivity() {
		return AppUtils.isNullOrEmpty(this.stravaActivity) ? StravaIntegration.toStravaSportType(getType()) : this.stravaActivity;
	}

	void setStravaActivity(String stravaActivity) {
		this.stravaActivity = stravaActivity;
	}

	String getStravaSport() {
		return AppUtils.isNullOrEmpty(this.stravaSport) ? StravaIntegration.toStravaSportType(getType()) : this.stravaSport;
	}

	void setStravaSport(String stravaSport) {
		this.stravaSport = stravaSport;
	}

	/**
	 * Orders activities by display name using AppUtils' collator. The collator is static, and each
	 * new comparator replaces it.
	 */
	private static final class ActivityNameComparator implements Comparator {

		private static Collator collator;

		ActivityNameComparator() {
			collator = AppUtils.getCollator();
		}

		public int compareActivities(UserActivity activity, UserActivity activity2) {
			String name = activity.getName();
			String name2 = activity2.getName();
			if (name == null) {
				name = activity.getName();
			}
			if (name2 == null) {
				name2 = activity2.getName();
			}
			return collator.compare(name, name2);
		}

		@Override
		public int compare(Object o, Object o1) {
			return compareActivities((UserActivity) o, (UserActivity) o1);
		}
	}

	/**
	 * Immutable result of getTotals: distance sums interval lengths and time sums run times, each
	 * after applying the repeat counts.
	 */
	static final class ActivityTotals {

		private final double distance;
		private final double time;

		ActivityTotals(double distance, double time) {
			this.distance = distance;
			this.time = time;
		}

		double getDistance() {
			return this.distance;
		}

		double getTime() {
			return this.time;
		}
	}

	//region Activity values under the names their callers give them

	static UserActivity findById(int activityId) {
		return getById(activityId);
	}

	static ArrayList<UserActivity> getAll(boolean excludePlanActivities) {
		return getActivities(excludePlanActivities);
	}

	/**
	 * Activities with a target range set.
	 */
	static int countWithTargets() {
		return countChanges();
	}

	static int countIntervalTargets() {
		return countIntervals();
	}

	/**
	 * The id of the default Run activity that addDefaultActivities seeds.
	 */
	static int getDefaultId() {
		return 1;
	}

	static String getNotes(NoteType noteType) {
		return getNotesText(noteType);
	}

	/**
	 * The selected activity is recorded indoors: its own choice, or the app's.
	 */
	static boolean isIndoorWorkout() {
		UserActivity activity = getSelected();
		return activity != null && activity.isUseIndoors();
	}

	static boolean isIndoorsActive() {
		return isSelectedUseIndoors();
	}

	static boolean isStepsActive() {
		return isSelectedUseSteps();
	}

	static boolean isStepDistanceActive() {
		return isSelectedUseStepDistance();
	}

	static boolean isStopDetectionActive() {
		return isSelectedStopDetection();
	}

	static boolean isOfflineMode() {
		return isSelectedAppOffline();
	}

	static boolean isInternetAccessOff() {
		return isSelectedAppOffline();
	}

	/**
	 * A recording of the selected activity stops with detected stops, so its distance loses what
	 * was gained while stopped.
	 */
	static boolean shouldAdjustDistance() {
		return isSelectedStopDetection();
	}

	static boolean isPedometerAvailable() {
		return StepCounter.isAvailable();
	}

	/**
	 * A demo run replays a stored track, and nothing it shows may be shared or mailed.
	 */
	static boolean isDemoMode() {
		return RunModel.isDemoRun();
	}

	static boolean isReadOnly() {
		return RunModel.isDemoRun();
	}

	/**
	 * True when the Activities tier is missing, which is when isAvailable limits activities to
	 * free types.
	 */
	static boolean isRestricted() {
		return !FeatureGate.checkTier(Feature.Activities);
	}

	ActivityTypeInfo getTypeInfo() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getTranslations() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getFormatter() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getResources() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getIntervalType() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getSeries() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getSettings() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getStopSettings() {
		return getActivityTypeInfo();
	}

	ActivityTypeInfo getSnapshot() {
		return getActivityTypeInfo();
	}

	/**
	 * The type's default maximum speed from ActivityTypeDefaults, not the one stored in activityType.
	 */
	double getDefaultMaxSpeed() {
		return ActivityTypeDefaults.forType(getType()).getMaxSpeed();
	}

	double getMaxSpeed() {
		return getMaxSpeedFromType();
	}

	/**
	 * The split distance in metres.
	 */
	double getSplitSpec() {
		return getSplitDistance();
	}

	double getMinDistance() {
		return getSplitDistance();
	}

	/**
	 * Splits by the split distance; the lap mode is that length.
	 */
	double getLapMode() {
		return getSplitDistance();
	}

	void setSplitDistance(DistanceInterval interval) {
		setSplitDistanceInterval(interval);
	}

	DistanceUnit getDistanceUnit() {
		return getDistanceMeasure();
	}

	DistanceUnit getUnits() {
		return getDistanceMeasure();
	}

	DistanceUnit getUnit() {
		return getDistanceMeasure();
	}

	DistanceUnit getUnitSystem() {
		return getDistanceMeasure();
	}

	void setDistanceUnit(DistanceUnit unit) {
		setDistanceMeasure(unit);
	}

	boolean isImperial() {
		return getDistanceMeasure() == DistanceUnit.Miles;
	}

	/**
	 * The template with the activity type's word, as localizeName gives it.
	 */
	String format(String template) {
		return localizeName(template);
	}

	String formatMessage(String template) {
		return localizeName(template);
	}

	String formatActivityKey(String template) {
		return localizeName(template);
	}

	String formatLabel(String template) {
		return localizeName(template);
	}

	String formatTimeLabel(String template) {
		return localizeName(template);
	}

	String formatTypeLabel(String template) {
		return localizeName(template);
	}

	String getLocalizedName(String template) {
		return localizeName(template);
	}

	String getPrefixedLabel(String template) {
		return localizeName(template);
	}

	String getWarningFormat(String template) {
		return localizeName(template);
	}

	String localizeFormat(String template) {
		return localizeName(template);
	}

	String localizedForActivity(String template) {
		return localizeName(template);
	}

	String localizedFormat(String template) {
		return localizeName(template);
	}

	String localizedLabel(String template) {
		return localizeName(template);
	}

	String localizedString(String template) {
		return localizeName(template);
	}

	/**
	 * The user's sex as the string table's suffix, such as "GenderF".
	 */
	String getGenderSuffix(String template) {
		return AppUtils.format(template, AppUtils.sex == UserProfile.Female ? "F" : "M");
	}

	String getLabel() {
		return getName();
	}

	String getDescriptionText() {
		return getSummaryText();
	}

	String getSummary() {
		return getSummaryText();
	}

	/**
	 * The activity settings screen reads the Strava activity and sport under these names.
	 */
	String getStravaActivityName() {
		return getStravaActivity();
	}

	String getStravaSportName() {
		return getStravaSport();
	}

	String getDateString() {
		return getName();
	}

	String formatDateTime() {
		return getName();
	}

	String getLine2Text() {
		return getWarmUpText();
	}

	String getLine3Text() {
		return getWorkoutText();
	}

	String getLine4Text() {
		return getCoolDownText();
	}

	/**
	 * The three repeat counts, one per phase.
	 */
	int getWarmUpRepeats() {
		return getWarmUpTimesCount();
	}

	int getWorkoutRepeats() {
		return getWorkoutTimesCount();
	}

	int getCoolDownRepeats() {
		return getCoolDownTimesCount();
	}

	ArrayList<Interval> getIntervals(WorkoutPhase phase) {
		return getIntervalList(phase);
	}

	/**
	 * These two return the warm-up list and its repeat count.
	 */
	ArrayList<Interval> getPlanIntervals() {
		return getWarmUpIntervals();
	}

	int getPlanIntervalCount() {
		return getWarmUpTimesCount();
	}

	int getWorkoutIntervalCount() {
		return getWorkoutTimesCount();
	}

	/**
	 * These two return the cool-down list and its repeat count.
	 */
	ArrayList<Interval> getOtherIntervals() {
		return getCoolDownIntervals();
	}

	int getOtherIntervalCount() {
		return getCoolDownTimesCount();
	}

	/**
	 * More than one step, or a step that repeats.
	 */
	boolean isWorkout() {
		// One workout interval repeated 4 times counts as a workout; one interval with a count of
		// 1 does not.
		int steps = getWarmUpIntervals().size() + getWorkoutIntervals().size() + getCoolDownIntervals().size();
		return steps > 1 || getWorkoutTimesCount() > 1;
	}

	boolean autoStopsAtEnd() {
		return isStopAtEnd();
	}

	boolean isPlanned() {
		return isInPlan();
	}

	boolean isSavedToDatabase() {
		return savedToDatabase;
	}

	boolean isSelected() {
		return selected;
	}

	boolean isActive() {
		return selected;
	}

	boolean isListed() {
		return isAvailable();
	}

	boolean isIncluded() {
		return isInSummaries();
	}

	void markSelected() {
		selectSelf();
	}

	void makeDefault() {
		selectSelf();
	}

	boolean isDone() {
		return isActivityDone();
	}

	boolean isFlagged() {
		return isActivityDone();
	}

	void setDone(boolean done) {
		setActivityDone(done);
	}

	boolean isDoneRowVisible() {
		return isInPlan();
	}

	boolean isCalendarEventLinked() {
		return isUsedAsPlanActivity();
	}

	void setCalendarEventLinked(boolean linked) {
		setUsedAsPlanActivity(linked);
	}

	/**
	 * A plan activity whose summary activity is not set yet.
	 */
	boolean hasMissingSummary() {
		return isInPlan() && getSummaryActivityId() == 0;
	}

	/**
	 * Only clearing the flag has an effect. With summary 0, the activity becomes its own summary,
	 * so id 15 gets 15; passing true changes nothing.
	 */
	void setMissingSummary(boolean missing) {
		if (!missing && getSummaryActivityId() == 0) {
			setSummaryId(getId());
		}
	}

	void setSummaryActivityId(int summaryId) {
		setSummaryId(summaryId);
	}

	/**
	 * Writes the row first and then the interval rows.
	 */
	void saveToDatabase() {
		save();
		saveAllIntervals();
	}

	/**
	 * Marks the object as stored, so the next write is an UPDATE; it writes nothing itself.
	 */
	void clearChanged() {
		savedToDatabase = true;
	}

	/**
	 * A copy made for editing becomes the activity itself once saved.
	 */
	void finishCopy() {
		save();
	}

	/**
	 * Publishes the id, boxed, as the notification object.
	 */
	void notifyChanged() {
		EventHub.publish("ActivityChangedNotification", this.id);
	}

	void refreshTotals() {
		notifyChanged();
	}

	/**
	 * Refreshes the plan's calendar event as save does, but with both flags true.
	 */
	void refreshCalendar() {
		TrainingPlans.PlanActivityLocation location = TrainingPlans.findPlanActivity(this.id);
		if (location != null) {
			location.getPlan().setCalendarEventForActivity(this, true, true);
		}
	}

	SettingOption getOfflineSetting() {
		return getAppOfflineSetting();
	}

	SettingOption getInternetSetting() {
		return getAppOfflineSetting();
	}

	void setInternetSetting(SettingOption option) {
		setAppOffline(option);
	}

	boolean isOffline() {
		return isAppOffline();
	}

	SettingChoice getIndoorsSetting() {
		return getUseIndoorsSetting();
	}

	void setIndoorsSetting(SettingChoice choice) {
		setUseIndoors(choice);
	}

	boolean isIndoors() {
		return isUseIndoors();
	}

	boolean isIndoorsOn() {
		return isUseIndoors();
	}

	SettingChoice getStepsSetting() {
		return getUseStepsSetting();
	}

	void setStepsSetting(SettingChoice setting) {
		setUseSteps(setting);
	}

	void setStepDistanceSetting(SettingChoice setting) {
		setUseStepDistance(setting);
	}

	void setStopDetectionSetting(SettingChoice setting) {
		setStopDetection(setting);
	}

	boolean isStepsOn() {
		return isUseSteps();
	}

	boolean isStepsEnabled() {
		return isUseSteps();
	}

	boolean isUsingSteps() {
		return isUseSteps();
	}

	boolean hasSteps() {
		return isUseSteps();
	}

	boolean hasStepSensor() {
		return isUseSteps();
	}

	/**
	 * Steps give the distance: the steps and the step distance are both on.
	 */
	boolean isStepsOnly() {
		return isUseSteps() && isUseStepDistance();
	}

	SettingChoice getStepDistanceSetting() {
		return getUseStepDistanceSetting();
	}

	boolean isStepDistanceOn() {
		return isUseStepDistance();
	}

	boolean usesStepDistance() {
		return isUseStepDistance();
	}

	boolean isStopDetectionOn() {
		return isStopDetection();
	}

	boolean isAutoPauseEnabled() {
		return isStopDetection();
	}

	LocationMode getStepMeasure() {
		return getStrideMeasure();
	}

	LocationMode getStrideMode() {
		return getStrideMeasure();
	}

	LocationMode getStrideSetting() {
		return getStrideMeasureSetting();
	}

	void setStepMeasure(LocationMode mode) {
		setStrideMeasure(mode);
	}

	double getStrideValue() {
		return getStrideLength();
	}

	/**
	 * The activity has its own stride length for runs or for walks, not the app's.
	 */
	boolean hasRunStrideOverride() {
		return isRunType() && getStrideMeasureSetting() != LocationMode.AppSetting;
	}

	boolean hasWalkStrideOverride() {
		return isWalkType() && getStrideMeasureSetting() != LocationMode.AppSetting;
	}

	boolean getRunCellWeather() {
		return isRunCellWeather();
	}

	boolean showsSpeed() {
		return isSpeedBased();
	}

	boolean prefersSpeed() {
		return isSpeedBased();
	}

	boolean usesSpeed() {
		return supportsSpeed();
	}

	/**
	 * Resolves the indoors setting, as isUseIndoors does.
	 */
	boolean isSpeedEnabled() {
		return isUseIndoors();
	}

	boolean isTimeBased() {
		return !isSpeedBased();
	}

	boolean usesPower() {
		return supportsPower();
	}

	boolean hasPowerSensor() {
		return supportsPower();
	}

	/**
	 * True for types with power support and for cycle types.
	 */
	boolean hasSensorData() {
		return supportsPower() || isCycleType();
	}

	/**
	 * Heart rate and the other sensors are recorded for every physical activity.
	 */
	boolean isSensorsEnabled() {
		return isPhysicalActivity();
	}

	boolean usesCycleCadence() {
		return isCycleType();
	}

	boolean hasCadenceSensor() {
		return isCycleType();
	}

	boolean usesWheelSize() {
		return isCycleType();
	}

	boolean usesStepCadence() {
		return supportsSteps();
	}

	boolean usesHeartRate() {
		return isPhysicalActivity();
	}

	boolean hasHeartRateSensor() {
		return isPhysicalActivity();
	}

	boolean isPathBased() {
		return !isPhysicalActivity();
	}

	/**
	 * Energy is counted from the body's work, so only for physical activities.
	 */
	boolean countsEnergy() {
		return isPhysicalActivity();
	}

	/**
	 * True when location filtering is off.
	 */
	boolean hasTimeData() {
		return !isFilterLocations();
	}

	boolean hasDistance() {
		return supportsSpeed();
	}

	boolean hasData() {
		return supportsSpeed();
	}

	/**
	 * True when the resolved split distance is positive.
	 */
	boolean showLaps() {
		return getSplitDistance() > 0.0;
	}

	boolean showGraph() {
		return supportsElevation() || supportsSpeed();
	}

	/**
	 * An activity's targets hold no distance, as its intervals' do not, so the whole and hundredth
	 * units of its distance target are none.
	 */
	int getDistanceWhole() {
		return 0;
	}

	int getDistanceFraction() {
		return 0;
	}

	/**
	 * The four optional blocks of the lap and split lists: steps, heart rate, cycle cadence and
	 * power.
	 */
	boolean isFirstOptionEnabled() {
		return supportsSteps();
	}

	boolean isHeartRateOptionEnabled() {
		return isPhysicalActivity();
	}

	boolean isThirdOptionEnabled() {
		return isCycleType();
	}

	boolean isFourthOptionEnabled() {
		return supportsPower();
	}

	/**
	 * An activity not stored yet stands in for a run whose activity is gone.
	 */
	boolean isPlaceholder() {
		return !isValidId(getId());
	}

	ActivityTypeInfo getTerms() {
		return getActivityTypeInfo();
	}

	String localize(String template) {
		return localizeName(template);
	}

	/**
	 * Reads ActivityTypeDefaults, whereas the ActivityKind constructor uses
	 * ActivityTypeInfo.usesShoes to set shoesId.
	 */
	boolean usesShoes() {
		return ActivityTypeDefaults.forType(getType()).isAssignShoes();
	}

	boolean usesSteps() {
		return supportsSteps();
	}

	//endregion
}
