/*
 * Response to a disable-JTAG command; it carries just the status that FcprPacket reads from byte
 * 1.
 */
package fcpr.packet;

public class DisableJtagPacket extends FcprPacket
{
    public DisableJtagPacket(final byte[] payload)
    {
        super(28, payload);
    }

    @Override
    public String toString()
    {
        return "FCPR_DisableJTAGPacket [successfull()=" + isSuccess() + "]";
    }
}
