package ppm;

import com.ralrevio.common.codecs.Decoder;

import packet.PedalPayload;

/**
 * Decodes the data pages of a Pioneer pedal. Pages 0xF0 to 0xF5 carry one payload each: the low
 * nibble n gives the payload n % 3 of the set with sequence n / 3.
 */
public final class PpmMessages {

    private PpmMessages() {
    }

    /**
     * @param decoder positioned at the page number of an 8-byte page
     * @return the payload, or null for any other page
     */
    public static PpmMessage decode(Decoder decoder) {
        byte[] page = decoder.getData();
        int pageNumber = page[0] & 0xFF;
        if (page.length != 8 || pageNumber < 0xF0 || pageNumber > 0xF5) {
            return null;
        }
        int sequence = (pageNumber - 0xF0) / 3;
        switch ((pageNumber - 0xF0) % 3) {
            case 0:
                PedalPayload.Payload0 payload0 = new PedalPayload.Payload0(sequence, page);
                // A pedal that turns no crank reports neither speed nor cadence: it coasts.
                return payload0.getSpeedRaw() == 0 && payload0.getCadence() == 0
                        ? new PedalPayload.Coasting() : payload0;
            case 1:
                return new PedalPayload.Payload1(sequence, page);
            default:
                return new PedalPayload.Payload2(sequence, page);
        }
    }
}
