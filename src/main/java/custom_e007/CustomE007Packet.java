package custom_e007;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import app.log.LogHelper;
import app.transfer.ConfigHashPacket;
import app.transfer.EndTransferPacket;
import app.transfer.InitTransferPacket;
import txcp.TxcpPacket;

/**
 * Packets of the data transfer control point (0xE007). Activity transfers (TxcpPacket) start with
 * their family byte, 0xFD or 0xFE. A display's configuration transfer is answered with the opcode
 * of the request and a response code, 1 for success, as its display control point answers.
 */
public abstract class CustomE007Packet {

    private static final String TAG = "CustomE007Packet";

    private static final int CONFIG_HASH = 0x0C;

    /**
     * Returns null for an unknown packet.
     */
    public static Packet decode(Decoder decoder) throws Packet.PacketDecodingError {
        final int first = decoder.getFirstByte() & 0xFF;
        if (first == 0xFD || first == 0xFE) {
            return TxcpPacket.decodePacket(decoder);
        }
        final int opcode = decoder.readUnsignedByte();
        final boolean success = decoder.readUnsignedByte() == 1;
        switch (opcode) {
            case InitTransferPacket.OPCODE:
                return new InitTransferPacket(success);
            case EndTransferPacket.OPCODE:
                return new EndTransferPacket(success);
            case CONFIG_HASH:
                return new ConfigHashPacket(success);
            default:
                LogHelper.error2(TAG, "decode unexpected opcode", opcode);
                return null;
        }
    }
}
