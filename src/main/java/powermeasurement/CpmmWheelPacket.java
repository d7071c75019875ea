package powermeasurement;

import brareno.WheelPacket;

import com.ralrevio.common.codecs.Decoder;

/**
 * A power measurement read for its wheel revolutions (event time in 1/2048 s), as trainers
 * send them.
 */
public class CpmmWheelPacket extends CpmmPacket implements WheelPacket {

    private CpmmWheelPacket(Decoder decoder) {
        super(106, decoder);
    }

    public static CpmmWheelPacket create(Decoder decoder) {
        return new CpmmWheelPacket(decoder);
    }

    @Override
    public int getLastWheelEventTime() {
        return getWheelEventTime();
    }

    @Override
    public int getTicksPerSecond() {
        return 2048;
    }
}
