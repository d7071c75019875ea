/*
 * Exports one stored activity, chosen by its index, as a TCX (Training Center XML) file,
 * optionally gzipped. generate() checks which sensor data exist, loads the distance, heart-rate,
 * cadence/power and run-cadence series, and builds a LapSet from intervals or splits according to
 * AppUtils.tcxLaps. It then opens a UTF-8 writer on the export file and calls writeDocument().
 * writeDocument() writes the header and the laps, through lapSet.write() and the lapListener
 * callbacks, followed by the notes, the creator and optional extensions, and then closes the
 * writer. All output goes through the shared writer w. After generate(), getFile, getFileName and
 * getFileBytes expose the result, and reset() drops the loaded data and removes the file unless
 * keepFile is set.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The setters must be called before generate(), because generate() and writeDocument() read these
 * flags while writing.
 */
final class RunTcx
{
    private final int activityIndex;
    /**
     * Passed to AppUtils.getExportDirectory to pick the folder the file is created in.
     */
    private boolean externalStorage;
    /**
     * When set, the root element gets the extra lanteza namespace and an ExtensionsBlock is
     * written inside the Activity.
     */
    private boolean withExtensions;
    /**
     * When set, reset() only forgets the path and leaves the file on disk; otherwise reset()
     * deletes it.
     */
    private boolean keepFile;
    /**
     * When set, lap step counts are halved and rounded before being written.
     */
    private boolean halveSteps;
    /**
     * When set, generate() compresses the finished file and replaces it with the ".gz" copy.
     */
    private boolean gzip;
    private boolean useMetric;

    /**
     * Null means no usable output: deleteFile() clears it on failure, and generate() returns
     * outFile != null.
     */
    private File outFile;
    private String fileName;
    /**
     * Shared by writeRaw, writeFormatted, the lap listener and ExtensionsBlock; it is null after
     * closeWriter().
     */
    private Writer w;

    // activity data
    private UserActivity source;
    private ActivityTypeInfo sport;
    private Timestamp utcStartTime;
    /**
     * Computed once in generate(); they decide which elements every trackpoint and the SensorState
     * line may contain.
     */
    private boolean hasDistance, hasSpeedSensor, hasHeartRate, hasCadence, hasPower, hasRunCadence;
    private LapSet lapSet;
    private SeriesBase distanceSeries;
    private CadenceRepo sensorSeries;
    private CompactRunData runSeries;
    private RunLapData runKneeSeries;

    /**
     * Receives the LapSet callbacks and turns each lap and trackpoint into TCX elements. The
     * lapSet argument is not used here, so writeDocument can pass null.
     */
    private final LapSet.LapListener lapListener = new LapSet.LapListener() {
        @Override
        void startTrack(final LapSet lapSet) {
            writeRaw("<Track>\n");
        }

        @Override
        void writeTrackpoint(final LapSet lapSet, final double timeStamp, final double latitude,
                             final double longitude, final double altitude, final boolean isStopped) {
            writeRaw("<Trackpoint>\n");

            // timeStamp is an offset in seconds from the activity start, converted to an absolute
            // time for the Time element.
            final Timestamp ts = Timestamp.fromOffset(timeStamp, utcStartTime);
            writeFormatted("<Time>%s</Time>\n", AppUtils.formatXmlTime(ts));

            // A Position is only written while moving and with a valid fix, and altitude is nested
            // inside this check, so a stopped point carries neither.
            if (!isStopped && AppUtils.isValidLocation(latitude, longitude)) {
                double lat = latitude, lon = longitude;
                // When the global China offset option is on, coordinates inside the conversion
                // area are replaced with converted ones before formatting.
                if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(lat, lon)) {
                    final LatLng latLng = CoordinateConverter.convert(lat, lon);
                    lat = latLng.latitude;
                    lon = latLng.longitude;
                }
                final String displayLat = AppUtils.formatCoordinate(lat, false);
                final String displayLon = AppUtils.formatCoordinate(lon, false);
                writeFormatted("<Position><LatitudeDegrees>%s</LatitudeDegrees><LongitudeDegrees>%s</LongitudeDegrees></Position>\n",
                        displayLat, displayLon);

                if (AppUtils.isValidAltitude(altitude))
                    writeFormatted("<AltitudeMeters>%.1f</AltitudeMeters>\n", altitude);
            }

            if (hasDistance && distanceSeries != null) {
                final double meters = distanceSeries.distanceAt(timeStamp);
                writeFormatted("<DistanceMeters>%.1f</DistanceMeters>\n", meters);
            }
            if (hasHeartRate && sensorSeries != null) {
                final Integer hrm = sensorSeries.heartRateAt(timeStamp);
                if (hrm != null && AppUtils.isValidHeartRate(hrm))
                    writeFormatted("<HeartRateBpm><Value>%d</Value></HeartRateBpm>\n", hrm);
            }
            if (hasCadence && runSeries != null) {
                final Integer cadence = runSeries.cadenceAt(timeStamp);
                if (cadence != null && AppUtils.isValidCadence(cadence))
                    writeFormatted("<Cadence>%d</Cadence>\n", cadence);
            }

            // Extension values are formatted into strings first, so the Extensions/TPX wrapper is
            // opened only when at least one of them exists.
            String speedXml = null, powerXml = null, cadenceXml = null;
            if (hasDistance && distanceSeries != null) {
                final Double speed = distanceSeries.speedAt(timeStamp);
                if (speed != null && AppUtils.isValidSpeed(speed))
                    speedXml = AppUtils.format("<Speed>%.1f</Speed>\n", speed);
            }
            if (hasPower && runSeries != null) {
                final Integer power = runSeries.powerAt(timeStamp);
                if (power != null && AppUtils.isValidPower(power))
                    powerXml = AppUtils.format("<Watts>%d</Watts>\n", power);
            }
            if (hasRunCadence && runKneeSeries != null) {
                final Integer runCadence = runKneeSeries.runCadenceAt(timeStamp);
                if (runCadence != null && AppUtils.isValidRunCadence(runCadence))
                    cadenceXml = AppUtils.format("<RunCadence>%d</RunCadence>\n", (int) Math.round(runCadence / 2.0));
            }

            // This follows the availability flags, not the values, so it is written even when no
            // sensor value was valid at this point.
            if (hasSpeedSensor || hasHeartRate || hasCadence || hasPower)
                writeRaw("<SensorState>Present</SensorState>\n");

            if (speedXml != null || powerXml != null || cadenceXml != null) {
                writeRaw("<Extensions>\n<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">\n");
                if (speedXml != null)
                    writeRaw(speedXml);
                if (powerXml != null)
                    writeRaw(powerXml);
                if (cadenceXml != null)
                    writeRaw(cadenceXml);
                writeRaw("</TPX>\n</Extensions>\n");
            }

            writeRaw("</Trackpoint>\n");
        }

        @Override
        void endTrack(final LapSet lapSet) {
            writeRaw("</Track>\n");
        }

        @Override
        void writeLapStart(final LapSet lapSet, final IntervalItem lap) {
            // The lap start, like the trackpoints, is an offset from utcStartTime.
            final Timestamp ts = Timestamp.fromOffset(lap.getStartTime(), utcStartTime);
            writeFormatted("<Lap StartTime=\"%s\">\n", AppUtils.formatXmlTime(ts));
            writeFormatted("<TotalTimeSeconds>%.3f</TotalTimeSeconds>\n", lap.getDuration());

            writeFormatted("<DistanceMeters>%.1f</DistanceMeters>\n", lap.getDistance());

            if (lap.getMaxSpeed() > 0)
                writeFormatted("<MaximumSpeed>%.1f</MaximumSpeed>\n", lap.getMaxSpeed());

            // Calories are truncated to an int, e.g. 45.9 is written as 45.
            writeFormatted("<Calories>%d</Calories>\n", (int) lap.getCalories());

            if (lap.getAvgHeartRate() > 0)
                writeFormatted("<AverageHeartRateBpm><Value>%d</Value></AverageHeartRateBpm>\n", lap.getAvgHeartRate());

            if (lap.getMaxHeartRate() > 0)
                writeFormatted("<MaximumHeartRateBpm><Value>%d</Value></MaximumHeartRateBpm>\n", lap.getMaxHeartRate());

            writeRaw("<Intensity>Active</Intensity>\n");

            if (lap.getAvgCadence() > 0)
                writeFormatted("<Cadence>%d</Cadence>\n", lap.getAvgCadence());

            // Any trigger other than RunTime, Distance or Location stays "Manual".
            String method = "Manual";
            switch (lap.getTrigger()) {
            case RunTime:
                method = "Time";
                break;
            case Distance:
                method = "Distance";
                break;
            case Location:
                method = "Location";
                break;
            }
            writeFormatted("<TriggerMethod>%s</TriggerMethod>\n", method);
        }

        @Override
        void writeLapEnd(final LapSet lapSet, final IntervalItem lap) {
            // Each lap extension is formatted only when its value is positive; the LX block is
            // written only if at least one exists.
            String avgSpeedX = null;
            String maxBcaX = null, maxWattsX = null, avgWattsX = null;
            String maxRc = null, avgRcX = null;
            String stepsX = null;

            if (lap.getAvgSpeed() > 0)
                avgSpeedX = AppUtils.format("<AvgSpeed>%.1f</AvgSpeed>\n", lap.getAvgSpeed());

            if (lap.getMaxBikeCadence() > 0)
                maxBcaX = AppUtils.format("<MaxBikeCadence>%d</MaxBikeCadence>\n", lap.getMaxBikeCadence());

            if (lap.getAvgPower() > 0)
                avgWattsX = AppUtils.format("<AvgWatts>%d</AvgWatts>\n", lap.getAvgPower());

            if (lap.getMaxPower() > 0)
                maxWattsX = AppUtils.format("<MaxWatts>%d</MaxWatts>\n", lap.getMaxPower());

            if (lap.getAvgRunCadence() > 0) {
                // Halved like the trackpoint run cadence, e.g. an average of 163 becomes
                // Math.round(81.5) = 82.
                final int cadence = (int)Math.round(lap.getAvgRunCadence() / 2.0);
                avgRcX = AppUtils.format("<AvgRunCadence>%d</AvgRunCadence>\n", cadence);
            }
            if (lap.getMaxRunCadence() > 0) {
                final int cadence = (int)Math.round(lap.getMaxRunCadence() / 2.0);
                maxRc = AppUtils.format("<MaxRunCadence>%d</MaxRunCadence>\n", cadence);
            }

            if (lap.getSteps() > 0) {
                // With halveSteps, 1001 steps become Math.round(500.5) = 501; otherwise the count
                // is written unchanged.
                final int stepCount = halveSteps ? (int)Math.round(lap.getSteps() / 2.0) : lap.getSteps();
                stepsX = AppUtils.format("<Steps>%d</Steps>\n", stepCount);
            }

            if (avgSpeedX != null || maxBcaX != null || avgWattsX != null || maxWattsX != null || avgRcX != null || maxRc != null || stepsX != null) {
                writeRaw("<Extensions>\n<LX xmlns=\"http://www.garmin.com/xmlschemas/ActivityLapExtension/v2\">\n");
                if (avgSpeedX != null)
                    writeRaw(avgSpeedX);
                if (maxBcaX != null)
                    writeRaw(maxBcaX);
                if (avgWattsX != null)
                    writeRaw(avgWattsX);
                if (maxWattsX != null)
                    writeRaw(maxWattsX);
                if (avgRcX != null)
                    writeRaw(avgRcX);
                if (maxRc != null)
                    writeRaw(maxRc);
                if (stepsX != null)
                    writeRaw(stepsX);
                writeRaw("</LX>\n</Extensions>\n");
            }

            writeRaw("</Lap>\n");
        }
    };

    RunTcx(final int activityIndex)
    {
        this.activityIndex = activityIndex;
    }

    /**
     * IOException is swallowed, so a failed write neither stops the export nor changes what
     * generate() returns.
     */
    private void writeRaw(final String text)
    {
        try {
            w.write(text);
        }
        catch (IOException ignored) {
        }
    }


    /**
     * Formatting uses AppUtils.format with the given pattern, then writes the text the same way as
     * writeRaw.
     */
    private void writeFormatted(final String format, final Object... vals) {
        try {
            w.write(AppUtils.format(format, vals));
        }
        catch (IOException ignored) {
        }
    }

    private void writeDocument()
    {
        MeterApplication.beforeStartup();

        writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeRaw("<TrainingCenterDatabase\n  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        if (withExtensions)
            writeFormatted("  xmlns:lanteza=\"https://%s/xmlschemas/1\"\n", AppUtils.getWebsiteHost());
        writeRaw("  xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">\n");
        writeRaw("<Activities>\n");

        // Run maps to "Running", Cycle and MountainCycle map to "Biking", and every other kind
        // maps to "Other".
        final String sportType = sport.getType() == ActivityKind.Run ? "Running"
                : sport.getType() != ActivityKind.Cycle && sport.getType() != ActivityKind.MountainCycle ? "Other" : "Biking";

        writeFormatted("<Activity Sport=\"%s\">\n", sportType);
        writeFormatted("<Id>%s</Id>\n", AppUtils.formatXmlTime(utcStartTime));

        // output laps
        if (lapSet != null) {
            lapSet.write();
        }
        else {
            // no lap set: write the first interval as a single lap
            final IntervalList laps = IntervalList.loadIntervals(activityIndex);
            if (laps != null) {
                final IntervalItem first = laps.getFirst();
                if (first != null) {
                    lapListener.writeLapStart(lapSet, first);
                    lapListener.writeLapEnd(lapSet, first);
                }
            }
        }

        final String notes = ActivityStore.getNotes(activityIndex);
        if (AppUtils.hasText(notes))
            writeFormatted("<Notes><![CDATA[%s]]></Notes>\n", notes.replace("]]>", "]]]]><![CDATA[>"));

        boolean hasAlt = false;
        // Only the presence of altimeter altitude values matters here; it adds " with barometer"
        // to the creator name.
        ActivityStore store = ActivityStore.query(activityIndex, ItemSet.of(FieldKey.AltitudeFromAltimeter));
        if (store != null && store.hasValues())
            hasAlt = true;

        String creatorName = AppUtils.getAppName();
        if (hasAlt)
            creatorName = creatorName + " with barometer";

        // The version name is split on literal dots, which is why Pattern.quote is needed, since
        // split takes a regex. Missing parts become "0", e.g. "2.5.1" gives 2, 5, 1, 0.
        String[] parts = AppUtils.getVersionName().split(Pattern.quote("."));
        writeFormatted("<Creator xsi:type=\"Device_t\">\n<Name>%s</Name>\n<Version>\n<VersionMajor>%s</VersionMajor>\n<VersionMinor>%s</VersionMinor>\n<BuildMajor>%s</BuildMajor>\n<BuildMinor>%s</BuildMinor>\n</Version>\n</Creator>\n",
                creatorName,
                parts.length > 0 ? parts[0] : "0", parts.length > 1 ? parts[1] : "0", parts.length > 2 ? parts[2] : "0", parts.length > 3 ? parts[3] : "0");

        if (withExtensions) {
            writeRaw("<Extensions>\n");
            // The block writes into the same writer w, so its output lands between the Extensions
            // tags written here.
            final ExtensionsBlock x = new ExtensionsBlock(activityIndex, ActivityContext.Unknown, false, w);
            x.writeXml();
            x.release();
            writeRaw("</Extensions>\n");
        }

        writeRaw("</Activity>\n");
        writeRaw("</Activities>\n");
        writeRaw("</TrainingCenterDatabase>\n");
        // If closing fails, the file is deleted and outFile is cleared, so generate() returns
        // false. closeWriter() then clears w either way.
        try {
            w.close();
        }
        catch (Exception ex) {
            ApplicationLog.log("RunTCX generateFile", "exception, %s", ex.toString());
            deleteFile();
        }
        closeWriter();

        MeterApplication.afterStartup();
    }

    /**
     * Closing errors are ignored here; w is set to null so later calls do nothing.
     */
    private void closeWriter() {
        if (w != null)
        {
            try {
                w.close();
            }
            catch (Exception ignored) {
            }
            w = null;
        }
    }

    /**
     * Clearing outFile is what marks the export as failed for generate() and getFile().
     */
    private void deleteFile() {
        if (outFile != null)
        {
            outFile.delete();
            outFile = null;
        }
    }

    void setExternalStorage(final boolean externalStorage) {
        this.externalStorage = externalStorage;
    }

    void setWithExtensions(final boolean withExtensions) {
        this.withExtensions = withExtensions;
    }

    void setKeepFile(final boolean keepFile) {
        this.keepFile = keepFile;
    }

    void setHalveSteps(final boolean halveSteps) {
        this.halveSteps = halveSteps;
    }

    void setUseMetric(final boolean useMetric) {
        this.useMetric = useMetric;
    }

    private byte[] fileBytes;
    /**
     * The bytes are read once and cached until the next generate() or reset(). This needs outFile
     * to be set, i.e. a successful generate().
     */
    byte[] getFileBytes() {
        if (fileBytes != null) {
            return fileBytes;
        }
        fileBytes = AppUtils.readFileBytes(outFile.getAbsolutePath());
        return fileBytes;
    }

    boolean generate() {
        final double tStart = AppUtils.currentTimeSeconds();

        final boolean gpsOnly = ActivityStore.isGpsOnly(activityIndex);
        hasSpeedSensor = RunSensorData.hasWheelRpmData(activityIndex);
        final boolean hasPedometerData = RunStepData.hasStepData(activityIndex);
        hasHeartRate = RunHeartRateData.checkHeartRateData(activityIndex);
        hasCadence = RunSensorData.hasCrankRpmData(activityIndex);
        hasPower = RunSensorData.hasPowerData(activityIndex);

        // Distance is exported unless the activity is GPS-only and has neither a wheel sensor nor
        // pedometer data.
        hasDistance = !gpsOnly || hasSpeedSensor || hasPedometerData;

        // Run cadence is available exactly when step data exists.
        hasRunCadence = RunStepData.hasStepData(activityIndex);

        distanceSeries = ActivityStore.getDistanceSeries(activityIndex);
        sensorSeries = CadenceRepo.forRunOrNull(activityIndex);
        runSeries = CompactRunData.create(activityIndex);
        runKneeSeries = RunLapData.forRunOrNull(activityIndex);

        IntervalList intervals = null;
        // IntervalsOrSplits falls back to splits when no intervals are stored. If tcxLaps matches
        // none of these modes, intervals stays null when passed to LapSet.create.
        if (AppUtils.tcxLaps == RunMode.IntervalsOrRun)
            intervals = SilentTrack.create(activityIndex);
        else if (AppUtils.tcxLaps == RunMode.IntervalsOrSplits)
        {
            intervals = IntervalList.loadIntervals(activityIndex);
            if (intervals.size() == 0)
                intervals = IntervalList.loadSplits(activityIndex);
        }
        else if (AppUtils.tcxLaps == RunMode.SplitsOnly)
            intervals = IntervalList.loadSplits(activityIndex);

        lapSet = LapSet.create(activityIndex, intervals, lapListener);

        // Clears any bytes cached from an earlier export, so getFileBytes reads the new file.
        fileBytes = null;
        fileName = ActivityStore.buildFileName(activityIndex, "tcx", ActivityTab.Run);
        outFile = new File(AppUtils.getExportDirectory(externalStorage), fileName);
        // If the stream cannot be opened, outFile is deleted and cleared, and the check below
        // returns false.
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ApplicationLog.log("RunTCX generate", "exception, %s", ex.toString());
            closeWriter();
            deleteFile();
        }
        if (outFile == null) {
            return false;
        }

        final ActivityStore.ActivityRecord rec = ActivityStore.getRecord(activityIndex);
        if (rec == null) {
            return false;
        }

        source = UserActivity.getById(rec.getActivityId());
        sport = source.getActivityTypeInfo();
        // The start time must be set before writeDocument(), because every Time, Id and Lap
        // StartTime value is derived from it.
        utcStartTime = rec.getStartTime();

        writeDocument();

        // On success the plain file is replaced by the ".gz" file and the name gains ".gz". On
        // failure the partial archive is removed and the uncompressed file is kept.
        if (gzip && outFile != null) {
            final String filePath = outFile.getAbsolutePath();
            final String gzipName = filePath.concat(".gz");
            if (AppUtils.gzipFile(filePath, gzipName)) {
                outFile.delete();
                outFile = new File(gzipName);
                fileName = fileName.concat(".gz");
            } else {
                new File(gzipName).delete();
            }
        }

        final double tFinish = AppUtils.currentTimeSeconds();
        // The size is logged in KB, e.g. 51200 bytes gives 50.0.
        final double fileKb = outFile != null ? outFile.length() / 1024.0 : 0;
        ApplicationLog.log("RunTCX generate", "%s, %.3f secs, %.1f KB", fileName, tFinish - tStart, fileKb);
        return outFile != null;
    }

    File getFile() {
        return outFile;
    }

    String getExtension() {
        return "tcx";
    }

    String getFileName() {
        return fileName;
    }

    /**
     * Releases the loaded data and the writer. The output file is then either forgotten (keepFile)
     * or deleted, so getFile() returns null afterwards.
     */
    void reset() {
        distanceSeries = null;
        sensorSeries = null;
        runSeries = null;
        runKneeSeries = null;
        lapSet = null;
        fileBytes = null;

        closeWriter();
        if (outFile != null) {
            if (keepFile) {
                outFile = null;
            } else {
                deleteFile();
            }
        }

        fileName = null;

        source = null;
        sport = null;
        utcStartTime = null;
    }

    void setGzip(final boolean gzip) {
        this.gzip = gzip;
    }
}
