/*
 * Puts the app's radio and location stacks behind one connector that the rest of the app drives.
 * The connector builds one stack per transport up front and keeps a map from each active search to
 * the transports it asked for. After every change to that map, it hands the union of those
 * transports to every stack. The stacks call back into the connector as their listener: device
 * events go out to each registered search, while hardware state and firmware notices go to the
 * single HardwareListener. After close() stops discovery and empties the stacks, lookups report no
 * support and connects return null.
 */
package com.lanteza.meter;

import android.content.Context;
import android.content.pm.PackageManager;

import ant.service.AntRadioStack;

import app.bike.ConnectionParams;
import app.bluetooth.BluetoothLeStack;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.hardware.stack.GpsStack;
import app.hardware.stack.InternalStack;
import app.hardware.stack.SimStack;
import app.link.HardwareState;
import app.link.Transport;
import app.sensor.SensorConnection;
import app.stack.BaseStack;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The sensor hardware as the app reaches it through the SDK.
 */
final class SensorHardware {

    /**
     * Only a holder for the nested connector; it cannot be instantiated.
     */
    private SensorHardware() {
    }

    /**
     * Owns one SDK stack per transport: it runs discovery while someone searches, makes the
     * connections and reports hardware changes and firmware requirements to its listener.
     */
    static final class HardwareConnector implements BaseStack.StackListener {

        /**
         * Receives the stack events that are not about discovery: hardware state per transport and
         * firmware notices.
         */
        interface HardwareListener {
            /**
             * A connected sensor needs other firmware: its current version and the required one.
             */
            void onSensorFound(SensorConnection sensorConnection, String name, String suggestedName);

            void onHardwareStateChanged(Transport networkType, HardwareState newState);
        }

        private final Context context;
        private final HardwareListener listener;
        private final Map<Transport, BaseStack> stacks = new EnumMap<>(Transport.class);
        /**
         * Guarded by synchronizing on the map itself; insertion order decides the order in which
         * searches receive device events.
         */
        private final Map<DiscoveryListener, Set<Transport>> searches = new LinkedHashMap<>();
        /**
         * True from construction until close(); nothing sets it back, and close() empties the
         * stacks anyway.
         */
        private boolean started;

        HardwareConnector(Context context, HardwareListener listener) {
            this.context = context;
            this.listener = listener;
            // Each of the five stacks gets this connector as its listener, so their callbacks
            // below feed back into it.
            stacks.put(Transport.BTLE, new BluetoothLeStack(context, this));
            stacks.put(Transport.ANT, new AntRadioStack(context, this));
            stacks.put(Transport.GPS, new GpsStack(context, this));
            stacks.put(Transport.INTERNAL, new InternalStack(context, this));
            stacks.put(Transport.SIM, new SimStack(context, this));
            started = true;
        }

        String getVersion() {
            try {
                // The app's own version name; null if the package lookup fails.
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        boolean isStarted() {
            return started;
        }

        HardwareState getHardwareState(Transport transport) {
            BaseStack stack = stacks.get(transport);
            // A transport without a stack, which is every transport after close(), reads as
            // unsupported.
            return stack != null ? stack.getHardwareState() : HardwareState.HARDWARE_NOT_SUPPORTED;
        }

        /**
         * Discovery runs on every transport that some search asks for.
         */
        void addSearchListener(DiscoveryListener searchListener, Transport... transports) {
            search(searchListener, transports);
        }

        private Map<Transport, CommandResult.DiscoveryStatus> search(DiscoveryListener searchListener, Transport... transports) {
            // The EnumSet drops duplicate transports; with no transports the listener still gets
            // device events but widens no discovery.
            Set<Transport> wanted = EnumSet.noneOf(Transport.class);
            for (Transport transport : transports) {
                wanted.add(transport);
            }
            synchronized (searches) {
                // Putting an existing listener replaces its earlier transports instead of adding
                // to them.
                searches.put(searchListener, wanted);
            }
            // Runs after the lock is released, so stacks are never called while searches is held.
            return updateDiscovery();
        }

        void removeSearchListener(DiscoveryListener searchListener) {
            synchronized (searches) {
                searches.remove(searchListener);
            }
            updateDiscovery();
        }

        private Map<Transport, CommandResult.DiscoveryStatus> updateDiscovery() {
            Set<Transport> active = EnumSet.noneOf(Transport.class);
            synchronized (searches) {
                // Union of all searches: with A on {BTLE, ANT} and B on {ANT, GPS}, discovery
                // covers BTLE, ANT and GPS; removing A leaves ANT and GPS.
                for (Set<Transport> transports : searches.values()) {
                    active.addAll(transports);
                }
            }
            Map<Transport, CommandResult.DiscoveryStatus> statuses = new EnumMap<>(Transport.class);
            // Every stack gets the whole set and the same status map; the returned map holds
            // whatever the stacks put in it.
            for (BaseStack stack : stacks.values()) {
                stack.updateDiscovery(active, statuses);
            }
            return statuses;
        }

        /**
         * The devices the running discoveries have found.
         */
        Collection<ConnectionParams> getDevices() {
            // A device reported by more than one stack appears once, as far as ConnectionParams
            // equality goes.
            Set<ConnectionParams> devices = new HashSet<>();
            for (BaseStack stack : stacks.values()) {
                stack.getDiscoveredDevices(devices);
            }
            return devices;
        }

        SensorConnection connect(ConnectionParams params, SensorConnection.SensorConnectionListener connectionListener) {
            return connectWithConfig(params, null, 0, connectionListener);
        }

        SensorConnection connectWithConfig(ConnectionParams params, CruxTrackCfg config, int sessionId,
                                           SensorConnection.SensorConnectionListener connectionListener) {
            BaseStack stack = stacks.get(params.getNetworkType());
            // The stack is chosen by the params' network type; null when no stack exists for it.
            return stack != null ? stack.createSensorConnection(params, config, connectionListener, sessionId) : null;
        }

        SensorConnection getConnection(ConnectionParams params) {
            for (BaseStack stack : stacks.values()) {
                for (SensorConnection connection : stack.getConnections()) {
                    // The first match wins, with stacks scanned in transport enum order; null if
                    // no stack holds a connection for these params.
                    if (params.equals(connection.getDeviceInfo())) {
                        return connection;
                    }
                }
            }
            return null;
        }

        void close() {
            synchronized (searches) {
                searches.clear();
            }
            // This runs with no searches left, so each stack is handed an empty transport set
            // while it is still present; clearing the stacks first would skip that.
            updateDiscovery();
            for (BaseStack stack : stacks.values()) {
                stack.shutdown();
            }
            stacks.clear();
            started = false;
        }

        private ArrayList<DiscoveryListener> getSearches() {
            synchronized (searches) {
                // A copy taken under the lock, so the callbacks below notify listeners outside it,
                // and a listener may add or remove searches while being notified.
                return new ArrayList<>(searches.keySet());
            }
        }

        @Override
        public void onDeviceFound(ConnectionParams connectionParams) {
            for (DiscoveryListener search : getSearches()) {
                // Device events reach every search, whatever transports it asked for.
                search.onDeviceFound(connectionParams);
            }
        }

        @Override
        public void onDeviceUpdated(ConnectionParams connectionParams, int rssi) {
            for (DiscoveryListener search : getSearches()) {
                search.onDeviceUpdated(connectionParams, rssi);
            }
        }

        @Override
        public void onDeviceLost(ConnectionParams connectionParams) {
            for (DiscoveryListener search : getSearches()) {
                search.onDeviceLost(connectionParams);
            }
        }

        @Override
        public void onHardwareStateChanged(BaseStack stack, HardwareState state) {
            // The transport reported is the stack's own type.
            listener.onHardwareStateChanged(stack.getStackType(), state);
        }

        /**
         * A connection stops the discovery it started to find its device.
         */
        @Override
        public void sendCommand(DiscoveryListener deviceCommand) {
            // Takes the same path as removeSearchListener, so discovery shrinks to the remaining
            // searches.
            removeSearchListener(deviceCommand);
        }

        @Override
        public CommandResult sendCommandAndWait(DiscoveryListener deviceCommand, Transport... transports) {
            // Registers the command as a search on these transports and wraps the resulting
            // per-transport statuses.
            return new CommandResult(search(deviceCommand, transports));
        }

        @Override
        public boolean supportsSensor(Transport transport) {
            // False for every transport after close(), since stacks is then empty.
            return getHardwareState(transport) != HardwareState.HARDWARE_NOT_SUPPORTED;
        }

        @Override
        public void onFirmwareUpdateRequired(SensorConnection sensorConnection, String message, String firmware) {
            // The message and firmware become the listener call's name and suggestedName.
            listener.onSensorFound(sensorConnection, message, firmware);
        }
    }
}
