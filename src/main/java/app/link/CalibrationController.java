package app.link;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.capability.TimedSpeedSource;
import app.log.TagLogger;
import app.units.LinearSpeed;

/**
 * The phone's GPS as the reference speed of a run calibration, for when no other source is
 * given: between start and stop it keeps the speed of the last fix.
 */
public class CalibrationController implements TimedSpeedSource {

    private static final TagLogger log = new TagLogger("CalibrationController");

    private LocationManager locationManager;

    private TimedSpeed last;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location.hasSpeed()) {
                synchronized (CalibrationController.this) {
                    last = new TimedSpeed(location.getTime(), LinearSpeed.fromMps(location.getSpeed()));
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Without the GPS or the location permission no speed ever comes, which the calibration sees
     * as a missing reference.
     */
    public synchronized void start(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener, Looper.getMainLooper());
        } catch (RuntimeException e) {
            log.error("start", e);
        }
    }

    public synchronized void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
        }
        last = null;
    }

    /**
     * Forgets the last speed, so that only fixes from now on count.
     */
    public synchronized void reset() {
        last = null;
    }

    @Override
    public synchronized TimedSpeed getTimedSpeed() {
        return last;
    }
}
