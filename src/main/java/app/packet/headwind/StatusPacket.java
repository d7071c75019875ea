package app.packet.headwind;

import com.ralrevio.connector.packets.Packet;

/**
 * What a fan reports on its own: its fan speed in percent and its mode.
 */
public class StatusPacket extends Packet {

    private final Double fanSpeedPercent;

    private final Integer mode;

    public StatusPacket(Double fanSpeedPercent, Integer mode) {
        super(302);
        this.fanSpeedPercent = fanSpeedPercent;
        this.mode = mode;
    }

    public Double getFanSpeedPercent() {
        return fanSpeedPercent;
    }

    public Integer getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return "StatusPacket [fanSpeedPercent=" + fanSpeedPercent + " mode=" + mode + "]";
    }
}
