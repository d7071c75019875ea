/*
 * Connects the ANT radio to the app's stack interface by reporting hardware state to the stack
 * listener and relaying discovery callbacks from a NetworkDiscoveryManager unchanged. The
 * constructor registers the channel-state listener and binds the shared service through
 * AntServiceFacade, and shutdown undoes both, so each instance should be shut down once to keep
 * binds and unbinds paired. Hardware state is cached in a holder guarded by its own monitor:
 * channel-state callbacks write it and getHardwareState reads it.
 */
package ant.service;

import android.content.Context;

import app.link.HardwareState;
import app.link.Transport;
import app.log.TagLogger;
import app.stack.BaseStack;

import com.dsi.ant.plugins.utility.log.LogAnt;
import com.ralrevio.common.android.AndroidAppUtils;

import java.util.Map;
import java.util.Set;

public class AntRadioStack extends BaseStack {

    private static final TagLogger log = new TagLogger("ANTStack");

    /**
     * The holder doubles as the lock for the cached state, which stays null until the first
     * channel-state callback.
     */
    private static class AvailabilityHolder {
        HardwareState state;
    }

    private final AvailabilityHolder availability = new AvailabilityHolder();

    private final StateListener channelListener = new StateListener() {

        // Channel count from the previous callback, kept only so the next callback can detect a
        // drop to zero.
        int previousNumAvailable = 0;

        @Override
        protected void onStateChange(boolean channelsAvailable, int numAvailable) {
            log.info("<< ANT onStateChange newChannelsAvailable=" + channelsAvailable, "numChannelsAvailable=" + numAvailable);

            HardwareState newHardwareState;

            // Any positive count means ready without further queries; at zero the facade derives
            // the state from platform support and the adapter list.
            if (numAvailable > 0) {
                newHardwareState = HardwareState.HARDWARE_READY;
            } else {
                newHardwareState = AntServiceFacade.getHardwareState(context);
            }

            synchronized (availability) {
                // The listener hears only real changes; the first callback always notifies because
                // the cached state starts null.
                if (availability.state == null || availability.state != newHardwareState) {
                    availability.state = newHardwareState;
                    listener.onHardwareStateChanged(AntRadioStack.this, newHardwareState);
                }
            }

            // Dropping from several channels to none is treated as a lost service connection
            if (previousNumAvailable >= 2 && numAvailable == 0) {
                log.error("onStateChange suspicious channel loss", previousNumAvailable, "to", numAvailable);
                AntServiceFacade.interrupt();
            }

            // Example: a count of 3 followed by 0 interrupts the binder, while 1 followed by 0
            // does not.
            previousNumAvailable = numAvailable;
        }
    };

    private final NetworkDiscoveryManager delegate;

    public AntRadioStack(Context context, StackListener listener) {
        super(context, listener);

        try {
            // Debuggable builds get verbose ANT library logging; any failure here is only logged,
            // so construction carries on.
            if (AndroidAppUtils.isDebuggable(context)) {
                LogAnt.f(LogAnt.DebugLevel.VERBOSE, context);
            } else {
                LogAnt.f(LogAnt.DebugLevel.NONE, context);
            }
        } catch (Exception e) {
            log.warn("ANTStack Exception calling setDebugLevel", e);
        }

        delegate = new NetworkDiscoveryManager(context) {
            @Override
            protected void onDiscovered(app.bike.ConnectionParams params) {
                listener.onDeviceFound(params);
            }

            @Override
            protected void onLost(app.bike.ConnectionParams params) {
                listener.onDeviceLost(params);
            }

            @Override
            protected void onRssiChanged(app.bike.ConnectionParams params, int rssi) {
                listener.onDeviceUpdated(params, rssi);
            }
        };

        channelListener.register(context);

        // The shared binding lives in the facade; shutdown calls the matching unbind.
        AntServiceFacade.bind(context);
    }

    @Override
    protected TagLogger getLogger() {
        return log;
    }

    @Override
    public void getDiscoveredDevices(Set configs) {
        delegate.collectResults(configs);
    }

    @Override
    public HardwareState getHardwareState() {
        // A cached callback value wins; before any callback, the live query runs while the lock is
        // held.
        synchronized (availability) {
            HardwareState state = availability.state;
            if (state != null) {
                return state;
            }

            return AntServiceFacade.getHardwareState(context);
        }
    }

    @Override
    public Transport getStackType() {
        return Transport.ANT;
    }

    @Override
    public void updateDiscovery(Set results, Map statuss) {
        // The refresh receives the current hardware state, cached or freshly queried.
        delegate.refreshState(getHardwareState(), results, statuss);
    }

    @Override
    public void shutdown() {
        log.info("shutdown");
        // The base class shuts down first, then discovery, the channel listener and finally the
        // service binding.
        super.shutdown();
        delegate.shutdown();
        channelListener.unregister();
        AntServiceFacade.unbind();
    }
}
