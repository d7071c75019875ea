/*
 * Decodes the trainer configuration reply into a power scale factor. A null factor marks a reply
 * that failed or carried no value.
 */
package kickrcfg;

import com.ralrevio.common.codecs.Decoder;

import custom_e005.CustomE005Packet;

/**
 * Reply to the trainer configuration read (opcode 70): the power scale factor in thousandths.
 */
public class KickrCfgDataPacket extends CustomE005Packet {

    private final Double scaleFactor;

    public KickrCfgDataPacket(Decoder decoder) {
        this(70, decoder);
    }

    protected KickrCfgDataPacket(int type, Decoder decoder) {
        super(type, decoder);
        // The factor is read only on success with two bytes left; a raw value of 1000 gives 1.0,
        // anything else leaves null.
        scaleFactor = isSuccess() && decoder.getRemaining() >= 2 ? decoder.readUShort() / 1000.0 : null;
    }

    public Double getScaleFactor() {
        return scaleFactor;
    }

    @Override
    public String toString() {
        return "KickrCfgDataPacket [success=" + isSuccess() + " scaleFactor=" + scaleFactor + "]";
    }
}
