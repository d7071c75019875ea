package com.lanteza.meter;

import java.io.File;
import java.util.concurrent.TimeUnit;

import meterserver.MeterServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its launcher does (MeterApplication, SplashMainActivity, the clock run until
 * the start stages are done), so that the database is opened and seeded from assets/schema.txt
 * and the stores are loaded; stop() is the app's own release.
 */
final class AppData {
  private static MeterServer server;

  private AppData() {
  }

  static void start() throws Exception {
    if (MeterApplication.isAppReady()) {
      // An earlier test class left the app started, which would skip this start: it is released
      // and its database deleted, and what this test's launch set up before is set up again.
      MeterApplication.appRelease(false, "test");
      new File(SQLStatement.getDatabasePath()).delete();
      PurchaseManager.init();
      EventLoggerStubs.init();
      CrashReporting.init();
    }
    server = MeterServer.start();
    Robolectric.buildActivity(SplashMainActivity.class).setup();
    waitUntilReady();
  }

  /** The app's own restart: a new splash, the stores released, and the start stages run again. */
  static void restart() {
    MeterApplication.restartApp(null, "test");
    Robolectric.buildActivity(SplashMainActivity.class).setup();
    waitUntilReady();
  }

  private static void waitUntilReady() {
    ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
    for (int second = 0; second < 60 && !MeterApplication.isAppReady(); second++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
    if (!MeterApplication.isAppReady()) {
      throw new AssertionError("the app did not finish its start");
    }
  }

  static void stop() throws Exception {
    MeterApplication.appRelease(false, "test");
    server.stop();
  }

  /**
   * Test data: a track as the location processors write it while recording, one coordinate row
   * per {seconds since the start, meters since the previous row}, heading north at 10 m/s.
   */
  static void addTrack(int runId, double[][] rows) {
    double latitude = 51.5;
    for (int i = 0; i < rows.length; i++) {
      latitude += rows[i][1] / 111195.0;
      SQLStatement insert = new SQLStatement("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
      insert.bindInt(runId);
      insert.bindInt(i);
      insert.bindDouble(rows[i][0]);
      insert.bindDouble(latitude);
      insert.bindDouble(-0.1);
      insert.bindDouble(rows[i][1]);
      insert.bindDouble(10);
      insert.bindDouble(10);
      insert.step();
      insert.close();
    }
  }

  /**
   * Records a run as the stopwatch does, with the selected activity and route: started, the
   * clock run for the given seconds, the distance set as the support screen sets it, finished.
   */
  static int record(double seconds, double meters) {
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    ShadowLooper.idleMainLooper((long) (seconds * 1000), TimeUnit.MILLISECONDS);
    RunModel.adjustDistance(meters);
    RunModel.finishRun(false, false, false);
    return runId;
  }
}
