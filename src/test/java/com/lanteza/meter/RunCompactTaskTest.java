/*
 * Tests the database optimization: compacting a run drops its coordinate rows while its distance
 * series stays readable, and restoring records brings the rows back. AppData is started before
 * each test and stopped after it. The second test does not call the task directly. It sets the
 * compact-database property and a Compact state, then publishes the app-stable notification.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The database optimization of the advanced settings: runs compacted, their records deleted and restored. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class RunCompactTaskTest {
  @Before
  public void start() throws Exception {
    AppData.start();
  }

  @After
  public void stop() throws Exception {
    AppData.stop();
  }

  /**
   * Counts the coordinate rows stored for the run, closing the statement before returning.
   */
  private static int coordinates(int runId) {
    SQLStatement count = new SQLStatement("SELECT COUNT(*) FROM coordinate WHERE runID=?");
    count.bindInt(runId);
    count.step();
    int rows = count.columnInt();
    count.close();
    return rows;
  }

  /**
   * The compact flag is set before start, so the task runs with it.
   */
  private static void run(CompactAction action, boolean deleteRecords) {
    RunCompactTask task = new RunCompactTask(action);
    task.setCompactFlag(deleteRecords);
    task.start();
  }

  /** The settings' "compact deletes records" flag is the task's compact flag. */
  @Test
  public void optimizingDeletesTheRecordsAndTheTrackReadsTheSameThenTheyAreRestored() {
    Timestamp begin = Timestamp.now();
    int runId = ActivityStore.saveRun(0, 1, begin, 20, 0, 200, 0, 0, 0, 0, false, false, false, false, 0, 0, false);
    AppData.addTrack(runId, new double[][] {{0, 0}, {10, 100}, {20, 100}});

    run(CompactAction.Compact, true);
    assertTrue(RunDataMaintenance.hasCompactVersion(runId));
    // After compaction, no coordinate rows remain, yet the distance series still answers at 15 s
    // within 1 m.
    assertEquals(0, coordinates(runId));
    assertEquals(150, ActivityStore.getDistanceSeries(runId).distanceAt(15), 1);

    // Restoring runs with the flag false and brings back all three track points.
    run(CompactAction.RestoreRecords, false);
    assertEquals(3, coordinates(runId));
  }

  /** A compaction that the database asked for at its upgrade runs once the app is stable. */
  @Test
  public void anAskedCompactionRunsWhenTheAppIsStable() {
    int runId = ActivityStore.saveRun(0, 1, Timestamp.now(), 20, 0, 200, 0, 0, 0, 0, false, false, false, false, 0, 0, false);
    AppData.addTrack(runId, new double[][] {{0, 0}, {10, 100}, {20, 100}});
    // Both settings are in place before the notification is published.
    AppPropertiesStore.setCompactDatabase(1);
    FriendsService.setState(CompactAction.Compact);

    NotificationCenter.publish("ABApplicationDidBecomeStableNotification");
    assertTrue(RunDataMaintenance.hasCompactVersion(runId));
  }
}
