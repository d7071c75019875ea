package kickrcfg;

import app.capability.CalibrationResult;

import com.ralrevio.common.codecs.Decoder;

import custom_e005.CustomE005Packet;

/**
 * Reply to a calibration or device information read (opcode 90); what follows the result depends
 * on the item asked for.
 */
public class CalibrationResultPacket extends CustomE005Packet implements CalibrationResult {

    public CalibrationResultPacket(Decoder decoder) {
        this(90, decoder);
    }

    protected CalibrationResultPacket(int type, Decoder decoder) {
        super(type, decoder);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [success=" + isSuccess() + "]";
    }
}
