package ppm;

import com.ralrevio.common.codecs.Decoder;

import packet.CrankLengthPacket;

/**
 * Decodes the answer to a crank length query: the crank length in 0.25 mm (unsigned 16 bit).
 */
public final class CrankLengthMessages {

    private CrankLengthMessages() {
    }

    public static PpmMessage decode(Decoder decoder) {
        if (decoder.getRemaining() < 2) {
            return null;
        }
        return new CrankLengthPacket.CrankLengthResponse(decoder.readUShort() / 4.0);
    }
}
