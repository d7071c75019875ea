/*
 * Reply object for the two issue commands, carrying only the response code. It also provides the
 * three-byte request that starts an issue fetch.
 */
package packet.gcudcp;

import app.codec.PacketEncoder;

public class UploadIssuesRequestPacket extends ResponsePacket {

    private static final int PACKET_TYPE = 0xc8;
    private static final int OP_CODE = 0x34;

    public static byte getOpCode() {
        return OP_CODE;
    }

    protected UploadIssuesRequestPacket(int responseCode) {
        super(PACKET_TYPE, responseCode);
    }

    public static byte[] encodeRequest() {
        final PacketEncoder encoder = new PacketEncoder();
        encoder.writeUint8(0x33); // ask for the list of upload issues
        encoder.writeUint8(0x00);
        encoder.writeUint8(0xff);
        return encoder.toByteArray();
    }

    @Override
    public String toString() {
        return "GCUDCPR_UploadIssuesPacket []";
    }

}
