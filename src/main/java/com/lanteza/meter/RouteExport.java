/*
 * The constructor loads a run for each id, skips ids with no stored run and sorts the runs newest
 * first, then write builds the CSV through CsvWriter. getData reads the finished file once and
 * caches its bytes; write clears that cache, so a rewrite triggered by setHeaderIncluded is read
 * fresh. release drops the cache and deletes the file unless setKeepFile asked to keep it.
 */
package com.lanteza.meter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * A list of runs as CSV, one row per run, newest first: start time, route, activity, times,
 * distance, speed and pace, climb, energy and heart rate. The constructor writes the file; no
 * file is written for an empty list.
 */
final class RouteExport {

    /**
     * Holds ActivityStore objects, sorted by start time; it is filled only in the constructor.
     */
    private final ArrayList runs = new ArrayList();
    private final String fileName;
    private boolean headerIncluded = true;
    private boolean keepFile;
    private File file;
    private byte[] data;

    RouteExport(Set runIds, String fileName) {
        this.fileName = fileName;
        // Each id is cast to Integer, so the set must hold only Integers.
        for (Object id : runIds) {
            ActivityStore run = ActivityStore.loadRun((Integer) id);
            if (run != null) {
                runs.add(run);
            }
        }
        Collections.sort(runs, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // Comparing b to a reverses the natural order, so later start times come first.
                return ((ActivityStore) b).getStartTime().compareTo(((ActivityStore) a).getStartTime());
            }
        });
        write();
    }

    private void write() {
        // Cleared before anything else, so a later getData reads the new file rather than the old
        // bytes.
        data = null;
        // With no runs, no file is created and getFile stays null.
        if (runs.isEmpty()) {
            return;
        }
        MeterApplication.beforeStartup();
        DistanceUnit unit = AppUtils.distanceUnit;
        CsvWriter csv = new CsvWriter(fileName, false);
        // The 14 header columns must stay in the same order as the 14 fields written per row
        // below. Adding or moving a column means changing both.
        if (headerIncluded) {
            csv.writeText("CSVHeaderTime");
            csv.writeText("CSVHeaderRoute");
            csv.writeText("CSVHeaderActivity");
            csv.writeText("CSVHeaderRunTime");
            csv.writeFormatted("CSVHeaderSecsFmt", AppUtils.localize("CSVHeaderRunTime"));
            csv.writeText("CSVHeaderStoppedTime");
            csv.writeFormatted("CSVHeaderDistanceFmt", AppUtils.distanceUnitLabel(unit));
            csv.writeFormatted("CSVHeaderAverageSpeedFmt", AppUtils.speedUnitLabel(unit));
            csv.writeText("CSVHeaderAveragePace");
            csv.writeFormatted("CSVHeaderAscentFmt", AppUtils.elevationUnitLabel(unit));
            csv.writeFormatted("CSVHeaderDescentFmt", AppUtils.elevationUnitLabel(unit));
            csv.writeText(AppUtils.useCalories ? "CSVHeaderCalories" : "CSVHeaderEnergyBurn");
            csv.writeText("CSVHeaderAverageHeartRate");
            csv.writeText("CSVHeaderMaximumHeartRate");
            csv.endRow();
        }
        // One formatter serves every row. Its time zone is reset per run, so each start time
        // appears in that run's own zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", AppUtils.defaultLocale);
        for (Object item : runs) {
            ActivityStore run = (ActivityStore) item;
            double runTime = run.getRunTime();
            // Average speed is distance over run time. For example, 5000 over 1500 seconds gives
            // about 3.33; a run time of 0 gives 0.
            double speed = runTime > 0.0 ? run.getDistance() / runTime : 0.0;
            dateFormat.setTimeZone(run.getTimeZone());
            csv.writeField(dateFormat.format(run.getStartTime()));
            csv.writeField(RouteStore.getRouteName(run.getRouteId()));
            csv.writeField(run.getDisplayName());
            csv.writeField(AppUtils.formatDuration(runTime));
            csv.writeField(AppUtils.formatSeconds(runTime));
            csv.writeField(AppUtils.formatDuration(run.getStoppedTime()));
            csv.writeField(AppUtils.formatDistance(unit, run.getDistance(), false, false, false));
            csv.writeField(AppUtils.formatSpeed(unit, speed, false));
            // Pace is written only for a positive speed; otherwise the cell is left empty.
            csv.writeField(speed > 0.0 ? AppUtils.formatPace(unit, AppUtils.speedToPace(speed), false) : "");
            csv.writeField(AppUtils.formatElevation(unit, run.getTotalAscent(), false, false));
            csv.writeField(AppUtils.formatElevation(unit, run.getTotalDescent(), false, false));
            // The flag is the inverse of useCalories, matching the header's choice between
            // calories and energy burn.
            csv.writeField(AppUtils.formatCalories(run.getCalories(), !AppUtils.useCalories));
            // A heart rate of 0 or less leaves the cell empty rather than printing a zero.
            csv.writeField(run.getAvgHeartRate() > 0 ? AppUtils.formatHeartRate(run.getAvgHeartRate(), false) : "");
            csv.writeField(run.getMaxHeartRate() > 0 ? AppUtils.formatHeartRate(run.getMaxHeartRate(), false) : "");
            csv.endRow();
        }
        csv.close();
        file = csv.getFile();
        MeterApplication.afterStartup();
    }

    /**
     * The header row is written unless switched off; switching rewrites the file.
     */
    void setHeaderIncluded(boolean included) {
        if (included != headerIncluded) {
            headerIncluded = included;
            write();
        }
    }

    /**
     * Null when no run was exported.
     */
    File getFile() {
        return file;
    }

    String getFileName() {
        return fileName;
    }

    byte[] getData() {
        // Read on first use and cached. This returns null when no file was written or after
        // release.
        if (data == null && file != null) {
            data = AppUtils.readFileBytes(file.getAbsolutePath());
        }
        return data;
    }

    byte[] getBytes() {
        return getData();
    }

    /**
     * The CSV text.
     */
    String getContent() {
        byte[] bytes = getData();
        // The bytes are decoded as UTF-8.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    /**
     * Lets another app read the file.
     */
    void setReadable(boolean readable) {
        if (file != null) {
            // The false owner-only flag makes the permission apply to every user, not just the
            // owner.
            file.setReadable(readable, false);
        }
    }

    /**
     * A kept file is not deleted by release.
     */
    void setKeepFile(boolean keepFile) {
        this.keepFile = keepFile;
    }

    void release() {
        data = null;
        if (file != null && !keepFile) {
            file.delete();
        }
        // Cleared even when the file is kept, so getFile and getData return null after release.
        file = null;
    }
}
