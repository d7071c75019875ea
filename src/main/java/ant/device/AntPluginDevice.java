/*
 * Keeps one ANT+ sensor connected through a plugin PCC using a small state machine whose states
 * react to events such as connect, poll, access results, PCC state changes, discovery hits and
 * disconnect. Calls from outside (connect, disconnect, access results, discovery hits, PCC state
 * changes) are posted to a dedicated device thread, and a one-second poller on that thread's
 * looper drives timeouts. Every event goes through sendEvent, which serializes handling on the
 * stateHolder lock. setState swaps states, starts or stops the poller, holds a wake lock while
 * active and reports connection-state changes. Registered interrupt clients block connecting until
 * they expire.
 */
package ant.device;

import app.bike.AntConnectionParams;
import app.bike.AntSensorType;
import app.bike.BikeModel;
import app.bike.ConnectionParams;
import app.collections.PartialWakeLock;
import app.device.core.AbstractDevice;
import app.link.ConnectionState;
import app.link.Transport;
import app.log.LogHelper;
import app.message.BatteryMessage;
import app.log2.HandlerThreadPoster;
import app.log2.Poller;
import activity.download.BatteryHelper;
import activity.download.DeviceInfoHelper;
import activity.download.FirmwareVersionHelper;
import activity.download.WriteCommandFeature;
import app.capability.SensorMessages;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.command.DiscoveryListener;
import app.time.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for ANT devices that use an ANT+ plugin PCC, driven by a state
 * machine running on a per-device {@link HandlerThreadPoster thread}.
 */
public abstract class AntPluginDevice extends AbstractDevice {

    /**
     * Gives each thread its own Decoder, built lazily on an empty byte array the first time that
     * thread reads the value, so threads never share one decoder instance.
     */
    @SuppressWarnings("rawtypes")
    protected static final ThreadLocal decoderCache = new ThreadLocal() {
        @Override
        protected Decoder initialValue() {
            return new Decoder(new byte[] {});
        }
    };

    /**
     * One acquired PCC plus whether its last known device state was TRACKING; the flag starts
     * false, so a new PCC counts as still connecting until a refresh sees TRACKING.
     */
    private static class PccEntry {
        final AntPluginPcc pcc;
        boolean tracking = false;

        PccEntry(AntPluginPcc pcc) {
            this.pcc = pcc;
        }
    }

    /**
     * Poll period handed to the poller; the poll counts compared in the states below advance once
     * per tick of this interval.
     */
    private final static int POLL_INTERVAL_MS = 1000;

    /**
     * Inputs to the state machine; every event is delivered through sendEvent to whichever state
     * is current at that moment.
     */
    private enum DeviceEvent {
        poll,
        request_result_ok,
        request_result_failed,
        disconnect,
        pcc_closed_dead,
        pcc_searching_tracking,
        packet_processed,
        discovered,
        state_exit,
        connect,
        interrupt,
    }

    /**
     * One state of the machine; each subclass reports the connection state to expose, whether the
     * wake lock should be held (isActive) and whether the poller should run (isPolling).
     */
    private abstract class State {

        abstract ConnectionState getConnectionState();

        abstract boolean isActive();

        abstract boolean isPolling();

        /**
         * Returns whether the event was expected, but sendEvent does not read the result, so it
         * only matters to callers such as setState-returning branches.
         */
        abstract boolean handleEvent(DeviceEvent event, Object... params);

        /**
         * Logs a warning for an event the current state has no transition for and reports false;
         * the state itself is left unchanged.
         */
        boolean unexpectedEvent(DeviceEvent e) {
            LogHelper.warn4(getName(), "handleEvent unexpected", e, "in", toString());
            return false;
        }

        /**
         * Logs at info level and reports true for events that are harmless in the current state,
         * such as late callbacks.
         */
        boolean ignoreEvent(DeviceEvent e) {
            LogHelper.info4(getName(), "handleEvent ignore", e, "in", toString());
            return true;
        }

        @Override
        abstract public String toString();

    }

    /**
     * Device disconnected, no timers
     */
    private class ReadyState extends State {

        @Override
        ConnectionState getConnectionState() {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @Override
        boolean isPolling() {
            return false;
        }

        @Override
        boolean handleEvent(DeviceEvent event, Object... params) {

            // In Ready only connect starts anything; a blocked connection goes to Recovering,
            // which waits on its poll until the interrupt clients are gone.
            switch (event) {
                case state_exit:
                case interrupt:
                    return true;

                case connect:
                    LogHelper.info2(getName(), "handleEvent", event);
                    // isConnectionAllowed also prunes expired interrupt clients, so calling it
                    // here can unblock a connection whose clients have just timed out.
                    if (isConnectionAllowed()) {
                        return checkRequest();
                    } else {
                        return setState(new RecoveringState());
                    }
                    
                case packet_processed:
                case disconnect:
                case discovered:
                case poll:
                case pcc_searching_tracking:
                case pcc_closed_dead:
                case request_result_failed:
                    return unexpectedEvent(event);

                // A PCC arriving while nothing was requested is handed straight back through
                // releaseAccess so the plugin does not keep it reserved.
                case request_result_ok: {
                    final AntPluginPcc pcc = (AntPluginPcc) params[0];
                    LogHelper.error4(getName(), "handleEvent", event, "unexpected", describePcc(pcc));
                    releaseAccess(pcc);
                    return false;
                }
            }
            // Reached only if the enum gains a value the switch above does not list.
            LogHelper.assertFailed(event);
            return false;
        }

        @Override
        public String toString() {
            return "Ready";
        }
    }

    /**
     * Requesting ANT PCC, falls back to recovering when no result arrives in time
     */
    private class RequestingState extends State {

        @Override
        ConnectionState getConnectionState() {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @Override
        boolean isPolling() {
            return true;
        }

        @Override
        boolean handleEvent(DeviceEvent event, Object... params) {

            switch (event) {
                case state_exit:
                case interrupt:
                    return true;

                // Discovery callbacks can still arrive after leaving Discovering; they are logged
                // and dropped here.
                case discovered:
                    ignoreEvent(event);
                    return true;

                // A granted PCC moves the machine to Connected, whose constructor registers the
                // packet, device-info and battery callbacks on it.
                case request_result_ok: {
                    final AntPluginPcc pcc = (AntPluginPcc) params[0];
                    LogHelper.info3(getName(), "handleEvent", event, describePcc(pcc));

                    return setState(new ConnectedState(pcc));
                }

                case disconnect:
                    LogHelper.info2(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                case request_result_failed:
                    LogHelper.error2(getName(), "handleEvent", event);
                    return setState(new RecoveringState());

                // The poll count is the value the poller reports as elapsed seconds; above 60 the
                // request is abandoned for Recovering, and every fifth tick (5, 10, 15...) logs
                // that the request is still pending.
                case poll: {
                    final long pollCount = (Long) params[0];

                    if (pollCount > 60) {
                        LogHelper.error3(getName(), "handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if ((pollCount % 5) == 0) {
                        LogHelper.info4(getName(), "handleEvent", event, "still", this.toString());
                    }
                    return true;
                }

                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case pcc_closed_dead:
                    return unexpectedEvent(event);
                
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        @Override
        public String toString() {
            return "Requesting";
        }
    }

    /**
     * PCC acquired, polled for packet timeout
     */
    private class ConnectedState extends State {

        /**
         * Acquired PCCs keyed by their class, so there is at most one PCC per class; it is guarded
         * by its own lock because the connection state can be read from other threads.
         */
        final Map pccStates = new HashMap();
        /**
         * Time of the last dispatched packet, starting at state creation; poll compares it against
         * a 60 second packet timeout.
         */
        long lastPacketTime = TimeUtils.now();

        /**
         * The first granted PCC becomes the only entry, and the same three registrations are
         * repeated for any later PCC in request_result_ok.
         */
        public ConnectedState(AntPluginPcc pcc) {
            pccStates.put(pcc.getClass(), new PccEntry(pcc));

            packetCallback.register(pcc);
            deviceInfoHandler.registerForDeviceInfoUpdates(pcc);
            batteryHandler.registerForBatteryUpdates(pcc);
        }

        @Override
        ConnectionState getConnectionState() {
            // Reports CONNECTING as soon as one entry is not tracking and CONNECTED only when
            // every entry is; the constructor always adds an entry, so the map is never empty
            // here.
            synchronized (pccStates) {
                for (Iterator iter = pccStates.values().iterator(); iter.hasNext();) {
                    PccEntry entry = (PccEntry) iter.next();
                    if (!entry.tracking)
                        return ConnectionState.CONNECTING;
                }
            }
            return ConnectionState.CONNECTED;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @Override
        boolean isPolling() {
            return true;
        }

        /**
         * Updates the tracking flag of each PCC from its current device state
         * and notifies a changed connection state.
         */
        ConnectionState refreshTrackingStates() {
            synchronized (pccStates) {
                // The state before and after updating the flags is compared so that listeners are
                // notified only on a real change, for example CONNECTING to CONNECTED once the
                // last PCC reaches TRACKING.
                ConnectionState connectionState1 = getConnectionState();

                for (Iterator iter = pccStates.values().iterator(); iter.hasNext();) {
                    PccEntry entry = (PccEntry) iter.next();
                    DeviceState currentDeviceState = entry.pcc.getDeviceState();
                    // A null device state is logged and leaves that entry's flag as it was.
                    if (currentDeviceState == null) {
                        LogHelper.error2(getName(), "refreshTrackingStates getCurrentDeviceState returned null",
                                describePcc(entry.pcc));
                    } else {
                        switch (currentDeviceState) {
                            case SEARCHING:
                                entry.tracking = false;
                                break;
                            case TRACKING:
                                entry.tracking = true;
                                break;
                            // Closed, dead and unrecognized PCCs are treated as not tracking,
                            // which keeps the reported state at CONNECTING; the actual teardown
                            // comes from the pcc_closed_dead event.
                            case CLOSED:
                            case DEAD:
                            case UNRECOGNIZED:
                                LogHelper.error3(getName(), "refreshTrackingStates", describePcc(entry.pcc), currentDeviceState);
                                entry.tracking = false;
                                break;
                            default:
                                break;
                        }
                    }
                }

                final ConnectionState connectionState2 = getConnectionState();
                
                // notifyConnectionState is called here directly because setState only notifies on
                // transitions between states, not on flag changes inside Connected.
                if (connectionState1 != connectionState2) {
                    LogHelper.info4(getName(), "refreshTrackingStates", connectionState1, "to", connectionState2);
                    notifyConnectionState(connectionState2);
                }
                return connectionState2;
            }
        }

        @Override
        boolean handleEvent(DeviceEvent event, Object... params) {

            switch (event) {
                case state_exit:
                    return true;

                case connect:
                case discovered:
                    return unexpectedEvent(event);

                case request_result_failed:
                    return ignoreEvent(event);

                // Every packet dispatched through dispatchPacket lands here and pushes the 60
                // second timeout forward.
                case packet_processed:
                    lastPacketTime = TimeUtils.now();
                    return true;

                case poll:
                    // Either a newly registered interrupt client or 60000 ms without a packet
                    // releases every PCC and falls back to Recovering; otherwise each poll
                    // re-reads the PCC device states.
                    if (!isConnectionAllowed() || TimeUtils.isTimedOut(lastPacketTime, 60 * 1000)) {
                        LogHelper.info(getName(), "handleEvent packet timeout / connection paused");
                        releaseAllPccs();
                        setState(new RecoveringState());
                        return true;
                    } else {
                        refreshTrackingStates();
                        return true;
                    }

                // An interrupt (sent by onDebugString) and a closed or dead PCC both drop every
                // PCC and restart the connection through Recovering.
                case interrupt:
                case pcc_closed_dead: {
                    LogHelper.warn2(getName(), "handleEvent", event);
                    releaseAllPccs();
                    setState(new RecoveringState());
                    return true;
                }

                // A requested disconnect releases the PCCs and parks in Disconnected, where the
                // poller stops and the wake lock is let go.
                case disconnect: {
                    LogHelper.info2(getName(), "handleEvent", event);
                    releaseAllPccs();
                    setState(new DisconnectedState());
                    return true;
                }

                case pcc_searching_tracking: {
                    LogHelper.info2(getName(), "handleEvent", event);
                    refreshTrackingStates();
                    return true;
                }

                // An extra PCC is added under its class key; if one of the same class was already
                // held, put returns it and that older PCC is released so only the newest stays
                // registered.
                case request_result_ok: {
                    synchronized (pccStates) {
                        final AntPluginPcc pcc = (AntPluginPcc) params[0];
                        PccEntry old = (PccEntry) pccStates.put(pcc.getClass(), new PccEntry(pcc));
                        
                        if (old == null) {
                            LogHelper.info4(getName(), "handleEvent", event, "adding", describePcc(pcc));
                        } else {
                            LogHelper.warn4(getName(), "handleEvent", event, "replacing existing",
                                    describePcc(pcc));
                            releaseAccess(old.pcc);
                        }

                        packetCallback.register(pcc);
                        deviceInfoHandler.registerForDeviceInfoUpdates(pcc);
                        batteryHandler.registerForBatteryUpdates(pcc);

                        // Refreshing right away lets the new, not yet tracking entry lower the
                        // reported state to CONNECTING.
                        refreshTrackingStates();
                    }
                    return true;
                }
            }
            LogHelper.assertFailed(event);
            return false;
        }

        @Override
        public String toString() {
            return "Connected";
        }

        /**
         * Each release is posted to the device thread, so the PCCs are freed after the current
         * event finishes; the map entries themselves are kept.
         */
        void releaseAllPccs() {
            LogHelper.info(getName(), "releaseAccessAllPccs");
            synchronized (pccStates) {
                for (Iterator iter = pccStates.values().iterator(); iter.hasNext();) {
                    PccEntry entry = (PccEntry) iter.next();
                    releaseAccess(entry.pcc);
                }
            }
        }
    }
    
    /**
     * Disconnect requested, no timers
     */
    private class DisconnectedState extends State {

        @Override
        ConnectionState getConnectionState() {
            return ConnectionState.DISCONNECTED;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @Override
        boolean isPolling() {
            return false;
        }

        @Override
        boolean handleEvent(DeviceEvent event, Object... params) {

            switch (event) {
                case state_exit:
                case interrupt:
                    return true;

                // Closed or dead notices from PCCs released on the way into Disconnected are
                // expected here and ignored.
                case pcc_closed_dead:
                    return ignoreEvent(event);

                // An access result that arrives after disconnecting is released at once instead of
                // being kept.
                case request_result_ok: {
                    final AntPluginPcc pcc = (AntPluginPcc) params[0];
                    LogHelper.error4(getName(), "handleEvent", event, "unexpected", describePcc(pcc));
                    releaseAccess(pcc);
                    return true;
                }

                case connect:
                case packet_processed:
                case disconnect:
                case discovered:
                case poll:
                case pcc_searching_tracking:
                case request_result_failed:
                    return unexpectedEvent(event);
            }
            LogHelper.assertFailed(event);
            return false;
        }

        @Override
        public String toString() {
            return "Disconnected";
        }
    }
    
    /**
     * Device stopped responding, looking for sensor
     */
    private class RecoveringState extends State {

        @Override
        ConnectionState getConnectionState() {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @Override
        boolean isPolling() {
            return true;
        }

        @Override
        boolean handleEvent(DeviceEvent event, Object... params) {

            // Recovering waits on the poller and retries the connection once enough ticks have
            // passed and no interrupt client blocks it.
            switch (event) {
                case pcc_closed_dead:
                    return ignoreEvent(event);
                    
                case state_exit:
                case interrupt:
                    return true;

                case disconnect:
                    LogHelper.info2(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                case poll: {
                    final long pollCount = (Long) params[0];

                    // While blocked by an interrupt client it only logs every 20th tick and never
                    // retries.
                    if (!isConnectionAllowed()) {
                        if (pollCount % 20 == 0) {
                            LogHelper.info3(getName(), "handleEvent", event, "connection not allowed");
                        }
                        
                        return true;
                    }

                    // From the fifth tick on, each poll calls checkRequest, which switches to
                    // Requesting or Discovering, so the retry fires once per entry into
                    // Recovering.
                    if (pollCount >= 5) {
                        LogHelper.info3(getName(), "handleEvent", event, "timeout");
                        checkRequest();
                        
                    }
                    return true;
                }
                                    
                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case request_result_failed:
                case discovered:
                    return unexpectedEvent(event);
                    
                // A late PCC grant, for example from a request that timed out in Requesting, is
                // released rather than used.
                case request_result_ok: {
                    final AntPluginPcc pcc = (AntPluginPcc) params[0];
                    LogHelper.error4(getName(), "handleEvent", event, "unexpected", describePcc(pcc));
                    releaseAccess(pcc);
                    return false;
                }
            }
            LogHelper.assertFailed(event);
            return false;
        }

        @Override
        public String toString() {
            return "Recovering";
        }
    }
    
    /**
     * Discovering the device before access is requested
     */
    private class DiscoveringState extends State {

        @Override
        ConnectionState getConnectionState() {
            return ConnectionState.CONNECTING;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @Override
        boolean isPolling() {
            return true;
        }

        @Override
        boolean handleEvent(DeviceEvent event, Object... params) {

            // Leaving Discovering, for any reason, hands discoveryCallback to the listener's
            // onCommand, which the log marks as stopping discovery, so the callback is not left
            // running after the state is gone.
            switch (event) {
                case state_exit:
                    LogHelper.info3(getName(), "handleEvent", event, "stop discovery");
                    getListener().onCommand(discoveryCallback);
                    return true;

                case interrupt:
                    return true;

                case disconnect:
                    LogHelper.info2(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                // The sensor was seen, so access is requested right away and the machine waits in
                // Requesting for onRequestAccessResult.
                case discovered: {
                    LogHelper.info2(getName(), "handleEvent", event);
                    LogHelper.info(getName(), ">> PCC requestAccess");
                    onRequestAccess(getContext());
                    setState(new RequestingState());
                    return true;
                }

                case poll: {
                    final long pollCount = (Long) params[0];

                    if (!isConnectionAllowed()) {
                        setState(new RecoveringState());
                        return true;
                    }

                    // Every tenth tick (10, 20, 30...) discovery is started again; a failed start
                    // gives up to Recovering.
                    if (pollCount % 10 == 0) {
                        LogHelper.verbose2(getName(), "handleEvent still", this);
                        if (!startDiscovery()) {
                            LogHelper.error3(getName(), "handleEvent", event, "restartDiscovery FAILED");
                            return setState(new RecoveringState());
                        }
                    }
                    return true;
                }

                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case pcc_closed_dead:
                case request_result_failed:
                case request_result_ok:
                    return unexpectedEvent(event);
            }
            LogHelper.assertFailed(event);
            return false;
        }

        @Override
        public String toString() {
            return "Discovering";
        }
    }
    
    //--------------------------------------------------------------------------------------
    // field
    //--------------------------------------------------------------------------------------

    private final StateHolder stateHolder = new StateHolder();

    /**
     * StateHolder contains the {@link State state} and the registered
     * interrupt clients, and must be used for synchronization.
     */
    private class StateHolder {
        /**
         * Every device starts in Ready, which does nothing until a connect event arrives.
         */
        State state = new ReadyState();
        /**
         * Despite its name this maps interrupt clients to the time at which each is auto-released;
         * any entry blocks connecting until isConnectionAllowed prunes it.
         */
        Map pccStates = new HashMap();
    }

    /**
     * When set, checkRequest may discover the sensor before requesting access instead of
     * requesting straight away.
     */
    private final boolean preDiscover;
    /**
     * Ticks every POLL_INTERVAL_MS on the device thread's looper and feeds onPoll; setState runs
     * it only for polling states.
     */
    private final Poller pollTimer;
    /**
     * Device thread that every posted event, access result and PCC release runs on.
     */
    protected final HandlerThreadPoster thread;
    /**
     * Held while the current state is active, so the device keeps running during connecting and
     * connected phases.
     */
    private final PartialWakeLock wakeLock;

    private final BatteryStatusHandler batteryHandler;
    private final DeviceInfoHandler deviceInfoHandler;

    //--------------------------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------------------------

    protected AntPluginDevice(Context context, AntConnectionParams antDevice, DeviceListener listener,
            boolean preDiscover) {
        super(context, antDevice, listener);
        this.preDiscover = preDiscover;

        final AntSensorType sensorType = antDevice.getAntSensorType();

        // Battery and device-info updates from the PCC are pushed through dispatchPacket, so they
        // also count as packets for the Connected timeout.
        batteryHandler = new BatteryStatusHandler(sensorType) {
            @Override
            protected String getLogTag() {
                return AntPluginDevice.this.getName();
            }

            @Override
            protected void onBatteryUpdate(BatteryMessage packet) {
                dispatchPacket(packet);
            }
        };

        deviceInfoHandler = new DeviceInfoHandler(sensorType) {
            @Override
            protected String getLogTag() {
                return AntPluginDevice.this.getName();
            }

            @Override
            protected void emitPacket(Packet packet) {
                dispatchPacket(packet);
            }
        };

        // The thread is named after the ANT device number and started here so its looper exists
        // before the poller is built on it.
        String threadName = "ANTDevice-" + antDevice.getDeviceNumber();
        thread = new HandlerThreadPoster(threadName);
        thread.start();
        final Looper looper = thread.getLooper();

        pollTimer = new Poller(POLL_INTERVAL_MS, looper, "ANTDevice") {
            @Override
            protected void onPoll() {
                // The poller's elapsed seconds become the pollCount that each state compares
                // against its thresholds.
                AntPluginDevice.this.onPoll(pollTimer.getElapsedSeconds());
            }
        };

        wakeLock = new PartialWakeLock(threadName);
    }

    //--------------------------------------------------------------------------------------
    // PCC
    //--------------------------------------------------------------------------------------

    /**
     * Must be implemented to call {@link #onRequestAccessResult(AntPluginPcc, RequestAccessResult, DeviceState)}
     * after attempting to request access.
     */
    protected abstract void onRequestAccess(Context context);

    /**
     * @return true if the data was written using the given helper
     */
    protected abstract boolean sendAckData(Object helper, byte[] data);

    /**
     * @return true if an access request could be sent
     */
    private boolean checkRequest() {
        // The value from getLastRssiTime is compared against one minute: with preDiscover set,
        // 30000 requests access directly, while 90000 starts discovery first.
        final long msSinceInRoom = getConfig().getLastRssiTime();
        final String sinceInRoom = "msSinceInRoom=" + msSinceInRoom;

        LogHelper.info2(getName(), "checkRequest preDiscover=" + preDiscover, sinceInRoom);

        // Without preDiscover, or with a recent enough value, access is requested at once and
        // Requesting waits for the asynchronous result; with preDiscover and an older value,
        // discovery must find the sensor first, and a failed start falls back to Recovering.
        if (preDiscover) {
            if (msSinceInRoom <= 1 * 60 * 1000) {
                LogHelper.info(getName(), ">> PCC requestAccess");
                onRequestAccess(getContext()); // will lead to onRequestAccessResult
                setState(new RequestingState());
                return true;
            } else {
                if (startDiscovery()) {
                    LogHelper.info(getName(), "checkRequest startDiscovery OK");
                    return setState(new DiscoveringState());
                } else {
                    LogHelper.error(getName(), "checkRequest startDiscovery FAILED");
                    return setState(new RecoveringState());
                }
            }
        } else {
            LogHelper.info(getName(), ">> PCC requestAccess");
            onRequestAccess(getContext()); // will lead to onRequestAccessResult
            setState(new RequestingState());
            return true;
        }
    }
    //--------------------------------------------------------------------------------------
    // state machine
    //--------------------------------------------------------------------------------------

    private static String describePcc(AntPluginPcc pcc) {
        // Lets log lines describe a null PCC as "null" instead of failing.
        return (pcc != null ? pcc.toString() : "null");
    }

    /**
     * Events can arrive from the device thread, the poller and callers such as dispatchPacket or
     * onDebugString, so the lock makes each handleEvent run one at a time against a stable current
     * state.
     */
    private void sendEvent(DeviceEvent event, Object... params) {
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(event, params);
        }
    }

    /**
     * Removes expired interrupt clients.
     * 
     * @return true if no interrupt clients remain registered
     */
    private boolean isConnectionAllowed() {
        final long now = TimeUtils.now();

        // Expired clients are removed while iterating, through the iterator, so the map can be
        // changed without a concurrent modification error; a client registered with no duration
        // holds Long.MAX_VALUE and is never pruned.
        synchronized (stateHolder) {
            // check for auto-release
            for (Iterator iterator = stateHolder.pccStates.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                final Long valueAutoReleaseTimestamp = (Long) entry.getValue();
                // Example: a client registered at time 1000 with a 5000 ms duration holds 6000 and
                // is removed by the first check at 6000 or later.
                if (now >= valueAutoReleaseTimestamp) {
                    LogHelper.verbose2(getName(), "isConnectionAllowed auto-releasing", entry.getKey());
                    iterator.remove();
                }
            }

            return stateHolder.pccStates.isEmpty();
        }
    }

    @Override
    protected void dispatchPacket(Packet packet) {
        // The packet goes to the base class first, then the current state is told, which in
        // Connected resets the packet timeout.
        super.dispatchPacket(packet);
        sendEvent(DeviceEvent.packet_processed);
    }

    /**
     * Called by implementations with the result of an access request; the
     * result is handled on the device thread.
     */
    protected final void onRequestAccessResult(final AntPluginPcc pcc, final RequestAccessResult resultCode,
            DeviceState pccDeviceState) {

        {
            // Success needs both a PCC and a SUCCESS result; any other combination sends
            // request_result_failed without a PCC, and the passed device state is only logged.
            final boolean success = pcc != null && resultCode == RequestAccessResult.SUCCESS;
            LogHelper.verboseOrError4(getName(), success, ">> Thread post in onRequestAccessResult", pcc, resultCode,
                    pccDeviceState);
            final boolean ok = success;

            // The result is handled on the device thread so it is ordered with the other posted
            // events and poll ticks.
            thread.post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        LogHelper.verbose(getName(), "<< Thread run in onRequestAccessResult OK");
                        sendEvent(DeviceEvent.request_result_ok, pcc);
                    } else {
                        LogHelper.error(getName(), "<< Thread run in onRequestAccessResult FAILED");
                        sendEvent(DeviceEvent.request_result_failed);
                    }
                }
            });
        }
    }

    private void releaseAccess(final AntPluginPcc pcc) {
        final String desc = describePcc(pcc);

        LogHelper.info2(getName(), ">> Thread releaseAccess in releaseAccess", desc);
        // The plugin call runs later on the device thread, so releaseAccess returns at once even
        // when called from inside an event handler; the log records how long the plugin took.
        thread.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.info2(getName(), "<< Thread releaseAccess in releaseAccess", desc);
                LogHelper.info2(getName(), ">> PCC releaseAccess", desc);
                final long t0 = TimeUtils.now();
                pcc.releaseAccess();
                LogHelper.verbose3(getName(), "releaseAccess took", TimeUtils.now() - t0, "ms");
            }
        });
    }

    /**
     * Update state, notify listener of {@link ConnectionState connection state}
     * changes and take care of poller and wake-lock.
     * 
     * Always returns true.
     */
    private boolean setState(State newState) {
        // The lock is re-entrant, so handlers that already hold it through sendEvent can call
        // setState.
        synchronized (stateHolder) {

            // state_exit reaches the old state before the swap, which is how Discovering stops its
            // discovery on the way out.
            sendEvent(DeviceEvent.state_exit);

            // Both states are read before the swap; Requesting to Recovering are both CONNECTING
            // and notify nobody, while Ready to Requesting changes DISCONNECTED to CONNECTING and
            // notifies.
            final ConnectionState connectionState1 = stateHolder.state.getConnectionState();
            final ConnectionState connectionState2 = newState.getConnectionState();

            LogHelper.info4(getName(), "setState", stateHolder.state, "to", newState);

            stateHolder.state = newState;

            // Polling states restart the poller on each entry, so the counters they compare apply
            // to the new state.
            if (newState.isPolling()) {
                pollTimer.restart();
            } else {
                pollTimer.stopPolling();
            }
            
            Context context = getContext();
            wakeLock.setHeld(context, newState.isActive());

            // Listeners hear only real changes of the reported connection state, not every
            // transition.
            if (connectionState1 != connectionState2) {
                notifyConnectionState(connectionState2);
            }

            return true;
        }
    }

    //--------------------------------------------------------------------------------------
    // discovery
    //--------------------------------------------------------------------------------------

    private final DiscoveryListener discoveryCallback = new DiscoveryListener() {

        /**
         * If data is of the right device number, a discovered event is posted.
         */
        private void handleDiscoveryResult(ConnectionParams data) {

            // Only results for this device's ANT number count; other ANT devices are ignored and
            // non-ANT results are logged as errors.
            if (data instanceof AntConnectionParams) {
                final AntConnectionParams newAntDevice = (AntConnectionParams) data;
                final AntConnectionParams antDevice = (AntConnectionParams) getConfig();
                if (newAntDevice.getDeviceNumber() == antDevice.getDeviceNumber()) {

                    LogHelper.verbose2(getName(), ">> Thread post in handleDiscoveryResult", data);
                    // The hit is posted to the device thread's handler so the discovered event is
                    // handled in order with the other posted events.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            LogHelper.verbose(getName(), "<< Thread run in handleDiscoveryResult");
                            sendEvent(DeviceEvent.discovered);
                        }
                    });
                }
            } else {
                LogHelper.error2(getName(), "handleDiscoveryResult unexpected class", data);
            }
        }

        @Override
        public void onDeviceFound(ConnectionParams data) {
            handleDiscoveryResult(data);
        }

        @Override
        public void onDeviceUpdated(ConnectionParams data, int rssi) {
            handleDiscoveryResult(data);
        }

        // Losing the sensor during discovery causes no event; Discovering keeps restarting
        // discovery on its poll.
        @Override
        public void onDeviceLost(ConnectionParams device) {
        }

        @Override
        public String toString() {
            return getConfig().toString();
        }
    };

    private boolean startDiscovery() {
        // The listener runs discovery with discoveryCallback on the configured network type, and
        // only that network's status decides the result.
        final DeviceListener listener = getListener();

        final Transport networkType = getConfig().getNetworkType();

        LogHelper.info2(getName(), ">> DISCOVERER startDiscovery", networkType);

        // Returns whether discovery on the network is running. A false value sends callers to
        // Recovering.
        return listener.sendCommand(discoveryCallback, networkType).getStatus(networkType).isSuccess();
    }

    @Override
    protected WriteCommandFeature.CommandHandler getDataHelper() {
        // Helpers write through stateCallbacks, which checks the connection state and forwards
        // data to sendAckData.
        return stateCallbacks;
    }

    //--------------------------------------------------------------------------------------
    // timer
    //--------------------------------------------------------------------------------------

    protected void onPoll(long pollCount) {
        // The state sees every tick; every 20th tick the registered interrupt clients are also
        // logged.
        sendEvent(DeviceEvent.poll, pollCount);

        if ((pollCount % 20) == 0) {
            synchronized (stateHolder) {
                for (Iterator iterator = stateHolder.pccStates.entrySet().iterator(); iterator.hasNext();) {
                    final Map.Entry entry = (Map.Entry) iterator.next();
                    LogHelper.verbose2(getName(), "onPoll interruptClient", entry.getKey());
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------
    // abstract base class
    //--------------------------------------------------------------------------------------

    @Override
    public ConnectionState getConnectionState() {
        // Read under the lock so the state cannot be swapped halfway; in Connected the value
        // depends on the PCC tracking flags.
        synchronized (stateHolder) {
            return stateHolder.state.getConnectionState();
        }
    }

    public AntConnectionParams getAntDevice() {
        return (AntConnectionParams) getConfig();
    }

    public final int getDeviceNumber() {
        return getAntDevice().getDeviceNumber();
    }

    /**
     * Handler of the device thread
     * 
     * @return {@link Handler}
     */
    protected Handler getHandler() {

        // The handler is null once the thread has stopped, for example after disconnect; the
        // fallback Handler is built on the calling thread.
        final Handler handler = thread.getHandler();

        if (handler != null) {
            return handler;
        } else {
            LogHelper.error(getName(), "getHandler called while thread stopped");
            return new Handler(); // not expected - but shouldn't crash
        }
    }

    /**
     * Registers an interrupt client; no connection is allowed while any
     * interrupt client is registered.
     * 
     * @param interruptClient
     * @param autoReleaseDurationMs
     *            milliseconds before the client is auto-released. If null
     *            then unlimited.
     */
    public void registerInterrupt(final Object interruptClient, final Long autoReleaseDurationMs) {
        LogHelper.info3(getName(), "registerInterrupt", interruptClient, "autoReleaseDurationMs=" + autoReleaseDurationMs);
        
        // A null duration means never expire: Long.MAX_VALUE is never reached by now, so the
        // client stays until something else removes it.
        final long autoReleaseTimestamp;
        if (autoReleaseDurationMs != null) {
            autoReleaseTimestamp = TimeUtils.now() + autoReleaseDurationMs;
        } else {
            autoReleaseTimestamp = Long.MAX_VALUE;
        }

        synchronized (stateHolder) {
            // Registering the same client again replaces its timestamp, so one client holds at
            // most one entry.
            stateHolder.pccStates.put(interruptClient, autoReleaseTimestamp);
        }
    }

    /**
     * Handled as an interrupt event
     */
    @Override
    public void onDebugString(String debugString) {
        // The debug string is not inspected; any call sends interrupt, which in Connected releases
        // every PCC and goes to Recovering.
        LogHelper.verbose(getName(), "interrupt");
        sendEvent(DeviceEvent.interrupt);
    }

    @Override
    public void disconnect() {

        LogHelper.info(getName(), ">> Thread handleEvent in disconnect");

        // disconnect is sent on the device thread, then the thread is stopped three seconds later,
        // leaving time for the posted PCC releases to run first.
        thread.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.info(getName(), "<< Thread handleEvent in disconnect");
                sendEvent(DeviceEvent.disconnect);

                LogHelper.info(getName(), ">> Thread stop thread in disconnect - 3s delay");

                thread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.info(getName(), "<< Thread stop thread in disconnect");
                        thread.stop();
                    }
                }, 3 * 1000);
            }
        });
    }

    @Override
    public void connect() {
        LogHelper.info(getName(), "init");

        final Context context = getContext();
        final AntConnectionParams device = getAntDevice();

        // Helpers are registered before the connect event is posted, so they exist by the time the
        // machine first reports a connection.
        registerHelper(new DeviceInfoHelper(context, device.typeName(), stateCallbacks));
        registerHelper(new BatteryHelper(stateCallbacks));
        registerHelper(new FirmwareVersionHelper(context, stateCallbacks));

        LogHelper.info(getName(), ">> Thread handleEvent in init");
        // The connect event runs on the device thread; in Ready it starts checkRequest or
        // Recovering, and in other states it is logged as unexpected.
        thread.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.info(getName(), "<< Thread handleEvent in init");
                sendEvent(DeviceEvent.connect);
            }
        });
    }

    //--------------------------------------------------------------------------------------
    // StateCallbacks
    //--------------------------------------------------------------------------------------

    private final WriteCommandFeature.CommandHandler stateCallbacks = new WriteCommandFeature.CommandHandler() {
        @Override
        public boolean isEnabledHost() {
            // Helpers may write only while the reported state is CONNECTED, which in Connected
            // means every held PCC is tracking.
            return getConnectionState() == ConnectionState.CONNECTED;
        }

        @Override
        public boolean send(Object helper, byte[] data) {
            // Forwards to the subclass, which writes the bytes through the helper's PCC and
            // reports whether that worked.
            return AntPluginDevice.this.sendAckData(helper, data);
        }

        @Override
        public BikeModel getQuality() {
            return AntPluginDevice.this.getQuality();
        }

        @Override
        public SensorMessages getHelperFor(SensorMessages.MessageType capability) {
            return AntPluginDevice.this.getHelperFor(capability);
        }

        @Override
        public void requestCapability(SensorMessages.MessageType capability) {
            getListener().onDataChanged(AntPluginDevice.this, capability);
        }
    };

    //--------------------------------------------------------------------------------------
    // PCC callbacks
    //--------------------------------------------------------------------------------------

    /**
     * Forwards PCC device state changes to the device thread.
     */
    protected final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver;
    {
        // Built in an instance initializer, so the receiver exists before the constructor body
        // runs; null states are dropped before anything is posted.
        deviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {

            /**
             * Handled by thread
             */
            @Override
            public void onDeviceStateChange(final DeviceState deviceState) {
                if (deviceState == null) {
                    LogHelper.error(getName(), "<< PCC onDeviceStateChange deviceState null");
                    return;
                }

                LogHelper.info2(getName(), "<< PCC onDeviceStateChange", deviceState);
                LogHelper.info2(getName(), ">> Thread handleEvent in onDeviceStateChange", deviceState);
                
                thread.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.info2(getName(), "<< Thread handleEvent in onDeviceStateChange", deviceState);
                        
                        // Searching and tracking both trigger a refresh of the tracking flags,
                        // while dead and closed tear the connection down; any other state is
                        // ignored.
                        switch (deviceState) {
                            case SEARCHING:
                            case TRACKING:
                                sendEvent(DeviceEvent.pcc_searching_tracking);
                                break;

                            case DEAD:
                            case CLOSED:
                                sendEvent(DeviceEvent.pcc_closed_dead);
                                break;
                                
                            default:
                                break;
                        }
                    }
                });
            }
        };
    }

    /**
     * Packet callback registered with each acquired PCC
     */
    private final PacketCallback packetCallback = new PacketCallback() {

        @Override
        protected String getLogTag() {
            return getName();
        }

        @Override
        protected void onRssi(int rssi) {
            // Each RSSI reading from a registered PCC is stored on the connection config.
            getConfig().setRssi(rssi);
        }
    };

}
