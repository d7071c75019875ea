/*
 * Builds the request that sets the auto page scroll timeout, and represents the device's reply,
 * which carries only a response code.
 */
package app.melraren;

public class AutoPageScrollPacket
extends DcprResponsePacket
{
    public static byte[] buildSetAutoPageScroll(int timeoutMs) {

        // The timeout must fit in two unsigned bytes.
        if(timeoutMs < 0 || timeoutMs > 65535) {
            throw new IllegalArgumentException("arg must be between 0 and 0xFFFF");
        }
        byte[] data = new byte[4];
        data[0] = Opcode.SET_AUTO_PAGE_SCROLL.getValue();
        data[1] = 0;
        // Written low byte first: 5000 ms is 0x1388, so data[2] is 0x88 and data[3] is 0x13.
        data[2] = (byte)(timeoutMs & 0xFF);
        data[3] = (byte)((timeoutMs >> 8) & 0xFF);
        return data;
    }

    /**
     * The reply payload is not read; only responseCode is kept.
     */
    public AutoPageScrollPacket(byte[] data, ResponseCode responseCode ) {

        super(0x51, responseCode);
    }

    @Override
    public String toString() {

        return "DCPR_AutoPageScrollPacket [" +
            "getRspCode()=" + getResponseCode() +
            ']';
    }
}
