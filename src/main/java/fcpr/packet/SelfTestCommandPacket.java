/*
 * Response to the self-test command, with only its status decoded, plus a builder for the request.
 */
package fcpr.packet;

import app.codec.PacketEncoder;

/**
 * FCPR SelfTestCommand Packet
 */
public class SelfTestCommandPacket extends FcprPacket
{
    public SelfTestCommandPacket(final byte[] payload)
    {
        super(35, payload);
    }

    /**
     * The request starts with op code 48 and a byte 7, then a fixed 32-bit constant, the time and
     * the ANT id as 32-bit fields, and ends with a zero byte.
     */
    public static byte[] buildSelfTestRequest(long timeMs, long antId) {
        final PacketEncoder encoder = new PacketEncoder();
        
        encoder.writeUint8(48);
        
        encoder.writeUint8(7);
        encoder.writeUint32(3507183966L);
        encoder.writeUint32(timeMs);
        encoder.writeUint32(antId);
        encoder.writeUint8(0);
        
        return encoder.toByteArray();
    }
    
    @Override
    public String toString()
    {
        return "FCPR_SelfTestCommandPacket [successful()=" + isSuccess() + "]";
    }
}
