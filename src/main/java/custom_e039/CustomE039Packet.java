package custom_e039;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import kickrbike.BikeConfigResponsePacket;
import kickrbike.BikeHealthDataEventPacket;
import kickrbike.GetBikeHealthDataPacket;

/**
 * Root of the bike control point (0xE039): the first byte is the opcode of the reply or event.
 */
public final class CustomE039Packet {

    private CustomE039Packet() {
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case BikeConfigResponsePacket.OPCODE:
                return new BikeConfigResponsePacket(decoder);
            case GetBikeHealthDataPacket.OPCODE:
                return new GetBikeHealthDataPacket(decoder);
            case BikeHealthDataEventPacket.OPCODE:
                return new BikeHealthDataEventPacket(decoder);
            default:
                LogHelper.error2("CustomE039Packet", "decode unknown opcode", opcode);
                return null;
        }
    }
}
