package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Training plans: the built-in plans, the workout that follows a done one, the schedule's dates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class TrainingPlansTest extends LauncherScreens {

  /** The 5K plan starts with a rest day; its workouts fall on every other day. */
  @Test
  public void aWorkoutMarkedDoneMovesThePlanOnAndIsKept() {
    assertEquals(4, TrainingPlans.getPlanCount());
    TrainingPlans plan = TrainingPlans.getPlanById(10000);
    assertEquals(1, plan.getCurrentIndex());
    UserActivity first = plan.getCurrentActivity();
    first.setDone(true);
    first.saveToDatabase();
    plan.nextActivity();
    plan.save();
    assertEquals(3, plan.getCurrentIndex());

    AppData.restart();
    assertTrue(UserActivity.getById(first.getId()).isDone());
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

  /**
   * The 5K plan's first workout: a 5-minute warm-up walk, 8 times run 1 min and walk 1.5 min, a
   * 5-minute cool-down walk. After a restart its day opens with these steps, a step opens in its
   * editor, and a recording with it closes a lap at each step's end.
   */
  @Test
  public void fiveKWorkoutsKeepTheirStepsAndARecordingGoesThroughThem() {
    AppData.restart();
    UserActivity workout = (UserActivity)TrainingPlans.getPlanById(10000).getActivities().get(1);
    ActivityActivity.ActivityExtras day = new ActivityActivity.ActivityExtras();
    day.setPlanId(10000);
    day.setPlanActivityIndex(1);
    day.setModal(true);
    ActivityActivity screen = Robolectric.buildActivity(ActivityActivity.class, day.getIntent()).setup().get();
    List<String> shown = texts(screen.getWindow().getDecorView(), new ArrayList<>());
    String walk = workout.getWorkoutIntervals().get(1).getName().getString();
    assertTrue(shown.toString(), shown.containsAll(List.of("Warm Up Walk", "5:00", "Run", "1:00", walk, "1:30")));
    assertEquals(8, workout.getWorkoutTimesCount());
    assertEquals(300, workout.getCoolDownIntervals().get(0).getRunTime(), 0);

    screen.onCellSelected(2, 1, null);
    IntervalActivity.IntervalRoute route = new IntervalActivity.IntervalRoute(shadowOf(screen).getNextStartedActivity());
    assertEquals(WorkoutPhase.Workout, route.getIntervalGroup());
    assertEquals(1, route.getIntervalIndex());
    IntervalActivity editor = Robolectric.buildActivity(IntervalActivity.class, route.getIntent()).setup().get();
    assertTrue(walk, texts(editor.getWindow().getDecorView(), new ArrayList<>()).contains(walk));

    UserActivity.selectActivity(workout.getId());
    // With Settings' lap on stop, Done's stop closes the last step.
    AppUtils.lapOnStop = true;
    RunModel.startRun(true, false, true, null);
    int runId = RunModel.getRunId();
    ShadowLooper.idleMainLooper(455, TimeUnit.SECONDS);
    RunModel.finishRun(false, false, false);
    IntervalList laps = IntervalList.load(runId);
    double[] times = {300, 60, 90, 5};
    assertEquals(times.length, laps.getItemCount());
    for (int i = 0; i < times.length; i++) {
      assertEquals(times[i], laps.getItem(i).getRunTime(), 1);
    }
    assertEquals(walk, laps.getItem(2).getName());
  }

  /**
   * The Stopwatch's plan page of the 5K plan's second workout is titled as that workout of its
   * week, and shows its done mark once the workout is done, not before.
   */
  @Test
  public void aPlanPageNamesItsWorkoutAndMarksItDoneOnlyOnceDone() {
    UserActivity workout = TrainingPlans.getPlanById(10000).getActivities().get(3);
    PlanItemView page = new PlanItemView(RuntimeEnvironment.getApplication());
    page.bind(workout);
    assertTrue(texts(page, new ArrayList<>()).contains("WEEK 1, WORKOUT 2"));
    assertFalse(doneMarkShown(page));
    workout.setDone(true);
    page.bind(workout);
    assertTrue(doneMarkShown(page));
  }

  /** A plan page given its listener before its workout reports a tap on the workout shown later. */
  @Test
  public void aPlanPageTappedReachesTheListenerSetBeforeItsWorkout() {
    GraphFragment page = new GraphFragment();
    boolean[] tapped = {false};
    page.setListener(new PlanItemView.PlanPaneListener() {
      @Override
      void onPlanPaneClick(PlanItemView view) {
        tapped[0] = true;
      }
    });
    ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
    screens.add(host);
    host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
    page.setData(TrainingPlans.getPlanById(10000).getActivities().get(3));
    page.getView().performClick();
    assertTrue(tapped[0]);
  }

  /**
   * From the Plans tab: the 5K plan's first workout, held down, opens; Edit, Add interval, and a
   * distance of 0.10 mi set in the new step's editor. Back on the workout, the step's row shows
   * its length once, as its measure.
   */
  @Test
  public void aDistanceStepShowsItsLengthOnce() throws Exception {
    AppState.provision(new AppState(ProductId.EliteFromFree, (short)0));
    MeterApplication.openTab(MainSection.Plans, top(), true);
    runClock(2);
    row("5K");
    ListView days = (ListView)find(top().getWindow().getDecorView(), ListView.class);
    int day = rowShowing(days, "Run walk");
    days.getOnItemLongClickListener().onItemLongClick(days, days.getAdapter().getView(day, null, days), day, days.getAdapter().getItemId(day));
    runClock(1);
    menu(AppUtils.getString("Edit"));
    row(AppUtils.getString("SAEIntervalAddInterval"));
    row(AppUtils.getString("IntervalDistance"));
    View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
    // Three places, the point, then tenths and hundredths.
    ((NumberPicker)((ViewGroup)find(picker, NumberPicker.class).getParent()).getChildAt(4)).setValue(1);
    picker.findViewById(android.R.id.button1).performClick();
    runClock(1);
    back();
    ListView steps = (ListView)find(top().getWindow().getDecorView(), ListView.class);
    assertEquals("New interval\n0.10 mi\n", texts(steps.getAdapter().getView(rowShowing(steps, "New interval"), null, steps)));
  }

  /**
   * A fresh install starts on Run, the first activity of the app's type outside the plans, not on
   * the 5K plan's first workout; the presets total under the first activity of their type.
   */
  @Test
  public void aFreshInstallStartsOnRunAndThePresetsTotalUnderItsType() {
    List<String> shown = texts(top().getWindow().getDecorView(), new ArrayList<>());
    assertTrue(shown.toString(), shown.contains("Run"));
    assertFalse(shown.toString(), shown.contains("5K"));
    assertEquals(1, UserActivity.getSelectedId());
    assertEquals(1, UserActivity.getById(10005).getSummaryActivityId());
    assertEquals(2, UserActivity.getById(10007).getSummaryActivityId());
    assertEquals(4, UserActivity.getById(10003).getSummaryActivityId());
  }

  /**
   * A 5K workout recorded, its plan deleted (the workout stays for its run), then its run deleted:
   * the next start drops the workout, which nothing holds any more, and its steps with it.
   */
  @Test
  public void aWorkoutLeftByItsPlanAndItsRunGoesWithItsSteps() {
    int id = TrainingPlans.getPlanById(10000).getActivities().get(1).getId();
    UserActivity.selectActivity(id);
    int runId = AppData.record(60, 100);
    assertTrue(TrainingPlans.getPlanById(10000).remove());
    assertTrue(RecordingApp.count("SELECT COUNT(*) FROM activityInterval WHERE activityID=" + id) > 0);
    ActivityStore.deleteRun(runId, "test");
    AppData.restart();
    assertNull(UserActivity.getById(id));
    assertEquals(0, RecordingApp.count("SELECT COUNT(*) FROM activityInterval WHERE activityID=" + id));
  }

  private static int rowShowing(ListView list, String text) {
    int row = 0;
    while (find(list.getAdapter().getView(row, null, list), text) == null) {
      row++;
    }
    return row;
  }

  private static boolean doneMarkShown(View view) {
    if (view instanceof TextView) {
      return view.getVisibility() == View.VISIBLE && "\u2713".contentEquals(((TextView)view).getText());
    }
    boolean shown = false;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        shown |= doneMarkShown(((ViewGroup)view).getChildAt(i));
      }
    }
    return shown;
  }

  private static List<String> texts(View view, List<String> texts) {
    if (view instanceof TextView) {
      texts.add(((TextView)view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
        texts(((ViewGroup)view).getChildAt(i), texts);
      }
    }
    return texts;
  }
}
