/*
 * Wraps the phone's accelerometer and gyroscope as a device. connect registers one listener for
 * both sensors at the configured delay. The listener keeps the latest gyroscope vector and passes
 * each accelerometer event to the AccelerometerFeature: a copy of its values, that vector and the
 * event timestamp. disconnect removes the listener from every sensor. The device reports itself
 * connected no matter what, and capability requests are answered at once through the device
 * listener.
 */
package device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import activity.download.AccelerometerFeature;
import activity.download.CharacteristicHelper;
import app.bike.AccelerometerConnectionParams;
import app.capability.SensorMessages;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.log.LogHelper;

/**
 * Device backed by the phone's accelerometer, with the latest gyroscope reading alongside.
 * Readings go to an AccelerometerFeature.
 */
public class AccelerometerDevice extends AbstractDevice implements CharacteristicHelper.HelperHost {

    /**
     * Built in the constructor with this device as its host; it receives every accelerometer
     * reading.
     */
    private final AccelerometerFeature processor;

    /** The latest gyroscope values, null until the first; written on the sensor thread. */
    private volatile float[] gyro;

    public AccelerometerDevice(Context context, AccelerometerConnectionParams params, AbstractDevice.DeviceListener listener) {
        super(context, params, listener);
        this.processor = new AccelerometerFeature(this);
    }

    /**
     * One listener serves both sensors and routes each event by its sensor type.
     */
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Events without values are dropped.
            if (sensorEvent == null || sensorEvent.values == null) return;
            // Any event not from a gyroscope, including one with a null sensor, is treated as an
            // accelerometer reading.
            if (sensorEvent.sensor != null && sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                // A copy, so the stored vector does not change if the framework reuses the event
                // object.
                gyro = sensorEvent.values.clone();
            } else {
                // gyro is null until the first gyroscope event. The timestamp is the event time in
                // nanoseconds.
                processor.onAccelerometer(sensorEvent.values.clone(), gyro, sensorEvent.timestamp);
            }
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected String getName() {
        return "AccelerometerDevice";
    }

    /**
     * Starts readings at the configured rate. Nothing happens without a sensor service.
     */
    @Override
    public void connect() {
        LogHelper.info(getName(), "connect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service it returns before anything is registered, the helper included.
        if (sensorManager == null) return;
        registerHelper(processor);
        // The same delay is used for both the accelerometer and the gyroscope.
        int delay = ((AccelerometerConnectionParams) getConfig()).getSensorDelay();
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // The gyroscope is optional; without it gyro stays null and every reading carries null.
        if (gyroscope != null) {
            sensorManager.registerListener(sensorListener, gyroscope, delay);
        }
    }

    @Override
    public void disconnect() {
        LogHelper.info(getName(), "disconnect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        // Removes the listener from both sensors at once.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    protected CharacteristicHelper.HelperHost getDataHelper() {
        return this;
    }

    /** A phone sensor is always there. */
    @Override
    public ConnectionState getConnectionState() {
        // Fixed value that does not depend on connect having run or succeeded.
        return ConnectionState.CONNECTED;
    }

    @Override
    public boolean isEnabledHost() {
        // Follows getConnectionState, so it is always true.
        return getConnectionState().isConnected();
    }

    @Override
    public void requestCapability(SensorMessages.MessageType type) {
        // Nothing is sent to a sensor; the listener is told at once about the requested type.
        getListener().onDataChanged(this, type);
    }
}
