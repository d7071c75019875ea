/*
 * Defines a connection to one sensor device plus two callback interfaces. The connection calls one
 * on its owner for commands and lifecycle; the other serves parties watching state, errors and
 * capabilities.
 */
package app.sensor;

import app.bike.ConnectionParams;
import app.capability.SensorMessages;
import app.capability.SensorMessages.MessageType;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.Transport;

import java.util.Collection;

public interface SensorConnection {
   public void disconnect();

    public boolean isConnected();

    public void removeListener(
            SensorConnectionListener listener);

    public SensorMessages getCapability(
            SensorMessages.MessageType messageType);

    /**
     * In SensorConnectionImpl this returns the capabilities recorded for the device info, whereas
     * getCapabilities returns the device's own channels.
     */
    public Collection<MessageType> getDevices();

    public AbstractDevice getDevice();

    public ConnectionParams getDeviceInfo();

    public Collection<MessageType> getCapabilities();

    public ConnectionState getConnectionState();

    /**
     * Implemented by the owner of connections. SensorConnectionImpl forwards device commands and
     * support checks through it, and reports disconnect requests and each real state change, which
     * SensorConnectionSet uses to drop connections.
     */
    public interface DeviceEventListener {

        public void sendCommand(DiscoveryListener deviceCommand);

        public CommandResult sendCommandAndWait(DiscoveryListener deviceCommand, Transport... transports);

        public boolean supportsSensor(Transport ant);

        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, String requiredVersion);

        public void onDeviceConnectionStateChanged(SensorConnection sensorConnection, ConnectionState connectionState);

        public void onDisconnectRequested(SensorConnection sensorConnection);

    }

    public interface SensorConnectionListener {

        public void onConnectionStateChanged(SensorConnection sensorConnection, ConnectionState connectionState);

        public void onError(SensorConnection sensorConnection, DeviceError deviceError);


        public void onCapabilityDetected(SensorConnection sensorConnection, SensorMessages.MessageType newCapabilityDetected);

    }

}
