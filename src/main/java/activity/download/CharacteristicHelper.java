/*
 * Base for helpers that each handle one device characteristic. It keeps an enabled flag and the
 * set of registered capabilities under one lock, and turns connection-state changes into hook
 * calls that subclasses override. Registering a new capability posts a request to the host on the
 * main-looper handler, and subclasses post their listener callbacks on that same handler.
 * Subclasses supply onPacket for incoming data and clearListeners, which runs on the way to
 * disconnection.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.SensorMessages;
import app.link.ConnectionState;
import app.log.LogHelper;
import app.log2.NamedHandler;
import com.ralrevio.connector.packets.Packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public abstract class CharacteristicHelper implements SensorMessages {

    /**
     * Shared mutable state; every read and write goes through synchronized (state). It starts
     * enabled with no capabilities.
     */
    private final class CapabilityState {
        final Set capabilities;
        boolean enabled;

        private CapabilityState() {
            capabilities = EnumSet.noneOf(MessageType.class);
            enabled = true;
        }

    }

    public static interface HelperHost {
        BikeModel getQuality();

        boolean isEnabledHost();

        SensorMessages getHelperFor(MessageType capability);

        void requestCapability(MessageType capability);
    }

    private final CapabilityState state;
    /**
     * Handler bound to the main looper; used to post host requests and listener notifications off
     * the caller's thread.
     */
    protected final NamedHandler log;
    private final HelperHost host;

    public CharacteristicHelper(HelperHost host) {
        state = new CapabilityState();
        log = NamedHandler.forMainLooper("CharacteristicHelper");
        this.host = host;
    }

    protected HelperHost getHost() {
        return host;
    }

    public boolean isEnabled() {
        boolean isEnabled;
        synchronized (state) {
            isEnabled = state.enabled;
        }
        return isEnabled;
    }

    protected void onConnected() {
    }

    protected void onConnecting() {
    }

    /**
     * Every non-connected state calls onNotConnected before its own hook. Only the two disconnect
     * states also drop listeners, so listeners survive a pass through CONNECTING alone.
     */
    public final void onStateChanged(ConnectionState state) {
        switch (state) {
            case CONNECTED: {
                onConnected();
                break;
            }
            case CONNECTING: {
                onNotConnected();
                onConnecting();
                break;
            }
            case DISCONNECTED: {
                onNotConnected();
                onDisconnected();
                clearListeners();
                break;
            }
            case DISCONNECTING: {
                onNotConnected();
                onDisconnecting();
                clearListeners();
                break;
            }
            default:
                break;
        }
    }

    protected void onDisconnected() {
    }

    public void onDisconnecting() {
    }

    protected void onNotConnected() {
    }

    protected boolean registerCapability(final MessageType capability) {
        synchronized (state) {
            // Returns true only the first time a capability is registered. Nothing here empties
            // the set, so reconnecting does not repeat the host request.
            if (!state.capabilities.contains(capability)) {
                state.capabilities.add(capability);

                LogHelper.info2("CharacteristicHelper", "registerCapability", capability.name());

                // The host call is posted rather than made here, so it runs outside the state
                // lock.
                log.post(new Runnable() {
                    @Override
                    public void run() {
                        getHost().requestCapability(capability);
                    }

                });

                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "CharacteristicHelper []";
    }

    protected abstract void clearListeners();

    public void disable() {
        boolean wasEnabled;
        synchronized (state) {
            wasEnabled = state.enabled;
            state.enabled = false;
        }
        // Logs only on an actual change from enabled to disabled.
        if (wasEnabled) {
            LogHelper.info2("CharacteristicHelper", "disable", toString());
        }
    }

    /**
     * Discovery is starting again: the helper stays disabled unless onRediscovered finds its
     * characteristic once more.
     */
    public void onDiscoveryStart() {
        disable();
    }

    public void onRediscovered() {
        enable();
    }

    public void enable() {
        boolean wasEnabled;
        synchronized (state) {
            wasEnabled = state.enabled;
            state.enabled = true;
        }
        // Logs only on an actual change from disabled to enabled.
        if (!wasEnabled) {
            LogHelper.info2("CharacteristicHelper", "enable", toString());
        }
    }

    public SensorMessages getCapabilityHelper(MessageType capability) {
        synchronized (state) {
            // Gives this helper for a registered capability and null for any other.
            if (!state.capabilities.contains(capability)) {
                return null;
            }
        }
        return this;
    }

    public Collection getCapabilities() {
        synchronized (state) {
            // Returns a copy so callers can iterate without holding the lock.
            return new ArrayList(state.capabilities);
        }
    }

    public abstract void onPacket(Packet packet);
}
