package com.lanteza.meter;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * For the recording tests: starts the app as its launcher does and hands fixes to the fused
 * location client's callback.
 */
final class RecordingApp {
  private RecordingApp() {
  }

  /** Starts the app as its launcher does and selects the Run activity, as its picker does. */
  static void open() throws Exception {
    AppData.start();
    UserActivity.selectActivity(1);
  }

  static void close() throws Exception {
    AppData.stop();
  }

  static int count(String sql) {
    SQLStatement statement = new SQLStatement(sql);
    statement.step();
    int count = statement.columnInt();
    statement.close();
    return count;
  }

  /** Advances the clock a second and delivers one fix, north of the start by the given metres. */
  static void fix(double metresNorth, float accuracy) throws Exception {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    fixAt(System.currentTimeMillis(), metresNorth, accuracy);
  }

  /** Delivers one fix stamped at the given time, as a phone hands on a fix a moment after it was taken. */
  static void fixAt(long time, double metresNorth, float accuracy) throws Exception {
    fixAt(time, metresNorth, accuracy, 20.0);
  }

  static void fixAt(long time, double metresNorth, float accuracy, double altitude) throws Exception {
    Location location = new Location("fused");
    location.setLatitude(51.5 + metresNorth / 111195.0);
    location.setLongitude(-0.1);
    location.setAccuracy(accuracy);
    location.setAltitude(altitude);
    location.setTime(time);
    Field controllerField = RunModel.class.getDeclaredField("locationController");
    controllerField.setAccessible(true);
    Field callbackField = LocationControllerFusedClient.class.getDeclaredField("locationCallback");
    callbackField.setAccessible(true);
    LocationCallback callback = (LocationCallback)callbackField.get(controllerField.get(null));
    callback.onLocationResult(LocationResult.create(Arrays.asList(location)));
  }
}
