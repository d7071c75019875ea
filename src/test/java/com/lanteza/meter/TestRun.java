package com.lanteza.meter;

/**
 * Test helper: starts the app, then records a ten-minute run of 61 samples, one every 10 s, with
 * GPS, altitude, heart rate and bike sensor rows, and opens it for review, as the graphs screen
 * shows it.
 */
final class TestRun {
  static final int SAMPLES = 61;

  private TestRun() {
  }

  /** Starts the app as its launcher does, and loads the zone sets, which its start leaves out. */
  static void start() throws Exception {
    AppData.start();
    ZoneSet.init();
  }

  /** Closes the review, as leaving it does, and releases the app. */
  static void stop() throws Exception {
    RunModel.resetModel();
    AppData.stop();
  }

  static double speed(int i) {
    return 3.0 + (i % 5) * 0.1;
  }

  /** Metres covered by sample i, at the speed recorded for the 10 s up to it. */
  static double distance(int i) {
    double meters = 0.0;
    for (int k = 1; k <= i; k++) {
      meters += speed(k) * 10.0;
    }
    return meters;
  }

  static double altitude(int i) {
    return 100.0 + 20.0 * Math.sin(i / 10.0);
  }

  /** Records the run, with a wheel sensor's rows for a ride, and opens it for review. */
  static int record(boolean wheel) {
    int runId = ActivityStore.saveRun(-1, UserActivity.getSelected().getId(), Timestamp.now(), 600.0, 0.0, distance(SAMPLES - 1),
        0.0, 0.0, 0.0, 0, false, false, false, false, -1, -1, false);
    insert("UPDATE run SET coordinateHasSpeed=1, altitudeHasDistanceDelta=1 WHERE runID=?", runId);
    for (int i = 0; i < SAMPLES; i++) {
      double delta = i == 0 ? 0.0 : speed(i) * 10.0;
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
