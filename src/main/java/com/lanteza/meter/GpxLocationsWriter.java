/*
 * Writes one run's recorded locations as a GPX 1.1 file, all during the constructor. The
 * constructor loads the run or its fixed point for the bounds and opens a UTF-8 writer on the
 * export file. It then writes the metadata header and a single track segment with one point per
 * stored location record, and can replace the result with a gzip copy. Any write or close failure
 * deletes the file and leaves the file reference null. Afterwards the getters expose the file, its
 * name and its cached bytes, and release drops the held state.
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;

final class GpxLocationsWriter {
    private final int runId;
    private Writer writer;
    private File file;
    private ActivityTypeInfo typeInfo;
    private final boolean isPathOnly;
    private String appVersion;
    private DateFormat yearFormat;
    private Timestamp now;
    private String fileName;
    private CadenceSensorCheck run;
    private boolean useFallbackBounds;
    private double fallbackMinLat;
    private double fallbackMaxLat;
    private double fallbackAlt;
    private String runName;
    private UserActivity runType;
    private Timestamp startTime;
    private boolean deleteOnRelease; // default: false
    private byte[] cachedBytes;
    private boolean writeFailed;

    GpxLocationsWriter(int runId, boolean generateGz, boolean useTemporaryLocalFile) {
        double benchmarkStart = AppUtils.elapsedSeconds();
        this.runId = runId;
        // Fallback bounds apply when the run has a fixed point or its run object cannot be loaded;
        // the bounds then collapse to a single point.
        useFallbackBounds = ActivityStore.hasFixedPoint(runId);
        isPathOnly = ActivityStore.isPathOnly(runId);
        run = CadenceSensorCheck.loadRun(runId);
        if (run == null)
            useFallbackBounds = true;
        if (useFallbackBounds) {
            // If no fixed point is stored, the three fallback fields keep their default of 0.
            ActivityStore.FixedPoint bounds = ActivityStore.getFixedPoint(runId);
            if (bounds != null) {
                fallbackMinLat = bounds.getLatitude();
                fallbackMaxLat = bounds.getLongitude();
                fallbackAlt = bounds.getAltitude();
            }
        }

        cachedBytes = null;

        fileName = ActivityStore.getExportFileName(runId, "gpx", ExportKind.Locations);
        file = new File(AppUtils.getExportDirectory(useTemporaryLocalFile), fileName);
        // If the stream cannot be opened, deleteFile nulls file, so the block below is skipped and
        // no document is written.
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
        } catch (Exception e) {
            ApplicationLog.logFormatted("RunLocationsGPX RunLocationsGPX", "exception, %s", e.toString());
            closeWriter();
            deleteFile();
        }
        if (file != null) {
            ActivityStore.ActivityRecord r = ActivityStore.getRecord(runId);
            if (r != null) {
                // Path-only runs take their stored path name; other runs take the name of their
                // route.
                runName = (isPathOnly) ? ActivityStore.getPathName(runId) : RouteStore.getRouteName(r.getRouteId());
                runType = UserActivity.getById(r.getActivityTypeId());
                typeInfo = runType.getActivityTypeInfo();

                startTime = r.getStartTime();
                appVersion = AppUtils.getAppVersion();
                yearFormat = new SimpleDateFormat("yyyy", AppUtils.defaultLocale);
                now = Timestamp.now();
                writeDocument();
                // file is checked again because writeDocument deletes and nulls it when a write or
                // the final close fails.
                if (generateGz && file != null) {
                    // GZip the file
                    final String srcFilePath = file.getAbsolutePath();
                    final String dstFilePath = srcFilePath + ".gz";
                    // On success the plain file is removed and both file and fileName switch to
                    // the .gz copy, so callers only ever see the compressed one.
                    if (AppUtils.gzipFile(srcFilePath, dstFilePath)) {
                        file.delete();
                        file = new File(dstFilePath);
                        fileName = fileName + ".gz";
                    } else {
                        // failed, delete the gz file if it partially exists
                        new File(dstFilePath).delete();
                    }
                }
                double benchmarkEnd = AppUtils.elapsedSeconds();
                // file is null here if a write or closing the writer failed.
                long fileSize = (file != null) ? file.length() : 0L;
                ApplicationLog.logFormatted("RunLocationsGPX generate", "%s, %.3f secs, %.1f KB", fileName, benchmarkEnd - benchmarkStart, ((double) fileSize) / 1024.0);
            } else {
                // Without an activity record nothing is written, and the empty file is removed so
                // getFile returns null.
                closeWriter();
                deleteFile();
            }
        }
    }

    /**
     * IOExceptions are recorded here, and the file is deleted once the writer is closed.
     */
    private void writeRaw(String str) {
        try {
            writer.write(str);
        } catch (IOException ignored) {
            writeFailed = true;
        }
    }

    private void writeFormatted(String format, Object... args) {
        try {
            writer.write(AppUtils.format(format, args));
        } catch (IOException ignored) {
            writeFailed = true;
        }
    }

    // Splits any "]]>" so the text cannot close the CDATA section early.
    private static String escapeCdata(String text) {
        // For example, a]]>b becomes a]]]]><![CDATA[>b, which an XML parser joins back into a]]>b
        // across two CDATA sections.
        return text != null ? text.replace("]]>", "]]]]><![CDATA[>") : null;
    }

    /**
     * The offset correction is applied per point, matching the same correction applied to the
     * bounds in writeDocument so both agree.
     */
    private void writeTrackPoint(double time, double lat, double lng, double alt, boolean isPathOnly) {
        if (AppUtils.chinaGPSOffset) {
            if (CoordinateConverter.needsConversion(lat, lng)) {
                LatLng adjPt = CoordinateConverter.convert(lat, lng);
                lat = adjPt.latitude;
                lng = adjPt.longitude;
            }
        }
        writeFormatted("<trkpt lat=\"%s\" lon=\"%s\">", AppUtils.formatCoordinate(lat, false), AppUtils.formatCoordinate(lng, false));
        // The elevation element is optional in GPX and is emitted only for altitudes the app
        // considers valid.
        if (AppUtils.isValidAltitude(alt))
            writeFormatted("<ele>%.1f</ele>", alt);
        // time is an offset from the run's startTime, turned into an absolute ISO time here.
        writeFormatted("<time>%s</time>", AppUtils.formatIsoTime(Timestamp.fromOffset(time, startTime)));
        writeRaw("</trkpt>\n");
    }

    private void writeDocument() {
        MeterApplication.beforeStartup();
        writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        writeRaw("<gpx\n  version=\"1.1\"\n");
        writeFormatted("  creator=\"%s - %s\"\n", appVersion, AppUtils.getWebsiteUrl());
        writeRaw("  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
        writeRaw("  xmlns=\"http://www.topografix.com/GPX/1/1\"\n  xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/gpx/1/1/gpx.xsd\">\n");
        writeRaw("<metadata>\n");
        // The name uses the plain .gpx export name, because gzipping happens only after the
        // document is written.
        writeFormatted("<name>%s</name>\n", ActivityStore.getExportFileName(runId, "gpx", ExportKind.Locations));
        writeFormatted("<desc>%s</desc>\n", ActivityStore.getExportDescription(runId, ExportKind.Locations));
        writeFormatted("<author><name>Fieldstone %s</name><email id=\"support\" domain=\"fieldstone.example\"/></author>\n", appVersion);
        writeFormatted("<copyright author=\"Fieldstone Inc.\"><year>%s</year></copyright>\n", yearFormat.format(now));
        writeFormatted("<link href=\"%s\">\n", AppUtils.getWebsiteUrl());
        writeFormatted("<text>Fieldstone %s</text>\n", appVersion);
        writeRaw("<type>text/html</type>\n");
        writeRaw("</link>\n");
        writeFormatted("<time>%s</time>\n", AppUtils.formatIsoTime(now));
        // The keywords line comes from a format string localized per activity type, filled in with
        // the app version.
        writeFormatted(typeInfo.localize("GPXKeywordsFor%sFmt"), appVersion);
        double minlat, minlon, maxlat, maxlon;
        // A fallback gives equal min and max, so the bounds element describes one point, with
        // fallbackMaxLat supplying both longitudes.
        if (useFallbackBounds) {
            minlat = maxlat = fallbackMinLat;
            minlon = maxlon = fallbackMaxLat;
        } else {
            minlat = run.getMinLatitude();
            minlon = run.getMinLongitude();
            maxlat = run.getMaxLatitude();
            maxlon = run.getMaxLongitude();
        }
        // Each corner is tested and converted on its own, so one may shift while the other stays
        // as stored.
        if (AppUtils.chinaGPSOffset) {
            if (CoordinateConverter.needsConversion(minlat, minlon)) {
                LatLng sw = CoordinateConverter.convert(minlat, minlon);
                minlat = sw.latitude;
                minlon = sw.longitude;
            }
            if (CoordinateConverter.needsConversion(maxlat, maxlon)) {
                LatLng ne = CoordinateConverter.convert(maxlat, maxlon);
                maxlat = ne.latitude;
                maxlon = ne.longitude;
            }
        }
        writeFormatted("<bounds minlat=\"%s\" minlon=\"%s\" maxlat=\"%s\" maxlon=\"%s\"/>\n", AppUtils.formatCoordinate(minlat, false), AppUtils.formatCoordinate(minlon, false), AppUtils.formatCoordinate(maxlat, false), AppUtils.formatCoordinate(maxlon, false));
        writeRaw("</metadata>\n");
        writeRaw("<trk>\n");
        writeFormatted("<name><![CDATA[%s]]></name>\n", escapeCdata(runName));
        writeFormatted("<type><![CDATA[%s]]></type>\n", escapeCdata(runType.getName()));
        writeRaw("<trkseg>\n");
        // Ordering by blobID keeps the track points in the order the blobs were stored.
        SQLStatement s = new SQLStatement("SELECT blob FROM locationBlob WHERE runID=? ORDER BY blobID ASC");
        s.bindInt(runId);
        AllProcessor.LocationRecord item = new AllProcessor.LocationRecord();
        // Each blob is a packed run of fixed-size records; stride is one record's byte size from
        // the reader.
        int stride = item.getSize();
        byte[] fromBuf = item.getBuffer();
        while (s.step()) {
            byte[] blob = s.columnBlob();
            // Integer division drops any partial tail, for example a 130-byte blob with a 20-byte
            // stride yields 6 records and 10 bytes are left unread.
            int blobTotal = blob.length / stride;
            for (int i = 0; i < blobTotal; i++) {
                // Each record is copied into the reader's buffer before its fields are read.
                System.arraycopy(blob, i * stride, fromBuf, 0, stride);
                // Time and altitude come back as boxed floats and are widened to double here.
                double time = item.getTime().floatValue();
                double lat = item.getLatitude();
                double lon = item.getLongitude();
                double alt = item.getAltitude().floatValue();
                writeTrackPoint(time, lat, lon, alt, useFallbackBounds);
            }
        }
        s.close();

        writeRaw("</trkseg>\n");
        writeRaw("</trk>\n");
        writeRaw("</gpx>\n");
        // The end tags are written before the close so the buffered text reaches the file in one
        // flush.
        try {
            // Closing flushes the buffer; if it or an earlier write fails, the file is deleted.
            writer.close();
            if (writeFailed)
                deleteFile();
        } catch (Exception e) {
            ApplicationLog.logFormatted("RunLocationsGPX generateFile", "exception, %s", e.toString());
            deleteFile();
        }
        // The writer is already closed here; closeWriter just clears the reference so later calls
        // skip it.
        closeWriter();
        MeterApplication.afterStartup();
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ignored) {
            }
            writer = null;
        }
    }

    private void deleteFile() {
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    /**
     * Needs a non-null file; the first call reads the whole file and later calls return the same
     * array until release clears it.
     */
    byte[] getBytes() {
        if (cachedBytes != null)
            return cachedBytes;
        cachedBytes = AppUtils.readFileBytes(file.getAbsolutePath());
        return cachedBytes;
    }

    byte[] getFileBytes() {
        return getBytes();
    }

    File getFile() {
        return file;
    }

    String getFileName() {
        return fileName;
    }

    /**
     * When deleteOnRelease is set, release only clears the file reference; nothing here removes
     * the file from disk.
     */
    void release() {
        run = null;
        cachedBytes = null;
        closeWriter();
        if (file != null && deleteOnRelease)
            file = null;
        fileName = null;
        runName = null;
        runType = null;
        typeInfo = null;
        startTime = null;
        appVersion = null;
        yearFormat = null;
        now = null;
    }

    void setDeleteOnRelease(boolean clearFileOnRelease) {
        deleteOnRelease = clearFileOnRelease;
    }

    /**
     * A kept file is forgotten on release, never deleted.
     */
    void setKeepFile(boolean keepFile) {
        // The argument is passed straight through, so setKeepFile(true) sets deleteOnRelease to
        // true.
        setDeleteOnRelease(keepFile);
    }
}
