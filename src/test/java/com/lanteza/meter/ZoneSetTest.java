package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Zones: the sets seeded at the first start, speeds placed in their zones, heart rate by age. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ZoneSetTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /** Zone bounds are m/s, as the track's speeds that zoneIndexFor places; the cycling set is in mph here. */
  @Test
  public void aRideIsPlacedInTheCyclingSpeedZoneItsSpeedFallsIn() {
    ZoneSet cycling = ZoneSet.findSelected(ZoneSetType.CycleSpeed);
    assertEquals(DistanceUnit.Miles, AppUtils.distanceUnit);
    assertEquals(2, cycling.zoneIndexFor(6.0));
    assertEquals("10.0\u201320.0 mph", cycling.formatLabel(2, true));
    assertEquals(10.0 * 1609.344 / 3600, cycling.lowerBound(1), 1e-9);
  }

  /** A zone with no name of its own, as each run pace zone, reads as its number. */
  @Test
  public void anUnnamedZoneReadsAsItsNumber() {
    assertEquals("Zone 1", ZoneSet.findSelected(ZoneSetType.RunPace).zoneLabel(0));
  }

  /** The automatic heart-rate set ends at the predicted maximum, 206.9 - 0.67 a year for a man. */
  @Test
  public void heartRateZonesFollowANewBirthday() {
    AppUtils.sex = UserProfile.Male;
    Calendar birth = AppUtils.newCalendar();
    birth.add(Calendar.YEAR, -60);
    birth.add(Calendar.DAY_OF_YEAR, -1);
    AppUtils.setBirthday(new Timestamp(birth.getTime()));
    ZoneSet.refreshAll();

    ZoneSet heartRate = ZoneSet.findHeartRate();
    assertTrue(heartRate.isAutomatic());
    assertEquals(167, heartRate.getMaxValue(), 0);
    assertEquals(5, heartRate.getZoneCount());
    assertEquals(100 * 167 / 200.0, heartRate.lowerBound(0), 1.0);
    assertEquals(5, heartRate.zoneIndexFor(160));
  }

  /** A heart-rate zone picked as a target is stored as its row shows it, and the row is checked. */
  @Test
  public void aHeartRateZonePickedAsTargetIsStoredAsShownAndChecked() {
    AppUtils.sex = UserProfile.Male;
    Calendar birth = AppUtils.newCalendar();
    birth.add(Calendar.YEAR, -60);
    birth.add(Calendar.DAY_OF_YEAR, -1);
    AppUtils.setBirthday(new Timestamp(birth.getTime()));
    ZoneSet.refreshAll();
    TargetActivity.TargetExtras extras = new TargetActivity.TargetExtras();
    extras.setActivityId(1);
    extras.setTargetType(MeterType.HeartRate);
    TargetActivity screen = Robolectric.buildActivity(TargetActivity.class, extras.getIntent()).setup().get();
    screen.onCellSelected(1, 1, null);
    // The second zone runs from 100.2 to 116.9 bpm, shown as 100-117.
    assertEquals(117, UserActivity.getById(1).getHeartRateMaxTarget());
    assertEquals(TableViewCell.AccessoryType.Checkmark, screen.getCell(1, 1, null).getAccessoryType());
  }

  /** A zone renamed on its set's screen keeps the name in the database, as its other edits do. */
  @Test
  public void aRenamedZoneIsSaved() {
    ZoneSet pace = ZoneSet.findSelected(ZoneSetType.RunPace);
    ZoneSetActivity.ZoneSetIntent intent = new ZoneSetActivity.ZoneSetIntent();
    intent.setZoneSetId(pace.getId());
    ZoneSetActivity screen = Robolectric.buildActivity(ZoneSetActivity.class, intent.getIntent()).setup().get();
    ListView table = (ListView) LauncherScreens.find(screen.getWindow().getDecorView(), ListView.class);
    for (int i = 0; i < table.getAdapter().getCount(); i++) {
      if (LauncherScreens.find(table.getAdapter().getView(i, null, table), pace.zoneLabel(0)) != null) {
        table.performItemClick(table.getAdapter().getView(i, null, table), i, table.getAdapter().getItemId(i));
        break;
      }
    }
    TextInputDialog dialog = (TextInputDialog) ShadowDialog.getLatestDialog();
    ((EditText) LauncherScreens.find(dialog.getWindow().getDecorView(), EditText.class)).setText("Easy");
    dialog.getPositiveButton().performClick();
    ShadowLooper.idleMainLooper();

    SQLStatement select = new SQLStatement("SELECT zoneNameStr FROM activityZone WHERE zoneSetID=? AND zoneIndex=0");
    select.bindInt(pace.getId());
    assertTrue(select.step());
    assertEquals("Easy", select.columnString());
    select.close();
  }
}
