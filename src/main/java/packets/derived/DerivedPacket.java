package packets.derived;

import app.packet.BikeDataPacket;

/**
 * Bike data derived from another packet: a power value that a fitness equipment page carries.
 */
public class DerivedPacket extends BikeDataPacket {

    private static final int TYPE = 213;

    public DerivedPacket(long timeMs, long uptime) {
        super(TYPE, timeMs, uptime);
    }

    /** The power in watts. */
    public void setValue(int watts) {
        setPower(watts);
    }
}
