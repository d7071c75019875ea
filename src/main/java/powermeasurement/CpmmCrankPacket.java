package powermeasurement;

import brareno.CrankPacket;

import com.ralrevio.common.codecs.Decoder;

/**
 * A power measurement read for its crank revolutions (event time in 1/1024 s).
 */
public class CpmmCrankPacket extends CpmmPacket implements CrankPacket {

    private CpmmCrankPacket(Decoder decoder) {
        super(105, decoder);
    }

    public static CpmmCrankPacket create(Decoder decoder) {
        return new CpmmCrankPacket(decoder);
    }

    @Override
    public int getLastCrankEventTime() {
        return getCrankEventTime();
    }

    @Override
    public int getTicksPerSecond() {
        return 1024;
    }
}
