/*
 * Response to the go-to-DFU-mode command; only its status byte is decoded.
 */
package fcpr.packet;

public class GoToDfuModePacket extends FcprPacket
{
    public GoToDfuModePacket(final byte[] payload)
    {
        super(32, payload);
    }

    @Override
    public String toString()
    {
        return "FCPR_GoToDfuModePacket [successfull()=" + isSuccess() + "]";
    }
}
