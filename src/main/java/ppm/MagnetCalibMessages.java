package ppm;

import com.ralrevio.common.codecs.Decoder;

import packet.MagnetCalibrationPacket;

/**
 * Decodes the messages of a magnet calibration: a kind byte (1 acknowledges entering, 2
 * acknowledges leaving, 3 is the status), then a result byte per pedal, left first, in which 0
 * means failed.
 */
public final class MagnetCalibMessages {

    private MagnetCalibMessages() {
    }

    public static PpmMessage decode(Decoder decoder, boolean leftPedal) {
        if (decoder.getRemaining() < 3) {
            return null;
        }
        int kind = decoder.readUnsignedByte();
        int left = decoder.readUnsignedByte();
        int right = decoder.readUnsignedByte();
        int result = leftPedal ? left : right;
        switch (kind) {
            case 1:
                return new MagnetCalibrationPacket.Ack(result != 0);
            case 2:
                return new MagnetCalibrationPacket.ExitAck();
            case 3:
                return new MagnetCalibrationPacket.Status(result != 0xFF, result != 0);
            default:
                return null;
        }
    }
}
