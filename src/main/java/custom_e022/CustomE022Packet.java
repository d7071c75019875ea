package custom_e022;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import notif.NotifEventCodec.NotifEventPacket;
import notif.NotifReqPackets.NotifReqRspPacket;

/**
 * Root of the head unit's notification characteristic (0xE022): opcode 1 a request's reply, 2 a
 * part of an event blob.
 */
public final class CustomE022Packet {

    private CustomE022Packet() {
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case 1:
                return new NotifReqRspPacket(decoder);
            case 2:
                return new NotifEventPacket(decoder);
            default:
                LogHelper.error2("CustomE022Packet", "decode unknown opcode", opcode);
                return null;
        }
    }
}
