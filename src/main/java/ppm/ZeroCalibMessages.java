package ppm;

import com.ralrevio.common.codecs.Decoder;

import packet.ManualZeroPacket;

/**
 * Decodes the answer to a manual zero calibration: a status byte, then the zero offsets of the
 * left and the right pedal (signed 16 bit each).
 */
public final class ZeroCalibMessages {

    private ZeroCalibMessages() {
    }

    public static ManualZeroPacket.ManualZeroResponse decode(Decoder decoder, boolean leftPedal) {
        if (decoder.getRemaining() < 5) {
            return null;
        }
        int status = decoder.readUnsignedByte();
        int left = decoder.readShort();
        int right = decoder.readShort();
        return new ManualZeroPacket.ManualZeroResponse(status, leftPedal ? left : right);
    }
}
