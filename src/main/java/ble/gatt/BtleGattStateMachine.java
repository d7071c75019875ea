/*
 * Drives one BLE device's GATT link through state objects: a connect request queues the device in
 * a shared connect queue, then it connects, may request a larger MTU, discovers characteristics
 * and settles in a connected state where reads, writes, notification setups and RSSI reads run as
 * GattCommandQueue commands. Public calls, GATT callbacks and a repeating poller all feed
 * handleEvent, which runs the current state's onEvent under the stateHolder lock and reports a
 * changed ConnectionState afterwards. States count their own polls as timeouts; failures enter a
 * recovering state that tears the link down, waits, then rejoins the connect queue.
 */
package ble.gatt;

import app.bike.BikeModel;
import app.bike.BtleConnectionParams;
import app.bike.ConnectionParams;
import ble.AdapterStateProvider;
import ble.BleCharacteristic;
import ble.BleConnection;
import ble.BleDevice;
import ble.GattCharacteristicTypes;
import ble.NotificationType;
import app.collections.CommandQueue;
import app.collections.PartialWakeLock;
import app.command.DiscoveryListener;
import app.link.ConnectionState;
import app.link.DeviceError;
import app.log.FormatUtils;
import app.log.LogHelper;
import app.log2.HandlerThreadPoster;
import app.log2.NamedHandler;
import app.log2.TaskPoller;
import util.ObjectQueue;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One instance serves one BleDevice; its command keys, connect-queue entry and states all refer to
 * that device, while CONNECT_LOCK is shared with every other instance in the process.
 */
public class BtleGattStateMachine {

    /**
     * Callbacks to the owner; onStateChanged is called after the stateHolder lock is released,
     * while onFailure, onPoll and onCharacteristicsDiscovered are called from inside a state's
     * onEvent and so with that lock held.
     */
    public interface GattSmListener {

        Context getContext();
        void onStateChanged(ConnectionState state);
        void onFailure(DeviceError error);

        /**
         * Called on the main-looper handler by postStartDiscovery with the discoveryListener
         * field, so scan hits for this device raise DISCOVERY_RESULT_RCVD.
         */
        app.command.CommandResult startDiscovery(DiscoveryListener discoveryListener);
        void stopDiscovery(DiscoveryListener discoveryListener);

        void onRssi(int rssi);

        /**
         * Receives the ConnectedState's poll count, which rises by one on every poll for as long
         * as that state lasts.
         */
        void onPoll(long pollCount);

        /**
         * A false success comes with a null value from the read command's give-up path.
         */
        void onCharacteristicRead(boolean success, int characteristicId, byte[] characteristicValue);
        /**
         * Receives a fresh HashSet of the discovered characteristic ids, so later changes to the
         * state's map do not reach it.
         */
        void onCharacteristicsDiscovered(Set supported);
        void onNotificationSet(boolean success, int characteristicId);

        void onSendData(int packetType, byte[] packet);
        void onWriteResult(boolean success, int characteristicId);

        /**
         * Used by setupCharacteristics to decide which characteristics that are not control points
         * get notifications enabled.
         */
        BikeModel getScanResults();
        /**
         * Checked by WaitConnectState while pre-discovery is required, to hold off connecting
         * until scanning has stopped.
         */
        boolean isDiscovering();
    }

    /**
     * Inputs to State.onEvent; STATE_ENTRY is sent only by gotoState, DISCOVERY_RESULT_RCVD only
     * by the discovery listener, POLL only by the poller, and GATT_SERVICES_DISCOVERED carries its
     * success flag as values[0].
     */
    private enum Event {
        GATT_CONNECTED,
        GATT_DISCONNECTED,
        GATT_MTU_RSP_RCVD,
        GATT_SERVICES_DISCOVERED,
        POLL,
        REQUEST_CONNECT,
        REQUEST_DISCONNECT,
        REQUEST_INTERRUPT,
        REQUEST_READ_RSSI,
        STATE_ENTRY, DISCOVERY_RESULT_RCVD,
    }

    /** Devices waiting to connect; only the first one in the queue may start a GATT connection. */
    private static final ObjectQueue CONNECT_LOCK = new ObjectQueue();

    /**
     * Mutable fields shared by caller threads, the GATT callback and the poller; every access in
     * this file happens inside synchronized (stateHolder), and handleEvent holds that lock while a
     * state runs, so nested gotoState calls see one consistent state.
     */
    class StateHolder {
        /** The current state; read and replaced while holding this object's lock. */
        State currentState = new NullState();

        /**
         * Set before an expected characteristic change; consumed on the next GATT disconnect.
         */
        boolean charChangeImminent = false;

        /**
         * Number of polls to wait in the recovering state.
         */
        int pollThreshold = 6;

        /**
         * Validated MTU, set only by setValidatedMaxPacketSize; 0 means unset, which
         * getMaxPacketSize maps to 20 but getPacketSize(true) returns as is.
         */
        int mtuSize = 0;

        private StateHolder() {
        }
    }

    final StateHolder stateHolder = new StateHolder();
    final GattSmListener listener;
    /**
     * Non-null only on API 27 (O_MR1) and later; when present, writes are posted to it instead of
     * being done on the queue's thread, and DisconnectedState stops it.
     */
    final HandlerThreadPoster setValueThread;
    final String tag;

    /**
     * Runs the discovery start and stop calls on the main looper.
     */
    private final NamedHandler handler = NamedHandler.forMainLooper("BTLEGattSM");
    /**
     * Set by requestLargeMtu and read when the GATT link comes up; nothing here clears it, so one
     * request applies to every later connection of this instance.
     */
    private final AtomicBoolean mtuRequested = new AtomicBoolean(false);
    private final BleDevice device;
    private final BtleGattConfig config;
    /**
     * The given name with spaces removed, used in the log tag, the set-value thread name and the
     * connectGatt call.
     */
    private final String safeName;
    /**
     * Held exactly while the current state's keepsConnectionAlive is true; gotoState updates it on
     * every transition.
     */
    private final PartialWakeLock wakeLock;
    /**
     * Turns Bluetooth off and on after a delay, used by disconnectGatt when a characteristic
     * change was flagged and the config enables it.
     */
    private final BluetoothToggler toggleTimer;

    /**
     * Building the object does not connect; the state stays NullState until connect() is called,
     * and the set-value thread started here is stopped only by DisconnectedState.
     */
    public BtleGattStateMachine(GattSmListener listener, BtleGattConfig config, BleDevice device, String name) {
        // replaceAll takes a regex; a single-space pattern removes every space, e.g. "My Bike 2"
        // becomes "MyBike2".
        this.safeName = name.replaceAll(" ", "");
        this.tag = "BTLEGattSM-" + safeName;
        this.device = device;
        this.listener = listener;
        this.config = config;

        this.wakeLock = new PartialWakeLock(name);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setValueThread = new HandlerThreadPoster(tag + "-SetValueThreadSdk27", Process.THREAD_PRIORITY_DEFAULT).start();
        } else {
            setValueThread = null;
        }

        this.toggleTimer = new BluetoothToggler(listener.getContext(), 2000, name);
    }

    /**
     * Goes through handleEvent, so the effect depends on the state: link states move to
     * DisconnectingState, WaitConnect and Recovering go straight to DisconnectedState,
     * Disconnecting and Disconnected ignore it, and NullState treats it as an assertion failure.
     */
    public void disconnect() {
        LogHelper.verbose(tag, "disconnect");
        handleEvent(Event.REQUEST_DISCONNECT);
    }

    /**
     * Returns the keys of a copy of the state's map, so the set is detached from later changes; it
     * is empty in every state except Discovering and Connected.
     */
    public Set getCharacteristics() {
        synchronized (stateHolder) {
            return stateHolder.currentState.getCharacteristicMap().keySet();
        }
    }

    /**
     * @return the stateHolder.mtuSize or 20 if not yet set
     */
    public int getMaxPacketSize() {
        synchronized (stateHolder) {
            int maxSize = stateHolder.mtuSize;
            // An unset or non-positive value, e.g. 0 before setValidatedMaxPacketSize runs, is
            // reported as 20.
            if (maxSize <= 0) {
                // initial MTU value.
                maxSize = 20;
            }
            return maxSize;
        }
    }

    /**
     * @return the validated MTU if isValidated, otherwise the GATT callback's current max packet size
     */
    public int getPacketSize(boolean isValidated) {
        final int packetSize;
        // The validated branch returns the raw field, which stays 0 until
        // setValidatedMaxPacketSize runs; only getMaxPacketSize substitutes 20.
        if(isValidated) {
            synchronized (stateHolder) {
                packetSize = stateHolder.mtuSize;
            }
        } else {
            // The unvalidated size comes from the GATT callback object and is read without the
            // stateHolder lock.
            packetSize = gattCallback.getMaxPacketSize();
        }
        return packetSize;
    }

    public ConnectionState getState() {
        synchronized (stateHolder) {
            return stateHolder.currentState.getStateType();
        }
    }

    public void interrupt(String reason) {
        LogHelper.verbose2(tag, "interrupt ", reason);
        synchronized (stateHolder) {
            // The lower threshold is picked up by the next RecoveringState constructor, which
            // saves it and resets the field to 6, so an interrupt recovers after 2 polls instead
            // of 6; if the current state ignores the interrupt, the 2 stays until the next
            // recovery consumes it.
            stateHolder.pollThreshold = 2;
            // handleEvent takes the same stateHolder lock again; Java monitors are reentrant, so
            // this nesting is allowed.
            handleEvent(Event.REQUEST_INTERRUPT);
        }
    }

    /**
     * @return true if currently in a connected state
     */
    public boolean isConnectionActive() {
        synchronized (stateHolder) {
            // Defers to ConnectionState.isConnected for the current state's type, the same test
            // gotoState uses to decide whether queued commands survive a transition.
            return stateHolder.currentState.isQueueFlushing();
        }
    }

    /**
     * Checks if a command for given type packet is queued.
     *
     * @param packetType the packet type
     * @return true if any packets match packet type
     */
    public boolean isQueued(final int packetType) {
        // Looks only at this device's commands in GattCommandQueue.
        return GattCommandQueue.hasCommandWithPacketType(device, packetType);
    }

    /**
     * accepts a characteristic read request
     *
     * @param characteristicId the characteristic id
     * @return QUEUE_COMMAND_OK or QUEUE_DISABLED or CHAR_NOT_FOUND
     */
    public CommandResult queueRead(final int characteristicId) {

        final String name = GattCharacteristicTypes.getCharacteristicName(characteristicId);
        final BleCharacteristic characteristic;
        synchronized (stateHolder) {

            // getGatt is null outside Connected, and in Discovering until its characteristic map
            // has entries, so reads are refused during connect, MTU negotiation and recovery.
            if (stateHolder.currentState.getGatt() == null) {
                LogHelper.verbose3(tag, "queueRead no gatt", stateHolder.currentState, name);
                // we don't have a characteristic map, so why bother passing this to state machine
                return CommandResult.QUEUE_DISABLED;
            }

            // Looked up once here; the command keeps this object even if the state later changes.
            characteristic = stateHolder.currentState.getCharacteristic(characteristicId);
            if (characteristic == null) {
                LogHelper.error2(tag, "queueRead no char", name);
                return CommandResult.CHAR_NOT_FOUND;
            }
        }

        // The same "READ-<id>" key is rebuilt from the characteristic id in
        // gattCallback.onCharacteristicRead to complete this command with the read value.
        final String commandKey = readKey(characteristicId);
        GattCommandQueue.addReadCommand(new CommandQueue.Cmd(device, commandKey, commandKey, null, 20000, 1) {

            @Override
            public CommandQueue.SendStatus getStatus() {
                // Re-reads the current gatt rather than one captured at queue time, since the
                // state may have moved on; a null gatt ends the command with SEND_FAIL_DONE, while
                // a refused read returns SEND_FAIL.
                final BleConnection gatt;
                synchronized (stateHolder) {
                    gatt = stateHolder.currentState.getGatt();
                }
                if (gatt == null) {
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }

                if (!gatt.readCharacteristic(characteristicId, characteristic)) {
                    return CommandQueue.SendStatus.SEND_FAIL;
                }
                return CommandQueue.SendStatus.SENT_OK;
            }

            @Override
            protected void onGiveUp() {
                LogHelper.error2(tag, "<< GATT readCharacteristic FAILED", name);
                listener.onCharacteristicRead(false, characteristicId, null);
            }

            @Override
            public String toString() {
                return name;
            }

            @Override
            protected void onSent(Object result) {
                // The result is cast to byte[], matching the value
                // gattCallback.onCharacteristicRead passes to completeCommandWithResult for this
                // key.
                final byte[] value = (byte[]) result;
                LogHelper.verbose2(tag, "<< GATT readCharacteristic OK", name);
                listener.onCharacteristicRead(true, characteristicId, value);
            }
        });

        return CommandResult.QUEUE_COMMAND_OK;
    }

    /**
     * Requests a remote RSSI read if the connection is active.
     *
     * @return true if the request was made
     */
    boolean queueReadRssi() {
        LogHelper.verbose(tag, "queueReadRssi");
        if (isConnectionActive()) {
            handleEvent(Event.REQUEST_READ_RSSI);
            return true;
        } else {
            return false;
        }
    }

    /**
     * accepts a setup notification request.
     *
     * @param characteristicId the characteristic to set notification on
     * @return QUEUE_COMMAND_OK or QUEUE_DISABLED
     */
    public CommandResult queueSetupNotification(final int characteristicId, final int controlState) {
        final String description = NotificationType.toName(controlState) + "-" + GattCharacteristicTypes.getCharacteristicName(characteristicId);

        // Only the gatt is checked here; the characteristic is looked up when the command runs, so
        // a missing one ends it with SEND_FAIL_DONE instead of returning CHAR_NOT_FOUND.
        synchronized (stateHolder) {
            if (stateHolder.currentState.getGatt() == null) {
                LogHelper.error3(tag, "queueSetupNotification no gatt", stateHolder.currentState, description);
                return CommandResult.QUEUE_DISABLED;
            }
        }

        final String commandKey = writeKey(characteristicId, 10498);
        GattCommandQueue.addCommand(new CommandQueue.Cmd(device, commandKey, null, null, 20000, 1) {

            @Override
            protected void onSent(Object result) {
                LogHelper.verbose(tag, "<< GATT writeDescriptor OK");
                listener.onNotificationSet(true, characteristicId);
            }

            @Override
            protected void onGiveUp() {
                LogHelper.error(tag, "<< GATT writeDescriptor FAILED");
                listener.onNotificationSet(false, characteristicId);
            }

            @Override
            public CommandQueue.SendStatus getStatus() {
                final BleConnection gatt;
                final BleCharacteristic characteristic;
                // Reads gatt and characteristic together under the lock so both come from the same
                // state; the setupNotification result is returned directly as the send status.
                synchronized (stateHolder) {
                    gatt = stateHolder.currentState.getGatt();
                    characteristic = stateHolder.currentState.getCharacteristic(characteristicId);
                }
                if (gatt == null) {
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }

                if (characteristic == null) {
                    LogHelper.error2(tag, "queueSetupNotification no characteristic", description);
                    return CommandQueue.SendStatus.SEND_FAIL_DONE;
                }

                return gatt.setupNotification(characteristicId, characteristic, controlState);
            }

            @Override
            public String toString() {
                return description;
            }
        });
        return CommandResult.QUEUE_COMMAND_OK;
    }

    /**
     * Refuses like queueRead when there is no gatt or no such characteristic; an accepted write is
     * wrapped in a WriteCommand that holds the data array itself.
     */
    public CommandResult queueWrite(int characteristicId, final byte[] data, final int packetType, final int subIndex) {
        final String name = GattCharacteristicTypes.getCharacteristicName(characteristicId) + "-" + packetType + "-" + subIndex;

        final BleCharacteristic characteristic;
        synchronized (stateHolder) {
            if (stateHolder.currentState.getGatt() == null) {
                LogHelper.error2(tag, "queueWrite no gatt", name);
                return CommandResult.QUEUE_DISABLED;
            }

            characteristic = stateHolder.currentState.getCharacteristic(characteristicId);
            if (characteristic == null) {
                LogHelper.error2(tag, "queueWrite no char", name);
                return CommandResult.CHAR_NOT_FOUND;
            }
        }

        // All writes to a characteristic share the key "WRITE-<id>", which
        // gattCallback.onCharacteristicWrite rebuilds to complete a write.
        final String commandKey = writeKey(characteristicId);
        // Packet types 224, 226 and 227 are queued as not in band; every other type is in band.
        final boolean isInBand = packetType != 224
                && packetType != 226
                && packetType != 227;

        // Combines packet type and sub-index into one number, e.g. packetType 3 and subIndex 12
        // give 30012; values stay distinct only while subIndex is between 0 and 9999.
        final int serial = packetType * 10000 + subIndex;
        GattCommandQueue.addWriteCommand(isInBand, new WriteCommand(this, device, commandKey, serial, packetType, 20000, 1, characteristic, name, data, characteristicId));
        return CommandResult.QUEUE_COMMAND_OK;
    }

    /**
     * Requests a larger MTU on the next connection.
     */
    public void requestLargeMtu() {
        LogHelper.verbose(tag, "requestLargeMtu");
        // Takes effect at the next GATT_CONNECTED in ConnectingState, which then goes through
        // RequestMtuState before discovery.
        mtuRequested.set(true);
    }

    /**
     * Called by listener to alert impending change characteristic.
     */
    public void setCharChangeImminent(final String description) {
        LogHelper.verbose2(tag, "setCharChangeImminent", description);

        synchronized (stateHolder) {
            // Consumed and cleared by the next disconnectGatt, where it can force a GATT refresh
            // and a Bluetooth off/on toggle.
            stateHolder.charChangeImminent = true;
        }
    }

    public void setValidatedMaxPacketSize(int validatedMtu) {
        LogHelper.verbose2(tag, "setValidatedMaxPacketSize MTU", validatedMtu);
        synchronized (stateHolder) {
            // Stores the MTU that getMaxPacketSize and getPacketSize(true) report; nothing here
            // checks its range.
            stateHolder.mtuSize = validatedMtu;
        }
    }

    /**
     * Clears queued commands matching the packet type.
     *
     * @return the number of commands cleared
     */
    public int clearCmdsWithPacketType(final int packetType) {
        LogHelper.verbose2(tag, "clearCmdsWithPacketType", packetType);
        // Returns the count reported by GattCommandQueue for this device only.
        return GattCommandQueue.clearCommandsWithPacketType(device, packetType);
    }

    public void connect() {
        LogHelper.verbose(tag, "connect");
        // Only NullState acts on REQUEST_CONNECT, moving to WaitConnectState; every other state
        // just logs it, so a second connect, or one after DisconnectedState, does nothing.
        handleEvent(Event.REQUEST_CONNECT);
    }

    // state machine implementation

    private void disconnectGatt(BleConnection gatt) {
        LogHelper.verbose(tag, "gattDisconnect");
        gatt.disconnect();

        // The flag is read and cleared in one locked step, so only this disconnect acts on it.
        final boolean imminent;
        synchronized (stateHolder) {
            imminent = stateHolder.charChangeImminent;
            stateHolder.charChangeImminent = false;
        }

        final BtleGattConfig.BtleGattRefreshMode refreshMode = config.getBtleGattRefreshMode();
        LogHelper.verbose2(tag, "gattDisconnect btleGattRefreshMode", refreshMode);

        // REFRESH_ON_DFU_IMMINENT_DISCONNECT refreshes only when the flag was set,
        // REFRESH_EVERY_DISCONNECT always refreshes, and any other mode does no refresh.
        switch (refreshMode) {
            case REFRESH_ON_DFU_IMMINENT_DISCONNECT: {
                if (imminent) {
                    gatt.refresh();
                }
                break;
            }

            case REFRESH_EVERY_DISCONNECT:
                gatt.refresh();
                break;
        }

        // The toggle is scheduled after gatt.disconnect and any refresh, with a 500 delay passed
        // to the toggler, and only when the flag was set and the config enables toggling.
        if (imminent && config.isToggleOffOnEnabled()) {
            LogHelper.verbose(tag, "gattDisconnect toggleOffOn in 500ms");
            toggleTimer.toggleOffOn(500);
        }
    }

    private void gotoState(final State s) {
        final State oldState;
        // Only the swap is locked here; callers reach this from onEvent inside handleEvent, which
        // already holds stateHolder.
        synchronized (stateHolder) {
            oldState = stateHolder.currentState;
            stateHolder.currentState = s;
            LogHelper.verbose4(tag, "gotoState", oldState, ">>", s);
        }
        // Commands survive only into states whose type reports connected; moving to any other
        // state drops every queued command for this device.
        if (!s.isQueueFlushing()) {
            // if new state should not flush queue, remove all commands from queue and
            // clear any unfinished commands...
            final int cmdCount = GattCommandQueue.clearCommands(device);
            LogHelper.verbose4(tag, "gotoState", s, cmdCount, "cmds removed from queue");
        }
        // Polling is stopped on entering a state whose type reports disconnected and restarted on
        // entering any other state.
        if (s.needsPoll()) {
            pollTimer.stopPolling();
        } else {
            pollTimer.restart(false);
        }

        final boolean keepsConnectionAlive = s.keepsConnectionAlive();
        // The wake lock follows keepsConnectionAlive: held in WaitConnect, Connecting, RequestMtu,
        // Discovering, Connected and Recovering, released in Disconnecting, Disconnected and
        // NullState.
        wakeLock.setHeld(listener.getContext(), keepsConnectionAlive);
        // STATE_ENTRY is delivered last, after the swap, so an entry handler that calls gotoState
        // again nests a further transition and leaves the newer state current.
        s.onEvent(Event.STATE_ENTRY);
    }

    private void handleEvent(final Event ev, Object... values) {

        final ConnectionState changedState;

        synchronized (stateHolder) {
            // Only the type before and after is compared, so moves among states of one type, e.g.
            // WaitConnect to Connecting to Discovering, all CONNECTING, produce no callback, and a
            // nested chain reports only its final type.
            final ConnectionState oldState = stateHolder.currentState.getStateType();

            stateHolder.currentState.onEvent(ev, values);

            final ConnectionState newState = stateHolder.currentState.getStateType();

            // Example: Connected receiving GATT_DISCONNECTED moves to Recovering, the type goes
            // from CONNECTED to CONNECTING, and the listener gets CONNECTING.
            changedState = (oldState == newState) ? null : newState;
        }

        if (changedState != null) {
            LogHelper.verbose2(tag, "handleEvent state changed", changedState);
            // Called after the lock is released, so the listener runs without holding stateHolder.
            listener.onStateChanged(changedState);
        }
    }

    /**
     * Starts discovery on the handler thread.
     */
    private void postStartDiscovery() {
        LogHelper.verbose(tag, ">> Handler post in postStartDiscovery");
        // Posting returns at once; startDiscovery runs later on the main looper, so no state waits
        // on it here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.verbose(tag, "<< Handler run in postStartDiscovery");
                final app.command.CommandResult discoveryResult = listener.startDiscovery(discoveryListener);
                LogHelper.verbose2(tag, "postStartDiscovery", discoveryResult);
            }
        });
    }

    /**
     * Matches scan results by Bluetooth address; a hit stops discovery and sends
     * DISCOVERY_RESULT_RCVD, which only WaitConnectState counts and every other state ignores.
     */
    private final DiscoveryListener discoveryListener = new DiscoveryListener() {

        private void handleScanResult(final ConnectionParams connectionParams) {
            // Params of another type, or for another address, are ignored.
            if (connectionParams instanceof BtleConnectionParams
                    && ((BtleConnectionParams) connectionParams).getBluetoothDevice().getAddress().equals(device.getAddress())) {
                // Received scan from target device
                postStopDiscovery();
                handleEvent(Event.DISCOVERY_RESULT_RCVD);
            }
        }

        @Override
        public void onDeviceFound(ConnectionParams connectionParams) {
            handleScanResult(connectionParams);
        }

        @Override
        public void onDeviceUpdated(ConnectionParams connectionParams, int rssi) {
            // Updates are handled like new finds, so each update for this device posts another
            // stop and raises another event; the rssi argument is not used.
            handleScanResult(connectionParams);
        }

        @Override
        public void onDeviceLost(ConnectionParams connectionParams) {
            // n/a
        }

        @Override
        public String toString() {
            return "DiscoveryListener [" + tag + "]";
        }
    };

    /**
     * Stops discovery on the handler thread.
     */
    private void postStopDiscovery() {
        LogHelper.verbose(tag, ">> Handler post in postStopDiscovery");
        // Like postStartDiscovery, this only posts; the stop runs later on the main looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.verbose(tag, "<< Handler run in postStopDiscovery");
                listener.stopDiscovery(discoveryListener);
            }
        });
    }

    /**
     * Runs from DiscoveringState once its map is non-empty, which is what lets queueRead and
     * queueSetupNotification pass their gatt check.
     */
    private void setupCharacteristics() {

        final BikeModel targetModel = listener.getScanResults();
        final Map charMap;

        synchronized (stateHolder) {
            // Works on a copy of the map, so the loop is not affected by later changes to the
            // state's map.
            charMap = stateHolder.currentState.getCharacteristicMap();
        }

        // enumerating map so setup anything supported and readable
        for (Object o : charMap.entrySet()) {
            Map.Entry pair = (Map.Entry) o;
            final Integer charId = (Integer) pair.getKey();
            final BleCharacteristic result = (BleCharacteristic) pair.getValue();

            // Control points get controlState 0 and model-supported characteristics get 1; a
            // characteristic matching neither gets no notification setup.
            if (GattCharacteristicTypes.isControlPoint(charId)) {
                queueSetupNotification(charId, 0);
            } else if (GattCharacteristicTypes.isSupportedForModel(charId, targetModel)) {
                queueSetupNotification(charId, 1);
            }

            // A read is queued only if the characteristic reports it can be read and the type
            // table lists it as readable, independent of the notification choice above.
            if (result.canRead() && GattCharacteristicTypes.isReadable(charId)) {
                // should be able to read this
                queueRead(charId);
            }
        }
        // queueReadRssi only acts if isConnectionActive holds for the current, still discovering,
        // state.
        queueReadRssi();
    }

    /**
     * @param characteristicId the characteristic id
     * @param writeType        the write type
     * @return unique write key for given characteristic and write type
     */
    private static String writeKey(int characteristicId, int writeType) {
        // Key form for descriptor writes, e.g. id 7 with type 10498 gives "WRITE-7-10498",
        // distinct from the plain write key "WRITE-7".
        return "WRITE-" + characteristicId + '-' + writeType;
    }

    private static String readKey(int characteristicId) {
        return "READ-" + characteristicId;
    }

    private static String writeKey(int characteristicId) {
        return "WRITE-" + characteristicId;
    }

    /**
     * One poller per instance, created with 1000 as its period argument; each run sends POLL to
     * the current state, whose tick counts drive every timeout below.
     */
    private final TaskPoller pollTimer = TaskPoller.create(1000, "BTLEGattSM-poll", new Runnable() {

        @Override
        public void run() {
            handleEvent(Event.POLL);
            // If, after this poll, the current state reports needsPoll (its type is disconnected),
            // the poll is logged as unexpected and the poller stopped.
            synchronized (stateHolder) {
                if (stateHolder.currentState.needsPoll()) {
                    LogHelper.error(tag, "run unexpected poll");
                    pollTimer.stopPolling();
                }
            }
        }
    });

    /**
     * Asks for a 512-byte MTU and moves to discovery when the response arrives, the request is
     * refused, or 30 polls pass; MTU trouble never aborts the connection.
     */
    private class RequestMtuState extends State {

        final BleConnection gatt;

        RequestMtuState(final BleConnection gatt) {
            this.gatt = gatt;
        }

        @Override
        boolean keepsConnectionAlive() {
            return true;
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {

                    // Haven't gotten onMtuChange response yet
                    boolean mtuRequested = gatt.requestMtu(512);

                    // A refused request skips the wait and starts discovery at once.
                    if (!mtuRequested) {
                        gotoState(new DiscoveringState(gatt));
                    }
                    break;
                }

                case GATT_MTU_RSP_RCVD:
                    // The MTU value is not used here; onMtuChanged sends this event whether or not
                    // the change succeeded.
                    gotoState(new DiscoveringState(gatt));
                    break;

                case POLL: {
                    long pollCount = tick();

                    // Example: the 30th poll starts discovery regardless; polls 5, 10, 15, 20 and
                    // 25 only log.
                    if (pollCount >= 30) {
                        LogHelper.error(tag, "handleEvent TIMEOUT");
                        gotoState(new DiscoveringState(gatt));
                    } else if ((pollCount % 5) == 0) {
                        LogHelper.verbose(tag, "handleEvent still requesting mtu...");
                    }
                    break;
                }

                case REQUEST_INTERRUPT:
                    gotoState(new RecoveringState(gatt, DeviceError.BTLE_INTERUPTED));
                    break;

                case REQUEST_DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    break;

                case GATT_DISCONNECTED:
                    gotoState(new RecoveringState(gatt, DeviceError.BTLE_CONNECTION_LOST));
                    break;

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case REQUEST_READ_RSSI:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.CONNECTING;
        }

        @Override
        public String toString() {
            return "REQUEST_MTU";
        }
    }

    /**
     * Reports the failure, tears the link down, then after savedPollThreshold polls (6 by default,
     * 2 after interrupt) returns to WaitConnectState to try again.
     */
    private class RecoveringState extends State {

        final BleConnection gatt;
        final int savedPollThreshold;

        RecoveringState(final BleConnection gatt, final DeviceError recoveryType) {
            this.gatt = gatt;
            synchronized (stateHolder) {
                // Consumes the threshold set by interrupt() and restores the default 6 for later
                // recoveries.
                this.savedPollThreshold = stateHolder.pollThreshold;
                stateHolder.pollThreshold = 6;
            }
            // The failure is reported from the constructor, before this state becomes current,
            // while the previous state's event is still being handled under the lock.
            listener.onFailure(recoveryType);
        }

        @Override
        boolean keepsConnectionAlive() {
            return true;
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {
                    // Leaving the connect queue lets other devices connect while this one waits
                    // out recovery.
                    synchronized (CONNECT_LOCK) {
                        CONNECT_LOCK.removeAll(device);
                    }
                    // The GATT connection is null when ConnectingState failed to create one.
                    if (gatt != null) {
                        // Disconnect comes before close so disconnectGatt can still apply any
                        // refresh or toggle; the next attempt builds a new ConnectingState with a
                        // new gatt.
                        disconnectGatt(gatt);
                        gatt.close();
                    }

                    final boolean mayRefresh = config.isBtlePreDiscoveryRequired();
                    LogHelper.verbose(tag, "handleEvent btlePreDiscoveryRequired=" + mayRefresh);

                    if (mayRefresh) {
                        postStopDiscovery();
                    }
                    break;
                }

                case POLL:
                    // Example: with the default threshold, polls 1 to 5 wait and the sixth moves
                    // to WaitConnectState, which rejoins the connect queue at its end.
                    if (tick() >= savedPollThreshold) {
                        LogHelper.verbose(tag, "handleEvent RECOVERY COMPLETE");
                        // we have polled until recover time threshold.. initiate recover connect!
                        gotoState(new WaitConnectState());
                    }
                    break;

                case REQUEST_INTERRUPT:
                    // Already recovering, so an interrupt changes nothing here.
                    break;

                case REQUEST_DISCONNECT:
                    // The gatt was already closed at entry, so DisconnectedState gets null and
                    // does not close it again.
                    gotoState(new DisconnectedState(null));
                    break;

                case GATT_DISCONNECTED:
                    break;

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case REQUEST_READ_RSSI:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.CONNECTING;
        }

        @Override
        public String toString() {
            return "RECOVERING";
        }
    }

    /**
     * Final state: it releases the gatt, resets the callback and stops the set-value thread, and
     * no event, including REQUEST_CONNECT, leads out of it.
     */
    private class DisconnectedState extends State {

        /**
         * Not final so entry can null it after closing.
         */
        BleConnection gatt;

        DisconnectedState(BleConnection gatt) {
            this.gatt = gatt;
        }

        @Override
        boolean keepsConnectionAlive() {
            return false;
        }

        @Override
        public String toString() {
            return "DISCONNECTED";
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {
                    synchronized (CONNECT_LOCK) {
                        CONNECT_LOCK.removeAll(device);
                    }
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }
                    // Only requests a garbage collection; the runtime may ignore it.
                    System.gc();
                    gattCallback.reset();
                    if(setValueThread != null) {
                        // The thread is not restarted anywhere in this class.
                        setValueThread.stop();
                    }
                    break;
                }

                case REQUEST_DISCONNECT:
                    break;

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case GATT_DISCONNECTED:
                case POLL:
                case REQUEST_INTERRUPT:
                case REQUEST_READ_RSSI:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Steady state after discovery; it serves RSSI reads, forwards polls to the listener, and on
     * loss or interrupt goes to recovery.
     */
    private class ConnectedState extends State {

        final BleConnection gatt;
        final Map characteristics;
        /**
         * Incremented on each POLL alongside pollCount and used only for the periodic log line.
         */
        long connectedPolls = 0;

        ConnectedState(BleConnection gatt, Map characteristics) {
            this.gatt = gatt;
            // An unmodifiable view over the map filled by DiscoveringState; that state is no
            // longer current, so nothing here writes to the map afterwards.
            this.characteristics = Collections.unmodifiableMap(characteristics);
        }

        @Override
        boolean keepsConnectionAlive() {
            return true;
        }

        @Override
        public String toString() {
            return "CONNECTED";
        }

        @Override
        Map getCharacteristicMap() {
            // Both branches return a fresh map the caller may modify.
            if (characteristics.isEmpty()) {
                return new HashMap<>();
            }

            return new HashMap<>(characteristics);
        }

        @Override
        BleCharacteristic getCharacteristic(int characteristicId) {

            return (BleCharacteristic) characteristics.get(characteristicId);
        }

        @Override
        BleConnection getGatt() {
            return gatt;
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {
                    // Once connected the connect slot is no longer needed, so other devices may
                    // proceed.
                    synchronized (CONNECT_LOCK) {
                        CONNECT_LOCK.removeAll(device);
                    }
                    if (config.isBtlePreDiscoveryRequired()) {
                        LogHelper.verbose(tag, "handleEvent isBtlePreDiscoveryRequired postStopDiscovery");
                        postStopDiscovery();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // On API 26 (O) and later the link asks for the 1M PHY.
                        gatt.setPreferredPhy1M();
                    }
                    break;
                }

                case REQUEST_INTERRUPT:
                    gotoState(new RecoveringState(gatt, DeviceError.BTLE_INTERUPTED));
                    break;

                case REQUEST_DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    break;

                case GATT_DISCONNECTED:
                    gotoState(new RecoveringState(gatt, DeviceError.BTLE_CONNECTION_LOST));
                    break;

                case POLL: {
                    long pollCount = tick();

                    listener.onPoll(pollCount);

                    connectedPolls++;
                    // Logs on every 60th poll, e.g. at 60, 120 and 180.
                    if (connectedPolls % 60 == 0) {
                        LogHelper.verbose3(tag, "handleEvent connected for", connectedPolls, "sec");
                    }
                    break;
                }

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case REQUEST_READ_RSSI:
                    // The "RSSI" key is completed by gattCallback.onReadRemoteRssi; the gatt used
                    // is this state's, captured when the event arrived.
                    GattCommandQueue.addCommand(new CommandQueue.Cmd(device, "RSSI", null, null, 20000, 1) {

                        @Override
                        public CommandQueue.SendStatus getStatus() {
                            return gatt.readRemoteRssi() ? CommandQueue.SendStatus.SENT_OK : CommandQueue.SendStatus.SEND_FAIL;
                        }

                        @Override
                        protected void onGiveUp() {
                            LogHelper.error(tag, "<< GATT readRemoteRssi FAILED");
                        }

                        @Override
                        protected void onSent(Object result) {
                            // The result is the Integer rssi that onReadRemoteRssi passes to
                            // completeCommandWithResult.
                            final Integer rssiValue = (Integer) result;
                            LogHelper.verbose2(tag, "<< GATT readRemoteRssi OK", rssiValue);
                            listener.onRssi(rssiValue);
                        }
                    });
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.CONNECTED;
        }
    }

    /**
     * Opens the GATT connection and waits for GATT_CONNECTED, giving up after 60 polls, when
     * Bluetooth is off, or on a disconnect before connecting.
     */
    private class ConnectingState extends State {

        /**
         * Holds the gatt created at entry; it stays null if connectGatt failed.
         */
        final AtomicReference gattRef;

        private ConnectingState() {
            gattRef = new AtomicReference<>();
        }

        @Override
        boolean keepsConnectionAlive() {
            return true;
        }

        @Override
        public String toString() {
            return "CONNECTING";
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {
                    final BleConnection gatt;
                    synchronized (gattRef) {
                        // connectGatt receives the set-value thread, which is null below API 27,
                        // and the shared gattCallback that turns link changes into events.
                        gatt = device.connectGatt(listener.getContext(), setValueThread, gattCallback, safeName);
                        gattRef.set(gatt);
                    }
                    if(gatt != null) {
                        LogHelper.verbose(tag, ">> GATT connect OK");
                    } else {
                        LogHelper.error(tag, ">> GATT connect FAILED");
                        // No gatt exists, so recovery has nothing to disconnect or close.
                        gotoState(new RecoveringState(null, DeviceError.BTLE_CONNECT_GATT_FAILURE));
                    }
                    break;
                }

                case POLL: {
                    // Bluetooth being off ends the attempt at once, before the poll is counted.
                    if (!AdapterStateProvider.isBluetoothEnabled()) {
                        LogHelper.error(tag, "handleEvent Bluetooth is off");
                        gotoState(new RecoveringState((BleConnection) gattRef.get(), DeviceError.BTLE_DISABLED));
                        break;
                    }

                    long pollCount = tick();
                    // At the tenth poll this device leaves the connect queue but keeps waiting, so
                    // another device's WaitConnectState can start its own connect while this one
                    // runs on toward the 60-poll timeout.
                    if (pollCount == 10) {
                        // let other devices waiting in the connect queue try to connect
                        synchronized (CONNECT_LOCK) {
                            LogHelper.warn(tag, "handleEvent releasing connect lock");
                            CONNECT_LOCK.removeAll(device);
                        }
                        break;

                    } else if (pollCount >= 60) {
                        LogHelper.error(tag, "handleEvent TIMEOUT");
                        gotoState(new RecoveringState((BleConnection) gattRef.get(), DeviceError.BTLE_CONNECT_GATT_TIMEOUT));
                        break;
                    }

                    if ((pollCount % 5) == 0) {
                        LogHelper.verbose(tag, "handleEvent still connecting...");
                    }
                    break;
                }

                case REQUEST_INTERRUPT:
                    gotoState(new RecoveringState((BleConnection) gattRef.get(), DeviceError.BTLE_INTERUPTED));
                    break;

                case REQUEST_DISCONNECT:
                    // gattRef may still be null here, which DisconnectingState allows by skipping
                    // the disconnect.
                    gotoState(new DisconnectingState((BleConnection) gattRef.get()));
                    break;

                case GATT_CONNECTED: {
                    final BleConnection gatt;
                    synchronized (gattRef) {
                        gatt = (BleConnection) gattRef.get();
                    }
                    if (gatt == null) {
                        LogHelper.error(tag, "handleEvent no gatt");
                        gotoState(new RecoveringState(null, DeviceError.BTLE_DISCOVER_SERVICES_FAILURE));
                    } else {
                        // MTU negotiation is decided per connection from the flag set by
                        // requestLargeMtu.
                        final boolean mtuRequested = BtleGattStateMachine.this.mtuRequested.get();
                        LogHelper.verbose(tag, "handleEvent requestMtu=" + mtuRequested);
                        if (mtuRequested) {
                            gotoState(new RequestMtuState(gatt));
                        } else {
                            gotoState(new DiscoveringState(gatt));
                        }
                    }
                    break;
                }

                case GATT_DISCONNECTED: {
                    BleConnection g;
                    synchronized (gattRef) {
                        g = (BleConnection) gattRef.get();
                    }
                    // A disconnect before GATT_CONNECTED is reported as a connect failure rather
                    // than a lost connection.
                    gotoState(new RecoveringState(g, DeviceError.BTLE_CONNECT_GATT_FAILURE));
                    break;
                }

                case REQUEST_READ_RSSI:
                case GATT_MTU_RSP_RCVD:
                case GATT_SERVICES_DISCOVERED:
                case REQUEST_CONNECT:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.CONNECTING;
        }
    }

    /**
     * Reads the discovered characteristics and moves on to the connected state.
     */
    private class DiscoveringState extends State {

        /**
         * Filled by populateCharacteristics; every access below synchronizes on the map itself.
         */
        final Map characteristics = new HashMap<>();
        final BleConnection gatt;

        DiscoveringState(final BleConnection gatt) {
            this.gatt = gatt;
        }

        @Override
        boolean keepsConnectionAlive() {
            return true;
        }

        @Override
        public String toString() {
            return "DISCOVERING";
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY:

                    synchronized (characteristics) {
                        // If the gatt already yields characteristics, no service discovery is
                        // started.
                        gatt.populateCharacteristics(characteristics);
                    }
                    int found = characteristics.size();
                    if (found > 0) {
                        LogHelper.verbose3(tag, "handleEvent", found, "characteristics found");
                        // Commands are queued before the move to Connected; getGatt already
                        // returns the gatt because the map is non-empty.
                        setupCharacteristics();
                        listener.onCharacteristicsDiscovered(new HashSet<>(characteristics.keySet()));
                        gotoState(new ConnectedState(gatt, characteristics));
                    } else {
                        // nothing cached yet; recover if service discovery can't be started
                        if (!gatt.discoverServices()) {
                            gotoState(new RecoveringState(gatt, DeviceError.BTLE_DISCOVER_SERVICES_FAILURE));
                        }
                    }
                    break;

                case GATT_SERVICES_DISCOVERED: {
                    // The success flag arrives boxed in values[0] from onServicesDiscovered.
                    final boolean success = (boolean) values[0];

                    if (success) {

                        synchronized (characteristics) {
                            gatt.populateCharacteristics(characteristics);
                        }
                        found = characteristics.size();

                        if (found > 0) {
                            LogHelper.verbose3(tag, "handleEvent", found, "characteristics found");
                            setupCharacteristics();
                            listener.onCharacteristicsDiscovered(new HashSet<>(characteristics.keySet()));
                        }

                        // A successful discovery enters Connected even when it found nothing, in
                        // which case no setup is queued and later reads or writes get
                        // CHAR_NOT_FOUND.
                        gotoState(new ConnectedState(gatt, characteristics));
                    } else {
                        // A failed discovery recovers with DISCOVER_SERVICES_FAILURE, tearing the
                        // link down.
                        gotoState(new RecoveringState(gatt, DeviceError.BTLE_DISCOVER_SERVICES_FAILURE));
                    }
                    break;
                }

                case POLL: {
                    long pollCount = tick();

                    // Example: the 20th poll without a discovery result recovers with
                    // DISCOVER_SERVICES_TIMEOUT.
                    if (pollCount >= 20) {
                        LogHelper.error(tag, "handleEvent TIMEOUT");
                        gotoState(new RecoveringState(gatt, DeviceError.BTLE_DISCOVER_SERVICES_TIMEOUT));
                    } else if ((pollCount % 5) == 0) {
                        LogHelper.verbose(tag, "handleEvent still discovering...");
                    }
                    break;
                }

                case REQUEST_INTERRUPT:
                    gotoState(new RecoveringState(gatt, DeviceError.BTLE_INTERUPTED));
                    break;

                case REQUEST_DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    break;

                case GATT_DISCONNECTED:
                    gotoState(new RecoveringState(gatt, DeviceError.BTLE_CONNECTION_LOST));
                    break;

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_MTU_RSP_RCVD:
                case REQUEST_READ_RSSI:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        Map getCharacteristicMap() {
            synchronized (characteristics) {
                if (!characteristics.isEmpty()) {
                    return new HashMap<>(characteristics);
                } else {
                    return new HashMap<>();
                }
            }
        }

        @Override
        BleCharacteristic getCharacteristic(int characteristicId) {
            synchronized (characteristics) {
                return (BleCharacteristic) characteristics.get(characteristicId);
            }
        }

        @Override
        BleConnection getGatt() {
            synchronized (characteristics) {
                // Returns null while the map is empty, so the queue methods refuse requests until
                // characteristics are known.
                if (!characteristics.isEmpty()) {
                    return gatt;
                }
            }
            return null;
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.CONNECTING;
        }
    }

    /**
     * Disconnects the gatt and waits up to 10 polls for GATT_DISCONNECTED before finishing in
     * DisconnectedState, which closes the gatt.
     */
    private class DisconnectingState extends State {

        final BleConnection gatt;

        DisconnectingState(BleConnection gatt) {
            this.gatt = gatt;
        }

        @Override
        boolean keepsConnectionAlive() {
            return false;
        }

        @Override
        public String toString() {
            return "DISCONNECTING";
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {
                    synchronized (CONNECT_LOCK) {
                        CONNECT_LOCK.removeAll(device);
                    }
                    if (gatt != null) {
                        // The gatt is only disconnected here; DisconnectedState closes it.
                        disconnectGatt(gatt);
                    }

                    final boolean mayRefresh = config.isBtlePreDiscoveryRequired();
                    LogHelper.verbose(tag, "handleEvent btlePreDiscoveryRequired=" + mayRefresh);

                    if (mayRefresh) {
                        postStopDiscovery();
                    }
                    break;
                }

                case POLL: {
                    long pollCount = tick();
                    // Example: if no disconnect callback arrives, the tenth poll finishes anyway.
                    if (pollCount >= 10) {
                        LogHelper.error(tag, "handleEvent TIMEOUT");
                        gotoState(new DisconnectedState(gatt));
                        break;
                    } else if ((pollCount % 5) == 0) {
                        LogHelper.verbose(tag, "handleEvent still disconnecting...");
                    }
                    break;
                }

                case GATT_DISCONNECTED:
                    gotoState(new DisconnectedState(gatt));
                    break;

                case REQUEST_DISCONNECT:
                    break;

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_MTU_RSP_RCVD:
                case GATT_SERVICES_DISCOVERED:
                case REQUEST_INTERRUPT:
                case REQUEST_READ_RSSI:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.DISCONNECTING;
        }
    }

    /**
     * Waits until this device is first in the connect queue, then starts connecting.
     */
    private class WaitConnectState extends State {

        /**
         * Counts DISCOVERY_RESULT_RCVD events; only whether it is still zero matters.
         */
        int pollCount2 = 0;

        private WaitConnectState() {
        }

        @Override
        boolean keepsConnectionAlive() {
            return true;
        }

        @Override
        public String toString() {
            return "WAIT_CONNECT";
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY: {
                    synchronized (CONNECT_LOCK) {
                        // Removing first and then adding puts this device last, even if it was
                        // already queued.
                        CONNECT_LOCK.removeAll(device);
                        CONNECT_LOCK.add(device);
                    }

                    final boolean mayRefresh = config.isBtlePreDiscoveryRequired();
                    LogHelper.verbose(tag, "handleEvent btlePreDiscoveryRequired=" + mayRefresh);

                    if (mayRefresh) {
                        // Starts a scan whose hits for this device raise DISCOVERY_RESULT_RCVD.
                        postStartDiscovery();
                    }
                    break;
                }

                case POLL: {
                    // Ticks before the Bluetooth check, so polls with Bluetooth off still count
                    // toward the 10-poll limit on discovery waiting.
                    long pollCount = tick();

                    if (!AdapterStateProvider.isBluetoothEnabled()) {
                        LogHelper.error(tag, "handleEvent POLL Bluetooth not enabled");
                        break;
                    } else if (config.isBtlePreDiscoveryRequired()) {
                        // With pre-discovery, connecting waits for a first scan hit and then for
                        // scanning to stop, but only until the tenth poll; e.g. with no hit, polls
                        // 1 to 9 wait and poll 10 goes on to the queue check.
                        if (pollCount2 == 0 && pollCount < 10) {
                            LogHelper.verbose(tag, "handleEvent waiting discovery result");
                            break;
                        } else if (listener.isDiscovering() && pollCount < 10) {
                            LogHelper.verbose(tag, "handleEvent waiting discovery to stop");
                            break;
                        }
                    }

                    synchronized (CONNECT_LOCK) {
                        final BleDevice d = (BleDevice) CONNECT_LOCK.getFirst();
                        if (d == null) {
                            // An empty queue is logged and treated as this device's turn.
                            LogHelper.error(tag, "handleEvent unexpected empty connect queue");
                        } else if (!d.equals(device)) {
                            // Another device heads the queue, so this one waits until it leaves.
                            LogHelper.verbose3(tag, "handleEvent waiting for", d.getName(), "to connect");
                            break;
                        }
                    }

                    gotoState(new ConnectingState());
                    break;
                }

                case REQUEST_DISCONNECT:
                    if (config.isBtlePreDiscoveryRequired()) {
                        // Stops the scan started at entry before giving up.
                        postStopDiscovery();
                    }
                    // No gatt exists yet, so DisconnectedState has nothing to close; its entry
                    // also removes this device from the connect queue.
                    gotoState(new DisconnectedState(null));
                    break;

                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case GATT_DISCONNECTED:
                case REQUEST_INTERRUPT:
                case REQUEST_READ_RSSI:
                    LogHelper.error4(tag, "Unexpected event", ev, "in", this);
                    break;

                case DISCOVERY_RESULT_RCVD:
                    // Only WaitConnectState counts scan hits; every other state ignores the event.
                    pollCount2++;
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.CONNECTING;
        }
    }

    /**
     * Base for all states: default getters report no gatt and no characteristics, and since every
     * transition creates a new state object, each state starts its own poll count at zero.
     */
    abstract class State {

        int pollCount = 0;

        private State() {
        }

        abstract ConnectionState getStateType();
        abstract boolean keepsConnectionAlive();

        /**
         * Both tests come from ConnectionState: queue flushing follows isConnected and needsPoll
         * follows isDisconnected.
         */
        final boolean isQueueFlushing() {
            return getStateType().isConnected();
        }
        final boolean needsPoll() {
            return getStateType().isDisconnected();
        }

        BleCharacteristic getCharacteristic(final int characteristicId) {
            return null;
        }
        Map getCharacteristicMap() {
            return new HashMap<>();
        }
        BleConnection getGatt() {
            return null;
        }

        /**
         * Returns the count after incrementing, so the first poll sees 1.
         */
        long tick() {
            pollCount++;
            return pollCount;
        }

        void onEvent(final Event ev, Object... values) {
            // POLL is left out of the per-event log line.
            if (ev != Event.POLL) {
                LogHelper.verbose4(tag, "<< handleEvent", ev, "in", this);
            }
        }
    }

    /**
     * Initial state before connect(); it leaves only on REQUEST_CONNECT, and other link or request
     * events are assertion failures.
     */
    private class NullState extends State {

        private NullState() {
        }

        @Override
        boolean keepsConnectionAlive() {
            return false;
        }

        @Override
        public String toString() {
            return "NULL";
        }

        @Override
        void onEvent(Event ev, Object... values) {
            super.onEvent(ev, values);

            switch (ev) {

                case STATE_ENTRY:
                    break;

                case POLL: {
                    // Polls are counted but trigger nothing.
                    tick();
                    break;
                }

                case REQUEST_CONNECT:
                    gotoState(new WaitConnectState());
                    break;

                case DISCOVERY_RESULT_RCVD:
                    break;

                case REQUEST_DISCONNECT:
                case REQUEST_INTERRUPT:
                case GATT_CONNECTED:
                case GATT_DISCONNECTED:
                case GATT_MTU_RSP_RCVD:
                case GATT_SERVICES_DISCOVERED:
                case REQUEST_READ_RSSI:
                    LogHelper.assertFailed("Unexpected event " + ev + " in " + this);
                    break;

                default:
                    LogHelper.assertFailed(ev);
                    break;
            }
        }

        @Override
        ConnectionState getStateType() {
            return ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Turns GATT callbacks into either completions of queued commands, looked up by the same keys
     * the commands were queued with, or state machine events.
     */
    private final GattCallback gattCallback = new GattCallback() {

        @Override
        protected int getMaxPacketSizeLimit() {
            // The upper packet size limit comes from config.
            return config.getMaxPacketSizeLimit();
        }

        @Override
        public void onData(final int packetType, final byte[] packetValue) {
            // Incoming data is passed straight to the listener as onSendData.
            listener.onSendData(packetType, packetValue);
        }

        @Override
        public void onCharacteristicRead(boolean success, int characteristicId, final byte[] characteristicValue) {
            final String readKey = readKey(characteristicId);
            GattCommandQueue.completeCommandWithResult(device, readKey, success, characteristicValue);
        }

        @Override
        public void onDescriptorWrite(boolean success, int characteristicId, int controlState) {
            // Completes the descriptor-write command whose key is built from this id and
            // controlState.
            final String writeKey = writeKey(characteristicId, controlState);
            GattCommandQueue.completeCommand(device, writeKey, success);
        }

        @Override
        public void onConnectionStateChange(boolean success, boolean connected) {
            LogHelper.verbose4(tag, success, "<< GATT onConnectionStateChanged", FormatUtils.okOrFailed(success), "connected=" + connected);
            // success is only logged; the connected flag alone picks the event.
            if (connected) {
                handleEvent(Event.GATT_CONNECTED);
            } else {
                handleEvent(Event.GATT_DISCONNECTED);
            }
        }

        @Override
        public void onCharacteristicWrite(boolean success, int characteristicId) {
            // Completes the pending write for this characteristic by its shared "WRITE-<id>" key.
            final String writeKey = writeKey(characteristicId);
            GattCommandQueue.completeCommand(device, writeKey, success);
        }

        @Override
        protected void onMtuChanged(boolean success, int maxMtu) {
            LogHelper.verboseOrError3(tag, success, "<< GATT onMaxPacketSizeChanged", FormatUtils.okOrFailed(success), maxMtu);

            // maxMtu is only logged; stateHolder.mtuSize changes only through
            // setValidatedMaxPacketSize.
            handleEvent(Event.GATT_MTU_RSP_RCVD);
        }

        @Override
        public void onReadRemoteRssi(boolean success, int rssi) {
            // rssi is boxed to Integer as the command result that ConnectedState's RSSI command
            // casts back.
            GattCommandQueue.completeCommandWithResult(device, "RSSI", success, rssi);
        }

        @Override
        public void onServicesDiscovered(boolean success) {
            LogHelper.verboseOrError2(tag, success, "<< GATT onServicesDiscovered", FormatUtils.okOrFailed(success));
            // Passes success as values[0] for DiscoveringState.
            handleEvent(Event.GATT_SERVICES_DISCOVERED, success);
        }
    };
}
