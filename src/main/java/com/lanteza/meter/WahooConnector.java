/*
 * Static facade over one shared HardwareConnector for BTLE and ANT sensors. start creates the
 * connector lazily and logs its version, startSearch starts it and registers an empty discovery
 * listener, and release or stop removes that listener, closes the connector and clears the field
 * so a later start builds a new one. Connection, device and readiness queries return null, an
 * empty list or false while no connector exists. Sensor-found callbacks are wrapped as DeviceEvent
 * objects for WahooDeviceConnection, and hardware state changes are logged and broadcast through
 * EventHub.
 */
package com.lanteza.meter;

import app.bike.ConnectionParams;
import app.command.DiscoveryListener;
import com.lanteza.meter.SensorHardware.HardwareConnector;
import app.link.HardwareState;
import app.link.SensorType;
import app.link.Transport;
import app.sensor.SensorConnection;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.ArrayList;

abstract class WahooConnector {
    /**
     * Pairs a sensor connection with a name; the hardware listener fills the name from the
     * suggested name it receives.
     */
    static final class DeviceEvent {
        final SensorConnection device;
        final String name;

        DeviceEvent(SensorConnection connection, String serialNumber) {
            device = connection;
            name = serialNumber;
        }
    }

    static void init() {
        // Only logs; the connector itself is created by start.
        ApplicationLog.logDebug("WahooDeviceConnector init");
    }

    static void stop() {
        release();
    }

    /**
     * Null params and transports other than BTLE and ANT give null; BTLE cuts the type name at
     * index 5, and ANT keeps the text after the last hyphen, so "X-Y-42" with its last hyphen at 3
     * is cut from 4, while a name with no hyphen is kept whole.
     */
    static String getDeviceAddress(ConnectionParams params) {
        String result = null;
        if (params != null) {
            result = params.typeName();
            Transport transport = params.getNetworkType();
            if (transport == Transport.BTLE) {
                result = AppUtils.substringFrom(result, 5);
            } else if (transport == Transport.ANT) {
                int index = result.lastIndexOf('-');
                if (index >= 0) {
                    result = AppUtils.substringFrom(result, index + 1);
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    static String getDeviceName(ConnectionParams params) {
        // params is dereferenced here without a check, unlike getDeviceAddress; a blank device
        // name falls back to a localized sensor-type label.
        String result = params.getDeviceName();
        if (AppUtils.isBlank(result)) {
            result = getSensorTypeName(params.getSensorType());
        }
        return result;
    }

    static ArrayList getConnectedDevices() {
        // With no connector the result is an empty list rather than null.
        ArrayList result = new ArrayList();
        if (hardwareConnector != null) {
            hardwareConnector.getDevices();
            result.addAll(hardwareConnector.getDevices());
        }
        return result;
    }

    static SensorConnection getConnection(ConnectionParams params) {
        return hardwareConnector != null ? hardwareConnector.getConnection(params) : null;
    }

    static boolean isAntReady() {
        return isReady(Transport.ANT);
    }

    static boolean isBtleReady() {
        return isReady(Transport.BTLE);
    }

    static boolean isAnyReady() {
        // BTLE is checked first, and ANT is queried only when BTLE is not ready.
        return isBtleReady() || isAntReady();
    }

    static boolean isReady(Transport transport) {
        // The field is read once into a local, so the null check and both calls use the same
        // connector even if release clears the field in between.
        HardwareConnector connector = hardwareConnector;
        return connector != null && connector.isStarted() && connector.getHardwareState(transport) == HardwareState.HARDWARE_READY;
    }

    static SensorConnection openConnection(ConnectionParams params, SensorConnection.SensorConnectionListener listener) {
        return hardwareConnector != null ? hardwareConnector.connect(params, listener) : null;
    }

    static SensorConnection openConnectionWithConfig(ConnectionParams params, CruxTrackCfg config, int flags, SensorConnection.SensorConnectionListener listener) {
        return hardwareConnector != null ? hardwareConnector.connectWithConfig(params, config, flags, listener) : null;
    }

    static void start() {
        // Only the first call creates a connector; later calls do nothing until release clears the
        // field.
        if (hardwareConnector == null) {
            try {
                hardwareConnector = new HardwareConnector(MeterApplication.getAppContext(), hardwareListener);
                ApplicationLog.logFormatted("Wahoo Version", "%s", hardwareConnector.getVersion());
            } catch (Exception e) {
                ApplicationLog.logFormatted("WahooDeviceConnector start", "exception, %s", e.toString());
                // Any exception from creation or version logging leaves the field null, so every
                // query then behaves as if no connector exists.
                hardwareConnector = null;
            }
        }
    }

    static boolean startSearch(Transport... transports) {
        // start runs first so a search can begin from a cold state; false means no connector could
        // be created.
        start();
        boolean result = false;
        if (hardwareConnector != null) {
            hardwareConnector.addSearchListener(searchListener, transports);
            result = true;
        }
        return result;
    }

    static void release() {
        if (hardwareConnector != null) {
            // The search listener is removed before close, and clearing the field lets start
            // create a fresh connector.
            hardwareConnector.removeSearchListener(searchListener);
            hardwareConnector.close();
            hardwareConnector = null;
        }
    }

    static boolean stopSearch() {
        // Only the search listener is removed; the connector stays open until release.
        boolean result = false;
        if (hardwareConnector != null) {
            hardwareConnector.removeSearchListener(searchListener);
            result = true;
        }
        return result;
    }

    static String getTypeName(Transport transport) {
        String result = null;
        // Only BTLE and ANT have labels; any other transport returns null.
        switch (transport) {
            case BTLE:
                result = AppUtils.getLocalized("SensorsBluetoothType");
                break;
            case ANT:
                result = AppUtils.getLocalized("SensorsAntPlusType");
                break;
        }
        return result;
    }

    private static String getSensorTypeName(SensorType sensor) {
        String result = null;
        // Sensor types without a case get the localized Unknown label.
        switch (sensor) {
            case HEARTRATE:
                result = AppUtils.getLocalized("SensorsHeartRateType");
                break;
            case BIKE_CADENCE:
                result = AppUtils.getLocalized("SensorsBikeCadenceType");
                break;
            case BIKE_SPEED:
                result = AppUtils.getLocalized("SensorsBikeSpeedType");
                break;
            case BIKE_POWER:
                result = AppUtils.getLocalized("SensorsBikePowerType");
                break;
            case FOOTPOD:
                result = AppUtils.getLocalized("SensorsFootPodType");
                break;
            case BIKE_SPEED_CADENCE:
                result = AppUtils.getLocalized("SensorsBikeSpeedCadenceType");
                break;
            case TEMP:
                result = AppUtils.getLocalized("SensorsThermometerType");
                break;
            case DISPLAY:
                result = AppUtils.getLocalized("SensorsDisplayType");
                break;
            default:
                result = AppUtils.getLocalized("Unknown");
                break;
        }
        return result;
    }

    private static HardwareConnector hardwareConnector;

    /**
     * All three discovery callbacks have empty bodies, so found, updated and lost devices are not
     * acted on here.
     */
    private static final DiscoveryListener searchListener = new DiscoveryListener() {
        @Override
        public void onDeviceFound(ConnectionParams connectionParams) {
        }
        @Override
        public void onDeviceUpdated(ConnectionParams connectionParams, int rssi) {
        }
        @Override
        public void onDeviceLost(ConnectionParams connectionParams) {
        }
    };

    private static final HardwareConnector.HardwareListener hardwareListener = new HardwareConnector.HardwareListener() {
        @Override
        public void onSensorFound(SensorConnection sensorConnection, String name, String suggestedName) {
            // The suggested name, not the name argument, becomes the event's name.
            DeviceEvent device = new DeviceEvent(sensorConnection, suggestedName);
            WahooDeviceConnection.updateDeviceEvent(device);
        }

        @Override
        public void onHardwareStateChanged(Transport networkType, HardwareState newState) {
            ApplicationLog.logFormatted("WahooDeviceConnector onHardwareConnectorStateChanged", "%s, %s", networkType.toString(), newState.toString());
            // The same notification is published for every transport and state, without either
            // value, so subscribers learn only that something changed and can query isReady for
            // details.
            EventHub.publish("DeviceSubsystemStateChangedNotification");
        }
    };
}
