package com.lanteza.meter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import meterserver.MeterServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the exchange tests: starts the app from its launcher with the server stand-in running, and
 * opens track files with it as the import screen does; stopApp releases it again. Test classes
 * that use it run with {@code @Config(instrumentedPackages = "com.lanteza.meter")}, so the app's
 * clock is Robolectric's.
 */
final class ExchangeFixture {
    private ExchangeFixture() {
    }

    static MeterServer startApp() throws IOException {
        MeterServer server = MeterServer.start();
        Robolectric.buildActivity(SplashMainActivity.class).setup();
        for (int second = 0; second < 60 && !MeterApplication.isAppReady(); second++) {
            idle(1);
        }
        idle(5);
        return server;
    }

    /** The app's own release, so that the next test starts it afresh; then the server stops. */
    static void stopApp(MeterServer server) {
        MeterApplication.appRelease(false, "test");
        server.stop();
    }

    static void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** Runs the main looper, while the app's network work goes on in the background, until done. */
    static void await(BooleanSupplier done) {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static File write(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A GPX track of ten points 5 s and about 11 m apart, with elevation and heart rate. */
    static File gpxTrack(String name) throws IOException {
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\"?>\n<gpx version=\"1.1\" creator=\"test\""
                + " xmlns=\"http://www.topografix.com/GPX/1/1\""
                + " xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\">\n<trk><name>Morning Ride</name><trkseg>\n");
        for (int i = 0; i < 10; i++) {
            gpx.append(String.format(Locale.US, "<trkpt lat=\"%.4f\" lon=\"8.5\"><ele>%d</ele><time>2024-05-01T07:00:%02dZ</time>"
                    + "<extensions><gpxtpx:TrackPointExtension><gpxtpx:hr>%d</gpxtpx:hr></gpxtpx:TrackPointExtension></extensions>"
                    + "</trkpt>\n", 47.0 + i * 0.0001, 400 + i, i * 5, 120 + i));
        }
        return write(name, gpx.append("</trkseg></trk></gpx>\n").toString());
    }

    /** Opens the file with the app; the id of the run it made, or -1 for none. */
    static int importFile(File file) {
        int before = lastRunId();
        FileImporter.ImportItem item = new FileImporter.ImportItem();
        item.setFile(file);
        FileImporter.importItem(item, RuntimeEnvironment.getApplication());
        idle(1);
        int after = lastRunId();
        return after != before ? after : -1;
    }

    static int lastRunId() {
        SQLStatement statement = new SQLStatement("SELECT MAX(runID) FROM run");
        statement.step();
        int runId = statement.columnInt();
        statement.close();
        return runId;
    }
}
