/*
 * Serializes one stored run, chosen by its id, as namespaced lanteza XML elements on a
 * caller-supplied Writer, with two optional CDATA blocks of JSON after them. writeXml drives
 * everything. It reads the run row, the run's comments and weather, and each per-sample table,
 * writing comma-separated lines as it goes. When details are requested it then calls writeJsonRun,
 * which assembles one JSONObject of summary, split, interval, zone and leaderboard data. It also
 * calls writeJsonSeries, which resamples the run's series into parallel arrays, buffers them in
 * JsonArrayFile temporary files and splices them in through writeSeriesField, using the shared
 * firstField flag to place commas. The write helpers swallow IOException, the date formats are
 * static and reused by every instance, and release belongs after writing is done.
 */
package com.lanteza.meter;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the lanteza extension content for one run to the given Writer. writeXml emits the XML
 * elements, followed by two JSON blocks in CDATA when includeDetails is set. Everything is read
 * from the stores for runId at write time.
 */
final class ExtensionsBlock {
    /**
     * Key for every query and store lookup in this class. It is fixed for the life of the
     * instance, so one instance serializes exactly one run and a new instance is needed for
     * another run.
     */
    private final int runId;
    /**
     * When false, writeXml stops after the last sample table and neither the lanteza:json nor the
     * lanteza:jsonData element is produced.
     */
    private final boolean includeDetails;
    /**
     * Destination of all text. It is not final only because release clears it. The class writes to
     * it but never flushes or closes it, so the caller keeps ownership of the stream.
     */
    private Writer output;
    /**
     * Comma state for the jsonData object, shared between writeJsonSeries and writeSeriesField. It
     * is set to true just before the opening brace and cleared once the first key is written. Only
     * keys after the first are therefore prefixed with a comma.
     */
    private boolean firstField;

    /**
     * Cache from a locale tag such as "en_GB" to its DateFormat. It is created on first use and
     * shared by every instance in the process. Because the Map is raw, entries come back as Object
     * and are cast to DateFormat when read.
     */
    private static Map localeFormats;
    /**
     * ISO-8601 pattern ending in a numeric zone offset, built on first use in writeJsonRun.
     * Because the instance is shared and carries its own zone, the run's zone is applied to it
     * again before each format.
     */
    private static DateFormat isoFormat;
    /**
     * Same pattern but with a literal Z. Its zone is set to UTC once, when it is created together
     * with isoFormat, so later uses need no zone handling.
     */
    private static DateFormat isoUtcFormat;

    /**
     * Only stores the run id, the details flag and the writer. Nothing is queried or written until
     * writeXml is called, so constructing an instance has no effect on the output.
     */
    ExtensionsBlock(int runId, ActivityContext context, boolean includeDetails, Writer output) {
        this.runId = runId;
        this.includeDetails = includeDetails;
        this.output = output;
    }

    /**
     * Adds one entry to json, keyed by localeTag, holding the time formatted in that locale with a
     * medium date style and a short time style. The tag is split at its first underscore, so
     * "fr_CA" gives language fr and country CA, while "fr" becomes a language-only Locale. Each
     * tag's format is built once and then reused from the static cache. A failing put is ignored
     * and leaves the key absent.
     */
    private void putLocalizedTime(Timestamp time, TimeZone zone, JSONObject json, String localeTag) {
        // The cache map exists only after the first call, which is why this lazy creation comes
        // before the lookup.
        if (localeFormats == null) {
            localeFormats = new HashMap();
        }
        DateFormat format = (DateFormat)localeFormats.get(localeTag);
        if (format == null) {
            // indexOf returns -1 when the tag has no underscore, and that case takes the
            // one-argument Locale constructor. Otherwise the text before the underscore is the
            // language and everything after it is the country.
            int separator = localeTag.indexOf('_');
            Locale locale = separator < 0 ? new Locale(localeTag) : new Locale(localeTag.substring(0, separator), localeTag.substring(separator + 1));
            format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
            localeFormats.put(localeTag, format);
        }
        // A cached format may still carry the zone from a previous call for another run. The run's
        // zone is therefore applied again on every call, and only then is the time formatted.
        format.setTimeZone(zone);
        String formatted = format.format(time);
        try {
            json.put(localeTag, formatted);
        } catch (Exception e) {
        }
    }

    /**
     * Streams the whole file into output as UTF-8 text, in blocks of up to 8192 chars, so a
     * finished JSON array can be spliced into the jsonData object without reading it into one
     * string. The loop ends when read returns -1 at the end of the file. An IOException while
     * opening or reading ends the copy silently, and whatever part was already written stays in
     * output. The try-with-resources block closes the reader on both paths.
     */
    private void copyFileContent(File file) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer, 0, 8192)) >= 0) {
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Writes text verbatim and ignores an IOException, so every later element is still attempted
     * even after one write fails.
     */
    private void writeRaw(String text) {
        try {
            output.write(text);
        } catch (IOException e) {
        }
    }

    /**
     * Formats the arguments with AppUtils.format, writes the result, and drops an IOException the
     * same way writeRaw does. Callers place free-text values such as names, notes and localities
     * inside CDATA sections within the format string.
     */
    private void writeFormatted(String format, Object... args) {
        try {
            output.write(AppUtils.format(format, args));
        } catch (IOException e) {
        }
    }

    /**
     * Packs four coordinates into an object with minLatitude, minLongitude, maxLatitude and
     * maxLongitude keys. org.json rejects NaN and infinite doubles with a JSONException. That
     * exception is swallowed here, so the caller can get a partly filled object rather than an
     * error.
     */
    private JSONObject boundingBoxJson(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        JSONObject object = new JSONObject();
        try {
            object.put("minLatitude", minLatitude);
            object.put("minLongitude", minLongitude);
            object.put("maxLatitude", maxLatitude);
            object.put("maxLongitude", maxLongitude);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Turns comma and angle-bracket references back into characters. Both the "&44;" and "&#44;"
     * spellings are read as a comma.
     */
    static String unescapeComma(String string) {
        string = string.replace("&44;", ",");
        string = string.replace("&#44;", ",");
        // Angle brackets are decoded only from their numeric references. The two comma spellings
        // above have already been handled by this point, because each replace works on the result
        // of the one before it.
        string = string.replace("&#60;", "<");
        string = string.replace("&#62;", ">");
        return string;
    }

    /**
     * Replaces commas, ampersands and angle brackets with numeric character references, so that a
     * free-text interval name can sit in one field of a comma-separated runIntervalTable line
     * without adding fields. The replacements run in the order written, each on the output of the
     * previous one.
     */
    static String escapeComma(String string) {
        string = string.replace(",", "&#44;");
        string = string.replace("&", "&#38;");
        string = string.replace("<", "&#60;");
        string = string.replace(">", "&#62;");
        return string;
    }

    /**
     * Builds one JSONObject for the run and writes it as a single lanteza:json element. Values
     * come from app-wide settings, the run table row, stored comments, weather, map tracks, laps,
     * intervals, zone sets and a leaderboard of comparable runs. The element is written only at
     * the very end. A JSONException thrown anywhere during the build therefore skips the write and
     * drops the whole element, rather than emitting half an object.
     */
    private void writeJsonRun() {
        try {
            JSONObject root = new JSONObject();
            // The root holds app, device and locale context. The run's own values go under the
            // nested "run" object added further down. Bounding boxes, splits, intervals, zone sets
            // and the leaderboard are placed back on the root.
            root.put("jsonVersion", 1);
            root.put("appInstanceID", AppUtils.appInstanceId);
            root.put("productURL", AppUtils.productUrl());
            String productName = AppUtils.productName();
            root.put("product", productName);
            // The same product name is stored under both the product key and the appBundleName
            // key, so both keys always carry equal values.
            root.put("appBundleName", productName);
            root.put("appDisplayName", AppUtils.appDisplayName());
            root.put("lang", LanguageManager.getSupportedLanguage());
            String locale = LanguageManager.getLocaleString();
            // A bare two-character language string is widened to a full tag through
            // AppUtils.localeForLanguage. When that returns null, "en_US" is used instead. Strings
            // of any other length, such as "en_GB", are kept exactly as LanguageManager returned
            // them.
            if (locale.length() == 2) {
                locale = AppUtils.localeForLanguage(locale);
                if (locale == null) {
                    locale = "en_US";
                }
            }
            root.put("locale", locale);
            // sanitizeOsName may return null. In that case the key is left out rather than set to
            // null, and the same rule applies to systemVersion just below.
            String systemName = AppUtils.sanitizeOsName(AppUtils.systemName());
            if (systemName != null) {
                root.put("systemName", systemName);
            }
            String systemVersion = AppUtils.sanitizeOsName(AppUtils.systemVersion());
            if (systemVersion != null) {
                root.put("systemVersion", systemVersion);
            }
            root.put("appVersion", AppUtils.appVersion());
            root.put("appBuildNumber", AppUtils.appBuildNumber());
            root.put("appUseCalories", AppUtils.useCalories);
            root.put("appUseCelsius", AppUtils.useCelsius);
            root.put("bestRunHas", AppUtils.bestRunHas.getCode());
            root.put("decimalSeparator", AppUtils.decimalSeparator);

            JSONObject runJson = new JSONObject();
            // runJson is attached to the root before it is filled. JSONObject keeps the reference
            // it was given, so every later put on runJson still appears in the serialized root.
            root.put("run", runJson);
            // A run counts as live only when it is the run RunModel currently holds and that run
            // is not finished. A finished current run is treated like any saved run. The same flag
            // later decides whether current and target distances are passed to the leaderboard.
            boolean isLiveRun = runId == RunModel.getRunId() && !RunModel.isFinished();
            runJson.put("isLiveRun", isLiveRun);

            // shareMap becomes true when maps are enabled and either this run has a compact track
            // or it belongs to a route whose official run has stored data and a compact track.
            // When maps are disabled it stays false without any store being queried.
            boolean shareMap = false;
            if (AppUtils.mapsEnabled) {
                shareMap = CadenceSensorCheck.getCompact(runId) != null;
                if (!shareMap) {
                    int routeOfRun = ActivityStore.getRouteIdForRun(runId);
                    if (RouteStore.getRoute(routeOfRun) != null) {
                        int officialId = RouteStore.getOfficialRunIdById(routeOfRun);
                        if (ActivityStore.hasRunData(officialId) && CadenceSensorCheck.getCompact(officialId) != null) {
                            shareMap = true;
                        }
                    }
                }
            }
            runJson.put("shareMap", shareMap);

            // Columns are read by position. Each column, skip or typed read consumes the next
            // column in this select list, so the reads below must follow it exactly, and a column
            // added here needs a matching read at the same spot. startTimeZone appears twice
            // because one copy is read as a TimeZone and the other as its id string.
            SQLStatement runQuery = new SQLStatement("SELECT routeID, activityID, startTime, startTimeZone, startTimeZone, runTime, stoppedTime, distance, ascent, descent, calories, maxSpeed, minPace, steps, maxStepsPM, avgHeartRate, maxHeartRate, avgCrankRPM, maxCrankRPM, avgPower, maxPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, pathOnly, competitorID, notes, bikeID, shoesID, useIndoors, minTemp, avgTemp, maxTemp, pathname, locality FROM run WHERE runID=?");
            runQuery.bindInt(runId);
            runQuery.step();
            // routeID is always written, while routeName is added only when RouteStore returns a
            // route for that id.
            int routeId = runQuery.columnInt();
            runJson.put("routeID", routeId);
            if (RouteStore.getRoute(routeId) != null) {
                runJson.put("routeName", RouteStore.getRouteName(routeId));
            }

            // The activity id is kept in a local because it is needed twice: to load the
            // UserActivity and then to look up a training plan.
            int activityId = runQuery.columnInt();
            UserActivity activity = UserActivity.getById(activityId);
            runJson.put("activityName", activity.getName());
            runJson.put("activitySpeedBased", activity.isSpeedBased());
            runJson.put("activityDistanceMeasure", activity.getDistanceMeasure().getId());
            ActivityTypeInfo activityType = activity.getActivityTypeInfo();
            runJson.put("activityTypeID", activityType.getType().getId());
            runJson.put("activityTypeCode", activityType.getName());

            // planName is added only when findPlanActivity locates the activity inside a training
            // plan. Otherwise it returns null and the key is absent.
            TrainingPlans.PlanActivityLocation planLocation = TrainingPlans.findPlanActivity(activityId);
            if (planLocation != null) {
                runJson.put("planName", planLocation.getPlan().getName().getString());
            }

            // Both ISO formats are created together on first use. That is why a null check on
            // isoFormat alone is enough to know that isoUtcFormat also exists.
            if (isoFormat == null) {
                isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", AppUtils.defaultLocale);
                isoUtcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", AppUtils.defaultLocale);
                isoUtcFormat.setTimeZone(AppUtils.utcTimeZone);
            }

            // Three consecutive reads cover startTime and the two startTimeZone columns. The
            // TimeZone drives the local ISO string and the localized strings, while the id string
            // is published unchanged as startTimeZone.
            Timestamp startTime = runQuery.columnUtcDate();
            TimeZone zone = runQuery.columnTimeZone();
            String startTimeZoneId = runQuery.columnString();
            isoFormat.setTimeZone(zone);
            String startIso = isoFormat.format(startTime);
            // Insert a colon into the zone offset (+0100 -> +01:00)
            int offset = startIso.length() - 2;
            // The two pieces are joined with a colon. For a local time in a zone at +05:30, the
            // formatted string ends in +0530 and the value stored ends in +05:30.
            runJson.put("startTimeISO8601", AppUtils.format("%s:%s", AppUtils.substring(startIso, IntPair.of(0, offset)), AppUtils.substring(startIso, IntPair.of(offset, 2))));
            // The UTC form needs no offset repair because its trailing Z is a quoted literal in
            // the pattern.
            runJson.put("startTimeISO8601Z", isoUtcFormat.format(startTime));
            // Epoch milliseconds give consumers a value for the same instant that does not depend
            // on any zone.
            runJson.put("startTimeSince1970", startTime.toEpochMillis());
            runJson.put("startTimeZone", startTimeZoneId);

            // startTimeStrings maps each listed locale tag to the start time written in that
            // locale's style. Both language-only and language_country tags are included. Each tag
            // fills its own cache entry, so the first export builds fourteen formats and later
            // exports reuse them.
            JSONObject startStrings = new JSONObject();
            runJson.put("startTimeStrings", startStrings);
            putLocalizedTime(startTime, zone, startStrings, "de");
            putLocalizedTime(startTime, zone, startStrings, "de_DE");
            putLocalizedTime(startTime, zone, startStrings, "en");
            putLocalizedTime(startTime, zone, startStrings, "en_US");
            putLocalizedTime(startTime, zone, startStrings, "en_GB");
            putLocalizedTime(startTime, zone, startStrings, "en_AU");
            putLocalizedTime(startTime, zone, startStrings, "en_NZ");
            putLocalizedTime(startTime, zone, startStrings, "fr");
            putLocalizedTime(startTime, zone, startStrings, "fr_CA");
            putLocalizedTime(startTime, zone, startStrings, "fr_FR");
            putLocalizedTime(startTime, zone, startStrings, "it");
            putLocalizedTime(startTime, zone, startStrings, "it_IT");
            putLocalizedTime(startTime, zone, startStrings, "ja");
            putLocalizedTime(startTime, zone, startStrings, "ja_JP");

            // runTimeSec and distanceM are kept in locals because the average speed, pace and step
            // rate below are derived from them rather than read from the row.
            double runTimeSec = runQuery.columnDouble();
            runJson.put("runTime", runTimeSec);
            runJson.put("stoppedTime", runQuery.columnDouble());
            double distanceM = runQuery.columnDouble();
            runJson.put("distance", distanceM);
            runJson.put("ascent", runQuery.columnDouble());
            runJson.put("descent", runQuery.columnDouble());
            runJson.put("calories", runQuery.columnDouble());
            // Average speed and pace are computed by AppUtils from the distance and run time. They
            // are not stored in the run row and consume no column.
            runJson.put("averageSpeed", AppUtils.averageSpeed(distanceM, runTimeSec));
            runJson.put("averagePace", AppUtils.averagePace(distanceM, runTimeSec));
            // The maxSpeed and minPace columns from the select are published under the
            // fastestSpeed and fastestPace keys.
            runJson.put("fastestSpeed", runQuery.columnDouble());
            runJson.put("fastestPace", runQuery.columnDouble());
            int steps = runQuery.columnInt();
            runJson.put("steps", steps);
            runJson.put("maxStepsPM", runQuery.columnInt());
            // avgStepsPM is derived from the steps total and the run time by
            // AppUtils.averageStepsPerMinute, so it consumes no column.
            runJson.put("avgStepsPM", AppUtils.averageStepsPerMinute(steps, runTimeSec));
            runJson.put("avgHeartRate", runQuery.columnInt());
            runJson.put("maxHeartRate", runQuery.columnInt());
            runJson.put("avgCycleCadence", runQuery.columnInt());
            runJson.put("maxCycleCadence", runQuery.columnInt());
            runJson.put("avgPower", runQuery.columnInt());
            runJson.put("maxPower", runQuery.columnInt());
            runJson.put("adjustedPower", runQuery.columnInt());
            runJson.put("avgPowerBalance", runQuery.columnInt());
            runJson.put("powerOutput", runQuery.columnDouble());
            // powerVariability comes from a separately loaded series, not from the query. It
            // consumes no column, and the key is omitted when loadSeries returns null.
            ActivityStore powerVariabilityRun = ActivityStore.loadSeries(runId, ItemSet.ofAll(FieldKey.PowerVariability, FieldKey.BitsEnd));
            if (powerVariabilityRun != null) {
                runJson.put("powerVariability", powerVariabilityRun.getValue());
            }
            runJson.put("powerIntensity", runQuery.columnDouble());
            runJson.put("powerScore", runQuery.columnInt());
            runJson.put("peakPower20Sec", runQuery.columnInt());
            runJson.put("peakPower1Min", runQuery.columnInt());
            runJson.put("peakPower5Min", runQuery.columnInt());
            runJson.put("peakPower10Min", runQuery.columnInt());
            runJson.put("peakPower20Min", runQuery.columnInt());
            runJson.put("peakPower1Hr", runQuery.columnInt());

            // For a path-only run the competitorID column is skipped, which keeps the following
            // reads aligned. For other runs the id is always written and a display name may
            // follow.
            boolean pathOnly = runQuery.columnBoolean();
            runJson.put("pathOnly", pathOnly);
            if (pathOnly) {
                runQuery.skipColumn();
            } else {
                int competitorIdValue = runQuery.columnInt();
                runJson.put("competitorID", competitorIdValue);
                Competitor competitor = Competitor.findById(competitorIdValue);
                if (competitor != null) {
                    String name = null;
                    // getShare controls how the competitor is named. A value of 0 uses the full
                    // name and 1 the initials. Any other value leaves name null, so no
                    // competitorName key is written, and an empty name is left out as well.
                    if (competitor.getShare() == 0) {
                        name = competitor.getName();
                    } else if (competitor.getShare() == 1) {
                        name = competitor.getInitials();
                    }
                    if (AppUtils.hasText(name)) {
                        runJson.put("competitorName", name);
                    }
                }
            }

            String notes = runQuery.columnString();
            // Null text columns become empty strings, so notes, pathname and locality keys are
            // always present.
            runJson.put("notes", notes == null ? "" : notes);
            int bikeId = runQuery.columnInt();
            runJson.put("bikeID", bikeId);
            // bikeName is added only for an id that Bike.isRealBike accepts and only when a name
            // is found. bikeID itself is written in every case.
            if (Bike.isRealBike(bikeId)) {
                String bikeName = Bike.getBikeName(bikeId);
                if (bikeName != null) {
                    runJson.put("bikeName", bikeName);
                }
            }
            int shoesId = runQuery.columnInt();
            runJson.put("shoesID", shoesId);
            // Shoes follow the same rule: shoesID is always written, and shoesName is added only
            // for an id that Shoes.isSavedId accepts and that has a non-null display name.
            if (Shoes.isSavedId(shoesId)) {
                String shoesName = Shoes.getDisplayName(shoesId);
                if (shoesName != null) {
                    runJson.put("shoesName", shoesName);
                }
            }
            runJson.put("useIndoors", runQuery.columnBoolean());
            runJson.put("minTemperature", runQuery.columnDouble());
            runJson.put("avgTemperature", runQuery.columnDouble());
            runJson.put("maxTemperature", runQuery.columnDouble());
            String pathname = runQuery.columnString();
            runJson.put("pathname", pathname == null ? "" : pathname);
            String localityText = runQuery.columnString();
            runJson.put("locality", localityText == null ? "" : localityText);
            // Closing the statement ends use of the run row. Every later lookup opens its own
            // statement or goes through a store class.
            runQuery.close();

            // Comments are looked up by the run's UUID when it has one, and by runID otherwise.
            // This matches the two comment tables, runCommentsUUID and runComments.
            String runUuid = ActivityStore.getRunUuid(runId);
            SQLStatement commentsQuery;
            if (AppUtils.hasText(runUuid)) {
                commentsQuery = new SQLStatement("SELECT commentsArray FROM runCommentsUUID WHERE runUUID=?");
                commentsQuery.bindString(runUuid);
            } else {
                commentsQuery = new SQLStatement("SELECT commentsArray FROM runComments WHERE runID=?");
                commentsQuery.bindInt(runId);
            }
            // Only the first matching row is read. The stored text must parse as a JSON array and
            // pass isNonEmptyArray before it is attached. Unparsable text is ignored, and the
            // statement is closed whether or not a row was found.
            if (commentsQuery.step()) {
                String commentsJson = commentsQuery.columnString();
                if (AppUtils.hasText(commentsJson)) {
                    try {
                        JSONArray array = new JSONArray(commentsJson);
                        if (AppUtils.isNonEmptyArray(array)) {
                            runJson.put("commentsArray", array);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            commentsQuery.close();

            // Weather is added only when a snapshot exists and does not report itself empty.
            // Optional text fields are left out when null, while temperatures, humidity, the three
            // wind speeds and isDay are always written.
            WeatherSnapshot weather = ActivityStore.getWeather(runId);
            if (weather != null && !weather.isEmpty()) {
                JSONObject weatherJson = new JSONObject();
                runJson.put("weather", weatherJson);
                if (weather.getRequestLocality() != null) {
                    weatherJson.put("requestLocality", weather.getRequestLocality());
                }
                if (weather.getConditionCode() != null) {
                    weatherJson.put("weatherCode", weather.getConditionCode());
                }
                weatherJson.put("tempF", weather.getTempF());
                weatherJson.put("tempC", weather.getTempC());
                weatherJson.put("humidity", weather.getHumidity());
                weatherJson.put("windSpeedKTS", weather.getWindSpeedKts());
                weatherJson.put("windSpeedMPH", weather.getWindSpeedMph());
                weatherJson.put("windSpeedKMH", weather.getWindSpeedKmh());
                if (weather.getWindDirectionCode() != null) {
                    weatherJson.put("windDirectionCode", weather.getWindDirectionCode());
                }
                // Sunrise and sunset are checked separately inside this block, so either one can
                // appear without the other.
                if (weather.getSunrise() != null || weather.getSunset() != null) {
                    if (weather.getSunrise() != null) {
                        weatherJson.put("sunriseTimeStr", weather.formatSunrise());
                    }
                    if (weather.getSunset() != null) {
                        weatherJson.put("sunsetTimeStr", weather.formatSunset());
                    }
                }
                weatherJson.put("isDay", weather.isDay());
            }

            // Bounding boxes depend on which tracks exist. Both tracks give a run box, an official
            // box and their union. A single track fills runBoundingBox and
            // runAndOfficialBoundingBox from that track. With no track, or with maps disabled, no
            // box key is added.
            if (AppUtils.mapsEnabled) {
                CadenceSensorCheck runTrack = CadenceSensorCheck.getCompact(runId);
                int officialRunId;
                CadenceSensorCheck officialTrack;
                // officialRunId is assigned inside the condition. It is used only when the route
                // exists and the official run has stored data; in every other case officialTrack
                // stays null.
                if (RouteStore.getRoute(routeId) != null && ActivityStore.hasRunData(officialRunId = RouteStore.getOfficialRunIdById(routeId))) {
                    officialTrack = CadenceSensorCheck.getCompact(officialRunId);
                } else {
                    officialTrack = null;
                }
                if (runTrack != null && officialTrack != null) {
                    root.put("runBoundingBox", boundingBoxJson(runTrack.getMinLatitude(), runTrack.getMinLongitude(), runTrack.getMaxLatitude(), runTrack.getMaxLongitude()));
                    root.put("officialBoundingBox", boundingBoxJson(officialTrack.getMinLatitude(), officialTrack.getMinLongitude(), officialTrack.getMaxLatitude(), officialTrack.getMaxLongitude()));
                    // The union takes the smaller minimum and the larger maximum on each axis. A
                    // run spanning latitude 10.0 to 11.0 and an official track spanning 10.5 to
                    // 12.0 give a combined latitude range of 10.0 to 12.0. Longitude is handled
                    // the same way.
                    root.put("runAndOfficialBoundingBox", boundingBoxJson(Math.min(runTrack.getMinLatitude(), officialTrack.getMinLatitude()), Math.min(runTrack.getMinLongitude(), officialTrack.getMinLongitude()), Math.max(runTrack.getMaxLatitude(), officialTrack.getMaxLatitude()), Math.max(runTrack.getMaxLongitude(), officialTrack.getMaxLongitude())));
                } else if (runTrack != null) {
                    root.put("runBoundingBox", boundingBoxJson(runTrack.getMinLatitude(), runTrack.getMinLongitude(), runTrack.getMaxLatitude(), runTrack.getMaxLongitude()));
                    root.put("runAndOfficialBoundingBox", boundingBoxJson(runTrack.getMinLatitude(), runTrack.getMinLongitude(), runTrack.getMaxLatitude(), runTrack.getMaxLongitude()));
                } else if (officialTrack != null) {
                    // With only the official track, its box is stored under runBoundingBox as
                    // well. Consumers therefore find a run box whenever any track exists, and no
                    // officialBoundingBox key is written in this case.
                    root.put("runBoundingBox", boundingBoxJson(officialTrack.getMinLatitude(), officialTrack.getMinLongitude(), officialTrack.getMaxLatitude(), officialTrack.getMaxLongitude()));
                    root.put("runAndOfficialBoundingBox", boundingBoxJson(officialTrack.getMinLatitude(), officialTrack.getMinLongitude(), officialTrack.getMaxLatitude(), officialTrack.getMaxLongitude()));
                }
            }

            // These view flags gate optional keys in the split, interval, zone and leaderboard
            // entries below. Each group of keys is written only when its isShow flag is false.
            ViewFlags viewFlags = ActivityStore.getViewFlags(runId);
            boolean hasCalories = ActivityStore.hasCalories(runId);
            // useSteps and hasHr are 1 when either the activity has the sensor or the run holds
            // that kind of stored data. Cycle cadence and power depend on the activity's sensors
            // alone.
            int useSteps = (activity.hasStepSensor() || RunStepData.hasStepData(runId)) ? 1 : 0;
            int hasHr = (activity.hasHeartRateSensor() || RunHeartRateData.checkHeartRateData(runId)) ? 1 : 0;
            boolean hasCycle = activity.hasCadenceSensor();
            boolean hasPower = activity.hasPowerSensor();

            // Laps are computed from the activity's split settings and distance measure. A null
            // list counts as zero splits, and the splitArray key appears only when there is at
            // least one split.
            LapSummaryList laps = LapSummaryList.load(runId, activity.getSplitSpec(), activity.getDistanceMeasure());
            int splitCount = laps != null ? laps.count() : 0;
            if (splitCount > 0) {
                JSONArray array = new JSONArray();
                root.put("splitArray", array);
                for (int splitIndex = 0; splitIndex < splitCount; splitIndex++) {
                    RunStats split = laps.get(splitIndex);
                    JSONObject entry = new JSONObject();
                    array.put(entry);
                    // Split numbers are 1-based, so the first lap is written as number 1.
                    entry.put("number", splitIndex + 1);
                    if (!viewFlags.isShowAltitude()) {
                        entry.put("name", AppUtils.splitName(activity.getDistanceMeasure(), split.getAvgSpeed(), false, false, false));
                        entry.put("distanceOffset", split.getAvgSpeed());
                        entry.put("distance", split.getMaxSpeed());
                    }
                    // timeOffset, runTime and stoppedTime are written for every split, whatever
                    // the view flags are set to.
                    entry.put("timeOffset", split.getMaxPower());
                    entry.put("runTime", split.getDistance());
                    entry.put("stoppedTime", split.getCalories());
                    if (!viewFlags.isShowAltitude()) {
                        entry.put("averageSpeed", split.getMinAltitude());
                        entry.put("averagePace", split.getMaxAltitude());
                    }
                    if (!viewFlags.isShowHeartRate()) {
                        entry.put("fastestSpeed", split.getMinTemperature());
                        entry.put("fastestPace", split.getMaxTemperature());
                    }
                    if (!viewFlags.isShowDistance()) {
                        entry.put("ascent", split.getAvgTemperature());
                        entry.put("descent", split.getTotalTime());
                    }
                    // The calories key needs isShowTime to be false and also needs the run to have
                    // calories according to ActivityStore.hasCalories.
                    if (!viewFlags.isShowTime() && hasCalories) {
                        entry.put("calories", split.getElapsedTime());
                    }
                    // Inside the steps group each value is validated on its own. A split can
                    // therefore carry a steps count without either steps-per-minute key.
                    if (useSteps != 0) {
                        if (AppUtils.isValidCount(split.getRowIndex())) {
                            entry.put("steps", split.getRowIndex());
                        }
                        if (AppUtils.isValidRate(split.getStartOffset())) {
                            entry.put("maxStepsPM", split.getStartOffset());
                        }
                        if (AppUtils.isValidRate(split.getEndOffset())) {
                            entry.put("avgStepsPM", split.getEndOffset());
                        }
                    }
                    // Heart rate is written as a pair whenever at least one value is valid, and
                    // the invalid one is sent as 0. A valid maximum of 172 with an invalid average
                    // gives maxHeartRate 172 and avgHeartRate 0. When both are invalid, neither
                    // key is written.
                    if (hasHr != 0 && (AppUtils.isValidHeartRate(split.getStartIndex()) || AppUtils.isValidHeartRate(split.getEndIndex()))) {
                        int maxHr = AppUtils.isValidHeartRate(split.getStartIndex()) ? split.getStartIndex() : 0;
                        int avgHr = AppUtils.isValidHeartRate(split.getEndIndex()) ? split.getEndIndex() : 0;
                        entry.put("maxHeartRate", maxHr);
                        entry.put("avgHeartRate", avgHr);
                    }
                    // Cadence follows the same pair rule and is gated by whether the activity has
                    // a cadence sensor.
                    if (hasCycle && (AppUtils.isValidCadence(split.getFirstSample()) || AppUtils.isValidCadence(split.getLastSample()))) {
                        int maxCad = AppUtils.isValidCadence(split.getFirstSample()) ? split.getFirstSample() : 0;
                        int avgCad = AppUtils.isValidCadence(split.getLastSample()) ? split.getLastSample() : 0;
                        entry.put("maxCycleCadence", maxCad);
                        entry.put("avgCycleCadence", avgCad);
                    }
                    // The power group writes max, avg, adjusted and balance values, substituting 0
                    // for any invalid one. It writes powerOutput without a check. Variability,
                    // intensity and score are written only when each passes its own validity test.
                    if (hasPower && (AppUtils.isValidPower(split.getCountIndex()) || AppUtils.isValidPower(split.getHeartRateZone()))) {
                        int maxPow = AppUtils.isValidPower(split.getCountIndex()) ? split.getCountIndex() : 0;
                        int avgPow = AppUtils.isValidPower(split.getHeartRateZone()) ? split.getHeartRateZone() : 0;
                        entry.put("maxPower", maxPow);
                        entry.put("avgPower", avgPow);
                        entry.put("adjustedPower", AppUtils.isValidPower(split.getPowerZone()) ? split.getPowerZone() : 0);
                        entry.put("avgPowerBalance", AppUtils.isValidPowerBalance(split.getSpeedZone()) ? split.getSpeedZone() : 0);
                        entry.put("powerOutput", split.getMaxGrade());
                        if (AppUtils.isValidPowerVariability(split.getAvgGrade())) {
                            entry.put("powerVariability", split.getAvgGrade());
                        }
                        if (AppUtils.isValidPowerIntensity(split.getGradeSpan())) {
                            entry.put("powerIntensity", split.getGradeSpan());
                        }
                        if (AppUtils.isValidPowerScore(split.getCadenceZone())) {
                            entry.put("powerScore", split.getCadenceZone());
                        }
                    }
                    // totalRunTime is written for every split, with no view-flag gate.
                    entry.put("totalRunTime", split.getLapLength());
                    // Split coordinates need maps to be enabled and isShowLocation to be false.
                    if (AppUtils.mapsEnabled && !viewFlags.isShowLocation()) {
                        entry.put("latitude", split.getPace());
                        entry.put("longitude", split.getAvgPace());
                    }
                    if (!viewFlags.isShowSpeed()) {
                        entry.put("altitude", split.getMaxCadence());
                    }
                    // Each temperature is validated separately under the labels gate, so a split
                    // may carry only some of the three temperature keys.
                    if (!viewFlags.isShowLabels()) {
                        if (AppUtils.isValidTemperature(split.getElevationDrop())) {
                            entry.put("minTemperature", split.getElevationDrop());
                        }
                        if (AppUtils.isValidTemperature(split.getElevationGain())) {
                            entry.put("avgTemperature", split.getElevationGain());
                        }
                        if (AppUtils.isValidTemperature(split.getElevationLoss())) {
                            entry.put("maxTemperature", split.getElevationLoss());
                        }
                    }
                }
            }

            // Intervals use the same gates and pair rules as splits, with values taken from
            // IntervalItem. A null list counts as zero, and then no intervalArray key is written.
            IntervalList intervals = IntervalList.forRun(runId);
            int intervalCount = intervals != null ? intervals.count() : 0;
            if (intervalCount > 0) {
                JSONArray array = new JSONArray();
                root.put("intervalArray", array);
                for (int intervalIndex = 0; intervalIndex < intervalCount; intervalIndex++) {
                    IntervalItem interval = intervals.get(intervalIndex);
                    JSONObject entry = new JSONObject();
                    array.put(entry);
                    entry.put("number", intervalIndex + 1);
                    // A missing or empty interval name becomes an empty string, so every interval
                    // entry has a name key.
                    entry.put("name", AppUtils.hasText(interval.getName()) ? interval.getName() : "");
                    entry.put("timeOffset", interval.getTimeOffset());
                    entry.put("runTime", interval.getRunTime());
                    entry.put("stoppedTime", interval.getStoppedTime());
                    if (!viewFlags.isShowAltitude()) {
                        entry.put("distance", interval.getDistance());
                    }
                    if (!viewFlags.isShowAltitude()) {
                        entry.put("averageSpeed", interval.getAverageSpeed());
                        entry.put("averagePace", interval.getAveragePace());
                    }
                    if (!viewFlags.isShowHeartRate()) {
                        entry.put("fastestSpeed", interval.getFastestSpeed());
                        entry.put("fastestPace", interval.getFastestPace());
                    }
                    if (!viewFlags.isShowDistance()) {
                        entry.put("ascent", interval.getAscent());
                        entry.put("descent", interval.getDescent());
                    }
                    if (!viewFlags.isShowTime() && hasCalories) {
                        entry.put("calories", interval.getCalories());
                    }
                    if (useSteps != 0) {
                        if (AppUtils.isValidCount(interval.getSteps())) {
                            entry.put("steps", interval.getSteps());
                        }
                        if (AppUtils.isValidRate(interval.getMaxStepsPM())) {
                            entry.put("maxStepsPM", interval.getMaxStepsPM());
                        }
                        if (AppUtils.isValidRate(interval.getAvgStepsPM())) {
                            entry.put("avgStepsPM", interval.getAvgStepsPM());
                        }
                    }
                    // Heart rate uses the same pair rule as splits: one valid value is enough to
                    // write both keys, and the invalid side is sent as 0.
                    if (hasHr != 0 && (AppUtils.isValidHeartRate(interval.getMaxHeartRate()) || AppUtils.isValidHeartRate(interval.getAvgHeartRate()))) {
                        int maxHr = AppUtils.isValidHeartRate(interval.getMaxHeartRate()) ? interval.getMaxHeartRate() : 0;
                        int avgHr = AppUtils.isValidHeartRate(interval.getAvgHeartRate()) ? interval.getAvgHeartRate() : 0;
                        entry.put("maxHeartRate", maxHr);
                        entry.put("avgHeartRate", avgHr);
                    }
                    if (hasCycle && (AppUtils.isValidCadence(interval.getMaxCadence()) || AppUtils.isValidCadence(interval.getAvgCadence()))) {
                        int maxCad = AppUtils.isValidCadence(interval.getMaxCadence()) ? interval.getMaxCadence() : 0;
                        int avgCad = AppUtils.isValidCadence(interval.getAvgCadence()) ? interval.getAvgCadence() : 0;
                        entry.put("maxCycleCadence", maxCad);
                        entry.put("avgCycleCadence", avgCad);
                    }
                    if (hasPower && (AppUtils.isValidPower(interval.getMaxPower()) || AppUtils.isValidPower(interval.getAvgPower()))) {
                        int maxPow = AppUtils.isValidPower(interval.getMaxPower()) ? interval.getMaxPower() : 0;
                        int avgPow = AppUtils.isValidPower(interval.getAvgPower()) ? interval.getAvgPower() : 0;
                        entry.put("maxPower", maxPow);
                        entry.put("avgPower", avgPow);
                        entry.put("adjustedPower", AppUtils.isValidPower(interval.getAdjustedPower()) ? interval.getAdjustedPower() : 0);
                        entry.put("avgPowerBalance", AppUtils.isValidPowerBalance(interval.getAvgPowerBalance()) ? interval.getAvgPowerBalance() : 0);
                        entry.put("powerOutput", interval.getPowerOutput());
                        if (AppUtils.isValidPowerVariability(interval.getPowerVariability())) {
                            entry.put("powerVariability", interval.getPowerVariability());
                        }
                        if (AppUtils.isValidPowerIntensity(interval.getPowerIntensity())) {
                            entry.put("powerIntensity", interval.getPowerIntensity());
                        }
                        if (AppUtils.isValidPowerScore(interval.getPowerScore())) {
                            entry.put("powerScore", interval.getPowerScore());
                        }
                    }
                    // totalRunTime is always written, while totalDistance sits under the same
                    // isShowAltitude gate as distance.
                    entry.put("totalRunTime", interval.getTotalRunTime());
                    if (!viewFlags.isShowAltitude()) {
                        entry.put("totalDistance", interval.getTotalDistance());
                    }
                    if (AppUtils.mapsEnabled && !viewFlags.isShowLocation()) {
                        entry.put("latitude", interval.getLatitude());
                        entry.put("longitude", interval.getLongitude());
                    }
                    if (!viewFlags.isShowSpeed()) {
                        entry.put("altitude", interval.getAltitude());
                    }
                    if (!viewFlags.isShowLabels()) {
                        if (AppUtils.isValidTemperature(interval.getMinTemperature())) {
                            entry.put("minTemperature", interval.getMinTemperature());
                        }
                        if (AppUtils.isValidTemperature(interval.getAvgTemperature())) {
                            entry.put("avgTemperature", interval.getAvgTemperature());
                        }
                        if (AppUtils.isValidTemperature(interval.getMaxTemperature())) {
                            entry.put("maxTemperature", interval.getMaxTemperature());
                        }
                    }
                }
            }

            // ZoneSet.all returns a raw ArrayList, so its elements are cast to ZoneSet in the
            // loops below.
            ArrayList zoneSets = ZoneSet.all();
            if (!zoneSets.isEmpty()) {
                // The zone set array is written once, as soon as one applicable zone set has results
                for (ZoneSet zoneSet : (ArrayList<ZoneSet>) zoneSets) {
                    // The outer loop only searches for the first applicable zone set whose
                    // SeriesBuilder produces a non-empty result list. Once one is found, every
                    // applicable set is written and the loop breaks. The zoneSetArray key is
                    // therefore added once, or not at all when no applicable set has results.
                    if (!isApplicable(zoneSet, activity)) {
                        continue;
                    }
                    SeriesBuilder builder = SeriesBuilder.create(zoneSet, runId);
                    if (builder != null) {
                        ArrayList results = builder.getResults();
                        if (results != null && !results.isEmpty()) {
                            JSONArray array = new JSONArray();
                            root.put("zoneSetArray", array);
                            // The inner pass lists every applicable set, including sets whose
                            // builder gives no results. Those sets get their metadata but no
                            // zoneArray. Each set's builder is created again here, so the set that
                            // triggered this pass is built twice.
                            for (ZoneSet outerZoneSet : (ArrayList<ZoneSet>) zoneSets) {
                                if (!isApplicable(outerZoneSet, activity)) {
                                    continue;
                                }
                                JSONObject zoneSetJson = new JSONObject();
                                array.put(zoneSetJson);
                                zoneSetJson.put("name", outerZoneSet.getName().getString());
                                zoneSetJson.put("zoneSetTypeStr", outerZoneSet.getTypeName());
                                zoneSetJson.put("zoneSetType", outerZoneSet.getType().getId());
                                zoneSetJson.put("selected", outerZoneSet.isSelected());

                                SeriesBuilder innerBuilder = SeriesBuilder.create(outerZoneSet, runId);
                                ArrayList innerResults = innerBuilder != null ? innerBuilder.getResults() : null;
                                // A null builder or a null result list counts as zero zones, and
                                // then no zoneArray key is added to that set's object.
                                int zoneCount = innerResults != null ? innerResults.size() : 0;
                                if (zoneCount > 0) {
                                    JSONArray zoneArray = new JSONArray();
                                    zoneSetJson.put("zoneArray", zoneArray);
                                    for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
                                        // Each result is cast to SessionData and becomes one zone
                                        // object. It is written under the same view-flag, sensor
                                        // and pair rules as splits and intervals, but carries no
                                        // position or altitude keys.
                                        SessionData zoneEntry = (SessionData)innerResults.get(zoneIndex);
                                        JSONObject zoneJson = new JSONObject();
                                        zoneArray.put(zoneJson);
                                        zoneJson.put("number", zoneEntry.getStatus());
                                        zoneJson.put("colorID", zoneEntry.getActivityType().getId());
                                        zoneJson.put("name", AppUtils.hasText(zoneEntry.getLabel()) ? zoneEntry.getLabel() : "");
                                        zoneJson.put("rangeType", zoneEntry.getSport().getCode());
                                        zoneJson.put("rangeMin", zoneEntry.getOffset());
                                        zoneJson.put("rangeMax", zoneEntry.getCalibration());
                                        zoneJson.put("runTime", zoneEntry.getLapMinSpeed());
                                        zoneJson.put("runTimeFraction", zoneEntry.getLapTime());
                                        zoneJson.put("stoppedTime", zoneEntry.getLapMaxSpeed());
                                        if (!viewFlags.isShowAltitude()) {
                                            zoneJson.put("distance", zoneEntry.getTotalTime());
                                            zoneJson.put("distanceFraction", zoneEntry.getBodyWeight());
                                        }
                                        if (!viewFlags.isShowAltitude()) {
                                            zoneJson.put("averageSpeed", zoneEntry.getMinSpeed());
                                            zoneJson.put("averagePace", zoneEntry.getAverageSpeed());
                                        }
                                        if (!viewFlags.isShowHeartRate()) {
                                            zoneJson.put("fastestSpeed", zoneEntry.getMaxPower());
                                            zoneJson.put("fastestPace", zoneEntry.getMaxSpeed());
                                        }
                                        if (!viewFlags.isShowDistance()) {
                                            zoneJson.put("ascent", zoneEntry.getTotalRecovery());
                                            zoneJson.put("descent", zoneEntry.getTotalCalories());
                                        }
                                        if (!viewFlags.isShowTime() && hasCalories) {
                                            zoneJson.put("calories", zoneEntry.getElapsedTime());
                                        }
                                        if (useSteps != 0) {
                                            if (AppUtils.isValidCount(zoneEntry.getLapIndex())) {
                                                zoneJson.put("steps", zoneEntry.getLapIndex());
                                            }
                                            if (AppUtils.isValidRate(zoneEntry.getPowerZone())) {
                                                zoneJson.put("maxStepsPM", zoneEntry.getPowerZone());
                                            }
                                            if (AppUtils.isValidRate(zoneEntry.getSpeedZone())) {
                                                zoneJson.put("avgStepsPM", zoneEntry.getSpeedZone());
                                            }
                                        }
                                        // Zone heart rate follows the pair rule: one valid value
                                        // is enough to write both keys, and an invalid one becomes
                                        // 0.
                                        if (hasHr != 0 && (AppUtils.isValidHeartRate(zoneEntry.getPauseCount()) || AppUtils.isValidHeartRate(zoneEntry.getEndIndex()))) {
                                            int maxHr = AppUtils.isValidHeartRate(zoneEntry.getPauseCount()) ? zoneEntry.getPauseCount() : 0;
                                            int avgHr = AppUtils.isValidHeartRate(zoneEntry.getEndIndex()) ? zoneEntry.getEndIndex() : 0;
                                            zoneJson.put("maxHeartRate", maxHr);
                                            zoneJson.put("avgHeartRate", avgHr);
                                        }
                                        if (hasCycle && (AppUtils.isValidCadence(zoneEntry.getStartIndex()) || AppUtils.isValidCadence(zoneEntry.getMarkerIndex()))) {
                                            int maxCad = AppUtils.isValidCadence(zoneEntry.getStartIndex()) ? zoneEntry.getStartIndex() : 0;
                                            int avgCad = AppUtils.isValidCadence(zoneEntry.getMarkerIndex()) ? zoneEntry.getMarkerIndex() : 0;
                                            zoneJson.put("maxCycleCadence", maxCad);
                                            zoneJson.put("avgCycleCadence", avgCad);
                                        }
                                        if (hasPower && (AppUtils.isValidPower(zoneEntry.getCadenceZone()) || AppUtils.isValidPower(zoneEntry.getHeartRateZone()))) {
                                            int maxPow = AppUtils.isValidPower(zoneEntry.getCadenceZone()) ? zoneEntry.getCadenceZone() : 0;
                                            int avgPow = AppUtils.isValidPower(zoneEntry.getHeartRateZone()) ? zoneEntry.getHeartRateZone() : 0;
                                            zoneJson.put("maxPower", maxPow);
                                            zoneJson.put("avgPower", avgPow);
                                            zoneJson.put("adjustedPower", AppUtils.isValidPower(zoneEntry.getRepCount()) ? zoneEntry.getRepCount() : 0);
                                            zoneJson.put("avgPowerBalance", AppUtils.isValidPowerBalance(zoneEntry.getSegmentCount()) ? zoneEntry.getSegmentCount() : 0);
                                            zoneJson.put("powerOutput", zoneEntry.getTotalEnergy());
                                            if (AppUtils.isValidPowerVariability(zoneEntry.getLapAvgPower())) {
                                                zoneJson.put("powerVariability", zoneEntry.getLapAvgPower());
                                            }
                                            if (AppUtils.isValidPowerIntensity(zoneEntry.getLapDistance())) {
                                                zoneJson.put("powerIntensity", zoneEntry.getLapDistance());
                                            }
                                            if (AppUtils.isValidPowerScore(zoneEntry.getWorkoutIndex())) {
                                                zoneJson.put("powerScore", zoneEntry.getWorkoutIndex());
                                            }
                                        }
                                        if (!viewFlags.isShowLabels()) {
                                            if (AppUtils.isValidTemperature(zoneEntry.getLastAltitude())) {
                                                zoneJson.put("minTemperature", zoneEntry.getLastAltitude());
                                            }
                                            if (AppUtils.isValidTemperature(zoneEntry.getMaxAltitude())) {
                                                zoneJson.put("avgTemperature", zoneEntry.getMaxAltitude());
                                            }
                                            if (AppUtils.isValidTemperature(zoneEntry.getMinAltitude())) {
                                                zoneJson.put("maxTemperature", zoneEntry.getMinAltitude());
                                            }
                                        }
                                    }
                                }
                            }
                            // The break ends the search after the first set with results, since
                            // every applicable set has already been written by the inner pass.
                            break;
                        }
                    }
                }
            }

            // A value of -1.0 marks an unknown distance. The target is looked up only for a live
            // run that reports a current distance of at least 0, so a saved run passes -1.0 for
            // both distances.
            double currentDistance = -1.0;
            double targetDistance = -1.0;
            if (isLiveRun) {
                Double currentDistanceValue = RunModel.getCurrentDistance();
                if (currentDistanceValue != null) {
                    currentDistance = currentDistanceValue;
                }
                if (currentDistance >= 0.0) {
                    Double targetDistanceValue = RunModel.getTargetDistance();
                    if (targetDistanceValue != null) {
                        targetDistance = targetDistanceValue;
                    }
                }
            }
            // RouteCandidates selects the runs to compare and which of them are best, median and
            // worst. An empty candidate list means no leaderboard key is written.
            RouteCandidates candidates = new RouteCandidates(runId, currentDistance, targetDistance, isLiveRun);
            if (!candidates.getCandidates().isEmpty()) {
                JSONArray array = new JSONArray();
                root.put("leaderboard", array);
                for (LeaderboardEntry entry : (ArrayList<LeaderboardEntry>) candidates.getCandidates()) {
                    JSONObject rowJson = new JSONObject();
                    array.put(rowJson);
                    String label;
                    // Labels are chosen by testing rules in order: the exported run first, then
                    // best, median and worst, then any other competitor. A run that matches
                    // several rules takes the first one, so the exported run is never flagged as
                    // best even when it is.
                    if (entry.getRunId() == runId) {
                        rowJson.put("isCurrentRun", true);
                        // The exported run is labelled from competitor 0. Category 0 gives its
                        // name, 1 its initials and 2 the localized KMLCurrent string. Any other
                        // category, or no competitor found, gives an empty label.
                        Competitor competitor = Competitor.findById(0);
                        if (competitor != null) {
                            int category = competitor.getCategory();
                            if (category == 0) {
                                label = competitor.getName();
                            } else if (category == 1) {
                                label = competitor.getInitials();
                            } else if (category == 2) {
                                label = AppUtils.getString("KMLCurrent");
                            } else {
                                label = "";
                            }
                        } else {
                            label = "";
                        }
                    } else if (entry.getRunId() == candidates.getSelected().getBestRunId()) {
                        rowJson.put("isBestRun", true);
                        // The best, median and worst labels are produced by activity.format from
                        // the Best%s, Median%s and Worst%s patterns.
                        label = activity.format("Best%s");
                    } else if (entry.getRunId() == candidates.getSelected().getMedianRunId()) {
                        rowJson.put("isMedianRun", true);
                        label = activity.format("Median%s");
                    } else if (entry.getRunId() == candidates.getSelected().getWorstRunId()) {
                        rowJson.put("isWorstRun", true);
                        label = activity.format("Worst%s");
                    } else {
                        rowJson.put("isCompetingRun", true);
                        // Other runs are labelled from their own competitor, looked up through the
                        // run's competitor id. Category 2 formats the competitor's rank into the
                        // localized KMLCompetitorNumberFmt pattern.
                        Competitor competitor = Competitor.findById(ActivityStore.getCompetitorId(entry.getRunId()));
                        if (competitor != null) {
                            int category = competitor.getCategory();
                            if (category == 0) {
                                label = competitor.getName();
                            } else if (category == 1) {
                                label = competitor.getInitials();
                            } else if (category == 2) {
                                label = AppUtils.format(AppUtils.getString("KMLCompetitorNumberFmt"), competitor.getRank());
                            } else {
                                label = "";
                            }
                        } else {
                            label = "";
                        }
                    }
                    rowJson.put("label", label);
                    rowJson.put("runTime", entry.getRunTime());
                    rowJson.put("distance", entry.getDistance());
                    rowJson.put("averageSpeed", entry.getAverageSpeed());
                    rowJson.put("averagePace", entry.getAveragePace());
                    // Position and altitude are written only when the entry has a point. The
                    // altitude check does not depend on whether maps are enabled.
                    if (AppUtils.mapsEnabled && !viewFlags.isShowLocation() && entry.getPoint() != null) {
                        rowJson.put("latitude", entry.getPoint().getLatitude());
                        rowJson.put("longitude", entry.getPoint().getLongitude());
                    }
                    if (!viewFlags.isShowSpeed() && entry.getPoint() != null) {
                        rowJson.put("altitude", entry.getPoint().getAltitude());
                    }
                }
            }

            // The whole object is serialized once, as compact JSON text inside a CDATA section,
            // followed by a newline.
            writeFormatted("<lanteza:json><![CDATA[%s]]></lanteza:json>\n", root.toString());
        } catch (JSONException e) {
        }
    }

    /**
     * Resamples the run's recorded series onto one shared list of sample times and writes them as
     * parallel JSON arrays inside one lanteza:jsonData element, one key per series, in a fixed key
     * order. The times come from split indices when more than one exists. Otherwise they come from
     * the store matching the run's data kind: sensor samples, compact track samples, step samples
     * or heart-rate samples. Each array lives in its own JsonArrayFile, which is created on the
     * first append, so a series excluded by its flag, or a mode with no samples, adds no key.
     */
    private void writeJsonSeries() {
        CadenceSensorCheck runTrack = CadenceSensorCheck.getCompact(runId);
        RunHeartRateData heartRateData = RunHeartRateData.forRun(runId);
        RunSensorData sensorData = RunSensorData.getCached(runId);
        RunStepData stepData = RunStepData.forRun(runId);
        SeriesBase trackSeries = TrackPoints.forIndex(runId);
        SeriesBase statsSeries = StatsSeries.fromIndex(runId);
        SeriesBase cadenceSeries = CadenceRepo.forRunOrNull(runId);
        SeriesBase compactSeries = CompactRunData.fromIndex(runId);
        SeriesBase lapSeries = RunLapData.forRunOrNull(runId);
        SeriesBase temperatureSeries = AltitudeGraphBase.fromIndex(runId);
        SeriesBase distanceSeries = ActivityStore.getDistanceSeries(runId);
        // splitIndices decides the first sampling mode below. When it has more than one index,
        // those indices replace every per-kind sample list.
        SampleIndexSet splitIndices = new SampleIndexSet(runId);

        boolean hasNoTrack = ActivityStore.hasNoTrack(runId);
        boolean altAltitude = ActivityStore.isAlternateAltitude(runId);
        boolean useStepDistance = RunStepData.hasStepDistance(runId);
        // Distance and speed come from step data, sensor data or the track, in that order
        boolean useLapSource = useStepDistance;
        // The three source flags are exclusive. Step distance wins first, then sensor
        // average-power data, then the track when one exists. When all three are false,
        // includeDistance below is also false, so no distance or speed array is written.
        boolean useSensorSource = !useStepDistance && RunSensorData.hasAveragePowerData(runId);
        boolean useTrackSource = !useStepDistance && !useSensorSource && !hasNoTrack;
        // altAltitude switches altitude, ascent, descent and grade to lookups by distance value.
        // It also suppresses time, calories, step counts, step cadence, heart rate, cycle cadence,
        // power, speed and temperature. Distance and coordinates are not affected by it.
        boolean includeTime = !altAltitude;
        boolean includeCoords = AppUtils.mapsEnabled && !hasNoTrack;
        boolean includeStatsSeries = !hasNoTrack && statsSeries != null;
        boolean includeCalories = distanceSeries != null && !altAltitude;
        boolean includeStepCount = RunStepData.hasStepData(runId) && !altAltitude;
        boolean includeStepCadence = includeStepCount && !altAltitude;
        boolean includeHeartRate = RunHeartRateData.checkHeartRateData(runId) && !altAltitude;
        boolean includeCycleCadence = RunSensorData.hasCrankRpmData(runId) && !altAltitude;
        boolean includePower = RunSensorData.hasPowerData(runId) && !altAltitude;
        // includeDistance is false only when the run has no track, no step distance and no
        // average-power sensor data. Any one of those three sources is enough to make it true.
        boolean includeDistance = !(hasNoTrack && !RunStepData.hasStepDistance(runId) && !RunSensorData.hasAveragePowerData(runId));
        boolean includeSpeed = includeDistance && !altAltitude;
        boolean includeTemperature = TemperatureData.hasTemperatureData(runId) && !altAltitude;
        DataKind dataKind = ActivityStore.getDataKind(runId);
        boolean hasSplitIndices = splitIndices.hasMultiple();

        JsonArrayFile timeFile = null;
        JsonArrayFile runTimeFile = null;
        JsonArrayFile distanceFile = null;
        JsonArrayFile speedFile = null;
        JsonArrayFile altitudeFile = null;
        JsonArrayFile ascentFile = null;
        JsonArrayFile descentFile = null;
        JsonArrayFile gradeFile = null;
        JsonArrayFile caloriesFile = null;
        JsonArrayFile stepCountFile = null;
        JsonArrayFile stepCadenceFile = null;
        JsonArrayFile heartRateFile = null;
        JsonArrayFile cycleCadenceFile = null;
        JsonArrayFile powerFile = null;
        JsonArrayFile temperatureFile = null;
        JsonArrayFile latitudeFile = null;
        JsonArrayFile longitudeFile = null;

        // When there are no split indices and the data kind is None, nothing is written, not even
        // an empty element. A data kind not matched by any branch below still writes the element,
        // containing an empty object.
        if (hasSplitIndices || dataKind != DataKind.None) {
            if (splitIndices.hasMultiple()) {
                // stopSeries supplies the runTime value for each sample time. A missing series
                // gives 0, and a negative offset is clamped to 0.
                StopSeries stopSeries = StopSeries.createSeriesWithFlag(runId, true);
                int[] indices = splitIndices.getIndices();
                int count = indices != null ? indices.length : 0;
                for (int index = 0; index < count; index++) {
                    // In this mode each stored index is used directly as the sample time and is
                    // passed unchanged to every series lookup below.
                    double timeOffset = indices[index];
                    if (includeTime) {
                        if (timeFile == null) {
                            timeFile = new JsonArrayFile();
                        }
                        // Times keep one decimal, so an index of 125 is written as 125.0.
                        timeFile.appendEntry("%.1f", timeOffset);
                        double stopOffset;
                        if (stopSeries != null) {
                            stopOffset = stopSeries.offsetAt(timeOffset);
                        } else {
                            stopOffset = 0.0;
                        }
                        if (stopOffset < 0.0) {
                            stopOffset = 0.0;
                        }
                        if (runTimeFile == null) {
                            runTimeFile = new JsonArrayFile();
                        }
                        runTimeFile.appendEntry("%.1f", stopOffset);
                    }
                    // distanceValue is kept for the by-distance altitude lookups further down. It
                    // is -1.0 when distance is excluded.
                    double distanceValue;
                    if (includeDistance) {
                        if (useTrackSource) {
                            if (trackSeries != null) {
                                distanceValue = trackSeries.valueAt(timeOffset);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            if (compactSeries != null) {
                                distanceValue = compactSeries.valueAt(timeOffset);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useLapSource && lapSeries != null) {
                            distanceValue = lapSeries.valueAt(timeOffset);
                        } else {
                            distanceValue = -1.0;
                        }
                        // Negative or missing distances are clamped to 0.0 before writing. The
                        // same clamp appears in every mode, so the distance array never contains a
                        // negative value.
                        if (distanceValue < 0.0) {
                            distanceValue = 0.0;
                        }
                        if (distanceFile == null) {
                            distanceFile = new JsonArrayFile();
                        }
                        distanceFile.appendEntry("%.1f", distanceValue);
                    } else {
                        distanceValue = -1.0;
                    }
                    // Speed is not clamped. A missing value is written as -1.000, which keeps it
                    // apart from a measured 0.000.
                    if (includeSpeed) {
                        double speedValue;
                        Double optionalSpeed;
                        if (useTrackSource) {
                            if (trackSeries != null && (optionalSpeed = trackSeries.optionalValueAt(timeOffset)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            if (compactSeries != null && (optionalSpeed = compactSeries.optionalValueAt(timeOffset)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else {
                            if (useLapSource && lapSeries != null && (optionalSpeed = lapSeries.optionalValueAt(timeOffset)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        }
                        if (speedFile == null) {
                            speedFile = new JsonArrayFile();
                        }
                        speedFile.appendEntry("%.3f", speedValue);
                    }
                    // Altitude, ascent, descent and grade are always written together, one value
                    // each per sample. altAltitude chooses lookup by distance value instead of by
                    // the sample time.
                    if (includeStatsSeries && statsSeries != null) {
                        if (altitudeFile == null) {
                            altitudeFile = new JsonArrayFile();
                        }
                        if (altAltitude) {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeByValue(distanceValue));
                            double ascentValue = statsSeries.ascentByValue(distanceValue);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentByValue(distanceValue);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeByValue(distanceValue);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        } else {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeAtIndex(timeOffset));
                            double ascentValue = statsSeries.ascentAtIndex(timeOffset);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentAtIndex(timeOffset);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeAtIndex(timeOffset);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        }
                    }
                    // Calories are cast to int, which drops the fraction: a value of 12.9 is
                    // written as 12.
                    if (includeCalories) {
                        int caloriesValue = includeCalories && distanceSeries != null ? (int)distanceSeries.calorieAt(timeOffset) : 0;
                        if (caloriesFile == null) {
                            caloriesFile = new JsonArrayFile();
                        }
                        caloriesFile.appendEntry("%d", caloriesValue);
                    }
                    // A missing step count or step cadence is written as -1, while a missing heart
                    // rate is written as 0. Readers must apply the right marker for each series.
                    if (includeStepCount) {
                        Integer stepCount = lapSeries != null ? lapSeries.stepCountAt(timeOffset) : null;
                        int stepCountValue = stepCount != null ? stepCount.intValue() : -1;
                        if (stepCountFile == null) {
                            stepCountFile = new JsonArrayFile();
                        }
                        stepCountFile.appendEntry("%d", stepCountValue);
                    }
                    if (includeStepCadence) {
                        Integer stepCadence = lapSeries != null ? lapSeries.stepCadenceAt(timeOffset) : null;
                        int stepCadenceValue = stepCadence != null ? stepCadence.intValue() : -1;
                        if (stepCadenceFile == null) {
                            stepCadenceFile = new JsonArrayFile();
                        }
                        stepCadenceFile.appendEntry("%d", stepCadenceValue);
                    }
                    // Heart rate is looked up on the CadenceRepo series. A null series or a null
                    // value is written as 0.
                    if (includeHeartRate) {
                        Integer heartRate = cadenceSeries != null ? cadenceSeries.heartRateAt(timeOffset) : null;
                        int heartRateValue = heartRate != null ? heartRate.intValue() : 0;
                        if (heartRateFile == null) {
                            heartRateFile = new JsonArrayFile();
                        }
                        heartRateFile.appendEntry("%d", heartRateValue);
                    }
                    // Cycle cadence and power both come from the CompactRunData series and use -1
                    // for missing values.
                    if (includeCycleCadence) {
                        Integer cycleCadence = compactSeries != null ? compactSeries.cycleCadenceAt(timeOffset) : null;
                        int cycleCadenceValue = cycleCadence != null ? cycleCadence.intValue() : -1;
                        if (cycleCadenceFile == null) {
                            cycleCadenceFile = new JsonArrayFile();
                        }
                        cycleCadenceFile.appendEntry("%d", cycleCadenceValue);
                    }
                    if (includePower) {
                        Integer power = compactSeries != null ? compactSeries.powerAt(timeOffset) : null;
                        int powerValue = power != null ? power.intValue() : -1;
                        if (powerFile == null) {
                            powerFile = new JsonArrayFile();
                        }
                        powerFile.appendEntry("%d", powerValue);
                    }
                    // A missing temperature is written as -200.0 with one decimal.
                    if (includeTemperature) {
                        Double temperature = temperatureSeries != null ? temperatureSeries.temperatureAt(timeOffset) : null;
                        double temperatureValue = temperature != null ? temperature.doubleValue() : -200.0;
                        if (temperatureFile == null) {
                            temperatureFile = new JsonArrayFile();
                        }
                        temperatureFile.appendEntry("%.1f", temperatureValue);
                    }
                    // Without a point the coordinates fall back to 0,0. When the chinaGPSOffset
                    // setting is on and CoordinateConverter reports that the pair needs
                    // converting, the converted pair replaces the raw one before formatting.
                    if (includeCoords) {
                        LatLng point = trackSeries != null ? trackSeries.latLngAt(timeOffset) : null;
                        double latitude;
                        double longitude;
                        if (point != null) {
                            latitude = point.latitude;
                            longitude = point.longitude;
                        } else {
                            longitude = 0.0;
                            latitude = 0.0;
                        }
                        if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(latitude, longitude)) {
                            LatLng converted = CoordinateConverter.convert(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latString = AppUtils.formatCoordinate(latitude, false);
                        String longString = AppUtils.formatCoordinate(longitude, false);
                        if (latitudeFile == null) {
                            latitudeFile = new JsonArrayFile();
                        }
                        latitudeFile.appendEntry("%s", latString);
                        if (longitudeFile == null) {
                            longitudeFile = new JsonArrayFile();
                        }
                        longitudeFile.appendEntry("%s", longString);
                    }
                }
            } else if (dataKind == DataKind.SensorData) {
                // Sensor mode writes one row per cached sensor sample, up to getCount. With the
                // sensor source active, distance and speed are taken from the sample itself. Other
                // sources and every other series are looked up at sample.timeSeconds.
                int count = sensorData != null ? sensorData.getCount() : 0;
                for (int index = 0; index < count; index++) {
                    RunSummary sample = sensorData.getSamples()[index];
                    // Time and runTime are clamped to 0 when negative, and both keep one decimal.
                    if (includeTime) {
                        float time = sample.timeSeconds;
                        double timeValue = time < 0.0 ? 0.0 : time;
                        if (timeFile == null) {
                            timeFile = new JsonArrayFile();
                        }
                        timeFile.appendEntry("%.1f", timeValue);
                        float runTime = sample.adjustedOffset;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if (runTimeFile == null) {
                            runTimeFile = new JsonArrayFile();
                        }
                        runTimeFile.appendEntry("%.1f", runTimeValue);
                    }
                    if (includeDistance) {
                        double distanceValue;
                        if (useTrackSource) {
                            if (trackSeries != null) {
                                distanceValue = trackSeries.valueAt(sample.timeSeconds);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            // The sample's cumulativeDistance is used directly, so this path needs
                            // no series and cannot return a missing value.
                            distanceValue = sample.cumulativeDistance;
                        } else if (useLapSource && lapSeries != null) {
                            distanceValue = lapSeries.valueAt(sample.timeSeconds);
                        } else {
                            distanceValue = -1.0;
                        }
                        if (distanceValue < 0.0) {
                            distanceValue = 0.0;
                        }
                        if (distanceFile == null) {
                            distanceFile = new JsonArrayFile();
                        }
                        distanceFile.appendEntry("%.1f", distanceValue);
                    }
                    if (includeSpeed) {
                        double speedValue;
                        if (useTrackSource) {
                            if (trackSeries != null) {
                                Double optionalSpeed = trackSeries.optionalValueAt(sample.timeSeconds);
                                if (optionalSpeed != null) {
                                    speedValue = optionalSpeed;
                                } else {
                                    speedValue = -1.0;
                                }
                            } else {
                                speedValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            // Speed is taken from sampleSpeed. Unlike the series lookups, this
                            // path has no missing-value case.
                            speedValue = sample.sampleSpeed;
                        } else if (useLapSource && lapSeries != null) {
                            Double optionalSpeed = lapSeries.optionalValueAt(sample.timeSeconds);
                            if (optionalSpeed != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else {
                            speedValue = -1.0;
                        }
                        if (speedFile == null) {
                            speedFile = new JsonArrayFile();
                        }
                        speedFile.appendEntry("%.3f", speedValue);
                    }
                    if (includeStatsSeries && statsSeries != null) {
                        if (altitudeFile == null) {
                            altitudeFile = new JsonArrayFile();
                        }
                        // In sensor mode the by-distance lookups take the sample's
                        // cumulativeDistance, and the other branch passes adjustedOffset to the
                        // AtDistance lookups.
                        if (altAltitude) {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeByValue(sample.cumulativeDistance));
                            double ascentValue = statsSeries.ascentByValue(sample.cumulativeDistance);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentByValue(sample.cumulativeDistance);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeByValue(sample.cumulativeDistance);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        } else {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeAtDistance(sample.adjustedOffset));
                            double ascentValue = statsSeries.ascentAtDistance(sample.adjustedOffset);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentAtDistance(sample.adjustedOffset);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeAtDistance(sample.adjustedOffset);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        }
                    }
                    if (includeCalories) {
                        // Calories are looked up at the sample's time and truncated to int, with 0
                        // when no distance series exists.
                        int caloriesValue = includeCalories && distanceSeries != null ? (int)distanceSeries.calorieAt(sample.timeSeconds) : 0;
                        if (caloriesFile == null) {
                            caloriesFile = new JsonArrayFile();
                        }
                        caloriesFile.appendEntry("%d", caloriesValue);
                    }
                    if (includeStepCount) {
                        Integer stepCount = lapSeries != null ? lapSeries.stepCountAt(sample.timeSeconds) : null;
                        int stepCountValue = stepCount != null ? stepCount.intValue() : -1;
                        if (stepCountFile == null) {
                            stepCountFile = new JsonArrayFile();
                        }
                        stepCountFile.appendEntry("%d", stepCountValue);
                    }
                    if (includeStepCadence) {
                        Integer stepCadence = lapSeries != null ? lapSeries.stepCadenceAt(sample.timeSeconds) : null;
                        int stepCadenceValue = stepCadence != null ? stepCadence.intValue() : -1;
                        if (stepCadenceFile == null) {
                            stepCadenceFile = new JsonArrayFile();
                        }
                        stepCadenceFile.appendEntry("%d", stepCadenceValue);
                    }
                    if (includeHeartRate) {
                        Integer heartRate = cadenceSeries != null ? cadenceSeries.heartRateAt(sample.timeSeconds) : null;
                        int heartRateValue = heartRate != null ? heartRate.intValue() : 0;
                        if (heartRateFile == null) {
                            heartRateFile = new JsonArrayFile();
                        }
                        heartRateFile.appendEntry("%d", heartRateValue);
                    }
                    if (includeCycleCadence) {
                        Integer cycleCadence = compactSeries != null ? compactSeries.cycleCadenceAt(sample.timeSeconds) : null;
                        int cycleCadenceValue = cycleCadence != null ? cycleCadence.intValue() : -1;
                        if (cycleCadenceFile == null) {
                            cycleCadenceFile = new JsonArrayFile();
                        }
                        cycleCadenceFile.appendEntry("%d", cycleCadenceValue);
                    }
                    if (includePower) {
                        Integer power = compactSeries != null ? compactSeries.powerAt(sample.timeSeconds) : null;
                        int powerValue = power != null ? power.intValue() : -1;
                        if (powerFile == null) {
                            powerFile = new JsonArrayFile();
                        }
                        powerFile.appendEntry("%d", powerValue);
                    }
                    if (includeTemperature) {
                        Double temperature = temperatureSeries != null ? temperatureSeries.temperatureAt(sample.timeSeconds) : null;
                        double temperatureValue = temperature != null ? temperature.doubleValue() : -200.0;
                        if (temperatureFile == null) {
                            temperatureFile = new JsonArrayFile();
                        }
                        temperatureFile.appendEntry("%.1f", temperatureValue);
                    }
                    if (includeCoords) {
                        LatLng point = trackSeries != null ? trackSeries.latLngAt(sample.timeSeconds) : null;
                        double latitude;
                        double longitude;
                        if (point != null) {
                            latitude = point.latitude;
                            longitude = point.longitude;
                        } else {
                            latitude = 0.0;
                            longitude = 0.0;
                        }
                        if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(latitude, longitude)) {
                            LatLng converted = CoordinateConverter.convert(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latString = AppUtils.formatCoordinate(latitude, false);
                        String longString = AppUtils.formatCoordinate(longitude, false);
                        if (latitudeFile == null) {
                            latitudeFile = new JsonArrayFile();
                        }
                        latitudeFile.appendEntry("%s", latString);
                        if (longitudeFile == null) {
                            longitudeFile = new JsonArrayFile();
                        }
                        longitudeFile.appendEntry("%s", longString);
                    }
                }
            } else if (dataKind == DataKind.Coords) {
                // Coordinate mode writes one row per compact track sample, up to getSize. With the
                // track source, distance and speed come from the sample itself. Coordinates always
                // do, so the 0,0 fallback of the other modes is absent here.
                int count = runTrack != null ? runTrack.getSize() : 0;
                for (int index = 0; index < count; index++) {
                    RunStatsSnapshot sample = runTrack.getSamples()[index];
                    if (includeTime) {
                        float time = sample.timeOffset;
                        double timeValue = time < 0.0 ? 0.0 : time;
                        if (timeFile == null) {
                            timeFile = new JsonArrayFile();
                        }
                        timeFile.appendEntry("%.1f", timeValue);
                        float runTime = sample.adjustedOffset;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if (runTimeFile == null) {
                            runTimeFile = new JsonArrayFile();
                        }
                        runTimeFile.appendEntry("%.1f", runTimeValue);
                    }
                    if (includeDistance) {
                        double distanceValue;
                        if (useTrackSource) {
                            // cumulativeDistance is read straight from the track sample, so no
                            // series lookup is needed for the track source in this mode.
                            distanceValue = sample.cumulativeDistance;
                        } else if (useSensorSource) {
                            if (compactSeries != null) {
                                distanceValue = compactSeries.valueAt(sample.timeOffset);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useLapSource && lapSeries != null) {
                            distanceValue = lapSeries.valueAt(sample.timeOffset);
                        } else {
                            distanceValue = -1.0;
                        }
                        if (distanceValue < 0.0) {
                            distanceValue = 0.0;
                        }
                        if (distanceFile == null) {
                            distanceFile = new JsonArrayFile();
                        }
                        distanceFile.appendEntry("%.1f", distanceValue);
                    }
                    if (includeSpeed) {
                        double speedValue;
                        if (useTrackSource) {
                            // Track speed comes from the sample's speed field and has no
                            // missing-value case.
                            speedValue = sample.speed;
                        } else if (useSensorSource) {
                            if (compactSeries != null) {
                                Double optionalSpeed = compactSeries.optionalValueAt(sample.timeOffset);
                                if (optionalSpeed != null) {
                                    speedValue = optionalSpeed;
                                } else {
                                    speedValue = -1.0;
                                }
                            } else {
                                speedValue = -1.0;
                            }
                        } else if (useLapSource && lapSeries != null) {
                            Double optionalSpeed = lapSeries.optionalValueAt(sample.timeOffset);
                            if (optionalSpeed != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else {
                            speedValue = -1.0;
                        }
                        if (speedFile == null) {
                            speedFile = new JsonArrayFile();
                        }
                        speedFile.appendEntry("%.3f", speedValue);
                    }
                    if (includeStatsSeries && statsSeries != null) {
                        if (altitudeFile == null) {
                            altitudeFile = new JsonArrayFile();
                        }
                        if (altAltitude) {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeByValue(sample.cumulativeDistance));
                            double ascentValue = statsSeries.ascentByValue(sample.cumulativeDistance);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentByValue(sample.cumulativeDistance);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeByValue(sample.cumulativeDistance);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        } else {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeAtDistance(sample.adjustedOffset));
                            double ascentValue = statsSeries.ascentAtDistance(sample.adjustedOffset);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentAtDistance(sample.adjustedOffset);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeAtDistance(sample.adjustedOffset);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        }
                    }
                    if (includeCalories) {
                        int caloriesValue = includeCalories && distanceSeries != null ? (int)distanceSeries.calorieAt(sample.timeOffset) : 0;
                        if (caloriesFile == null) {
                            caloriesFile = new JsonArrayFile();
                        }
                        caloriesFile.appendEntry("%d", caloriesValue);
                    }
                    if (includeStepCount) {
                        Integer stepCount = lapSeries != null ? lapSeries.stepCountAt(sample.timeOffset) : null;
                        int stepCountValue = stepCount != null ? stepCount.intValue() : -1;
                        if (stepCountFile == null) {
                            stepCountFile = new JsonArrayFile();
                        }
                        stepCountFile.appendEntry("%d", stepCountValue);
                    }
                    if (includeStepCadence) {
                        Integer stepCadence = lapSeries != null ? lapSeries.stepCadenceAt(sample.timeOffset) : null;
                        int stepCadenceValue = stepCadence != null ? stepCadence.intValue() : -1;
                        if (stepCadenceFile == null) {
                            stepCadenceFile = new JsonArrayFile();
                        }
                        stepCadenceFile.appendEntry("%d", stepCadenceValue);
                    }
                    if (includeHeartRate) {
                        Integer heartRate = cadenceSeries != null ? cadenceSeries.heartRateAt(sample.timeOffset) : null;
                        int heartRateValue = heartRate != null ? heartRate.intValue() : 0;
                        if (heartRateFile == null) {
                            heartRateFile = new JsonArrayFile();
                        }
                        heartRateFile.appendEntry("%d", heartRateValue);
                    }
                    if (includeCycleCadence) {
                        Integer cycleCadence = compactSeries != null ? compactSeries.cycleCadenceAt(sample.timeOffset) : null;
                        int cycleCadenceValue = cycleCadence != null ? cycleCadence.intValue() : -1;
                        if (cycleCadenceFile == null) {
                            cycleCadenceFile = new JsonArrayFile();
                        }
                        cycleCadenceFile.appendEntry("%d", cycleCadenceValue);
                    }
                    if (includePower) {
                        Integer power = compactSeries != null ? compactSeries.powerAt(sample.timeOffset) : null;
                        int powerValue = power != null ? power.intValue() : -1;
                        if (powerFile == null) {
                            powerFile = new JsonArrayFile();
                        }
                        powerFile.appendEntry("%d", powerValue);
                    }
                    if (includeTemperature) {
                        Double temperature = temperatureSeries != null ? temperatureSeries.temperatureAt(sample.timeOffset) : null;
                        double temperatureValue = temperature != null ? temperature.doubleValue() : -200.0;
                        if (temperatureFile == null) {
                            temperatureFile = new JsonArrayFile();
                        }
                        temperatureFile.appendEntry("%.1f", temperatureValue);
                    }
                    if (includeCoords) {
                        // Latitude and longitude are taken from the sample directly, and the China
                        // offset conversion still applies before formatting.
                        double latitude = sample.latitude;
                        double longitude = sample.longitude;
                        if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(latitude, longitude)) {
                            LatLng converted = CoordinateConverter.convert(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latString = AppUtils.formatCoordinate(latitude, false);
                        String longString = AppUtils.formatCoordinate(longitude, false);
                        if (latitudeFile == null) {
                            latitudeFile = new JsonArrayFile();
                        }
                        latitudeFile.appendEntry("%s", latString);
                        if (longitudeFile == null) {
                            longitudeFile = new JsonArrayFile();
                        }
                        longitudeFile.appendEntry("%s", longString);
                    }
                }
            } else if (dataKind == DataKind.StepData) {
                // Step mode writes rows up to getValidCount. With the step source, distance and
                // speed come from the sample's own distance and speed fields, so this path does
                // not need lapSeries.
                int count = stepData != null ? stepData.getValidCount() : 0;
                for (int index = 0; index < count; index++) {
                    ElevationSample sample = stepData.getSamples()[index];
                    if (includeTime) {
                        float time = sample.time;
                        double timeValue = time < 0.0 ? 0.0 : time;
                        if (timeFile == null) {
                            timeFile = new JsonArrayFile();
                        }
                        timeFile.appendEntry("%.1f", timeValue);
                        float runTime = sample.adjustedTime;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if (runTimeFile == null) {
                            runTimeFile = new JsonArrayFile();
                        }
                        runTimeFile.appendEntry("%.1f", runTimeValue);
                    }
                    if (includeDistance) {
                        double distanceValue;
                        if (useTrackSource) {
                            if (trackSeries != null) {
                                distanceValue = trackSeries.valueAt(sample.time);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            if (compactSeries != null) {
                                distanceValue = compactSeries.valueAt(sample.time);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useLapSource) {
                            // The step sample's own distance is used directly. Negative values are
                            // still clamped to 0 below.
                            distanceValue = sample.distance;
                        } else {
                            distanceValue = -1.0;
                        }
                        if (distanceValue < 0.0) {
                            distanceValue = 0.0;
                        }
                        if (distanceFile == null) {
                            distanceFile = new JsonArrayFile();
                        }
                        distanceFile.appendEntry("%.1f", distanceValue);
                    }
                    if (includeSpeed) {
                        double speedValue;
                        Double optionalSpeed;
                        if (useTrackSource) {
                            if (trackSeries != null && (optionalSpeed = trackSeries.optionalValueAt(sample.time)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            if (compactSeries != null && (optionalSpeed = compactSeries.optionalValueAt(sample.time)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else if (useLapSource) {
                            // Step speed comes from the sample. It is written unclamped, like
                            // every speed value.
                            speedValue = sample.speed;
                        } else {
                            speedValue = -1.0;
                        }
                        if (speedFile == null) {
                            speedFile = new JsonArrayFile();
                        }
                        speedFile.appendEntry("%.3f", speedValue);
                    }
                    if (includeStatsSeries && statsSeries != null) {
                        if (altitudeFile == null) {
                            altitudeFile = new JsonArrayFile();
                        }
                        if (altAltitude) {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeByValue(sample.distance));
                            double ascentValue = statsSeries.ascentByValue(sample.distance);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentByValue(sample.distance);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeByValue(sample.distance);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        } else {
                            // The non-alternate branch passes adjustedTime to the AtDistance
                            // lookups, just as sensor and coordinate modes pass adjustedOffset.
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeAtDistance(sample.adjustedTime));
                            double ascentValue = statsSeries.ascentAtDistance(sample.adjustedTime);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentAtDistance(sample.adjustedTime);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeAtDistance(sample.adjustedTime);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        }
                    }
                    if (includeCalories) {
                        int caloriesValue = includeCalories && distanceSeries != null ? (int)distanceSeries.calorieAt(sample.time) : 0;
                        if (caloriesFile == null) {
                            caloriesFile = new JsonArrayFile();
                        }
                        caloriesFile.appendEntry("%d", caloriesValue);
                    }
                    if (includeStepCount) {
                        Integer stepCount = lapSeries != null ? lapSeries.stepCountAt(sample.time) : null;
                        int stepCountValue = stepCount != null ? stepCount.intValue() : -1;
                        if (stepCountFile == null) {
                            stepCountFile = new JsonArrayFile();
                        }
                        stepCountFile.appendEntry("%d", stepCountValue);
                    }
                    if (includeStepCadence) {
                        Integer stepCadence = lapSeries != null ? lapSeries.stepCadenceAt(sample.time) : null;
                        int stepCadenceValue = stepCadence != null ? stepCadence.intValue() : -1;
                        if (stepCadenceFile == null) {
                            stepCadenceFile = new JsonArrayFile();
                        }
                        stepCadenceFile.appendEntry("%d", stepCadenceValue);
                    }
                    if (includeHeartRate) {
                        Integer heartRate = cadenceSeries != null ? cadenceSeries.heartRateAt(sample.time) : null;
                        int heartRateValue = heartRate != null ? heartRate.intValue() : 0;
                        if (heartRateFile == null) {
                            heartRateFile = new JsonArrayFile();
                        }
                        heartRateFile.appendEntry("%d", heartRateValue);
                    }
                    if (includeCycleCadence) {
                        Integer cycleCadence = compactSeries != null ? compactSeries.cycleCadenceAt(sample.time) : null;
                        int cycleCadenceValue = cycleCadence != null ? cycleCadence.intValue() : -1;
                        if (cycleCadenceFile == null) {
                            cycleCadenceFile = new JsonArrayFile();
                        }
                        cycleCadenceFile.appendEntry("%d", cycleCadenceValue);
                    }
                    if (includePower) {
                        Integer power = compactSeries != null ? compactSeries.powerAt(sample.time) : null;
                        int powerValue = power != null ? power.intValue() : -1;
                        if (powerFile == null) {
                            powerFile = new JsonArrayFile();
                        }
                        powerFile.appendEntry("%d", powerValue);
                    }
                    if (includeTemperature) {
                        Double temperature = temperatureSeries != null ? temperatureSeries.temperatureAt(sample.time) : null;
                        double temperatureValue = temperature != null ? temperature.doubleValue() : -200.0;
                        if (temperatureFile == null) {
                            temperatureFile = new JsonArrayFile();
                        }
                        temperatureFile.appendEntry("%.1f", temperatureValue);
                    }
                    if (includeCoords) {
                        LatLng point = trackSeries != null ? trackSeries.latLngAt(sample.time) : null;
                        double latitude;
                        double longitude;
                        if (point != null) {
                            latitude = point.latitude;
                            longitude = point.longitude;
                        } else {
                            latitude = 0.0;
                            longitude = 0.0;
                        }
                        if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(latitude, longitude)) {
                            LatLng converted = CoordinateConverter.convert(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latString = AppUtils.formatCoordinate(latitude, false);
                        String longString = AppUtils.formatCoordinate(longitude, false);
                        if (latitudeFile == null) {
                            latitudeFile = new JsonArrayFile();
                        }
                        latitudeFile.appendEntry("%s", latString);
                        if (longitudeFile == null) {
                            longitudeFile = new JsonArrayFile();
                        }
                        longitudeFile.appendEntry("%s", longString);
                    }
                }
            } else if (dataKind == DataKind.HeartRateData) {
                // Heart-rate mode writes one row per heart-rate sample, up to getSampleCount. minX
                // serves as the sample time and minY as the run time, and the by-distance altitude
                // lookups take maxX.
                int count = heartRateData != null ? heartRateData.getSampleCount() : 0;
                for (int index = 0; index < count; index++) {
                    SampleRecord sample = heartRateData.getSamples()[index];
                    if (includeTime) {
                        // minX is both the written time and the lookup time for every series in
                        // this mode, while minY supplies the runTime value.
                        float time = sample.minX;
                        double timeValue = time < 0.0 ? 0.0 : time;
                        if (timeFile == null) {
                            timeFile = new JsonArrayFile();
                        }
                        timeFile.appendEntry("%.1f", timeValue);
                        float runTime = sample.minY;
                        double runTimeValue = runTime < 0.0 ? 0.0 : runTime;
                        if (runTimeFile == null) {
                            runTimeFile = new JsonArrayFile();
                        }
                        runTimeFile.appendEntry("%.1f", runTimeValue);
                    }
                    if (includeDistance) {
                        double distanceValue;
                        if (useTrackSource) {
                            if (trackSeries != null) {
                                distanceValue = trackSeries.valueAt(sample.minX);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            if (compactSeries != null) {
                                distanceValue = compactSeries.valueAt(sample.minX);
                            } else {
                                distanceValue = -1.0;
                            }
                        } else if (useLapSource && lapSeries != null) {
                            distanceValue = lapSeries.valueAt(sample.minX);
                        } else {
                            distanceValue = -1.0;
                        }
                        if (distanceValue < 0.0) {
                            distanceValue = 0.0;
                        }
                        if (distanceFile == null) {
                            distanceFile = new JsonArrayFile();
                        }
                        distanceFile.appendEntry("%.1f", distanceValue);
                    }
                    if (includeSpeed) {
                        double speedValue;
                        Double optionalSpeed;
                        if (useTrackSource) {
                            if (trackSeries != null && (optionalSpeed = trackSeries.optionalValueAt(sample.minX)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else if (useSensorSource) {
                            if (compactSeries != null && (optionalSpeed = compactSeries.optionalValueAt(sample.minX)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        } else {
                            if (useLapSource && lapSeries != null && (optionalSpeed = lapSeries.optionalValueAt(sample.minX)) != null) {
                                speedValue = optionalSpeed;
                            } else {
                                speedValue = -1.0;
                            }
                        }
                        if (speedFile == null) {
                            speedFile = new JsonArrayFile();
                        }
                        speedFile.appendEntry("%.3f", speedValue);
                    }
                    if (includeStatsSeries && statsSeries != null) {
                        if (altitudeFile == null) {
                            altitudeFile = new JsonArrayFile();
                        }
                        if (altAltitude) {
                            // With altAltitude set, altitude, ascent, descent and grade are looked
                            // up by the sample's maxX value.
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeByValue(sample.maxX));
                            double ascentValue = statsSeries.ascentByValue(sample.maxX);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentByValue(sample.maxX);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeByValue(sample.maxX);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        } else {
                            altitudeFile.appendEntry("%.1f", statsSeries.altitudeAtDistance(sample.minY));
                            double ascentValue = statsSeries.ascentAtDistance(sample.minY);
                            if (ascentFile == null) {
                                ascentFile = new JsonArrayFile();
                            }
                            ascentFile.appendEntry("%.1f", ascentValue);
                            double descentValue = statsSeries.descentAtDistance(sample.minY);
                            if (descentFile == null) {
                                descentFile = new JsonArrayFile();
                            }
                            descentFile.appendEntry("%.1f", descentValue);
                            double gradeValue = statsSeries.gradeAtDistance(sample.minY);
                            if (gradeFile == null) {
                                gradeFile = new JsonArrayFile();
                            }
                            gradeFile.appendEntry("%.1f", gradeValue);
                        }
                    }
                    if (includeCalories) {
                        int caloriesValue = includeCalories && distanceSeries != null ? (int)distanceSeries.calorieAt(sample.minX) : 0;
                        if (caloriesFile == null) {
                            caloriesFile = new JsonArrayFile();
                        }
                        caloriesFile.appendEntry("%d", caloriesValue);
                    }
                    if (includeStepCount) {
                        Integer stepCount = lapSeries != null ? lapSeries.stepCountAt(sample.minX) : null;
                        int stepCountValue = stepCount != null ? stepCount.intValue() : -1;
                        if (stepCountFile == null) {
                            stepCountFile = new JsonArrayFile();
                        }
                        stepCountFile.appendEntry("%d", stepCountValue);
                    }
                    if (includeStepCadence) {
                        Integer stepCadence = lapSeries != null ? lapSeries.stepCadenceAt(sample.minX) : null;
                        int stepCadenceValue = stepCadence != null ? stepCadence.intValue() : -1;
                        if (stepCadenceFile == null) {
                            stepCadenceFile = new JsonArrayFile();
                        }
                        stepCadenceFile.appendEntry("%d", stepCadenceValue);
                    }
                    if (includeHeartRate) {
                        Integer heartRate = cadenceSeries != null ? cadenceSeries.heartRateAt(sample.minX) : null;
                        int heartRateValue = heartRate != null ? heartRate.intValue() : 0;
                        if (heartRateFile == null) {
                            heartRateFile = new JsonArrayFile();
                        }
                        heartRateFile.appendEntry("%d", heartRateValue);
                    }
                    if (includeCycleCadence) {
                        Integer cycleCadence = compactSeries != null ? compactSeries.cycleCadenceAt(sample.minX) : null;
                        int cycleCadenceValue = cycleCadence != null ? cycleCadence.intValue() : -1;
                        if (cycleCadenceFile == null) {
                            cycleCadenceFile = new JsonArrayFile();
                        }
                        cycleCadenceFile.appendEntry("%d", cycleCadenceValue);
                    }
                    if (includePower) {
                        Integer power = compactSeries != null ? compactSeries.powerAt(sample.minX) : null;
                        int powerValue = power != null ? power.intValue() : -1;
                        if (powerFile == null) {
                            powerFile = new JsonArrayFile();
                        }
                        powerFile.appendEntry("%d", powerValue);
                    }
                    if (includeTemperature) {
                        Double temperature = temperatureSeries != null ? temperatureSeries.temperatureAt(sample.minX) : null;
                        double temperatureValue = temperature != null ? temperature.doubleValue() : -200.0;
                        if (temperatureFile == null) {
                            temperatureFile = new JsonArrayFile();
                        }
                        temperatureFile.appendEntry("%.1f", temperatureValue);
                    }
                    if (includeCoords) {
                        LatLng point = trackSeries != null ? trackSeries.latLngAt(sample.minX) : null;
                        double latitude;
                        double longitude;
                        if (point != null) {
                            latitude = point.latitude;
                            longitude = point.longitude;
                        } else {
                            longitude = 0.0;
                            latitude = 0.0;
                        }
                        if (AppUtils.chinaGPSOffset && CoordinateConverter.needsConversion(latitude, longitude)) {
                            LatLng converted = CoordinateConverter.convert(latitude, longitude);
                            latitude = converted.latitude;
                            longitude = converted.longitude;
                        }
                        String latString = AppUtils.formatCoordinate(latitude, false);
                        String longString = AppUtils.formatCoordinate(longitude, false);
                        if (latitudeFile == null) {
                            latitudeFile = new JsonArrayFile();
                        }
                        latitudeFile.appendEntry("%s", latString);
                        if (longitudeFile == null) {
                            longitudeFile = new JsonArrayFile();
                        }
                        longitudeFile.appendEntry("%s", longString);
                    }
                }
            }
            // firstField is reset just before the opening brace, so the first key carries no
            // comma. A run with only time and run time yields
            // {"timeOffset":[...],"runTime":[...]}.
            firstField = true;
            writeRaw("<lanteza:jsonData><![CDATA[{");
            // Keys are written in this fixed order whenever their array exists. Arrays that never
            // received a value were never created and are skipped.
            if (timeFile != null) {
                writeSeriesField(timeFile, "timeOffset");
            }
            if (runTimeFile != null) {
                writeSeriesField(runTimeFile, "runTime");
            }
            if (distanceFile != null) {
                writeSeriesField(distanceFile, "distance");
            }
            if (speedFile != null) {
                writeSeriesField(speedFile, "speed");
            }
            if (altitudeFile != null) {
                writeSeriesField(altitudeFile, "altitude");
            }
            if (ascentFile != null) {
                writeSeriesField(ascentFile, "ascent");
            }
            if (descentFile != null) {
                writeSeriesField(descentFile, "descent");
            }
            if (gradeFile != null) {
                writeSeriesField(gradeFile, "grade");
            }
            if (caloriesFile != null) {
                writeSeriesField(caloriesFile, "calories");
            }
            if (stepCountFile != null) {
                writeSeriesField(stepCountFile, "stepCount");
            }
            if (stepCadenceFile != null) {
                writeSeriesField(stepCadenceFile, "stepCadence");
            }
            if (heartRateFile != null) {
                writeSeriesField(heartRateFile, "heartRate");
            }
            if (cycleCadenceFile != null) {
                writeSeriesField(cycleCadenceFile, "cycleCadence");
            }
            if (powerFile != null) {
                writeSeriesField(powerFile, "power");
            }
            if (temperatureFile != null) {
                writeSeriesField(temperatureFile, "temperature");
            }
            if (latitudeFile != null) {
                writeSeriesField(latitudeFile, "latitude");
            }
            if (longitudeFile != null) {
                writeSeriesField(longitudeFile, "longitude");
            }
            // Closing the object and the CDATA section completes the element, which sits on a
            // single line.
            writeRaw("}]]></lanteza:jsonData>\n");
        }
        // Every array file is discarded once the element has been written. finish already closed
        // the writers, so discard mainly deletes the temporary files.
        if (timeFile != null) {
            timeFile.discard();
        }
        if (runTimeFile != null) {
            runTimeFile.discard();
        }
        if (distanceFile != null) {
            distanceFile.discard();
        }
        if (speedFile != null) {
            speedFile.discard();
        }
        if (altitudeFile != null) {
            altitudeFile.discard();
        }
        if (ascentFile != null) {
            ascentFile.discard();
        }
        if (descentFile != null) {
            descentFile.discard();
        }
        if (gradeFile != null) {
            gradeFile.discard();
        }
        if (caloriesFile != null) {
            caloriesFile.discard();
        }
        if (stepCountFile != null) {
            stepCountFile.discard();
        }
        if (stepCadenceFile != null) {
            stepCadenceFile.discard();
        }
        if (heartRateFile != null) {
            heartRateFile.discard();
        }
        if (cycleCadenceFile != null) {
            cycleCadenceFile.discard();
        }
        if (powerFile != null) {
            powerFile.discard();
        }
        if (temperatureFile != null) {
            temperatureFile.discard();
        }
        if (latitudeFile != null) {
            latitudeFile.discard();
        }
        if (longitudeFile != null) {
            longitudeFile.discard();
        }
    }

    /**
     * Writes one "name":[...] pair. The key is prefixed with a comma unless it is the first since
     * firstField was reset. finish writes the closing bracket and returns the file, whose whole
     * content is then copied into output. When finish returns null, only the key is written.
     */
    private void writeSeriesField(JsonArrayFile series, String name) {
        if (firstField) {
            writeFormatted("\"%s\":", name);
            firstField = false;
        } else {
            writeFormatted(",\"%s\":", name);
        }
        File file = series.finish();
        if (file != null) {
            copyFileContent(file);
        }
    }

    /**
     * Counts the rows for this run in the named table through AppUtils.countRows. writeXml uses it
     * to skip event tables that have no rows.
     */
    private int countTableRows(String tableName) {
        return AppUtils.countRows(tableName, runId);
    }

    /**
     * Decides whether a zone set applies to this run. Each branch matches a set by its fixed id,
     * its type or its name index. Heart-rate sets need stored heart-rate data. Cycle speed needs a
     * Cycle or MountainCycle activity, run speed or pace a Run activity, and walk speed or pace a
     * Walk activity. Cycle cadence, power and step cadence sets need the matching recorded data,
     * and any other set applies. The branches are tried top to bottom, so a set matching several
     * rules is decided by the first.
     */
    private boolean isApplicable(ZoneSet zoneSet, UserActivity activity) {
        if (zoneSet.getId() == 10000 || zoneSet.getType() == ZoneSetType.HeartRate || zoneSet.getName().getIndex() == ZoneSetType.HeartRate.getId()) {
            return RunHeartRateData.checkHeartRateData(runId);
        } else if (zoneSet.getId() == 10001 || zoneSet.getName().getIndex() == ZoneSetType.CycleSpeed.getId()) {
            return activity.getType() == ActivityKind.Cycle || activity.getType() == ActivityKind.MountainCycle;
        } else if (zoneSet.getId() == 10002 || zoneSet.getId() == 10004 || zoneSet.isRunBased() || zoneSet.getName().getIndex() == ZoneSetType.RunSpeed.getId() || zoneSet.getName().getIndex() == ZoneSetType.RunPace.getId()) {
            return activity.getType() == ActivityKind.Run;
        } else if (zoneSet.getId() == 10003 || zoneSet.getId() == 10005 || zoneSet.isWalkBased() || zoneSet.getName().getIndex() == ZoneSetType.WalkSpeed.getId() || zoneSet.getName().getIndex() == ZoneSetType.WalkPace.getId()) {
            return activity.getType() == ActivityKind.Walk;
        } else {
            return zoneSet.getId() == 10006 || zoneSet.getType() == ZoneSetType.CycleCadence || zoneSet.getName().getIndex() == ZoneSetType.CycleCadence.getId() ? RunSensorData.hasCrankRpmData(runId) : (zoneSet.getId() == 10007 || zoneSet.getType() == ZoneSetType.Power || zoneSet.getName().getIndex() == ZoneSetType.Power.getId() ? RunSensorData.hasPowerData(runId) : zoneSet.getType() == ZoneSetType.StepCadence || zoneSet.getName().getIndex() == ZoneSetType.StepCadence.getId() ? RunStepData.hasStepData(runId) : true);
        }
    }

    /**
     * Writes every lanteza element for the run in a fixed order: header, run fields, comments,
     * weather, then each recorded table as comma-separated lines. The two JSON blocks come last,
     * and only when includeDetails is set. Tables with no rows are left out rather than written
     * empty.
     */
    void writeXml() {
        // The version and instance id lead the output and do not depend on the run row.
        writeRaw("<lanteza:xmlVersion>1</lanteza:xmlVersion>\n");
        writeFormatted("<lanteza:appInstanceID>%s</lanteza:appInstanceID>\n", AppUtils.appInstanceId);
        // The select order is also the read order. This list differs from the one in writeJsonRun,
        // so each list must stay in step with its own reads.
        SQLStatement runQuery = new SQLStatement("SELECT routeID, activityID, startTime, startTimeZone, runTime, stoppedTime, badGPSTime, distance, ascent, descent, calories, maxSpeed, minPace, avgHeartRate, maxHeartRate, avgWheelRPM, maxWheelRPM, avgCrankRPM, maxCrankRPM, avgPower, maxPower, thresholdPower, adjustedPower, avgPowerBalance, powerOutput, powerIntensity, powerScore, peakPower20Sec, peakPower1Min, peakPower5Min, peakPower10Min, peakPower20Min, peakPower1Hr, weight, age, sex, vo2Max, wheelSize, official, runEditFlags, dontLoadRunData, batteryUsage, batteryLevel, pathOnly, competitorID, stopDetection, caloriesUseElevation, notes, coordinateHasSpeed, altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade, altitudeAdjust, altitudeAdjustment, useIndoors, bikeID, shoesID, useSteps, useStepDistance, strideLength, steps, grossSteps, maxStepsPM, minTemp, avgTemp, maxTemp, pathname, locality, runTimeBegin, runTimeEnd, uuid, runProperties, course FROM run WHERE runID=?");
        runQuery.bindInt(runId);
        runQuery.step();
        // runID is written from the field, not from the row.
        writeFormatted("<lanteza:runID>%d</lanteza:runID>\n", runId);
        int routeId = runQuery.columnInt();
        writeFormatted("<lanteza:routeID>%d</lanteza:routeID>\n", routeId);
        if (RouteStore.getRoute(routeId) != null) {
            writeFormatted("<lanteza:routeName><![CDATA[%s]]></lanteza:routeName>\n", RouteStore.getRouteName(routeId));
        }
        // The activity id is consumed inline. The loaded activity supplies the name, type id and
        // speed-based flag.
        UserActivity activity = UserActivity.getById(runQuery.columnInt());
        writeFormatted("<lanteza:activityName><![CDATA[%s]]></lanteza:activityName>\n", activity.getName());
        writeFormatted("<lanteza:activityTypeID>%d</lanteza:activityTypeID>\n", activity.getType().getId());
        writeFormatted("<lanteza:activitySpeedBased>%d</lanteza:activitySpeedBased>\n", activity.isSpeedBased() ? 1 : 0);
        // startTime and startTimeZone are written as their stored strings, unlike the formatted
        // ISO values in the JSON block.
        writeFormatted("<lanteza:startTime>%s</lanteza:startTime>\n", runQuery.columnString());
        writeFormatted("<lanteza:startTimeZone>%s</lanteza:startTimeZone>\n", runQuery.columnString());
        double runTimeSec = runQuery.columnDouble();
        writeFormatted("<lanteza:runTime>%.3f</lanteza:runTime>\n", runTimeSec);
        writeFormatted("<lanteza:stoppedTime>%.3f</lanteza:stoppedTime>\n", runQuery.columnDouble());
        // badGPSTime appears only in this select, so the JSON run object has no matching key.
        writeFormatted("<lanteza:badGPSTime>%.3f</lanteza:badGPSTime>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:distance>%.1f</lanteza:distance>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:ascent>%.1f</lanteza:ascent>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:descent>%.1f</lanteza:descent>\n", runQuery.columnDouble());
        // Precision varies by field: run and stopped time, calories and minimum pace use three
        // decimals, while distance, ascent, descent and maximum speed use one.
        writeFormatted("<lanteza:calories>%.3f</lanteza:calories>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:maxSpeed>%.1f</lanteza:maxSpeed>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:minPace>%.3f</lanteza:minPace>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:avgHeartRate>%d</lanteza:avgHeartRate>\n", runQuery.columnInt());
        writeFormatted("<lanteza:maxHeartRate>%d</lanteza:maxHeartRate>\n", runQuery.columnInt());
        writeFormatted("<lanteza:avgWheelRPM>%d</lanteza:avgWheelRPM>\n", runQuery.columnInt());
        writeFormatted("<lanteza:maxWheelRPM>%d</lanteza:maxWheelRPM>\n", runQuery.columnInt());
        writeFormatted("<lanteza:avgCrankRPM>%d</lanteza:avgCrankRPM>\n", runQuery.columnInt());
        writeFormatted("<lanteza:maxCrankRPM>%d</lanteza:maxCrankRPM>\n", runQuery.columnInt());
        writeFormatted("<lanteza:avgPower>%d</lanteza:avgPower>\n", runQuery.columnInt());
        writeFormatted("<lanteza:maxPower>%d</lanteza:maxPower>\n", runQuery.columnInt());
        writeFormatted("<lanteza:thresholdPower>%d</lanteza:thresholdPower>\n", runQuery.columnInt());
        writeFormatted("<lanteza:adjustedPower>%d</lanteza:adjustedPower>\n", runQuery.columnInt());
        writeFormatted("<lanteza:avgPowerBalance>%d</lanteza:avgPowerBalance>\n", runQuery.columnInt());
        writeFormatted("<lanteza:powerOutput>%.1f</lanteza:powerOutput>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:powerIntensity>%.3f</lanteza:powerIntensity>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:powerScore>%d</lanteza:powerScore>\n", runQuery.columnInt());
        writeFormatted("<lanteza:peakPower20Sec>%d</lanteza:peakPower20Sec>\n", runQuery.columnInt());
        writeFormatted("<lanteza:peakPower1Min>%d</lanteza:peakPower1Min>\n", runQuery.columnInt());
        writeFormatted("<lanteza:peakPower5Min>%d</lanteza:peakPower5Min>\n", runQuery.columnInt());
        writeFormatted("<lanteza:peakPower10Min>%d</lanteza:peakPower10Min>\n", runQuery.columnInt());
        writeFormatted("<lanteza:peakPower20Min>%d</lanteza:peakPower20Min>\n", runQuery.columnInt());
        writeFormatted("<lanteza:peakPower1Hr>%d</lanteza:peakPower1Hr>\n", runQuery.columnInt());
        writeFormatted("<lanteza:weight>%.1f</lanteza:weight>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:age>%d</lanteza:age>\n", runQuery.columnInt());
        writeFormatted("<lanteza:sex>%d</lanteza:sex>\n", runQuery.columnInt());
        writeFormatted("<lanteza:vo2Max>%.1f</lanteza:vo2Max>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:wheelSize>%.2f</lanteza:wheelSize>\n", runQuery.columnDouble());
        // Boolean columns are written as 1 or 0 throughout this section.
        writeFormatted("<lanteza:official>%d</lanteza:official>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:runEditFlags>%d</lanteza:runEditFlags>\n", runQuery.columnInt());
        writeFormatted("<lanteza:dontLoadRunData>%d</lanteza:dontLoadRunData>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:batteryUsage>%.2f</lanteza:batteryUsage>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:batteryLevel>%.2f</lanteza:batteryLevel>\n", runQuery.columnDouble());
        // As in the JSON block, a path-only run skips competitorID to keep later reads aligned.
        // Here share 0 writes a competitorName element and share 1 a competitorInitials element.
        // No competitor element is written for any other share value or when the competitor is not
        // found.
        int pathOnlyFlag = runQuery.columnBoolean() ? 1 : 0;
        writeFormatted("<lanteza:pathOnly>%d</lanteza:pathOnly>\n", pathOnlyFlag);
        if (pathOnlyFlag != 0) {
            runQuery.skipColumn();
        } else {
            Competitor competitor = Competitor.findById(runQuery.columnInt());
            if (competitor != null) {
                if (competitor.getShare() == 0) {
                    writeFormatted("<lanteza:competitorName><![CDATA[%s]]></lanteza:competitorName>\n", competitor.getName());
                } else if (competitor.getShare() == 1) {
                    writeFormatted("<lanteza:competitorInitials><![CDATA[%s]]></lanteza:competitorInitials>\n", competitor.getInitials());
                }
            }
        }
        writeFormatted("<lanteza:stopDetection>%d</lanteza:stopDetection>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:caloriesUseElevation>%d</lanteza:caloriesUseElevation>\n", runQuery.columnBoolean() ? 1 : 0);
        String notes = runQuery.columnString();
        writeFormatted("<lanteza:notes><![CDATA[%s]]></lanteza:notes>\n", notes == null ? "" : notes);
        writeFormatted("<lanteza:coordinateHasSpeed>%d</lanteza:coordinateHasSpeed>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:altitudeHasDistanceDelta>%d</lanteza:altitudeHasDistanceDelta>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:altitudeHasClimbSpeed>%d</lanteza:altitudeHasClimbSpeed>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:altitudeHasLongAltitude>%d</lanteza:altitudeHasLongAltitude>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:altitudeHasGrade>%d</lanteza:altitudeHasGrade>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:altitudeAdjust>%d</lanteza:altitudeAdjust>\n", runQuery.columnInt());
        // %f prints six decimals, more than any other numeric field in this header.
        writeFormatted("<lanteza:altitudeAdjustment>%f</lanteza:altitudeAdjustment>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:useIndoors>%d</lanteza:useIndoors>\n", runQuery.columnBoolean() ? 1 : 0);
        int bikeId = runQuery.columnInt();
        writeFormatted("<lanteza:bikeID>%d</lanteza:bikeID>\n", bikeId);
        if (Bike.isRealBike(bikeId)) {
            String bikeName = Bike.getBikeName(bikeId);
            if (AppUtils.hasText(bikeName)) {
                writeFormatted("<lanteza:bikeName><![CDATA[%s]]></lanteza:bikeName>\n", bikeName);
            }
        }
        int shoesId = runQuery.columnInt();
        writeFormatted("<lanteza:shoesID>%d</lanteza:shoesID>\n", shoesId);
        if (Shoes.isSavedId(shoesId)) {
            String shoesName = Shoes.getDisplayName(shoesId);
            if (AppUtils.hasText(shoesName)) {
                writeFormatted("<lanteza:shoesName><![CDATA[%s]]></lanteza:shoesName>\n", shoesName);
            }
        }
        writeFormatted("<lanteza:useSteps>%d</lanteza:useSteps>\n", runQuery.columnBoolean() ? 1 : 0);
        writeFormatted("<lanteza:useStepDistance>%d</lanteza:useStepDistance>\n", runQuery.columnBoolean() ? 1 : 0);
        // The strideLength column is written under the element name stepLength.
        writeFormatted("<lanteza:stepLength>%.3f</lanteza:stepLength>\n", runQuery.columnDouble());
        int steps = runQuery.columnInt();
        writeFormatted("<lanteza:steps>%d</lanteza:steps>\n", steps);
        writeFormatted("<lanteza:grossSteps>%d</lanteza:grossSteps>\n", runQuery.columnInt());
        writeFormatted("<lanteza:maxStepsPM>%d</lanteza:maxStepsPM>\n", runQuery.columnInt());
        // avgStepsPM is computed from steps and runTimeSec, while grossSteps and maxStepsPM come
        // straight from the row.
        writeFormatted("<lanteza:avgStepsPM>%d</lanteza:avgStepsPM>\n", AppUtils.averageStepsPerMinute(steps, runTimeSec));
        writeFormatted("<lanteza:minTemperature>%.1f</lanteza:minTemperature>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:avgTemperature>%.1f</lanteza:avgTemperature>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:maxTemperature>%.1f</lanteza:maxTemperature>\n", runQuery.columnDouble());
        String pathname = runQuery.columnString();
        writeFormatted("<lanteza:pathname><![CDATA[%s]]></lanteza:pathname>\n", pathname == null ? "" : pathname);
        String locality = runQuery.columnString();
        writeFormatted("<lanteza:locality><![CDATA[%s]]></lanteza:locality>\n", locality == null ? "" : locality);
        writeFormatted("<lanteza:runTimeBegin>%.1f</lanteza:runTimeBegin>\n", runQuery.columnDouble());
        writeFormatted("<lanteza:runTimeEnd>%.1f</lanteza:runTimeEnd>\n", runQuery.columnDouble());
        String uuid = runQuery.columnString();
        writeFormatted("<lanteza:uuid>%s</lanteza:uuid>\n", uuid == null ? "" : uuid);
        String runProperties = runQuery.columnString();
        // A null runProperties is written as {}, and a null or empty course is also written as {}.
        // An empty runProperties string, however, is written as it is.
        writeFormatted("<lanteza:runProperties><![CDATA[%s]]></lanteza:runProperties>\n", runProperties == null ? "{}" : runProperties);
        String course = runQuery.columnString();
        writeFormatted("<lanteza:course><![CDATA[%s]]></lanteza:course>\n", AppUtils.hasText(course) ? course : "{}");
        runQuery.close();

        // Comments use the same UUID-or-runID choice as in writeJsonRun. Here the hash and the raw
        // array text are written as stored, without parsing, and only when a row exists.
        String runUuid = ActivityStore.getRunUuid(runId);
        SQLStatement commentsQuery;
        if (AppUtils.hasText(runUuid)) {
            commentsQuery = new SQLStatement("SELECT commentsHash, commentsArray FROM runCommentsUUID WHERE runUUID=?");
            commentsQuery.bindString(runUuid);
        } else {
            commentsQuery = new SQLStatement("SELECT commentsHash, commentsArray FROM runComments WHERE runID=?");
            commentsQuery.bindInt(runId);
        }
        if (commentsQuery.step()) {
            String commentsHash = commentsQuery.columnString();
            String commentsArray = commentsQuery.columnString();
            writeFormatted("<lanteza:commentsHash>%s</lanteza:commentsHash>\n", commentsHash == null ? "" : commentsHash);
            writeFormatted("<lanteza:commentsArray><![CDATA[%s]]></lanteza:commentsArray>\n", commentsArray == null ? "" : commentsArray);
        }
        commentsQuery.close();

        // The XML weather record carries more than the JSON one: request time and position,
        // identifier, time zone, place names, and sunrise and sunset formatted in UTC. Both
        // coordinate pairs are always written; the text and time fields only when non-null.
        WeatherSnapshot weather = ActivityStore.getWeather(runId);
        if (weather != null && !weather.isEmpty()) {
            if (weather.getRequestTime() != null) {
                writeFormatted("<lanteza:weatherRequestTime>%s</lanteza:weatherRequestTime>\n", SQLStatement.formatDateUtc(weather.getRequestTime()));
            }
            String requestLatitude = AppUtils.formatCoordinate(weather.getRequestLatitude(), false);
            String requestLongitude = AppUtils.formatCoordinate(weather.getRequestLongitude(), false);
            writeFormatted("<lanteza:weatherRequestLatitude>%s</lanteza:weatherRequestLatitude>\n", requestLatitude);
            writeFormatted("<lanteza:weatherRequestLongitude>%s</lanteza:weatherRequestLongitude>\n", requestLongitude);
            if (weather.getRequestLocality() != null) {
                writeFormatted("<lanteza:weatherRequestLocality><![CDATA[%s]]></lanteza:weatherRequestLocality>\n", weather.getRequestLocality());
            }
            if (weather.getIdentifier() != null) {
                writeFormatted("<lanteza:weatherIdentifier><![CDATA[%s]]></lanteza:weatherIdentifier>\n", weather.getIdentifier());
            }
            if (weather.getTime() != null) {
                writeFormatted("<lanteza:weatherTime>%s</lanteza:weatherTime>\n", SQLStatement.formatDateUtc(weather.getTime()));
            }
            if (weather.getTimeZone() != null) {
                writeFormatted("<lanteza:weatherTimeZone>%s</lanteza:weatherTimeZone>\n", weather.getTimeZone().getID());
            }
            String latitude = AppUtils.formatCoordinate(weather.getLatitude(), false);
            String longitude = AppUtils.formatCoordinate(weather.getLongitude(), false);
            writeFormatted("<lanteza:weatherLatitude>%s</lanteza:weatherLatitude>\n", latitude);
            writeFormatted("<lanteza:weatherLongitude>%s</lanteza:weatherLongitude>\n", longitude);
            if (weather.getCity() != null) {
                writeFormatted("<lanteza:weatherCity><![CDATA[%s]]></lanteza:weatherCity>\n", weather.getCity());
            }
            if (weather.getState() != null) {
                writeFormatted("<lanteza:weatherState><![CDATA[%s]]></lanteza:weatherState>\n", weather.getState());
            }
            if (weather.getCountry() != null) {
                writeFormatted("<lanteza:weatherCountry><![CDATA[%s]]></lanteza:weatherCountry>\n", weather.getCountry());
            }
            if (weather.getConditionCode() != null) {
                writeFormatted("<lanteza:weatherCode>%s</lanteza:weatherCode>\n", weather.getConditionCode());
            }
            // Temperatures, humidity and wind speeds are written as integers with %d.
            writeFormatted("<lanteza:weatherTempF>%d</lanteza:weatherTempF>\n", weather.getTempF());
            writeFormatted("<lanteza:weatherTempC>%d</lanteza:weatherTempC>\n", weather.getTempC());
            writeFormatted("<lanteza:weatherTempHumidity>%d</lanteza:weatherTempHumidity>\n", weather.getHumidity());
            writeFormatted("<lanteza:weatherWindSpeedKTS>%d</lanteza:weatherWindSpeedKTS>\n", weather.getWindSpeedKts());
            writeFormatted("<lanteza:weatherWindSpeedMPH>%d</lanteza:weatherWindSpeedMPH>\n", weather.getWindSpeedMph());
            writeFormatted("<lanteza:weatherWindSpeedKMH>%d</lanteza:weatherWindSpeedKMH>\n", weather.getWindSpeedKmh());
            if (weather.getWindDirectionCode() != null) {
                writeFormatted("<lanteza:weatherWindDirectionCode>%s</lanteza:weatherWindDirectionCode>\n", weather.getWindDirectionCode());
            }
            if (weather.getSunrise() != null) {
                writeFormatted("<lanteza:weatherSunriseTime>%s</lanteza:weatherSunriseTime>\n", SQLStatement.formatDateUtc(weather.getSunrise()));
            }
            if (weather.getSunset() != null) {
                writeFormatted("<lanteza:weatherSunsetTime>%s</lanteza:weatherSunsetTime>\n", SQLStatement.formatDateUtc(weather.getSunset()));
            }
            writeFormatted("<lanteza:weatherIsDay>%d</lanteza:weatherIsDay>\n", weather.isDay() ? 1 : 0);
        }

        // Each event table is written only when it has rows for the run. It holds one
        // comma-separated line per row, in sequenceID order.
        if (countTableRows("runState") > 0) {
            SQLStatement stateQuery = new SQLStatement("SELECT timeOffset, runState, steps FROM runState WHERE runID=? ORDER BY sequenceID ASC");
            stateQuery.bindInt(runId);
            writeRaw("<lanteza:runStateTable>\n");
            while (stateQuery.step()) {
                double timeOffset = stateQuery.columnDouble();
                int runState = stateQuery.columnInt();
                int allSteps = stateQuery.columnInt();
                // A state row with timeOffset 12.5, state 2 and 340 steps is written as
                // 12.500,2,340.
                writeFormatted("%.3f,%d,%d\n", timeOffset, runState, allSteps);
            }
            writeRaw("</lanteza:runStateTable>\n");
            stateQuery.close();
        }

        if (countTableRows("stopDetection") > 0) {
            SQLStatement stopQuery = new SQLStatement("SELECT timeOffset, action FROM stopDetection WHERE runID=? ORDER BY sequenceID ASC");
            stopQuery.bindInt(runId);
            writeRaw("<lanteza:stopDetectionTable>\n");
            while (stopQuery.step()) {
                double timeOffset = stopQuery.columnDouble();
                int action = stopQuery.columnInt();
                writeFormatted("%.3f,%d\n", timeOffset, action);
            }
            writeRaw("</lanteza:stopDetectionTable>\n");
            stopQuery.close();
        }

        if (countTableRows("bikeSpeedStopDetection") > 0) {
            SQLStatement bikeStopQuery = new SQLStatement("SELECT timeOffset, action FROM bikeSpeedStopDetection WHERE runID=? ORDER BY sequenceID ASC");
            bikeStopQuery.bindInt(runId);
            writeRaw("<lanteza:bikeSpeedStopDetection>\n");
            while (bikeStopQuery.step()) {
                double timeOffset = bikeStopQuery.columnDouble();
                int action = bikeStopQuery.columnInt();
                writeFormatted("%.3f,%d\n", timeOffset, action);
            }
            writeRaw("</lanteza:bikeSpeedStopDetection>\n");
            bikeStopQuery.close();
        }

        // The coordinate table uses the same compact track as the JSON block. It is skipped when
        // the track is missing or its capacity is 0.
        CadenceSensorCheck runTrack = CadenceSensorCheck.getCompact(runId);
        if (runTrack != null) {
            int coordCount = runTrack.getCapacity();
            if (coordCount > 0) {
                // Speed and long speed are written as 0.0 unless the run's coordinateHasSpeed flag is
                // set. Each line is timeOffset, latitude, longitude, distanceDelta, speed, longSpeed.
                SQLStatement coordQuery = new SQLStatement("SELECT coordinateHasSpeed FROM run WHERE runID=?");
                coordQuery.bindInt(runId);
                coordQuery.step();
                boolean hasSpeedColumn = coordQuery.columnBoolean();
                coordQuery.close();
                writeRaw("<lanteza:coordinateTable>\n");
                for (int i = 0; i < coordCount; i++) {
                    RunStatsSnapshot sample = runTrack.getSamples()[i];
                    String latString = AppUtils.formatCoordinate(sample.latitude, false);
                    String lonString = AppUtils.formatCoordinate(sample.longitude, false);
                    double speed;
                    double sampleCourse;
                    if (hasSpeedColumn) {
                        speed = sample.speed;
                        sampleCourse = sample.longSpeed;
                    } else {
                        speed = 0.0;
                        sampleCourse = 0.0;
                    }
                    // The time keeps three decimals, while distanceDelta, speed and longSpeed use
                    // one.
                    writeFormatted("%.3f,%s,%s,%.1f,%.1f,%.1f\n", sample.timeOffset, latString, lonString, sample.distanceDelta, speed, sampleCourse);
                }
                writeRaw("</lanteza:coordinateTable>\n");
            }
        }

        // Each optional altitude column is written only when its flag in the run row is set, and
        // as 0.0 otherwise, so every line keeps six fields.
        RunAltitude altitudes = RunAltitude.forRun(runId);
        if (altitudes != null) {
            int altitudeCount = altitudes.getCount();
            if (altitudeCount > 0) {
                SQLStatement altQuery = new SQLStatement("SELECT altitudeHasDistanceDelta, altitudeHasClimbSpeed, altitudeHasLongAltitude, altitudeHasGrade FROM run WHERE runID=?");
                altQuery.bindInt(runId);
                altQuery.step();
                boolean hasDistanceDelta = altQuery.columnBoolean();
                boolean hasClimbSpeed = altQuery.columnBoolean();
                boolean hasLongAltitude = altQuery.columnBoolean();
                boolean hasGrade = altQuery.columnBoolean();
                altQuery.close();
                writeRaw("<lanteza:altitudeTable>\n");
                for (int i = 0; i < altitudeCount; i++) {
                    AltitudeSample sample = altitudes.getSamples()[i];
                    double distanceDelta = hasDistanceDelta ? sample.distanceDelta : 0.0;
                    double climbSpeed = hasClimbSpeed ? sample.climbSpeed : 0.0;
                    double longAltitude = hasLongAltitude ? sample.longAltitude : 0.0;
                    double grade = hasGrade ? sample.grade : 0.0;
                    // A sample at 30.0 with altitude 112.4, where only the grade flag is set and
                    // grade is 3.2, is written as 30.000,112.4,0.0,0.000,0.0,3.2.
                    writeFormatted("%.3f,%.1f,%.1f,%.3f,%.1f,%.1f\n", sample.timeOffset, sample.altitude, distanceDelta, climbSpeed, longAltitude, grade);
                }
                writeRaw("</lanteza:altitudeTable>\n");
            }
        }

        RunHeartRateData heartRateData = RunHeartRateData.forRun(runId);
        if (heartRateData != null) {
            int heartRateCount = heartRateData.getCapacity();
            if (heartRateCount > 0) {
                writeRaw("<lanteza:heartRateDataTable>\n");
                for (int i = 0; i < heartRateCount; i++) {
                    SampleRecord record = heartRateData.getSamples()[i];
                    // Each heart-rate line is the record's minX with three decimals, then its
                    // index value as an integer.
                    writeFormatted("%.3f,%d\n", record.minX, record.index);
                }
                writeRaw("</lanteza:heartRateDataTable>\n");
            }
        }

        RunSensorData sensorData = RunSensorData.getCached(runId);
        if (sensorData != null) {
            // Rows run up to getCapacity(). Each line is a sensorData row as stored: timeOffset,
            // wheelRPM, accumWheelRevs, crankRPM, power, powerBalance.
            int sensorCount = sensorData.getCapacity();
            // A zero capacity leaves out the whole sensorData2Table element rather than writing it
            // empty.
            if (sensorCount > 0) {
                writeRaw("<lanteza:sensorData2Table>\n");
                for (int i = 0; i < sensorCount; i++) {
                    RunSummary sample = sensorData.getSamples()[i];
                    writeFormatted("%.3f,%d,%d,%d,%d,%d\n", sample.timeSeconds, sample.stepCount, sample.accumWheelRevs, sample.crankRpm, sample.powerWatts, sample.powerBalancePercent);
                }
                writeRaw("</lanteza:sensorData2Table>\n");
            }
        }

        RunStepData stepData = RunStepData.forRun(runId);
        if (stepData != null) {
            int stepCount = stepData.getCapacity();
            if (stepCount > 0) {
                writeRaw("<lanteza:stepDataTable>\n");
                for (int i = 0; i < stepCount; i++) {
                    ElevationSample stepSample = stepData.getSamples()[i];
                    // Each step line is the sample's time, steps and stepsPerMinute.
                    writeFormatted("%.3f,%d,%d\n", stepSample.time, stepSample.steps, stepSample.stepsPerMinute);
                }
                writeRaw("</lanteza:stepDataTable>\n");
            }
        }

        TemperatureData temperatureSeries = TemperatureData.forRun(runId);
        if (temperatureSeries != null) {
            int temperatureCount = temperatureSeries.count();
            if (temperatureCount > 0) {
                writeRaw("<lanteza:temperatureDataTable>\n");
                for (int i = 0; i < temperatureCount; i++) {
                    LabelBounds bounds = temperatureSeries.items()[i];
                    // Each temperature line is the item's left value with three decimals, then its
                    // bottom value with one.
                    writeFormatted("%.3f,%.1f\n", bounds.left, bounds.bottom);
                }
                writeRaw("</lanteza:temperatureDataTable>\n");
            }
        }

        RunIntervalCache intervalCache = RunIntervalCache.get(runId);
        if (intervalCache != null) {
            int intervalCount = intervalCache.getTotalCount();
            if (intervalCount > 0) {
                writeRaw("<lanteza:runIntervalTable>\n");
                for (int i = 0; i < intervalCount; i++) {
                    SummaryRecord record = intervalCache.getIntervals()[i];
                    // Interval names go through escapeComma, so a comma inside a name cannot add a
                    // field. A missing or empty name leaves the sixth field blank.
                    String labelText = AppUtils.hasText(record.name) ? escapeComma(record.name) : "";
                    // Each line has twenty-four fields in the order of the arguments, and the
                    // label is the only text field.
                    writeFormatted("%d,%.3f,%.3f,%.1f,%d,%s,%d,%.3f,%.3f,%.1f,%.3f,%.3f,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%.1f,%.1f\n",
                            record.number, record.timeOffset, record.runTime, record.distance, record.intervalType, labelText,
                            record.targetType, record.targetTime, record.targetPace, record.targetDistance,
                            record.stoppedTime, record.averagePace, record.fastestPace, record.steps, record.maxStepsPM,
                            record.avgHeartRate, record.maxHeartRate, record.avgCycleCadence, record.maxCycleCadence,
                            record.avgPower, record.maxPower, record.powerScore, record.ascent, record.descent);
                }
                writeRaw("</lanteza:runIntervalTable>\n");
            }
        }

        // The JSON blocks follow every XML table. writeJsonRun runs first, so lanteza:json always
        // comes before lanteza:jsonData.
        if (includeDetails) {
            writeJsonRun();
            writeJsonSeries();
        }
    }

    /**
     * Drops the reference to the Writer. Every write goes through output, so no write method may
     * be called after this.
     */
    void release() {
        output = null;
    }

    // Collects one JSON array in a temporary file so that long series need not stay in memory
    private static final class JsonArrayFile {
        /**
         * Temporary file that backs this array. It is null after deletion or when opening the
         * stream failed.
         */
        private File file;
        /**
         * Open only between construction and finish or discard. A null value makes appendEntry do
         * nothing.
         */
        private Writer writer;
        /**
         * True until the first entry is written, so only later entries are preceded by a comma.
         */
        private boolean first;
        /**
         * Set by finish. After that, appends are ignored and the file content is final.
         */
        private boolean finished;

        JsonArrayFile() {
            // If opening the stream fails, the writer is closed and the file deleted, leaving both
            // null. appendEntry then does nothing and finish returns null.
            file = AppUtils.createTempFile("f%d.json", false);
            try {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
                // Writer.write(int) writes one character, and 91 is '[', which opens the array.
                writer.write(91);
            } catch (IOException e) {
                closeWriter();
                deleteFile();
            }
            first = true;
            finished = false;
        }

        /**
         * Appends one formatted value, with a comma in front of it unless it is the first. Calls
         * after finish, or after a failed open, are ignored, and an IOException during the write
         * is dropped.
         */
        private void appendEntry(String format, Object... args) {
            if (finished || writer == null) {
                return;
            }
            try {
                if (first) {
                    first = false;
                } else {
                    // 44 is ',', the separator between array entries.
                    writer.write(44);
                }
                writer.write(AppUtils.format(format, args));
            } catch (IOException e) {
            }
        }

        /**
         * Closes the writer and clears the field. A repeated call finds null and does nothing.
         */
        private void closeWriter() {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
                writer = null;
            }
        }

        /**
         * Deletes the file and clears the field, so a second call does nothing.
         */
        private void deleteFile() {
            if (file != null) {
                file.delete();
                file = null;
            }
        }

        /**
         * On the first call, writes ']' (character 93) and closes the writer, then returns the
         * file. Later calls return the same file without writing. The caller reads the file but
         * must still call discard to delete it.
         */
        File finish() {
            if (!finished && writer != null) {
                try {
                    writer.write(93);
                    writer.close();
                } catch (IOException e) {
                }
                // closeWriter clears the field even when the close above threw. A second close of
                // the same writer inside it is caught there.
                closeWriter();
                finished = true;
            }
            return file;
        }

        /**
         * Closes the writer if it is still open and deletes the file. After this, finish returns
         * null.
         */
        void discard() {
            closeWriter();
            deleteFile();
        }
    }
}
