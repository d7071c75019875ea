package cyclingspeed;

import brareno.CrankPacket;
import brareno.WheelPacket;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * CSC Measurement (0x2A5B): flags, then cumulative wheel revolutions (uint32) with the last wheel
 * event time (uint16) when bit 0 is set, then cumulative crank revolutions (uint16) with the last
 * crank event time (uint16) when bit 1 is set. Event times are in 1/1024 s.
 */
public class CscMeasurementPacket extends Packet implements CrankPacket, WheelPacket {

    private final boolean hasWheelRevs;
    private final long wheelRevs;
    private final int lastWheelEventTime;
    private final boolean hasCrankRevs;
    private final long crankRevs;
    private final int lastCrankEventTime;

    public CscMeasurementPacket(Decoder decoder) {
        super(104);
        final int flags = decoder.readUnsignedByte();
        hasWheelRevs = (flags & 0x01) != 0;
        wheelRevs = hasWheelRevs ? decoder.readUInt32() : 0;
        lastWheelEventTime = hasWheelRevs ? decoder.readUShort() : 0;
        hasCrankRevs = (flags & 0x02) != 0;
        crankRevs = hasCrankRevs ? decoder.readUShort() : 0;
        lastCrankEventTime = hasCrankRevs ? decoder.readUShort() : 0;
    }

    @Override
    public boolean hasWheelRevs() {
        return hasWheelRevs;
    }

    @Override
    public long getWheelRevs() {
        return wheelRevs;
    }

    @Override
    public int getLastWheelEventTime() {
        return lastWheelEventTime;
    }

    @Override
    public boolean hasCrankRevs() {
        return hasCrankRevs;
    }

    @Override
    public long getCrankRevs() {
        return crankRevs;
    }

    @Override
    public int getLastCrankEventTime() {
        return lastCrankEventTime;
    }

    @Override
    public int getTicksPerSecond() {
        return 1024;
    }

    @Override
    public String toString() {
        return "CscMeasurementPacket [wheelRevs=" + (hasWheelRevs ? wheelRevs + "@" + lastWheelEventTime : "-")
                + " crankRevs=" + (hasCrankRevs ? crankRevs + "@" + lastCrankEventTime : "-") + "]";
    }
}
