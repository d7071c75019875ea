package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Training plans: the built-in plans, the workout that follows a done one, the schedule's dates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class TrainingPlansTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /** The 5K plan starts with a rest day; its workouts fall on every other day. */
  @Test
  public void aWorkoutMarkedDoneMovesThePlanOnAndIsKept() {
    assertEquals(4, TrainingPlans.getPlanCount());
    TrainingPlans plan = TrainingPlans.getPlanById(10000);
    assertEquals(1, plan.getCurrentIndex());
    Activity2 first = plan.getCurrentActivity();
    first.setDone(true);
    first.saveToDatabase();
    plan.nextActivity();
    plan.save();
    assertEquals(3, plan.getCurrentIndex());

    AppData.restart();
    assertTrue(Activity2.getById(first.getId()).isDone());
    assertEquals(3, TrainingPlans.getPlanById(10000).getCurrentIndex());
  }

  @Test
  public void scheduleDatesCountFromTheStartDateOrBackFromTheEndDate() {
    TrainingPlans plan = TrainingPlans.getPlanById(10000);
    Timestamp day = SQLStatement.parseDateFromUtcString("2026-03-02 00:00:00.000");
    plan.setStartDate(day);
    plan.setScheduleMode(CalendarStart.StartDate);
    assertEquals(3 * 86400, plan.getDateForIndex(3).secondsSince(day), 3600);
    plan.setScheduleMode(CalendarStart.EndDate);
    int last = plan.getActivities().size() - 1;
    assertEquals(0, plan.getDateForIndex(last).secondsSince(day), 0);
    assertEquals(-last * 86400, plan.getDateForIndex(0).secondsSince(day), 3600);
  }
}
