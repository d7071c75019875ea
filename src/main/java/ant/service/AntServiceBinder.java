/*
 * Manages the connection to the ANT radio service through five states: Ready, Binding, Recovering,
 * WaitServices and Bound. Each input (bind and unbind requests, service connect and disconnect
 * callbacks, one-second poll ticks and package installs) becomes an Event. handleEvent hands each
 * Event to the current state under the StateHolder lock, and a state moves on by calling setState.
 * setState runs the poll timer only for transitional states. Only Bound exposes an AntService, so
 * the providers, acquireChannel and getAdaptersInfo return null or empty results until binding
 * completes, and a RemoteException there feeds an unbound event back in to start recovery.
 * Entering Bound starts a background channel-count check that either announces channels or falls
 * back into recovery.
 */
package ant.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.ant.AntSupport;
import app.log.LogHelper;
import app.log.TagLogger;
import app.log2.Poller;
import app.packages.PackageListener;
import app.time.TimeUtils;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.Capabilities;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.channel.NetworkKey;
import com.dsi.ant.channel.PredefinedNetwork;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import com.ralrevio.common.android.TimedAsyncTask;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Binds to the ANT radio service and tracks the binding through a small state machine.
 */
class AntServiceBinder {

    private final static TagLogger log = new TagLogger("ANTServiceBinder");

    /**
     * Static, so one decision serves every binder in the process; null means not yet decided.
     */
    private static Integer rssiBias = null;

    /**
     * Decides once whether reported RSSI values need a bias for the given adapter firmware version.
     * 
     * @param context
     * @param version
     */
    private static synchronized void checkRssiBias(Context context, String version) {
        // The first decision sticks, including the zero chosen when the version string is null.
        if (rssiBias != null) {
            return;
        }else if (version == null) {
            log.error("checkSetRssiBias antChannel.getVersionString returned null");
            rssiBias = 0;
            return;
        } else if (version.equals("AVN1.01B04") || version.equals("AVN1.01B05")) {
            int versionCode = AntService.e(context);
            if (versionCode <= 40700)
            {
                log.warn("checkSetRssiBias rssi bias needed");
                rssiBias = -55;
                return;
            }
        }

        log.info("checkSetRssiBias rssi bias not needed");
        rssiBias = 0;
    }

    /**
     * Applies the RSSI bias decided by {@link #checkRssiBias(Context, String)}, if any.
     */
    public static synchronized int applyRssiBias(int rssi) {
        // Example: with a bias of -55, a reading of -40 becomes -95; before any decision the
        // reading passes through unchanged.
        return rssi + (rssiBias != null ? rssiBias : 0);
    }

    /** Private network key used for Shimano channels. */
    private static NetworkKey getShimanoKey() {
        byte[] key = new byte[] {
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00 };
        // A new key array and NetworkKey object are built on every call.
        return new NetworkKey(key);
    }

    /**
     * A poll event carries the elapsed seconds as a Long, and a bound event carries the connected
     * AntService.
     */
    private enum Event {
        bind_req, unbind_req, bound, unbound, poll, ant_install
    }

    private abstract class State {
        /**
         * Returns true when the event is handled; handleEvent discards the result.
         */
        abstract boolean handleEvent(Event event, Object... params);

        /**
         * Maps platform availability to the next state: SUPPORTED starts a bind, and a missing or
         * unsupported platform waits in WaitServices for a package install. Returns whether the
         * bind attempt was accepted.
         */
        protected boolean tryBind() {
            AntSupport.Availability availability = AntSupport.getAvailability(context);

            log.info("checkBind", availability);

            switch (availability) {
                case SUPPORTED:
                    // A true result moves the machine to Binding, and a false one moves it to
                    // Recovering, which retries later.
                    boolean bound = AntService.a(context, serviceConnection);
                    if (bound) {
                        log.info("checkBind bindService OK");
                        setState(new BindingState());
                        return true;
                    } else {
                        log.error("checkBind bindService FAIL");
                        setState(new RecoveringState());
                        return false;
                    }
                case MISSING_SERVICES:
                case NOT_SUPPORTED:
                    log.info("checkBind waiting for services");
                    setState(new WaitServicesState());
                    return false;
                default:
                    LogHelper.assertFailed(availability);
                    return false;
            }
        }

        @Override
        public abstract String toString();

        /**
         * Logged as an error and reported as unhandled.
         */
        boolean unexpectedEvent(Event event) {
            log.error("handleEvent unexpected", event);
            return false;
        }

        /**
         * Logged at info level and reported as handled.
         */
        boolean ignoreEvent(Event event) {
            log.info("handleEvent ignore", event);
            return true;
        }

        /** Transitional states keep the poll timer running. */
        boolean isTransitional() {
            return false;
        }

        /**
         * Only BoundState overrides this, so every other state yields a null service.
         */
        AntService getService() {
            return null;
        }
    }

    private class StateHolder {
        /**
         * The machine starts in Ready, and the holder is also the monitor for every event and
         * transition.
         */
        State current = new ReadyState();
    }

    private class ReadyState extends State {
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case bind_req:
                    log.info("handleEvent", event);
                    return tryBind();
                case unbound:
                case poll:
                    return unexpectedEvent(event);
                case bound:
                    log.warn("handleEvent", event, "unbindService");
                    unbindService("unexpected " + event + " in READY");
                    return true;
                case unbind_req:
                case ant_install:
                    return ignoreEvent(event);
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }
    }

    private class BindingState extends State {
        @Override
        public String toString() {
            return "Binding";
        }

        @Override
        boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case poll:
                    // Seconds come from the poll timer. Binding gives up after more than 30
                    // seconds, for example at 31, and warns at each multiple of five before that.
                    Long seconds = (Long) params[0];
                    if (seconds > 30) {
                        log.error("handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if (seconds % 5 == 0) {
                        log.warn("handleEvent still binding");
                    }
                    return true;
                case unbound:
                    log.error("handleEvent", event, "recovering");
                    return setState(new RecoveringState());
                case bound:
                    log.info("handleEvent", event);
                    AntService service = (AntService) params[0];
                    // The service wrapped by the connection callback is handed to the Bound state.
                    setState(new BoundState(service));
                    return true;
                case unbind_req:
                    log.info("handleEvent", event, "unbindService");
                    // Cancels the pending bind; if a bound event still arrives later, Ready
                    // unbinds it again.
                    unbindService(event + " in BINDING");
                    setState(new ReadyState());
                    return true;
                case bind_req:
                case ant_install:
                    return ignoreEvent(event);
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        @Override
        boolean isTransitional() {
            return true;
        }
    }

    private class RecoveringState extends State {
        @Override
        public String toString() {
            return "Recovering";
        }

        @Override
        boolean isTransitional() {
            return true;
        }

        @Override
        boolean handleEvent(Event event, Object... params) {
            switch (event) {
                case poll:
                    // Each tick unbinds again. From five elapsed seconds on, tryBind replaces this
                    // state with Binding, WaitServices or a fresh Recovering.
                    unbindService("recovery poll");
                    Long seconds = (Long) params[0];
                    if (seconds >= 5) {
                        tryBind();
                    }
                    return true;
                case unbound:
                    return ignoreEvent(event);
                case bound:
                    // A late connection is still accepted and moves straight to Bound.
                    log.warn("handleEvent", event, "unexpected");
                    AntService service = (AntService) params[0];
                    setState(new BoundState(service));
                    return true;
                case unbind_req:
                    log.info("handleEvent", event, "unbindService");
                    unbindService(event + " in RECOVERING");
                    setState(new ReadyState());
                    return true;
                case bind_req:
                case ant_install:
                    return ignoreEvent(event);
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }
    }

    private class WaitServicesState extends State {
        @Override
        public String toString() {
            return "WaitServices";
        }

        @Override
        boolean handleEvent(Event event, Object... params) {
            // WaitServices is not transitional, so no poll timer runs; the state is left only
            // through a package install or an unbind request.
            switch (event) {
                case bind_req:
                case bound:
                case unbound:
                case poll:
                    return unexpectedEvent(event);
                case unbind_req:
                    setState(new ReadyState());
                    return true;
                // Rechecks availability, because the install may have supplied the missing
                // services.
                case ant_install:
                    return tryBind();
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }
    }

    private class BoundState extends State {
        final AntService service;

        BoundState(AntService service) {
            this.service = service;
        }

        @Override
        public String toString() {
            return "Bound";
        }

        @Override
        boolean handleEvent(final Event event, Object... params) {
            switch (event) {
                // A lost connection goes to Recovering, which rebinds after five seconds of
                // polling.
                case unbound:
                    log.info("handleEvent", event);
                    setState(new RecoveringState());
                    return true;
                case unbind_req:
                    log.info("handleEvent", event, "unbindService");
                    unbindService(event + " in BOUND");
                    setState(new ReadyState());
                    return true;
                case bind_req:
                case ant_install:
                    return ignoreEvent(event);
                case bound:
                case poll:
                    return unexpectedEvent(event);
                default:
                    LogHelper.assertFailed(event);
                    return false;
            }
        }

        AntService getService() {
            return this.service;
        }

    }

    private final StateHolder state = new StateHolder();

    /**
     * Converts platform connection callbacks into events, wrapping the raw IBinder in an
     * AntService for the bound event.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            log.info("<< SERVICE onServiceConnected", name);
            handleEvent(Event.bound, new AntService(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.info("<< SERVICE onServiceDisconnected", name);
            handleEvent(Event.unbound);
        }
    };

    /**
     * Ticks every 1000 ms only while a transitional state is current, and passes the elapsed
     * seconds to the poll handler.
     */
    private final Poller pollTimer = new Poller(1000, "ANTService") {
        @Override
        protected void onPoll() {
            handleEvent(Event.poll, pollTimer.getElapsedSeconds());
        }
    };

    private final PackageListener packageListener = new PackageListener() {
        @Override
        protected void onPackageAdded(String packageName) {
            // Only package names containing both "ant" and "dsi" count; every other install is
            // ignored.
            if (packageName.contains("ant") && (packageName.contains("dsi"))) {
                log.info("<< PackageInstallIntentListener onPackageAdded", packageName);
                handleEvent(Event.ant_install);
            }
        }
    };

    private final Context context;

    AntServiceBinder(Context context) {
        this.context = context;
    }

    /**
     * Returns null when no channel provider is available (not bound) or when any caught failure
     * occurs. The configuration calls run in a fixed order, and any checked failure jumps to the
     * catch blocks while acquiredChannel is still null.
     */
    AcquiredChannel acquireChannel(Context context, ChannelRequest cr, IAntAdapterEventHandler aeh, IAntChannelEventHandler aceh) {
        final long startMs = TimeUtils.now();

        AntChannel antChannel = null;
        AcquiredChannel acquiredChannel = null;
        AntChannelProvider antChannelProvider = getAntChannelProvider();

        if (antChannelProvider == null) {
            log.info("acquireChannel getAntChannelProvider FAILED");
            return null;
        }

        log.verbose("acquireChannel", cr);

        try {
            NetworkType networkType = cr.getNetworkType();

            ExtendedAssignment extendedAssignment = new ExtendedAssignment();
            Capabilities capabilities = null;
            // When the request requires capabilities, both a Capabilities object and the extended
            // assignment are adjusted; otherwise null capabilities are passed.
            if (cr.requiresCapabilities()) {
                capabilities = new Capabilities();
                capabilities.j(true);
                extendedAssignment.a();
            }

            // ANT_PLUS and PIONEER use predefined networks, while SHIMANO uses the private network
            // key.
            switch (networkType) {
                case ANT_PLUS:
                    antChannel = antChannelProvider.a(context, PredefinedNetwork.ANT_PLUS, null, capabilities);
                    break;
                case PIONEER:
                    antChannel = antChannelProvider.a(context, PredefinedNetwork.PUBLIC, null, capabilities);
                    break;
                case SHIMANO:
                    antChannel = antChannelProvider.b(context, getShimanoKey(), null, capabilities);
                    break;
                default:
                    antChannel = null;
                    break;
            }

            antChannel.l(aeh);
            antChannel.o(aceh);
            try {
                // A command failure here is rethrown as UnsupportedFeatureException, so that catch
                // block handles it.
                antChannel.b(cr.getChannelType(), extendedAssignment);
            } catch (AntCommandFailedException e) {
                e.printStackTrace();
                throw new UnsupportedFeatureException(e.getMessage());
            }
            antChannel.f();
            try {
                // A failure of the call taking the device number is only logged, and configuration
                // continues.
                antChannel.v(cr.getDeviceNumber());
            } catch (AntCommandFailedException e) {
                log.info("acquireChannel", e);
            }
            antChannel.t(cr.getPeriod());
            antChannel.u(cr.getFrequency());

            LowPrioritySearchTimeout lpst = cr.getLowPrioritySearchTimeout();
            // The low-priority search timeout is applied only when the request supplies one.
            if (lpst != null) {
                antChannel.x(lpst);
            }

            LibConfig libConfig = new LibConfig();
            libConfig.g(true);
            libConfig.h(true);
            antChannel.m(libConfig);

            acquiredChannel = new AcquiredChannel(antChannel);

            // The first channel acquired decides the RSSI bias for the whole process from its
            // version string.
            checkRssiBias(context, acquiredChannel.getVersionString());

        } catch (ChannelNotAvailableException e) {
            log.error("acquireChannel ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (RemoteException e) {
            log.error("acquireChannel RemoteException", e);
            e.printStackTrace();
            // A RemoteException is treated as a lost service, so a Bound or Binding machine moves
            // to Recovering.
            handleEvent(Event.unbound);
        } catch (UnsupportedFeatureException e) {
            log.error("acquireChannel UnsupportedFeatureException", e);
            e.printStackTrace();
        } catch (AntCommandFailedException e) {
            log.error("acquireChannel", BaseChannel.describe(e));
            e.printStackTrace();
        }

        // acquiredChannel is set only after every configuration step succeeded. Any exception after
        // acquisition therefore leaves it null, and the channel is released here.
        if (acquiredChannel == null && antChannel != null) {
            log.warn("acquireChannel releasing leaked channel");
            try {
                antChannel.i();
            } catch (Exception e) {
                log.error("acquireChannel Exception (release)", e);
                e.printStackTrace();
            }
        }

        log.info("acquireChannel OK took", TimeUtils.elapsedMillis(startMs) + "ms");

        return acquiredChannel;
    }

    /**
     * The package listener is registered before the bind request so that installs can wake the
     * WaitServices state.
     */
    void bind() {
        log.info("bind");
        packageListener.register(context);
        handleEvent(Event.bind_req);
    }

    /**
     * Never returns null: an empty list comes back when there is no provider, when the provider
     * returns null, or on failure. Exceptions other than ChannelNotAvailableException also send an
     * unbound event.
     */
    public Collection getAdaptersInfo() {
        AntAdapterProvider aap = getAntAdapterProvider();

        if (aap == null) {
            log.warn("getAdaptersInfo no adapter provider (yet)");
            return new ArrayList<>();
        }
        try {
            long start = TimeUtils.now();
            Collection adapterInfos = aap.a(context);
            if (adapterInfos == null) {
                adapterInfos = new ArrayList<>();
            }
            log.verbose("getAdaptersInfo", adapterInfos.size(), "took", TimeUtils.now() - start, "ms");
            return adapterInfos;
        } catch (ChannelNotAvailableException e) {
            log.error("getAdaptersInfo ChannelNotAvailableException", e);
            e.printStackTrace();
        } catch (Exception e) {
            log.error("getAdaptersInfo Exception", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
        }
        return new ArrayList<>();
    }

    /**
     * Returns null unless the machine is Bound; a RemoteException also sends an unbound event.
     */
    public AntAdapterProvider getAntAdapterProvider() {
        AntService antService = getService();
        if (antService == null) {
            log.warn("getAntAdapterProvider no service (yet)");
            return null;
        }
        try {
            return antService.b();
        } catch (RemoteException e) {
            log.error("getAntAdapterProvider RemoteException", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
        } catch (UnsupportedFeatureException e) {
            log.error("getAntAdapterProvider UnsupportedFeatureException", e);
            e.printStackTrace();
        }
        return null;
    }

    public AntChannelProvider getAntChannelProvider() {
        AntService antService = getService();
        if (antService == null) {
            log.error("getAntChannelProvider no service");
            return null;
        }
        try {
            return antService.c();
        } catch (RemoteException e) {
            log.error("getAntChannelProvider RemoteException", e);
            e.printStackTrace();
            handleEvent(Event.unbound);
        }

        return null;
    }

    /**
     * Takes the same lock as transitions, so it reads a fully applied state.
     */
    AntService getService() {
        synchronized (state) {
            return state.current.getService();
        }
    }

    /**
     * Bound and Binding move to Recovering; in Ready or WaitServices the event is only logged as
     * unexpected.
     */
    public void interrupt() {
        log.warn("interrupt");
        handleEvent(Event.unbound);
    }

    void unbind() {
        log.info("unbind");
        packageListener.unregister();
        handleEvent(Event.unbind_req);
    }

    @Override
    public String toString() {
        return "ANTServiceBinder []";
    }

    /**
     * Connection callbacks, the poll timer, the background task and callers all pass through this
     * lock. setState calls made inside a handler re-enter the same monitor, which Java allows.
     */
    private void handleEvent(Event event, Object... param) {
        synchronized (state) {
            state.current.handleEvent(event, param);
        }
    }

    /**
     * Always returns true, and restarts or stops the poll timer to match the new state.
     */
    private boolean setState(State next) {
        synchronized (state) {

            log.info("setState", state.current, "to", next);

            state.current = next;

            // Later log lines carry the new state's name as a prefix.
            log.withPrefix(next.toString());

            if (state.current.isTransitional()) {
                pollTimer.restart();
            } else {
                pollTimer.stopPolling();
            }

            if (next instanceof BoundState) {
                log.info(">> AsyncTask executeOnExecutor in setState");
                // Once bound, query the channel count in the background and either announce it or fall back to recovery
                TimedAsyncTask<Void, Void, Integer> r = new TimedAsyncTask<Void, Void, Integer>("ANTServiceBinder", "getChannelCount") {
                    @Override
                    protected Integer onBackground(Void[] params) {
                        return queryChannelCount(params);
                    }

                    protected void handleChannelCount(Integer channelCount, boolean cancelled) {
                        // Example: a count of 0, -1 or null sends an unbound event and so moves to
                        // Recovering, while a count of 8 is announced to listeners.
                        boolean hasChannels = (channelCount != null && channelCount > 0);
                        LogHelper.infoOrError(TAG(), hasChannels, "channelCount=" + channelCount);

                        if (hasChannels) {
                            StateListener.notifyChannelsAvailable(context, channelCount);
                        } else {
                            handleEvent(Event.unbound);
                        }
                    }

                    protected Integer queryChannelCount(Void[] params) {

                        int channelCount = -1;

                        // Checks up to five times, 500 ms apart, for adapters to appear, which
                        // waits about 2.5 seconds at most. The provider query runs whether or not
                        // adapters appeared.
                        for (int i = 0; i < 5; i++) {
                            log.info("<< AsyncTask doInBackground in setState", i);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }

                            if (!getAdaptersInfo().isEmpty()) {
                                break;
                            }
                        }

                        // Returns -1 when there is no provider or on a RemoteException; otherwise
                        // it returns the result of the provider's c().
                        AntChannelProvider acp = getAntChannelProvider();
                        if (acp == null) {
                            log.error("setState no provider");
                            return channelCount;
                        }

                        try {
                            return acp.c();
                        } catch (RemoteException e) {   
                            log.error("setState RemoteException", e);
                            e.printStackTrace();
                            return channelCount;
                        }
                    }

                    @Override
                    protected void onComplete(Integer result, boolean cancelled) {
                        handleChannelCount(result, cancelled);
                    }
                };

                r.start(new Void[0]);
            }

            return true;
        }
    }

    /** Reroutes to just unbindService */
    private void unbindService(String prefix) {
        log.info("unbindService", prefix);
        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            log.warn("unbindService Exception", e);
        }
    }

}
