/*
 * Estimates altitude from one good GPS altitude plus the height change implied by barometric
 * pressure since that moment. start registers a pressure listener when the tier and the
 * barometricAltimeter setting allow. Each reading updates latestPressure, and the first reading
 * taken while both GPS scores reach minGPSStatusForStart fixes altitude and startPressure
 * together. getAltitude adds altitudeDelta to that anchor, and stop or release unregister and
 * restore the reset values. All state is static and shared.
 */
package com.lanteza.meter;

import static com.lanteza.meter.AppUtils.*;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

abstract class BarometricAltimeter {
    /**
     * Cached probe result for isAvailable: -1 means not yet probed, 1 means a pressure sensor
     * registered, 0 means it did not.
     */
    private static int available = -1;
    private static float startPressure;
    private static float latestPressure;
    private static double altitude;
    private static SensorRegistration registration;
    /**
     * Until an anchor exists, a reading needs a location with positive horizontal and vertical
     * accuracy, and both scores must reach minGPSStatusForStart. startPressure then takes that
     * same reading, so the delta starts at zero. While altitude stays valid, later readings only
     * refresh latestPressure.
     */
    private static final SensorEventListener pressureListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            latestPressure = event.values[0]; //in hPa or mbar (same)
            if (!isValidValue(altitude)) {
                CoordinateConverter location = RunModel.getCurrentLocation();
                if (location != null && location.getHorizontalAccuracy() > 0 && location.getVerticalAccuracy() > 0) {
                    double gpsStatus = GpsStatusTracker.signalScore(location.getHorizontalAccuracy());
                    double gpsAltitudeStatus = GpsStatusTracker.altitudeScore(location.getVerticalAccuracy());
                    if (gpsStatus >= minGPSStatusForStart
                            && gpsAltitudeStatus >= minGPSStatusForStart) {
                        altitude = location.getAltitude();
                        startPressure = latestPressure;
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Owns one platform registration. The inner listener stays fixed so that unregister can remove
     * it, and a null delegate, as in the isAvailable probe, turns events into no-ops.
     */
    private static final class SensorRegistration {
        private final SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (delegate != null)
                    delegate.onSensorChanged(event);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                if (delegate != null)
                    delegate.onAccuracyChanged(sensor, accuracy);
            }
        };
        private Sensor sensor;
        private SensorManager sensorManager;
        private SensorEventListener delegate;

        SensorRegistration(SensorEventListener delegate) {
            sensorManager = (SensorManager) MeterApplication.getAppContext()
                    .getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                // 2000000 is the sampling period in microseconds, or two seconds. With no pressure
                // sensor, or a refused registration, unregister clears sensor, so isRegistered
                // reports false and delegate stays null.
                if (sensor == null || !sensorManager.registerListener(listener, sensor, 2000000))
                    unregister();
                else
                    this.delegate = delegate;
            }
        }

        void unregister() {
            if (sensorManager != null) {
                sensorManager.unregisterListener(listener);
                sensorManager = null;
            }
            sensor = null;
            delegate = null;
        }

        boolean isRegistered() {
            return sensor != null;
        }
    };

    /**
     * Both pressures go through the standard-atmosphere formula and only the difference is kept.
     * For example, 1013.25 to 1012.25 hPa gives about +8.3 m.
     */
    private static float altitudeDelta(float startPressure, float latestPressure) {
        return SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, latestPressure) -
                SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, startPressure);
    }

    /**
     * Resets the values only; any current registration is left in place.
     */
    static void init() {
        ApplicationLog.logLine("BarometricAltimeter init");
        altitude = -11000;
        startPressure = -1;
        latestPressure = -1;
    }

    static void release() {
        clearState();
    }

    static Double getAltitude() {
        // Returns null until anchored, or while either pressure fails isValidFloat.
        return isValidValue(altitude) ? isValidFloat(startPressure) && isValidFloat(latestPressure) ? altitude + altitudeDelta(startPressure, latestPressure) : null : null;
    }

    static boolean isAvailable() {
        if (available == -1) {
            SensorRegistration temp = new SensorRegistration(null);
            available = temp.isRegistered() ? 1 : 0;
            temp.unregister();
        }
        return available == 1;
    }

    static void start() {
        startSensor();
    }

    /**
     * Clears the anchor on every call, so a repeated start re-anchors on the next good fix. The
     * null check stops a second listener from being registered. A failed registration is dropped,
     * so a later start can try again.
     */
    private static void startSensor() {
        altitude = -11000;
        startPressure = -1;
        latestPressure = -1;
        if ((registration == null)
                && FeatureGate.checkTier(Feature.BarometricAltimeter)
                && barometricAltimeter) {
            registration = new SensorRegistration(pressureListener);
            if (!registration.isRegistered()) {
                registration.unregister();
                registration = null;
            }
        }
    }

    static void stop() {
        clearState();
    }

    private static void clearState() {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
        altitude = -11000;
        startPressure = -1;
        latestPressure = -1;
    }
}
