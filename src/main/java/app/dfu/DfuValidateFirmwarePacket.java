package app.dfu;

/**
 * DFU Control Point Response packet from sensor after validating the updated firmware.
 * <br>OpCode 0x04
 */
public class DfuValidateFirmwarePacket extends DfuPacket {

    /**
     * data needs at least two bytes, because DfuPacket reads the response code from data[1].
     */
    public DfuValidateFirmwarePacket(byte [] data) {
        super(12, data);
    }

    /**
     * Must match the case in DfuPacket.parse that builds this class.
     */
    public static byte getOpCode() {
        return 0x04;
    }

    @Override
    public String toString() {
        return "DFUCPR_ValidateFirmwarePacket [" +
                "getRspCode()=" + getRspCode() +
                "]";
    }
}
