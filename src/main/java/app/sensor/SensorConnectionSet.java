/*
 * Keeps at most one SensorConnection per device info. It creates connections on request and drops
 * them when they report disconnecting, disconnected or a disconnect request. Every connection it
 * creates reports back through one shared DeviceEventListener, which forwards commands, support
 * checks and firmware notices to this set's own listener. All access to the set is synchronized on
 * one holder object, and callers receive copies rather than the live set.
 */
package app.sensor;

import android.content.Context;

import app.bike.ConnectionParams;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.link.ConnectionState;
import app.link.Transport;
import app.log.TagLogger;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SensorConnectionSet {

    public interface SensorConnectionSetListener {
        void sendCommand(DiscoveryListener deviceCommand);

        CommandResult sendCommandAndWait(DiscoveryListener deviceCommand, Transport... transports);

        boolean supportsSensor(Transport ant);

        void onFirmwareUpdateRequired(SensorConnection sensorConnection, String message, String firmware);
    }

    private final Context context;

    private final SensorConnectionSetListener listener;

    private final TagLogger log;

    /**
     * Also serves as the lock for every read and write of the inner set.
     */
    private final ConnectionHolder connections = new ConnectionHolder();

    public SensorConnectionSet(Context context, String parent, SensorConnectionSetListener listener) {
        this.context = context;
        this.listener = listener;
        this.log = new TagLogger(parent + "-SensorConnectionSet");
        // The log prefix shows the current connection count, starting at zero and updated on each
        // add and remove.
        log.withPrefix("0");
    }

    private static class ConnectionHolder {

        final Set<SensorConnection> connections = new HashSet<SensorConnection>();

        ConnectionHolder() {
        }
    }

    @SuppressWarnings("unused")
    private void removeConnection(SensorConnection sensorConnection) {
        synchronized (connections) {
            if (connections.connections.remove(sensorConnection)) {
                log.debug("removeSensorConnection", sensorConnection);
                log.withPrefix("" + connections.connections.size());
            } else {
                log.info("removeSensorConnection already removed", sensorConnection);
            }
        }
    }

    @SuppressWarnings("unused")
    public void disconnectAll() {
        log.debug("disconnectAll");

        final Collection<SensorConnection> scs;

        synchronized (connections) {
            // The set is copied and cleared under the lock, and each disconnect runs outside it.
            // The removeConnection callbacks those disconnects trigger then find nothing left and
            // don't run while this lock is held.
            scs = new HashSet<SensorConnection>(connections.connections);
            connections.connections.clear();
        }

        for (SensorConnection sc : scs)
            sc.disconnect();

        log.withPrefix("0");
    }

    /**
     * Scans a snapshot by equals on device info and returns null when nothing matches.
     */
    public SensorConnection findConnection(ConnectionParams deviceinfo) {
        for (SensorConnection sc : getConnections()) {
            if (sc.getDeviceInfo().equals(deviceinfo))
                return sc;
        }
        return null;
    }

    public Collection<SensorConnection> getConnections() {
        synchronized (connections) {
            return new HashSet<SensorConnection>(connections.connections);
        }
    }

    /**
     * Find and create happen under one lock, so concurrent requests for equal device info yield a
     * single connection; the nested lock findConnection takes is reentrant. The listener argument
     * is only registered on a newly created connection, never on an existing one.
     */
    @SuppressWarnings("unused")
    public SensorConnection requestConnection(ConnectionParams device, CruxTrackCfg cfg,
                                              int sensorSampleRate, SensorConnection.SensorConnectionListener listener) {
        log.info("requestSensorConnection", device);
        SensorConnection sc;
        synchronized (connections) {
            sc = findConnection(device);
            if (sc == null) {
                log.info("requestSensorConnection not found, creating");
                // Creating the connection also starts the device connecting, and passing
                // deviceListener routes its lifecycle reports back into this set.
                sc = new SensorConnectionImpl(context, device, cfg, sensorSampleRate, deviceListener,
                        listener);
                connections.connections.add(sc);
                log.withPrefix("" + connections.connections.size());
            } else {
                log.info("requestSensorConnection already exists", sc);
            }
        }

        return sc;
    }

    private final SensorConnection.DeviceEventListener deviceListener = new SensorConnection.DeviceEventListener() {

        @Override
        public void sendCommand(DiscoveryListener deviceCommand) {
            listener.sendCommand(deviceCommand);
        }

        @Override
        public CommandResult sendCommandAndWait(DiscoveryListener deviceCommand, Transport... transports) {
            return listener.sendCommandAndWait(deviceCommand, transports);
        }

        @Override
        public boolean supportsSensor(Transport ant) {

            return listener.supportsSensor(ant);
        }


        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String currentVersion, final String requiredVersion) {
            log.debug("<< onFirmwareUpdateRequired", currentVersion, requiredVersion);
            listener.onFirmwareUpdateRequired(sensorConnection, currentVersion, requiredVersion);
        }

        @Override
        public void onDeviceConnectionStateChanged(SensorConnection sensorConnection, ConnectionState connectionState) {
            log.debug("<< SensorConnection onSensorConnectionStateChanged", sensorConnection, connectionState);
            // Both DISCONNECTING and DISCONNECTED remove the connection, so it leaves the set as
            // soon as teardown begins; other states leave it in place.
            switch (connectionState) {
                case DISCONNECTED:
                    removeConnection(sensorConnection);
                    break;
                case DISCONNECTING:
                    removeConnection(sensorConnection);
                    break;

                default:
                    break;

            }
        }

        @Override
        public void onDisconnectRequested(SensorConnection sensorConnection) {

            log.debug("<< onDeviceDisconnectRequested", sensorConnection);

            removeConnection(sensorConnection);
        }


    };


}
