/*
 * Holds one simulated power reading as a packet of type 212: power goes in through withPower, and
 * cadence through setCadence.
 */
package power;

import app.packet.BikeDataPacket;

/**
 * A simulated power meter reading: power, and the cadence the meter reports with it.
 */
public class PowerSample extends BikeDataPacket {

    private static final int TYPE = 212;

    /**
     * Cadence is printed by toString only while this flag is true, so a cadence of 0 without the
     * flag stays hidden.
     */
    private boolean hasCadence;
    private float cadence;

    public PowerSample(long timeMs, long uptime) {
        super(TYPE, timeMs, uptime);
    }

    /**
     * Returns this so a sample can be built in one expression, as new PowerSample(t,
     * u).withPower(200).
     */
    public PowerSample withPower(int watts) {
        setPower(watts);
        return this;
    }

    public void setCadence(boolean hasCadence, float cadence) {
        this.hasCadence = hasCadence;
        this.cadence = cadence;
    }

    @Override
    public String toString() {
        return "PowerSample [" + super.toString() + (hasCadence ? " cadence=" + cadence : "") + "]";
    }
}
