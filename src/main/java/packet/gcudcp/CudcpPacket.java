/*
 * Entry point for decoding an incoming packet. The first unsigned byte selects the event parser
 * (0xFD) or the response parser (0xFE). Any other leading byte yields null instead of an
 * exception, so callers must check for null.
 */
package packet.gcudcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.packets.Packet;

public abstract class CudcpPacket extends Packet {

    protected CudcpPacket(final int type) {
        super(type);
    }

    public static CudcpPacket parse(Decoder decoder) throws PacketDecodingError {

        int packetCode = decoder.readUnsignedByte();

        switch (packetCode) {
            case 0xFD:   // uploader event packet
                return UploadEventPacket.parse(decoder);
            case 0xFE:   // response packet
                return ResponsePacket.parse(decoder);
            default:
                return null;
        }
    }
}
