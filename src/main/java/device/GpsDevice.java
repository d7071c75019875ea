/*
 * Turns Android GPS fixes into speed, distance and position samples and reports the connection
 * state of the GPS provider. connect registers the inner GpsListener as helper, then
 * registerForUpdates asks LocationManager for updates, retrying every 2 s while GPS is off or
 * permission is missing. Each fix runs through GpsListener.onLocationChanged: it is optionally
 * written to CSV, gated on satellite count and accuracy, compared with the previous accepted fix
 * to get a speed, passed to MotionDetector to decide whether to add distance, and wrapped in a
 * GpsSample. All per-device mutable state sits in ListenerState, which also serves as the lock for
 * that state.
 */
package device;

import app.link.ConnectionState;

import capability.ActivityType;
import app.capability.SensorMessages;
import app.capability.TimestampedEvent;

import activity.download.CharacteristicHelper;

import app.bike.GpsConnectionParams;

import app.device.core.AbstractDevice;

import app.log.CsvWriter;
import app.log.LogHelper;

import app.log2.NamedHandler;

import movingaverage.ExponentialSmoother;
import movingaverage.WindowedAverage;

import app.time.DateValue;
import app.time.TimeUtils;
import app.units.Angle;
import app.units.Distance;

import com.ralrevio.connector.packets.Packet;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own HelperHost, so getDataHelper returns this and capability requests go back to the
 * device listener.
 */
public class GpsDevice extends AbstractDevice implements CharacteristicHelper.HelperHost {

    /**
     * Six decimal places, used only when building the verbose per-fix log line.
     */
    private static final DecimalFormat COORD_FORMAT = new DecimalFormat("0.000000");

    /**
     * Static, so every GpsDevice instance shares these paths; a non-null path makes
     * updateCsvWriters open a writer, and null makes it close one.
     */
    private static final AtomicReference<String> gpsCsvPath = new AtomicReference<>();
    private static final AtomicReference<String> satCsvPath = new AtomicReference<>();

    private final LocationManager locationManager;
    /**
     * Single listener instance that is passed to requestLocationUpdates, addGpsStatusListener and
     * removeUpdates; it also holds the connection state.
     */
    protected final GpsListener gpsListener;

    public GpsDevice(Context ctx, GpsConnectionParams config, AbstractDevice.DeviceListener listener) {
        super(ctx, config, listener);
        this.locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        this.gpsListener = new GpsListener(this, config);
    }

    private GpsConnectionParams getGpsConfig() {
        return (GpsConnectionParams) getConfig();
    }

    public void registerForUpdates() {
        // The initial state in ListenerState is CONNECTING, so the first call gets past this
        // check; after disconnect() the state is DISCONNECTED and any pending retry stops here.
        ConnectionState connState = getConnectionState();
        if (!connState.isDisconnected() && !connState.isDisconnecting()) {
            boolean locEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean hasPermission = com.ralrevio.common.android.PermissionUtils.hasPermission(getContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (locEnabled && hasPermission) {
                try {
                    LogHelper.info("GPSDevice", "connect gpsEnabled true permissionGranted true");
                    GpsConnectionParams gpsConfig = (GpsConnectionParams) getConfig();
                    long minTimeMs = gpsConfig.getMinTimeMs();
                    float minDistanceMeter = gpsConfig.getMinDistanceMeters();
                    LogHelper.info2("GPSDevice", "connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs,
                            "minDistanceMeter=" + minDistanceMeter);
                    // Minimum time and distance come from the configuration and are passed
                    // straight through as the Android update thresholds.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeter,
                            gpsListener);
                    try {
                        locationManager.addGpsStatusListener(gpsListener);
                    } catch (UnsupportedOperationException ex) {
                        // Android 11 and later have no GpsStatus; satellites then come from the
                        // location extras alone.
                        LogHelper.warn2("GPSDevice", "connect addGpsStatusListener", ex);
                    }
                    // Capability registration relies on the helper registered in connect() being
                    // in place.
                    gpsListener.notifyGpsAvailable();
                    gpsListener.setState(ConnectionState.CONNECTED);
                    return;
                } catch (Exception ex) {
                    // The exception does not return, so it falls through to the same delayed retry
                    // as a disabled provider.
                    LogHelper.error2("GPSDevice", "connect Exception", ex);
                    ex.printStackTrace();
                }
            } else {
                LogHelper.error4("GPSDevice", "connect gpsEnabled", locEnabled, "permissionGranted", hasPermission);
            }

            // retry later until GPS is enabled and the permission is granted
            LogHelper.info("GPSDevice", ">> HANDLER delayed connect");
            // The retry runs on the main looper after 2000 ms and calls this method again, so the
            // loop continues until updates are registered or the state becomes disconnected or
            // disconnecting.
            NamedHandler.forMainLooper("GPSHelper").postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.info("GPSDevice", "<< HANDLER delayed connect");
                    registerForUpdates();
                }
            }, 2000);
            // CONNECTING is set only after the retry has been posted; setState notifies the device
            // listener only if the state actually changed.
            gpsListener.setState(ConnectionState.CONNECTING);
        } else {
            LogHelper.error2("GPSDevice", "connect cannot connect while", connState);
        }
    }

    /**
     * Receives location and GPS status callbacks. All mutable per-device state lives in listenerState,
     * and that object is also the lock for it.
     */
    public class GpsListener extends CharacteristicHelper implements SensorMessages, GpsStatus.Listener, LocationListener {

        /**
         * Iterated by the notify methods; clearListeners empties it.
         */
        private final Set listeners = new CopyOnWriteArraySet();

        GpsListener(HelperHost helperHost, GpsConnectionParams config) {
            super(helperHost);
            listenerState = new ListenerState(config);
        }

        /**
         * Created in the constructor before any callback can run; every synchronized block in
         * GpsListener locks on this object.
         */
        final ListenerState listenerState;

        /**
         * Groups the speed-selection windows, running totals, CSV writers, last fix and connection
         * state so one monitor protects them all.
         */
        class ListenerState {

            /**
             * Smooths the speed computed from positions; getBestSpeed returns its smoothed value
             * when it prefers location speed.
             */
            final ExponentialSmoother speedFilter = new ExponentialSmoother(0.75);
            final WindowedAverage gpsSpeedWindow = new WindowedAverage(20 * 1000);
            final WindowedAverage locSpeedWindow = new WindowedAverage(20 * 1000);

            /**
             * Last fix that passed the satellite and accuracy gates; distance, elapsed time and
             * bearing are measured from it.
             */
            Location lastLocation;

            /**
             * Accumulates metres only while the motion detector reports moving.
             */
            double totalDistance;
            /**
             * Seconds summed over every accepted interval, whether moving or not.
             */
            double totalTime;

            ActivityType lastSample;

            /**
             * True once a sample has been emitted since the last accuracy loss, so
             * notifyAccuracyLost fires once per run of rejected fixes.
             */
            boolean hasPendingSample = false;

            CsvWriter gpsCsvWriter;
            CsvWriter satCsvWriter;

            GpsStatus lastGpsStatus;

            ConnectionState connectionState = ConnectionState.CONNECTING;
            final MotionDetector motionDetector;
            /**
             * Remembers the last chosen speed source, so the previous choice is kept while the
             * windows hold less than 15 s of data.
             */
            boolean usingGpsSpeed = true;

            ListenerState(GpsConnectionParams config) {
                double angleOff = config.getMotionAccuracyCutoff();
                double fineSpeed = config.getMovingSpeedFine();
                double coarseSpeed = config.getMovingSpeedCoarse();
                // The motion accuracy cutoff is passed as the first constructor argument, which
                // MotionDetector stores as its accuracyCutoff.
                motionDetector = new MotionDetector(angleOff, fineSpeed, coarseSpeed);
            }

        }

        /**
         * Update CSV writer state...
         */
        void updateCsvWriters() {
            // Called from onLocationChanged while this lock is already held; Java monitors are
            // reentrant, so that is allowed.
            synchronized (listenerState) {
                String curGpsCsvPath = gpsCsvPath.get();
                CsvWriter gpsCsvWriter = listenerState.gpsCsvWriter;
                // Compares the writer with the current shared path: it closes when the path was
                // cleared and opens when a path has appeared; otherwise it does nothing, so a
                // changed non-null path keeps the old writer.
                if (gpsCsvWriter != null && curGpsCsvPath == null) {
                    LogHelper.verbose2("GPSDevice", "checkCsvs closing", gpsCsvWriter);
                    listenerState.gpsCsvWriter.close();
                    listenerState.gpsCsvWriter = null;
                } else if (gpsCsvWriter == null && curGpsCsvPath != null) {
                    LogHelper.verbose2("GPSDevice", "checkCsvs opening", gpsCsvPath);
                    CsvWriter.CsvWriterBuilder csvWriterBuilder =
                            new CsvWriter.CsvWriterBuilder(new File(curGpsCsvPath), true);
                    csvWriterBuilder.add("time");
                    csvWriterBuilder.add("lat");
                    csvWriterBuilder.add("lon");
                    csvWriterBuilder.add("alt");
                    csvWriterBuilder.add("acc");
                    csvWriterBuilder.add("bearing");
                    csvWriterBuilder.add("speed");
                    csvWriterBuilder.add("satellites");
                    try {
                        // If build throws, the writer stays null, so the next fix tries to open it
                        // again.
                        listenerState.gpsCsvWriter = csvWriterBuilder.build();
                    } catch (IOException ex) {
                        LogHelper.error2("GPSDevice", "checkCsvs IOException", ex);
                        ex.printStackTrace();
                    }
                }
                // The satellite CSV follows the same open and close rule, independently of the GPS
                // CSV.
                String curSatCsvPath = satCsvPath.get();
                CsvWriter satCsvWriter = listenerState.satCsvWriter;
                if (satCsvWriter != null && curSatCsvPath == null) {
                    LogHelper.verbose2("GPSDevice", "checkCsvs closing", satCsvWriter);
                    listenerState.satCsvWriter.close();
                    listenerState.satCsvWriter = null;
                } else if (satCsvWriter == null && curSatCsvPath != null) {
                    LogHelper.verbose2("GPSDevice", "checkCsvs opening", satCsvPath);
                    CsvWriter.CsvWriterBuilder csvWriterBuilder =
                            new CsvWriter.CsvWriterBuilder(new File(curSatCsvPath), true);
                    csvWriterBuilder.add("time");
                    csvWriterBuilder.add("prn");
                    csvWriterBuilder.add("az");
                    csvWriterBuilder.add("el");
                    csvWriterBuilder.add("snr");
                    csvWriterBuilder.add("used");
                    try {
                        listenerState.satCsvWriter = csvWriterBuilder.build();
                    } catch (IOException ex) {
                        LogHelper.error2("GPSDevice", "checkCsvs IOException", ex);
                        ex.printStackTrace();
                    }
                }
            }
        }

        ConnectionState getConnectionState() {
            synchronized (listenerState) {
                return listenerState.connectionState;
            }
        }

        /**
         * Chooses between the speed reported by the GPS and the speed computed from consecutive locations.
         */
        private double getBestSpeed(double gpsSpeedMps, double locSpeedMps, double accuracyMeters,
                                    long elapsedMillis) {
            synchronized (listenerState) {
                // The filter and both windows take the sample before the checks below, so a sample
                // that leads to a reset is added and then discarded.
                listenerState.speedFilter.update(locSpeedMps);
                listenerState.gpsSpeedWindow.addSample(elapsedMillis, gpsSpeedMps);
                listenerState.locSpeedWindow.addSample(elapsedMillis, locSpeedMps);

                if (gpsSpeedMps < 0.100 || accuracyMeters > 4) {
                    LogHelper.verbose("GPSDevice", "getBestSpeed Speed close to zero, use gps speed");
                    listenerState.gpsSpeedWindow.reset();
                    listenerState.locSpeedWindow.reset();
                    return gpsSpeedMps;
                }

                // The windows were just reset, or were recently reset, so there is too little
                // history to compare; the last decision stands.
                if (listenerState.locSpeedWindow.timeSpan() < 15 * 1000) {
                    LogHelper.verbose("GPSDevice", "getBestSpeed Short time since last reset, use last speed source");
                    if (listenerState.usingGpsSpeed) {
                        return gpsSpeedMps;
                    } else {
                        return listenerState.speedFilter.getSmoothed();
                    }
                }

                double locAvgSpeed = listenerState.locSpeedWindow.average(1);
                double gpsAvgSpeed = listenerState.gpsSpeedWindow.average(1);

                // Any sample that fails the first check clears both windows, so the averages come
                // only from samples with GPS speed of at least 0.1 m/s and accuracy of 4 m or
                // better.
                double errorPct = (locAvgSpeed - gpsAvgSpeed) / gpsAvgSpeed * 100;

                if (errorPct < -5) {
                    LogHelper.verbose3("GPSDevice", "getBestSpeed", "speed error:" + errorPct,
                            "larger then 5%, use speed from locations");
                    listenerState.usingGpsSpeed = false;
                    return listenerState.speedFilter.getSmoothed();
                } else {
                    LogHelper.verbose3("GPSDevice", "getBestSpeed", "speed error:" + errorPct,
                            "below 5%, use speed from gps sample");
                    listenerState.usingGpsSpeed = true;
                    return gpsSpeedMps;
                }
            }
        }

        @Override
        public void onPacket(Packet packet) {
            // NA
        }

        @Override
        public void onGpsStatusChanged(int event) {
            synchronized (listenerState) {
                try {
                    // Passing the previous status lets LocationManager fill the existing object
                    // instead of creating a new one; if the call throws, the older status stays in
                    // place.
                    listenerState.lastGpsStatus = locationManager.getGpsStatus(listenerState.lastGpsStatus);
                } catch (Exception ex) {
                    LogHelper.error2("GPSDevice", "onGpsStatusChanged Exception", ex);
                    ex.printStackTrace();
                }
            }
        }

        void notifyAccuracyLost() {
            LogHelper.verbose("GPSDevice", "notifyGpsAccuracyLost");
            for (Object listener : listeners) {
                // no listener callback is invoked
            }
        }

        void notifyGpsData(ActivityType data) {
            LogHelper.verbose2("GPSDevice", "notifyGpsData", data);
            for (Object listener : listeners) {
                // no listener callback is invoked
            }
        }

        void notifyGpsAvailable() {
            // Registering the Gps capability is the only effect here.
            registerCapability(MessageType.Gps);
        }

        @Override
        public void onLocationChanged(Location theLocation) {
            if (theLocation == null)
                return;

            // The GPS fix time is used for CSV rows and logging; the emitted sample is stamped
            // with the current wall clock instead.
            long eventTime = theLocation.getTime();
            GpsConnectionParams gpsConfig = getGpsConfig();
            ListenerState state2 = listenerState;
            synchronized (state2) {
                // Done on every fix, so CSV logging starts or stops within one fix after a path is
                // set or cleared.
                updateCsvWriters();

                int numSatellites = 0;

                GpsStatus gpsStatus = listenerState.lastGpsStatus;
                // Counts the satellites marked as used in the fix, and writes one CSV row per
                // visible satellite; without a status, the count starts at 0.
                if (gpsStatus != null) {
                    Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
                    for (GpsSatellite gpsSatellite : sats) {
                        boolean used = gpsSatellite.usedInFix();
                        if (used)
                            numSatellites++;

                        if (listenerState.satCsvWriter != null) {
                            listenerState.satCsvWriter.setValue("time", eventTime);
                            listenerState.satCsvWriter.setValue("prn", gpsSatellite.getPrn());
                            listenerState.satCsvWriter.setValue("az", gpsSatellite.getAzimuth());
                            listenerState.satCsvWriter.setValue("el", gpsSatellite.getElevation());
                            listenerState.satCsvWriter.setValue("snr", gpsSatellite.getSnr());
                            listenerState.satCsvWriter.setValue("used", used);
                            listenerState.satCsvWriter.flushRow();
                        }
                    }
                }
                // prefer the satellite count from the location extras

                if (theLocation.getExtras() != null)
                    numSatellites = theLocation.getExtras().getInt("satellites", numSatellites);

                double lat = theLocation.getLatitude();
                double lon = theLocation.getLongitude();
                double altM = theLocation.getAltitude();
                float accM = theLocation.getAccuracy();
                float bearingDeg = theLocation.getBearing();
                float speedMps = theLocation.getSpeed();

                // The row is written before the quality gates, so rejected fixes are logged as
                // well.
                if (listenerState.gpsCsvWriter != null) {
                    listenerState.gpsCsvWriter.setValue("time", eventTime);
                    listenerState.gpsCsvWriter.setValue("lat", lat);
                    listenerState.gpsCsvWriter.setValue("lon", lon);
                    listenerState.gpsCsvWriter.setValue("alt", altM);
                    listenerState.gpsCsvWriter.setValue("acc", accM);
                    listenerState.gpsCsvWriter.setValue("bearing", bearingDeg);
                    listenerState.gpsCsvWriter.setValue("speed", speedMps);
                    listenerState.gpsCsvWriter.setValue("satellites", numSatellites);
                    listenerState.gpsCsvWriter.flushRow();
                }

                if (LogHelper.isVerbose()) {
                    String msg = "onLocationChanged time=" + eventTime + " latDeg= " + COORD_FORMAT.format(lat) + " lonDeg= "
                            + COORD_FORMAT.format(lon) + " altMeters=" + altM + " accMeters=" + accM + " bearingDeg="
                            + bearingDeg + " gpsSpeedMps=" + speedMps + " numSats=" + numSatellites;
                    LogHelper.verbose("GPSDevice", msg);
                }

                int minSatellites = gpsConfig.getMinSatellites();
                // A negative minimum disables this check. The early return leaves lastLocation
                // unchanged, so the next accepted fix is measured against the last good one.
                if (minSatellites >= 0 && numSatellites < minSatellites) {
                    LogHelper.warn4("GPSDevice", "onLocationChanged insufficient number of sats act=", numSatellites,
                            "min=", minSatellites);
                    if (listenerState.hasPendingSample) {
                        listenerState.hasPendingSample = false;
                        notifyAccuracyLost();
                    }
                    return;
                }

                float minAccuracyMeters = gpsConfig.getMinAccuracyMeters();
                // A minimum of zero or below disables this check, and it returns early the same
                // way as the satellite check.
                if (minAccuracyMeters > 0 && accM > minAccuracyMeters) {
                    LogHelper.warn4("GPSDevice", "onLocationChanged insufficient accuracy act=", accM, "min=",
                            minAccuracyMeters);
                    if (listenerState.hasPendingSample) {
                        listenerState.hasPendingSample = false;
                        notifyAccuracyLost();
                    }
                    return;
                }

                if (listenerState.lastLocation != null) {
                    // Elapsed-realtime nanoseconds are used instead of getTime, so the interval
                    // follows the device's monotonic clock.
                    long etNs1 = listenerState.lastLocation.getElapsedRealtimeNanos();
                    long etNs2 = theLocation.getElapsedRealtimeNanos();

                    double elapsedSec = (etNs2 - etNs1) / 1E9;

                    if (elapsedSec > 0) {
                        float distanceMeters = listenerState.lastLocation.distanceTo(theLocation);
                        // Example: 12 m over 1.0 s gives 12 m/s, which is below the 55 m/s limit
                        // and is accepted.
                        double locSpeedMps = distanceMeters / elapsedSec;
                        if (locSpeedMps < 55) { // heuristic to filter outliers (about 200 km/h)
                            // The fix's elapsed-realtime time in milliseconds serves as the sample
                            // time in both speed windows.
                            long elapsedMillis = etNs2 / 1000000;
                            double bestSpeedMps = getBestSpeed(speedMps, locSpeedMps, accM, elapsedMillis);

                            float lastBear = listenerState.lastLocation.bearingTo(theLocation);
                            // The motion detector gets the reported GPS speed and the bearing from
                            // the previous fix to this one, not the fix's own bearing.
                            boolean isMoving = listenerState.motionDetector.update(speedMps, lastBear, accM);
                            if (isMoving) {
                                listenerState.totalDistance += distanceMeters;
                            } else {
                                // While not moving, the emitted speed is zero and no distance is
                                // added, but totalTime still grows below.
                                bestSpeedMps = 0;
                            }

                            if (LogHelper.isVerbose()) {
                                String state = isMoving ? "MOVING" : "NOT_MOVING";
                                String source = listenerState.usingGpsSpeed ? "GPS_SPD" : "LOC_SPD";
                                String msg = "onLocationChanged " + state + " " + source + " calcSpd=" +
                                        locSpeedMps + " deltaSec=" + elapsedSec + " deltaDist=" + distanceMeters;
                                LogHelper.verbose("GPSDevice", msg);
                            }

                            long timestamp = DateValue.nowMs();

                            Distance alt = Distance.fromMeters(altM);
                            Distance accuracy = Distance.fromMeters(accM);
                            Angle bearing = Angle.fromDegrees(bearingDeg);
                            Distance totalDistance = Distance.fromMeters(listenerState.totalDistance);
                            listenerState.totalTime += elapsedSec;
                            TimeUtils totalTime = TimeUtils.fromSeconds(listenerState.totalTime);

                            // The current wall-clock time is passed for both time arguments.
                            listenerState.lastSample = new GpsSample(timestamp, timestamp, bestSpeedMps,
                                    totalDistance, totalTime, lat,
                                    lon, alt, accuracy, bearing, numSatellites);
                            this.notifyGpsData(listenerState.lastSample);
                            // Arms the once-per-loss accuracy notification in the gate checks
                            // above.
                            listenerState.hasPendingSample = true;
                        } else {
                            LogHelper.error3("GPSDevice", "onLocationChanged location jump", theLocation,
                                    listenerState.lastLocation);
                        }
                    } else if (elapsedSec < 0) {
                        LogHelper.error3("GPSDevice", "onLocationChanged out-of-order samples", theLocation,
                                listenerState.lastLocation);
                    } else
                        LogHelper.error3("GPSDevice", "onLocationChanged duplicate samples", theLocation,
                                listenerState.lastLocation);
                }

                // Reached for every fix that passed both gates, including jumps, out-of-order
                // fixes and duplicates, so such a fix becomes the new reference.
                listenerState.lastLocation = theLocation;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider == null)
                return;

            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                LogHelper.error("GPSDevice", "onProviderDisabled");
                // Losing the GPS provider moves the state back to CONNECTING; updates remain
                // registered, so enabling it again resumes fixes.
                setState(ConnectionState.CONNECTING);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (provider == null)
                return;

            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                LogHelper.info("GPSDevice", "onProviderEnabled");
                setState(ConnectionState.CONNECTED);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider == null)
                return;

            LogHelper.info2("GPSDevice", "onStatusChanged", provider);
            if (!provider.equals(LocationManager.GPS_PROVIDER))
                return;

            // Status values other than these three leave the state unchanged.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    LogHelper.info("GPSDevice", "onStatusChanged AVAILABLE");
                    setState(ConnectionState.CONNECTED);
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    LogHelper.info("GPSDevice", "onStatusChanged OUT_OF_SERVICE");
                    setState(ConnectionState.CONNECTING);
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    LogHelper.info("GPSDevice", "onStatusChanged TEMPORARILY_UNAVAILABLE");
                    setState(ConnectionState.CONNECTING);
                    break;
            }
        }

        @Override
        protected void clearListeners() {
            listeners.clear();
        }

        void setState(ConnectionState state) {
            LogHelper.info2("GPSDevice", "setState", state);
            boolean stateChanged;
            // The compare and the assignment share one lock so two concurrent calls cannot both
            // see a change; the device listener is notified after the lock is released.
            synchronized (listenerState) {
                stateChanged = listenerState.connectionState != state;
                listenerState.connectionState = state;
            }
            if (stateChanged) {
                GpsDevice.this.notifyConnectionState(state);
            }
        }
    }


    @Override
    protected String getName() {
        return "GPSDevice";
    }

    /**
     * Stops location updates and reports DISCONNECTED. That state also halts any pending registerForUpdates
     * retry.
     */
    @Override
    public void disconnect() {
        LogHelper.info("GPSDevice", "disconnect");

        if (com.ralrevio.common.android.PermissionUtils.hasPermission(getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Without the permission, updates are not removed, but the state still becomes
            // DISCONNECTED.
            locationManager.removeUpdates(gpsListener);
        } else {
            LogHelper.error("GPSDevice", "disconnect missing permission");
        }

        gpsListener.setState(ConnectionState.DISCONNECTED);
    }

    @Override
    protected CharacteristicHelper.HelperHost getDataHelper() {
        return this;
    }

    @Override
    public ConnectionState getConnectionState() {
        // The device's state is the one kept in the listener's ListenerState.
        return gpsListener.getConnectionState();
    }

    @Override
    public boolean isEnabledHost() {
        // not enabled if not connected
        return getConnectionState().isConnected();
    }

    @Override
    public void requestCapability(SensorMessages.MessageType type) {
        // Forwards straight to the device listener with this device as the source.
        getListener().onDataChanged(this, type);
    }

    @Override
    public void onDebugString(String reason) {
        // Removes location updates and requests them again 100 ms later with the same configured
        // thresholds; the delayed step checks the state again, so a disconnect in between cancels
        // the re-request.
        if (isEnabledHost()) {
            LogHelper.info2("GPSDevice", "interrupt disconnecting", reason);
            locationManager.removeUpdates(gpsListener);
            // re-request location updates after a short delay
            new NamedHandler("GPSDevice").postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isEnabledHost()) {
                        LogHelper.info("GPSDevice", "interrupt reconnecting");
                        GpsConnectionParams gpsConfig = (GpsConnectionParams) getConfig();
                        long minTimeMs = gpsConfig.getMinTimeMs();
                        float minDistanceMeter = gpsConfig.getMinDistanceMeters();

                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs,
                                minDistanceMeter, gpsListener);
                    } else {
                        LogHelper.warn("GPSDevice", "interrupt not connected");
                    }
                }
            }, 100);
        } else {
            LogHelper.warn2("GPSDevice", "interrupt not connected", reason);
        }
    }

    /**
     * Registers the listener as helper before registerForUpdates, so capability registration in registerForUpdates has
     * its helper in place.
     */
    @Override
    public void connect() {
        LogHelper.info("GPSDevice", "init");
        registerHelper(gpsListener);
        registerForUpdates();
    }

    /**
     * Immutable value emitted per accepted fix; speed is in m/s and latitude and longitude are in
     * degrees.
     */
    private static class GpsSample extends TimestampedEvent implements ActivityType {

        private final long timestamp;
        private final double speed;
        private final Distance distance;
        private final TimeUtils elapsed;
        private final double latitude;
        private final double longitude;
        private final Distance altitude;
        private final Distance accuracy;
        private final Angle bearing;
        private final int satelliteCount;

        public GpsSample(long millisUtc, long timestamp,
                         double speed, // m/s
                         Distance distance, TimeUtils duration, double latitude, // degrees
                         double longitude, // degrees
                         Distance altitude, Distance accuracy, Angle bearing,
                         int satelliteCount) {
            // The superclass receives the same value that is stored in timestamp, because
            // onLocationChanged passes the current time for both.
            super(millisUtc);

            this.timestamp = timestamp;
            this.speed = speed;
            this.distance = distance;
            this.elapsed = duration;
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
            this.accuracy = accuracy;
            this.bearing = bearing;
            this.satelliteCount = satelliteCount;
        }

        @Override
        public String toString() {
            // Elapsed time and timestamps are left out of the text form.
            StringBuilder sb = new StringBuilder();
            sb.append("GpsData [");
            sb.append("spd=").append(speed);
            sb.append(", dst=").append(distance);
            sb.append(", lat=").append(latitude);
            sb.append(", lon=").append(longitude);
            sb.append(", alt=").append(altitude);
            sb.append(", acc=").append(accuracy);
            sb.append(", bear=").append(bearing);
            sb.append(", sats=").append(satelliteCount);
            sb.append(']');
            return sb.toString();
        }

    }

}
