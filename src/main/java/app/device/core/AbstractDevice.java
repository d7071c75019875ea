/*
 * Base class for a connected sensor device that routes incoming packets to per-capability helpers.
 * Subclasses supply the name, connection control, connection state, the helper host and optionally
 * a CruxSensor. They feed packets through dispatchPacket and report link changes through
 * notifyConnectionState. For each packet, a crux helper is created the first time a matching data
 * type appears, and then every registered helper receives the packet. The helper map is a
 * ConcurrentHashMap keyed by helper class, so it holds at most one helper per class, and queries
 * such as getHelperFor and getAllChannels walk its values.
 */
package app.device.core;

import activity.download.CharacteristicHelper;

import app.bike.BikeModel;
import app.bike.ConnectionParams;

import app.capability.SensorMessages;

import app.command.CommandResult;
import app.command.DiscoveryListener;

import app.crux.helpers.CruxBikePowerHelper;
import app.crux.helpers.CruxCrankRevsHelper;
import app.crux.helpers.CruxGearSelectionHelper;
import app.crux.helpers.CruxHeartrateHelper;
import app.crux.helpers.CruxWheelRevsHelper;

import app.link.ConnectionState;
import app.link.DeviceError;
import app.link.Transport;

import app.log.LogHelper;

import android.content.Context;

import com.ralrevio.connector.packets.Packet;
import com.ralrevio.crux.sensor.CruxSensor;

import qualafen.CruxInstantPacket;
import qualafen.CruxRateAccumPacket;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents some device such as an ANT+ heartrate sensor.
 */
public abstract class AbstractDevice {

    /**
     * These are set once in the constructor. The config backs getConfig and getQuality, and the
     * listener receives the state callbacks from notifyConnectionState.
     */
    private final Context context;
    private final ConnectionParams config;
    private final DeviceListener listener;

    /** Capability helpers keyed by their class; created when matching crux packets arrive */
    protected final Map<Class<?>, CharacteristicHelper> helpers = new ConcurrentHashMap<>();

    protected AbstractDevice(Context context, ConnectionParams config, DeviceListener listener) {
        this.context = context;
        this.config = config;
        this.listener = listener;
    }

    /**
     * Creates a crux helper the first time a packet announces its data type, and returns at once
     * when getSensor gives null, before any cast. Packet type 283 is cast to CruxInstantPacket,
     * and any of the four gear data types yields one CruxGearSelectionHelper. Type 320 is cast to
     * CruxRateAccumPacket, and its first data type picks the heartrate, crank, wheel or power
     * helper. Other types and data types create nothing.
     */
    private void createCruxHelpers(Packet pkt) {
        final CruxSensor sensor = getSensor();
        if (null == sensor) return;
        switch (pkt.getType()) {
            case 283: // crux instant packet
                final CruxInstantPacket instant = (CruxInstantPacket) pkt;
                switch (instant.getDataType()) {
                    case GEAR_INDEX_FRONT:
                    case GEAR_INDEX_REAR:
                    case GEAR_COUNT_FRONT:
                    case GEAR_COUNT_REAR:
                        // The getHelper check keeps each helper class to one instance, so repeated
                        // gear packets do not replace the helper that already holds state.
                        if (getHelper(CruxGearSelectionHelper.class) == null) {
                            final CruxGearSelectionHelper helper = new CruxGearSelectionHelper(sensor, getDataHelper());
                            registerHelper(helper);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 320: // crux rate/accum packet
                final CruxRateAccumPacket accum = (CruxRateAccumPacket) pkt;
                switch (accum.getFirstDataType()) {
                    case HEARTRATE:
                        if (getHelper(CruxHeartrateHelper.class) == null) {
                            final CruxHeartrateHelper helper = new CruxHeartrateHelper(sensor, getDataHelper());
                            registerHelper(helper);
                        }
                        break;
                    case CADENCE_BIKE:
                        if (getHelper(CruxCrankRevsHelper.class) == null) {
                            final CruxCrankRevsHelper helper = new CruxCrankRevsHelper(sensor, getDataHelper());
                            registerHelper(helper);
                        }
                        break;
                    case SPEED_BIKE:
                        if (getHelper(CruxWheelRevsHelper.class) == null) {
                            final CruxWheelRevsHelper helper = new CruxWheelRevsHelper(sensor, getDataHelper());
                            registerHelper(helper);
                        }
                        break;
                    case POWER_BIKE:
                        if (getHelper(CruxBikePowerHelper.class) == null) {
                            final CruxBikePowerHelper helper = new CruxBikePowerHelper(sensor, getDataHelper());
                            registerHelper(helper);
                        }
                        break;
                }
        }


    }

    /**
     * Helper creation runs before the loop so that a helper made for this packet also receives
     * this same packet. Every registered helper gets every packet, and each helper decides what to
     * use.
     */
    protected void dispatchPacket(Packet pkt) {
        createCruxHelpers(pkt);
        for (final CharacteristicHelper helper : helpers.values()) helper.onPacket(pkt); // dispatch
    }

    /**
     * Stores the helper under its runtime class. A second helper of the same class still replaces
     * the first in the map, and the clash is only logged as an assertion failure. When the device
     * is already connected, the helper is told CONNECTED at once, because it missed the earlier
     * notifyConnectionState call.
     */
    protected void registerHelper(CharacteristicHelper helper) {
        final Class<?> clazz = helper.getClass();
        if (helpers.put(clazz, helper) == null) LogHelper.info2(getName(), "registerHelper", clazz);
        else LogHelper.assertFailed("Helper already registered for type " + clazz);
        if (getConnectionState().isConnected()){
            helper.onStateChanged(ConnectionState.CONNECTED);
        }
    }

    /**
     * Lookup is by exact runtime class, as registerHelper stores it, so a superclass key finds
     * nothing and gives null.
     */
    public CharacteristicHelper getHelper(Class<?> model) {
        return helpers.get(model);
    }

    public final BikeModel getQuality() {
        return getConfig().getDevice();
    }

    /**
     * Returns the first non-null capability helper that any registered helper offers for the
     * message type, or null when none does. ConcurrentHashMap iteration order is not defined, so
     * when two helpers serve the same type, which one wins is not fixed.
     */
    public SensorMessages getHelperFor(SensorMessages.MessageType messageType) {
        for (final CharacteristicHelper helper : helpers.values()) {
            SensorMessages capHelper = helper.getCapabilityHelper(messageType);
            if (capHelper != null) return capHelper;
        }
        return null;
    }

    public void onDebugString(String message) {}

    /**
     * Returns a separate HashMap snapshot, so callers can iterate or change it without touching
     * the live map.
     */
    protected Map<Class<?>, CharacteristicHelper> copyHelpers() {
        return new HashMap<Class<?>, CharacteristicHelper>(helpers);
    }

    public ConnectionParams getConfig() { return config; }

    public final Context getContext() {
        return context;
    }

    /**
     * Final, so every device prints as its getName value, the same name registerHelper passes to
     * its log call.
     */
    @Override
    public final String toString() {
        return getName();
    }

    // ------------------------------------------------------------------------
    // Implementation hooks
    // ------------------------------------------------------------------------

    protected abstract String getName();

    public abstract void connect();

    public abstract void disconnect();

    public abstract ConnectionState getConnectionState();

    /**
     * Builds the union of every helper's capabilities. The HashSet drops duplicates when two
     * helpers report the same message type, and the result is empty when there are no helpers.
     */
    public Collection getAllChannels(){
        final Collection<SensorMessages.MessageType> channels = new HashSet<SensorMessages.MessageType>();
        for (final CharacteristicHelper helper : helpers.values()) {
            channels.addAll(helper.getCapabilities());
        }
        return channels;
    }

    protected abstract CharacteristicHelper.HelperHost getDataHelper();

    /**
     * Returning null here disables crux helper creation in createCruxHelpers.
     */
    protected CruxSensor getSensor() {
        return null;
    }

    public final DeviceListener getListener() {
        return listener;
    }

    /**
     * Helpers hear the new state before the listener does, so they have already updated by the
     * time the listener reacts.
     */
    protected void notifyConnectionState(ConnectionState state) {
        for (CharacteristicHelper helper : helpers.values()) helper.onStateChanged(state);
        getListener().onStateChanged(this, state);
    }

    // ------------------------------------------------------------------------
    // Internal types
    // ------------------------------------------------------------------------

    public static interface DeviceListener {

        void onDataChanged(AbstractDevice device, SensorMessages.MessageType msgType);

        void onStateChanged(AbstractDevice device, ConnectionState state);

        void onError(AbstractDevice device, DeviceError error);

        void onMessage(AbstractDevice device, String title, String msg);

        boolean isSupported(Transport Transport);

        CommandResult sendCommand(DiscoveryListener discoveryListener, Transport... channels);

        void onCommand(DiscoveryListener discoveryListener);
    }
}
