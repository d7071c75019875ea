package custom_e011;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import txcp.TxcpPacket;

/**
 * Root of the TICKR X control point (0xE011), which speaks the activity control protocol:
 * responses and events of txcp, told apart by their first byte.
 */
public final class CustomE011Packet {

    private CustomE011Packet() {
    }

    /** Null for an unknown family byte. */
    public static Packet decode(Decoder decoder) throws Packet.PacketDecodingError {
        return TxcpPacket.decodePacket(decoder);
    }
}
