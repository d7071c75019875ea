/*
 * Wraps one device built by DeviceFactory, connects it on construction and relays its callbacks
 * two ways. Commands, support checks, firmware notices and state changes go straight to the owning
 * DeviceEventListener. State changes, capability discoveries and errors are posted to the main
 * looper for the registered SensorConnectionListeners. A lock-guarded copy of the last state
 * filters repeated state reports, and a disconnected state clears the listener set once it has
 * been told.
 */
package app.sensor;

import android.content.Context;

import app.bike.CapabilityStore;
import app.bike.ConnectionParams;
import app.calibration.CalibrationBroadcaster;
import app.capability.SensorMessages;
import app.capability.SensorMessages.MessageType;
import app.command.CommandResult;
import app.command.DiscoveryListener;
import app.device.core.AbstractDevice;
import app.device.core.DeviceFactory;
import app.link.DeviceError;
import app.link.Transport;
import app.log.TagLogger;
import app.log2.NamedHandler;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImpl implements SensorConnection {

    /**
     * Listener callbacks are posted here, so they run on the main thread after the device callback
     * has returned.
     */
    private final NamedHandler handler = NamedHandler.forMainLooper("SensorConnectionImplem");

    private final Context context;

    private final DeviceEventListener listener;

    /**
     * Copy-on-write iteration lets the posted loops run while other threads add or remove
     * listeners without a ConcurrentModificationException. Adding the same listener twice has no
     * effect.
     */
    private final CopyOnWriteArraySet<SensorConnectionListener> listeners = new CopyOnWriteArraySet<SensorConnectionListener>();

    /**
     * Starts as DISCONNECTED, so a first DISCONNECTED report from the device is dropped as no
     * change.
     */
    private final ConnectionState stateHolder = new ConnectionState();

    private final TagLogger log;

    private final AbstractDevice device;

    /**
     * The optional listener is added before the device is created and connected, so it sees the
     * first posted events. deviceListener is a field initializer, so it is already set when passed
     * to DeviceFactory here, even though it is declared further down.
     */
    public SensorConnectionImpl(Context context, ConnectionParams deviceinfo, CruxTrackCfg cruxCfg,
                                int btleSensorRates, DeviceEventListener listener, SensorConnectionListener sensorConnectionListener) {

        this.log = new TagLogger("SensorConnectionImplem " + deviceinfo.getDeviceName());
        this.context = context;
        this.listener = listener;

        if (sensorConnectionListener != null)
            addListener(sensorConnectionListener);

        log.verbose("<<Construct>> Creating device", deviceinfo);
        this.device = DeviceFactory.create(context, deviceinfo, cruxCfg, btleSensorRates, deviceListener);

        device.connect();
    }

    @Override
    public void disconnect() {
        log.info("disconnect");
        device.disconnect();
        // The owner is told after the device is asked to disconnect; SensorConnectionSet removes
        // this connection from its set in response.
        listener.onDisconnectRequested(this);
    }

    @Override
    public boolean isConnected() {
        // Only CONNECTED counts; any other state, including DISCONNECTING, returns false.
        return getDevice().getConnectionState() == app.link.ConnectionState.CONNECTED;
    }

    @Override
    public void removeListener(SensorConnectionListener listener) {
        listeners.remove(listener);
    }

    private final AbstractDevice.DeviceListener deviceListener = new AbstractDevice.DeviceListener() {


        @Override
        public void onCommand(DiscoveryListener deviceCommand) {
            listener.sendCommand(deviceCommand);
        }

        @Override
        public CommandResult sendCommand(DiscoveryListener deviceCommand, Transport... transports) {
            return listener.sendCommandAndWait(deviceCommand, transports);
        }

        @Override
        public boolean isSupported(Transport ant) {
            return listener.supportsSensor(ant);
        }

        @Override
        public void onStateChanged(AbstractDevice device, app.link.ConnectionState deviceconnectionstate) {
            log.debug("<< BaseDevice onDeviceConnectionStateChanged", device, deviceconnectionstate);

            boolean isChanged = false;

            // Check and update happen under one lock, so two threads reporting the same new state
            // produce a single dispatch.
            synchronized (stateHolder) {
                if (stateHolder.state != deviceconnectionstate) {
                    log.debug("onDeviceConnectionStateChanged from", stateHolder.state, "to",
                            deviceconnectionstate);
                    stateHolder.state = deviceconnectionstate;
                    isChanged = true;
                }
            }

            if (!isChanged) {
                // Nothing has changed
                return;
            }

            // Copied into a final local so the posted Runnable can use it.
            final app.link.ConnectionState deviceState = deviceconnectionstate;

            // Listeners run later on the main thread, but the owner below is called at once on the
            // reporting thread, so the owner can act before the listeners hear of the change.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SensorConnectionListener listener : listeners) {
                        listener.onConnectionStateChanged(SensorConnectionImpl.this, deviceState);
                    }

                    // Once a disconnected state is delivered every listener is dropped, so anyone
                    // watching a later reconnect of this object must call addListener again.
                    if (deviceState.isDisconnected()) {
                        log.verbose("onDeviceConnectionStateChanged disconnected, clearing listeners");
                        listeners.clear();
                    }
                }
            });

            listener.onDeviceConnectionStateChanged(SensorConnectionImpl.this, deviceconnectionstate);

        }

        @Override
        public void onMessage(AbstractDevice device, String currentVersion, String requiredVersion) {
            log.debug("<< BaseDevice onFirmwareUpdateRequired", currentVersion, requiredVersion);
            listener.onFirmwareUpdateRequired(SensorConnectionImpl.this, currentVersion, requiredVersion);
        }

        @Override
        public void onDataChanged(AbstractDevice device, final MessageType newCapabilityDetected) {
            log.debug("<< BaseDevice onNewCapabilityDetected", newCapabilityDetected);

            // A capability not yet listed for this device is stored through CapabilityStore before
            // the listeners are told.
            final ConnectionParams deviceInfo = getDeviceInfo();
            Collection<MessageType> availableCapabilities = deviceInfo.getAvailableCapabilities(context);

            if (!availableCapabilities.contains(newCapabilityDetected)) {
                CapabilityStore.markCapability(context, deviceInfo, newCapabilityDetected);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SensorConnectionListener listener : listeners) {
                        listener.onCapabilityDetected(SensorConnectionImpl.this, newCapabilityDetected);
                    }
                }
            });

        }

        @Override
        public void onError(AbstractDevice device, final DeviceError deviceError) {
            log.warn("<< BaseDevice onDeviceError", deviceError);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (SensorConnectionListener listener : listeners) {
                        listener.onError(SensorConnectionImpl.this, deviceError);
                    }
                }


            });
            // The broadcast runs at once on the reporting thread, before the posted listener loop.
            CalibrationBroadcaster.broadcastError(getContext(), getDevice().getQuality(), deviceError);
        }
    };


    @Override
    public SensorMessages getCapability(MessageType messageType) {
        return getDevice().getHelperFor(messageType);
    }

    @Override
    public Collection<MessageType> getDevices() {
        return getDeviceInfo().getAvailableCapabilities(context);
    }

    @Override
    public AbstractDevice getDevice() {
        return device;
    }

    @Override
    public ConnectionParams getDeviceInfo() {
        return getDevice().getConfig();
    }

    @Override
    public Collection<MessageType> getCapabilities() {
        return getDevice().getAllChannels();
    }

    @Override
    public app.link.ConnectionState getConnectionState() {
        return getDevice().getConnectionState();
    }

    public void addListener(SensorConnectionListener listener) {
        listeners.add(listener);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Shares its name with app.link.ConnectionState and so shadows that enum inside this class,
     * which is why the enum is spelled with its full name throughout.
     */
    private static class ConnectionState {
        public app.link.ConnectionState state = app.link.ConnectionState.DISCONNECTED;
    }

    public String getName() {
        return getDeviceInfo().getDeviceName();
    }

    @Override
    public String toString() {
        return "SensorConnection [name=" + getName() + "]";
    }


}
