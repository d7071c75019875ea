package app.crux.fecpackets;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * Fitness equipment page 1, calibration response: whether the spin down succeeded (bit 7 of byte
 * 1), the temperature (byte 3, 0.5 C steps from -25 C), the zero offset (bytes 4 and 5) and the
 * spin down time in ms (bytes 6 and 7). Fields the equipment leaves at 0xFF or 0xFFFF are null.
 */
public class SpinDownResultPacket extends Packet {

    private final boolean success;

    private final Double temperature;

    private final Integer offset;

    private final Integer time;

    /**
     * @param decoder positioned at the page number
     */
    public SpinDownResultPacket(Decoder decoder) {
        super(0xEC);
        decoder.readUnsignedByte();
        success = (decoder.readUnsignedByte() & 0x80) != 0;
        decoder.readUnsignedByte();
        int rawTemperature = decoder.readUnsignedByte();
        temperature = rawTemperature == 0xFF ? null : rawTemperature * 0.5 - 25;
        int rawOffset = decoder.readUShort();
        offset = rawOffset == 0xFFFF ? null : rawOffset;
        int rawTime = decoder.readUShort();
        time = rawTime == 0xFFFF ? null : rawTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Integer getOffset() {
        return offset;
    }

    /**
     * The spin down time in ms.
     */
    public Integer getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "SpinDownResultPacket [success=" + success + " temperature=" + temperature + " offset=" + offset
                + " time=" + time + "]";
    }
}
