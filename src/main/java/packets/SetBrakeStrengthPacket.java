package packets;

import kickr.SetBrakeFactorPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * Reply to setting the brake strength factor (opcode 53).
 */
public class SetBrakeStrengthPacket extends SetBrakeFactorPacket {

    public SetBrakeStrengthPacket(Decoder decoder) {
        super(53, decoder);
    }

    public static byte[] create(double brakeFactor) {
        return encode(brakeFactor);
    }
}
