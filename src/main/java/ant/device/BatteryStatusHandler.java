/*
 * Turns battery-status callbacks from an ANT+ common plugin into BatteryMessage updates for a
 * subclass. registerForBatteryUpdates hands one shared receiver to the plugin. Each callback maps
 * the raw status to a SignalQuality and stores it, along with the voltage, under a FirmwareType
 * key built from the device's sensor code and the battery id. It then sends a message that carries
 * snapshots of every battery stored so far. Subclasses supply the log tag and decide what each
 * message does.
 */
package ant.device;

import app.bike.AntSensorType;
import app.capability.SignalMonitor.SignalQuality;
import app.capability.FirmwareType;
import app.log.LogHelper;
import app.message.BatteryMessage;
import app.util.MapSnapshot;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

abstract class BatteryStatusHandler {
    /**
     * Per-battery state keyed by FirmwareType; the receiver locks this instance around every read
     * and write of both maps.
     */
    private static class BatteryData {
        final Map statuses = new HashMap();
        final Map levels = new HashMap();
    }

    private final AntSensorType device;
    private final BatteryData data = new BatteryData();
    private final AntPlusCommonPcc.IBatteryStatusReceiver batteryReceiver
            = new AntPlusCommonPcc.IBatteryStatusReceiver() {

        @Override
        public final void a(long estTimestamp, EnumSet eventFlags,
                      long cumulativeOperatingTime, BigDecimal batteryVoltage,
                      BatteryStatus batteryStatus, int cumulativeOperatingTimeResolution,
                      int numberOfBatteries, int batteryIdentifier) {
            // A null status is logged and dropped, so no message is sent and the stored state
            // stays as it was.
            if (batteryStatus == null) {
                LogHelper.error(BatteryStatusHandler.this.getLogTag(), "<< PCC onNewBatteryStatus batteryStatus null");
            } else {
                SignalQuality signalLevel = ProfileMapper.toBatteryLevel(batteryStatus);
                // Statuses that ProfileMapper does not map (anything but critical, low, good, ok
                // or new) are logged and dropped in the same way.
                if (signalLevel == null) {
                    LogHelper.error2(BatteryStatusHandler.this.getLogTag(), "<< PCC onNewBatteryStatus invalid batteryStatus", batteryStatus);
                } else {
                    BatteryMessage message;
                    int batteryType = ProfileMapper.toSensorCode(device, batteryIdentifier);
                    FirmwareType typeKey = new FirmwareType(batteryType, batteryIdentifier);
                    // Both puts and both snapshots happen under one lock, so a message never mixes
                    // maps from two different updates.
                    synchronized (BatteryStatusHandler.this.data) {
                        BatteryStatusHandler.this.data.statuses.put(typeKey, signalLevel);
                        // With no voltage in this update, any earlier voltage for the same key
                        // stays in levels.
                        if (batteryVoltage != null) {
                            BatteryStatusHandler.this.data.levels.put(typeKey, batteryVoltage.floatValue());
                        }
                        message = new BatteryMessage(
                                numberOfBatteries,
                                new MapSnapshot(BatteryStatusHandler.this.data.statuses),
                                new MapSnapshot(BatteryStatusHandler.this.data.levels)
                        );
                    }
                    LogHelper.verbose4(BatteryStatusHandler.this.getLogTag(), "<< PCC onNewBatteryStatus", batteryStatus,
                            signalLevel, batteryType);
                    // Called after the lock is released, so onBatteryUpdate implementations run
                    // without holding it.
                    onBatteryUpdate(message);
                }
            }
        }
    };

    BatteryStatusHandler(AntSensorType device) {
        this.device = device;
    }

    void registerForBatteryUpdates(AntPluginPcc antPluginPcc) {
        // Any other plugin class is only logged, and no receiver is registered.
        if (!(antPluginPcc instanceof AntPlusCommonPcc)) {
            LogHelper.verbose2(getLogTag(), "registerForBatteryUpdates unexpected class", antPluginPcc);
        } else {
            LogHelper.verbose(getLogTag(), ">> PCC AntPlusCommonPcc subscribeBatteryStatusEvent");
            ((AntPlusCommonPcc) antPluginPcc).F(this.batteryReceiver);
        }
    }

    protected abstract String getLogTag();

    protected abstract void onBatteryUpdate(BatteryMessage message);
}
