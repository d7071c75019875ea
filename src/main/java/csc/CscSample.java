/*
 * Holds one speed and cadence reading as packet type 211 and exposes it through the crank and
 * wheel packet interfaces. A has method reports its pair present only when both the count and the
 * time are non-null. Callers must check it before using the getters, which unbox the fields.
 */
package csc;

import brareno.CrankPacket;
import brareno.WheelPacket;

import com.ralrevio.connector.packets.Packet;

/**
 * Cumulative crank and wheel revolutions with the time of each last event, as a speed and
 * cadence sensor reports them. Either pair may be missing (null).
 */
public class CscSample extends Packet implements CrankPacket, WheelPacket {

    private static final int TYPE = 211;
    /** Event times are in 1/1024 s. */
    private static final int TICKS_PER_SECOND = 1024;

    private final Integer crankRevs;
    private final Integer crankTime;
    private final Long wheelRevs;
    private final Integer wheelTime;

    public CscSample(long timeMs, long uptime, Integer crankRevs, Integer crankTime, Long wheelRevs, Integer wheelTime) {
        super(TYPE, timeMs, uptime);
        this.crankRevs = crankRevs;
        this.crankTime = crankTime;
        this.wheelRevs = wheelRevs;
        this.wheelTime = wheelTime;
    }

    @Override
    public boolean hasCrankRevs() {
        return crankRevs != null && crankTime != null;
    }

    @Override
    public long getCrankRevs() {
        // Unboxing a null count throws NullPointerException, so call this only after hasCrankRevs
        // returns true; the int widens to long.
        return crankRevs;
    }

    @Override
    public int getLastCrankEventTime() {
        return crankTime;
    }

    @Override
    public boolean hasWheelRevs() {
        return wheelRevs != null && wheelTime != null;
    }

    @Override
    public long getWheelRevs() {
        return wheelRevs;
    }

    @Override
    public int getLastWheelEventTime() {
        return wheelTime;
    }

    @Override
    public int getTicksPerSecond() {
        // A difference of 512 ticks between event times is half a second, since 512 / 1024 = 0.5.
        return TICKS_PER_SECOND;
    }

    @Override
    public String toString() {
        return "CscSample [crank=" + crankRevs + "@" + crankTime + " wheel=" + wheelRevs + "@" + wheelTime + "]";
    }
}
