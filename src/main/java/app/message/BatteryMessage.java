package app.message;

import com.ralrevio.connector.packets.Packet;

import java.util.Map;

import app.capability.FirmwareType;
import app.capability.SignalMonitor;
import app.capability.SignalMonitor.SignalQuality;

/**
 * The batteries of a device: the status and the voltage of each, keyed by FirmwareType.
 */
public class BatteryMessage extends Packet implements SignalMonitor.SignalReading {

    private final int batteryCount;

    private final Map<FirmwareType, SignalQuality> statuses;

    private final Map<FirmwareType, Float> voltages;

    public BatteryMessage(int batteryCount, Map statuses, Map voltages) {
        super(206);
        this.batteryCount = batteryCount;
        this.statuses = statuses;
        this.voltages = voltages;
    }

    /**
     * The worst status among the system batteries (the type of FirmwareType.BATTERY), UNKNOWN when
     * none was reported.
     */
    @Override
    public SignalQuality getQuality() {
        SignalQuality ret = null;
        for (Map.Entry<FirmwareType, SignalQuality> entry : statuses.entrySet()) {
            if (entry.getKey().getType() == FirmwareType.BATTERY.getType()
                    && (ret == null || ret.isWorseThan(entry.getValue()))) {
                ret = entry.getValue();
            }
        }
        return ret != null ? ret : SignalQuality.UNKNOWN;
    }

    @Override
    public String toString() {
        return "BatteryMessage [count=" + batteryCount + " statuses=" + statuses + " voltages=" + voltages + "]";
    }
}
