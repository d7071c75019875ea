package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * A fan's answer to a fan speed change: whether it succeeded and the fan speed in percent.
 */
public class FanSpeedSetPacket extends Packet {

    private final boolean success;

    private final Double fanSpeedPercent;

    public FanSpeedSetPacket(boolean success, Double fanSpeedPercent) {
        super(276);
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
        return "FanSpeedSetPacket [success=" + success + " fanSpeedPercent=" + fanSpeedPercent + "]";
    }
}
