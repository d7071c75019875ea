/*
 * Tests interval notifications. Notifications are enabled at a one-minute interval. A run is fed
 * 61 fixes, and then one poll tick is delivered. With Elite provisioned, this posts one
 * notification on the "time" channel that gives run time, distance and pace. Without Elite,
 * nothing is posted.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Notifications of the run's values at each time interval. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class NotificationSettingsTest {
  @Before
  public void open() throws Exception {
    RecordingApp.open();
    NotificationSettings.setEnabled(true);
    NotificationSettings.setTimeInterval(ReminderInterval.Minutes1);
  }

  @After
  public void close() throws Exception {
    RecordingApp.close();
  }

  @Test
  public void timeIntervalPostsTheRunsValues() throws Exception {
    // The only difference from withoutEliteNothingIsPosted is this Elite state, provisioned before
    // the run.
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    runAMinute();
    assertEquals(1, shadowOf(manager()).getAllNotifications().size());
    Notification notification = shadowOf(manager()).getNotification(NotificationType.Time.getCode());
    assertEquals("time", notification.getChannelId());
    String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    // Only the start of the text is checked, up to "6.", so the pace's decimals are not pinned.
    // The text itself is the failure message.
    assertTrue(text, text.startsWith("Run time: 1:00, Distance: 0.11 mi, Average speed pace: 6."));
  }

  @Test
  public void withoutEliteNothingIsPosted() throws Exception {
    runAMinute();
    assertEquals(0, shadowOf(manager()).getAllNotifications().size());
  }

  private static void runAMinute() throws Exception {
    RunModel.startRun(true, false, false, null);
    // i runs from 0 through 60, so there are 61 calls, and the first argument goes from 0.0 to
    // 180.0 in steps of 3.0.
    for (int i = 0; i < 61; i++) {
      RecordingApp.fix(i * 3.0, 5f);
    }
    // The poll tick is called directly, so the interval check runs right after the fixes.
    NotificationSettings.onPollTick();
  }

  private static NotificationManager manager() {
    // This is the app's NotificationManager; its shadow lists every notification posted.
    return (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
