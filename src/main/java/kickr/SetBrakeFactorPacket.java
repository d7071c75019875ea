/*
 * Builds the request that sets the brake factor, and decodes its reply, which carries nothing
 * beyond what the shared base class reads.
 */
package kickr;

import custom_e005.CustomE005Packet;
import com.ralrevio.common.codecs.Decoder;

/**
 * Reply to setting the brake strength factor (opcode 53, the factor in thousandths).
 */
public class SetBrakeFactorPacket extends CustomE005Packet {

    public SetBrakeFactorPacket(Decoder decoder) {
        this(53, decoder);
    }

    protected SetBrakeFactorPacket(int type, Decoder decoder) {
        super(type, decoder);
    }

    /**
     * The byte layout comes from the shared thousandths helper, with 53 as the opcode.
     */
    public static byte[] encode(double brakeFactor) {
        return withThousandths(53, brakeFactor);
    }

    @Override
    public String toString() {
        return "SetBrakeFactorPacket [success=" + isSuccess() + "]";
    }
}
