package kickrbike;

import app.capability.BikeHealthData;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

/**
 * The bike's health values, each an unsigned 16-bit number (0xFFFF not known), as the reply to
 * the health read (opcode 2) or, as BikeHealthDataEventPacket, when the bike sends them itself.
 */
public class GetBikeHealthDataPacket extends Packet implements BikeHealthData {

    public static final int OPCODE = 0x02;

    private final int[] values;

    GetBikeHealthDataPacket(int type, Decoder decoder) {
        super(type);
        values = new int[decoder.getRemaining() / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = decoder.readUShort();
        }
    }

    public GetBikeHealthDataPacket(Decoder decoder) {
        this(311, decoder);
    }

    public static byte[] encodeRequest() {
        return new byte[]{OPCODE};
    }

    /** The value at index, 0xFFFF when the bike did not send it. */
    public int getValue(int index) {
        return index < values.length ? values[index] : 0xFFFF;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + java.util.Arrays.toString(values);
    }
}
