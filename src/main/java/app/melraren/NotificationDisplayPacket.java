/*
 * Decodes a get or set notification display reply, keeping the raw byte 2 as the enabled flag.
 */
package app.melraren;

public class NotificationDisplayPacket
extends DcprResponsePacket
{
    private final byte enabled;

    public NotificationDisplayPacket(byte[] data, ResponseCode responseCode) {

        super(0xC0, responseCode);
        if(isSuccess()) {
            // Stored as a signed byte, but isEnabled only tests for nonzero, so the sign does not
            // matter.
            enabled = data[2];
        } else {
            enabled = 0;
        }
    }

    public boolean isEnabled() {

        // Any nonzero byte counts as enabled, and a failed reply reads as disabled.
        return (enabled != 0);
    }

    @Override
    public String toString() {

        return "DCPR_NotificationDisplayPacket [" +
            "enabled=" + enabled +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
