/*
 * Base for location sources. It holds the last location, a listener for fixes and an optional
 * elevation lookup. startElevationLookup creates an ElevationCalibrator if the tier allows,
 * feedLocation passes samples to it, and its callbacks store the elevation or drop the calibrator.
 * Helper methods read the device's battery optimisation, power saving, GPS and location mode
 * settings.
 */
package com.lanteza.meter;

import android.content.Context;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;

abstract class LocationController
{
    abstract void onStart();

    abstract void onStop();

    abstract static class LocationListener
    {
        abstract void onLocation(LocationController controller, CoordinateConverter location);
    }

    private CoordinateConverter lastLocation;

    private LocationListener listener;

    private ElevationCalibrator elevationLookup;
    /**
     * Null until calibration reports an offset; after the lookup stops it keeps the last value.
     */
    private Double elevation;

    Double getElevation()
    {
        return elevation;
    }

    void startElevationLookup()
    {
        // Without the tier nothing is started, and a lookup that is already running is left alone.
        if(FeatureGate.checkTier(Feature.ElevationLookup))
        {
            if(elevationLookup != null)
            {
                return;
            }

            elevationLookup = new ElevationCalibrator();
            elevationLookup.setListener(new ElevationCalibrator.CalibrationListener()
            {
                @Override
                void onCalibrated(ElevationCalibrator calibrator, double elevationOffset)
                {
                    elevation = elevationOffset;
                }

                @Override
                void onCalibrationNeeded(ElevationCalibrator calibrator)
                {
                    // The calibrator is only dropped here, not released; the next
                    // startElevationLookup builds a new one.
                    elevationLookup = null;
                }
            });
        }
    }

    void stopElevationLookup()
    {
        if(elevationLookup != null)
        {
            // The listener is cleared before release, so no callback reaches this object
            // afterwards.
            elevationLookup.setListener(null);
            elevationLookup.release();
            elevationLookup = null;
        }
    }

    void feedLocation(CoordinateConverter location)
    {
        // Samples are ignored while no lookup is running.
        if(elevationLookup != null)
        {
            elevationLookup.onSample(location);
        }
    }

    LocationListener getListener()
    {
        return listener;
    }

    boolean isBatteryUnrestricted()
    {
        PowerManager powerManager =
            (PowerManager)MeterApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

        if (powerManager != null)
        {
            return powerManager.isIgnoringBatteryOptimizations(MeterApplication.getAppPackageName());
        }

        // Without a PowerManager the app is treated as unrestricted.
        return true;
    }

    boolean isPowerSaveOn()
    {
        PowerManager powerManager =
            (PowerManager)MeterApplication.getAppContext().getSystemService(Context.POWER_SERVICE);

        return (powerManager != null && powerManager.isPowerSaveMode());
    }

    boolean isGpsEnabled()
    {
        boolean gpsEnabled = false;

        LocationManager locationManager =
            (LocationManager)MeterApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null)
        {
            try
            {
                // A SecurityException is logged and GPS counts as off; a missing LocationManager
                // also leaves it off.
                gpsEnabled = (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            }
            catch (SecurityException ex)
            {
                ApplicationLog.logFormatted("LocationControllerFusedApi.gpsLocationProviderEnabled", "exception, %s", ex.toString());
            }
        }

        return gpsEnabled;
    }

    void setLastLocation(CoordinateConverter location)
    {
        lastLocation = location;
    }

    CoordinateConverter getLastLocation()
    {
        return lastLocation;
    }

    CoordinateConverter getLocation()
    {
        // Returns the same value as getLastLocation.
        return lastLocation;
    }

    void setListener(LocationListener listener)
    {
        this.listener = listener;
    }

    int getLocationMode()
    {
        try
        {
            return Settings.Secure.getInt(MeterApplication.getAppContext().getContentResolver(),
                Settings.Secure.LOCATION_MODE);
        }
        catch (Settings.SettingNotFoundException ex)
        {
            // When the setting is absent, high accuracy is assumed.
            return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        }
    }
}
