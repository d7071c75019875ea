/*
 * Builds a KML document for one recorded activity and writes it as UTF-8 to a file in the export
 * directory, optionally replacing it with a gzipped copy. The constructor loads the track points,
 * laps, splits, intervals and activity settings, opens the writer and calls writeDocument.
 * writeDocument emits, in order, the styles, the official route path, a markers folder with the
 * run's own path, the leaderboard, intervals, splits, optional extended data and the closing tags.
 * Path lines are streamed through pointListener, whose output depends on fields that writePath
 * sets before each path. Callers read the result through getFileName, getOutputFile or
 * getFileBytes, then call release, which deletes the file unless setKeepFile(true) was called
 * first.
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
import java.util.ArrayList;

/**
 * Does all of its work in the constructor; an instance is a handle to the generated file, not a
 * reusable writer.
 */
final class RunKmlWriter {

    private static final Timestamp sharedInstance = Timestamp.create();
    private final int runId;
    private final boolean extendedData;
    private boolean keepFile;
    /**
     * Holds the file contents once getFileBytes has read them; release clears it.
     */
    private byte[] cachedBytes;
    private ActivityContext source;
    private TrackPoints run;
    private LapSet track;
    private UserActivity settings;
    private LapSummaryList splits;
    private IntervalList intervals;
    private final int routeId;
    private final boolean averagesDisabled;
    private final boolean isCurrentRun;
    /**
     * Set by onStart and cleared after the first valid point, so that a highlighted route can
     * repeat its first coordinate.
     */
    private boolean firstCoordinate;
    /**
     * Restarted at 1 by writePath and incremented by onStart, giving each line segment of a path
     * its own number.
     */
    private int segmentNumber;
    /**
     * A zero-padded integer format sized to the segment count; for example a source of size 123
     * gives "%03d", so segments are named 001, 002 and so on.
     */
    private String nameFormat;
    private String styleId;
    private boolean isCurrentRoute;
    private String fileName;
    private File outputFile;
    private Writer writer;
    /**
     * When true, every point placemark uses fixedLat, fixedLon and fixedAlt in place of recorded
     * positions and is written with visibility 0.
     */
    private boolean fixedPosition;
    private double fixedLat;
    private double fixedLon;
    private double fixedAlt;
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    RunKmlWriter(int activityId, ActivityContext activity, boolean includeExtended, boolean compress, boolean useExternalStorage) {
        double v = AppUtils.timeNow();
        this.runId = activityId;
        this.source = activity;
        this.extendedData = includeExtended;

        // A fixed position is used when location services are off or the activity has a stored
        // run.
        fixedPosition = !AppUtils.useLocationServices || ActivityStore.hasStoredRun(activityId);

        run = TrackPoints.forIndex(activityId);
        // Without track points there is nothing to draw, so a fixed position is forced as well.
        if (run == null)
            fixedPosition = true;

        if (fixedPosition) {
            // With location services on, the stored start position is used; if none is stored, the
            // coordinates keep their default of 0.
            if (AppUtils.useLocationServices) {
                ActivityStore.ActivityPosition ar = ActivityStore.getStartPosition(activityId);
                if (ar != null) {
                    fixedLat = ar.getLatitude();
                    fixedLon = ar.getLongitude();
                    fixedAlt = ar.getAltitude();
                }
            } else {
                fixedLat = 0;
                fixedLon = 0;
                fixedAlt = 0;
            }
        } else {
            // The laps are loaded with pointListener attached, so a later writeAll streams their
            // coordinates straight into this writer.
            track = LapSet.load(activityId, null, pointListener);
        }

        settings = ActivityStore.getActivity(activityId);
        // The minimum split distance is the activity setting, raised to at least 1.0 divided by
        // the unit factor of the activity's distance unit.
        double factor = AppUtils.unitFactor(settings.getDistanceUnit(), 1.0);
        double MIN_DISTANCE = 1.0 / factor;
        double minDistance = settings.getMinDistance() > MIN_DISTANCE ? settings.getMinDistance() : MIN_DISTANCE;
        splits = LapSummaryList.load(activityId, minDistance, settings.getDistanceUnit());
        intervals = IntervalList.load(activityId);
        routeId = ActivityStore.getRouteId(activityId);
        averagesDisabled = ActivityStore.areAveragesDisabled(activityId);
        // True only for the activity RunModel is currently recording and only while that recording
        // is unfinished; such a run takes live values from RunModel rather than stored totals.
        isCurrentRun = activityId == RunModel.getActiveActivityId() && !RunModel.isFinished();

        firstCoordinate = true;
        segmentNumber = 1;
        nameFormat = null;
        styleId = null;
        isCurrentRoute = false;

        fileName = ActivityStore.getFileName(activityId, "kml", ActivityTab.Run);
        outputFile = new File(AppUtils.getExportDir(useExternalStorage), fileName);
        // If the file cannot be opened, the writer is closed and the file removed, leaving
        // outputFile null so that nothing below is written; fileName keeps its value.
        try {
            FileOutputStream stream = new FileOutputStream(outputFile);
            writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ApplicationLog.logFormatted("RunKML RunKML", "exception, %s", ex.toString());
            closeWriter();
            deleteOutputFile();
        }

        if (outputFile != null) {
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

            writeDocument();

            // The gzip copy is written beside the plain file. On success it replaces both
            // outputFile and fileName; on failure any partial .gz is removed and the plain file is
            // kept.
            if (compress) {
                String pathname = outputFile.getAbsolutePath();
                String pathgz = pathname.concat(".gz");
                if (AppUtils.gzipFile(pathname, pathgz)) {
                    outputFile.delete();
                    outputFile = new File(pathgz);
                    fileName = fileName.concat(".gz");
                } else {
                    File ogz = new File(pathgz);
                    ogz.delete();
                }
            }

            double lapsed = AppUtils.timeNow() - v;
            // The size is logged in kilobytes; for example a 5120-byte file is logged as 5.0 KB.
            double fsize = outputFile != null ? outputFile.length() : 0;
            ApplicationLog.logFormatted("RunKML generate", "%s, %.3f secs, %.1f KB", fileName, lapsed, fsize / 1024.0);
        }
    }

    private void writeDocument() {
        MeterApplication.beforeStartup();
        writeHeader();

        // The official route path is written as the first layer
        writeOfficialPath();

        // Both values stay -1 unless this is the current run with a known elapsed time; distance
        // is read only when that time is not negative.
        double time = -1.0;
        double distance = -1.0;
        if (isCurrentRun) {
            Double value = RunModel.getElapsedTime();
            if (value != null) {
                if (value >= 0)
                    distance = RunModel.getDistance();
                time = value;
            }
        }

        // For demo or external-location runs the leaderboard entry matching this time and distance
        // gives the position; otherwise, or when that lookup fails, the last known location is
        // used.
        CoordinateConverter location = null;
        if (RunModel.isDemoRun() || RunModel.isExternalLocation()) {
            // Prefer the leaderboard entry's location, falling back to the last known location
            LeaderboardEntry entry = LeaderboardEntry.find(runId, time, distance);
            if (entry != null)
                location = entry.getLocation();
            if (location == null)
                location = RunModel.getLocation();
        } else {
            location = RunModel.getLocation();
        }

        // An invalid location is dropped, so writeMarkers writes no current-position marker for
        // it.
        if (!AppUtils.isValidLocation(location))
            location = null;

        // The remaining sections depend on the styles declared by writeHeader, so they must come
        // after it.
        writeMarkers(location);
        writeLeaderboard(time, distance);
        writeIntervals();
        writeSplits();
        writeExtendedData();

        writeFooter();

        // The writer is closed here, so the file is complete before the constructor gzips it or
        // measures its size.
        closeWriter();
        MeterApplication.afterStartup();
    }

    /**
     * Close failures are swallowed and the field is nulled, so a second call does nothing.
     */
    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception isIgnored) {
                // ignored
            }
            writer = null;
        }
    }

    /**
     * Clearing the field after deleting marks that no file exists any more, and the constructor
     * and release both test it for that.
     */
    private void deleteOutputFile() {
        if (outputFile != null) {
            outputFile.delete();
            outputFile = null;
        }
    }

    /**
     * Builds the summary text for the finish or current placemark by joining the parts that apply
     * with ", ". For the current run the values come from RunModel, and speed or pace is shown
     * only when RunModel has one. For a stored run they come from the stored activity info, with
     * the average computed from distance and duration. Time and average are left out when averages
     * are disabled. Distance, energy, ascent, descent and stopped time appear only when positive,
     * so a run with averages disabled and all other values zero gives an empty string.
     */
    private String buildDescription() {
        double duration = 0.0;
        double stopped = 0.0;
        double speed = 0.0;
        double pace = 0.0;
        double distance = 0.0;
        double ascent = 0.0;
        double descent = 0.0;
        double energy = 0.0;

        boolean hasSpeed = false;
        boolean hasPace = false;
        if (isCurrentRun) {
            Double elapsed = RunModel.getElapsedTime();
            if (elapsed != null)
                duration = elapsed;
            stopped = RunModel.getStoppedTime();
            distance = RunModel.getDistance();
            // Exactly one of speed or pace is chosen, following the activity's speed-based
            // setting.
            if (settings.isSpeedBased()) {
                Double value = RunModel.getAverageSpeed();
                if (value != null) {
                    speed = value;
                    hasSpeed = true;
                }
            } else {
                Double value = RunModel.getAveragePace();
                if (value != null) {
                    pace = value;
                    hasPace = true;
                }
            }
            ascent = RunModel.getAscent();
            descent = RunModel.getDescent();
            energy = RunModel.getEnergy();
        } else {
            ActivityStore.ActivityInfo ai = ActivityStore.getActivityInfo(runId);
            if (ai != null) {
                duration = ai.getElapsedTime();
                stopped = ai.getStoppedTime();
                distance = ai.getDistance();
                ascent = ai.getAscent();
                descent = ai.getDescent();
                energy = ai.getEnergy();
            }
            if (settings.isSpeedBased()) {
                speed = AppUtils.averageSpeed(distance, duration);
                hasSpeed = true;
            } else {
                pace = AppUtils.averagePace(distance, duration);
                hasPace = true;
            }
        }

        StringBuilder builder = new StringBuilder();
        if (!averagesDisabled) {
            String s = AppUtils.format("%s %s", settings.getResources().getString("%sTimeLower"), TimeFormat.format(duration, false));
            builder.append(s);
        }

        if (distance > 0) {
            // The separator is added only once some text exists, so the result never starts with a
            // comma.
            if (builder.length() != 0)
                builder.append(", ");
            String s = AppUtils.formatDistance(settings.getDistanceUnit(), distance, false, true, false);
            builder.append(s);
        }

        if (!averagesDisabled) {
            if (hasSpeed) {
                if (builder.length() != 0)
                    builder.append(", ");
                String s = AppUtils.format(AppUtils.localize("KMLAverageSpeedFmt"), AppUtils.formatSpeed(settings.getDistanceUnit(), speed, true));
                builder.append(s);
            } else if (hasPace) {
                if (builder.length() != 0)
                    builder.append(", ");
                String s = AppUtils.format(AppUtils.localize("KMLAveragePaceFmt"), AppUtils.formatPace(settings.getDistanceUnit(), pace, true));
                builder.append(s);
            }
        }

        if (energy > 0) {
            if (builder.length() != 0)
                builder.append(", ");
            // The label and the unit flag passed to formatEnergy both follow AppUtils.useCalories.
            String s = AppUtils.format(AppUtils.localize(AppUtils.useCalories ? "KMLCaloriesFmt" : "KMLEnergyBurnFmt"), AppUtils.formatEnergy(energy, !AppUtils.useCalories));
            builder.append(s);
        }

        if (ascent > 0) {
            if (builder.length() != 0)
                builder.append(", ");
            String s = AppUtils.format(AppUtils.localize("KMLAscentFmt"), AppUtils.formatAltitude(settings.getDistanceUnit(), ascent, true, false));
            builder.append(s);
        }

        if (descent > 0) {
            if (builder.length() != 0)
                builder.append(", ");
            String s = AppUtils.format(AppUtils.localize("KMLDescentFmt"), AppUtils.formatAltitude(settings.getDistanceUnit(), descent, true, false));
            builder.append(s);
        }

        if (stopped > 0.0) {
            if (builder.length() != 0)
                builder.append(", ");
            String s = AppUtils.format(AppUtils.localize("KMLStoppedTimeFmt"), TimeFormat.format(stopped, false));
            builder.append(s);
        }

        return builder.toString();
    }

    /**
     * Writes the XML prolog, the kml root, the document name and description, and every style that
     * placemarks and paths refer to by id. An extra namespace is declared only when extended data
     * will be written. Interval styles are numbered 1 to 100, with one generic style after that.
     * Split styles are numbered by split number up to 1000, with one generic kilometre or mile
     * style after that.
     */
    private void writeHeader() {
        writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (extendedData) {
            String domain = AppUtils.getDomain();
            writeFormatted("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:lanteza=\"http://%s/xmlschemas/1\">\n", domain);
        } else {
            writeRaw("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
        }
        writeRaw("<Document>\n");
        // The document name is the activity's plain kml file name, without the .gz suffix that
        // compression may add later.
        writeFormatted("<name>%s</name>\n", ActivityStore.getFileName(runId, "kml", ActivityTab.Run));

        // The description links to the activity over https, with a localized line formatted with
        // the app name.
        String link = ActivityStore.buildLink(runId, "https", "kml", ActivityTab.Run);
        String text = AppUtils.format(AppUtils.localize("ImportIntoAppFmt"), AppUtils.getAppName());
        writeFormatted("<description>\n<![CDATA[<a href=\"%s\">%s</a>]]>\n</description>\n", link, text);

        writeLineStyle("currentPathStyle", "aaff0000");
        writeLineStyle("officialPathStyle", "888d1baa");

        // Every icon image is fetched from the app host's /i/ path.
        String domain = AppUtils.getHost();
        writeIconStyle("bestIconStyle", AppUtils.format("https://%s/i/iconBest.png", domain));
        writeIconStyle("medianIconStyle", AppUtils.format("https://%s/i/iconMedian.png", domain));
        writeIconStyle("worstIconStyle", AppUtils.format("https://%s/i/iconWorst.png", domain));
        writeIconStyle("currentIconStyle", AppUtils.format("https://%s/i/iconCurrent.png", domain));
        writeIconStyle("startIconStyle", AppUtils.format("https://%s/i/iconStart.png", domain));
        writeIconStyle("finishIconStyle", AppUtils.format("https://%s/i/iconFinish.png", domain));
        writeIconStyle("competitor0IconStyle", AppUtils.format("https://%s/i/iconCompetitor0.png", domain));
        writeIconStyle("competitor1IconStyle", AppUtils.format("https://%s/i/iconCompetitor1.png", domain));
        writeIconStyle("competitor2IconStyle", AppUtils.format("https://%s/i/iconCompetitor2.png", domain));
        writeIconStyle("competitor3IconStyle", AppUtils.format("https://%s/i/iconCompetitor3.png", domain));
        writeIconStyle("competitor4IconStyle", AppUtils.format("https://%s/i/iconCompetitor4.png", domain));
        writeIconStyle("competitor5IconStyle", AppUtils.format("https://%s/i/iconCompetitor5.png", domain));

        if (intervals != null && intervals.size() > 0) {
            for (int i = 0; i < intervals.size(); i++) {
                // At the 101st interval the generic style is written once and the loop stops; for
                // example 150 intervals give interval1 to interval100 plus intervalIconStyle.
                if (i + 1 > 100) {
                    writeIconStyle("intervalIconStyle", AppUtils.format("https://%s/i/iconInterval.png", domain));
                    break;
                }
                writeIconStyle(AppUtils.format("interval%dIconStyle", i + 1), AppUtils.format("https://%s/i/iconInterval%d.png", domain, i + 1));
            }
        }

        if (splits != null && splits.count() > 0) {
            boolean isKilometers = settings.getDistanceUnit() == DistanceUnit.Kilometers;
            int count = splits.size();
            for (int j = 0; j < count; j++) {
                RunStats stats = splits.get(j);
                // Split numbers of zero or less get no style, matching writeSplits, which skips
                // them.
                int distance = stats.getNumber();
                if (distance > 0) {
                    // The first split numbered above 1000 gets the shared style and ends the loop,
                    // so later splits are not given styles of their own.
                    if (distance > 1000) {
                        writeIconStyle(AppUtils.format("%sIconStyle", isKilometers ? "kilometer" : "mile"), AppUtils.format("https://%s/i/icon%s.png", domain, isKilometers ? "Kilometer" : "Mile"));
                        break;
                    } else {
                        writeIconStyle(AppUtils.format("%s%dIconStyle", isKilometers ? "kilometer" : "mile", distance), AppUtils.format("https://%s/i/icon%s%d.png", domain, isKilometers ? "Kilometer" : "Mile", distance));
                    }
                }
            }
        }
    }

    private void writeFooter() {
        writeRaw("</Document>\n</kml>\n");
    }

    /**
     * The hot spot at x 0.5 and y 0.0 as fractions anchors each icon by the middle of its bottom
     * edge.
     */
    private void writeIconStyle(String markerName, String markerUri) {
        // Marker declaration creates a style, placemarks set the name
        writeFormatted("<Style id=\"%s\">\n<IconStyle><Icon><href>%s</href></Icon>\n<hotSpot x=\"0.5\" y=\"0.0\" xunits=\"fraction\" yunits=\"fraction\"/>\n</IconStyle>\n</Style>\n", markerName, markerUri);
    }

    /**
     * Writes one placemark per visible interval, named by its average speed or pace. A hidden
     * interval is skipped but keeps its index, so default names and style numbers stay aligned
     * with its position in the list, which is how writeHeader numbered them.
     */
    private void writeIntervals() {
        if (intervals == null || intervals.size() == 0)
            return;

        writeRaw("<Folder>\n");
        writeRaw(AppUtils.localize("KMLNameIntervals"));
        writeRaw("<open>1</open>\n");

        boolean isSpeedBased = settings.isSpeedBased();
        for (int i = 0; i < intervals.size(); i++) {
            IntervalItem item = intervals.get(i);
            if (item.isHidden())
                continue;

            double distance = item.getDistance();
            double duration = item.getTime();
            // An interval without a name is labelled by its one-based position.
            String n = item.getName() != null && !item.getName().isEmpty() ? item.getName() : AppUtils.format(AppUtils.localize("KMLIntervalNumberFmt"), i + 1);
            String name;
            if (isSpeedBased) {
                double speed = AppUtils.averageSpeed(distance, duration);
                name = AppUtils.format(AppUtils.localize("KMLIntervalNameSpeedFmt"), n, AppUtils.formatSpeed(settings.getDistanceUnit(), speed, true));
            } else {
                double pace = AppUtils.averagePace(distance, duration);
                name = AppUtils.format(AppUtils.localize("KMLIntervalNamePaceFmt"), n, AppUtils.formatPace(settings.getDistanceUnit(), pace, true));
            }
            // This picks the same style id writeHeader declared for this position, using the
            // generic style beyond 100.
            String style = (i + 1) > 100 ? "intervalIconStyle" : AppUtils.format("interval%dIconStyle", i + 1);
            writePlacemark(fixedPosition ? fixedLat : item.getLatitude(), fixedPosition ? fixedLon : item.getLongitude(), name, null, style, !fixedPosition);
        }
        writeRaw("</Folder>\n");
    }

    /**
     * Writes a folder of leaderboard candidates for this route, or nothing when there are none.
     * Each placemark is named "competitor - value". The value depends on whether this is the
     * current run and on the app's ranking mode: a distance, a time, an average, or a combination
     * of these. This run's entry uses the current icon and the name of competitor 0. The selected
     * best, median and worst runs use their own icons, and any other run uses its competitor's
     * icon id.
     */
    private void writeLeaderboard(double time, double distance) {
        RouteCandidates rc = new RouteCandidates(runId, time, distance, isCurrentRun);
        if (rc.getCandidates().isEmpty())
            return;

        writeRaw("<Folder>\n");
        String title = AppUtils.localize("Leaderboard");
        writeFormatted("<name>%s</name>\n", title);
        writeRaw("<open>1</open>\n");

        ArrayList<LeaderboardEntry> list = (ArrayList<LeaderboardEntry>) rc.getCandidates();
        for (LeaderboardEntry item : list) {
            String name;
            // For the current run, time or average ranking shows the distance reached with the
            // average; other modes show the elapsed time with the average.
            if (isCurrentRun) {
                if (AppUtils.bestRunHas == RunModel.RankMode.LeastTime || AppUtils.bestRunHas == RunModel.RankMode.GreatestTime || AppUtils.bestRunHas == RunModel.RankMode.FastestAverage) {
                    name = AppUtils.formatDistance(settings.getDistanceUnit(), item.getDistance(), false, true, false);
                    if (settings.isSpeedBased()) {
                        String s = AppUtils.format(AppUtils.localize("KMLNameAverageSpeedFmt"), AppUtils.formatSpeed(settings.getDistanceUnit(), item.getSpeed(), true));
                        s = AppUtils.format(" - %s", s);
                        name = name.concat(s);
                    } else {
                        String s = AppUtils.format(AppUtils.localize("KMLNameAveragePaceFmt"), AppUtils.formatPace(settings.getDistanceUnit(), item.getPace(), true));
                        s = AppUtils.format(" - %s", s);
                        name = name.concat(s);
                    }
                } else {
                    name = AppUtils.format("%s %s", settings.getResources().getString("%sTime"), TimeFormat.format(item.getTime(), false));
                    if (settings.isSpeedBased()) {
                        String s = AppUtils.format(AppUtils.localize("KMLNameAverageSpeedFmt"), AppUtils.formatSpeed(settings.getDistanceUnit(), item.getSpeed(), true));
                        s = AppUtils.format(" - %s", s);
                        name = name.concat(s);
                    } else {
                        String s = AppUtils.format(AppUtils.localize("KMLNameAveragePaceFmt"), AppUtils.formatPace(settings.getDistanceUnit(), item.getPace(), true));
                        s = AppUtils.format(" - %s", s);
                        name = name.concat(s);
                    }
                }
            } else {
                // For a finished run only the ranked value is shown: time for the time modes, the
                // average for FastestAverage, and distance for any other mode.
                if (AppUtils.bestRunHas == RunModel.RankMode.LeastTime || AppUtils.bestRunHas == RunModel.RankMode.GreatestTime) {
                    name = AppUtils.format("%s %s", settings.getLocalizedName("%sTime"), TimeFormat.format(item.getTime(), false));
                } else if (AppUtils.bestRunHas == RunModel.RankMode.FastestAverage) {
                    if (settings.isSpeedBased())
                        name = AppUtils.format(AppUtils.localize("KMLNameAverageSpeedFmt"), AppUtils.formatSpeed(settings.getDistanceUnit(), item.getSpeed(), true));
                    else
                        name = AppUtils.format(AppUtils.localize("KMLNameAveragePaceFmt"), AppUtils.formatPace(settings.getDistanceUnit(), item.getPace(), true));
                } else {
                    name = AppUtils.formatDistance(settings.getDistanceUnit(), item.getDistance(), false, true, false);
                }
            }

            String iconStyle;
            String competitorName = null;
            if (item.getRunId() == runId) {
                Competitor competitor = Competitor.findById(0);
                if (competitor != null) {
                    // Category 0 shows the full name and 1 the initials; category 2 uses a
                    // localized "current" label here but a numbered rank label for other
                    // competitors.
                    switch (competitor.getCategory()) {
                        case 0:
                            competitorName = competitor.getName();
                            break;
                        case 1:
                            competitorName = competitor.getInitials();
                            break;
                        case 2:
                            competitorName = AppUtils.localize("KMLCurrent");
                            break;
                    }
                }
                iconStyle = "currentIconStyle";
            } else if (item.getRunId() == rc.getSelected().getBestRunId()) {
                competitorName = settings.getLocalizedName("Best%s");
                iconStyle = "bestIconStyle";
            } else if (item.getRunId() == rc.getSelected().getMedianRunId()) {
                competitorName = settings.getLocalizedName("Median%s");
                iconStyle = "medianIconStyle";
            } else if (item.getRunId() == rc.getSelected().getWorstRunId()) {
                competitorName = settings.getLocalizedName("Worst%s");
                iconStyle = "worstIconStyle";
            } else {
                int cid = ActivityStore.getCompetitorIdForRun(item.getRunId());
                Competitor competitor = Competitor.findById(cid);
                if (competitor != null) {
                    switch (competitor.getCategory()) {
                        case 0:
                            competitorName = competitor.getName();
                            break;
                        case 1:
                            competitorName = competitor.getInitials();
                            break;
                        case 2:
                            competitorName = AppUtils.format(AppUtils.localize("KMLCompetitorNumberFmt"), competitor.getRank());
                            break;
                    }
                    iconStyle = AppUtils.format("competitor%dIconStyle", competitor.getIconId());
                } else {
                    iconStyle = "competitorIconStyle";
                }
            }

            String markerName = AppUtils.format("%s - %s", competitorName, name);
            // Only this run's own entry, or any entry while recording, is visible, and only when
            // positions are not fixed.
            writePlacemark(fixedPosition ? fixedLat : item.getLocation().getLatitude(), fixedPosition ? fixedLon : item.getLocation().getLongitude(), markerName, null, iconStyle, !fixedPosition && (isCurrentRun || item.getRunId() == runId));
        }
        writeRaw("</Folder>\n");
    }

    private void writeLineStyle(String markerName, String colorValue) {
        String styleFormat = "<Style id=\"%s\">\n<LineStyle>\n<color>%s</color>\n<width>4</width>\n</LineStyle>\n</Style>\n";
        writeFormatted(styleFormat, markerName, colorValue);
    }

    /**
     * Writes one point placemark. The name goes inside CDATA, and the description is written as
     * given. The style reference is prefixed with "#" to point at a style in this document.
     * Coordinates are written as longitude then latitude, as KML requires.
     */
    private void writePlacemark(double latitude, double longitude, String name, String description, String markerTag, boolean visible) {

        writeRaw("<Placemark>\n");
        if (name != null)
            writeFormatted("<name><![CDATA[%s]]></name>\n", name);

        writeFormatted("<visibility>%d</visibility>\n", visible ? 1 : 0);

        if (description != null)
            writeFormatted("<description>%s</description>\n", description);

        if (markerTag != null)
            writeFormatted("<styleUrl>#%s</styleUrl>\n", markerTag);

        writeRaw("<Point>\n");

        double lat = latitude;
        double lng = longitude;
        // When AppUtils.chinaGPSOffset is set and CoordinateConverter reports that the point needs
        // it, the converted position is written in place of the original.
        if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(lat, lng)) {
            LatLng normal = CoordinateConverter.convert(lat, lng);
            lat = normal.latitude;
            lng = normal.longitude;
        }

        String lng1 = AppUtils.formatCoordinate(lng, false);
        String lat1 = AppUtils.formatCoordinate(lat, false);
        String loc = AppUtils.format("%s,%s", lng1, lat1);
        writeFormatted("<coordinates>%s</coordinates>\n", loc);

        writeRaw("</Point>\n");
        writeRaw("</Placemark>\n");
    }

    /**
     * Writes a folder holding one LineString placemark per segment of the source. It first sets
     * the shared fields pointListener reads, so they must be set before writeAll and are reset for
     * every path. For example a source of size 12 gives the format "%02d" and segments named 01 to
     * 12. In fixed mode it emits one segment with a single point at the fixed position in place of
     * the source's data.
     */
    private void writePath(LapSet source, String name, String styleId, boolean highlight, boolean fixedPosition) {
        writeRaw("<Folder>\n");
        if (name != null)
            writeFormatted("<name><![CDATA[%s]]></name>\n", name);
        writeRaw("<open>0</open>\n");

        segmentNumber = 1;
        nameFormat = AppUtils.format("%%0%dd", countDigits(source.size()));
        this.styleId = styleId;
        isCurrentRoute = highlight;
        if (fixedPosition) {
            // A single point segment at the fixed position
            pointListener.onStart(null);
            pointListener.onPoint(null, 0, fixedLat, fixedLon, fixedAlt, fixedPosition);
            pointListener.onEnd(null);
        } else {
            source.writeAll();
        }
        writeRaw("</Folder>\n");
    }

    /**
     * The official route path is drawn only for a valid route whose official run is stored. It is
     * highlighted, which repeats its first coordinate, when this activity is that official run.
     */
    private void writeOfficialPath() {
        LapSet sp = null;
        int rid = -1;
        if (RouteStore.isRouteId(routeId)) {
            rid = RouteStore.getOfficialRunIdById(routeId);
            if (ActivityStore.hasRouteRun(rid))
                sp = LapSet.load(rid, null, pointListener);
        }
        if (sp != null)
            writePath(sp, AppUtils.format(AppUtils.localize("KMLRouteFmt"), RouteStore.getRouteName(routeId)), "officialPathStyle", runId == rid, false);
    }

    /**
     * Writes the folder with the start marker, then either a current-position marker while
     * recording or a finish marker, followed by the run's own path. Nothing is written when there
     * is neither a location nor any track points. In fixed mode the start and finish markers sit
     * at the fixed position.
     */
    private void writeMarkers(CoordinateConverter location) {
        if (location == null && run == null)
            return;

        RunTimes times = buildTimes();

        writeRaw("<Folder>\n");
        UserActivity activity = UserActivity.getById(settings.getId());
        // The folder label is formatted from the activity's date string and the start date in the
        // activity's time zone.
        writeFormatted(AppUtils.localize("KMLNameOnFmt"), activity.getDateString(), times.getDate());
        writeRaw("<open>1</open>\n");

        String startName;
        if (fixedPosition || run != null) {
            startName = AppUtils.format(AppUtils.localize("KMLStartNameFmt"), times.getStartTime());
            if (fixedPosition)
                writePlacemark(fixedLat, fixedLon, startName, null, "startIconStyle", !fixedPosition);
            else
                writePlacemark(run.getLatLng(0).latitude, run.getLatLng(0).longitude, startName, null, "startIconStyle", true);
        }

        if (isCurrentRun) {
            if (location != null) {
                String currentName;
                // The current marker's label differs between running and stopped states and
                // carries the current clock time.
                if (RunModel.getState() == RecordingState.Running)
                    currentName = AppUtils.format(AppUtils.localize("KMLCurrentNameNowNoAverageFmt"), times.currentTime);
                else
                    currentName = AppUtils.format(AppUtils.localize("KMLCurrentNameStoppedNoAverageFmt"), times.currentTime);
                String details = buildDescription();
                writePlacemark(fixedPosition ? fixedLat : location.getLatitude(), fixedPosition ? fixedLon : location.getLongitude(), currentName, details, "currentIconStyle", !fixedPosition);
            }
        } else if (fixedPosition || run != null) {
            String finishName;
            if (averagesDisabled)
                finishName = AppUtils.localize("KMLFinishName");
            else
                finishName = AppUtils.format(AppUtils.localize("KMLFinishNameNoAverageFmt"), times.finishTime);
            String details = buildDescription();
            if (fixedPosition) {
                writePlacemark(fixedLat, fixedLon, finishName, details, "finishIconStyle", !fixedPosition);
            } else {
                // The finish marker sits on the last track point; run is non-null here because
                // fixedPosition is false.
                int count = run.size();
                LatLng end = run.getLatLng(count - 1);
                int last = count - 1;
                writePlacemark(end.latitude, end.longitude, finishName, details, "finishIconStyle", true);
            }
        }

        // The track is loaded only when positions are not fixed, so the path appears only for a
        // run with its own recorded points.
        if (track != null && (fixedPosition || run != null))
            writePath(track, AppUtils.localize("KMLPath"), "currentPathStyle", false, fixedPosition);

        writeRaw("</Folder>\n");
    }

    /**
     * Writes one placemark per split with a positive number. Each is named by the unit label and
     * the zero-padded split number, plus the split's speed or pace unless averages are disabled.
     * For example a highest index of 12 gives "%02d", so split 3 is shown as 03.
     */
    private void writeSplits() {
        if (splits == null || splits.count() == 0)
            return;

        writeRaw("<Folder>\n");
        String title = AppUtils.localize("KMLNameSplits");
        writeRaw(title);
        writeRaw("<open>1</open>\n");

        DistanceUnit unit = settings.getDistanceUnit();
        boolean isSpeedBased = settings.isSpeedBased();
        boolean isMetric = unit == DistanceUnit.Kilometers;
        String unitLabel = AppUtils.getUnitLabel(AppUtils.getUnitKey(unit));
        String numberFormat = AppUtils.format("%%0%dd", countDigits(splits.getMaxIndex()));

        int count = splits.size();
        for (int sid = 0; sid < count; sid++) {
            RunStats item = splits.get(sid);
            int distance = item.getNumber();
            if (distance <= 0)
                continue;

            String n = AppUtils.format(numberFormat, distance);
            String name;
            if (averagesDisabled)
                name = AppUtils.format(AppUtils.localize("KMLSplitNameFmt"), unitLabel, n);
            else if (isSpeedBased)
                name = AppUtils.format(AppUtils.localize("KMLSplitNameSpeedFmt"), unitLabel, n, AppUtils.formatSpeed(settings.getDistanceUnit(), item.getSpeed(), true));
            else
                name = AppUtils.format(AppUtils.localize("KMLSplitNamePaceFmt"), unitLabel, n, AppUtils.formatPace(settings.getDistanceUnit(), item.getMaxAltitude(), true));
            // Style ids are chosen with the same rule as writeHeader, so each placemark refers to
            // a declared style.
            String style;
            if (distance > 1000)
                style = AppUtils.format("%sIconStyle", isMetric ? "kilometer" : "mile");
            else
                style = AppUtils.format("%s%dIconStyle", isMetric ? "kilometer" : "mile", distance);
            writePlacemark(fixedPosition ? fixedLat : item.getLatitude(), fixedPosition ? fixedLon : item.getLongitude(), name, null, style, !fixedPosition);
        }
        writeRaw("</Folder>\n");
    }

    /**
     * Write errors are swallowed so that one failed write does not stop the document. The writer
     * must still be open, so this is only called between opening and closeWriter.
     */
    private void writeRaw(String buffer) {
        try {
            writer.write(buffer);
        } catch (IOException ignored) {
            // ignored
        }
    }

    /**
     * Formats with AppUtils.format before writing; like writeRaw, it ignores write errors.
     */
    private void writeFormatted(String format, Object... args) {
        try {
            String s = AppUtils.format(format, args);
            writer.write(s);
        } catch (IOException ignored) {
            // ignored
        }
    }

    private void writeExtendedData() {
        if (extendedData) {
            writeRaw("<ExtendedData>\n");
            // The block writes into this same writer, so its XML lands between the ExtendedData
            // tags; it is released right after.
            ExtensionsBlock extensions = new ExtensionsBlock(this.runId, source, true, writer);
            extensions.writeXml();
            extensions.release();
            writeRaw("</ExtendedData>\n");
        }
    }

    /**
     * Formats the start date and time in the activity's own time zone, and computes the current
     * and finish clock times as start plus elapsed plus stopped time. For example elapsed 1800 and
     * stopped 120 give an offset of 1920 from the start. Without stored activity info every field
     * stays null.
     */
    private RunTimes buildTimes() {
        RunTimes times = new RunTimes();
        ActivityStore.ActivityInfo ei = ActivityStore.getActivityInfo(runId);
        if (ei != null) {
            dateFormat.setTimeZone(ei.getTimeZone());
            timeFormat.setTimeZone(ei.getTimeZone());
            times.date = dateFormat.format(ei.getStartTime());
            times.startTime = timeFormat.format(ei.getStartTime());
            // For the current run the live elapsed time may be null, which counts as 0.
            Double elapsed = isCurrentRun ? RunModel.getElapsedTime() : Double.valueOf(ei.getElapsedTime());
            if (elapsed == null)
                elapsed = 0.0;
            elapsed += isCurrentRun ? RunModel.getStoppedTime() : ei.getStoppedTime();
            Timestamp timestamp = Timestamp.fromOffset(elapsed, ei.getStartTime());
            times.currentTime = timeFormat.format(timestamp);
            timestamp = Timestamp.fromOffset(elapsed, ei.getStartTime());
            times.finishTime = timeFormat.format(timestamp);
        }
        return times;
    }

    /**
     * Counts the decimal digits of the absolute value by dividing by 10 until it is below 10; 0
     * and 9 give 1, 10 gives 2, and -45 gives 2.
     */
    private int countDigits(int value) {
        int digits = 1;
        double v = value >= 0 ? value : -value;
        if (v >= 10) {
            while (v >= 10) {
                digits++;
                v /= 10;
            }
        }
        return digits;
    }

    String getFileName() {
        return fileName;
    }

    /**
     * Drops all loaded data, closes the writer, and deletes the output file unless keepFile is
     * set; getFileName returns null afterwards.
     */
    void release() {
        source = null;
        run = null;
        track = null;
        settings = null;
        splits = null;
        intervals = null;
        cachedBytes = null;

        closeWriter();

        if (outputFile != null) {
            if (keepFile)
                outputFile = null;
            else
                deleteOutputFile();
        }

        fileName = null;
        dateFormat = null;
        timeFormat = null;
        nameFormat = null;
        styleId = null;
    }

    void setKeepFile(boolean value) {
        keepFile = value;
    }

    /**
     * Reads the file once and caches it; after compression this is the gzipped file.
     */
    byte[] getFileBytes() {
        return cachedBytes != null ? cachedBytes : (cachedBytes = AppUtils.readFileBytes(outputFile.getAbsolutePath()));
    }

    File getOutputFile() {
        return outputFile;
    }

    /**
     * Streams path coordinates as LapSet reports segments. onStart opens a placemark named from
     * nameFormat and segmentNumber with the current styleId; onPoint appends one coordinate line;
     * onEnd closes the placemark. It reads the shared fields set by writePath, so every call must
     * come from inside writePath.
     */
    private final LapSet.LapListener pointListener = new LapSet.LapListener() {
        @Override
        void onStart(LapSet source) {
            firstCoordinate = true;
            writeRaw("<Placemark>\n");

            String name = AppUtils.format(nameFormat, segmentNumber++);
            writeFormatted(AppUtils.localize("KMLNameSegmentFmt"), name);

            writeFormatted("<styleUrl>#%s</styleUrl>\n", styleId);

            // Extrude allows lines to fill to ground level
            // Tessellate allows lines to follow land topology (ie. not "as the crow flies")
            writeRaw("<LineString>\n<extrude>0</extrude>\n<tessellate>1</tessellate>\n<altitudeMode>clampToGround</altitudeMode>\n<coordinates>\n");
        }

        @Override
        void onEnd(LapSet source) {
            writeRaw("</coordinates>\n</LineString>\n</Placemark>\n");
        }

        @Override
        void onPoint(LapSet source, double elapsed, double lat, double lng, double alt, boolean fixedPoint) {
            // Invalid points are skipped without clearing firstCoordinate, so the first valid
            // point of the segment is the one that gets repeated.
            if (AppUtils.isValidCoordinate(lat, lng)) {
                if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(lat, lng)) {
                    LatLng location = CoordinateConverter.convert(lat, lng);
                    lat = location.latitude;
                    lng = location.longitude;
                }

                String lngText = AppUtils.formatCoordinate(lng, false);
                String latText = AppUtils.formatCoordinate(lat, false);

                // Altitude is written with one decimal when valid; otherwise the coordinate has
                // only longitude and latitude.
                if (AppUtils.isValidAltitude(alt)) {
                    writeFormatted("%s,%s,%.1f\n", lngText, latText, alt);
                } else {
                    writeFormatted("%s,%s\n", lngText, latText);
                }
                // The first coordinate of a highlighted route is written twice
                if (isCurrentRoute && firstCoordinate) {
                    if (AppUtils.isValidAltitude(alt)) {
                        writeFormatted("%s,%s,%.1f\n", lngText, latText, alt);
                    } else {
                        writeFormatted("%s,%s\n", lngText, latText);
                    }
                }
                firstCoordinate = false;
            }
        }
    };

    /**
     * Holds the formatted date and clock times from buildTimes; writeMarkers reads currentTime and
     * finishTime directly.
     */
    private static final class RunTimes {
        private String date;
        private String startTime;
        private String currentTime;
        private String finishTime;

        String getDate() {
            return date;
        }

        String getStartTime() {
            return startTime;
        }
    }
}
