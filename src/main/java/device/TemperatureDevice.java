/*
 * Reads an Android temperature sensor and passes each reading to a TemperatureFeature, which is
 * registered as the capability helper. connect looks up the default sensor of the configured type
 * and registers a listener with the configured delay, and disconnect unregisters it. The reported
 * connection state is always CONNECTED, so the host always counts as enabled.
 */
package device;

import app.link.ConnectionState;

import app.capability.SensorMessages;

import activity.download.CharacteristicHelper;
import activity.download.TemperatureFeature;

import app.bike.TemperatureSensor;

import app.device.core.AbstractDevice;

import app.log.LogHelper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class TemperatureDevice extends AbstractDevice implements CharacteristicHelper.HelperHost {

    /**
     * Registered as the helper in connect and fed every reading from sensorListener.
     */
    private final TemperatureFeature processor;

    public TemperatureDevice(Context context, TemperatureSensor sensor,
                             AbstractDevice.DeviceListener listener) {
        super(context, sensor, listener);
        this.processor = new TemperatureFeature(this);
    }

    @Override
    protected String getName() {
        return "TempDevice";
    }

    @Override
    public void disconnect() {
        LogHelper.info("TempDevice", "disconnect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // If the service is unavailable, the method returns without doing anything.
        if (sensorManager == null)
            return;

        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    protected CharacteristicHelper.HelperHost getDataHelper() {
        return this;
    }

    @Override
    public ConnectionState getConnectionState() {
        // Fixed value, independent of whether the sensor listener is registered.
        return ConnectionState.CONNECTED;
    }

    @Override
    public boolean isEnabledHost() {
        // not enabled if not connected
        return getConnectionState().isConnected();
    }

    @Override
    public void requestCapability(SensorMessages.MessageType type) {
        getListener().onDataChanged(this, type);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent == null)
                return;

            if (sensorEvent.values == null)
                return;

            // The first value of the event is taken as degrees Celsius and passed on with the
            // event's nanosecond timestamp.
            double tempC = sensorEvent.values[0];
            processor.onTemperature(tempC, sensorEvent.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };


    @Override
    public void connect() {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null)
            return;

        TemperatureSensor sensor = (TemperatureSensor) getConfig();
        Sensor temperatureSensor = sensorManager.getDefaultSensor(sensor.getAndroidSensorType());

        // The helper is registered before the listener, so it is in place when the first reading
        // arrives.
        registerHelper(processor);

        // Sensor type and delay both come from the TemperatureSensor configuration.
        sensorManager.registerListener(sensorListener, temperatureSensor, sensor.getSensorDelay());
    }
}
