/*
 * Turns battery packets from a sensor into two readings, a coarse battery level and a raw
 * percentage, stores the latest of each and hands them to listeners. onPacket picks the packet
 * kind by type and converts a percentage to a level with one of three threshold tables, chosen by
 * the host's bike model. It then passes the result to updateBatteryLevel or updateBatteryPercent,
 * which register the matching capability, store the value under the batteryState lock and post to
 * the main handler. Model checks are computed once and cached in batteryState; getReading and
 * getConfig return the stored values, null until the first update.
 */
package activity.download;

import app.bike.BikeModel;
import app.capability.ConfigSource;
import app.capability.FirmwareType;
import app.capability.SensorMessages;
import app.capability.SignalMonitor;
import app.capability.TimestampedEvent;
import app.log.LogHelper;
import app.message.BatteryMessage;
import battery.BatteryLevelPacket;
import battery.BatteryLevelStatePacket;
import ble.gatt.BtleGattStateMachine;
import com.ralrevio.connector.packets.Packet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class BatteryHelper extends CharacteristicHelper implements SignalMonitor, ConfigSource {

    private static final String TAG = "Batt_Helper";

    /**
     * Listener sets are copy-on-write so posted runnables can iterate them while other threads add
     * or clear entries.
     */
    private final CopyOnWriteArraySet<Object> levelListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<Object> percentListeners = new CopyOnWriteArraySet<>();

    /**
     * Raw battery percentage with its packet time, exposed as the ConfigValue returned by
     * getConfig.
     */
    private static class BatteryPercentData extends TimestampedEvent implements ConfigSource.ConfigValue {

        final int percent;

        BatteryPercentData(long timeMs, int percent) {
            super(timeMs);
            this.percent = percent;
        }

        @Override
        public int getValue() {
            return percent;
        }

        @Override
        public String toString() {
            return "BatteryPercentData [" + percent + "]";
        }
    }

    /**
     * Coarse battery level with its packet time, exposed as the SignalReading returned by
     * getReading.
     */
    private static class BatteryLevelData extends TimestampedEvent implements SignalReading {

        final Map levels;

        /**
         * The level is stored in a one-entry map keyed by BATTERY. getQuality falls back to
         * UNKNOWN if the entry is absent.
         */
        BatteryLevelData(long timeMs, SignalQuality level) {
            super(timeMs);
            Map<FirmwareType, SignalQuality> temp = new HashMap<>();
            temp.put(FirmwareType.BATTERY, level);
            this.levels = Collections.unmodifiableMap(temp);
        }

        @Override
        public SignalQuality getQuality() {
            final SignalQuality level = (SignalQuality) levels.get(FirmwareType.BATTERY);
            return level != null ? level : SignalQuality.UNKNOWN;
        }

        @Override
        public String toString() {
            return "BatteryData [" + levels + "]";
        }
    }

    /**
     * Latest readings and lazily filled model flags, all read and written while holding this
     * object's lock. A null Boolean means that flag has not been computed yet.
     */
    private static class BatteryState {
        SignalReading levelData;
        ConfigValue percentData;

        Boolean tickrFitCache;
        Boolean stagesPowerCache;
        Boolean di2Cache;
        Boolean batteryReportCache;
    }

    private final BatteryState batteryState = new BatteryState();

    private final BtleGattStateMachine deviceInfo;

    public BatteryHelper(HelperHost host) {
        // Builds a helper without device information; deviceInfo stays null.
        this(host, null);
    }

    public BatteryHelper(HelperHost host, BtleGattStateMachine deviceInfo) {
        super(host);

        this.deviceInfo = deviceInfo;
    }

    /**
     * Default table: 51 and up is GOOD, 11 to 50 LOW, 1 to 10 CRITICAL. Zero or negative percents,
     * such as the -1 a level packet can carry, are logged and give null, which callers treat as no
     * level update.
     */
    private static SignalQuality levelFromPercent(int percent) {
        if (percent >= 51) {
            return SignalQuality.GOOD;
        }
        if (percent >= 11) {
            return SignalQuality.LOW;
        }
        if (percent >= 1) {
            return SignalQuality.CRITICAL;
        }

        LogHelper.error2(TAG, "convertBatteryPercentToLevel invalid percent", percent);
        return null;
    }

    /**
     * Used for Di2 in packet type 207: 20 and up GOOD, 6 to 19 LOW, 1 to 5 CRITICAL, otherwise
     * logged and null. For example 25 percent is GOOD here but LOW in the default table.
     */
    private static SignalQuality levelFromPercentShimano(int percent) {
        if (percent >= 20) {
            return SignalQuality.GOOD;
        }
        if (percent > 5) {
            return SignalQuality.LOW;
        }
        if (percent > 0) {
            return SignalQuality.CRITICAL;
        }

        LogHelper.error2(TAG, "convertBatteryPercentToLevelShimano invalid percent", percent);
        return null;
    }

    /**
     * Stages table: above 15 GOOD, 6 to 15 LOW, 1 to 5 CRITICAL, otherwise logged and null. A
     * reading of 16 is GOOD here but LOW in the default table.
     */
    private static SignalQuality levelFromPercentStages(int percent) {
        if (percent > 15) {
            return SignalQuality.GOOD;
        }
        if (percent > 5) {
            return SignalQuality.LOW;
        }
        if (percent > 0) {
            return SignalQuality.CRITICAL;
        }

        LogHelper.error2(TAG, "convertBatteryPercentToLevelStages invalid percent", percent);
        return null;
    }

    /**
     * Each model check asks the host once and caches the answer under the lock, so a later change
     * of the host's model is not seen by this helper.
     */
    private boolean isTickrFit() {
        synchronized (batteryState) {
            if (batteryState.tickrFitCache == null) {
                final BikeModel model = getHost().getQuality();
                batteryState.tickrFitCache = (model == BikeModel.WAHOO_TICKR_FIT);
            }
            return batteryState.tickrFitCache;
        }
    }

    private boolean isDi2() {
        synchronized (batteryState) {
            if (batteryState.di2Cache == null) {
                final BikeModel model = getHost().getQuality();
                if (model == BikeModel.SHIMANO_DI2) {
                    batteryState.di2Cache = true;
                } else {
                    batteryState.di2Cache = false;
                }
            }
            return batteryState.di2Cache;
        }
    }

    private boolean isStagesPower() {
        synchronized (batteryState) {
            if (batteryState.stagesPowerCache == null) {
                final BikeModel model = getHost().getQuality();
                if (model == BikeModel.STAGES_POWER) {
                    batteryState.stagesPowerCache = true;
                } else {
                    batteryState.stagesPowerCache = false;
                }
            }
            return batteryState.stagesPowerCache;
        }
    }

    /**
     * Cached like the other model checks; when true, onPacket drops every packet.
     */
    private boolean isBatteryReportSupported() {
        synchronized (batteryState) {
            if (batteryState.batteryReportCache == null) {
                final BikeModel model = getHost().getQuality();
                batteryState.batteryReportCache = model.supportsBatteryReport();
            }
            return batteryState.batteryReportCache;
        }
    }

    private void notifyBatteryLevelListeners(final SignalReading data) {
        LogHelper.verbose2(TAG, "notifyBatteryLevelData", data);
        // Nothing is posted when no listener is registered; otherwise a runnable goes to the main
        // handler, so the work runs later and not on the caller's thread.
        if (levelListeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = levelListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void notifyBatteryPercentListeners(final ConfigValue data) {
        LogHelper.verbose2(TAG, "notifyBatteryPercentData", data);
        if (percentListeners.isEmpty())
            return;
        MainHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<Object> iterator = percentListeners.iterator();
                if (iterator.hasNext()) {
                    // dispatching to a registered listener fails
                    android.support.v4.media.session.UnimplementedTypeCast.cast(iterator.next());
                    throw null;
                }
            }
        });
    }

    private void updateBatteryLevel(SignalReading data) {
        // The capability is registered on every update, before the value is stored.
        registerCapability(SensorMessages.MessageType.Battery);
        // Storing and posting under the same lock keeps the posted order of readings the same as
        // the stored order.
        synchronized (batteryState) {
            batteryState.levelData = data;
            notifyBatteryLevelListeners(data);
        }
    }

    private void updateBatteryPercent(ConfigValue data) {
        // Same order as for the level: register, then store and post under the lock.
        registerCapability(SensorMessages.MessageType.BatteryPercent);
        synchronized (batteryState) {
            batteryState.percentData = data;
            notifyBatteryPercentListeners(data);
        }
    }


    @Override
    protected void onConnected() {
        super.onConnected();
    }

    @Override
    public void onPacket(Packet packet) {
        // Models that support battery reporting skip this parsing entirely, so no level or percent
        // is stored from here for them.
        if (isBatteryReportSupported()) {
            return;
        }

        switch (packet.getType()) {

            // Level state packet: its percent is mapped with the Stages table for Stages power
            // meters and with the default table otherwise.
            case 41:
                BatteryLevelStatePacket statusMsg = (BatteryLevelStatePacket) packet;
                final int percentStatus = statusMsg.getPercent();
                final SignalQuality levelStatus;
                if (isStagesPower()) {
                    levelStatus = levelFromPercentStages(percentStatus);
                } else {
                    levelStatus = levelFromPercent(percentStatus);
                }
                // A null level (percent 0 or below) leaves the previous reading in place.
                if (levelStatus != null) {
                    updateBatteryLevel(new BatteryLevelData(packet.getTimeMs(), levelStatus));
                }
                break;

            case 1:
                // Stages power meters ignore this packet type completely.
                if (isStagesPower()) {
                    break;
                }

                final int percentLevel = ((BatteryLevelPacket) packet).getPercent();
                // Only the model checked by isTickrFit publishes the percent, and -1 is never
                // published.
                if (percentLevel != -1 && isTickrFit()) {
                    updateBatteryPercent(new BatteryPercentData(packet.getTimeMs(), percentLevel));
                }

                // The level is still derived for every model; for -1 levelFromPercent returns
                // null, so no level update happens.
                final SignalQuality levelLevel = levelFromPercent(percentLevel);
                if (levelLevel != null) {
                    updateBatteryLevel(new BatteryLevelData(packet.getTimeMs(), levelLevel));
                }
                break;

            case 207:
                // This cast uses packets.battery.BatteryLevelPacket, a different class from the
                // imported battery.BatteryLevelPacket used for type 1.
                final int percentPercent = ((packets.battery.BatteryLevelPacket) packet).getPercent();
                // The percent is stored for every model before any range check, so even 0 is
                // published as a percent.
                updateBatteryPercent(new BatteryPercentData(packet.getTimeMs(), percentPercent));

                final SignalQuality levelPercent;
                // The Stages table takes precedence over the Di2 table if both flags are true.
                if (isStagesPower()) {
                    levelPercent = levelFromPercentStages(percentPercent);
                } else if (isDi2()) {
                    levelPercent = levelFromPercentShimano(percentPercent);
                } else {
                    levelPercent = levelFromPercent(percentPercent);
                }
                if (levelPercent != null) {
                    updateBatteryLevel(new BatteryLevelData(packet.getTimeMs(), levelPercent));
                }
                break;

            case 206:
                // This packet already serves as the reading and is stored as is, with no
                // conversion.
                updateBatteryLevel((BatteryMessage) packet);
                break;

            // Other packet types are ignored.
            default:
        }
    }

    @Override
    public ConfigValue getConfig() {
        synchronized (batteryState) {
            return batteryState.percentData;
        }
    }

    @Override
    public SignalReading getReading() {
        synchronized (batteryState) {
            return batteryState.levelData;
        }
    }

    @Override
    protected void clearListeners() {
        levelListeners.clear();
        percentListeners.clear();
    }
}
