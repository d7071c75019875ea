package app.crux.fecpackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment page 2, calibration in progress: the speed the rider must reach before a
 * spin down, in 0.001 m/s at bytes 5 and 6 (0xFFFF when not given).
 */
public class TopSpeedPacket extends Packet {

    private final Double topSpeed;

    /**
     * @param decoder positioned at the page number
     */
    public TopSpeedPacket(Decoder decoder) {
        super(0xED);
        decoder.readBytes(5);
        int rawSpeed = decoder.readUShort();
        topSpeed = rawSpeed == 0xFFFF ? null : rawSpeed / 1000.0;
    }

    /**
     * Meters per second, null when not given.
     */
    public Double getTopSpeed() {
        return topSpeed;
    }

    @Override
    public String toString() {
        return "TopSpeedPacket [topSpeed=" + topSpeed + "]";
    }
}
