/*
 * The constructor loads the run's track and record. It streams the XML through the writer field,
 * which write, writeDocument and writeExtensions all use and which is open only during
 * construction. It can then compress the result. After that the object only holds the file, its
 * name, its type and a lazily read byte copy. release clears the bytes and deletes the file unless
 * setKeepFile(true) was called first.
 */
package com.lanteza.meter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes a run as a GPX 1.1 track: its points with elevation and time, a new segment after each
 * stop and, with extensions, heart rate, cadence and temperature in Garmin's
 * TrackPointExtension, the form GpxTrackParser reads back. The constructor writes the file; the
 * getters read the result.
 */
final class GpxExporter {

    private final int runId;
    private final boolean withExtensions;
    private File file;
    private String fileName;
    private boolean gzipped;
    /**
     * False by default, so release deletes the file unless the caller asks to keep it.
     */
    private boolean keepFile;
    /**
     * Filled on first getFileBytes and cleared by release.
     */
    private byte[] fileBytes;
    /**
     * Open only while the constructor writes; write assumes it is set.
     */
    private Writer writer;

    GpxExporter(int runId, boolean withExtensions, boolean gzip, boolean useTemporaryLocalFile) {
        this.runId = runId;
        this.withExtensions = withExtensions;
        CadenceSensorCheck track = CadenceSensorCheck.loadRun(runId);
        ActivityStore.ActivityRecord record = ActivityStore.getRecord(runId);
        // Without a track or a record nothing is written, so getFile and getFileName return null.
        if (track == null || record == null) {
            return;
        }
        fileName = ActivityStore.buildFileName(runId, "gpx", ActivityTab.Run);
        file = new File(AppUtils.getExportDirectory(useTemporaryLocalFile), fileName);
        try {
            // UTF-8 here matches the encoding the XML header declares.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writeDocument(track, record);
            writer.close();
        } catch (IOException e) {
            ApplicationLog.logFormatted("GpxExporter generate", "exception, %s", e.toString());
            // The writer stays null when opening the output stream fails, so it is closed only if
            // it was created. The partial file is then removed, leaving file null.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
            deleteFile();
            return;
        }
        // The compressed file replaces the plain one only on success. On failure the partial .gz
        // is removed, the uncompressed file is kept, and getDataType still reports gpx.
        if (gzip) {
            String path = file.getAbsolutePath();
            if (AppUtils.gzipFile(path, path + ".gz")) {
                file.delete();
                file = new File(path + ".gz");
                fileName = fileName + ".gz";
                gzipped = true;
            } else {
                new File(path + ".gz").delete();
            }
        }
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added after it are not escaped again.
        // For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void write(String format, Object... args) throws IOException {
        // With no arguments the text is written as it stands, so a literal percent sign is not
        // read as a format. Locale.US keeps a decimal point, so %.1f of 12.34 writes 12.3 in any
        // device locale.
        writer.write(args.length == 0 ? format : String.format(java.util.Locale.US, format, args));
    }

    private void writeDocument(CadenceSensorCheck track, ActivityStore.ActivityRecord record) throws IOException {
        Timestamp start = record.getStartTime();
        UserActivity activity = UserActivity.getById(record.getActivityTypeId());
        StatsSeries altitudes = StatsSeries.fromIndex(runId);
        // These extension sources are loaded only when extensions are requested. Any of them may
        // be null, and writeExtensions skips a null source.
        CadenceRepo heartRates = withExtensions ? CadenceRepo.forRunOrNull(runId) : null;
        CompactRunData cycling = withExtensions ? CompactRunData.create(runId) : null;
        RunLapData steps = withExtensions ? RunLapData.forRunOrNull(runId) : null;
        AltitudeGraphBase temperatures = withExtensions ? AltitudeGraphBase.forRun(runId) : null;

        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        write("<gpx version=\"1.1\" creator=\"%s %s\"\n", escape(AppUtils.getAppName()), escape(AppUtils.getAppVersion()));
        write("  xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
        write("  xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\"\n");
        write("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        write("  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
        write("<metadata>\n<name>%s</name>\n<time>%s</time>\n</metadata>\n", escape(ActivityStore.getNameFor(runId, ActivityTab.Run)),
                AppUtils.formatIsoTime(start));
        write("<trk>\n<name>%s</name>\n", escape(RouteStore.getRouteName(record.getRouteId())));
        if (activity != null) {
            write("<type>%s</type>\n", escape(activity.getName()));
        }
        write("<trkseg>\n");
        RunStatsSnapshot[] points = track.getSamples();
        // A trimmed run's track runs to its kept end; its points before the kept start are left out.
        int first = 0;
        // Example: with a kept start of 30 and point offsets 0, 10, 30, 40, the loop stops at
        // first = 2. If every point is earlier, an empty trkseg is written.
        float keptStart = (float) ActivityStore.getKeptStart(runId);
        while (first < track.getSize() && points[first].timeOffset < keptStart) {
            first++;
        }
        for (int i = first; i < track.getSize(); i++) {
            RunStatsSnapshot point = points[i];
            // A stop before this point closes the segment.
            if (i > first && point.stoppedBetween) {
                write("</trkseg>\n<trkseg>\n");
            }
            double time = point.timeOffset;
            write("<trkpt lat=\"%s\" lon=\"%s\">", AppUtils.formatCoordinate(point.latitude, false),
                    AppUtils.formatCoordinate(point.longitude, false));
            if (altitudes != null) {
                // The altitude is looked up by the point's time offset, and the ele element is
                // omitted when the value is not valid.
                double altitude = altitudes.altitudeAtIndex(time);
                if (AppUtils.isValidAltitude(altitude)) {
                    write("<ele>%.1f</ele>", altitude);
                }
            }
            // Offsets count from the record's start time, which is also the metadata time written
            // above.
            write("<time>%s</time>", AppUtils.formatIsoTime(Timestamp.fromOffset(time, start)));
            if (withExtensions) {
                writeExtensions(time, heartRates, cycling, steps, temperatures);
            }
            write("</trkpt>\n");
        }
        write("</trkseg>\n</trk>\n</gpx>\n");
    }

    /**
     * Cadence is the cycling cadence, else half the step cadence (strides per minute).
     */
    private void writeExtensions(double time, CadenceRepo heartRates, CompactRunData cycling, RunLapData steps,
                                 AltitudeGraphBase temperatures) throws IOException {
        Integer heartRate = heartRates != null ? heartRates.heartRateAt(time) : null;
        Integer cadence = cycling != null ? cycling.cycleCadenceAt(time) : null;
        // A zero or missing cycling cadence falls back to steps. For example, a step cadence of
        // 171 gives Math.round(85.5) = 86.
        if ((cadence == null || cadence <= 0) && steps != null) {
            Integer stepCadence = steps.stepCadenceAt(time);
            cadence = stepCadence != null && stepCadence > 0 ? (int) Math.round(stepCadence / 2.0) : null;
        }
        Double temperature = temperatures != null ? temperatures.temperatureAt(time) : null;
        boolean hasHeartRate = heartRate != null && AppUtils.isValidHeartRate(heartRate);
        boolean hasCadence = cadence != null && cadence > 0;
        // A point with nothing to report gets no empty extensions element.
        if (!hasHeartRate && !hasCadence && temperature == null) {
            return;
        }
        write("<extensions><gpxtpx:TrackPointExtension>");
        // Children are written in the order atemp, hr, cad, the sequence the TrackPointExtension
        // schema lists them in.
        if (temperature != null) {
            write("<gpxtpx:atemp>%.1f</gpxtpx:atemp>", temperature);
        }
        if (hasHeartRate) {
            write("<gpxtpx:hr>%d</gpxtpx:hr>", heartRate);
        }
        if (hasCadence) {
            write("<gpxtpx:cad>%d</gpxtpx:cad>", cadence);
        }
        write("</gpxtpx:TrackPointExtension></extensions>");
    }

    private void deleteFile() {
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    /**
     * Null when the run has no track or the file could not be written.
     */
    File getFile() {
        return file;
    }

    File getOutputFile() {
        return file;
    }

    String getFileName() {
        return fileName;
    }

    /**
     * The upload type of the file: "gpx", or "gpx.gz" when compressed.
     */
    String getDataType() {
        return gzipped ? "gpx.gz" : "gpx";
    }

    byte[] getFileBytes() {
        // The bytes are read once and served from the cache until release. They stay null if no
        // file was written.
        if (fileBytes == null && file != null) {
            fileBytes = AppUtils.readFileBytes(file.getAbsolutePath());
        }
        return fileBytes;
    }

    /**
     * A kept file stays on disk after release.
     */
    void setKeepFile(boolean keepFile) {
        this.keepFile = keepFile;
    }

    /**
     * Either way the file reference is dropped, so getFile returns null afterwards. Only the kept
     * case leaves the file on disk.
     */
    void release() {
        fileBytes = null;
        if (keepFile) {
            file = null;
        } else {
            deleteFile();
        }
    }
}
