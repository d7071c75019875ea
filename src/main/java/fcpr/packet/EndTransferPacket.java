/*
 * Response that ends a data transfer; it holds only the status that FcprPacket decodes from byte
 * 1.
 */
package fcpr.packet;

/**
 * FCPR End Data Transfer Packet
 */
public class EndTransferPacket extends FcprPacket
{
    public EndTransferPacket(final byte[] payload)
    {
        super(31, payload);

    }

    @Override
    public String toString()
    {
        return "FCPR_EndTransferPacket [getRspCode()=" + getStatus() + "]";
    }
}
