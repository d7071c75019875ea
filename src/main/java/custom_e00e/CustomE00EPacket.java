package custom_e00e;

import app.capability.ActivityType;
import app.capability.Orientation;
import app.mam.MamJerkInfo;
import app.mam.MamPacket;

import com.ralrevio.common.codecs.Decoder;

import motion.MamPayload;

/**
 * The TICKR X cumulative motion analysis (0xE00E): flags, activity type, device timer (uint16,
 * 1/1024 s), [step count (uint8)], sample count (uint16), [tap count (uint8)], [min, average and
 * max jerk and the primary count (uint16 each)], [peak jerk], [rate jerk], [moving time], [time in
 * the correct position], [time in an incorrect position] (uint16 each, 1/1024 s), [orientation].
 * Flag bits 0 to 7 mark the bracketed fields in that order; the orientation is there when a byte
 * is left.
 */
public class CustomE00EPacket extends MamPacket {

    public CustomE00EPacket(Decoder decoder) {
        this(decoder, decoder.readUnsignedByte());
    }

    // Arguments are evaluated left to right, so the fields are read in wire order.
    private CustomE00EPacket(Decoder decoder, int flags) {
        super(ActivityType.fromCode(decoder.readUnsignedByte()),
                decoder.readUShort(),
                flags(flags, 0) ? decoder.readUnsignedByte() : null,
                decoder.readUShort(),
                flags(flags, 1) ? decoder.readUnsignedByte() : null,
                readJerkInfo(decoder, flags),
                readPayload(decoder, flags));
    }

    private static boolean flags(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    private static Integer readUShort(Decoder decoder, int flags, int bit) {
        return flags(flags, bit) ? decoder.readUShort() : null;
    }

    private static MamJerkInfo readJerkInfo(Decoder decoder, int flags) {
        Integer min = null;
        Integer avg = null;
        Integer max = null;
        int primaryCount = 0;
        if (flags(flags, 2)) {
            min = decoder.readUShort();
            avg = decoder.readUShort();
            max = decoder.readUShort();
            primaryCount = decoder.readUShort();
        }
        Integer peak = readUShort(decoder, flags, 3);
        Integer rate = readUShort(decoder, flags, 4);
        return new MamJerkInfo(min, avg, max, peak, rate, primaryCount);
    }

    private static MamPayload readPayload(Decoder decoder, int flags) {
        Integer movingTime = readUShort(decoder, flags, 5);
        Integer correctPos = readUShort(decoder, flags, 6);
        Integer incorrectPos = readUShort(decoder, flags, 7);
        Orientation orientation = decoder.getRemaining() > 0 ? Orientation.fromCode(decoder.readUnsignedByte()) : null;
        return new MamPayload(movingTime, correctPos, incorrectPos, orientation);
    }
}
