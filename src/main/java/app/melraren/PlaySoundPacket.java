/*
 * Decodes a play sound reply into two unsigned bytes, binaryKey from byte 2 and source from byte
 * 3, both set to zero when the reply failed.
 */
package app.melraren;

import app.codec.ByteUtils;

public class PlaySoundPacket
extends DcprResponsePacket
{
    private final int binaryKey;
    private final int source;

    public PlaySoundPacket(byte[] data, ResponseCode responseCode) {

        super(0x53, responseCode);
        // Only a successful reply is read, and it must be at least four bytes long or the array
        // access throws.
        if(isSuccess()) {
            binaryKey = ByteUtils.unsigned(data[2]);
            source = ByteUtils.unsigned(data[3]);
        } else {
            binaryKey = 0;
            source = 0;
        }
    }

    @Override
    public String toString() {

        return "DCPR_PlaySoundPacket [" +
            "binaryKey=" + binaryKey +
            ", source=" + source +
            ", getRspCode()=" + getResponseCode() +
            ']';
    }
}
