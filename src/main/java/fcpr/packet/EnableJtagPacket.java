/*
 * Response to an enable-JTAG command; the status read by FcprPacket is its only content.
 */
package fcpr.packet;

public class EnableJtagPacket extends FcprPacket
{
    public EnableJtagPacket(final byte[] payload)
    {
        super(30, payload);
    }

    @Override
    public String toString()
    {
        return "FCPR_EnableJTAGPacket [successfull()=" + isSuccess() + "]";
    }
}
