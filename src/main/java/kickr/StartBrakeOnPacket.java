package kickr;

import custom_e005.CustomE005Packet;
import com.ralrevio.common.codecs.Decoder;

/**
 * Reply to starting the brake-on spin-down (opcode 194, the brake level in thousandths).
 */
public class StartBrakeOnPacket extends CustomE005Packet {

    public StartBrakeOnPacket(Decoder decoder) {
        this(194, decoder);
    }

    protected StartBrakeOnPacket(int type, Decoder decoder) {
        super(type, decoder);
    }

    public static byte[] encode(float level) {
        return withThousandths(194, level);
    }

    @Override
    public String toString() {
        return "StartBrakeOnPacket [success=" + isSuccess() + "]";
    }
}
