package ant.commonpages;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;

/**
 * ANT+ common page 82, battery status.
 */
public class BatteryStatusPage {

    private final int batteryCount;
    private final int batteryId;
    private final int timeResolution;
    private final long operatingTime;
    private final double voltage;
    private final BatteryStatus status;

    public BatteryStatusPage(byte[] msg) {
        int battery = (int) MessageUtils.k(msg, 2, 1);
        batteryCount = MessageUtils.g(battery, 0x0F, 0);
        batteryId = MessageUtils.g(battery, 0xF0, 4);
        int descriptive = (int) MessageUtils.k(msg, 7, 1);
        // bit 7: operating time counted in 2 s units, else 16 s units
        timeResolution = (descriptive & 0x80) != 0 ? 2 : 16;
        operatingTime = MessageUtils.k(msg, 3, 3) * timeResolution;
        voltage = MessageUtils.g(descriptive, 0x0F, 0) + MessageUtils.k(msg, 6, 1) / 256.0;
        status = BatteryStatus.fromCode(MessageUtils.g(descriptive, 0x70, 4));
    }

    /** Cumulative operating time in seconds. */
    public long getOperatingTime() {
        return operatingTime;
    }

    /** Voltage in volts. */
    public double getVoltage() {
        return voltage;
    }

    public BatteryStatus getStatus() {
        return status;
    }

    /** Resolution of the operating time in seconds. */
    public int getTimeResolution() {
        return timeResolution;
    }

    public int getBatteryCount() {
        return batteryCount;
    }

    public int getBatteryId() {
        return batteryId;
    }
}
