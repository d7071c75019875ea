package custom_e010;

import app.sample.MamSample;
import app.time.DateValue;

import com.ralrevio.common.codecs.Decoder;

/**
 * One motion analysis measurement (0xE010): flags, device timer (uint16, 1/1024 s), the summed
 * jerk on x, y and z (sint16 each), motion count and length in samples (uint8 each), then [peak
 * jerk], [brake jerk], [rate jerk], [ground contact time (ms)], [vertical oscillation (mm)] (uint16
 * each) and [tap count (uint8)]; flag bits 0 to 5 mark the bracketed fields in that order.
 */
public class CustomE010Packet extends MamSample {

    public CustomE010Packet(Decoder decoder) {
        this(decoder, decoder.readUnsignedByte());
    }

    // Arguments are evaluated left to right, so the fields are read in wire order.
    private CustomE010Packet(Decoder decoder, int flags) {
        super(DateValue.nowMs(), decoder.readUShort(),
                decoder.readShort(), decoder.readShort(), decoder.readShort(),
                decoder.readUnsignedByte(), decoder.readUnsignedByte(),
                readUShort(decoder, flags, 0), readUShort(decoder, flags, 1), readUShort(decoder, flags, 2),
                readUShort(decoder, flags, 3), readUShort(decoder, flags, 4),
                (flags & (1 << 5)) != 0 ? decoder.readUnsignedByte() : null);
    }

    private static Integer readUShort(Decoder decoder, int flags, int bit) {
        return (flags & (1 << bit)) != 0 ? decoder.readUShort() : null;
    }
}
