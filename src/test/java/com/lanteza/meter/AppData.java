package com.lanteza.meter;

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
  static {
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
  }

  private static MeterServer server;

  private AppData() {
  }

  static void start() throws Exception {
    server = MeterServer.start();
    Robolectric.buildActivity(SplashMainActivity.class).setup();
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
}
