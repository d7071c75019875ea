package fcpr.packet;

import app.dfu.DfuPacket;

/**
 * Reply to validating the received firmware (opcode 4).
 */
public class ValidateFirmwarePacket extends DfuPacket implements ValidateResponse {

    public static final byte OPCODE = 4;

    /** data starts with the opcode, then the response code. */
    public ValidateFirmwarePacket(byte[] data) {
        super(21, data);
    }

    public static byte create() {
        return OPCODE;
    }

    @Override
    public ValidateStatus getStatus() {
        switch (getRspCode()) {
            case SUCCESS:
                return ValidateStatus.SUCCESS;
            case CRC_ERROR:
                return ValidateStatus.CRC_ERROR;
            default:
                return ValidateStatus.FAILED;
        }
    }

    @Override
    public String toString() {
        return "ValidateFirmwarePacket [" + getRspCode() + "]";
    }
}
