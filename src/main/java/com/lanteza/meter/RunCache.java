/*
 * Keeps one in-memory copy of every row of the run table so that screens don't read run details
 * from the database again and again. init() must run first: it builds the two SELECT statements
 * and subscribes one listener to run and settings notifications. getRuns() and getRun() load
 * everything on first use. runsById holds every run, while runs holds only the runs that are
 * neither pathOnly nor import, sorted by start time. The listener keeps both structures in step
 * with database changes, republishes RunCacheUpdatedNotification after run changes, and resets or
 * drops cached values when settings change.
 */
package com.lanteza.meter;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * These static methods are used to get a list of past run objects.  This will
 * minimize the number of times the run details need to be read from the database.
 */
abstract class RunCache {

  /**
   * The one listener subscribed to every notification; release() uses it to unsubscribe.
   */
  private static NotificationListener notificationListener;
  /**
   * Listed runs only, in start-time order; null means not loaded yet.
   */
  private static ArrayList runs;
  /**
   * Every loaded run keyed by run id, including the runs left out of runs; it is null whenever
   * runs is null.
   */
  private static SparseArray runsById;
  private static String selectRunsSql;
  private static String selectRunSql;

  /**
   * Cached summary of a single run.
   */
  static final class Run {

    private int runId;
    private short routeId;
    private short activityId;
    private short competitorId;
    private Timestamp startTime;
    private TimeZone startTimeZone;
    private float runTime;
    private float stoppedTime;
    private float distance;
    private float maxSpeed;
    private float minPace;
    private float ascent;
    private float descent;
    private float calories;
    private float weight;
    private float vo2Max;
    private float wheelSize;
    private boolean useIndoors;
    private boolean useStepDistance;
    private boolean dontLoadRunData;
    private int steps;
    private int grossSteps;
    private short avgStepsPerMinute;
    private short maxStepsPerMinute;
    private short maxHeartRate;
    private short avgHeartRate;
    private short maxCrankRpm;
    private short avgCrankRpm;
    private short maxPower;
    private short avgPower;
    private short adjustedPower;
    private short avgPowerBalance;
    private float powerOutput;
    private float powerIntensity;
    private short powerScore;
    private short peakPower20Sec;
    private short peakPower1Min;
    private short peakPower5Min;
    private short peakPower10Min;
    private short peakPower20Min;
    private short peakPower1Hr;
    private short bikeId;
    private short shoesId;
    private short temp;
    private short sex;
    private short age;
    private String weatherSummary;
    private String notes;
    private String uuid;
    private JSONObject runProperties;
    private short planId;
    private short effectiveActivityId;
    private short typeCode;
    private short activityTypeIndex;
    private boolean pathBased;
    private float startPeriod;
    private float avgSpeed;
    private float avgPace;
    private float powerRatio;

    /**
     * Per-run cached results. resetCachedValues sets them to -1, and their setters narrow an int
     * to a byte, so only values from -128 to 127 come back unchanged.
     */
    private byte cachedCoordinateData;
    private byte cachedCalorieRun;
    private byte cachedHeartRateData;
    private byte cachedHeartRateCalorieData;
    private byte cachedWheelRpmData;
    private byte cachedCrankRpmData;
    private byte cachedPowerData;
    private byte cachedSensorCalorieData;
    private byte cachedAveragePowerData;
    private byte cachedValue10;
    private byte cachedStepData;
    private byte cachedStepDistance;
    private byte cachedStepCalorieData;

    Run() {
      // Every new Run starts with all cached values at -1.
      resetCachedValues();
    }

    int getBikeId() {
      return bikeId;
    }

    int getShoesId() {
      return shoesId;
    }

    double getCalories() {
      return calories;
    }

    Timestamp getStartTime() {
      return startTime;
    }

    int getCompetitorId() {
      return competitorId;
    }

    double getStartPeriod() {
      return startPeriod;
    }

    double getDescent() {
      return descent;
    }

    TimeZone getTimeZone() {
      return startTimeZone;
    }

    double getDistance() {
      return distance;
    }

    int getSteps() {
      return steps;
    }

    boolean getDontLoadRunData() {
      return dontLoadRunData;
    }

    double getStoppedTime() {
      return stoppedTime;
    }

    double getMinPace() {
      return minPace;
    }

    int getEffectiveActivityId() {
      return effectiveActivityId;
    }

    double getMaxSpeed() {
      return maxSpeed;
    }

    boolean getUseIndoors() {
      return useIndoors;
    }

    int getMaxCrankRpm() {
      return maxCrankRpm;
    }

    boolean getUseStepDistance() {
      return useStepDistance;
    }

    int getMaxHeartRate() {
      return maxHeartRate;
    }

    String getUuid() {
      return uuid;
    }

    int getMaxPower() {
      return maxPower;
    }

    double getVo2Max() {
      return vo2Max;
    }

    int getMaxStepsPerMinute() {
      return maxStepsPerMinute;
    }

    String getWeatherSummary() {
      return weatherSummary;
    }

    String getNotes() {
      return notes;
    }

    double getWeight() {
      return weight;
    }

    int getPeakPower10Min() {
      return peakPower10Min;
    }

    double getWheelSize() {
      return wheelSize;
    }

    int getPeakPower1Hr() {
      return peakPower1Hr;
    }

    int getPeakPower1Min() {
      return peakPower1Min;
    }

    int getPeakPower20Min() {
      return peakPower20Min;
    }

    int getPeakPower20Sec() {
      return peakPower20Sec;
    }

    int getPeakPower5Min() {
      return peakPower5Min;
    }

    int getPlanId() {
      return planId;
    }

    double getPowerOutput() {
      return powerOutput;
    }

    /**
     * Called on a settings change or after a reload, so values computed from the old settings are
     * not reused.
     */
    void resetCachedValues() {
      cachedCoordinateData = -1;
      cachedCalorieRun = -1;
      cachedHeartRateData = -1;
      cachedHeartRateCalorieData = -1;
      cachedWheelRpmData = -1;
      cachedCrankRpmData = -1;
      cachedPowerData = -1;
      cachedSensorCalorieData = -1;
      cachedAveragePowerData = -1;
      cachedValue10 = -1;
      cachedStepData = -1;
      cachedStepDistance = -1;
      cachedStepCalorieData = -1;
    }

    int getRouteId() {
      return routeId;
    }

    int getCachedCalorieRun() {
      return cachedCalorieRun;
    }

    int getCachedCoordinateData() {
      return cachedCoordinateData;
    }

    int getCachedHeartRateCalorieData() {
      return cachedHeartRateCalorieData;
    }

    int getCachedHeartRateData() {
      return cachedHeartRateData;
    }

    int getRunId() {
      return runId;
    }

    int getCachedSensorCalorieData() {
      return cachedSensorCalorieData;
    }

    int getCachedAveragePowerData() {
      return cachedAveragePowerData;
    }

    int getCachedCrankRpmData() {
      return cachedCrankRpmData;
    }

    int getCachedPowerData() {
      return cachedPowerData;
    }

    int getCachedWheelRpmData() {
      return cachedWheelRpmData;
    }

    int getCachedStepCalorieData() {
      return cachedStepCalorieData;
    }

    int getCachedStepDistance() {
      return cachedStepDistance;
    }

    int getCachedStepData() {
      return cachedStepData;
    }

    int getCachedValue10() {
      return cachedValue10;
    }

    double getRunTime() {
      return runTime;
    }

    void setCachedCalorieRun(int value) {
      cachedCalorieRun = (byte) value;
    }

    void setCachedCoordinateData(int value) {
      cachedCoordinateData = (byte) value;
    }

    void setCachedHeartRateCalorieData(int value) {
      cachedHeartRateCalorieData = (byte) value;
    }

    int getActivityId() {
      return activityId;
    }

    void setCachedHeartRateData(int value) {
      cachedHeartRateData = (byte) value;
    }

    ActivityKind getSportType() {
      // typeCode is stored as a short and turned back into an ActivityKind on each call.
      return ActivityKind.fromCode(typeCode);
    }

    void setCachedSensorCalorieData(int value) {
      cachedSensorCalorieData = (byte) value;
    }

    int getAdjustedPower() {
      return adjustedPower;
    }

    void setCachedAveragePowerData(int value) {
      cachedAveragePowerData = (byte) value;
    }

    int getAge() {
      return age;
    }

    void setCachedCrankRpmData(int value) {
      cachedCrankRpmData = (byte) value;
    }

    double getAscent() {
      return ascent;
    }

    void setCachedPowerData(int value) {
      cachedPowerData = (byte) value;
    }

    double getAvgPace() {
      return avgPace;
    }

    void setCachedWheelRpmData(int value) {
      cachedWheelRpmData = (byte) value;
    }

    double getAvgSpeed() {
      return avgSpeed;
    }

    void setCachedStepCalorieData(int value) {
      cachedStepCalorieData = (byte) value;
    }

    int getAvgCrankRpm() {
      return avgCrankRpm;
    }

    void setCachedStepDistance(int value) {
      cachedStepDistance = (byte) value;
    }

    int getAvgHeartRate() {
      return avgHeartRate;
    }

    void setCachedStepData(int value) {
      cachedStepData = (byte) value;
    }

    int getAvgPower() {
      return avgPower;
    }

    void setCachedValue10(int value) {
      cachedValue10 = (byte) value;
    }

    int getAvgPowerBalance() {
      return avgPowerBalance;
    }

    UserProfile getSex() {
      return UserProfile.fromCode(sex);
    }
  }

  /**
   * This needs to be called before using any of the other methods in this class.
   */
  static void init() {
    Logger.logDebug("RunCache init");
    // The column list starts with pathOnly and import; the readers take those two flags first and
    // then call loadRunFields, which must take the remaining columns in this exact order.
    selectRunsSql = AppUtils.formatString("%s ORDER BY startTime", "SELECT pathOnly, import, runID, routeID, activityID, competitorID, startTime, startTimeZone, runTime, stoppedTime, distance, maxSpeed, minPace, ascent, descent, calories, weight, " +
        "vO2Max, wheelSize, useIndoors, useStepDistance, dontLoadRunData, steps, grossSteps, maxStepsPM, maxHeartRate, avgHeartRate, maxCrankRPM, avgCrankRPM, " +
        "maxPower, avgPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, " +
        "peakPower10Min, peakPower20Min, peakPower1Hr, bikeID, shoesID, temp, sex, age, weatherSummary, notes, uuid, runProperties FROM run");
    // The same column list as the list query, limited to one run id, for the single-run reloads
    // after add and update notifications.
    selectRunSql = AppUtils.formatString("%s WHERE runID=?", "SELECT pathOnly, import, runID, routeID, activityID, competitorID, startTime, startTimeZone, runTime, stoppedTime, distance, maxSpeed, minPace, ascent, descent, calories, weight, " +
        "vO2Max, wheelSize, useIndoors, useStepDistance, dontLoadRunData, steps, grossSteps, maxStepsPM, maxHeartRate, avgHeartRate, maxCrankRPM, avgCrankRPM, " +
        "maxPower, avgPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, " +
        "peakPower10Min, peakPower20Min, peakPower1Hr, bikeID, shoesID, temp, sex, age, weatherSummary, notes, uuid, runProperties FROM run");
    // The listener is created and subscribed to the add notification in one step, then subscribed
    // to the rest below; each name it handles in its switch needs one of these subscriptions.
    NotificationCenter.subscribe("RunAddRunNotification", notificationListener = new NotificationListener() {
      @Override
      public void onNotification(String notification, Object o) {
        switch (notification) {
          case "RunAddRunNotification":
            // Republished after the cache has changed, so that listeners reading getRuns() see the
            // new state.
            onRunAdded(o);
            // The lists of runs follow the cache; they hear of the change once it is applied.
            NotificationCenter.publish("RunCacheUpdatedNotification");
            break;
          case "RunUpdateRunNotification":
            onRunUpdated(o);
            NotificationCenter.publish("RunCacheUpdatedNotification");
            break;
          case "RunDeleteRunNotification":
            onRunDeleted(o);
            NotificationCenter.publish("RunCacheUpdatedNotification");
            break;
          case "SettingsWeightChangedNotification":
          case "SettingsAgeChangedNotification":
          case "BikeWheelSizeChangedNotification":
          case "SettingsUseStepsChangedNotification":
          case "SettingsUseStepDistanceChangedNotification":
          case "SettingsStepLengthChangedNotification":
            // These settings feed only the per-run cached values, so the rows are kept and only
            // those values are reset.
            refreshRuns();
            break;
          case "SettingsAppDistanceMeasureChangedNotification":
          case "SettingsTemperatureChangedNotification":
            // Display unit changes drop the whole cache, because the pace cap in loadRunFields
            // depends on the distance unit; the next getRuns() reloads it.
            invalidate();
            break;
          case "ActivitySummariesChangedNotification":
            if (runs != null) {
              for (Object r: runs) {
                Run run = (Run) r;
                int summaryId = UserActivity.getById(run.activityId).getSummaryActivityId();
                // A summary id of 0 means the activity has no summary activity, so the run's own
                // activity id is used. Only runs in the listed set are updated.
                run.effectiveActivityId = summaryId == 0 ? run.activityId : (short) summaryId;
              }
            }
            break;
        }
      }
    });
    NotificationCenter.subscribe("RunUpdateRunNotification", notificationListener);
    NotificationCenter.subscribe("RunDeleteRunNotification", notificationListener);
    NotificationCenter.subscribe("SettingsWeightChangedNotification", notificationListener);
    NotificationCenter.subscribe("SettingsAgeChangedNotification", notificationListener);
    NotificationCenter.subscribe("BikeWheelSizeChangedNotification", notificationListener);
    NotificationCenter.subscribe("ActivitySummariesChangedNotification", notificationListener);
    NotificationCenter.subscribe("SettingsUseStepsChangedNotification", notificationListener);
    NotificationCenter.subscribe("SettingsUseStepDistanceChangedNotification", notificationListener);
    NotificationCenter.subscribe("SettingsStepLengthChangedNotification", notificationListener);
    NotificationCenter.subscribe("SettingsAppDistanceMeasureChangedNotification", notificationListener);
    NotificationCenter.subscribe("SettingsTemperatureChangedNotification", notificationListener);
  }

  /**
   * Unsubscribes from notifications and drops all cached data.
   */
  static void release() {
    if (notificationListener != null) {
      // Unsubscribes before the statics are cleared; getRuns() or getRun() used after this have no
      // SQL to run until init() is called again.
      NotificationCenter.unsubscribeAll(notificationListener);
      notificationListener = null;
    }
    runs = null;
    runsById = null;
    selectRunsSql = null;
    selectRunSql = null;
  }

  private static void fixMissingStartTimes() {
    ArrayList runIds = new ArrayList();
    // Finds runs whose startTime is an empty string and gives each one the current time and time
    // zone in the database, before the full load reads them.
    SQLStatement statement = SQLStatement.getCachedStatement("SELECT runID FROM run WHERE startTime=''");
    while (statement.step()) runIds.add(statement.columnInt());
    statement.deactivate();
    if (!runIds.isEmpty()) {
      SQLStatement updateStartTime = SQLStatement.getCachedStatement("UPDATE run SET startTime=?, startTimeZone=? WHERE runID=?");
      for (Object runId: runIds) {
        int runId2 = (Integer) runId;
        updateStartTime.bindUtcDate(Timestamp.now());
        updateStartTime.bindTimeZoneId();
        updateStartTime.bindInt(runId2);
        updateStartTime.step();
        // The cached statement is stepped and deactivated once per run, so it can be bound again
        // for the next id.
        updateStartTime.deactivate();
      }
    }
  }

  /**
   * Fills a Run from the current row, reading columns strictly in SELECT order after the two
   * flags. unitFactor caps stored paces.
   */
  private static void loadRunFields(Run run, SQLStatement statement, double unitFactor) {
    run.runId = statement.columnInt();
    run.routeId = statement.columnShort();
    int activityId = statement.columnInt();
    run.activityId = (short) activityId;
    UserActivity act = UserActivity.getById(activityId);
    run.competitorId = statement.columnShort();
    Timestamp startTime = statement.columnUtcDate();
    // A start time that cannot be read becomes the current time, so startPeriod and sorting always
    // have a value.
    if (startTime == null) startTime = Timestamp.now();
    run.startTime = startTime;
    run.startTimeZone = statement.columnTimeZone();
    run.runTime = statement.columnFloat();
    run.stoppedTime = statement.columnFloat();
    run.distance = statement.columnFloat();
    double maxSpeed = statement.columnDouble();
    double minPace = statement.columnDouble();
    boolean useSpeed = act.isSpeedBased();
    // Speed-based activities trust the speed column and derive the pace from it; others trust the
    // pace and derive the speed. A value of 0 gives 0 for the other one, which keeps it out of the
    // conversion.
    if (useSpeed) {
      run.maxSpeed = (float) maxSpeed;
      run.minPace = (maxSpeed > 0 ? (float) AppUtils.speedToPace(maxSpeed) : 0);
    } else {
      // A pace above the cap is clamped first, so a cap of 359999 turns a stored 400000 into
      // 359999 before the speed is derived.
      if (minPace > unitFactor) minPace = unitFactor;
      run.minPace = (float) minPace;
      run.maxSpeed = (minPace > 0 ? (float) AppUtils.paceToSpeed(minPace) : 0);
    }
    run.ascent = statement.columnFloat();
    run.descent = statement.columnFloat();
    double calories = statement.columnDouble();
    // Calorie values below 1.0, such as 0.4, are stored as 0.
    run.calories = calories < 1.0 ? 0 : (float) calories;
    run.weight = (float) statement.columnDouble();
    run.vo2Max = (float) statement.columnDouble();
    run.wheelSize = (float) statement.columnDouble();
    run.useIndoors = statement.columnBoolean();
    run.useStepDistance = statement.columnBoolean();
    run.dontLoadRunData = statement.columnBoolean();
    run.steps = statement.columnInt();
    run.grossSteps = statement.columnInt();
    // Not read from the database: derived from steps and runTime. The maxStepsPM column is read
    // next.
    run.avgStepsPerMinute = (short) AppUtils.stepsPerMinute(run.steps, run.runTime);
    run.maxStepsPerMinute = statement.columnShort();
    run.maxHeartRate = statement.columnShort();
    run.avgHeartRate = statement.columnShort();
    run.maxCrankRpm = statement.columnShort();
    run.avgCrankRpm = statement.columnShort();
    run.maxPower = statement.columnShort();
    run.avgPower = statement.columnShort();
    run.adjustedPower = statement.columnShort();
    run.avgPowerBalance = statement.columnShort();
    run.powerOutput = statement.columnFloat();
    run.powerIntensity = statement.columnFloat();
    run.powerScore = statement.columnShort();
    run.peakPower20Sec = statement.columnShort();
    run.peakPower1Min = statement.columnShort();
    run.peakPower5Min = statement.columnShort();
    run.peakPower10Min = statement.columnShort();
    run.peakPower20Min = statement.columnShort();
    run.peakPower1Hr = statement.columnShort();
    run.bikeId = statement.columnShort();
    run.shoesId = statement.columnShort();
    run.temp = (short) Math.round(statement.columnDouble());
    run.sex = statement.columnShort();
    run.age = statement.columnShort();
    run.weatherSummary = statement.columnString();
    String notes = statement.columnString();
    // Notes longer than 128 characters are passed to AppUtils.truncate with 127; shorter or null
    // notes are kept as they are.
    run.notes = (notes != null && notes.length() > 128 ? AppUtils.truncate(notes, 127) : notes);
    run.uuid = statement.columnString();
    run.runProperties = statement.columnJsonObject();
    TrainingPlans.PlanActivityLocation pa = TrainingPlans.findPlanActivity(run.activityId);
    // Runs whose activity is not in a training plan get plan id 0.
    run.planId = (pa == null ? 0 : (short) pa.getPlan().getPlanId());
    int summaryId = act.getSummaryActivityId();
    run.effectiveActivityId = (summaryId == 0 ? run.activityId : (short) summaryId);
    run.typeCode = (short) act.getType().getCode();
    run.activityTypeIndex = (short) act.getActivityType().getCode();
    run.pathBased = act.isPathBased();
    // The start time measured in AppUtils.periodLength units and rounded down, so every run in the
    // same period gets the same whole number.
    run.startPeriod = (float) Math.floor(startTime.valueIn(AppUtils.periodLength));
    run.avgSpeed = (float) AppUtils.averageSpeed(run.distance, run.runTime);
    run.avgPace = (float) AppUtils.averagePace(run.distance, run.runTime);
    run.powerRatio = (float) AppUtils.powerRatio(run.adjustedPower, run.avgPower);
  }

  // 359999 seconds is 99:59:59; used as the upper limit for paces
  private static double getUnitFactor() {
    // 359999 divided by one distance unit's converted value: if convertDistance gives 2, the cap
    // is 179999.5 seconds per unit.
    return 1 / AppUtils.convertDistance(AppUtils.distanceUnit, 1) * 359999;
  }

  private static void loadRuns() {
    // Empty start times are replaced first, so none of the loaded runs falls back to the current
    // time.
    fixMissingStartTimes();
    SQLStatement getWeatherSig = SQLStatement.getCachedStatement("SELECT weatherSig FROM meter WHERE key=1");
    getWeatherSig.step();
    String weatherSig = getWeatherSig.columnString();
    // A missing signature is treated as an empty string so equals() can be called; a mismatch with
    // the current cache key makes ActivityStore drop its weather data.
    if (weatherSig == null) weatherSig = "";
    getWeatherSig.deactivate();
    if (!weatherSig.equals(WeatherSnapshot.cacheKey()))
      ActivityStore.invalidateWeather();
    // Fresh containers replace the old ones, so references held by callers to an earlier list keep
    // the old runs.
    runs = new ArrayList();
    runsById = new SparseArray();
    // Computed once for the whole load, since the distance unit is the same for every row.
    double unitFactor = getUnitFactor();
    SQLStatement statement = SQLStatement.getCachedStatement(selectRunsSql);
    while (statement.step()) {
      boolean hasPathOnly = statement.columnBoolean();
      boolean hasImport = statement.columnBoolean();
      Run run = new Run();
      loadRunFields(run, statement, unitFactor);
      // pathOnly and import runs can still be found through getRun() but are never listed; the
      // query's ORDER BY startTime keeps the list sorted without sorting again here.
      if (!hasPathOnly && !hasImport) runs.add(run);
      runsById.put(run.runId, run);
    }
    statement.deactivate();
  }

  static void refreshRuns() {
    // Resets cached values only; the rows stay as loaded, and nothing happens before the first
    // load.
    if (runs != null)
      for (Object r: runs)
        ((Run) r).resetCachedValues();
  }

  private static void onRunAdded(Object o) {
    // If nothing is loaded yet, the add is ignored, because the next load reads the new row from
    // the database.
    if (runs != null) {
      Integer runId = (Integer) o;
      SQLStatement selectRun = SQLStatement.getCachedStatement(selectRunSql);
      selectRun.bindInt(runId);
      if (selectRun.step()) {
        boolean hasPathOnly = selectRun.columnBoolean();
        boolean hasImport = selectRun.columnBoolean();
        Run run = new Run();
        loadRunFields(run, selectRun, getUnitFactor());
        if (!hasPathOnly && !hasImport && !runs.contains(run)) runs.add(run);
        runsById.put(runId, run);
        // The list is sorted again so the new run takes its start-time position.
        sortRuns();
      }
      selectRun.deactivate();
    }
  }

  private static void onRunDeleted(Object o) {
    // A run id that is not cached, or a cache that is not loaded, is ignored.
    if (runs != null) {
      Integer runId = (Integer) o;
      Run run = (Run) runsById.get(runId);
      if (run != null) {
        runs.remove(run);
        runsById.remove(runId);
      }
    }
  }

  static boolean hasRun(int runId) {
    return getRun(runId) != null;
  }

  static Run getRun(int runId) {
    // Loads the whole cache on first use; an id that is not in the table returns null.
    if (runsById == null) loadRuns();
    return (Run) runsById.get(runId); }

  private static void onRunUpdated(Object o) {
    // Only runs already in the cache are refreshed; runs added later come in through the add
    // notification.
    if (runsById != null) {
      Integer runId = (Integer) o;
      Run run = (Run) runsById.get(runId);
      if (run != null) {
        SQLStatement selectRun = SQLStatement.getCachedStatement(selectRunSql);
        selectRun.bindInt(runId);
        if (selectRun.step()) {
          boolean hasPathOnly = selectRun.columnBoolean();
          boolean hasImport = selectRun.columnBoolean();
          Timestamp oldDate = run.startTime;
          // The existing Run object is filled again in place, so callers holding it see the new
          // values, and its cached results are then cleared.
          loadRunFields(run, selectRun, getUnitFactor());
          run.resetCachedValues();
          if (!hasPathOnly && !hasImport) {
            // A run that just became listed is appended and sorted in; a run that stays listed is
            // sorted again only when its start time changed.
            if (!runs.contains(run)) {
              runs.add(run); // newly added to array
              sortRuns();
            } else {
              if (!run.startTime.isEqual(oldDate)) // start time changed, re-sort
                sortRuns();
            }
          } else {
            // A run that is now pathOnly or import leaves the list but stays reachable by id.
            runs.remove(run); // no longer listed
            if (!run.startTime.isEqual(oldDate))
              sortRuns();
          }
        }
        selectRun.deactivate();
      }
    }
  }

  static void invalidate() {
    // The old reference is kept so the update notification goes out only when a cache was actually
    // dropped.
    ArrayList oldRuns = runs;
    runs = null;
    runsById = null;
    if (oldRuns != null)
      NotificationCenter.publish("RunCacheUpdatedNotification");
  }

  static void reset() {
    invalidate();
  }

  private static void sortRuns() {
    // Orders by start time through compareWith; Collections.sort is stable, so runs with equal
    // start times keep their order.
    Collections.sort(runs, new Comparator<Run>() {
      @Override
      public int compare(Run r1, Run r2) {
        return r1.startTime.compareWith(r2.startTime);
      }
    });
  }

  static ArrayList getRuns() {
    // Loads on first use and returns the cached list itself, which later notifications change in
    // place.
    if (runs == null)
      loadRuns();
    return runs;
  }
}
