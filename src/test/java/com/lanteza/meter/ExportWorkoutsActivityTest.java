/*
 * Runs the export screen end to end. Two tracks are imported, the export cell is tapped and the
 * document picker is answered with a file in the cache directory. The zip is then read back. Entry
 * names are compared without their folder part and must match the app's own TCX file names for
 * both runs, in import order.
 */
package com.lanteza.meter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import meterserver.MeterServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The workouts export screen: every workout in the date range goes, as a file of the chosen
 * format, into one zip document that the user picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lanteza.meter")
public class ExportWorkoutsActivityTest {
    private MeterServer server;

    @Before
    public void start() throws Exception {
        server = ExchangeFixture.startApp();
    }

    @After
    public void stop() {
        ExchangeFixture.stopApp(server);
    }

    @Test
    public void workoutsGoIntoTheZipAsTcxFiles() throws Exception {
        int first = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("ride.gpx"));
        int second = ExchangeFixture.importFile(ExchangeFixture.gpxTrack("again.gpx"));
        ExportWorkoutsActivity screen = Robolectric.buildActivity(ExportWorkoutsActivity.class).setup().get();
        ExchangeFixture.idle(1);

        // Selecting this cell asks for the target document through an ACTION_CREATE_DOCUMENT
        // request.
        screen.onCellSelected(1, 0, null);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "workouts.zip");
        // Answering with a file URI sends the zip to a plain file the test can open, and five idle
        // seconds let the export finish.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        ExchangeFixture.idle(5);

        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Only the last path segment is kept, so folders inside the zip do not affect the
                // comparison.
                entries.add(entry.getName().replaceFirst(".*/", ""));
            }
        }
        assertEquals(List.of(ActivityStore.buildFileName(first, "tcx", ActivityTab.Run),
                ActivityStore.buildFileName(second, "tcx", ActivityTab.Run)), entries);
    }
}
