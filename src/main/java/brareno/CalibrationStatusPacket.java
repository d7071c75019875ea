package brareno;

import app.capability.CalibrationStatus;
import kickr.SupportedFeaturesPacket;
import com.ralrevio.common.codecs.Decoder;

/**
 * The trainer's calibration status, which the features reply (opcode 57) carries.
 */
public class CalibrationStatusPacket extends SupportedFeaturesPacket implements CalibrationStatus {

    public CalibrationStatusPacket(Decoder decoder) {
        super(57, decoder);
    }
}
