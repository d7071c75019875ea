package com.lanteza.meter;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Imports a track file as a run of its own, under a new route named after the track. A subclass
 * reads the file (XML files through the element callbacks here) and hands on each point, sample
 * and summary value; save then writes the run with its samples.
 */
abstract class FileImporter {

    /**
     * A file to import: a local file, or a content or web address with its type.
     */
    static final class ImportItem {
        private Uri uri;
        private File file;
        private String mimeType;
        private String displayName;

        Uri getUri() {
            return uri;
        }

        void setUri(Uri uri) {
            this.uri = uri;
        }

        File getFile() {
            return file;
        }

        void setFile(File file) {
            this.file = file;
        }

        String getMimeType() {
            return mimeType;
        }

        void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        String getDisplayName() {
            return displayName;
        }

        void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * One timed value: time offset in seconds, and up to four values.
     */
    private static final class Sample {
        final double time;
        final double first;
        final double second;
        final double third;

        Sample(double time, double first, double second, double third) {
            this.time = time;
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * A lap: its kind, the times, distance and speeds {time offset, run time, distance, stopped
     * time, average speed, maximum speed}, and the counts {average and maximum heart rate, cycle
     * cadence, average power, power balance, maximum power, average and maximum step cadence,
     * steps}.
     */
    private static final class Lap {
        MeasureKind kind;
        double[] times;
        int[] values;
    }

    private Context context;
    private File sourceFile;
    private String error;
    private boolean captureText;
    private StringBuilder text;
    private boolean editable;
    private boolean shared;
    private boolean importFlag;
    private boolean timeMissing;
    private boolean supportsRecords;
    private boolean indoor;
    private String trackName;
    private String documentName;
    /** The name the item came under, such as a download's; it stands in for the local file's. */
    private String displayName;
    private String sourceName;
    private String deviceName;
    private String deviceModel;
    private String deviceVersion;
    private Timestamp startTime;
    private TimeZone startZone;
    private ActivityKind sportType;
    private boolean finished;
    private double startLatitude;
    private double startLongitude;
    private double startAltitude = Double.NaN;

    private final ArrayList coordinates = new ArrayList();
    private final ArrayList altitudes = new ArrayList();
    private final ArrayList heartRates = new ArrayList();
    private final ArrayList cyclingSamples = new ArrayList();
    private final ArrayList runningSamples = new ArrayList();
    private final ArrayList temperatures = new ArrayList();
    private final ArrayList states = new ArrayList();
    private final ArrayList events = new ArrayList();
    private final ArrayList laps = new ArrayList();

    private double totalTime;
    private double pausedTime;
    private double distance;
    /** A segment started after a pause: its first point is not measured from the point before. */
    private boolean segmentStarted;
    private double maxSpeed = -1.0;
    private double totalAscent = -1.0;
    private double calories = -1.0;
    private int averageCadence = -1;
    /** Run columns taken from the file's summary, written as they are. */
    private final LinkedHashMap summary = new LinkedHashMap();

    abstract TrackFormat getFormat();

    // region Import

    static void init() {
        ApplicationLog.logDebug("FileImporter init");
    }

    static void start() {
    }

    static void release() {
    }

    /**
     * The importer for the item's format, or null when no importer reads it.
     */
    private static FileImporter forItem(ImportItem item) {
        if (new FitFileDetector().isFitFile(item)) {
            return new FitFileImporter();
        }
        if (new GpxFileDetector().isGpxFile(item)) {
            return new GpxTrackParser();
        }
        if (new KmlTypeChecker().isKmlFile(item)) {
            return new KmlImporter();
        }
        if (new TcxTypeChecker().isTcxFile(item)) {
            return new TcxFileImporter();
        }
        return null;
    }

    /**
     * Imports the item into a new run and reports the outcome in an alert. A content address is
     * first copied into a local file.
     */
    static void importItem(final ImportItem item, final Context context) {
        if (item.getFile() == null && item.getUri() != null) {
            new ContentImporter(context).importContent(item.getUri(), new ContentImporter.ImportCallback() {
                @Override
                void onFailure(ContentImporter importer) {
                }

                @Override
                void onSuccess(ContentImporter importer) {
                    item.setFile(importer.getCopiedFile());
                    importItem(item, context);
                }
            });
            return;
        }
        FileImporter importer = item.getFile() != null ? forItem(item) : null;
        String failure;
        if (importer == null) {
            failure = AppUtils.localize("ImportUnknownFileType");
        } else {
            importer.context = context;
            importer.displayName = item.getDisplayName();
            importer.importFile(item.getFile());
            failure = importer.getError();
            if (failure == null) {
                importer.finish();
            } else if (importer.supportsRecords) {
                // A FIT decode that fails after its transaction began leaves it open.
                SQLStatement.endTransactionIfOutermost();
            }
        }
        FadingAlertDialog dialog = new FadingAlertDialog(context);
        dialog.setTitle(AppUtils.localize(failure == null ? "ImportSucceededTitle" : "ImportFailedTitle"));
        if (failure != null) {
            dialog.setMessage(failure);
        }
        dialog.setPositiveButton(AppUtils.localize("OK"));
        dialog.show();
    }

    static void runImport(ImportItem item, MeterActivity activity) {
        importItem(item, activity);
    }

    /**
     * Parses the file as XML and hands each element to startElement, characters and endElement.
     * A parse failure becomes the error.
     */
    void parseFile(File file) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = factory.newSAXParser();
            parser.parse(file, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    FileImporter.this.startElement(uri, localName, qName, attributes);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    FileImporter.this.endElement(uri, localName, qName);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    if (captureText) {
                        text.append(ch, start, length);
                    }
                }
            });
        } catch (Exception e) {
            ApplicationLog.logFormatted("FileImporter parseFile", "exception, %s", e.toString());
            setError(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
        }
    }

    /**
     * XML formats are parsed here. A format that decodes its records itself calls this once it
     * has, and the collected run is saved.
     */
    void importFile(File file) {
        if (supportsRecords) {
            finish();
        } else {
            parseFile(file);
        }
    }

    /**
     * Text capture starts afresh at every element; the text read is kept until the next one.
     */
    void startElement(String uri, String localName, String qName, Attributes attributes) {
        captureText = false;
        text = new StringBuilder();
    }

    void endElement(String uri, String localName, String qName) {
        captureText = false;
    }

    void setCaptureText(boolean capture) {
        captureText = capture;
    }

    void setCollectText(boolean capture) {
        setCaptureText(capture);
    }

    /**
     * The trimmed text of the element just ended; null when it was empty or not captured.
     */
    String getText() {
        if (text == null) {
            return null;
        }
        String value = text.toString().trim();
        return value.isEmpty() ? null : value;
    }

    String getCollectedText() {
        return getText();
    }

    // endregion

    // region State

    Context getContext() {
        return context;
    }

    Context getImportContext() {
        return context;
    }

    /**
     * Clears whatever an earlier read collected.
     */
    void prepare() {
        coordinates.clear();
        altitudes.clear();
        heartRates.clear();
        cyclingSamples.clear();
        runningSamples.clear();
        temperatures.clear();
        states.clear();
        events.clear();
        laps.clear();
        totalTime = 0.0;
        pausedTime = 0.0;
        distance = 0.0;
        summary.clear();
        error = null;
        finished = false;
    }

    void prepareImport() {
        prepare();
    }

    void reset() {
        prepare();
    }

    /**
     * Saves the collected run, once: later calls, and calls after an error, do nothing.
     */
    void finish() {
        if (!finished && error == null) {
            finished = true;
            save();
        }
    }

    String getError() {
        return error;
    }

    String getErrorMessage() {
        return error;
    }

    void setError(String error) {
        this.error = error;
    }

    void setErrorMessage(String error) {
        setError(error);
    }

    void setSourceFile(File file) {
        sourceFile = file;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    void setShared(boolean shared) {
        this.shared = shared;
    }

    void setImportFlag(boolean importFlag) {
        this.importFlag = importFlag;
    }

    void setTimeMissing(boolean timeMissing) {
        this.timeMissing = timeMissing;
    }

    void setSupportsRecords(boolean supportsRecords) {
        this.supportsRecords = supportsRecords;
    }

    /**
     * Route files, and files written without point times, become a path of points only.
     */
    boolean isRouteOnly() {
        return importFlag;
    }

    /**
     * An altitude of exactly zero is read as missing, except from devices that report real zeros.
     */
    boolean allowsZeroAltitude() {
        return false;
    }

    boolean keepZero() {
        return allowsZeroAltitude();
    }

    void setTrackName(String name) {
        trackName = name;
    }

    void setDocumentName(String name) {
        documentName = name;
    }

    void setSourceName(String name) {
        sourceName = name;
    }

    void setDeviceName(String name) {
        deviceName = name;
    }

    void setDeviceModel(String model) {
        deviceModel = model;
    }

    void setDeviceVersion(String version) {
        deviceVersion = version;
    }

    void setStartTime(Timestamp time, TimeZone zone) {
        startTime = time;
        startZone = zone;
    }

    void applyTimes(Timestamp time, TimeZone zone) {
        setStartTime(time, zone);
    }

    /**
     * A fixed zone for an offset from UTC in seconds, e.g. 7200 gives GMT+02:00.
     */
    static TimeZone toOffsetZone(int seconds) {
        int minutes = Math.abs(seconds) / 60;
        return TimeZone.getTimeZone(String.format(Locale.US, "GMT%c%02d:%02d", seconds < 0 ? '-' : '+', minutes / 60, minutes % 60));
    }

    /**
     * The run is saved under the first activity of this sport, else under the current activity.
     */
    void setSportType(ActivityKind type) {
        sportType = type;
    }

    void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    // endregion

    // region Points and samples

    void addCoordinate(double latitude, double longitude) {
        addTimedCoordinate(latitude, longitude, coordinates.size());
    }

    void addCoordinate(Double latitude, Double longitude) {
        addCoordinate(latitude.doubleValue(), longitude.doubleValue());
    }

    /**
     * The distance to the point before is measured over the ground.
     */
    void addTimedCoordinate(double latitude, double longitude, double time) {
        double delta = 0.0;
        if (!coordinates.isEmpty() && !segmentStarted) {
            Sample last = (Sample) coordinates.get(coordinates.size() - 1);
            delta = AppUtils.distanceMeters(new CoordinateConverter(last.first, last.second), new CoordinateConverter(latitude, longitude));
        }
        segmentStarted = false;
        addRecord(latitude, longitude, time, delta, -1.0);
    }

    void addRecord(double latitude, double longitude, double time, double distanceDelta, double speed) {
        coordinates.add(new Sample(time, latitude, longitude, distanceDelta));
        distance += distanceDelta;
    }

    void setPosition(double latitude, double longitude) {
        startLatitude = latitude;
        startLongitude = longitude;
    }

    void addAltitude(double altitude) {
        addTimedAltitude(altitude, altitudes.size());
    }

    void addAltitude(Double altitude) {
        addAltitude(altitude.doubleValue());
    }

    void addTimedAltitude(double altitude, double time) {
        altitudes.add(new Sample(time, altitude, 0.0, 0.0));
    }

    void addAltitudeSample(double altitude, double time) {
        addTimedAltitude(altitude, time);
    }

    void setAltitude(double altitude) {
        startAltitude = altitude;
    }

    void addHeartRate(int heartRate, double time) {
        heartRates.add(new Sample(time, heartRate, 0.0, 0.0));
    }

    void addCadence(int cadence, int power, int balance, double time) {
        cyclingSamples.add(new Sample(time, cadence, power, balance));
    }

    void addCyclingSample(short cadence, int power, int balance, double time) {
        addCadence(cadence, power, balance, time);
    }

    void addRunningSample(int steps, int stepsPerMinute, double time) {
        runningSamples.add(new Sample(time, steps, stepsPerMinute, 0.0));
    }

    void addTemperature(double temperature, double time) {
        temperatures.add(new Sample(time, temperature, 0.0, 0.0));
    }

    /**
     * Signal quality is not kept.
     */
    void addQualitySample(Short quality, double time) {
    }

    void addState(RecordingState state, double time) {
        states.add(new Sample(time, state.getCode(), 0.0, 0.0));
    }

    void addStateChange(RecordingState state, double time) {
        addState(state, time);
    }

    void addStateChange(RecordingState state, int time) {
        addState(state, time);
    }

    /**
     * Start and stop events, kept as the stop detection of the run.
     */
    void addEvent(AutoEvent event, double time) {
        events.add(new Sample(time, event.getCode(), 0.0, 0.0));
    }

    void startSegment() {
        segmentStarted = true;
    }

    // endregion

    // region Totals

    void addActiveTime(double seconds) {
        totalTime += seconds;
    }

    /**
     * The gap since the position before the one just added; only its part while running counts.
     */
    void addElapsedTime(double seconds) {
        double end = coordinates.isEmpty() ? seconds : ((Sample) coordinates.get(coordinates.size() - 1)).time;
        addActiveTime(seconds - stoppedTimeIn(end - seconds, end));
    }

    /**
     * How much of the span from..to lies between a Stopped state and the next Running one.
     */
    private double stoppedTimeIn(double from, double to) {
        double stopped = 0.0;
        double stoppedAt = Double.NaN;
        for (Object item : states) {
            Sample state = (Sample) item;
            if (state.first == RecordingState.Stopped.getCode()) {
                stoppedAt = Double.isNaN(stoppedAt) ? state.time : stoppedAt;
            } else if (!Double.isNaN(stoppedAt)) {
                stopped += Math.max(0.0, Math.min(to, state.time) - Math.max(from, stoppedAt));
                stoppedAt = Double.NaN;
            }
        }
        return Double.isNaN(stoppedAt) ? stopped : stopped + Math.max(0.0, to - Math.max(from, stoppedAt));
    }

    void addPausedTime(double seconds) {
        pausedTime += seconds;
    }

    void setPausedTime(double seconds) {
        pausedTime = seconds;
    }

    double getTotalTime() {
        return totalTime;
    }

    double getPausedTime() {
        return pausedTime;
    }

    double getMaxSpeed() {
        return maxSpeed;
    }

    void setMaxSpeed(double speed) {
        maxSpeed = speed;
        summary.put("maxSpeed", speed);
    }

    void setMaxSpeed(Float speed) {
        if (speed != null) {
            setMaxSpeed(speed.doubleValue());
        }
    }

    void setTotalDistance(Float total) {
        if (total != null) {
            distance = total.doubleValue();
        }
    }

    void setTotalAscent(int ascent) {
        totalAscent = ascent;
    }

    void setCalories(Integer total) {
        if (total != null) {
            calories = total.doubleValue();
        }
    }

    int getAverageCadence() {
        return averageCadence;
    }

    void setAverageCadenceFromSensor(int cadence) {
        averageCadence = cadence;
    }

    private void setSummary(String column, Number value) {
        if (value != null) {
            summary.put(column, value.doubleValue());
        }
    }

    void setPace(double pace) {
        setSummary("minPace", pace);
    }

    void setAverageHeartRate(Short heartRate) {
        setSummary("avgHeartRate", heartRate);
    }

    void setMaxHeartRate(Short heartRate) {
        setSummary("maxHeartRate", heartRate);
    }

    void setAveragePower(Integer power) {
        setSummary("avgPower", power);
    }

    void setMaxPower(Integer power) {
        setSummary("maxPower", power);
    }

    void setAverageSensorValue(Short crankRpm) {
        setSummary("avgCrankRPM", crankRpm);
    }

    void setMaxSensorValue(Short crankRpm) {
        setSummary("maxCrankRPM", crankRpm);
    }

    void setMaxCadenceFromSensor(int stepsPerMinute) {
        setSummary("maxStepsPM", stepsPerMinute);
    }

    void setLeftRightBalance(int balance) {
        setSummary("avgPowerBalance", balance);
    }

    void setMaxTemperature(Integer temperature) {
        setSummary("maxTemp", temperature);
    }

    void setTotalStrides(int strides) {
        setSummary("steps", strides);
    }

    /**
     * A lap as the file reports it, kept with its import values.
     */
    void addLap(MeasureKind kind, double timeOffset, double runTime, double lapDistance, double timerTime, double stoppedTime,
                double totalDistance, double ascent, double descent, double calories, double averageSpeed,
                double lapMaxSpeed, short averageHeartRate, short maxHeartRate, short averageCadence, short maxCadence,
                int averagePower, int balance, int maxPower, int averageStepCadence, int maxStepCadence, int steps) {
        Lap lap = new Lap();
        lap.kind = kind;
        lap.times = new double[] {timeOffset, runTime, lapDistance, stoppedTime, ascent, descent, calories, averageSpeed, lapMaxSpeed};
        lap.values = new int[] {averageHeartRate, maxHeartRate, averageCadence, maxCadence, averagePower, balance, maxPower,
                averageStepCadence, maxStepCadence, steps};
        laps.add(lap);
    }

    // endregion

    // region Saving

    private String runName() {
        if (AppUtils.hasText(trackName)) {
            return trackName;
        }
        if (AppUtils.hasText(documentName)) {
            return documentName;
        }
        if (AppUtils.hasText(displayName)) {
            return displayName;
        }
        return sourceFile != null ? sourceFile.getName() : getFormat().name();
    }

    /**
     * Writes a route named after the track and a run on it with every sample collected. Nothing
     * is written without points.
     */
    void save() {
        if (coordinates.isEmpty() && altitudes.isEmpty()) {
            return;
        }
        SQLStatement.beginTransaction();
        int routeId = RouteStore.insertRoute(runName(), false, false, true, true, false, 0.0, 0.0, false);
        UserActivity activity = activityForSport();
        double lastTime = 0.0;
        if (!coordinates.isEmpty()) {
            lastTime = ((Sample) coordinates.get(coordinates.size() - 1)).time;
        }
        double runTime = totalTime > 0.0 ? totalTime : lastTime;
        int runId = ActivityStore.saveRun(routeId, activity != null ? activity.getId() : 0, startTime != null ? startTime : Timestamp.now(),
                runTime, pausedTime, distance, totalAscent, -1.0, calories, 0, indoor, false, false, false, 0, 0, false);
        StringBuilder sql = new StringBuilder("UPDATE run SET pathOnly=?, pathname=?, importDict=?");
        if (startZone != null) {
            sql.append(", startTimeZone=?");
        }
        for (Object column : summary.keySet()) {
            sql.append(", ").append(column).append("=?");
        }
        SQLStatement stmt = new SQLStatement(sql.append(" WHERE runID=?").toString());
        stmt.bindBoolean(startTime == null || timeMissing);
        stmt.bindString(runName());
        stmt.bindString(new JSONObject(summary).toString());
        if (startZone != null) {
            stmt.bindString(startZone.getID());
        }
        for (Object value : summary.values()) {
            stmt.bindDouble((Double) value);
        }
        stmt.bindInt(runId);
        stmt.step();
        stmt.close();

        stmt = new SQLStatement("INSERT INTO coordinate (runID, sequenceID, timeOffset, latitude, longitude, distanceDelta, speed, longSpeed) VALUES (?, ?, ?, ?, ?, ?, -1.0, -1.0)");
        for (int i = 0; i < coordinates.size(); i++) {
            Sample sample = (Sample) coordinates.get(i);
            stmt.bindInt(runId);
            stmt.bindInt(i);
            stmt.bindDouble(sample.time);
            stmt.bindDouble(sample.first);
            stmt.bindDouble(sample.second);
            stmt.bindDouble(sample.third);
            stmt.step();
            stmt.deactivate();
        }
        stmt.close();
        saveSamples("INSERT INTO altitude (runID, sequenceID, timeOffset, altitude, distanceDelta, climbSpeed, longAltitude, grade) VALUES (?, ?, ?, ?, 0.0, 0.0, ?, 0.0)", runId, altitudes, 0, 0);
        saveSamples("INSERT INTO heartRateData (runID, sequenceID, timeOffset, heartRate) VALUES (?, ?, ?, ?)", runId, heartRates, 0);
        saveSamples("INSERT INTO sensorData (runID, sequenceID, timeOffset, wheelRPM, accumWheelRevs, crankRPM, power, powerBalance) VALUES (?, ?, ?, -1, 0, ?, ?, ?)", runId, cyclingSamples, 0, 1, 2);
        saveSamples("INSERT INTO stepData (runID, sequenceID, timeOffset, steps, stepsPM) VALUES (?, ?, ?, ?, ?)", runId, runningSamples, 0, 1);
        saveSamples("INSERT INTO temperature (runID, sequenceID, timeOffset, temperature) VALUES (?, ?, ?, ?)", runId, temperatures, 0);
        saveSamples("INSERT INTO runState (runID, sequenceID, timeOffset, runState, steps) VALUES (?, ?, ?, ?, 0)", runId, states, 0);
        saveSamples("INSERT INTO stopDetection (runID, sequenceID, timeOffset, action) VALUES (?, ?, ?, ?)", runId, events, 0);
        saveLaps(runId);
        SQLStatement.endTransactionIfOutermost();
        // A run deleted before may have had this id: its cached stop events are not this run's.
        DataRef.clearCache(runId);
        saveFigures(runId);
        // The history read the run when it was added; it now reads it with its samples and kind.
        ActivityStore.notifyRunChanged(runId);
    }

    /**
     * The figures that the file does not give are worked out from the saved samples with the
     * app's own calculations: ascent and descent from the altitude series (none without heights,
     * as a recording without them has), the average and maximum heart rate from the heart-rate
     * series, the fastest speed from the track's speeds, and the energy burn from speed and climb.
     */
    private void saveFigures(int runId) {
        LinkedHashMap figures = new LinkedHashMap();
        RunAltitude altitude = RunAltitude.create(runId);
        if (totalAscent < 0.0) {
            figures.put("ascent", altitude != null ? altitude.getLastSample().ascent : 0.0);
        }
        figures.put("descent", altitude != null ? altitude.getLastSample().descent : 0.0);
        RunHeartRateData heartRate = RunHeartRateData.create(runId);
        if (heartRate != null && heartRate.hasAverageHeartRate() && !summary.containsKey("avgHeartRate")) {
            figures.put("avgHeartRate", heartRate.getAverageHeartRate());
            figures.put("maxHeartRate", heartRate.getMaxHeartRate());
        }
        CadenceSensorCheck track = CadenceSensorCheck.loadRun(runId);
        if (track != null && !summary.containsKey("maxSpeed")) {
            figures.put("maxSpeed", track.getMaxSpeed());
        }
        if (!figures.isEmpty()) {
            StringBuilder sql = new StringBuilder();
            for (Object column : figures.keySet()) {
                sql.append(sql.length() == 0 ? "UPDATE run SET " : ", ").append(column).append("=?");
            }
            SQLStatement stmt = new SQLStatement(sql.append(" WHERE runID=?").toString());
            for (Object value : figures.values()) {
                stmt.bindDouble(((Number) value).doubleValue());
            }
            stmt.bindInt(runId);
            stmt.step();
            stmt.close();
        }
        if (calories < 0.0) {
            ArrayList runIds = new ArrayList();
            runIds.add(runId);
            ActivityStore.saveActivities(runIds);
        }
    }

    /**
     * The first activity of the file's sport, else the current activity.
     */
    private UserActivity activityForSport() {
        UserActivity found = null;
        if (sportType != null) {
            for (UserActivity activity : UserActivity.getActivities(true)) {
                if (activity.getType() == sportType && (found == null || activity.getId() < found.getId())) {
                    found = activity;
                }
            }
        }
        return found != null ? found : RunModel.getCurrentActivity();
    }

    /**
     * One row per sample: run id, sequence, time offset, then the sample values picked by fields
     * (0 first, 1 second, 2 third).
     */
    private void saveSamples(String sql, int runId, ArrayList samples, int... fields) {
        if (samples.isEmpty()) {
            return;
        }
        SQLStatement stmt = new SQLStatement(sql);
        for (int i = 0; i < samples.size(); i++) {
            Sample sample = (Sample) samples.get(i);
            double[] values = {sample.first, sample.second, sample.third};
            stmt.bindInt(runId);
            stmt.bindInt(i);
            stmt.bindDouble(sample.time);
            for (int field : fields) {
                stmt.bindDouble(values[field]);
            }
            stmt.step();
            stmt.deactivate();
        }
        stmt.close();
    }

    private void saveLaps(int runId) {
        if (laps.isEmpty()) {
            return;
        }
        SQLStatement stmt = new SQLStatement("INSERT INTO runInterval (runID, sequenceID, intervalTypeID, timeOffset, runTimeDelta, distanceDelta, intervalNameID, intervalNameStr, origIntervalTypeID, importRunTime, importStoppedTime, importDistance, importAscent, importDescent, importCalories, importAvgSpeed, importMaxSpeed, importAvgHeartRate, importMaxHeartRate, importAvgCycleCadence, importMaxCycleCadence, importAvgPower, importAvgPowerBalance, importMaxPower, importAvgStepCadence, importMaxStepCadence, importSteps) VALUES (?, ?, ?, ?, ?, ?, 0, '', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for (int i = 0; i < laps.size(); i++) {
            Lap lap = (Lap) laps.get(i);
            MeasureKind kind = lap.kind;
            double[] times = lap.times;
            int[] values = lap.values;
            stmt.bindInt(runId);
            stmt.bindInt(i);
            stmt.bindInt(kind.getId());
            stmt.bindDouble(times[0]);
            stmt.bindDouble(times[1]);
            stmt.bindDouble(times[2]);
            stmt.bindInt(kind.getId());
            stmt.bindDouble(times[1]);
            stmt.bindDouble(times[3]);
            stmt.bindDouble(times[2]);
            for (int field = 4; field < times.length; field++) {
                stmt.bindDouble(times[field]);
            }
            for (int value : values) {
                stmt.bindInt(value);
            }
            stmt.step();
            stmt.deactivate();
        }
        stmt.close();
    }

    // endregion
}
