package custom_e027;

import app.log.LogHelper;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

import fit.FitSamplePackets.FitSamplePacket;
import fit.StartFitTransferPackets.StartFitTransferResponse;
import fit.StopFitTransferPackets.StopFitTransferResponse;

/**
 * Root of the head unit's FIT transfer characteristic (0xE027): opcode 1 start reply, 2 stop
 * reply, 3 a part of the file.
 */
public final class CustomE027Packet {

    private CustomE027Packet() {
    }

    /** Null for an unknown opcode. */
    public static Packet decode(Decoder decoder) {
        int opcode = decoder.readUnsignedByte();
        switch (opcode) {
            case 1:
                return new StartFitTransferResponse(decoder);
            case 2:
                return new StopFitTransferResponse(decoder);
            case 3:
                return new FitSamplePacket(decoder);
            default:
                LogHelper.error2("CustomE027Packet", "decode unknown opcode", opcode);
                return null;
        }
    }
}
