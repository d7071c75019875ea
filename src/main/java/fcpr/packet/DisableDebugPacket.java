/*
 * Response to a disable-debug command; only the status byte read by FcprPacket is decoded.
 */
package fcpr.packet;

public class DisableDebugPacket extends FcprPacket
{
    public DisableDebugPacket(final byte[] payload)
    {
        super(27, payload);
    }

    @Override
    public String toString()
    {
        return "FCPR_DisableDebugPacket [successfull()=" + isSuccess() + "]";
    }
}
