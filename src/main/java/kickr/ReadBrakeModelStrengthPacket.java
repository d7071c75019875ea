/*
 * Decodes the trainer's reply carrying its brake model strength and builds the two-byte request
 * for it. The public constructor fixes the packet type at 195 and lets the shared base read the
 * common header before the strength is read.
 */
package kickr;

import custom_e005.CustomE005Packet;
import com.ralrevio.common.codecs.Decoder;

/**
 * The brake strength of the trainer's model (opcode 195, asked at a speed in km/h), in thousandths.
 */
public class ReadBrakeModelStrengthPacket extends CustomE005Packet {

    private double strength;

    public ReadBrakeModelStrengthPacket(Decoder decoder) {
        this(195, decoder);
    }

    protected ReadBrakeModelStrengthPacket(int type, Decoder decoder) {
        super(type, decoder);
        // With fewer than two bytes left the strength stays 0.0; a raw value of 1500 reads as 1.5.
        if (decoder.getRemaining() >= 2) {
            strength = decoder.readUShort() / 1000.0;
        }
    }

    /**
     * The speed is cast to one byte, so only values 0 to 255 survive unchanged; 300 would go out
     * as 44.
     */
    public static byte[] encode(int speedKph) {
        return new byte[]{(byte) 195, (byte) speedKph};
    }

    public double getStrength() {
        return strength;
    }

    @Override
    public String toString() {
        return "ReadBrakeModelStrengthPacket [success=" + isSuccess() + "]";
    }
}
