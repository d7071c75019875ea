/*
 * Exposes the phone's own barometer, temperature and accelerometer sensors as discoverable
 * devices. Starting discovery queries the platform SensorManager, fills the sensors set with a
 * connection description for each sensor type found, and posts a main-looper task that reports
 * them to the listener. The same set drives getHardwareState and getDiscoveredDevices, so both
 * reflect only the last discovery run and fall back to unsupported or empty once stopDiscovery
 * clears the set.
 */
package app.hardware.stack;

import app.bike.AccelerometerConnectionParams;
import app.bike.BarometerConnectionParams;
import app.bike.ConnectionParams;
import app.bike.TemperatureSensor;
import app.command.CommandResult.DiscoveryStatus;
import app.link.HardwareState;
import app.link.Transport;
import app.log.TagLogger;
import app.log2.NamedHandler;
import app.stack.BaseStack;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InternalStack extends BaseStack {

    private static final TagLogger LOG = new TagLogger("InternalStack");

    /**
     * Emptied at the start of each scan and by stopDiscovery; it serves both as the device list
     * and as the hardware-support signal.
     */
    private final Set<ConnectionParams> sensors = new HashSet<>();

    /**
     * Bound to the main looper, so onDeviceFound callbacks arrive there after updateDiscovery has
     * already returned.
     */
    private final NamedHandler handler = NamedHandler.forMainLooper("InternalStack");

    /**
     * True only after a scan found at least one sensor; cleared by stopDiscovery.
     */
    private boolean discovering;

    //
    // Live cycle
    //

    public InternalStack(Context context, StackListener listener) {
        super(context, listener);
    }

    //
    // BaseStack
    //

    @Override
    protected TagLogger getLogger() {
        return LOG;
    }

    @Override
    public HardwareState getHardwareState() {
        // Before the first discovery, or after stopDiscovery, the set is empty and this reports
        // HARDWARE_NOT_SUPPORTED even on a device that has sensors.
        if (sensors.isEmpty()) {
            return HardwareState.HARDWARE_NOT_SUPPORTED;
        } else {
            return HardwareState.HARDWARE_READY;
        }
    }

    @Override
    public Transport getStackType() {
        return Transport.INTERNAL;
    }

    @Override
    public void getDiscoveredDevices(Set<ConnectionParams> devices) {
        devices.addAll(sensors);
    }

    @Override
    public void updateDiscovery(Set<Transport> activeTransports, Map<Transport, DiscoveryStatus> discoveryStatusMap) {
        // A status entry is written only when this transport is active; stopping leaves the map
        // unchanged.
        if (activeTransports.contains(Transport.INTERNAL)) {
            DiscoveryStatus status = startDiscovery();
            discoveryStatusMap.put(Transport.INTERNAL, status);
        } else {
            stopDiscovery();
        }
    }

    //
    // Discovery
    //

    private DiscoveryStatus startDiscovery() {
        // Repeated start requests while discovery is on return early without rescanning or
        // reporting the devices again.
        if (discovering) {
            LOG.warn("startDiscovery DISCOVERY_ALREADY_IN_PROGRESS");
            return DiscoveryStatus.DISCOVERY_ALREADY_IN_PROGRESS;
        }
        // Cleared first so a rescan holds only the sensors present now.
        sensors.clear();
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            final Sensor sensor0 = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            if (sensor0 != null) {
                LOG.info("startDiscovery BAROM name=", sensor0.getName());
                LOG.info("startDiscovery BAROM vendor=", sensor0.getVendor());
                LOG.info("startDiscovery BAROM version=", sensor0.getVersion());
                LOG.info("startDiscovery BAROM reporting=", reportingModeName(sensor0));
                BarometerConnectionParams sensor = new BarometerConnectionParams(3);
                sensors.add(sensor);
            } else {
                LOG.info("startDiscovery BAROM not found");
            }

            final Sensor sensor7 = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
            if (sensor7 != null) {
                LOG.info("startDiscovery TEMP name=", sensor7.getName());
                LOG.info("startDiscovery TEMP vendor=", sensor7.getVendor());
                LOG.info("startDiscovery TEMP version=", sensor7.getVersion());
                LOG.info("startDiscovery TEMP reporting=", reportingModeName(sensor7));
                // The platform sensor type is passed in, so the plain and ambient temperature
                // entries carry different types.
                TemperatureSensor sensor = new TemperatureSensor(sensor7.getType(), 3);
                sensors.add(sensor);
            } else {
                LOG.info("startDiscovery TEMP not found");
            }

            final Sensor sensor13 = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (sensor13 != null) {
                LOG.info("startDiscovery AMB-TEMP name=", sensor13.getName());
                LOG.info("startDiscovery AMB-TEMP vendor=", sensor13.getVendor());
                LOG.info("startDiscovery AMB-TEMP version=", sensor13.getVersion());
                LOG.info("startDiscovery AMB-TEMP reporting=", reportingModeName(sensor13));
                TemperatureSensor sensor = new TemperatureSensor(sensor13.getType(), 3);
                sensors.add(sensor);
            } else {
                LOG.info("startDiscovery AMB-TEMP not found");
            }

            final Sensor sensor1 = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor1 != null) {
                LOG.info("startDiscovery ACCEL name=", sensor1.getName());
                LOG.info("startDiscovery ACCEL vendor=", sensor1.getVendor());
                LOG.info("startDiscovery ACCEL version=", sensor1.getVersion());
                LOG.info("startDiscovery ACCEL reporting=", reportingModeName(sensor1));
                AccelerometerConnectionParams sensor = new AccelerometerConnectionParams(3);
                sensors.add(sensor);
            } else {
                LOG.info("startDiscovery ACCEL not found");
            }
        } else {
            LOG.warn("startDiscovery SENSOR_SERVICE not found");
        }

        if (!sensors.isEmpty()) {
            // The runnable reads the set when it runs, not when it is posted, so if the set is
            // cleared before then nothing is reported.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionParams sensor : sensors) {
                        listener.onDeviceFound(sensor);
                    }
                }
            });
            // Set only on success, so a scan that found nothing leaves discovering false and the
            // next start request scans again.
            discovering = true;
            return DiscoveryStatus.SUCCESS;
        } else {
            LOG.error("startDiscovery no sensors found");
            // Reached both when the sensor service is missing and when it offers none of the four
            // sensor types.
            return DiscoveryStatus.HARDWARE_NOT_SUPPORTED;
        }
    }

    private void stopDiscovery() {
        LOG.info("stopDiscovery");
        discovering = false;
        sensors.clear();
    }

    /**
     * Turns the reporting mode into a log label; a mode value matching none of the four cases, say
     * 7, gives "UNKOWN_7".
     */
    private static String reportingModeName(Sensor sensor) {
        switch (sensor.getReportingMode()) {
            default:
                return "UNKOWN_" + sensor.getReportingMode();
            case Sensor.REPORTING_MODE_CONTINUOUS:
                return "CONTINUOUS";
            case Sensor.REPORTING_MODE_ON_CHANGE:
                return "ON_CHANGE";
            case Sensor.REPORTING_MODE_ONE_SHOT:
                return "ONE_SHOT";
            case Sensor.REPORTING_MODE_SPECIAL_TRIGGER:
                return "SPECIAL_TRIGGER";
        }
    }
}
