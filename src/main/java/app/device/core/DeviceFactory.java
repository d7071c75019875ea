/*
 * Builds the AbstractDevice that matches a connection config's transport, casting the config to
 * that transport's own params class before handing it on. BTLE and the three ANT transports also
 * receive the crux track config and track id. GPS, internal sensors and simulated devices take
 * only the context, params and listener. Internal sensors are chosen a second time, by sensor
 * type. Any unhandled transport or sensor type is logged as an assertion failure and yields a
 * StubDevice, so callers get a device object rather than null.
 */
package app.device.core;

import activity.download.CharacteristicHelper;

import android.content.Context;

import ant.device.AntDeviceFactory;

import app.bike.AccelerometerConnectionParams;
import app.bike.AntConnectionParams;
import app.bike.BarometerConnectionParams;
import app.bike.BikeModel;
import app.bike.BtleConnectionParams;
import app.bike.ConnectionParams;
import app.bike.GpsConnectionParams;
import app.bike.DeviceInfoImpl;
import app.bike.TemperatureSensor;

import app.capability.SensorMessages;

import app.link.ConnectionState;
import app.link.SensorType;
import app.link.Transport;

import app.log.LogHelper;

import ble.gatt.BtleDevice;

import com.ralrevio.crux.track.CruxTrackCfg;

import device.AccelerometerDevice;
import device.BarometerDevice;
import device.GpsDevice;
import device.TemperatureDevice;

import sim.SimDeviceFactory;

public abstract class DeviceFactory {

    public static AbstractDevice create(Context app, ConnectionParams config, CruxTrackCfg cfg, int trackId, AbstractDevice.DeviceListener listener) {
        final Transport networkType = config.getNetworkType();
        // Each case casts the config to the params class its transport expects. A config whose
        // class does not match its network type fails here with ClassCastException.
        switch (networkType) {
            case BTLE:
                BtleConnectionParams btleInfo = (BtleConnectionParams) config;
                return new BtleDevice(app, btleInfo, cfg, trackId, listener);
            case ANT_PIONEER:
            case ANT_SHIMANO:
            case ANT:
                AntConnectionParams antInfo = (AntConnectionParams) config;
                return AntDeviceFactory.create(app, antInfo, cfg, trackId, listener);
            case GPS:
                GpsConnectionParams gpsInfo = (GpsConnectionParams) config;
                return new GpsDevice(app, gpsInfo, listener);
            case INTERNAL:
                final SensorType sensorType = config.getSensorType();
                // Every branch of this inner switch returns, so INTERNAL never falls through into
                // SIM.
                switch (sensorType) {
                    case BAROM:
                        BarometerConnectionParams barInfo = (BarometerConnectionParams) config;
                        return new BarometerDevice(app, barInfo, listener);
                    case TEMP:
                        TemperatureSensor tempInfo = (TemperatureSensor) config;
                        return new TemperatureDevice(app, tempInfo, listener);
                    case ACCEL:
                        AccelerometerConnectionParams accInfo = (AccelerometerConnectionParams) config;
                        return new AccelerometerDevice(app, accInfo, listener);
                    default:
                        LogHelper.assertFailed("Invalid sensorType", sensorType);
                        return new StubDevice(app, config, listener); }
            case SIM:
                DeviceInfoImpl simInfo = (DeviceInfoImpl) config;
                return SimDeviceFactory.create(app, simInfo, listener);
            default:
                LogHelper.assertFailed("Invalid networkType", networkType);
                return new StubDevice(app, config, listener);
        }
    }

    /**
     * Inert placeholder device. Connect and disconnect do nothing, its state is always
     * DISCONNECTED, and it keeps the base getSensor, so no crux helpers are ever created for it.
     */
    private static class StubDevice extends AbstractDevice {

        StubDevice(Context app, ConnectionParams config, DeviceListener listener) {
            super(app, config, listener);
        }

        @Override
        protected String getName() {
            return "StubDevice";
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public ConnectionState getConnectionState() {
            return ConnectionState.DISCONNECTED;
        }

        /**
         * This host reports itself disabled, answers every capability lookup with null and ignores
         * capability requests.
         */
        final CharacteristicHelper.HelperHost host = new CharacteristicHelper.HelperHost() {
            @Override
            public boolean isEnabledHost() {
                return false;
            }

            @Override
            public BikeModel getQuality() {
                return BikeModel.GENERIC_HEARTRATE;
            }

            @Override
            public SensorMessages getHelperFor(SensorMessages.MessageType msgType) {
                return null;
            }

            @Override
            public void requestCapability(SensorMessages.MessageType msgType) {
            }
        };

        @Override
        protected CharacteristicHelper.HelperHost getDataHelper() {
            return host;
        }
    }


}
