package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * A fan's answer to a fan speed read: whether it succeeded and the fan speed in percent.
 */
public class FanSpeedReportPacket extends Packet {

    private final boolean success;

    private final Double fanSpeedPercent;

    public FanSpeedReportPacket(boolean success, Double fanSpeedPercent) {
        super(275);
        this.success = success;
        this.fanSpeedPercent = fanSpeedPercent;
    }

    public boolean isSuccess() {
        return success;
    }

    public Double getFanSpeedPercent() {
        return fanSpeedPercent;
    }

    @Override
    public String toString() {
        return "FanSpeedReportPacket [success=" + success + " fanSpeedPercent=" + fanSpeedPercent + "]";
    }
}
