/*
 * Decodes a get or set backlight reply into a percentage, read from the byte after the opcode and
 * response code.
 */
package app.melraren;

import app.codec.ByteUtils;

public class BacklightPacket
extends DcprResponsePacket
{
    private final int backlightPercent;

    public BacklightPacket(byte[] data, ResponseCode responseCode) {

        super(0x4B, responseCode);
        // On any non-success code the payload is not read, so a short error reply cannot overrun
        // the array, and the percent reads as 0.
        if(isSuccess()) {
            // Read unsigned, so 200 (0xC8) stays 200 instead of becoming -56.
            backlightPercent = ByteUtils.unsigned(data[2]);
        } else {
            backlightPercent = 0;
        }
    }

    public int getBacklightPercent() {

        return backlightPercent;
    }

    @Override
    public String toString() {

        return "DCPR_BacklightPacket [" +
            "backlightPercent=" + backlightPercent +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
