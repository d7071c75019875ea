package packets;

import kickrcfg.KickrCfgDataPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * The brake strength factor (opcode 70), which the configuration read reports as its scale factor.
 */
public class GetBrakeStrengthPacket extends KickrCfgDataPacket {

    public GetBrakeStrengthPacket(Decoder decoder) {
        super(70, decoder);
    }

    public static byte[] create() {
        return new byte[]{70};
    }

    public double getBrakeFactor() {
        return getScaleFactor();
    }
}
