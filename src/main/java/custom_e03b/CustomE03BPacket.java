package custom_e03b;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import wsdp.ClmDataPacket;
import wsdp.ClmMessagePacket;

/**
 * Root of the sensor diagnostic characteristic (0xE03B): opcode 1 raw CLM data, 2 a part of a
 * longer CLM message.
 */
public final class CustomE03BPacket {

    private CustomE03BPacket() {
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case 1:
                return new ClmDataPacket(decoder);
            case 2:
                return new ClmMessagePacket(decoder);
            default:
                LogHelper.error2("CustomE03BPacket", "decode unknown opcode", opcode);
                return null;
        }
    }
}
