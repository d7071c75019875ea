/*
 * Saves a 40 s run with five coordinate rows 10 s apart, whose speed and longSpeed are 2.0, 3.0,
 * 4.0, 2.5 and 3.5, then builds WorkoutSync series of five speed and pace graph types from it.
 * Each series must span 2.0 to 4.0, the least and greatest speed, with every point inside.
 * PaceByTime's third point is 4.0, the recorded speed, and a run id with no saved run yields null.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The graphs of a run get their series: its speeds as recorded, within the series' own range. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class WorkoutSyncTest {
    private int runId;

    @Before
    public void recordRun() throws Exception {
        AppData.start();
        runId = ActivityStore.saveRun(-1, UserActivity.getSelected().getId(), Timestamp.now(), 40, 0, 400, 0, 0, 0, 0, false, false, false, false, -1, -1, false);
        // Flags that the run's coordinate rows carry speeds.
        new SQLStatement("UPDATE run SET coordinateHasSpeed=1 WHERE runID=" + runId).step();
        double[] speeds = {2.0, 3.0, 4.0, 2.5, 3.5};
        for (int i = 0; i < speeds.length; i++) {
            // Binds go in placeholder order: runID, sequenceID, a timeOffset of i times 10 s,
            // latitude, longitude, a distanceDelta of 0 for the first row and 33 m after it, then
            // the same value as speed and longSpeed so both series see the same numbers.
            SQLStatement insert = new SQLStatement("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
            insert.bindInt(runId);
            insert.bindInt(i);
            insert.bindDouble(i * 10.0);
            insert.bindDouble(51.5 + i * 0.0003);
            insert.bindDouble(-0.1);
            insert.bindDouble(i == 0 ? 0.0 : 33.0);
            insert.bindDouble(speeds[i]);
            insert.bindDouble(speeds[i]);
            insert.step();
            insert.close();
        }
    }

    @After
    public void stop() throws Exception {
        AppData.stop();
    }

    /** The job: speed and pace graphs plot the run's speeds, each point inside the graph's range. */
    @Test
    public void speedAndPaceGraphsPlotTheRecordedSpeeds() {
        for (GraphType type : new GraphType[] {GraphType.SpeedByTime, GraphType.PaceByTime, GraphType.SpeedByDistance,
                GraphType.LongSpeedByDistance, GraphType.LongPaceByDistance}) {
            SeriesBase series = WorkoutSync.createSeries(type, runId);
            assertNotNull(type.toString(), series);
            FloatRect bounds = series.getBounds();
            // Here getTop is the smallest value and getBottom the largest, so the loop below
            // checks that top <= y <= bottom.
            assertEquals(type.toString(), 2.0, bounds.getTop(), 1e-6);
            assertEquals(type.toString(), 4.0, bounds.getBottom(), 1e-6);
            for (int i = 0; i < series.size(); i++) {
                double y = series.getPoint(i).yValue;
                assertTrue(type + " at " + i + ": " + y, y >= bounds.getTop() && y <= bounds.getBottom());
            }
        }
        assertEquals(4.0, WorkoutSync.createSeries(GraphType.PaceByTime, runId).getPoint(2).yValue, 1e-6);
        assertNull(WorkoutSync.createSeries(GraphType.SpeedByTime, runId + 1));
    }
}
