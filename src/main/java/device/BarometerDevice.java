/*
 * Turns the phone's pressure sensor into a device. connect() registers the PressureHelper with the
 * base class and subscribes a listener at the delay from the connection params. After that, each
 * sensor event hands its first value and timestamp to the helper. disconnect() unsubscribes that
 * same listener. The device reports a fixed connected state, acts as its own helper host, and
 * answers capability requests by notifying its listener straight away.
 */
package device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import activity.download.CharacteristicHelper;
import activity.download.PressureHelper;
import app.bike.BarometerConnectionParams;
import app.capability.SensorMessages;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.log.LogHelper;

/**
 * Device backed by the phone's pressure sensor. Readings, in millibar, go to a PressureHelper.
 */
public class BarometerDevice extends AbstractDevice implements CharacteristicHelper.HelperHost {

    private final PressureHelper processor;

    public BarometerDevice(Context context, BarometerConnectionParams params, AbstractDevice.DeviceListener listener) {
        super(context, params, listener);
        // The helper gets this device as its host, and getDataHelper returns the same device, so
        // both sides share one host.
        this.processor = new PressureHelper(this);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Events with no values array are dropped; values[0] is the pressure reading in
            // millibar, and timestamp is the event time the sensor framework stamped.
            if (sensorEvent == null || sensorEvent.values == null) return;
            processor.onPressureChanged(sensorEvent.values[0], sensorEvent.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected String getName() {
        return "BarometerDevice";
    }

    /**
     * Starts readings at the configured rate. Nothing happens without a sensor service.
     */
    @Override
    public void connect() {
        LogHelper.info(getName(), "connect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor service, connect returns before the helper is registered, so nothing is
        // set up at all.
        if (sensorManager == null) return;
        registerHelper(processor);
        Sensor pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // The cast assumes getConfig holds the BarometerConnectionParams passed to the
        // constructor.
        sensorManager.registerListener(sensorListener, pressureSensor,
                ((BarometerConnectionParams) getConfig()).getSensorDelay());
    }

    @Override
    public void disconnect() {
        LogHelper.info(getName(), "disconnect");
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        // Only this listener instance is removed, the same object connect registered.
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    protected CharacteristicHelper.HelperHost getDataHelper() {
        return this;
    }

    /** A phone sensor is always there. */
    @Override
    public ConnectionState getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public boolean isEnabledHost() {
        return getConnectionState().isConnected();
    }

    @Override
    public void requestCapability(SensorMessages.MessageType type) {
        // No request goes to any hardware; the listener hears at once that data of this type
        // changed.
        getListener().onDataChanged(this, type);
    }
}
