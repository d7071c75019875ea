/*
 * Response to an enable-debug command, with no fields beyond the status decoded by FcprPacket.
 */
package fcpr.packet;

public class EnableDebugPacket extends FcprPacket
{
    public EnableDebugPacket(final byte[] payload)
    {
        super(29, payload);
    }

    @Override
    public String toString()
    {
        return "FCPR_EnableDebugPacket [successfull()=" + isSuccess() + "]";
    }
}
