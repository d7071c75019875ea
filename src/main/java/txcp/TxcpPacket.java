/*
 * Entry point for decoding a device packet. The first byte chooses between events (0xFD) and
 * command responses (0xFE). The same decoder then goes to EventPacket or ResponsePacket, which
 * read their own code byte and pass the decoder on to a concrete subclass. Reads happen strictly
 * in order from one decoder, so each layer must consume exactly its own bytes.
 */
package txcp;

import app.log.TagLogger;
import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class TxcpPacket extends Packet {

    private static final TagLogger log = new TagLogger("TXCP_Packet");

    public enum PacketType {

        EventPacket(0xFD),
        ResponsePacket(0xFE);

        public static final PacketType[] ALL = PacketType.values();

        private final int code;

        PacketType(int code) {
            this.code = code;
        }

        public static PacketType fromCode(int code) {
            for (PacketType t : ALL) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    protected TxcpPacket(int code) {
        super(code);
    }

    public static TxcpPacket decodePacket(Decoder decoder) throws PacketDecodingError {
        final int packetCode = decoder.readUnsignedByte();
        PacketType packetType = PacketType.fromCode(packetCode);

        // Any other first byte is logged and yields null without reading further.
        if (packetType == null) {
            log.error("create invalid type code", packetCode);
            return null;
        } else {
            switch (packetType) {
            case EventPacket:
                return EventPacket.decodeEvent(decoder);
            case ResponsePacket:
                return ResponsePacket.decodeResponse(decoder);
            }
            TagLogger.assertFailed(packetType);
            return null;
        }
    }
}
