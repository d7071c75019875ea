package com.lanteza.meter;

/**
 * Test helper: opens the database and the run stores as the app's start does (stages 2 to 4),
 * then records a ten-minute run of 61 samples, one every 10 s, with GPS, altitude, heart rate and
 * bike sensor rows, and opens it for review, as the graphs screen shows it.
 */
final class TestRun {
  static final int SAMPLES = 61;

  private TestRun() {
  }

  static void start() {
    SQLStatement.initializeStatics();
    SQLStatement.checkDatabaseVersion();
    SQLStatement.upgradeDatabaseIfNeeded();
    SQLStatement.checkRequiredTables();
    // Each test opens a new database; the properties read from the last one are dropped.
    AppPropertiesStore.clear();
    AppPropertiesStore.load();
    RunCache.init();
    FlagStore.init();
    RunModel.init();
    CadenceSensorCheck.init();
    RunStepData.initCache();
    RunAltitude.init();
    RunIntervalCache.init();
    ActivityType3.init();
    Activity2.init();
    TrainingPlans.initPlans();
    RunSensorData.init();
    RunHeartRateData.init();
    ZoneSet.init();
    GraphsManager.init();
  }

  static double speed(int i) {
    return 3.0 + (i % 5) * 0.1;
  }

  static double altitude(int i) {
    return 100.0 + 20.0 * Math.sin(i / 10.0);
  }

  /** Records the run, with a wheel sensor's rows for a ride, and opens it for review. */
  static int record(boolean wheel) {
    int runId = ActivityStore.saveRun(-1, Activity2.getSelected().getId(), Timestamp.now(), 600.0, 0.0, 1800.0,
        0.0, 0.0, 0.0, 0, false, false, false, false, -1, -1, false);
    insert("UPDATE run SET coordinateHasSpeed=1, altitudeHasDistanceDelta=1 WHERE runID=?", runId);
    for (int i = 0; i < SAMPLES; i++) {
      double delta = i == 0 ? 0.0 : 30.0;
      insert("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
          runId, i, i * 10.0, 45.0 + i * 0.00027, 7.0, delta, speed(i), 3.0);
      insert("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
          runId, i, i * 10.0, altitude(i), delta, 0.0, 100.0, 0.0);
      insert("INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)", runId, i, i * 10.0, 120 + i);
      insert("INSERT INTO sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
          runId, i, i * 10.0, wheel ? 200.0 : -1.0, wheel ? i * 33.0 : -1.0, 80 + i % 7, 150 + i, 48 + i % 5);
    }
    RunModel.startReview(runId);
    return runId;
  }

  private static void insert(String sql, Object... values) {
    SQLStatement statement = new SQLStatement(sql);
    for (Object value : values) {
      if (value instanceof Integer) {
        statement.bindInt((Integer) value);
      } else {
        statement.bindDouble((Double) value);
      }
    }
    statement.step();
    statement.close();
  }
}
