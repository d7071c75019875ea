package kickrbike;

import com.ralrevio.common.codecs.Decoder;

/**
 * Health values the bike sends on its own (opcode 3), laid out as in GetBikeHealthDataPacket.
 */
public class BikeHealthDataEventPacket extends GetBikeHealthDataPacket {

    public static final int OPCODE = 0x03;

    public BikeHealthDataEventPacket(Decoder decoder) {
        super(312, decoder);
    }
}
