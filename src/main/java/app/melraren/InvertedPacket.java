/*
 * Decodes a get or set color inverted reply, where byte 2 holds the flag when the reply succeeded.
 */
package app.melraren;

import app.codec.ByteUtils;

public class InvertedPacket
extends DcprResponsePacket
{
    private final int inverted;

    public InvertedPacket(byte[] data, ResponseCode responseCode) {

        super(0x4F, responseCode);
        if(isSuccess()) {
            inverted = ByteUtils.unsigned(data[2]);
        } else {
            inverted = 0;
        }
    }

    /**
     * Only a value of exactly 1 counts as inverted; 2 or any other nonzero byte reads as false,
     * and so does a failed reply.
     */
    public boolean isInverted() {

        return (inverted == 1);
    }

    @Override
    public String toString() {

        return "DCPR_InvertedPacket [" +
            "inverted=" + inverted +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
