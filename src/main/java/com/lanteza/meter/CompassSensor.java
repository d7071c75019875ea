/*
 * Turns the device's rotation-vector sensor into a compass heading in degrees and passes it to the
 * overlay's ScaleListener. onStart registers the sensor listener and onStop unregisters it. Each
 * sensor event in between is turned into an azimuth and shifted into 0–360. When
 * declinationEnabled is set, the event adds the declination that onEvent last computed from the
 * converter's position. After the first report, a heading is reported only when it is at least two
 * degrees away from the last one, which lastHeading and hasLastHeading keep across events.
 */
package com.lanteza.meter;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class CompassSensor extends MapOverlay {

    /**
     * A 3x3 matrix in row-major order, allocated once in the constructor and overwritten by every
     * rotation-vector event, so events allocate no new matrix.
     */
    private final float[] rotationMatrix;
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The rotation vector is the sensor registered in onStart.
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                // Fills rotationMatrix in place from the rotation-vector values. getOrientation on
                // the next lines reads from it.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientation);
                // orientation[0] is the azimuth in radians, in the range -π..π, so compassDegrees
                // starts in -180..180.
                float compassDegrees = (float) Math.toDegrees(orientation[0]);
                // Moves negative azimuths into 0..360, for example -90 becomes 270. 0..180 is
                // unchanged.
                if (compassDegrees < 0.0f) {
                    compassDegrees = compassDegrees + 180.0f + 180.0f;
                }

                // Adding the declination can push the heading past 360 or below 0, so the two
                // checks below wrap it back.
                if (declinationEnabled) {
                    compassDegrees += declination;
                }

                // Wraps once upward overflow, for example 355 + 10 = 365 becomes 5. A value of
                // exactly 360 is left as 360.
                if (compassDegrees > 360.0f) {
                    compassDegrees -= 360.0f;
                }

                // Wraps a negative result, for example 2 + (-5) = -3 becomes 357.
                if (compassDegrees < 0.0f) {
                    compassDegrees += 360.0f;
                }

                // Without a listener nothing is reported and lastHeading is not updated, so the
                // next event with a listener is compared against the older heading.
                MapOverlay.ScaleListener listener = getListener();
                if (listener != null) {
                    if (hasLastHeading) {
                        // Takes the shorter way round the circle. For a last heading of 359 and a
                        // new one of 1, |delta| = 358, which becomes 2 and is reported. For a new
                        // heading of 0.5, delta becomes 1.5 and the event is dropped.
                        float delta = compassDegrees - lastHeading;
                        if (delta < 0.0f) {
                            delta = -delta;
                        }

                        if (delta > 180.0f) {
                            delta = 360.0f - delta;
                        }

                        // Ignore heading changes below two degrees.
                        if (delta < 2.0f) {
                            return;
                        }
                    }

                    listener.onScale(CompassSensor.this, compassDegrees);
                    // Updated only when a heading is reported. Slow drift therefore builds up
                    // against the last reported value until it reaches two degrees.
                    lastHeading = compassDegrees;
                    hasLastHeading = true;
                }
            }

        }
    };
    private SensorManager sensorManager;
    private Sensor compassSensor;
    /**
     * Read on every sensor event to decide whether declination is added.
     */
    private boolean declinationEnabled;
    /**
     * Magnetic declination in degrees, refreshed by onEvent while declinationEnabled is set.
     */
    private float declination;
    private float lastHeading;
    private boolean hasLastHeading;

    public CompassSensor() {
        rotationMatrix = new float[9];
    }

    @Override
    void onStart() {
        // Clearing this makes the first heading after each start always reported, whatever was
        // reported before the last stop.
        hasLastHeading = false;
        // The sensor service is looked up through the application context. A missing service or a
        // missing rotation-vector sensor leaves the overlay without heading updates.
        sensorManager = (SensorManager) MeterApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (compassSensor != null) {
                // SENSOR_DELAY_GAME asks Android for a faster rate than the normal UI delay.
                sensorManager.registerListener(sensorListener, compassSensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }

    }

    @Override
    void onStop() {
        // Unregisters only when onStart found both the service and the sensor. Clearing both
        // fields makes a second onStop do nothing.
        if (sensorManager != null && compassSensor != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
            if (compassSensor != null) {
                compassSensor = null;
            }

        }
    }

    @Override
    void onEvent(CoordinateConverter converter) {
        // GeomagneticField takes latitude, longitude, altitude and a time in milliseconds.
        // getDeclination gives degrees, positive east, which the sensor callback adds to the
        // heading.
        if (declinationEnabled) {
            GeomagneticField field = new GeomagneticField((float) converter.getLatitude(),
                    (float) converter.getLongitude(),
                    (float) converter.getAltitude(),
                    System.currentTimeMillis());
            declination = field.getDeclination();
        }

    }
}
