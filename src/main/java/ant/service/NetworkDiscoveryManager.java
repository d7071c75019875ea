/*
 * Rotates a single ANT discovery channel among the wanted networks and keeps a merged, expiring
 * list of the devices it has heard. refreshState and shutdown set the wanted networks and post
 * events, and the current State handles every event on the executor thread. Transitions between
 * Ready, Recovering and the per-network channel states run exit and entry handlers and start or
 * stop the pollTimer. Channel results arrive through channelListener, update the discoveries under
 * the SharedState lock and reach the subclass on the separate dispatcher thread. Each network's
 * sensitivity level is tuned whenever a channel state is left.
 */
package ant.service;

import static ant.service.NetworkType.ANT_PLUS;
import static ant.service.NetworkType.PIONEER;
import static ant.service.NetworkType.SHIMANO;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.bike.AntConnectionParams;
import app.bike.AntSensorType;
import app.bike.ConnectionParams;
import app.command.CommandResult;
import app.link.HardwareState;
import app.link.Transport;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.HandlerThreadPoster;
import app.log2.NamedHandler;
import app.log2.Poller;

/** Drives the discovery of ANT devices across the ANT+, Shimano and Pioneer networks. */
abstract class NetworkDiscoveryManager {

    /**
     * The set of wanted networks; it is written by refreshState and shutdown and read by the
     * states and fallbackFor, and being a copy-on-write set lets those reads go without a lock.
     */
    final CopyOnWriteArraySet<NetworkType> networkTypes = new CopyOnWriteArraySet();
    private final Context context;
    /**
     * Single worker thread on which every ManagerEvent is handled, so state handlers run one at a
     * time; it is started in the constructor and stopped by shutdown.
     */
    private final HandlerThreadPoster executor = new HandlerThreadPoster("ANTDiscoveryManager2", Process.THREAD_PRIORITY_BACKGROUND);
    private final TagLogger log = new TagLogger("ANTDiscoveryManager2");
    private final SharedState state = new SharedState();
    /**
     * Separate thread for the subclass callbacks, so onDiscovered, onRssiChanged and onLost run
     * neither on the executor nor under the state lock.
     */
    private final NamedHandler dispatcher = new NamedHandler("ANTDiscoveryManager2");
    /**
     * Runs only while the current state is scanning; because transitionTo restarts it on entry to
     * each scanning state, its elapsed count measures time since that state was entered.
     */
    private final Poller pollTimer;
    private final ChannelDiscovery.ResultListener channelListener;

    /**
     * Rebuilds the wanted set from scratch: a transport adds its network only when the hardware is
     * ready, while the other two hardware states just record a status, and transports with no
     * network get no statusMap entry. For example, HARDWARE_NOT_ENABLED with {ANT, BTLE} leaves
     * the set empty and records only ANT as HARDWARE_NOT_ENABLED, and the networks_changed event
     * then moves any scanning state to Ready.
     */
    void refreshState(HardwareState hwState, Set<Transport> transports,
                      Map<Transport, CommandResult.DiscoveryStatus> statusMap) {
        // recalculate networks
        networkTypes.clear();
        for (final Transport transport : transports) {
            final NetworkType type = NetworkType.fromDeviceType(transport);
            if (type == null)
                continue;
            switch (hwState) {
                case HARDWARE_READY:
                    networkTypes.add(type);
                    statusMap.put(transport, CommandResult.DiscoveryStatus.SUCCESS);
                    break;
                case HARDWARE_NOT_SUPPORTED:
                    statusMap.put(transport, CommandResult.DiscoveryStatus.HARDWARE_NOT_SUPPORTED);
                    break;
                case HARDWARE_NOT_ENABLED:
                    statusMap.put(transport, CommandResult.DiscoveryStatus.HARDWARE_NOT_ENABLED);
                    break;
            }
        }
        // drive state
        log.info("refreshDiscoveryState", hwState, describe(networkTypes));
        // The event is posted rather than handled inline, so the current state reacts on the
        // executor thread after this method returns.
        dispatchEvent(ManagerEvent.networks_changed);
    }

    /** Stops discovery and shuts the worker thread down after a delay. */
    void shutdown() {
        log.info("shutdown");
        // make it stop
        networkTypes.clear();
        dispatchEvent(ManagerEvent.networks_changed);
        // then stop the worker thread a little later
        executor.postDelayed(new Runnable() {
            @Override
            public void run() {
                executor.stop();
            }
        }, 3000);
    }

    /** Add the current discoveries to the incoming set. */
    void collectResults(Set<ConnectionParams> results) {
        synchronized (state) {
            // Copies under the lock, so the caller gets a consistent snapshot even while
            // handleResult or the poll timer is changing the map.
            results.addAll(state.discoveries.values());
        }
    }

    /** Check if a network type is wanted. */
    boolean isWanted(NetworkType networkType) {
        return networkTypes.contains(networkType);
    }

    /* downstream interface */

    protected abstract void onRssiChanged(ConnectionParams connectionParams, int rssi);
    /**
     * All three callbacks run on the dispatcher thread; notifyDiscovery posts them in the order
     * the changes were made under the lock.
     */
    protected abstract void onDiscovered(ConnectionParams connectionParams);
    protected abstract void onLost(ConnectionParams connectionParams);

    /* class to encapsulate shared state */

    private class SharedState {
        /**
         * Keyed by deviceKey, so sightings with the same type and device number merge into one
         * entry whatever ChannelId they came from.
         */
        final Map<String, AntConnectionParams> discoveries = new HashMap();
        /**
         * Level passed to the next channel opened for each network; every network starts at 0, and
         * a level changes only when a channel state exits.
         */
        final Map<NetworkType, Integer> sensitivity = new EnumMap(NetworkType.class);
        /**
         * The initial Ready state is set directly rather than through transitionTo, so its entry
         * handler does not run and the pollTimer is not started.
         */
        State state = new ReadyState();

        SharedState() {
            // fill in initial levels
            sensitivity.put(ANT_PLUS, 0);
            sensitivity.put(SHIMANO, 0);
            sensitivity.put(PIONEER, 0);
        }
    }

    /* state machine */

    private abstract class State {

        /**
         * toString names the state in log lines and in the logger prefix that transitionTo sets.
         */
        @Override public abstract String toString();
        abstract boolean isScanning();
        abstract boolean handleEvent(ManagerEvent event, Object... params);

        /**
         * Opens a channel for the network at its current sensitivity and enters that network's
         * channel state. If requestAccess fails, it enters a Recovering state that retries the
         * same network once the count reaches 10. Returns false only when the executor has no
         * handler; the success and failure paths both return true.
         */
        boolean gotoNetworkNow(NetworkType networkType) {
            final Handler handler = executor.getHandler(); // should not ever be null if executor is running
            if (handler == null) {
                LogHelper.assertFailed("gotoNetworkNow no thread handler");
                return false;
            }
            log.info("gotoNetworkNow", networkType);
            switch (networkType) {
                case ANT_PLUS:
                    int tunedLevel = getSensitivity(ANT_PLUS);
                    final ChannelDiscovery ap = ChannelDiscovery.createAntPlus(channelListener, tunedLevel, handler);
                    if (ap.requestAccess(context)) {
                        transitionTo(new AntPlusState(ap));
                    } else {
                        log.info("gotoNetworkNow", networkType, "requestAccess FAILED");
                        transitionTo(new RecoveringState(10, ANT_PLUS)); // transition to error state (no network, and retry after 10 polls)
                    }
                    break;
                case PIONEER:
                    tunedLevel = getSensitivity(PIONEER);
                    final ChannelDiscovery ant = ChannelDiscovery.createPioneer(channelListener, tunedLevel, handler);
                    if (ant.requestAccess(context)) {
                        transitionTo(new AntPioneerState(ant));
                    } else {
                        log.info("gotoNetworkNow", networkType, "requestAccess FAILED");
                        transitionTo(new RecoveringState(10, PIONEER)); // transition to error state (no network, and retry after 10 polls)
                    }
                    break;
                case SHIMANO:
                    tunedLevel = getSensitivity(SHIMANO);
                    final ChannelDiscovery shim = ChannelDiscovery.createShimano(channelListener, tunedLevel, handler);
                    if (shim.requestAccess(context)) {
                        transitionTo(new ShimanoState(shim));
                    } else {
                        log.info("gotoNetworkNow", networkType, "requestAccess FAILED");
                        transitionTo(new RecoveringState(10, SHIMANO)); // transition to error state (no network, and retry after 10 polls)
                    }
                    break;
                default:
                    LogHelper.assertFailed("Unexpected network type", networkType);
                    break;
            }
            return true;
        }

        /**
         * Waits a short count of 2 before opening the given network; used when a channel state
         * gives up its turn.
         */
        void gotoRecovering(NetworkType type) {
            transitionTo(new RecoveringState(2, type)); // transition to retry (no network)
        }

        boolean gotoReady() {
            return transitionTo(new ReadyState());// transition to ready (nothing wanted)
        }

        /**
         * Returns false, so the caller reports the event as not handled.
         */
        boolean unexpectedEvent(ManagerEvent event) { // log an event that isnt usually supposed to be received & default with error
            log.info("handleEvent unexpected", event);
            return false;
        }

        boolean ignoreEvent(ManagerEvent event) { // log an event that isnt usually supposed to be received but is ok to ignore
            log.verbose("handleEvent ignore", event);
            return true;
        }
    }

    private class ReadyState extends State {

        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        boolean isScanning() {
            return false;
        }

        @Override
        boolean handleEvent(ManagerEvent event, Object... params) {
            switch (event) {
                // Entering Ready drops every discovery without sending LOST, and transitionTo has
                // already stopped the pollTimer, so no later LOST follows either.
                case state_entry:
                    log.info("handleEvent", event, "cleaning up"); // remove any discoveries we had
                    synchronized (state) {
                        state.discoveries.clear();
                    }
                    return true;
                case networks_changed: {
                    // Networks are tried in a fixed priority of ANT+, then Shimano, then Pioneer,
                    // and only the first wanted one is opened.
                    if (isWanted(ANT_PLUS)) {
                        log.info("handleEvent", event, "ant+ wanted");
                        return gotoNetworkNow(ANT_PLUS);
                    }
                    if (isWanted(SHIMANO)) {
                        log.info("handleEvent", event, "shim wanted");
                        return gotoNetworkNow(SHIMANO);
                    }
                    if (isWanted(PIONEER)) {
                        log.info("handleEvent", event, "pioneer wanted");
                        return gotoNetworkNow(PIONEER);
                    }
                    // nothing wanted, just ignore the event
                    return ignoreEvent(event);
                }
                case discoveredCp:
                // Both events are logged as unexpected, and the handler returns false.
                case poll:
                    // shouldn't ever be scanning here
                    return unexpectedEvent(event);
                case state_exit:
                    // nothing to do here.
                    return ignoreEvent(event);
                default:
                    // no behaviour defined.
                    LogHelper.assertFailed("Unhandled event " + event + "in state", this);
                    return false;
            }
        }
    }

    private class RecoveringState extends State {
        /**
         * Count the pollTimer must reach, measured from entry to this state, before a channel is
         * opened again: 10 after a failed requestAccess and 2 after a channel state gives up its
         * turn.
         */
        final int pollThreshold;
        final NetworkType networkType;

        @Override
        public String toString() {
            return "Recovering";
        }

        private RecoveringState(int retryDelayPolls, NetworkType networkType) {
            this.pollThreshold = retryDelayPolls;
            this.networkType = networkType;
        }

        @Override
        boolean isScanning() {
            return true;
        }

        @Override
        boolean handleEvent(ManagerEvent event, Object... params) {
            switch (event) {
                case state_entry:
                    log.info("handleEvent", event, "cleaning up");
                    return true;
                case state_exit:
                    // nothing to do.
                    return ignoreEvent(event);
                case networks_changed:
                    if (networkTypes.isEmpty()) {
                        log.info("handleEvent", event, "no networks goto ready");
                        return gotoReady();
                    }
                    return ignoreEvent(event);
                case discoveredCp:
                    return unexpectedEvent(event);
                case poll:
                    // Below the threshold a poll does nothing. At the threshold, the stored
                    // network is opened without checking whether it is still wanted; a channel
                    // state entered that way leaves again at its next event if the network is not
                    // wanted.
                    if (pollTimer.getElapsedSeconds() >= pollThreshold) {
                        if (networkType != null) {
                            log.info("handleEvent", event, "networkType specified", networkType);
                            return gotoNetworkNow(networkType);
                        }
                        if (isWanted(ANT_PLUS)) {
                            log.info("handleEvent", event, "networkType not specified - ant+ wanted");
                            return gotoNetworkNow(ANT_PLUS);
                        }
                        if (isWanted(SHIMANO)) {
                            log.info("handleEvent", event, "networkType not specified - shim wanted");
                            return gotoNetworkNow(SHIMANO);
                        }
                        if (isWanted(PIONEER)) {
                            log.info("handleEvent", event, "networkType not specified - ant public wanted");
                            return gotoNetworkNow(PIONEER);
                        }
                        log.info("handleEvent", event, "networkType not specified - nothing wanted");
                        return transitionTo(new ReadyState());
                    }
                    return true;
                default:
                    // no behaviour defined.
                    LogHelper.assertFailed("Unhandled event " + event + "in state", this);
                    return false;
            }
        }
    }

    private abstract class ChannelState extends State {

        /**
         * This state holds the channel from gotoNetworkNow until state_exit, which releases it.
         */
        final ChannelDiscovery channel;
        /**
         * Distinct device keys reported while this state is current; used on exit to tune the
         * network's sensitivity, and a fresh set for each state instance.
         */
        final Set<String> discoveredCps = new HashSet();

        ChannelState(ChannelDiscovery channel) {
            this.channel = channel;
        }

        protected abstract long getPollThreshold();
        protected abstract NetworkType getNetworkType();

        @Override
        boolean isScanning() {
            return true;
        }

        @Override
        boolean handleEvent(ManagerEvent event, Object... params) {
            switch (event) {
                case state_entry:
                    // nothing to do. just keep on going.
                    return true;
                case state_exit:
                    log.info("handleEvent", event, "stopping channel");
                    // Exit runs synchronously inside transitionTo, and channel states only move to
                    // Recovering or Ready, so this release is requested before any other channel's
                    // access is requested.
                    channel.releaseAccess(); // asynchronously trigger stop
                    // adjust the sensitivity level by how many devices were seen
                    final int cpCount = discoveredCps.size();
                    // Fewer than 10 distinct devices raises the level and 10 or more lowers it.
                    // For example, an ANT+ turn that sees 3 devices at level 4 leaves ANT+ at 7.
                    if (cpCount < 10) {
                        log.info("handleEvent", event, "cpCount", cpCount, "increaseSensitivity");
                        increaseSensitivity(getNetworkType());
                    } else {
                        log.info("handleEvent", event, "cpCount", cpCount, "decreaseSensitivity");
                        decreaseSensitivity(getNetworkType());
                    }
                    return true;
                case discoveredCp:
                    // we keep a list of all discoveries we see and use it as a metric
                    discoveredCps.add((String) params[0]);
                    return true;
                case networks_changed:
                case poll:
                    // The eight branches reduce to one rule. Once the state's count is reached,
                    // the channel is handed over via Recovering to another wanted network, or else
                    // retried via Recovering if this network is still wanted, or else the state
                    // goes to Ready. Before that count, the state stays while its network is
                    // wanted and otherwise leaves early in the same way. For example, in
                    // AntPlusState with ANT+ and Pioneer wanted, the 10th poll gives
                    // fallbackFor(ANT_PLUS) = PIONEER and a Recovering state that opens Pioneer
                    // two counts later.
                    final boolean timeForPoll = (pollTimer.getElapsedSeconds() >= getPollThreshold());
                    final NetworkType networkType = getNetworkType();
                    final boolean stillWantNow = isWanted(networkType);
                    final NetworkType escapeNetwork = fallbackFor(networkType);
                    final boolean shouldFallback = escapeNetwork != null;
                    if (timeForPoll && shouldFallback && stillWantNow) {
                        gotoRecovering(escapeNetwork);
                    } else if (timeForPoll && shouldFallback && !stillWantNow) {
                        gotoRecovering(escapeNetwork);
                    } else if (timeForPoll && !shouldFallback && stillWantNow) {
                        gotoRecovering(networkType);// will hit its own time of poll
                    } else if (timeForPoll && !shouldFallback && !stillWantNow) {
                        gotoReady(); // not wanted anymore goto ready
                    } else if (!timeForPoll && shouldFallback && stillWantNow) {
                        // stay!
                    } else if (!timeForPoll && shouldFallback && !stillWantNow) {
                        gotoRecovering(escapeNetwork); // shouldnt be mid poll and not wanted
                    } else if (!timeForPoll && !shouldFallback && stillWantNow) {
                        // stay!
                    } else if (!timeForPoll && !shouldFallback && !stillWantNow) {
                        gotoReady(); // shouldnt be mid poll and not wanted
                    } else {
                        LogHelper.assertFailed("Unexpected state combination", timeForPoll, stillWantNow, shouldFallback);
                    }
                    return true;
                default:
                    // no behaviour defined.
                    LogHelper.assertFailed("Unhandled event " + event + "in state", this);
                    return false;
            }
        }

    }

    private class AntPlusState extends ChannelState {

        AntPlusState(ChannelDiscovery channel) {
            super(channel);
        }

        @Override
        protected long getPollThreshold() {
            // Count a channel stays open before the rule in ChannelState moves on: 10 for ANT+,
            // and 4 for Shimano and Pioneer.
            return 10; // go back look for something else
        }

        @Override
        protected NetworkType getNetworkType() {
            return ANT_PLUS;
        }

        @Override
        public String toString() {
            return "AntPlus";
        }
    }

    private class ShimanoState extends ChannelState {

        ShimanoState(ChannelDiscovery channel) {
            super(channel);
        }

        @Override
        protected long getPollThreshold() {
            return 4;
        }

        @Override
        protected NetworkType getNetworkType() {
            return SHIMANO;
        }

        @Override
        public String toString() {
            return "Shimano";
        }
    }

    private class AntPioneerState extends ChannelState {

        AntPioneerState(ChannelDiscovery channel) {
            super(channel);
        }

        @Override
        protected long getPollThreshold() {
            return 4;
        }

        @Override
        protected NetworkType getNetworkType() {
            return PIONEER;
        }

        @Override
        public String toString() {
            return "AntPioneer";
        }
    }

    NetworkDiscoveryManager(Context context) {
        this.context = context;
        // The executor is started first, since every event is posted to its thread and
        // gotoNetworkNow needs its handler.
        this.executor.start();
        // create a pollTimer that will check if discoveries have been lost
        this.pollTimer = new Poller(1000, "ANTDiscoveryManager2") {
            @Override
            protected void onPoll() {
                synchronized (state) {
                    // first check if any devices have expired
                    final Iterator<Map.Entry<String, AntConnectionParams>> iterator = state.discoveries.entrySet().iterator();
                    while (iterator.hasNext()) {
                        final Map.Entry<String, AntConnectionParams> entry = iterator.next();
                        final AntConnectionParams cp = entry.getValue();
                        if (cp.getLastRssiTime() >= 25000) {
                            log.warn("onPoll lost", cp);
                            // Removing through the iterator keeps the loop valid while the map
                            // shrinks.
                            iterator.remove();
                            notifyDiscovery(DiscoveryEvent.LOST, cp);
                        }
                    }
                    // The surviving discoveries are logged whenever the elapsed count is a
                    // multiple of 10, for example at 10, 20 and 30.
                    if (pollTimer.getElapsedSeconds() % 10 == 0) {
                        for (final ConnectionParams cp : state.discoveries.values()) {
                            log.debug("onPoll DISC", cp);
                        }
                    }
                }
                // The poll event is posted after the lock is released, so the state acts on a map
                // from which expired entries have already been removed.
                dispatchEvent(ManagerEvent.poll, pollTimer.getElapsedSeconds());
            }
        };
        this.channelListener = new ChannelDiscovery.ResultListener() {
            @Override
            public void onDeviceFound(AntSensorType type, int deviceNumber, int deviceType, boolean newDevice) {
                // A first sighting carries no RSSI, so it creates the entry (or leaves an existing
                // one untouched) and is counted, but it sets no RSSI.
                handleResult(type, deviceNumber, deviceType, null);
            }

            @Override
            public void onRssiFound(AntSensorType type, int deviceNumber, int deviceType, int rssi) {
                handleResult(type, deviceNumber, deviceType, rssi);
            }

            void handleResult(AntSensorType type, int deviceNumber, int deviceType, final Integer rssi) {
                // merge by type:deviceNumber
                final String did = deviceKey(type, deviceNumber);
                synchronized (state) {
                    AntConnectionParams cp = state.discoveries.get(did);
                    if (cp != null) {
                        // RSSI_CHANGED is sent only when setRssi returns true for the biased
                        // value.
                        if (rssi != null && cp.setRssi(AntServiceBinder.applyRssiBias(rssi))) {
                            notifyDiscovery(DiscoveryEvent.RSSI_CHANGED, cp);
                        }
                    } else {
                        cp = new AntConnectionParams(type, deviceNumber, deviceType);
                        // A new entry is announced with DISCOVERED exactly once, whether or not an
                        // RSSI came with it.
                        if (rssi != null) cp.setRssi(AntServiceBinder.applyRssiBias(rssi));
                        log.info("handleResult new", cp);
                        state.discoveries.put(did, cp);
                        notifyDiscovery(DiscoveryEvent.DISCOVERED, cp);
                    }
                    // Sent for every result, repeats included; ChannelState de-duplicates by device
                    // key.
                    dispatchEvent(ManagerEvent.discoveredCp, did);
                }
            }
        };
    }

    /** Get the current sensitivity level of a network type. */
    private int getSensitivity(NetworkType networkType) {
        synchronized (state) {
            final Integer sens = state.sensitivity.get(networkType);
            // A network with no stored level reads as 0, the same as the initial value.
            return sens != null ? sens : 0;
        }
    }

    /** Called to increase the network sensitivity. */
    private void increaseSensitivity(NetworkType networkType) {
        synchronized (state) {
            final Integer was = state.sensitivity.get(networkType);
            final int now;
            // Traced: 1→4→7→10, then 10 wraps to 0, and 0 stays at 0, so a network at 0 stays
            // there while its channels keep seeing fewer than 10 devices.
            if (was == null || was == 0 || was == 10) {
                now = 0;
            } else {
                now = Math.min(was + 3, 10);
            }
            state.sensitivity.put(networkType, now);
            log.info("increaseSensitivity", was, "to", now);
        }
    }

    /** Called to decrease the network sensitivity. */
    private void decreaseSensitivity(NetworkType networkType) {
        synchronized (state) {
            final Integer was = state.sensitivity.get(networkType);
            final int now;
            // Traced: 0→10→7→4→1, and 1 stays at 1; combined with increaseSensitivity, this means
            // a network at 0 that sees 10 or more devices jumps to 10.
            if (was == null || was == 0) {
                now = 10;
            } else if (was == 1) {
                now = 1;
            } else {
                now = Math.max(was - 3, 1);
            }
            state.sensitivity.put(networkType, now);
            log.info("decreaseSensitivity", was, "to", now);
        }
    }

    /** Pick another wanted network to fall back to, or null if there is none. */
    private NetworkType fallbackFor(NetworkType networkType) {
        // Each network tries the other two in a fixed cyclic order and never returns itself; for
        // example, ANT_PLUS with only ANT+ wanted gives null.
        switch (networkType) {
            case ANT_PLUS:
                if (isWanted(SHIMANO))
                    return SHIMANO;
                if (isWanted(PIONEER))
                    return PIONEER;
                break;
            case PIONEER:
                if (isWanted(ANT_PLUS))
                    return ANT_PLUS;
                if (isWanted(SHIMANO))
                    return SHIMANO;
                break;
            case SHIMANO:
                if (isWanted(PIONEER))
                    return PIONEER;
                if (isWanted(ANT_PLUS))
                    return ANT_PLUS;
                break;
        }
        return null;
    }

    private void dispatchEvent(final ManagerEvent event, final Object... params) {
        // Events are queued rather than handled inline, so they run one at a time on the executor;
        // the target state is read when the task runs, so an event posted before a transition is
        // handled by the newer state.
        executor.post(new Runnable() {
            @Override
            public void run() {
                final State currentState;
                synchronized (state) {
                    currentState = state.state;
                }
                // handleEvent runs outside the lock; handlers that change state take the lock
                // again through transitionTo.
                currentState.handleEvent(event, params);
            }
        });
    }

    /** Semi-thread safe state transition. */
    private boolean transitionTo(State nuState) {
        // state_exit and state_entry are called directly rather than posted, so the old state
        // releases its channel and tunes sensitivity before the new state's entry runs. Both
        // handlers run while this thread holds the lock, which they may take again because Java
        // monitors are reentrant.
        synchronized (state) {
            state.state.handleEvent(ManagerEvent.state_exit);
            log.info("setState", state.state, "to", nuState);
            state.state = nuState;
            log.withPrefix(nuState.toString());
            // start/stop appropriate timers
            if (nuState.isScanning()) {
                pollTimer.restart();
            } else {
                pollTimer.stopPolling();
            }
            state.state.handleEvent(ManagerEvent.state_entry);
        }
        return true;
    }

    /** Readable list of the network types in the set. */
    private static String describe(CopyOnWriteArraySet<NetworkType> networkTypes) {
        // Builds, for example, "[ANT_PLUS SHIMANO]": trim removes the trailing space, and an empty
        // set gives "[]".
        final Iterator<NetworkType> iterator = networkTypes.iterator();

        String ret = "[";
        while (iterator.hasNext())
            ret += iterator.next() + " ";
        return ret.trim() + "]";
    }

    /** Notify the subclass of a discovery change on the dispatcher thread. */
    private void notifyDiscovery(final DiscoveryEvent event, final AntConnectionParams connectionParams) {
        // RSSI_CHANGED reads getRssi when the task runs, so it may report a newer value than the
        // one that triggered it.
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case DISCOVERED:
                        onDiscovered(connectionParams);
                        break;
                    case RSSI_CHANGED:
                        onRssiChanged(connectionParams, connectionParams.getRssi());
                        break;
                    case LOST:
                        onLost(connectionParams);
                        break;
                }
            }
        });
    }

    private static String deviceKey(AntSensorType type, int deviceNumber) {
        // Combines the type's serialized name, a colon and the device number, for example that
        // name followed by ":1234" for device 1234.
        return type.getSerializedName() + ":" + deviceNumber;
    }

    private enum DiscoveryEvent {
        DISCOVERED, RSSI_CHANGED, LOST,
    }

    private enum ManagerEvent {
        /**
         * Only transitionTo sends state_entry and state_exit; the other three events arrive
         * through dispatchEvent.
         */
        networks_changed, poll, state_entry, discoveredCp, state_exit
    }
}
