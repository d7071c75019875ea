/*
 * Base and dispatcher for unsolicited event packets. After TxcpPacket consumes the 0xFD type byte,
 * decodeEvent reads one event code byte. It then hands the same decoder to the matching subclass,
 * which consumes the payload that follows. The enum codes are the values that appear on the wire,
 * not the ordinals.
 */
package txcp;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;

public abstract class EventPacket extends TxcpPacket {

    private static final TagLogger log = new TagLogger("TXCPE_Packet");

    public enum EventCode {
        None(0),
        ActivityStarted(2),
        ActivityEnded(3),
        SummariesPart(100),
        ActivityPart(101),
        DumpPart(102);

        /**
         * ALL caches values() so fromCode does not clone the array on each lookup.
         */
        public static final EventCode[] ALL = EventCode.values();

        private final int code;

        EventCode(int code) {
            this.code = code;
        }

        public static EventCode fromCode(int code) {
            for (EventCode t : ALL) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    protected EventPacket(int code) {
        super(code);
    }

    public static EventPacket decodeEvent(Decoder decoder) throws PacketDecodingError {
        final int eventCode = decoder.readUnsignedByte();
        final EventCode event = EventCode.fromCode(eventCode);

        // An unknown code is logged and yields null; code 0 (None) also yields null, but without a
        // log entry.
        if (event == null) {
            log.error("create invalid event code", eventCode);
            return null;
        } else {
            switch (event) {
            case ActivityPart:
                return new ActivityPartPacket(decoder);
            case SummariesPart:
                return new SummariesPartPacket(decoder);
            case DumpPart:
                return new DumpPartPacket(decoder);
            case None:
                return null;
            case ActivityStarted:
                return new ActivityStartedPacket(decoder);
            case ActivityEnded:
                return new ActivityEndedPacket(decoder);
            }
            TagLogger.assertFailed(event);
            return null;
        }
    }
}
